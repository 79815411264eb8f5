/*
 * Uploads user actions that were queued while offline or pending, running as a background job.
 * onHandleWork reads a trigger event from the intent and checks connectivity once. It then walks
 * the queued Bundles for each allowed action name in MTAppLiveSingleton.ActionQueue, keeps those
 * whose flags or event list match the trigger, and dispatches each to a sync method by name. Each
 * sync method checks action_on_id and the local database rows, builds a Bundle of form fields and
 * calls fireHttpRequest. fireHttpRequest makes a blocking request, removes the entry from the
 * shared queue on ok=1 and applies local follow-up updates; entries that hit no network or a parse
 * failure stay queued for a later trigger.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.GcmCache;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.SWErrorLog;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;
import com.lanberel.healthpie.model.greenadogen.VitalChartData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a JobIntentService, onHandleWork runs on a background worker thread, which is why the helpers
 * below can make blocking network calls.
 */
public class ClearActionQueueIS extends JobIntentService {
    private static final String TAG = "MTCLEARACTIONQUEUEIS";
    /**
     * Read once, when the class is initialised, from the app-wide singleton. Every static helper
     * here uses this context rather than the service's own, so
     * MTAppLiveSingleton.MTAPPLICATION_CONTEXT must already be set before this class is first
     * touched.
     */
    private static final Context appContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;

    /**
     * TRIGGER_EVENT_STRING is the intent extra read in onHandleWork. REFERRER is a form field
     * name. The other keys are read from the JSON stored under "data_for_action" in a queued
     * Bundle, so whatever code enqueues an action must write them with these exact names.
     */
    public static final String STOP_ALERT_STRING = "stop_alerts";
    public static final String TRIGGER_EVENT_STRING = "trigger_event";
    public static final String MISSED_STRING = "missed";
    public static final String ALERT_TIME_STRING = "alert_time";
    public static final String ABSTRACT_TIME_STRING = "abs_time";
    public static final String IS_LIKE_FAVORITE_STRING = "is_like_favorite";
    public static final String GCM_NOTIF_USER_ACTION_STRING = "gcm_notif_user_action";
    public static final String REFERRER = "referrer";

