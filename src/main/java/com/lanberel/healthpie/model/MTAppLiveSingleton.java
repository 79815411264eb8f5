/*
 * Holds process-wide state as static members: the application context and server base URL,
 * credential and version lookups, a persistent queue of pending actions kept in shared
 * preferences, and two in-memory stores. setApplicationContext has to run first, because the
 * preference reads, version lookups and queue methods all go through MTAPPLICATION_CONTEXT.
 * ActionQueue writes each action as a JSON string under a key built from its name and target id.
 * It reads the action back either as JSON or converted to a Bundle with typed values. TempMemory
 * and OngoingProcesses keep their data only in static fields, so it lasts as long as the process.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.github.mikephil.charting.data.CombinedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MTAppLiveSingleton {
    private static final String TAG = "MTAPPLIVESINGLETON";

    /**
     * Set by setMTBaseUrl during setApplicationContext; null until then.
     */
    public static String MT_BASE_URL;
    public static Context MTAPPLICATION_CONTEXT;

    private MTAppLiveSingleton(){
        //make constructor private so that this cant be instantiated
    }

    /**
     * Stores the context first and then derives MT_BASE_URL, which needs the context for the
     * version code lookup.
     */
    public static void setApplicationContext(Context appContext){
        MTAPPLICATION_CONTEXT = appContext;
        setMTBaseUrl();
    }

    public static String getTid() {
        String tid = MTSettings.getTid();
        // Maps a missing tid to an empty string so callers never get null.
        return tid == null ? "" : tid;
    }

    /**
     * Returns "" when the preference is absent or its read throws a RuntimeException; the
     * exception is dropped without logging.
     */
    public static String getMTUsername(){
        String username = "";
        try {
            String fetched = MTKeyValuePreferences.mTGetSharedPreferenceString(MTAPPLICATION_CONTEXT, "MTAPP_USR_USERID");
            if(fetched != null) username = fetched;
        } catch (RuntimeException re){
        }
        return username;
    }

    /**
     * Same fallback as getMTUsername: "" on absence or on a RuntimeException.
     */
    public static String getMTUserPassword(){
        String password = "";
        try {
            String fetched = MTKeyValuePreferences.mTGetSharedPreferenceString(MTAPPLICATION_CONTEXT, "MTAPP_USR_USERPASSWORD");
            if(fetched != null) password = fetched;
        } catch (RuntimeException re){
        }
        return password;
    }

    /**
     * "0_0" is returned only if the package manager cannot find this app's own package.
     */
    public static String getAppVersion(){
        String version = "0_0";
        try {
            PackageInfo pInfo = MTAPPLICATION_CONTEXT.getPackageManager().getPackageInfo(MTAPPLICATION_CONTEXT.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Falls back to 1 on the same lookup failure; setMTBaseUrl appends this number to the default
     * base URL.
     */
    public static int getAppVersionCode(){
        int versionCode = 1;
        try {
            PackageInfo pInfo = MTAPPLICATION_CONTEXT.getPackageManager().getPackageInfo(MTAPPLICATION_CONTEXT.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private static void setMTBaseUrl(){
        String version_suffix = ""+getAppVersionCode();
        // A "healthpie.base_url" system property overrides the default; otherwise the version code
        // is appended, so version code 7 ends the path in "hpapp7".
        MT_BASE_URL = System.getProperty("healthpie.base_url", "https://www.vendor.example/pie/hpapp" + version_suffix);
    }

    /**
     * Integer event codes: 1 to 3 for startup, network-up and always, then grouped by hundreds per
     * screen, 100s for records, 200s scheduler, 300s info and 400s vital.
     */
    public static final class ACTION_EVENTS{
        public static final Integer
                RUN_ON_STARTUP = 1,
                RUN_ON_NETUP= 2,
                RUN_ALWAYS = 3; //do not use unless absolutely necessary

        public static final Integer
                ON_RECORD_ACTIVITY_START = 100,
                ON_RECORD_ACTIVITY_STOP = 102;

        public static final Integer
                ON_SCHEDULER_ACTIVITY_START = 200,
                ON_SCHEDULER_ACTIVITY_PAUSE = 201,
                ON_SCHEDULER_ACTIVITY_STOP = 202;

        public static final Integer
                ON_INFO_ACTIVITY_START = 300,
                ON_INFO_ACTIVITY_PAUSE = 301,
                ON_INFO_ACTIVITY_STOP = 302;

        public static final Integer
                ON_VITAL_ACTIVITY_PAUSE = 401,
                ON_VITAL_ACTIVITY_STOP = 402;
    }

    public static final class ACTION_NAMES{
        public static final String
                MARK_APP_INSTALL = "mark_app_installed",
                VERIFY_PHONE = "verify_phone",
                VACC_ITEM_ADD = "vacc_item_add_action",
                VITAL_ADD_EDIT_READING = "vital_add_reading",
                VACC_ITEM_EDIT = "vacc_item_edit_action",
                VITAL_DELETE_READING = "vital_delete_reading",
                INFO_ITEM_LIKE = "info_item_like",
                INFO_ITEM_FAVORITE = "info_item_favorite",
                INFO_SAVE_LANG = "info_save_lang",
                MISSED_DOSE = "missed_dose",
                SW_INTERNAL_ERRORS = "sw_internal_errors",
                SAVE_SETTING = "save_setting",
                SCHEDULE_ITEM_STOPALERT = "schedule_item_stop_alert",
                SCHEDULE_ITEM_ALERTTIME = "schedule_item_alert_time",
                VACC_ITEM_DELETE = "vacc_item_delete_action",
                MARK_GCM_RECEIVED = "mark_gcm_received",
                MARK_GCM_ACTION = "mark_gcm_action",
                SAVE_USER_LOCATION = "save_user_location_action",
                RECORD_IMAGE_DELETE = "record_image_delete",
                RECORD_IMAGE_EDIT = "record_image_edit";

        /**
         * Every action name above except RECORD_IMAGE_DELETE; removeActionFromQueue walks this
         * list to log what is still queued, so queued RECORD_IMAGE_DELETE entries never show up in
         * that log.
         */
        public static final String[] ALLOWED_ACTION_NAMES = {
                MARK_APP_INSTALL,
                VERIFY_PHONE,
                MISSED_DOSE,
                SW_INTERNAL_ERRORS,
                SAVE_SETTING,
                SCHEDULE_ITEM_STOPALERT,
                SCHEDULE_ITEM_ALERTTIME,
                INFO_ITEM_LIKE,
                INFO_ITEM_FAVORITE,
                INFO_SAVE_LANG,
                VACC_ITEM_EDIT,
                VACC_ITEM_ADD,
                VACC_ITEM_DELETE,
                MARK_GCM_RECEIVED,
                MARK_GCM_ACTION,
                SAVE_USER_LOCATION,
                VITAL_DELETE_READING,
                VITAL_ADD_EDIT_READING,
                RECORD_IMAGE_EDIT
        };
    }

    /**
     * Each queued action lives in shared preferences under "actionQueue_" + name + "##" + target
     * id, so there is at most one entry per name and target pair and a later add replaces the
     * earlier one.
     */
    public static class ActionQueue{
        private static final String keyPrefix = "actionQueue_";

        public static final String LOCAL_BROADCAST_ACTION_KEY = "local_broadcast_action";
        public static final String RUN_ON_STARTUP_KEY = "run_on_startup";
        public static final String RUN_ON_NET_UP_KEY = "run_on_net_up";
        public static final String RUN_ON_EVENTS_KEY = "run_on_events";
        public static final String ACTION_ON_ID_KEY = "action_on_id";
        public static final String DATA_FOR_ACTION_KEY = "data_for_action";

        /**
         * Readable boolean arguments for addActionToQueue: the first two pass true for
         * runOnStartup and runOnNetUp, the DO_RUN_ pair pass false.
         */
        public static final boolean RUN_ON_STARTUP = true;
        public static final boolean RUN_ON_INTERNET_UP = true;
        public static final boolean DO_RUN_ON_APP_STARTUP = false;
        public static final boolean DO_RUN_ON_INTERNET_UP = false;

        private static String getPrefKey(String actionIdentifier, String actionTargetId){
            // For name "verify_phone" and target "12" this gives "actionQueue_verify_phone##12".
            return keyPrefix + actionIdentifier + "##" + actionTargetId;
        }

        /**
         * Stores the flags as "1" or "0", the event codes space-joined (events 100 and 102 become
         * "100 102") and the broadcast code as a string. Adds and removes are serialized on the
         * ActionQueue class lock. Returns false only if building the JSON or saving it throws.
         * params must be a JSON object for the entry to read back, because
         * getBundleActionFromQueue fetches it with getJSONObject and otherwise returns an empty
         * bundle.
         */
        public synchronized static boolean addActionToQueue(String actionIdentifier, String actionTargetId, JSONObject params, Integer broadcastAction, boolean runOnStartup, boolean runOnNetUp, Integer... runOnEvents){

            String stringRunOnStartup = runOnStartup ? "1" : "0";
            String stringRunOnNetUp = runOnNetUp ? "1" : "0";

            String stringRunOnEvents = TextUtils.join(" ", runOnEvents);

            JSONObject actionObj = new JSONObject();
            try {
                actionObj.put(LOCAL_BROADCAST_ACTION_KEY, ""+broadcastAction);
                actionObj.put(RUN_ON_STARTUP_KEY, stringRunOnStartup);
                actionObj.put(RUN_ON_NET_UP_KEY, stringRunOnNetUp);
                actionObj.put(RUN_ON_EVENTS_KEY, stringRunOnEvents);
                actionObj.put(ACTION_ON_ID_KEY, actionTargetId);
                actionObj.put(DATA_FOR_ACTION_KEY, params);
                MTKeyValuePreferences.mTSaveSharedPreferenceString(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, getPrefKey(actionIdentifier, actionTargetId), actionObj.toString());
            } catch (Exception e){
                MTErrorHandler.reportError(TAG, "Unable to add action to queue", e);
                return false;
            }
            return true;
        }

        /**
         * Deletes the entry when present. When absent it only logs the miss and dumps every queued
         * action for each allowed name, which reads and parses all preference keys once per name.
         */
        public synchronized static void removeActionFromQueue(String actionIdentifier, String actionTargetId){
            if(MTKeyValuePreferences.containsKey(getPrefKey(actionIdentifier, actionTargetId), MTAppLiveSingleton.MTAPPLICATION_CONTEXT)){
                MTKeyValuePreferences.mTRemoveSharedPreference(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, getPrefKey(actionIdentifier, actionTargetId));
                return;
            } else {
                Log.e(TAG, "Got request to remove action queue but it was not found. action_name_identifier="+actionIdentifier + " action_on_id="+actionTargetId);
                for(String ss: ACTION_NAMES.ALLOWED_ACTION_NAMES){
                    ArrayList<Bundle> remainingActions = getBundleActionFromQueue(ss);
                    for(Bundle b: remainingActions){
                        Log.e(TAG, "Remaining action queue for ss="+ss + " bundle="+b);
                    }
                }
            }
        }

        /**
         * Never returns null: a missing or unparsable entry yields an empty JSONObject, and the
         * bad string is reported.
         */
        public static JSONObject getActionFromQueue(String actionIdentifier, String actionTargetId){
            String fetched = MTKeyValuePreferences.mTGetSharedPreferenceString(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, getPrefKey(actionIdentifier, actionTargetId));
            if(fetched==null) return new JSONObject();
            try {
                JSONObject fetchedObj = new JSONObject(fetched);
                return fetchedObj;
            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Bad action queue item=" + fetched, e);
                return new JSONObject();
            }
        }

        /**
         * Turns a stored action into a Bundle with booleans for the two flags, an int array for
         * the events, the target id and data as strings, and the broadcast code as an int. An
         * empty object, or any missing key or conversion failure, returns an empty Bundle, so
         * callers should check for the keys before using them.
         */
        public static Bundle getBundleActionFromQueue(JSONObject actionObj){
            if(actionObj.length()==0) return new Bundle();
            try {
                String stringRunOnStartup = actionObj.getString(RUN_ON_STARTUP_KEY);
                String stringRunOnNetUp = actionObj.getString(RUN_ON_NET_UP_KEY);
                String stringRunOnEvents = actionObj.getString(RUN_ON_EVENTS_KEY);
                String actionOnId = actionObj.getString(ACTION_ON_ID_KEY);
                Integer localBroadcaseAction = Utils.getStringtoInteger(actionObj.getString(LOCAL_BROADCAST_ACTION_KEY));
                String dataForActionString = actionObj.getJSONObject(DATA_FOR_ACTION_KEY).toString();

                boolean runOnStartup = stringRunOnStartup.equals("1") ? true : false;
                boolean runOnNetUp = stringRunOnNetUp.equals("1") ? true : false;

                // A stored event string "100 102" becomes the int array {100, 102}.
                String[] splitVals = TextUtils.split(stringRunOnEvents, " ");
                int[] runOnEvents = new int[splitVals.length];
                int k = 0;
                for(String cVal: splitVals) runOnEvents[k++] = Utils.getStringtoInteger(cVal);

                Bundle returnBundle = new Bundle();
                returnBundle.putBoolean(RUN_ON_STARTUP_KEY, runOnStartup);
                returnBundle.putBoolean(RUN_ON_NET_UP_KEY, runOnNetUp);
                returnBundle.putIntArray(RUN_ON_EVENTS_KEY, runOnEvents);
                returnBundle.putString(ACTION_ON_ID_KEY, actionOnId);
                returnBundle.putString(DATA_FOR_ACTION_KEY, dataForActionString);
                returnBundle.putInt(LOCAL_BROADCAST_ACTION_KEY, localBroadcaseAction);
                return returnBundle;

            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Coult not parse the pending action jsonobj=" + actionObj, e);
            }
            return new Bundle();
        }

        public static Bundle getBundleActionFromQueue(String actionIdentifier, String actionTargetId){
            JSONObject actionObj = getActionFromQueue(actionIdentifier, actionTargetId);
            Bundle returnBundle = getBundleActionFromQueue(actionObj);
            return returnBundle;
        }

        public static ArrayList<Bundle> getBundleActionFromQueue(String actionIdentifier){
            Set<String> allPrefKeys = MTKeyValuePreferences.mTGetAllSharedPreferenceKeys(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
            ArrayList bundleArrayList = new ArrayList<Bundle>();

            for(String k: allPrefKeys){
                // The name is placed in a regular expression anchored at the start, so any key
                // beginning with the prefix plus the name matches, including keys of a longer name
                // that starts with this one.
                if(!k.matches("^"+keyPrefix+actionIdentifier+".*$")) continue;
                String fetched = MTKeyValuePreferences.mTGetSharedPreferenceString(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, k);
                try {
                    JSONObject fetchedObj = new JSONObject(fetched);
                    // An entry whose fields do not convert still adds an empty Bundle, because the
                    // JSONObject overload catches its own errors; only an unparsable string is
                    // skipped.
                    Bundle extracted = getBundleActionFromQueue(fetchedObj);
                    bundleArrayList.add(extracted);
                } catch (Exception e) {
                    e.printStackTrace();
                    MTErrorHandler.reportError(TAG, "Bad action queue item=" + fetched, e);
                }
            }

            return bundleArrayList;
        }
    }

    /**
     * In-memory hand-off between components keyed by tag: bundles such as the login result, and
     * chart data. Nothing is persisted, so contents disappear with the process.
     */
    public static class TempMemory{

        private static Bundle box = new Bundle();
        private static HashMap<String, CombinedData> combinedDataHashMap = new HashMap();

        public static void storeBundle(String tag, Bundle bundleObj){
            // A second store under the same tag replaces the first.
            box.putBundle(tag, bundleObj);
        }

        public static Bundle getBundle(String tag){
            // Null when nothing is stored under the tag.
            return box.getBundle(tag);
        }

        public static Boolean containsTag(String tag){
            return box.containsKey(tag);
        }

        public static void removeTag(String tag){
            if(box.containsKey(tag))
                box.remove(tag);
        }

        public static void storeCombinedData(String tag, CombinedData combinedData){
            combinedDataHashMap.put(tag, combinedData);
        }

        public static CombinedData getCombinedData(String tag){
            return combinedDataHashMap.get(tag);
        }

        public static Boolean containsCombinedDataTag(String tag){
            return combinedDataHashMap.containsKey(tag);
        }

        public static void removeCombinedDataTag(String tag){
            if(combinedDataHashMap.containsKey(tag))
                combinedDataHashMap.remove(tag);
        }

        /**
         * Replaces the map instead of clearing it, then asks the runtime for a garbage collection,
         * which it may ignore.
         */
        public static void removeAllCombinedData(){
            combinedDataHashMap = new HashMap<>();
            System.gc();
        }

    }

    /**
     * Tracks image uploads per record id by storing the start time in a Bundle under
     * "imageupload_" + id.
     */
    public static class OngoingProcesses{
        private static Bundle ongoingProcesseBundle = new Bundle();
        private static final String START_TIME_MS_STRING = "start_time";
        private static final String IMAGE_UPLOAD_PREFIX_KEY = "imageupload_";
        /**
         * 15 * 60 * 1000 = 900000 ms.
         */
        private static final Long IMAGE_UPLOAD_TIME_OUT_MILLIS = 15 * 60 * 1000L; // 15 minutes

        private static String getImageUploadKey(Long record_id){
            return IMAGE_UPLOAD_PREFIX_KEY + record_id;
        }

        /**
         * Calling again for the same id restarts the timeout from now.
         */
        public static void imageUploadStart(Long record_id){
            Bundle bundleObj = new Bundle();
            bundleObj.putLong(START_TIME_MS_STRING, System.currentTimeMillis());
            ongoingProcesseBundle.putBundle(getImageUploadKey(record_id), bundleObj);
            Log.v(TAG, "marking upload-in-progress START for record_id="+record_id);
        }

        /**
         * An upload counts as ongoing only while less than 15 minutes have passed since
         * imageUploadStart. If it started 16 minutes ago, 960000 is not below 900000, so this
         * returns false. The entry still stays until imageUploadOver removes it.
         */
        public static boolean isImageUploadOngoing(Long record_id){
            if(ongoingProcesseBundle.containsKey(getImageUploadKey(record_id))){
                long currentMs = System.currentTimeMillis();
                long startingMs = ongoingProcesseBundle.getBundle(getImageUploadKey(record_id)).getLong(START_TIME_MS_STRING);
                boolean withInTimeout = currentMs - startingMs < IMAGE_UPLOAD_TIME_OUT_MILLIS;
                Log.v(TAG, "upload-in-progress STATUS is " + withInTimeout + " for record_id="+record_id);
                return withInTimeout;
            }
            Log.v(TAG, "upload-in-progress STATUS is FALSE for record_id="+record_id);
            return false;
        }

        public static void imageUploadOver(Long record_id){
            if(ongoingProcesseBundle.containsKey(getImageUploadKey(record_id))){
                ongoingProcesseBundle.remove(getImageUploadKey(record_id));
                Log.v(TAG, "marking upload-in-progress OVER for record_id="+record_id);
            }
        }

    }

}