    /**
     * Entry point for callers. Every call uses the same fixed job id for this class, as
     * JobIntentService requires for work aimed at one service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ClearActionQueueIS.class, 15, work);
    }

    /**
     * If the intent carries no trigger extra, the event is 0. Such a run still processes entries
     * whose run_on_events contains RUN_ALWAYS or 0.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        //take action on different events
        //get the global queue

        int event = intent.getIntExtra(TRIGGER_EVENT_STRING, 0);

        // Connectivity is sampled once for the whole run, not per entry. If the network drops
        // partway through, fireHttpRequest rechecks it when a request returns nothing.
        Boolean is_net_up = (new ConnectivityModel(appContext)).isConnected();

        // Only names in ALLOWED_ACTION_NAMES are visited. An entry queued under any other name is
        // never dispatched from here.
        for (String action_name : MTAppLiveSingleton.ACTION_NAMES.ALLOWED_ACTION_NAMES) {

            // The same name can hold several entries, told apart by their action_on_id. Each entry
            // is handled independently, and a failure in one does not stop the rest.
            List<Bundle> queues_per_action_name = MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue(action_name);

            for (Bundle pending_action : queues_per_action_name) {
                // Bundle.getBoolean returns false when the key is absent, so an entry stored
                // without these flags only matches through run_on_events.
                Boolean run_on_startup = pending_action.getBoolean("run_on_startup");
                Boolean run_on_net_up = pending_action.getBoolean("run_on_net_up");
                int[] run_on_events = pending_action.getIntArray("run_on_events");

                // An entry runs if its startup flag meets a startup trigger, its net-up flag meets
                // a net-up trigger, or its event array holds RUN_ALWAYS or the current event. A
                // result above -1 from arrayContainsElement counts as found. For example,
                // run_on_startup=true with the trigger RUN_ON_NETUP and no matching array element
                // is skipped. An array holding RUN_ALWAYS runs on every trigger.
                if ( (run_on_startup && event == MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_STARTUP)
                        || (run_on_net_up && event == MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_NETUP)
                        || Utils.arrayContainsElement(run_on_events, MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS)>-1
                        || Utils.arrayContainsElement(run_on_events, event)>-1
                        ) {
                    Log.v(TAG, "Clearing up ActionQueue for trigger="+event+", " +
                            "action_name="+action_name);
                } else {
                    // A skipped entry is left in the queue untouched.
                    continue;
                }

                // Every case below does nothing while offline, so the entry stays queued until a
                // later run finds the network up. An allowed name with no case here is matched,
                // logged and otherwise ignored.
                switch(action_name) {

                    case "mark_gcm_action":
                        //action to mark gcm user action
                        if (is_net_up) {

                            syncMarkGcmAction(pending_action, action_name);
                        }
                        break;

                    case "mark_gcm_received":
                        //mark gcm as received
                        if (is_net_up) {

                            syncMarkGcmReceived(pending_action, action_name);
                        }
                        break;

                    case "missed_dose":
                        //slot item missed dose
                        if (is_net_up) {

                            syncMissedDose(pending_action);
                        }
                        break;

                    case "sw_internal_errors":
                        //send errors to server
                        if (is_net_up) {

                            syncInternalErrors();
                        }
                        break;

                    case "info_save_lang":
                        //info pref of language
                        if (is_net_up) {

                            syncInfoLang();
                        }
                        break;

                    case "schedule_item_alert_time":
                        //reminder times
                        if (is_net_up) {

                            syncItemAlertTime(pending_action);
                        }
                        break;

                    case "schedule_item_stop_alert":
                        //stop start item alerts
                        if (is_net_up) {

                            syncStartStopItemAlert(pending_action);
                        }
                        break;

                    case "verify_phone":
                        //verify phone
                        if (is_net_up) {

                            syncVerifyPhone(pending_action);
                        }
                        break;

                    case "info_item_like":
                        //like info items
                        if (is_net_up) {

                            // Like and favorite share one handler. The URL is chosen from
                            // action_name inside likeFavInfoHttpRequest.
                            syncInfoLikeFav(pending_action, action_name);
                        }
                        break;

                    case "info_item_favorite":
                        //favorite info items
                        if (is_net_up) {

                            syncInfoLikeFav(pending_action, action_name);
                        }
                        break;

                    case "vacc_item_delete_action":
                        //vaccination item delete
                        if (is_net_up) {

                            syncVaccItemDelete(pending_action, action_name);
                        }
                        break;

                    case "vacc_item_add_action":
                        //add vacc items
                        if (is_net_up) {

                            // Add and edit share one handler. The boolean picks the endpoint and
                            // whether due fields are sent.
                            syncVaccItemEditAdd(pending_action, action_name, true);
                        }
                        break;

                    case "vacc_item_edit_action":
                        //edit vacc items
                        if (is_net_up) {

                            syncVaccItemEditAdd(pending_action, action_name, false);
                        }
                        break;

                    case "mark_app_installed":
                       //update if new app installed
                        if (is_net_up) {

                            syncAppInstalled(pending_action, action_name);
                        }
                        break;

                    case "save_user_location_action":
                        //check gps service availability
                        if (is_net_up) {

                            syncUserLocation(pending_action, action_name);
                        }
                        break;

                    case "vital_add_reading":
                        //add vital reading
                        //edit of vital reading is same as add (overwrite)
                        if (is_net_up) {

                            syncAddEditVitalReading(pending_action, action_name);
                        }
                        break;

                    case "vital_delete_reading":
                        //delete vital reading
                        if (is_net_up) {

                            syncDeleteVitalReading(pending_action, action_name);
                        }
                        break;

                    case "record_image_edit":
                        //record name and date edited while its pages were uploading
                        if (is_net_up) {

                            syncRecordEdit(pending_action, action_name);
                        }
                        break;

                } //end switch

            } //end inner for queue items


        }

    }

    /**
     * Builds the form fields for a vaccination item. Dates are stored as yyyyMMdd digits and sent
     * as yyyy-MM-dd strings, for example 8-digit value D becomes "YYYY-MM-DD" via
     * convertDateTimeFormat. A field is left out when its date is 0 or less or its text is empty,
     * so the server only receives what is set.
     */
    private static Bundle getVaccItemExtraParams(EmrSchedule item, boolean adding) {
        Bundle b = new Bundle();
        // "id" is sent only once the server has assigned an id, so an add request for a new item
        // carries only uid.
        if (item.getSvr_id() > 0) b.putString("id", ""+item.getSvr_id());
        b.putString("uid", ""+item.getUid());
        if (item.getAdvised_date() > 0) b.putString("adv_dt", Utils.convertDateTimeFormat(""+item.getAdvised_date(),
                "yyyyMMdd", "yyyy-MM-dd"));
        if (item.getDone_date() > 0) b.putString("done_dt", Utils.convertDateTimeFormat(""+item.getDone_date(),
                "yyyyMMdd", "yyyy-MM-dd"));
        if (item.getRem_date1() > 0) b.putString("rem1", Utils.convertDateTimeFormat(""+item.getRem_date1(),
                "yyyyMMdd", "yyyy-MM-dd"));
        if (item.getRem_date2() > 0) b.putString("rem2", Utils.convertDateTimeFormat(""+item.getRem_date2(),
                "yyyyMMdd", "yyyy-MM-dd"));
        if (item.getRem_date3() > 0) b.putString("rem3", Utils.convertDateTimeFormat(""+item.getRem_date3(),
                "yyyyMMdd", "yyyy-MM-dd"));
        // These equals calls are on the item's values, so they assume getConsultby_doc,
        // getDetails, getName and getDue_desc never return null.
        if (!item.getConsultby_doc().equals("")) b.putString("consultby", item.getConsultby_doc());
        if (!item.getDetails().equals("")) b.putString("details", item.getDetails());
        // A name is sent only for custom items. Otherwise the server is left to identify the item
        // by its id or uid.
        if (item.getIs_custom() && !item.getName().equals("")) b.putString("name", item.getName()); //if custom append custom name

        // Due fields go only with an add. Note the due date must be above 1 here, while other
        // dates only need to be above 0.
        if (adding) {
            //additionally if adding send due dt and due desc
            if (item.getDue_date() > 1) b.putString("due_dt", Utils.convertDateTimeFormat(""+item.getDue_date(),
                    "yyyyMMdd", "yyyy-MM-dd"));
            if (!item.getDue_desc().equals("")) b.putString("due_desc", item.getDue_desc());
        }

        return b;
    }

    /**
     * Reports the app install with the random device id, install time and install referrer to
     * /open/install. It uses no payload from the queued Bundle beyond action_on_id, which is
     * needed to remove the entry on success.
     */
    private static void syncAppInstalled(Bundle pending_action, String action_name) {

        String on_id = pending_action.getString("action_on_id");

        Bundle URLExtraParams = new Bundle();

        String referrer = MTSettings.getAppInstallReferrer();
        if (referrer != null && !referrer.equals("")) {
            URLExtraParams.putString(REFERRER, referrer);
        }
        URLExtraParams.putString("device_id", MTSettings.getRandomDeviceId());
        URLExtraParams.putString("installed_at", MTSettings.getAppInstallTime());
        URLExtraParams.putString(REFERRER, MTSettings.getAppInstallReferrer());
        String URL = MTAppLiveSingleton.MT_BASE_URL + "/open/install";
        fireHttpRequestIS(appContext, URLExtraParams, URL, action_name, on_id);

    }

    /**
     * Sends a record edit queued during its upload once the record has a server id; the local
     * record takes the edit when the server does.
     */
    private static void syncRecordEdit(Bundle pending_action, String action_name) {
        // action_on_id is the local record id as a string.
        String action_on_id = pending_action.getString("action_on_id");
        Record rec = RecordDbProxy.getRecordForId(Utils.getStringToLong(action_on_id));
        // The record no longer exists locally, so there is nothing to sync and the entry is
        // dropped.
        if (rec == null) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            return;
        }
        // Returning without removing keeps the entry queued. A later trigger retries once the
        // upload has given the record a server id.
        if (rec.getSvr_rec_id() <= 0) {
            return; // not uploaded yet
        }
        try {
            // data_for_action holds the edited name and a record_date in dd/MM/yyyy. A missing key
            // or bad JSON lands in the catch and leaves the entry queued.
            JSONObject data = new JSONObject(pending_action.getString("data_for_action"));
            Bundle URLExtraParams = new Bundle();
            URLExtraParams.putString("type", rec.getSvr_rec_type());
            URLExtraParams.putString("id", "" + rec.getSvr_rec_id());
            URLExtraParams.putString("name", data.getString("name"));
            // Sent as yyyy-MM-dd. On ok=1, fireHttpRequest reads these same two fields back out of
            // the Bundle and writes them onto the local record.
            URLExtraParams.putString("record_date", Utils.convertDateTimeFormat(data.getString("record_date"), "dd/MM/yyyy", "yyyy-MM-dd"));
            fireHttpRequestIS(appContext, URLExtraParams, MTAppLiveSingleton.MT_BASE_URL + "/emr/umeta", action_name, action_on_id);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "RECORD-EDIT: bad pending_action=" + pending_action, e);
        }
    }

    /**
     * No request is sent from this method and it does not touch the queue itself. The action name
     * and id are handed to the Utils location check.
     */
    private static void syncUserLocation(Bundle pending_action, String action_name) {

        String action_on_id = pending_action.getString("action_on_id");
        Utils.starttLocationServiceCheckIS(action_name, action_on_id);
    }

    /**
     * action_on_id is the local VitalChartData id. An edit is sent the same way as an add, and the
     * server entry for the reading is overwritten.
     */
    private static void syncAddEditVitalReading(Bundle pending_action, String action_name) {

        String action_on_id = pending_action.getString("action_on_id");

        Long vital_chart_id = Utils.getStringToLong(action_on_id);
        // A non-numeric id can never resolve, so the entry is dropped and reported rather than
        // retried forever.
        if (vital_chart_id == null) {
            //remove from action queue and return
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            MTErrorHandler.reportError(TAG, "VITAL-ADD/EDIT: Got null for vital reading id in pending_action="+pending_action);
            return;
        }

        //get the details of vital reading
        VitalChartData vcd = VitalChartsDataDbProxy.getVitalChartDataForId(vital_chart_id);
        // The reading was deleted locally after being queued. It is dropped without an error
        // because that is an expected case.
        if (vcd == null) {
            //this reading is no longer available possibly deleted
            //so no action on record id and nothing need to be sent
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            return;
        }

        //extra params
        Bundle URLExtraParams = new Bundle();
        // The stored datetime is a yyyyMMddHHmmss number turned into "yyyy-MM-dd HH:mm:ss" text.
        String datetime_server_format = Utils.convertDateTimeFormat(""+vcd.getDatetime(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
        URLExtraParams.putString("uid", vcd.getUid());
        URLExtraParams.putString("date_time", datetime_server_format);
        // Packs the server vital id and the value as "id:value". For example, vital id 7 with
        // value 120.5 becomes "7:120.5".
        URLExtraParams.putString("doubles", vcd.getSvr_vital_id() + ":" + vcd.getValue());
        URLExtraParams.putString("type", "vital");

        //log into server
        String URL = MTAppLiveSingleton.MT_BASE_URL + "/vtl/ardg";

        fireHttpRequestIS(appContext, URLExtraParams, URL, action_name, action_on_id);

    }

    /**
     * A deleted reading no longer exists locally, so everything the server needs is encoded in
     * action_on_id as "uid;vid;date_time".
     */
    private static void syncDeleteVitalReading(Bundle pending_action, String action_name) {

        String action_on_id = pending_action.getString("action_on_id");

        // The split must yield exactly three parts. An extra or missing ';' drops and reports the
        // entry so it cannot block the queue.
        String keys[] = action_on_id.split(";");

        if (keys.length != 3) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            //remove it so it does not block others
            MTErrorHandler.reportError(TAG, "VITAL_READING-DELETE: Did not get proper action on id="+pending_action);
            return;
        }

        //extra params
        Bundle uRLExtraParams = new Bundle();
        uRLExtraParams.putString("uid", keys[0]);
        uRLExtraParams.putString("vid", keys[1]);
        // The third part is sent exactly as stored in the id, with no date format conversion.
        uRLExtraParams.putString("date_time", keys[2]);
        uRLExtraParams.putString("type", "vital");

        //log into server
        String URL = MTAppLiveSingleton.MT_BASE_URL + "/vtl/rrdg";

        fireHttpRequestIS(appContext, uRLExtraParams, URL,
                action_name, action_on_id);

    }

    /**
     * action_on_id is "id:uid". For example, "42:abc" sends id=42 and uid=abc to /vacc/rcstm.
     */
    private static void syncVaccItemDelete(Bundle pending_action, String action_name) {

        String action_on_id = pending_action.getString("action_on_id");

        // Any other part count, including a uid that itself contains ':', fails the check below
        // and drops the entry.
        String keys[] = action_on_id.split(":");

        if (keys.length != 2) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            //remove it so it does not block others
            MTErrorHandler.reportError(TAG, "VACC-DELETE: Did not get proper action on id="+pending_action);
            return;
        }

        String vacc_id = keys[0];
        String vacc_uid = keys[1];

        //extra params
        Bundle uRLExtraParams = new Bundle();
        uRLExtraParams.putString("id", vacc_id);
        uRLExtraParams.putString("uid", vacc_uid);

        //log into server
        String URL = MTAppLiveSingleton.MT_BASE_URL + "/vacc/rcstm";

        fireHttpRequestIS(appContext, uRLExtraParams, URL,
                action_name, action_on_id);

    }

    /**
     * action_on_id is the local EmrSchedule id. The same entry flow serves add (adding=true) and
     * edit.
     */
    private static void syncVaccItemEditAdd(Bundle pending_action, String action_name, boolean adding) {

        String action_on_id = pending_action.getString("action_on_id");

        Long vacc_item_id = Utils.getStringToLong(action_on_id);
        if (vacc_item_id == null) {
            //remove from action queue and return
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            MTErrorHandler.reportError(TAG, "VACC-ADD/EDIT: Got null for vacc_id in pending_action="+pending_action);
            return;
        }

        //get the details of vacc item
        EmrSchedule vi = EmrScheduleDbProxy.getEmrScheduleForId(vacc_item_id);
        if (vi == null) {
            //this vaccination record is no longer present
            //possibly the user deleted it
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            return;
        }

        // An edit waits until the add has stored a server id, which fireHttpRequest does after a
        // successful vacc_item_add_action. The entry stays queued until then, so add and edit for
        // one item reach the server in that order.
        if (!adding && vi.getSvr_id() < 1) {
            //if not yet adding then dont edit
            return;
        }

        //extra params
        Bundle URLExtraParams = getVaccItemExtraParams(vi, adding);

        // Add posts to /vacc/acstm and edit to /vacc/edit. On an add, the response's server id and
        // reminder dates are written back in fireHttpRequest.
        String URL = "";
        if (adding) {
            //log into server
            URL = MTAppLiveSingleton.MT_BASE_URL + "/vacc/acstm";
        } else {
            //log into server
            URL = MTAppLiveSingleton.MT_BASE_URL + "/vacc/edit";
        }

        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id);


    }

    /**
     * action_on_id is "type:id:status", all sent to /gcm/ack. For example, "t:5:r" sends type=t,
     * id=5, status=r.
     */
    private static void syncMarkGcmReceived(Bundle pending_action, String action_name) {

        String action_on_id = pending_action.getString("action_on_id");

        // Exactly three parts are required. Anything else is dropped and reported.
        String keys[] = action_on_id.split(":");

        if (keys.length != 3) {
            //remove from queue and record error
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            MTErrorHandler.reportError(TAG, "GCM-RECEIVED: Did not get proper action on id="+pending_action);
            return;
        }

        //extra params
        Bundle URLExtraParams = new Bundle();
        URLExtraParams.putString("type", keys[0]);
        URLExtraParams.putString("id", keys[1]);
        URLExtraParams.putString("status", keys[2]);

        //log into server
        String URL = MTAppLiveSingleton.MT_BASE_URL + "/gcm/ack";

        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id);

    }

    /**
     * The queued id is the local GcmCache row. The server ack needs that row's gid and type, so
     * the row must still exist when this runs.
     */
    private static void syncMarkGcmAction(Bundle pending_action, String action_name) {
        //this action_on_id = local gcm id

        String action_on_id = pending_action.getString("action_on_id");

        //fetch local gcm id
        Long local_gcm_id = Utils.getStringToLong(action_on_id);
        // Removal uses the literal name, which equals the action_name this method is dispatched
        // with.
        if (local_gcm_id == null) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("mark_gcm_action", action_on_id);
            MTErrorHandler.reportError(TAG, "GCM-ACTION: Got null in action_on_id in pending_action="+pending_action);
            return;
        }

        //get the equivalent gid
        GcmCache gcm_cache_item = GcmCacheDbProxy.loadGcmEntryWithId(local_gcm_id);
        // The cache row is gone, so the gid can no longer be found. The entry is dropped instead
        // of retried.
        if (gcm_cache_item == null) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("mark_gcm_action", action_on_id);
            MTErrorHandler.reportError(TAG, "GCM-ACTION: Got null in gcm for local_gid in pending_action="+pending_action);
            return;
        }
        // Goes to the same /gcm/ack endpoint as mark_gcm_received, but sends "action" in place of
        // "status".
        Long gid = gcm_cache_item.getGid();
        String gcm_type = gcm_cache_item.getGcm_type();

        //get the action that user did
        String data_for_action = pending_action.getString("data_for_action");
        // A JSON or key error is reported and the entry is left queued, so it will be tried again
        // on the next matching trigger.
        try {
            JSONObject json = new JSONObject(data_for_action);
            String user_action = json.getString(GCM_NOTIF_USER_ACTION_STRING);

            //extra params
            Bundle URLExtraParams = new Bundle();
            URLExtraParams.putString("id", gid+"");
            URLExtraParams.putString("type", gcm_type);
            URLExtraParams.putString("action", user_action);

            //log into server
            String URL = MTAppLiveSingleton.MT_BASE_URL + "/gcm/ack";

            fireHttpRequestIS(appContext, URLExtraParams, URL,
                    action_name, action_on_id);

        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "GCM-ACTION: Could not parse pending action json from pending_action="+pending_action, e);
        }

    }

    /**
     * action_on_id is a composite built for info items. MTInfo splits it back into a server type
     * and a numeric id.
     */
    private static void syncInfoLikeFav(Bundle pending_action, String action_name) {
        //this action_on_id = svr info id

        String action_on_id = pending_action.getString("action_on_id");

        //The action_on_id is a constructed string
        String[] svr_info_type_n_id = MTInfo.getSvrInfoTypeNIdFromActionId(action_on_id);

        // Anything but exactly two parts cannot be sent and is dropped.
        if (svr_info_type_n_id.length != 2) {
            //this was a bad entry and should have not happened
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            MTErrorHandler.reportError(TAG, "LIKE: For Like action_on_id: did not get 2 keys in pending_action="+pending_action);
            return;
        }

        String type = svr_info_type_n_id[0];
        // The id part must parse as a number, or the entry is dropped and reported.
        Long info_id = Utils.getStringToLong(svr_info_type_n_id[1]);
        if (info_id == null) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            MTErrorHandler.reportError(TAG, "LIKE: Got null for info_id in pending_action="+pending_action);
            return;
        }

        //get the action that user did
        String data_for_action = pending_action.getString("data_for_action");
        try {
            JSONObject json = new JSONObject(data_for_action);
            // The flag is stored as a string in the JSON and converted by
            // Utils.getStringtoBoolean.
            Boolean is_like_favorite = Utils.getStringtoBoolean(json.getString(IS_LIKE_FAVORITE_STRING));

            likeFavInfoHttpRequest(info_id, type, is_like_favorite, action_name, action_on_id);

        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "LIKE: Could not parse pending action json from pending_action="+pending_action, e);
        }

    }

    /**
     * Endpoint table: info_item_like with true goes to /info/like and with false to /info/ulike.
     * Any other name, which from the dispatch is info_item_favorite, goes to /info/fave for true
     * or /info/ufave for false.
     */
    private static void likeFavInfoHttpRequest(Long info_id, String type, Boolean is_like_favorite, String action_name, String action_on_id) {
        //extra params
        Bundle URLExtraParams = new Bundle();
        URLExtraParams.putString("type", type);
        URLExtraParams.putString("id", info_id+"");

        //log into server
        String URL = "";
        if (action_name.equals("info_item_like")) {
            if (is_like_favorite) {
                URL = MTAppLiveSingleton.MT_BASE_URL + "/info/like";
            } else {
                URL = MTAppLiveSingleton.MT_BASE_URL + "/info/ulike";
            }
        } else {
            if (is_like_favorite) {
                URL = MTAppLiveSingleton.MT_BASE_URL + "/info/fave";
            } else {
                URL = MTAppLiveSingleton.MT_BASE_URL + "/info/ufave";
            }
        }

        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id);
    }

    /**
     * Takes no Bundle. It always sends the current saved preference, so several queued changes
     * collapse into the latest value under the single key with an empty action_on_id.
     */
    private static void syncInfoLang() {
        String lang = MTSettings.getInfoPreferredLanguage(appContext);
        // With no language saved there is nothing to send, so the entry is dropped.
        if (lang == null || lang.equals("")) {
            //this was a bad entry and should have not happened
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("info_save_lang", "");
            return;
        }

        String action_on_id = "";
        infoLangSyncHttpRequest(lang, "info_save_lang", action_on_id);
    }

    /**
     * action_on_id is the local ExpandedSchedule id. The request also needs that row's parent
     * schedule item id, its date in server format and its abs_when.
     */
    private static void syncMissedDose(Bundle pending_action) {
        //this action_on_id = expanded schedule id

        String action_on_id = pending_action.getString("action_on_id");
        Long expsch_id = Utils.getStringToLong(action_on_id);
        if (expsch_id == null) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("missed_dose", ""+action_on_id);
            MTErrorHandler.reportError(TAG, "MISSED: Got null in action_on_id in pending_action="+pending_action);
            return;
        }

        //get the expanded schedule
        ExpandedSchedule exp_sch_item = ExpandedScheduleDbProxy.getExpandedSchedulesForId(expsch_id);
        if (exp_sch_item == null) {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("missed_dose", ""+expsch_id);
            MTErrorHandler.reportError(TAG, "MISSED: Got expanded schedule as null for id="+expsch_id);
            return;
        }
        // The parent schedule item id leads, through getBasicBundleForScheduleItem, to the record
        // type, record id and item code the server needs.
        Long sch_item_id = exp_sch_item.getSchedule_item_id();
        String date_as_server = MTSchedules.getExpSchItemDateTime(expsch_id, "yyyy-MM-dd");
        String abs_when = exp_sch_item.getAbs_when();

        //get the action that user did
        String data_for_action = pending_action.getString("data_for_action");
        try {
            JSONObject json = new JSONObject(data_for_action);
            // "missed" true marks the dose as missed and false unmarks it. getBoolean throws if
            // the key is absent, which is reported in the catch and leaves the entry queued.
            Boolean did_miss_dose = json.getBoolean(MISSED_STRING);

            doseMissedHttpRequest(sch_item_id, date_as_server, abs_when, did_miss_dose, "missed_dose", ""+expsch_id);

        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "MISSED: Could not parse pending action json from pending_action="+pending_action, e);
        }

    }

    /**
     * Sends a missed-dose change for one schedule slot, keyed by date and abstime.
     */
    private static void doseMissedHttpRequest(Long sch_item_id, String date_as_server, String abs_when, Boolean did_miss_dose, String action_name, String action_on_id) {
        //extra params
        Bundle URLExtraParams = getBasicBundleForScheduleItem(sch_item_id);
        // An empty bundle means the schedule item or its record no longer exists locally. The
        // change has nothing to apply to, so the entry is removed instead of sent.
        if (URLExtraParams.size() == 0) {
            //we submitted data to ignore and of no relevance so dont process on the server
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            return;
        }

        URLExtraParams.putString("date", date_as_server);
        URLExtraParams.putString("abstime", abs_when);

        //log into server
        String URL = "";
        // true posts to /emr/amiss and false to /emr/rmiss, with the same form fields.
        if (did_miss_dose) {
            URL = MTAppLiveSingleton.MT_BASE_URL + "/emr/amiss";
        } else {
            URL = MTAppLiveSingleton.MT_BASE_URL + "/emr/rmiss";
        }

        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id);
    }

    /**
     * Uploads every stored internal error log as one combined text in a single request.
     */
    private static void syncInternalErrors() {
        //send list of internal
        // error to the server
        List<SWErrorLog> errors = SWErrorLogDbProxy.getAllSWErrorLog();
        // Nothing to upload: the queued request is reported and removed so it is not retried with
        // nothing to send.
        if (errors == null || errors.size() == 0) {
            MTErrorHandler.reportError(TAG, "SWERROR: Got nothing in sw-error db to upload. " +
                    "Possibly multiple queries. " +
                    "Current timestamp="+        Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

            //earlier 0 logs request got lost
            //remove it from action queue
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("sw_internal_errors", "");

            return;
        }
        //combine all logs that are there from get go.
        //but lets remember the highest id
        Long max_id_from_query = Long.MIN_VALUE;
        // This is only an initial capacity of 100000 chars. StringBuffer grows past it when the
        // logs are longer.
        StringBuffer error_dump_text = new StringBuffer(1*1000*100); //preallocate 100000 chars
        for(SWErrorLog error : errors) {
            if (error.getId() > max_id_from_query) {
                max_id_from_query = error.getId();
            }
            // This local TAG hides the class TAG only inside the loop body.
            String TAG = error.getTag();
            String MSG = error.getMsg();
            // Each log becomes a block of the form "#### tag : time ####", then the message, then
            // a closing rule line, with blocks separated by blank lines.
            String prepend = "\n\n############## "+TAG+" : "+error.getTime()+" ##############\n";
            error_dump_text.append(prepend+MSG);
            String append = "\n##########################################################################################################";
            error_dump_text.append(append);
        }
        //and dump all of them together
        swErrorSyncHttpRequest(error_dump_text.toString(), "sw_internal_errors",
                "", max_id_from_query);

    }

    /**
     * Puts a header of device build fields in front of the error text and posts it to /open/error,
     * along with the app and Android versions.
     */
    private static void swErrorSyncHttpRequest(String error_dump_text, String action_name, String action_on_id, Long max_id_from_query) {
        //extra params

        StringBuffer build_string_buf = new StringBuffer();

        build_string_buf.append("VERSION.RELEASE {" + Build.VERSION.RELEASE + "}");
        build_string_buf.append("\\nVERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}");
        build_string_buf.append("\\nVERSION.SDK {" + Build.VERSION.SDK + "}");
        build_string_buf.append("\\nBOARD {" + Build.BOARD + "}");
        build_string_buf.append("\\nBRAND {" + Build.BRAND + "}");
        build_string_buf.append("\\nDEVICE {" + Build.DEVICE + "}");
        build_string_buf.append("\\nFINGERPRINT {" + Build.FINGERPRINT + "}");
        build_string_buf.append("\\nHOST {" + Build.HOST + "}");
        build_string_buf.append("\\nID {" + Build.ID + "}");
        // The header and the error text are joined by two real newlines.
        String note = build_string_buf + "\n\n" + error_dump_text;


        Bundle URLExtraParams = new Bundle();
        URLExtraParams.putString("note", note);
        URLExtraParams.putString("appv", MTAppLiveSingleton.getAppVersion());
        URLExtraParams.putString("andv", Build.VERSION.RELEASE);
        // devid is always sent as an empty string.
        URLExtraParams.putString("devid", "");

        //log into server
        String URL = MTAppLiveSingleton.MT_BASE_URL + "/open/error";
        Log.v(TAG, "Sync sw errrors");
        // This is the only caller of the six-argument overload, because the max id is needed for
        // clearing logs on success.
        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id, max_id_from_query);
    }

    /**
     * Posts the preferred info language to /info/slang.
     */
    private static void infoLangSyncHttpRequest(String lang, String action_name, String action_on_id) {
        //extra params
        Bundle URLExtraParams = new Bundle();
        URLExtraParams.putString("lang", lang);

        //log into server
        String URL = MTAppLiveSingleton.MT_BASE_URL + "/info/slang";
        Log.v(TAG, "Sync info language");
        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id);
    }

    /**
     * Sends a code only while a master phone number is saved and not yet verified. Otherwise there
     * is nothing to verify and the entry is removed.
     */
    private static void syncVerifyPhone(Bundle pending_action) {
        //if the phone has been verified
        String phone = MTSettings.getMasterPhoneNumber();
        String action_on_id = pending_action.getString("action_on_id");
        String local_broadcast_action_name = pending_action.getString("local_broadcast_action");

        // The code request is handed to VerifyEmailPhoneIS with the queued action_on_id. This
        // method does not remove the entry on that path.
        if (phone !=null && !phone.equals("")
                && !MTSettings.isMasterPhoneVerified()
                ) {
            //verify the phone by sending code
            VerifyEmailPhoneIS.sendVerifCodeToServer(appContext, phone,
                    action_on_id, true, "phone", false, "");
        } else {
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("verify_phone", action_on_id);
        }
    }

    /**
     * action_on_id is the schedule item id, and the JSON holds the new alert_time and its
     * abs_time.
     */
    private static void syncItemAlertTime(Bundle pending_action) {

        String action_on_id = pending_action.getString("action_on_id");

        Long sch_item_id = Utils.getStringToLong(action_on_id);
        if (sch_item_id == null) {
            MTErrorHandler.reportError(TAG, "ALERTTIME: Got null in action_on_id in pending_action="+pending_action);
            return;
        }

        //get the action that user did
        String data_for_action = pending_action.getString("data_for_action");
        try {
            JSONObject json = new JSONObject(data_for_action);
            // Both keys are required. getString throws when either is missing, which the catch
            // reports.
            String alert_time = json.getString(ALERT_TIME_STRING);
            String abs_time = json.getString(ABSTRACT_TIME_STRING);

            setAlertTimeHttpRequest(sch_item_id, alert_time, abs_time,
                    "schedule_item_alert_time",
                    ""+sch_item_id);

        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "ALERTTIME: Could not parse pending action json from pending_action="+pending_action, e);
        }
    }

    /**
     * Sends a reminder time change for one schedule item to /emr/calrt.
     */
    private static void setAlertTimeHttpRequest(Long sch_item_id, String alert_time, String abs_time, String action_name, String action_on_id) {
        //extra params
        Bundle URLExtraParams = getBasicBundleForScheduleItem(sch_item_id);
        if (URLExtraParams.size() == 0) {
            //we submitted data to ignore and of no relevance so dont process on the server
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            return;
        }

        URLExtraParams.putString("time", alert_time);
        URLExtraParams.putString("abstime", abs_time);

        //log into server
        String URL = "";
        URL = MTAppLiveSingleton.MT_BASE_URL + "/emr/calrt";

        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id);
    }

    /**
     * action_on_id is the schedule item id. "stop_alerts" true turns reminders off and false turns
     * them back on.
     */
    private static void syncStartStopItemAlert(Bundle pending_action) {
        //this action_on_id = sch item id

        String action_on_id = pending_action.getString("action_on_id");

        Long sch_item_id = Utils.getStringToLong(action_on_id);
        if (sch_item_id == null) {
            MTErrorHandler.reportError(TAG, "STARTSTOPALERT: Got null in action_on_id in pending_action="+pending_action);
            return;
        }

        //get the action that user did
        String data_for_action = pending_action.getString("data_for_action");
        try {
            JSONObject json = new JSONObject(data_for_action);
            // Passes the parsed id back as a string, so the queue key matches the id as parsed and
            // not the raw stored text.
            Boolean stop_alerts = json.getBoolean(STOP_ALERT_STRING);

            startStopItemAlertHttpRequest(appContext, sch_item_id, stop_alerts,
                    "schedule_item_stop_alert", "" + sch_item_id);

        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "STARTSTOPALERT: Could not parse pending action json from pending_action="+pending_action, e);
        }
    }

    /**
     * Returns the three fields shared by schedule item requests: record server type, record server
     * id and item code. An empty Bundle is the signal every caller checks with size()==0 to drop
     * the entry instead of sending.
     */
    private static Bundle getBasicBundleForScheduleItem(Long sch_item_id) {
        ScheduleItem sch_item = ScheduleItemDbProxy.getScheduleItemsForId(sch_item_id);
        // A missing item is an expected case, for example after the schedule was deleted, so no
        // error is reported.
        if (sch_item == null) {
            //this might be when the schedule is deleted or queue overwritten
            //there is no need to report error as this is fine and ignore
            return new Bundle();
        } else {
            //retrieve and report error
            Record record_for_sch_item = RecordDbProxy.getRecordForId(sch_item.getRecord_id());
            // An item whose record is missing is reported, but the caller treats it the same way
            // and drops the entry.
            if (record_for_sch_item == null) {
                MTErrorHandler.reportError(TAG, "sch item exists without a record. sch_item="+sch_item_id);
                return new Bundle();
            }
            //bundle data and proceed
            Bundle URLExtraParams = new Bundle();
            URLExtraParams.putString("type", record_for_sch_item.getSvr_rec_type());
            URLExtraParams.putString("id", record_for_sch_item.getSvr_rec_id()+"");
            URLExtraParams.putString("schid", sch_item.getItem_code());

            return URLExtraParams;
        }
    }

    /**
     * Public, so code outside the queue can send the same request. Its context parameter hides the
     * static appContext inside this method.
     */
    public static void startStopItemAlertHttpRequest(Context appContext, Long sch_item_id, Boolean stop_alerts, String action_name, String action_on_id) {
        //extra params
        Bundle URLExtraParams = getBasicBundleForScheduleItem(sch_item_id);
        // An empty result means the schedule item or its record is gone locally, so the queued
        // entry is removed and nothing is sent.
        if (URLExtraParams.size() == 0) {
            //we submitted data to ignore and of no relevance so dont process on the server
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            return;
        }

        //log into server
        String URL = "";
        if (stop_alerts) {
            URL = MTAppLiveSingleton.MT_BASE_URL + "/emr/norem";
        } else {
            URL = MTAppLiveSingleton.MT_BASE_URL + "/emr/enrem";
        }

        fireHttpRequestIS(appContext, URLExtraParams, URL,
                action_name, action_on_id);
    }



    /**
     * Overload that carries the highest error log id for the sw_internal_errors success step.
     */
    private static void fireHttpRequestIS(Context appContext, Bundle URLExtraParams, String URL, String action_name, String action_on_id, Long max_id_in_query) {
        fireHttpRequest(appContext, URL, URLExtraParams, action_name, action_on_id, max_id_in_query);
    }

    /**
     * Every other action passes 0L, which is only read when the action is sw_internal_errors.
     */
    private static void fireHttpRequestIS(Context appContext, Bundle URLExtraParams, String URL, String action_name, String action_on_id) {
        Long max_id_in_query = 0L; //not required
        fireHttpRequest(appContext, URL, URLExtraParams, action_name, action_on_id, max_id_in_query);
    }

    /**
     * Sends one queued action and decides its fate. On ok=1 the entry is removed and any follow-up
     * local updates run. On ok=0 it is removed only for names isNoRetryOnOkZero accepts. On no
     * response or an unparsable one it stays queued for the next trigger.
     */
    private static void fireHttpRequest(Context appContext, String URL, Bundle URLExtraParams,
                                        String action_name, String action_on_id, Long max_id_in_query) {
        // pass them to the
        //synchronous volley request
        Integer ok_response = 0; //1 means ok; 0 means invalid, -1 means no network;

        // Blocks this worker thread until the request finishes. A null result means the submit
        // failed.
        JSONObject response = MTVolleySingleton.getInstance().submitBlockingJSONObjectRequest(appContext, URL,
                Request.Priority.HIGH, "records_images_upload", false, URLExtraParams);
        Log.e(TAG, "response for "+URL+" is "+response);

        JSONObject rsp = new JSONObject();
        // A failed submit sets -1 when offline and otherwise leaves 0. Either way the entry is not
        // removed here, so it is retried later.
        if (response == null) {
            //synch submit failed
            //check if its because of network issues
            ConnectivityModel cm = new ConnectivityModel(appContext);
            // A fresh connectivity check separates loss of network from a server or parse failure.
            if (!cm.isConnected()) {
                ok_response = -1;
            }
        } else {
            //parse the rsp uid
            try {
                //check if gave valid response
                Integer parsed_response;
                // The server signals success with the string "1" under "ok". A missing "ok", or
                // "ok" set to "1" with no "rsp" object, throws before ok_response is set, so it
                // stays 0.
                String ok_resp_s = response.getString("ok");
                if (ok_resp_s.equals("1")) {
                    rsp = response.getJSONObject("rsp");
                    parsed_response = 1;
                } else {
                    parsed_response = 0;
                    MTErrorHandler.reportError(TAG, "Got Ok=0 response for url="+URL+"" +
                            " response="+response+"; extra_params="+URLExtraParams);
                    //ignore or retry the request
                    //some errors like invalid token we would not want to fix and the action is completed
                    if (isNoRetryOnOkZero(action_name)) {
                        // Removed on ok=0 only for the GCM ack actions. Every other action keeps
                        // its entry and is retried.
                        MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id); //dont try again as we cannot fix it.
                    }
                }
                //parse the gcm data if any
                Utils.checkForGcmUpdateInWebResponse(response);
                // The response is also checked for GCM updates, whatever its ok value, before the
                // result is recorded.
                ok_response = parsed_response;
            } catch (Exception e) {
                // Any parse failure leaves the entry queued, the same as an ok=0 response that is
                // not in the no-retry list.
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "unable to parse Ok/rsp/uid response" +
                        " in web meta save request for url="+URL+" response="+response+"; extra_params="+URLExtraParams, e);
            }
        }

        // The entry is removed before the follow-up steps, so a failure in those steps does not
        // re-queue or resend the request.
        if (ok_response == 1) {
            //success
            //remove it from action queue
            MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            // Clears logs bounded by the id captured when they were read, so logs written after
            // that query are meant to survive for the next upload.
            if (action_name.equals("sw_internal_errors")) {
                //synced the error so clear them
                SWErrorLogDbProxy.clearAllSWErrorLogsBeforeId(max_id_in_query);
            } else if (action_name.equals("record_image_edit")) {
                // Copies the sent name and date onto the local record, turning the yyyy-MM-dd date
                // back into millis. The local record changes only after the server has taken the
                // edit.
                Record rec = RecordDbProxy.getRecordForId(Utils.getStringToLong(action_on_id));
                rec.setName(URLExtraParams.getString("name"));
                rec.setRecord_date(Utils.getTimeInMillisFromDateTime(URLExtraParams.getString("record_date"), "yyyy-MM-dd"));
                RecordDbProxy.insertOrReplace(rec);
            } else if (action_name.equals("vacc_item_add_action")) {
                //parse the response
                try {
                    // An add's response lists the created item under rsp.sch, and only the first
                    // element is read.
                    JSONArray jarr = rsp.getJSONArray("sch");
                    JSONObject jobj = jarr.getJSONObject(0);
                    String svr_id_s = jobj.getString("id");
                    Long svr_id_l = Utils.getStringToLong(svr_id_s);
                    // The server id is saved at once, so a queued vacc_item_edit_action for this
                    // item can be sent on a later trigger.
                    EmrSchedule vi = EmrScheduleDbProxy.getEmrScheduleForId((Utils.getStringToLong(action_on_id)));
                    vi.setSvr_id(svr_id_l);
                    EmrScheduleDbProxy.insertOrReplace(vi);

                    // Reminder dates from the server only fill slots the user left unset, meaning
                    // below 1. Any that were set locally are kept.
                    if (vi.getRem_date1() < 1) {
                        vi.setRem_date1(getReminderDate(jobj, "rem1"));
                    }
                    if (vi.getRem_date2() < 1) {
                        vi.setRem_date2(getReminderDate(jobj, "rem2"));
                    }
                    if (vi.getRem_date3() < 1) {
                        vi.setRem_date3(getReminderDate(jobj, "rem3"));
                    }
                    // A second save stores the reminder dates filled in above.
                    EmrScheduleDbProxy.insertOrReplace(vi);

                } catch (Exception e) {
                    MTErrorHandler.reportError(TAG, "For vacc item add, could " +
                            "not read id in rsp="+response, e);
                }
            }
        }
    }

    /**
     * Reads a server yyyy-MM-dd reminder date and returns it in the local yyyyMMdd long form. It
     * returns 0, meaning unset, when the key is absent, the value does not parse or an exception
     * is thrown.
     */
    private static Long getReminderDate(JSONObject jo, String key) {
        Long rem_date_l = 0L;

        try {
            if (jo.has(key)) {
                String rem_date_s_1 = jo.getString(key);
                // For example, a value in yyyy-MM-dd form becomes an 8-digit yyyyMMdd string
                // before it is parsed to a long.
                String rem_date_s_2 = Utils.convertDateTimeFormat(rem_date_s_1, "yyyy-MM-dd", "yyyyMMdd");
                rem_date_l = Utils.getStringToLong(rem_date_s_2);
                if (rem_date_l == null) {
                    rem_date_l = 0L;
                }
            }
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "For vacc item add, could " +
                    "not read reminder dates in rsp="+jo, e);
        }

        return rem_date_l;
    }

    /**
     * Lists the actions whose ok=0 response is final. For these, fireHttpRequest drops the entry
     * instead of retrying it forever.
     */
    private static boolean isNoRetryOnOkZero(String action_name) {
        //if this value returns true, then the failed request wont be repeated
        boolean is_no_repeat = false;
        // Only the two GCM ack actions return true. Every other name returns false and is retried
        // after ok=0.
        if (action_name.equals("mark_gcm_received")
                || action_name.equals("mark_gcm_action")) {
            is_no_repeat = true;
        }
        return is_no_repeat;
    }
}
