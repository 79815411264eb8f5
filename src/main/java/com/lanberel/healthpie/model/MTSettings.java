/*
 * Reads and writes the app's settings and bookkeeping values through two key-value stores,
 * MTKeyValuePreferences and DbPreferencesDbProxy. MTKeyValuePreferences has two separate key sets:
 * the mT* methods hold general values, and the *SettingPreference* methods hold user-editable
 * settings. The nested SettingsColumn class maps server keys to local keys and types.
 * saveWebJsonResponse uses that mapping to merge a server settings reply into the settings store.
 * It skips any key that still has a queued local "save_setting" action, and it reschedules app
 * alerts when an alert or routine-time setting changes. Many is...BeSynced checks compare a stored
 * "dd/MM/yyyy HH:mm:ss" timestamp with the current time against a fixed maximum age.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanberel.healthpie.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * This file is a object for Settings Page of the MT application This provides
 * getter and setter methods of the editable app settings to the User along
 * with related stored values like contact details, credentials,
 * Alert/Routine Settings, GCM data and preferred languages.
 */
public class MTSettings {

    /**
     * Read once when the class is initialised, so the singleton's application context must be set
     * before any member of this class is first used; every store call below passes this same
     * context.
     */
    private static Context appContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
    /**
     * Tag passed to MTErrorHandler.reportError and android.util.Log for every message raised in
     * this class.
     */
    private static String TAG = "MTSETTINGSOBJECT";

    private static String LONGCODE_KEY = "global_longcode";
    private static String MASTER_EMAIL_KEY = "master_email";
    private static String MASTER_EMAIL_VERIFIED_KEY = "master_email_verified";
    private static String MASTER_PHONE_KEY = "master_phone";
    private static String MASTER_PHONE_VERIFIED_KEY = "master_phone_verified";
    /**
     * The crash key and its system-time key are always written together by
     * saveLastBirthCrashedActivity and removed together by removeLastBirthCrashedActivityIfExists.
     */
    private static String LAST_BIRTH_CRASHED_ACTIVITY_KEY =
            "last_brth_crashed_activity";
    private static String LAST_BIRTH_CRASHED_ACTIVITY_SYSTEMTIME_KEY =
            "last_brth_crashed_activity_systemtime";
    private static String LAST_VIEWED_ACTIVITY_KEY =
            "last_activity_viewed";
    private static String LAST_VIEWED_ACTIVITY_VIEWEDDUATION_KEY =
            "last_activity_viewed_duration";

    /**
     * Used as a prefix: getActivityLastViewedTimeKey appends "_" and the activity name, giving one
     * stored timestamp per activity.
     */
    private static String ACTIVITY_LATEST_VIEWED_TIME_PREFIX_KEY =
            "activity_latest_viewed_time";
    /**
     * Prefix for the cumulative time per activity, built by getActivityTotalUpTimeKey in the same
     * "prefix_name" way.
     */
    private static String ACTIVITY_TOTAL_UPTIME_PREFIX_KEY =
            "activity_total_uptime";
    /**
     * The three meta download-time keys hold "dd/MM/yyyy HH:mm:ss" strings; removing one makes the
     * matching is...BeSynced check return true on its next call.
     */
    private static String LAST_VITAL_META_DOWNLOADTIME_KEY =
            "last_vital_meta_download_time";
    private static String LAST_SCHEDULES_DOWNLOADTIME_KEY =
            "last_schedule_meta_download_time";
    private static String LAST_RECORDS_META_DOWNLOADTIME_KEY =
            "last_records_meta_download_time";
    private static String GCM_TOKEN_SENT_TO_SERVER_KEY =
            "gcm_token_sent_to_server";
    /**
     * Flag set by saveGCMTokenServerId when a final id is saved; once it is true, later non-final
     * ids are ignored.
     */
    private static String GCM_TOKEN_SERVER_ID_IS_FINAL_KEY =
            "gcm_token_server_id_is_final";
    private static String GCM_TOKEN_KEY = "gcm_token";
    private static String GCM_TOKEN_SERVER_ID_KEY = "gcm_token_server_id";
    private static String GCM_OPEN_TID_IS_OVER_KEY = "gcm_open_tid_is_over";
    private static String GCM_SUBSCRIBED_TOPICS = "gcm_subscribed_topics";
    /**
     * The three login-target keys are public and are saved together by
     * saveActivityOpenOnLoginParams.
     */
    public static String ACTIVITY_OPEN_ON_LOGIN =
            "activity_open_on_login";
    public static String ACTIVITY_OPEN_ON_LOGIN_ACTION_CMD =
            "activity_open_on_login_action_cmd";
    public static String ACTIVITY_OPEN_ON_LOGIN_DATA_FOR_ACTION =
            "activity_open_on_login_data_for_action";
    /**
     * Holds the local time of the last GCM fetch, which isGCMBeSynced compares with the clock; the
     * server-time key below is stored and returned as given.
     */
    private static String LAST_GCM_LOCAL_DOWNLOAD_TIME =
            "gcm_local_last_fetch_time";
    private static String LAST_GCM_SERVER_DOWNLOAD_TIME =
            "gcm_server_last_fetch_time";
    public static final String DELETE_PROFILES_KEY = "delete_profile_mslp";

    /**
     * Static helpers that link server setting names to local setting keys and value types, write
     * first-run defaults, and convert values between String, Integer and Boolean.
     */
    public static class SettingsColumn {
        private static final String TYPE_STRING = "string";
        private static final String TYPE_INT = "int";
        private static final String TYPE_BOOLEAN = "boolean";
        private static final String USER_UNIT_TYPE = TYPE_STRING;

        /**
         * Only these four server keys are accepted from the top level of a uid object in
         * saveWebJsonResponse. Three of them have the same local name; "bedtiming" is stored under
         * BSTIMING_KEY.
         */
        private static final HashMap<String, String>
                webSettingKeyToLocalSettingKey =
                new HashMap<String, String>() {{
                    put("bftiming", MTSettings.BFTIMING_KEY);
                    put("lunchtiming", MTSettings.LUNCHTIMING_KEY);
                    put("dinnertiming", MTSettings.DINNERTIMING_KEY);
                    put("bedtiming", MTSettings.BSTIMING_KEY);
                }};

        /**
         * Membership set read by isAppSetting; keys that contain VITAL_CHART_USER_UNIT_KEY are
         * accepted there without being listed here.
         */
        private static final Set<String> appSettingKey = new TreeSet<String>(
                Arrays.asList(
                        ALERT_NOTIFICATION_KEY, ALERT_TONE_KEY, SHIPPING_ADDRESS_KEY,
                        ENG_NOTIF_ACTION_KEY, ENG_NOTIF_GROWTH_KEY, ENG_NOTIF_MATERNITY_KEY,
                        ENG_NOTIF_VACCINATION_KEY, ENG_NOTIF_HEALTH_TIP_KEY,
                        ENG_NOTIF_HEALTH_ALERT_KEY,
                        ENG_NOTIF_HEALTH_ARTICLE_KEY
                )
        );

        /**
         * Value type for each known local key; every entry is string or boolean. Keys missing here
         * get a null type, except chart-unit keys, which getLocalSettingType treats as strings.
         */
        private static final HashMap<String, String>
                localSettingKeyToType = new HashMap<String, String>() {
            {
                put(BFTIMING_KEY, TYPE_STRING);
                put(LUNCHTIMING_KEY, TYPE_STRING);
                put(DINNERTIMING_KEY, TYPE_STRING);
                put(BSTIMING_KEY, TYPE_STRING);
                put(ALERT_NOTIFICATION_KEY, TYPE_BOOLEAN);
                put(ALERT_TONE_KEY, TYPE_BOOLEAN);
                put(SHIPPING_ADDRESS_KEY, TYPE_STRING);
                put(HEALTH_INFO_PREFERRED_LANGUAGE, TYPE_STRING);
                put(APP_PREFERRED_LANGUAGE, TYPE_STRING);
                put(ENG_NOTIF_ACTION_KEY, TYPE_BOOLEAN);
                put(ENG_NOTIF_GROWTH_KEY, TYPE_BOOLEAN);
                put(ENG_NOTIF_MATERNITY_KEY, TYPE_BOOLEAN);
                put(ENG_NOTIF_VACCINATION_KEY, TYPE_BOOLEAN);
                put(ENG_NOTIF_HEALTH_ALERT_KEY, TYPE_BOOLEAN);
                put(ENG_NOTIF_HEALTH_TIP_KEY, TYPE_BOOLEAN);
                put(ENG_NOTIF_HEALTH_ARTICLE_KEY, TYPE_BOOLEAN);
            }
        };

        /**
         * Writes first-run values to the settings store without checking what is already there, so
         * calling it again resets user changes. Both alert switches are turned on, the engagement
         * defaults are written, and the four routine times are saved.
         */
        public static void saveDefaultSettingsForOpenNLoggedUsers() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext, ALERT_NOTIFICATION_KEY, true);
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext, ALERT_TONE_KEY, true);

            // Engagement switches are written before the routine times, but each write stands
            // alone, so the order only affects which values exist if a later write fails.
            saveEnggNotifDefaultSettings();
            String stime = MT_ROUTINE_TIME_DEFAULT.BREAKFAST;
            // Times are stored without the colon, e.g. "09:30" becomes "0930"; the
            // getBreakFastTime-style getters turn the digits back into a time string through
            // Utils.
            stime = stime.replaceAll(":", "");
            MTKeyValuePreferences.saveSettingPreferenceString(appContext, MTSettings.BFTIMING_KEY, stime);
            stime = MT_ROUTINE_TIME_DEFAULT.LUNCH;
            stime = stime.replaceAll(":", "");
            MTKeyValuePreferences.saveSettingPreferenceString(appContext, MTSettings.LUNCHTIMING_KEY, stime);
            stime = MT_ROUTINE_TIME_DEFAULT.DINNER;
            stime = stime.replaceAll(":", "");
            MTKeyValuePreferences.saveSettingPreferenceString(appContext, MTSettings.DINNERTIMING_KEY, stime);
            stime = MT_ROUTINE_TIME_DEFAULT.SLEEPING;
            stime = stime.replaceAll(":", "");
            MTKeyValuePreferences.saveSettingPreferenceString(appContext, MTSettings.BSTIMING_KEY, stime);
        }

        /**
         * Writes the seven engagement switches. All are on except the health-article switch, which
         * saveDefaultEnggNotifHealthArticleSetting turns off.
         */
        public static void saveEnggNotifDefaultSettings() {
            saveDefaultEnggNotifActionSetting();
            saveDefaultEnggNotifGrowthSetting();
            saveDefaultEnggNotifMaternitySetting();
            saveDefaultEnggNotifVaccSetting();
            saveDefaultEnggNotifHealthTipSetting();
            saveDefaultEnggNotifHealthAlertSetting();
            saveDefaultEnggNotifHealthArticleSetting();
        }

        public static void saveDefaultEnggNotifActionSetting() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext, ENG_NOTIF_ACTION_KEY,
                    true);
        }

        public static void saveDefaultEnggNotifGrowthSetting() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext, ENG_NOTIF_GROWTH_KEY,
                    true);
        }

        public static void saveDefaultEnggNotifMaternitySetting() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext, ENG_NOTIF_MATERNITY_KEY,
                    true);
        }

        public static void saveDefaultEnggNotifVaccSetting() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext,
                    ENG_NOTIF_VACCINATION_KEY, true);
        }

        public static void saveDefaultEnggNotifHealthTipSetting() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext, ENG_NOTIF_HEALTH_TIP_KEY,
                    true);
        }

        public static void saveDefaultEnggNotifHealthAlertSetting() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext,
                    ENG_NOTIF_HEALTH_ALERT_KEY, true);
        }

        /**
         * The only engagement default that is false. getEngNotifSetting still returns true for
         * this type if the key was never written.
         */
        public static void saveDefaultEnggNotifHealthArticleSetting() {
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext,
                    ENG_NOTIF_HEALTH_ARTICLE_KEY, false);
        }

        /**
         * Null passes through as null, so callers can tell a missing value apart from a number;
         * e.g. 42 gives "42".
         */
        public static String convertIntToString(Integer val) {
            if (val == null) {
                return null;
            } else {
                return val + "";
            }
        }

        /**
         * Parsing and its failure handling are left to Utils.getStringtoInteger.
         */
        public static Integer convertstringToInt(String val) {
            return Utils.getStringtoInteger(val);
        }

        /**
         * Null passes through as null; the Boolean is unboxed only after that check.
         */
        public static String convertBoolToString(Boolean val) {
            if (val == null) {
                return null;
            } else {
                return ((val == true) ? "true" : "false");
            }
        }

        /**
         * Only the exact lowercase strings "true" and "false" convert. Empty, "True", "1" or any
         * other text gives null, which saveSettingInternal treats as "do not save".
         */
        public static Boolean convertStringToBool(String val) {
            if (val == null || val.equals("")) {
                return null;
            } else if (val.equals("true")) {
                return true;
            } else if (val.equals("false")) {
                return false;
            } else {
                return null;
            }
        }

        /**
         * Looks up the key's type, reads the stored value with the matching typed getter, and
         * renders it as text. An unknown key, or a type with no branch, is reported and gives
         * null.
         */
        public static String getPreferenceSettingString(String key) {
            String setting_type = getLocalSettingType(key);
            if (setting_type == null) {
                MTErrorHandler.reportError(TAG, "Got setting type as null for " +
                        "setting=" + key);
            } else if (setting_type.equals(TYPE_STRING)) {
                return MTKeyValuePreferences.getSettingPreferenceString(
                        appContext, key);
            } else if (setting_type.equals(TYPE_INT)) {
                return convertIntToString(MTKeyValuePreferences
                        .getSettingPreferenceInt(appContext, key));
            } else if (setting_type.equals(TYPE_BOOLEAN)) {
                return convertBoolToString(MTKeyValuePreferences
                        .getSettingPreferenceBoolean(appContext, key));
            } else {
                MTErrorHandler.reportError(TAG, "Got setting type=" +
                        setting_type + " which is not supported yet for " +
                        "setting=" + key);
            }
            return null;
        }

        /**
         * Returns null for server keys that have no local column, e.g. "bedtiming" gives
         * "beforesleepingtiming" and an unlisted key gives null.
         */
        public static String getWebToLocalColumn(String webKey) {
            if (webSettingKeyToLocalSettingKey.containsKey(webKey)) {
                return webSettingKeyToLocalSettingKey.get(webKey);
            }
            return null;
        }

        /**
         * Exact keys are checked first. After that, any key that contains the chart-unit prefix,
         * such as "vital_chart_user_unit_12", is typed as a string. localKey must not be null,
         * because the fallback calls contains on it.
         */
        public static String getLocalSettingType(String localKey) {
            if (localSettingKeyToType.containsKey(localKey)) {
                return localSettingKeyToType.get(localKey);
            } else if (localKey.contains(MTSettings.VITAL_CHART_USER_UNIT_KEY)) {
                return USER_UNIT_TYPE;
            }
            return null;
        }

        /**
         * Reverse lookup by a linear scan of the four map entries; e.g. BSTIMING_KEY gives
         * "bedtiming" and a key that is not mapped gives null.
         */
        public static String getLocalToWebColumn(String localKey) {
            for (String webKey : webSettingKeyToLocalSettingKey.keySet()) {

                if (localKey.equals(webSettingKeyToLocalSettingKey
                        .get(webKey))) {
                    return webKey;
                }
            }
            return null;
        }

        /**
         * True for chart-unit keys and for the keys in appSettingKey; routine times and the two
         * language keys give false. The argument must not be null.
         */
        public static Boolean isAppSetting(String setting_string_key) {
            if (setting_string_key.contains(MTSettings.VITAL_CHART_USER_UNIT_KEY)) {
                return true;
            }
            return appSettingKey.contains(setting_string_key);

        }
    }

    /**
     * Default routine times in "HH:mm" form, used both when saving first-run values and as
     * fallbacks when a stored time is empty.
     */
    public static class MT_ROUTINE_TIME_DEFAULT {
        public static final String BREAKFAST = "09:30";
        public static final String LUNCH = "13:30";
        public static final String DINNER = "20:00";
        public static final String SLEEPING = "21:30";
    }

    /**
     * Count kinds that getEnggNotifCountKey turns into per-type key prefixes.
     */
    public static final String DISLIKE_STRING = "dislike";
    public static final String LIKE_STRING = "like";
    public static final String SHOWN_STRING = "shown";
    public static final String CONT_DISLIKE_STRING = "cont_dislike";
    public static final String USER_TURNED_ON = "user_on";


    public static final String ALERT_NOTIFICATION_KEY = "alert_notification";
    public static final String ALERT_TONE_KEY = "alert_tone";
    public static final String SHIPPING_ADDRESS_KEY = "shipping_address";
    /**
     * Name of the nested field in each uid object of the server reply. The column pass skips it,
     * and its content is parsed separately as JSON.
     */
    public static final String APP_SETTINGS_STRING = "app_settings";
    /**
     * Local routine-time keys; the first three match the server names, and BSTIMING_KEY is reached
     * through "bedtiming".
     */
    public static final String BFTIMING_KEY = "bftiming";
    public static final String LUNCHTIMING_KEY = "lunchtiming";
    public static final String DINNERTIMING_KEY = "dinnertiming";
    public static final String BSTIMING_KEY = "beforesleepingtiming";

    /**
     * saveAppPreferredLanguage copies the app language into this key when this key is still empty.
     */
    public static final String HEALTH_INFO_PREFERRED_LANGUAGE =
            "health_info_preferred_language";

    public static final String APP_PREFERRED_LANGUAGE =
            "app_preferred_language";

    public static final String ENG_NOTIF_ACTION_KEY = "eng_notif_action";
    public static final String ENG_NOTIF_GROWTH_KEY = "eng_notif_growth";
    public static final String ENG_NOTIF_MATERNITY_KEY = "eng_notif_maternity";
    public static final String ENG_NOTIF_VACCINATION_KEY =
            "eng_notif_vaccination";
    public static final String ENG_NOTIF_HEALTH_ALERT_KEY =
            "eng_notif_health_alert";
    public static final String ENG_NOTIF_HEALTH_TIP_KEY =
            "eng_notif_health_tip";
    public static final String ENG_NOTIF_HEALTH_ARTICLE_KEY =
            "eng_notif_health_article";

    /**
     * Short type codes that callers pass to the engagement methods; each maps to one settings key
     * below.
     */
    public static final String ENG_NOTIF_TYPE_ACTION = "action";
    public static final String ENG_NOTIF_TYPE_GROWTH = "growth";
    public static final String ENG_NOTIF_TYPE_MATERNITY = "maternity";
    public static final String ENG_NOTIF_TYPE_VACCINATION = "vacc";
    public static final String ENG_NOTIF_TYPE_HEALTH_ALERT = "alert";
    public static final String ENG_NOTIF_TYPE_HEALTH_TIP = "tip";
    public static final String ENG_NOTIF_TYPE_HEALTH_ARTICLE = "article";

    /**
     * Type-to-settings-key map, read directly by stopEngNotif and getEngNotifSetting and searched
     * in reverse by getEnggNotifType; all seven types are present.
     */
    public static final HashMap<String, String> ENG_NOTIF_TYPE_TO_KEY =
            new HashMap<String, String>() {{
                put(ENG_NOTIF_TYPE_ACTION, ENG_NOTIF_ACTION_KEY);
                put(ENG_NOTIF_TYPE_GROWTH, ENG_NOTIF_GROWTH_KEY);
                put(ENG_NOTIF_TYPE_HEALTH_TIP, ENG_NOTIF_HEALTH_TIP_KEY);
                put(ENG_NOTIF_TYPE_HEALTH_ALERT, ENG_NOTIF_HEALTH_ALERT_KEY);
                put(ENG_NOTIF_TYPE_HEALTH_ARTICLE, ENG_NOTIF_HEALTH_ARTICLE_KEY);
                put(ENG_NOTIF_TYPE_MATERNITY, ENG_NOTIF_MATERNITY_KEY);
                put(ENG_NOTIF_TYPE_VACCINATION, ENG_NOTIF_VACCINATION_KEY);

            }};

    // Notification ids used for each engagement notification type
    public static final HashMap<String, Integer> ENG_NOTIF_TYPE_TO_NID =
            new HashMap<String, Integer>() {{
                // Each engagement type has its own value here, so no two types share an id.
                put(ENG_NOTIF_TYPE_ACTION, 2147473647);
                put(ENG_NOTIF_TYPE_GROWTH, 2147473658);
                put(ENG_NOTIF_TYPE_HEALTH_TIP, 2147473668);
                put(ENG_NOTIF_TYPE_HEALTH_ALERT, 2147473678);
                put(ENG_NOTIF_TYPE_HEALTH_ARTICLE, 2147473688);
                put(ENG_NOTIF_TYPE_MATERNITY, 2147473698);
                put(ENG_NOTIF_TYPE_VACCINATION, 2147473708);

            }};


    /**
     * Prefix for the per-chart unit key; the chart id is appended directly, e.g. chart 7 gives
     * "vital_chart_user_unit_7".
     */
    public static final String VITAL_CHART_USER_UNIT_KEY =
            "vital_chart_user_unit_";


    public static String LAST_OPENED_APP_VERSION_CODE =
            "last_opened_app_version_code";

    /**
     * The profile uid is appended to this prefix, giving one stored date of birth per profile.
     */
    public static String VACC_DOB_PREFIX = "vacc_dob_";
    public static String VACC_OUTDATED_DIALOG_DO_NOT_SHOW =
            "vacc_outdate_dialog_do_not_show";


    /**
     * Boolean flag saved by saveMedDeliverAvailability; it reads as false until saved.
     */
    public static String MED_DELIVERY_AVAILABLE_KEY = "med_delivery_available";

    /**
     * Holds the next snooze notification id handed out by consumeEmrScheduleSnoozeNotifId.
     */
    public static String EMR_SCHEDULE_NOTIFICATION_ID =
            "emr_schedule_notification_id";

    public static String RANDOM_DEVICE_ID = "random_device_id";

    public static String APP_OVERVIEW_SHOWN = "app_overview_shown";

    public static String FORCE_DOWNLOAD_VITALS_AFTER_UPGRADE =
            "force_download_vitals_after_upgrade";

    public static String MEDDB_DOWNLOAD_INTERRUPED =
            "meddb_download_interrupted";

    public static String LOCATION_PERMISSION_DENY = "location_permission_denied";

    public static String APP_INSTALL_REFERRER = "app_install_referrer";
    public static String APP_INSTALL_TIME = "app_install_time";



    /**
     * Counter read, reset and incremented by the GcmRetryCount methods; it reads as 0 when absent.
     */
    public static String GCM_RETRY_COUNT = "gcm_retry_count";

    public static String DISEASE_KEYWORD_LAST_ID = "disease_keyword_last_id";

    /**
     * The error id is appended to this prefix, and the count is kept in DbPreferencesDbProxy
     * rather than the shared preferences.
     */
    public static String LIFETIME_REPORT_ERROR_COUNT_PREFIX =
            "max_report_error_count_";

    /**
     * The class has only static members and is never instantiated.
     */
    private MTSettings() {
    }

    /**
     * Writes the user id and password under two fixed keys in the general store; removeCredentials
     * deletes the same two keys.
     */
    public static void saveCredentials(String uid, String password) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext,
                "MTAPP_USR_USERID", uid);
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext,
                "MTAPP_USR_USERPASSWORD", password);
    }

    /**
     * Saves the credentials, then the consent flag, then the tid as a final server id, so later
     * non-final ids from saveGCMTokenServerId cannot replace it.
     */
    public static void saveCredentials(String uid, String password,
                                       boolean b2b_records_consent,
                                       String tid) {
        saveCredentials(uid, password);
        setB2BRecordsConsentAgree(b2b_records_consent);
        saveGCMTokenServerId(tid, true);
    }

    public static void removeCredentials() {
        MTKeyValuePreferences.mTRemoveSharedPreference(appContext, "MTAPP_USR_USERID");
        MTKeyValuePreferences.mTRemoveSharedPreference(appContext, "MTAPP_USR_USERPASSWORD");
    }

    public static String getMasterPhoneNumber() {
        return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext,
                MASTER_PHONE_KEY);
    }

    public static void setMasterPhoneNumber(String phoneNumber) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, MASTER_PHONE_KEY, phoneNumber);
    }

    /**
     * Gives false when the verified flag was never written, which matches the value
     * setMasterPhonePendingVerified writes.
     */
    public static Boolean isMasterPhoneVerified() {
        if (MTKeyValuePreferences.containsKey(MASTER_PHONE_VERIFIED_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean
                    (appContext, MASTER_PHONE_VERIFIED_KEY);
        return false;
    }

    public static void setMasterPhoneVerified() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, MASTER_PHONE_VERIFIED_KEY, true);
    }

    public static void setMasterPhonePendingVerified() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, MASTER_PHONE_VERIFIED_KEY, false);
    }


    // ****************************************************************************
//
//                       ACCOUNT PROFILE & FIRST-LOGIN OF APP
//
// ****************************************************************************


    public static String getMasterEmail() {
        // Returns whatever mTGetSharedPreferenceString gives for the key; there is no presence
        // check here, unlike the verified-flag getter below.
        return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, MASTER_EMAIL_KEY);
    }

    public static void setMasterEmail(String emailID) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, MASTER_EMAIL_KEY, emailID);
    }

    /**
     * Gives false when the verified flag was never written.
     */
    public static Boolean isMasterEmailVerified() {
        if (MTKeyValuePreferences.containsKey(MASTER_EMAIL_VERIFIED_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext, MASTER_EMAIL_VERIFIED_KEY);
        return false;
    }

    public static void setMasterEmailVerified() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, MASTER_EMAIL_VERIFIED_KEY, true);
    }

    public static void setMasterEmailPendingVerified() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, MASTER_EMAIL_VERIFIED_KEY, false);
    }



    // ****************************************************************************
//
//                                     LOCATION
//
// ****************************************************************************

    private static String LAST_LOCATION_TAKEN_TIME_KEY =
            "last_location_taken_time";
    /**
     * Time of the last location-settings prompt, written by setUserLocSettingPromptTime and aged
     * by isUserLocSettingBePrompted.
     */
    private static String LAST_LOC_SETTINGS_PROMPT_TIME_KEY =
            "last_loc_settings_prompt_time_key";
    private static String LOCATION_KEY = "device_location_key";

    /**
     * True only when the singleton's username and password are both non-null and non-empty; e.g. a
     * stored id with an empty password gives false.
     */
    public static Boolean isUserAlreadyRegisteredOnThisPhone() {
        String main_uid = MTAppLiveSingleton.getMTUsername();
        String main_password = MTAppLiveSingleton.getMTUserPassword();
        if (main_uid != null && main_password != null) {
            if (!main_uid.equals("") && !main_password.equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the current time as "dd/MM/yyyy HH:mm:ss", so the stored value has one-second
     * resolution; isUserLocationBeRequested parses it back with the same pattern.
     */
    public static void setUserLastLocationTakenTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        DbPreferencesDbProxy.setDbPreferenceString(LAST_LOCATION_TAKEN_TIME_KEY, current_time);
    }

    /**
     * Asks again once more than 7,200,000 ms (two hours) have passed since the last capture, or
     * when no capture time is stored. E.g. last 10:00:00, now 11:59:59 gives false; now 12:00:01
     * gives true.
     */
    public static Boolean isUserLocationBeRequested() {
        Long max_age_in_millis = 7200000L;
        if (DbPreferencesDbProxy.containsKey(LAST_LOCATION_TAKEN_TIME_KEY)) {
            Long lastSyncTimeInMillis = Utils.getTimeInMillisFromDateTime
                    (DbPreferencesDbProxy.getDbPreferenceString(LAST_LOCATION_TAKEN_TIME_KEY),
                            "dd/MM/yyyy HH:mm:ss");
            Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
            // The boundary is inclusive: exactly two hours later still gives false.
            if ((currentSystemTime - lastSyncTimeInMillis)
                    <= max_age_in_millis) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Stores the prompt time in the same "dd/MM/yyyy HH:mm:ss" form, in DbPreferencesDbProxy.
     */
    public static void setUserLocSettingPromptTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        DbPreferencesDbProxy.setDbPreferenceString(LAST_LOC_SETTINGS_PROMPT_TIME_KEY,
                current_time);
    }

    /**
     * No prompt while a stored location passes Utils.isLocationJsonObjValid. Otherwise it prompts
     * when no prompt time is stored, or when more than 15,552,000,000 ms (180 days) have passed
     * since the last one.
     */
    public static Boolean isUserLocSettingBePrompted() {
        if (Utils.isLocationJsonObjValid(MTSettings.getUserLocation())) {
            return false;
        } else {
            Long max_age_in_millis = 15552000000L;
            if (DbPreferencesDbProxy.containsKey(LAST_LOC_SETTINGS_PROMPT_TIME_KEY)) {
                Long lastSyncTimeInMillis =
                        Utils.getTimeInMillisFromDateTime
                                (DbPreferencesDbProxy.getDbPreferenceString(
                                        LAST_LOC_SETTINGS_PROMPT_TIME_KEY),
                                        "dd/MM/yyyy HH:mm:ss");
                Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
                if ((currentSystemTime - lastSyncTimeInMillis) <=
                        max_age_in_millis) {
                    return false;
                } else {
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Serialises the JSON to text; locationJSON must not be null. getUserLocation parses the text
     * back.
     */
    public static void saveUserLocation(JSONObject locationJSON) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LOCATION_KEY, locationJSON.toString());
    }

    /**
     * A missing key and text that fails to parse both give null, so callers cannot tell the two
     * apart.
     */
    public static JSONObject getUserLocation() {
        if (MTKeyValuePreferences.containsKey(LOCATION_KEY, appContext)) {
            String locationString = MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LOCATION_KEY);
            try {
                return new JSONObject(locationString);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static void saveMedDeliverAvailability(Boolean deliveryAvailable) {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, MED_DELIVERY_AVAILABLE_KEY,
                deliveryAvailable);
    }

    public static Boolean isMedDeliveryAvailable() {
        // Gives false when availability was never saved.
        if (MTKeyValuePreferences.containsKey(MED_DELIVERY_AVAILABLE_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext, MED_DELIVERY_AVAILABLE_KEY);
        return false;
    }


    // ****************************************************************************
//
//                         LAST ACTIVITY TIME & ACTIVITY_VIEW_TIMES
//
// ****************************************************************************

    public static String getLastBirthCrashedActivity() {
        // Empty string, not null, when nothing is recorded.
        if (MTKeyValuePreferences.containsKey(LAST_BIRTH_CRASHED_ACTIVITY_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_BIRTH_CRASHED_ACTIVITY_KEY);
        return "";
    }

    public static Long getLastBirthCrashedActivityTime() {
        // 0 when no crash time is stored.
        if (MTKeyValuePreferences.containsKey(LAST_BIRTH_CRASHED_ACTIVITY_SYSTEMTIME_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceLong(appContext, LAST_BIRTH_CRASHED_ACTIVITY_SYSTEMTIME_KEY);
        return 0L;
    }

    /**
     * Clears the stored crash name and its time whenever a non-empty name is stored. Each remove
     * is guarded by containsKey.
     */
    public static void removeLastBirthCrashedActivityIfExists(String birthActivityName) {
        String lastBirthCrashedActivity = getLastBirthCrashedActivity();
        if (lastBirthCrashedActivity != null && !lastBirthCrashedActivity.equals("")) {
            if (MTKeyValuePreferences.containsKey(LAST_BIRTH_CRASHED_ACTIVITY_KEY, appContext))
                MTKeyValuePreferences.mTRemoveSharedPreference(appContext, LAST_BIRTH_CRASHED_ACTIVITY_KEY);
            if (MTKeyValuePreferences.containsKey(LAST_BIRTH_CRASHED_ACTIVITY_SYSTEMTIME_KEY, appContext))
                MTKeyValuePreferences.mTRemoveSharedPreference(appContext, LAST_BIRTH_CRASHED_ACTIVITY_SYSTEMTIME_KEY);
        }
    }

    /**
     * Records only visits shorter than 3,000 ms, together with the current wall-clock time; e.g.
     * 1,200 ms is recorded and 5,000 ms is not. saveLastActivityViewed needs more than 3,000 ms,
     * so a visit of exactly 3,000 ms is recorded by neither.
     */
    public static void saveLastBirthCrashedActivity(String activityName, Long timeSpent) {
        Long min_time_threshold = 3000L;
        if (timeSpent < min_time_threshold) {
            MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_BIRTH_CRASHED_ACTIVITY_KEY, activityName);
            MTKeyValuePreferences.mTSaveSharedPreferenceLong(appContext, LAST_BIRTH_CRASHED_ACTIVITY_SYSTEMTIME_KEY, System.currentTimeMillis());
        }
    }

    /**
     * Scores every menu activity listed in MTConstants by its stored total uptime; activities
     * never timed score 0. The keys come back ordered by Utils.sortMapKeysByValue, and the
     * LinkedHashMap keeps that order for the caller.
     */
    public static LinkedHashMap<String, Long> getSortedActivityWRTTotalUpTime() {
        String[] activityListToSort = MTConstants.MT_ACTIVITIES.ALL_MENU_ACTIVITIES;
        HashMap<String, Long> activityToScoreMap = new HashMap<>();
        for (String activityName : activityListToSort) {
            Long score = getActivityTotalUpTimeInMillis(activityName);
            activityToScoreMap.put(activityName, score);
        }

        // The false flag selects the sort direction inside Utils; how ties are ordered is also
        // decided there.
        List<String> activityListSorted = Utils.sortMapKeysByValue(activityToScoreMap, false);
        LinkedHashMap<String, Long> sortedMap = new LinkedHashMap<String, Long>();

        for (String key : activityListSorted) {
            sortedMap.put(key, activityToScoreMap.get(key));
        }

        return sortedMap;
    }

    /**
     * Reads "activity_total_uptime_<name>"; 0 when the activity was never timed.
     */
    public static Long getActivityTotalUpTimeInMillis(String activityName) {
        String key = getActivityTotalUpTimeKey(activityName);
        if (MTKeyValuePreferences.containsKey(key, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceLong(appContext, key);
        } else {
            return 0L;
        }
    }

    /**
     * Milliseconds since the activity was last recorded by saveLastActivityViewed. It gives 0 when
     * the activity was never viewed, the same value as a view made this instant.
     */
    public static Long getActivityLastViewedElapsedTimeInMillis(String activityName) {
        String key = getActivityLastViewedTimeKey(activityName);
        if (MTKeyValuePreferences.containsKey(key, appContext)) {
            Long lastViewedTime = MTKeyValuePreferences.mTGetSharedPreferenceLong(appContext, key);
            return System.currentTimeMillis() - lastViewedTime;
        } else {
            return 0L;
        }
    }

    /**
     * E.g. activity "Home" gives "activity_latest_viewed_time_Home".
     */
    public static String getActivityLastViewedTimeKey(String activityName) {
        return ACTIVITY_LATEST_VIEWED_TIME_PREFIX_KEY + "_" + activityName;
    }

    public static String getActivityTotalUpTimeKey(String activityName) {
        return ACTIVITY_TOTAL_UPTIME_PREFIX_KEY + "_" + activityName;
    }

    /**
     * Counts only visits longer than 3,000 ms. The visit is added to the activity's running total,
     * e.g. 10,000 + 4,500 gives 14,500, and the method also stores the activity name, its
     * last-view time and this visit's duration.
     */
    public static void saveLastActivityViewed(String activityName, Long timeSpent) {
        Long min_time_threshold = 3000L;
        if (timeSpent > min_time_threshold) {
            MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_VIEWED_ACTIVITY_KEY, activityName);
            // The total is read before it is written back, so the sum depends on the value stored
            // at this moment.
            Long currentTotalUpTime = MTSettings.getActivityTotalUpTimeInMillis(activityName);
            currentTotalUpTime += timeSpent;
            MTKeyValuePreferences.mTSaveSharedPreferenceLong(appContext, getActivityTotalUpTimeKey(activityName), currentTotalUpTime);
            MTKeyValuePreferences.mTSaveSharedPreferenceLong(appContext, getActivityLastViewedTimeKey(activityName), System.currentTimeMillis());
            MTKeyValuePreferences.mTSaveSharedPreferenceLong(appContext, LAST_VIEWED_ACTIVITY_VIEWEDDUATION_KEY, timeSpent);
        }
    }

    /**
     * Empty string when no activity has been recorded.
     */
    public static String getLastActivityViewed() {
        if (MTKeyValuePreferences.containsKey(LAST_VIEWED_ACTIVITY_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_VIEWED_ACTIVITY_KEY);
        return "";
    }

    public static Long getLastActivityViewedDurationInMillis() {
        // 0 when no visit duration is stored.
        if (MTKeyValuePreferences.containsKey(LAST_VIEWED_ACTIVITY_VIEWEDDUATION_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceLong(appContext, LAST_VIEWED_ACTIVITY_VIEWEDDUATION_KEY);
        return 0L;
    }


    /**
     * The chart id is appended to the prefix as text, e.g. 12 gives "vital_chart_user_unit_12".
     */
    public static String getPreferenceChartUnitKey(Long chartId) {
        return MTSettings.VITAL_CHART_USER_UNIT_KEY + chartId;
    }

    /**
     * Reads the user's unit from the settings store. When it is null or empty, the default unit
     * from the chart's group meta is used, so MTCharts must know the chart id.
     */
    public static String getPreferenceChartUnit(Long chartId) {
        String key = getPreferenceChartUnitKey(chartId);
        String chartUnit = MTKeyValuePreferences.getSettingPreferenceString(
                appContext, key);
        if (chartUnit == null || chartUnit.equals("")) {
            chartUnit = MTCharts.getGroupVitalChartMeta(chartId).getDefault_unit();
        }
        return chartUnit;
    }

    /**
     * Merges a server settings reply into the settings store; the reply has the shape {uid:
     * {serverKey: value, ..., app_settings: "<json>"}}. It returns false only when the whole reply
     * is not JSON. A failure inside one uid is reported, and the loop moves on to the next uid.
     * Synchronized on the class, so two replies are never merged at once.
     */
    public synchronized static boolean saveWebJsonResponse(String responseStr) {
        JSONObject jresponse;
        try {
            jresponse = new JSONObject(responseStr);
        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not parse web response and " +
                    "save it in sharedpreferences", e);
            return false;
        }
        // Becomes true if any alert-related setting changed for any uid; alerts are then
        // rescheduled once, after all uids.
        Boolean fireNextAppAlerts = false;
        Iterator<String> key_uids = jresponse.keys();
        // Declared outside the try so the catch block can name the uid that failed.
        String uid = "";

        while (key_uids.hasNext()) {
            try {
                uid = key_uids.next();
                JSONObject uid_json_obj = jresponse.getJSONObject(uid);
                Iterator<String> settings = uid_json_obj.keys();

                while (settings.hasNext()) {
                    String key = settings.next();
                    // The nested app settings are handled in the second pass below, not as a
                    // column.
                    if (key.equals(MTSettings.APP_SETTINGS_STRING)) {
                        continue;
                    }
                    // Only the four routine-time keys map to a column; any other top-level key is
                    // skipped in this pass.
                    String columnName = SettingsColumn.getWebToLocalColumn(key);
                    if (columnName != null) {
                        // A non-empty result means a local change to this setting is still queued
                        // for upload, so the server value is not applied and cannot overwrite the
                        // unsent edit.
                        int actionID = MTAppLiveSingleton.ActionQueue
                                .getActionFromQueue(
                                        "save_setting",
                                        columnName).length();
                        if (actionID == 0) {
                            Boolean didSaveChanged = Boolean.valueOf(false);
                            String type = SettingsColumn
                                    .getLocalSettingType(columnName);
                            // Reads the value under the server key and writes it under the local
                            // column name.
                            didSaveChanged = saveSettingInternal(type, key,
                                    columnName, uid_json_obj);
                            fireNextAppAlerts = fireNextAppAlerts ||
                                    didSaveChanged;
                        }
                    }
                }

                // A missing or blank app_settings value becomes "{}", so the loop below simply
                // finds no keys.
                String app_settings = "";
                if (uid_json_obj.has(APP_SETTINGS_STRING)) {
                    app_settings = uid_json_obj.getString(APP_SETTINGS_STRING)
                            .trim();
                } else {
                    app_settings = new JSONObject().toString();
                }

                if (app_settings.equals("")) {
                    app_settings = new JSONObject().toString();
                }

                // If this text is not valid JSON, the outer catch reports it; column settings
                // already written for this uid stay saved.
                JSONObject app_settings_json = new JSONObject(app_settings);
                Iterator<String> setting_keys = app_settings_json.keys();
                while (setting_keys.hasNext()) {
                    String key = setting_keys.next();
                    // Same rule as for columns: a queued local save for this key stops the server
                    // value from being applied.
                    int actionID = MTAppLiveSingleton.ActionQueue
                            .getActionFromQueue(
                                    "save_setting", key).length();
                    if (actionID == 0) {
                        Boolean didSaveChanged = Boolean.valueOf(false);
                        // Keys with no known type get null here, and saveSettingInternal then
                        // reports them and saves nothing.
                        String type = SettingsColumn.getLocalSettingType(key);
                        // App settings use the same name in the JSON and in local storage, so key
                        // is passed as both the server key and the column.
                        didSaveChanged = saveSettingInternal(type, key, key,
                                app_settings_json);
                        fireNextAppAlerts = fireNextAppAlerts ||
                                didSaveChanged;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(
                        TAG,
                        "Could not parse web response for uid:" + uid
                                + ", response=" + responseStr, e);
            }
        }

        // Runs once per reply, after every uid has been merged, and only when at least one alert
        // or routine-time value actually changed.
        if (fireNextAppAlerts) {
            android.util.Log.v(TAG, "Fire next app alerts as schedule " +
                    "settings changed");
            MTSchedules.fireNextAppAlerts(appContext);
        }
        return true;
    }

    /**
     * Reads the value under key, converts it by setting_type, and writes it under columnName only
     * when it differs from the stored value. It returns true only when a write happened and the
     * column is one that reschedules alerts. A missing key throws in getString, which is caught
     * and reported, and false is returned.
     */
    private static Boolean saveSettingInternal(String setting_type,
                                               String key,
                                               String columnName,
                                               JSONObject uid_json_obj) {
        String valueStr = "";
        Boolean didSaveChanged = false;
        try {
            valueStr = uid_json_obj.getString(key);

            if (setting_type == null) {
                MTErrorHandler.reportError(TAG, "Got setting type as null for " +
                        "setting=" + columnName);
            } else if (setting_type.equals(SettingsColumn.TYPE_STRING)) {
                String existingSetting =
                        MTKeyValuePreferences.getSettingPreferenceString(
                                appContext, columnName);
                // A null stored value never equals the server string, so a setting that was never
                // saved is always written.
                if (!valueStr.equals(existingSetting)) {
                    MTKeyValuePreferences.saveSettingPreferenceString(appContext, columnName, valueStr);
                    android.util.Log.v(
                            TAG, "Saving " + columnName + "=" + valueStr);

                    if (MTSettings.isFireNextAppAlertsForSettingChange(
                            columnName)) {
                        didSaveChanged = true;
                    }
                }

            } else if (setting_type.equals("int")) {
                // The literal "int" is the same as SettingsColumn.TYPE_INT. A value that does not
                // parse becomes null and is skipped.
                Integer valueInt =
                        SettingsColumn.convertstringToInt(valueStr);
                Integer existingSetting = MTKeyValuePreferences
                        .getSettingPreferenceInt(appContext, columnName);
                if (valueInt != null && !valueInt.equals(existingSetting)) {
                    MTKeyValuePreferences.saveSettingPreferenceInt(appContext, columnName, valueInt);
                    android.util.Log.v(
                            TAG, "Saving " + columnName + "=" + valueInt);
                    if (MTSettings.isFireNextAppAlertsForSettingChange(
                            columnName)) {
                        didSaveChanged = true;
                    }
                }
            } else if (setting_type.equals(SettingsColumn.TYPE_BOOLEAN)) {
                // E.g. "false" against a stored true is saved; "yes" converts to null and is
                // skipped.
                Boolean valueBool =
                        SettingsColumn.convertStringToBool(valueStr);
                Boolean existingSetting =
                        MTKeyValuePreferences.getSettingPreferenceBoolean(
                                appContext, columnName);
                if (valueBool != null && !valueBool.equals(existingSetting)) {
                    MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext, columnName, valueBool);
                    android.util.Log.v(
                            TAG, "Saving " + columnName + "=" + valueBool);
                    if (MTSettings.isFireNextAppAlertsForSettingChange(
                            columnName)) {
                        didSaveChanged = true;
                    }
                }
            } else {
                MTErrorHandler.reportError(TAG, "Got setting type=" +
                        setting_type + " which is not supported yet for " +
                        "setting=" + columnName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(
                    TAG,
                    "Could not get setting=" + key + " from uid_json_obj=" +
                            uid_json_obj.toString(), e);
        }
        return didSaveChanged;
    }


    /**
     * A stored value such as "0930" is parsed to 930 and turned back into a time string by Utils;
     * an empty stored value gives the default "09:30".
     */
    public static String getBreakFastTime() {
        String stime = MTKeyValuePreferences.getSettingPreferenceString(appContext, BFTIMING_KEY);
        if (!stime.equals("")) {
            Integer val = Utils.getStringtoInteger(stime);
            stime = Utils.convertIntTimeToString(val);
        } else {
            stime = MT_ROUTINE_TIME_DEFAULT.BREAKFAST;
        }
        return stime;
    }

    /**
     * Same conversion as getBreakFastTime, with the lunch default as the fallback.
     */
    public static String getLunchTime() {
        String stime = MTKeyValuePreferences.getSettingPreferenceString(appContext, LUNCHTIMING_KEY);
        if (!stime.equals("")) {
            Integer val = Utils.getStringtoInteger(stime);
            stime = Utils.convertIntTimeToString(val);
        } else {
            stime = MT_ROUTINE_TIME_DEFAULT.LUNCH;
        }
        return stime;
    }

    /**
     * Same conversion, falling back to the dinner default.
     */
    public static String getDinnerTime() {
        String stime = MTKeyValuePreferences.getSettingPreferenceString(appContext, DINNERTIMING_KEY);
        if (!stime.equals("")) {
            Integer val = Utils.getStringtoInteger(stime);
            stime = Utils.convertIntTimeToString(val);
        } else {
            stime = MT_ROUTINE_TIME_DEFAULT.DINNER;
        }
        return stime;
    }

    /**
     * Same conversion, falling back to the sleeping default.
     */
    public static String getSleepingTime() {
        String stime = MTKeyValuePreferences.getSettingPreferenceString(appContext, BSTIMING_KEY);
        if (!stime.equals("")) {
            Integer val = Utils.getStringtoInteger(stime);
            stime = Utils.convertIntTimeToString(val);
        } else {
            stime = MT_ROUTINE_TIME_DEFAULT.SLEEPING;
        }
        return stime;
    }

    /**
     * Packs the four routine times under fixed Bundle keys, each already resolved to its default
     * when unset.
     */
    public static Bundle getAlarmTimes() {
        Bundle hm = new Bundle();
        hm.putString("morningalarm", getBreakFastTime());
        hm.putString("afternoonalarm", getLunchTime());
        hm.putString("eveningalarm", getDinnerTime());
        hm.putString("beforesleepingalarm", getSleepingTime());
        return hm;

    }

    /**
     * The six keys whose change needs alerts rescheduled: the alert switch, the alert tone and the
     * four routine times.
     */
    private static Boolean isFireNextAppAlertsForSettingChange(
            String columnName) {
        if (columnName.equals(MTSettings.ALERT_NOTIFICATION_KEY)
                || columnName.equals(MTSettings.ALERT_TONE_KEY)
                || columnName.equals(MTSettings.BFTIMING_KEY)
                || columnName.equals(MTSettings.LUNCHTIMING_KEY)
                || columnName.equals(MTSettings.DINNERTIMING_KEY)
                || columnName.equals(MTSettings.BSTIMING_KEY)) {
            return true;
        }
        return false;
    }


    /**
     * Sends the master profile uid inside a Bundle under "extra_param" and enqueues
     * SettingsDownloadIS as background work on the application context.
     */
    public static void startDownloadSettingsForMasterProfile() {
        Bundle params = new Bundle();
        params.putString("uid",
                MTProfiles.getMasterProfileUid());

        Intent settings_download_service = new Intent(appContext,
                SettingsDownloadIS.class);
        settings_download_service.putExtra("extra_param",
                params);
        SettingsDownloadIS.enqueueWork(appContext,
                settings_download_service);
    }

    /**
     * True while the action queue holds at least one "save_setting" action; this is the same queue
     * that saveWebJsonResponse checks before applying server values.
     */
    public static Boolean isSettingUploadPending() {
        if (MTAppLiveSingleton.ActionQueue
                .getBundleActionFromQueue(
                        "save_setting")
                .size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the vital-meta download time in "dd/MM/yyyy HH:mm:ss" form.
     */
    public static void setLastVitalMetaDownloadTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_VITAL_META_DOWNLOADTIME_KEY, current_time);
    }

    /**
     * Deleting the time makes the next isVitalMetaBeSynced call return true.
     */
    public static void removeLastVitalMetaDownloadTime() {
        if (MTKeyValuePreferences.containsKey(LAST_VITAL_META_DOWNLOADTIME_KEY, appContext)) {
            MTKeyValuePreferences.mTRemoveSharedPreference(appContext, LAST_VITAL_META_DOWNLOADTIME_KEY);
        }
    }

    /**
     * A sync is due when no vital charts are loaded, when no download time is stored, or when more
     * than 604,800,000 ms (seven days) have passed since the last download.
     */
    public static Boolean isVitalMetaBeSynced() {
        Long max_age_in_millis = 604800000L;
        int number_of_charts_available = MTCharts.getVitalChartList().size();
        // Having no charts forces a sync however recent the last download was.
        if (number_of_charts_available == 0) return true;
        if (MTKeyValuePreferences.containsKey(LAST_VITAL_META_DOWNLOADTIME_KEY, appContext)) {
            Long lastSyncTimeInMillis =
                    Utils.getTimeInMillisFromDateTime
                            (MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_VITAL_META_DOWNLOADTIME_KEY),
                                    "dd/MM/yyyy HH:mm:ss");
            Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
            if ((currentSystemTime - lastSyncTimeInMillis)
                    <= max_age_in_millis) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Stores the server-side fetch time string exactly as given; nothing here parses it.
     */
    public static void setLastServerGCMDownloadTime(String tab_datetime) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_GCM_SERVER_DOWNLOAD_TIME, tab_datetime);
    }

    /**
     * When nothing is stored, returns a fixed fallback timestamp in "yyyy-MM-dd HH:mm:ss" form.
     */
    public static String getLastServerGCMDownloadTime() {
        if (MTKeyValuePreferences.containsKey(LAST_GCM_SERVER_DOWNLOAD_TIME, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_GCM_SERVER_DOWNLOAD_TIME);
        } else {
            return "2010-01-01 00:00:00";
        }
    }

    /**
     * Records the local GCM fetch time that isGCMBeSynced ages.
     */
    public static void setLastGCMDownloadTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_GCM_LOCAL_DOWNLOAD_TIME, current_time);
    }

    /**
     * A sync is due when no fetch time is stored or more than 82,800,000 ms (23 hours) have
     * passed; exactly 23 hours still gives false.
     */
    public static Boolean isGCMBeSynced() {
        Long max_age_in_millis = 82800000L;
        if (MTKeyValuePreferences.containsKey(LAST_GCM_LOCAL_DOWNLOAD_TIME, appContext)) {
            Long lastSyncTimeInMillis =
                    Utils.getTimeInMillisFromDateTime
                            (MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_GCM_LOCAL_DOWNLOAD_TIME),
                                    "dd/MM/yyyy HH:mm:ss");
            Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
            if ((currentSystemTime - lastSyncTimeInMillis)
                    <= max_age_in_millis) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public static void setLastScheduleMetaDownloadTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_SCHEDULES_DOWNLOADTIME_KEY, current_time);
    }

    /**
     * Deleting the time makes the next isScheduleBeSynced call return true.
     */
    public static void removeLastScheduleMetaDownloadTime() {
        if (MTKeyValuePreferences.containsKey(LAST_SCHEDULES_DOWNLOADTIME_KEY, appContext)) {
            MTKeyValuePreferences.mTRemoveSharedPreference(appContext, LAST_SCHEDULES_DOWNLOADTIME_KEY);
        }
    }

    /**
     * A sync is due after 1,800,000 ms (30 minutes), or when no download time is stored.
     */
    public static Boolean isScheduleBeSynced() {
        Long max_age_in_millis = 1800000L;
        if (MTKeyValuePreferences.containsKey(LAST_SCHEDULES_DOWNLOADTIME_KEY, appContext)) {
            Long lastSyncTimeInMillis =
                    Utils.getTimeInMillisFromDateTime
                            (MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_SCHEDULES_DOWNLOADTIME_KEY),
                                    "dd/MM/yyyy HH:mm:ss");
            Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
            if ((currentSystemTime - lastSyncTimeInMillis)
                    <= max_age_in_millis) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public static void setLastRecordsMetaDownloadTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_RECORDS_META_DOWNLOADTIME_KEY, current_time);
    }

    /**
     * Deleting the time makes the next isRecordsMetaBeSynced call return true.
     */
    public static void removeLastRecordsMetaDownloadTime() {
        if (MTKeyValuePreferences.containsKey(LAST_RECORDS_META_DOWNLOADTIME_KEY, appContext)) {
            MTKeyValuePreferences.mTRemoveSharedPreference(appContext, LAST_RECORDS_META_DOWNLOADTIME_KEY);
        }
    }

    /**
     * A sync is due after 43,200,000 ms (12 hours), or when no download time is stored.
     */
    public static Boolean isRecordsMetaBeSynced() {
        Long max_age_in_millis = 43200000L;
        if (MTKeyValuePreferences.containsKey(LAST_RECORDS_META_DOWNLOADTIME_KEY, appContext)) {
            Long lastSyncTimeInMillis =
                    Utils.getTimeInMillisFromDateTime
                            (MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_RECORDS_META_DOWNLOADTIME_KEY),
                                    "dd/MM/yyyy HH:mm:ss");
            Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
            if ((currentSystemTime - lastSyncTimeInMillis)
                    <= max_age_in_millis) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }


    private static String LAST_NET_UP_TIME_KEY = "last_net_up_time";

    /**
     * Records when the network was last seen up, in the same timestamp form.
     */
    public static void setLastNetUpTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, LAST_NET_UP_TIME_KEY, current_time);
    }

    /**
     * Due again after 120,000 ms (two minutes), or when nothing is stored.
     */
    public static Boolean isNetUpDataBeSynced() {
        Long max_age_in_millis = 120000L;
        if (MTKeyValuePreferences.containsKey(LAST_NET_UP_TIME_KEY, appContext)) {
            Long lastSyncTimeInMillis =
                    Utils.getTimeInMillisFromDateTime
                            (MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LAST_NET_UP_TIME_KEY),
                                    "dd/MM/yyyy HH:mm:ss");
            Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
            if ((currentSystemTime - lastSyncTimeInMillis)
                    <= max_age_in_millis) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }


    /**
     * Returns a fixed fallback number when no value is stored under the key.
     */
    public static String getLongCode() {
        if (MTKeyValuePreferences.containsKey(LONGCODE_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, LONGCODE_KEY);
        return "5550100199";
    }


    /**
     * False until setGCMTokenSentToServer runs; unsetGCMTokenSentToServer writes false again.
     */
    public static Boolean isGCMTokenSentToServer() {
        if (MTKeyValuePreferences.containsKey(GCM_TOKEN_SENT_TO_SERVER_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext,
                    GCM_TOKEN_SENT_TO_SERVER_KEY);
        return false;
    }

    public static void setGCMTokenSentToServer() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, GCM_TOKEN_SENT_TO_SERVER_KEY, true);
    }

    public static void unsetGCMTokenSentToServer() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, GCM_TOKEN_SENT_TO_SERVER_KEY, false);
    }

    public static void saveGCMToken(String gcm_token) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, GCM_TOKEN_KEY, gcm_token);
    }

    /**
     * Null, not empty, when no token was ever saved.
     */
    public static String getGCMToken() {
        if (MTKeyValuePreferences.containsKey(GCM_TOKEN_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, GCM_TOKEN_KEY);
        return null;
    }

    /**
     * False until a final server id has been saved.
     */
    public static Boolean isGcmTokenServerIdFinal() {
        if (MTKeyValuePreferences.containsKey(GCM_TOKEN_SERVER_ID_IS_FINAL_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext,
                    GCM_TOKEN_SERVER_ID_IS_FINAL_KEY);
        return false;
    }

    /**
     * Synchronized on the class so that two saves of the topic set do not run at once.
     */
    public synchronized static void saveGCMSubscribedTopics(Set<String> topicList) {
        MTKeyValuePreferences.mTSaveSharedPreferenceStringSet(appContext, GCM_SUBSCRIBED_TOPICS,
                topicList);
    }

    /**
     * Null when never saved, rather than an empty set; callers must handle both.
     */
    public static Set<String> getGCMSubscribedTopics() {
        if (MTKeyValuePreferences.containsKey(GCM_SUBSCRIBED_TOPICS,
                appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceStringSet(
                    appContext, GCM_SUBSCRIBED_TOPICS);
        }
        return null;
    }


    /**
     * A final id is always written and sets the final flag. A non-final id is written only while
     * no final id exists. E.g. ("a", true) then ("b", false) keeps "a". is_final must not be null,
     * because it is unboxed.
     */
    public synchronized static void saveGCMTokenServerId(String gcm_token_sever_id, Boolean is_final) {
        if (is_final) {
            MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, GCM_TOKEN_SERVER_ID_IS_FINAL_KEY, is_final);
            MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, GCM_TOKEN_SERVER_ID_KEY, gcm_token_sever_id);
        } else {
            if (!isGcmTokenServerIdFinal())
                MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, GCM_TOKEN_SERVER_ID_KEY, gcm_token_sever_id);
        }
    }

    /**
     * Null when no server id has been saved.
     */
    public static String getTid() {
        if (MTKeyValuePreferences.containsKey(GCM_TOKEN_SERVER_ID_KEY, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, GCM_TOKEN_SERVER_ID_KEY);
        return null;
    }

    /**
     * Saves the info language, then queues an "info_save_lang" action with empty data, linked to
     * the info-activity pause event. If queueing fails, the error is only reported; the saved
     * language stays.
     */
    public static void saveInfoPreferredLanguage(String language_shown) {
        MTKeyValuePreferences.saveSettingPreferenceString(appContext,
                MTSettings.HEALTH_INFO_PREFERRED_LANGUAGE, language_shown);

        try {
            JSONObject data_for_action = new JSONObject();

            Integer infoCloseActionId[] =
                    {MTAppLiveSingleton.ACTION_EVENTS.ON_INFO_ACTIVITY_PAUSE};
            MTAppLiveSingleton.ActionQueue.addActionToQueue(
                    "info_save_lang", "",
                    data_for_action, -1, true, true, infoCloseActionId);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not create data on action " +
                    "for saving info language", e);
        }
    }

    /**
     * Raw stored value, with no fallback; getInfoPreferredLanguage adds the fallback.
     */
    public static String getSavedInfoPreferredLanguage() {
        return MTKeyValuePreferences.getSettingPreferenceString(appContext,
                MTSettings.HEALTH_INFO_PREFERRED_LANGUAGE);
    }

    public static String getInfoPreferredLanguage(Context context) {
        return getPreferredLanguage(context, "info");
    }

    /**
     * Uses the saved language for the module. When it is null or empty, it tries the device
     * locale's three-letter ISO 639 code and keeps it if it appears in
     * R.array.info_language_value; otherwise it returns R.string.info_language_default.
     */
    public static String getPreferredLanguage(Context context, String module) {
        String languageCode = "";
        if (module == "info") {
            languageCode = MTSettings.getSavedInfoPreferredLanguage();
        } else {
            languageCode = MTSettings.getSavedAppPreferredLanguage();
        }
        if (languageCode == null || languageCode.equals("")) {
            Locale loc_settings = Locale.getDefault();
            // getISO3Language gives three-letter codes such as "eng", so the resource array must
            // hold codes in that form to match.
            languageCode = loc_settings.getISO3Language();
            String[] infoLanguagesCodes = context.getResources().getStringArray(R.array.info_language_value);
            int langPosition = Utils.arrayContainsElement(infoLanguagesCodes, languageCode);
            if (langPosition > -1) {
                return languageCode;
            } else {
                languageCode = context.getString(R.string.info_language_default);
            }
        }
        return languageCode;
    }
    /**
     * Saves the app language, and copies it to the info language when no info language is stored
     * yet. That copy also queues the info-save action.
     */
    public static void saveAppPreferredLanguage(String language_shown) {
        MTKeyValuePreferences.saveSettingPreferenceString(appContext,
                MTSettings.APP_PREFERRED_LANGUAGE, language_shown);
        String savedInfoLanguage = MTSettings.getSavedInfoPreferredLanguage();
        if (savedInfoLanguage == null || savedInfoLanguage.equals("")) {
            MTSettings.saveInfoPreferredLanguage(language_shown);
        }
    }

    public static String getSavedAppPreferredLanguage() {
        return MTKeyValuePreferences.getSettingPreferenceString(appContext,
                MTSettings.APP_PREFERRED_LANGUAGE);
    }

    public static String getAppPreferredLanguage(Context context) {
        return getPreferredLanguage(context,
                "app");
    }


    /**
     * Builds a per-type counter key from a kind prefix, e.g. ("growth", LIKE_STRING) gives
     * "enlike_growth". An unknown kind is reported and falls back to the shown-count key.
     */
    private static String getEnggNotifCountKey(String eng_notif_type,
                                               String what_count) {
        if (what_count.equals(MTSettings.SHOWN_STRING)) {
            return "enshown_" + eng_notif_type;
        } else if (what_count.equals(MTSettings.LIKE_STRING)) {
            return "enlike_" + eng_notif_type;
        } else if (what_count.equals(MTSettings.DISLIKE_STRING)) {
            return "endislk_" + eng_notif_type;
        } else if (what_count.equals(MTSettings.CONT_DISLIKE_STRING)) {
            return "encntdislk_" + eng_notif_type;
        } else if (what_count.equals(MTSettings.USER_TURNED_ON)) {
            return "enuseron_" + eng_notif_type;
        } else {
            MTErrorHandler.reportError(TAG, "Got to get key for engg_notif " +
                    "count key which does not exist. what_count=" + what_count);
            return "enshown_" + eng_notif_type;
        }
    }

    /**
     * Reverse lookup from settings key to type code; an unknown key is reported and gives an empty
     * string.
     */
    public static String getEnggNotifType(String eng_notif_key) {
        for (String et : MTSettings.ENG_NOTIF_TYPE_TO_KEY.keySet()) {
            String key = MTSettings.ENG_NOTIF_TYPE_TO_KEY.get(et);
            if (eng_notif_key.equals(key)) {
                return et;
            }
        }

        MTErrorHandler.reportError(TAG, "Unable to find engg notif key for " +
                "getting type. Key=" + eng_notif_key);
        return "";
    }

    /**
     * False when the user-on flag was never stored for the type.
     */
    public static boolean isEnggNotifUserTurnedOn(String eng_notif_type) {
        String key = getEnggNotifCountKey(eng_notif_type, USER_TURNED_ON);
        if (MTKeyValuePreferences.containsKey(key, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean
                    (appContext, key);
        }
        return false;
    }

    public static void setEnggNotifUserTurnedOn(String eng_notif_type) {
        setEnggNotifUserTurnedOn(eng_notif_type, true);
    }

    public static void unsetEnggNotifUserTurnedOn(String eng_notif_type) {
        setEnggNotifUserTurnedOn(eng_notif_type, false);
    }


    /**
     * Stores the user-on flag under the "enuseron_" key for the type; the public set and unset
     * methods pass true and false.
     */
    private static void setEnggNotifUserTurnedOn(String eng_notif_type,
                                                 boolean user_turned_on) {
        String key = getEnggNotifCountKey(eng_notif_type, USER_TURNED_ON);
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, key,
                user_turned_on);
    }

    /**
     * Reads the counter as a long; a counter that was never written reads as 0.
     */
    private static Long getEnggNotifCount(String eng_notif_type,
                                          String what_count) {
        String key = getEnggNotifCountKey(eng_notif_type, what_count);
        if (MTKeyValuePreferences.containsKey(key, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceLong
                    (appContext, key);
        }
        return 0L;
    }

    /**
     * Read, add one, write back; e.g. a stored 4 becomes 5, and a missing counter becomes 1.
     */
    private static void incrEnggNotifCount(String eng_notif_type,
                                           String what_count) {
        String key = getEnggNotifCountKey(eng_notif_type, what_count);
        Long current_val = 0L;
        if (MTKeyValuePreferences.containsKey(key, appContext)) {
            current_val = getEnggNotifCount(eng_notif_type, what_count);
        }
        MTKeyValuePreferences.mTSaveSharedPreferenceLong(appContext, key,
                current_val + 1);
    }

    public static Long getEnggNotifShownCount(String eng_notif_type) {
        return getEnggNotifCount(eng_notif_type, SHOWN_STRING);
    }

    public static void incrEnggNotifShowCount(String eng_notif_type) {
        incrEnggNotifCount(eng_notif_type, SHOWN_STRING);
    }

    public static Long getEnggNotifLikeCount(String eng_notif_type) {
        return getEnggNotifCount(eng_notif_type, LIKE_STRING);
    }

    public static void incrEnggNotifLikeCount(String eng_notif_type) {
        incrEnggNotifCount(eng_notif_type, LIKE_STRING);
    }

    public static Long getEnggNotifDislikeCount(String eng_notif_type) {
        return getEnggNotifCount(eng_notif_type, DISLIKE_STRING);
    }

    public static void incrEnggNotifDislikeCount(String eng_notif_type) {
        incrEnggNotifCount(eng_notif_type, DISLIKE_STRING);
    }

    /**
     * Writes 0 instead of removing the key; reads give 0 either way.
     */
    public static void resetEnggNotifContDislikeCount(String eng_notif_type) {
        String key = getEnggNotifCountKey(eng_notif_type,
                CONT_DISLIKE_STRING);
        MTKeyValuePreferences.mTSaveSharedPreferenceLong
                (appContext, key, 0L);
    }

    public static Long getEnggNotifContDislikeCount(String eng_notif_type) {
        return getEnggNotifCount(eng_notif_type,
                CONT_DISLIKE_STRING);
    }

    public static void incrEnggNotifContDislikeCount(String eng_notif_type) {
        incrEnggNotifCount(eng_notif_type, CONT_DISLIKE_STRING);
    }


    /**
     * Turns off the settings-store switch for a known type. An unknown type is only reported, and
     * nothing is written.
     */
    public static void stopEngNotif(String type) {
        if (MTSettings.ENG_NOTIF_TYPE_TO_KEY.containsKey(type)) {
            String key = MTSettings.ENG_NOTIF_TYPE_TO_KEY.get(type);
            MTKeyValuePreferences.saveSettingPreferenceBoolean(appContext,
                    key, false);
        } else {
            MTErrorHandler.reportError(TAG, "Got to stop engagement " +
                    "notification setting for type which is not defined. " +
                    "type=" + type);
        }
    }

    /**
     * Returns the stored switch for a known type. It returns true when the switch was never
     * written, and also for an unknown type after reporting it.
     */
    public static Boolean getEngNotifSetting(String type) {
        if (MTSettings.ENG_NOTIF_TYPE_TO_KEY.containsKey(type)) {
            if (MTKeyValuePreferences.settingPreferencesContainsKey(appContext,
                    MTSettings.ENG_NOTIF_TYPE_TO_KEY.get(type))) {
                return MTKeyValuePreferences.getSettingPreferenceBoolean(appContext,
                        MTSettings.ENG_NOTIF_TYPE_TO_KEY.get(type));
            } else {
                return true;
            }
        } else {
            MTErrorHandler.reportError(TAG, "Got to get engagement " +
                    "notification setting for type which is not defined. " +
                    "type=" + type);
            return true;
        }
    }

    /**
     * E.g. db name "drugs" gives "meddb_full_fetched_drugs".
     */
    public static String getMedDbNameListFullyDownloadedKey(String db_name) {
        return "meddb_full_fetched_" + db_name;
    }

    public static void saveMeddbNameListFullyDownloaded(String tab_name) {
        String key = getMedDbNameListFullyDownloadedKey(tab_name);
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, key, true);
    }

    public static void unsetMeddbNameListFullyDownloaded(String tab_name) {
        String key = getMedDbNameListFullyDownloadedKey(tab_name);
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, key, false);
    }

    /**
     * False when the fully-downloaded flag was never stored for the table.
     */
    public static Boolean isMeddbNameListFullyDownloaded(String tab_name) {
        String key = getMedDbNameListFullyDownloadedKey(tab_name);
        if (MTKeyValuePreferences.containsKey(key, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext, key);
        return false;
    }

    public static String getMedDbNameListFullyDownloadedTimeKey(String
                                                                        db_name) {
        return "meddb_full_fetched_time_" + db_name;
    }

    public static void saveMeddbDiseaseKeywordLastSvrId(String server_id) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext,
                DISEASE_KEYWORD_LAST_ID, server_id);
    }

    /**
     * Returns "0" when no last server id is stored.
     */
    public static String getMeddbDiseaseKeywordLastSvrId() {
        if (MTKeyValuePreferences.containsKey(DISEASE_KEYWORD_LAST_ID,
                appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext,
                    DISEASE_KEYWORD_LAST_ID);
        } else {
            return "0";
        }
    }

    /**
     * Stamps the table's full-download time in "dd/MM/yyyy HH:mm:ss" form through
     * Utils.getCurrentTime.
     */
    public static void saveMeddbNameListFullyDownloadedTime(String tab_name) {
        String timeStr = Utils.getCurrentTime("dd/MM/yyyy HH:mm:ss");
        String key = getMedDbNameListFullyDownloadedTimeKey(tab_name);
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, key, timeStr);
    }

    /**
     * Null when the table was never fully downloaded.
     */
    public static String getMeddbNameListFullyDownloadedTime(String tab_name) {
        String key = getMedDbNameListFullyDownloadedTimeKey(tab_name);
        if (MTKeyValuePreferences.containsKey(key, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, key);
        return null;
    }

    /**
     * A sync is due when no time is stored, when the stored time does not parse to a positive
     * value, or when more than 60 × Utils.oneDayIntervalInMillis has passed since the download.
     */
    public static Boolean isMeddbNameListBeSynced(String tab_name) {
        Long max_age_in_millis = 60 * Utils.oneDayIntervalInMillis;
        String lastDownloadTime =
                getMeddbNameListFullyDownloadedTime(tab_name);
        if (lastDownloadTime != null) {
            Long lastSyncTimeInMillis =
                    Utils.getTimeInMillisFromDateTime
                            (lastDownloadTime,
                                    "dd/MM/yyyy HH:mm:ss");
            // Guards against a parse that yields null or a non-positive time; either case falls
            // through to "sync due".
            if (lastSyncTimeInMillis != null && lastSyncTimeInMillis > 0) {
                Long currentSystemTime =
                        Long.valueOf(System.currentTimeMillis());
                if ((currentSystemTime - lastSyncTimeInMillis)
                        <= max_age_in_millis) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    public static void saveLastOpenedAppVersionCode() {
        // Stores the running app's version code, read from the singleton.
        MTKeyValuePreferences.mTSaveSharedPreferenceInt(appContext,
                LAST_OPENED_APP_VERSION_CODE,
                MTAppLiveSingleton.getAppVersionCode());
    }

    /**
     * Returns the stored version code, or a fixed fallback of 11 when none was saved.
     */
    public static int getLastOpenedAppVersionCode() {
        if (MTKeyValuePreferences.containsKey(LAST_OPENED_APP_VERSION_CODE,
                appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceInt(appContext,
                    LAST_OPENED_APP_VERSION_CODE);
        }
        return 11;
    }

    /**
     * Written by setB2BRecordsConsentAgree and by the four-argument saveCredentials.
     */
    private static String B2B_RECORDS_CONSENT_KEY = "b2b_records_consent";

    public static void setB2BRecordsConsentAgree(boolean consent_agreed) {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext,
                B2B_RECORDS_CONSENT_KEY, consent_agreed);
    }

    /**
     * Gives true when consent was never stored, so the default is agreement.
     */
    public static Boolean isB2BRecordsConsentAgree() {
        if (MTKeyValuePreferences.containsKey(B2B_RECORDS_CONSENT_KEY,
                appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext,
                    B2B_RECORDS_CONSENT_KEY);
        } else {
            return true;
        }
    }

    private static String APP_OPENED = "app_opened";

    public static void setAppOpened() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext,
                APP_OPENED, true);
    }

    /**
     * False until setAppOpened runs.
     */
    public static Boolean isAppAlreadyOpened() {
        if (MTKeyValuePreferences.containsKey(APP_OPENED, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext, APP_OPENED);
        return false;
    }

    /**
     * E.g. uid "u1" gives "vacc_dob_u1".
     */
    public static String getVaccDOBKey(String uid) {
        return VACC_DOB_PREFIX + uid;
    }

    public static void saveVaccDOB(String uid, String dob) {
        String key = getVaccDOBKey(uid);
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, key, dob);
    }

    /**
     * Null when no date of birth is stored for the uid.
     */
    public static String getVaccDOB(String uid) {
        String key = getVaccDOBKey(uid);
        if (MTKeyValuePreferences.containsKey(key, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, key);
        }
        return null;
    }

    /**
     * setVaccOutdatedDialogDoNotShow() passes true, which makes isVaccOutdatedDialogNotAllowed()
     * return true; the unset variant passes false.
     */
    public static void setVaccOutdatedDialogDoNotShow(boolean show_dialog) {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, MTSettings.VACC_OUTDATED_DIALOG_DO_NOT_SHOW,
                show_dialog);
    }

    public static void setVaccOutdatedDialogDoNotShow() {
        setVaccOutdatedDialogDoNotShow(true);
    }

    public static void unsetVaccOutdatedDialogDoNotShow() {
        setVaccOutdatedDialogDoNotShow(false);
    }

    /**
     * False when the flag was never written.
     */
    public static Boolean isVaccOutdatedDialogNotAllowed() {
        if (MTKeyValuePreferences.containsKey(MTSettings.VACC_OUTDATED_DIALOG_DO_NOT_SHOW,
                appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext,
                    MTSettings.VACC_OUTDATED_DIALOG_DO_NOT_SHOW);
        else
            return false;
    }

    public static void setMeddbDownloadInterruped(boolean interruped) {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext,
                MTSettings.MEDDB_DOWNLOAD_INTERRUPED, interruped);
    }

    public static void setMeddbDownloadInterruped() {
        setMeddbDownloadInterruped(true);
    }

    public static void unsetMeddbDownloadInterruped() {
        setMeddbDownloadInterruped(false);
    }

    /**
     * False when the interrupted flag was never written.
     */
    public static Boolean isMeddbDownloadInterruped() {
        if (MTKeyValuePreferences.containsKey(MTSettings.MEDDB_DOWNLOAD_INTERRUPED,
                appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext,
                    MTSettings.MEDDB_DOWNLOAD_INTERRUPED);
        else
            return false;
    }

    public static void setForceDownloadVitalsAfterUpgrade
            (boolean force_download) {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext, MTSettings
                .FORCE_DOWNLOAD_VITALS_AFTER_UPGRADE, force_download);
    }

    public static void setForceDownloadVitalsAfterUpgrade() {
        setForceDownloadVitalsAfterUpgrade(true);
    }

    public static void unsetForceDownloadVitalsAfterUpgrade() {
        setForceDownloadVitalsAfterUpgrade(false);
    }

    /**
     * False when the force-download flag was never written.
     */
    public static Boolean isForceDownloadVitalsAfterUpgrade() {
        if (MTKeyValuePreferences.containsKey
                (MTSettings.FORCE_DOWNLOAD_VITALS_AFTER_UPGRADE,
                        appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext, MTSettings
                    .FORCE_DOWNLOAD_VITALS_AFTER_UPGRADE);
        else
            return false;
    }

    public static void setAppOverviewShown(boolean shown) {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext,
                MTSettings.APP_OVERVIEW_SHOWN, shown);
    }

    public static void setAppOverviewShown() {
        setAppOverviewShown(true);
    }

    public static void unsetAppOverviewShown() {
        setAppOverviewShown(false);
    }

    /**
     * False when the overview flag was never written.
     */
    public static Boolean isAppOverViewShown() {
        if (MTKeyValuePreferences.containsKey
                (MTSettings.APP_OVERVIEW_SHOWN, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean
                    (appContext, MTSettings.APP_OVERVIEW_SHOWN);
        return false;
    }

    public static void saveEmrScheduleSnoozeNotifId(int id) {
        MTKeyValuePreferences.mTSaveSharedPreferenceInt
                (appContext, EMR_SCHEDULE_NOTIFICATION_ID, id);
    }

    public static Integer getEmrScheduleSnoozeNotifId() {
        // On the first call this saves the start value 1073731823 and returns it, so later calls
        // find a stored id.
        if (MTKeyValuePreferences.containsKey(EMR_SCHEDULE_NOTIFICATION_ID, appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceInt(appContext, EMR_SCHEDULE_NOTIFICATION_ID);
        else {
            saveEmrScheduleSnoozeNotifId(1073731823);
            return 1073731823;
        }
    }

    // Hands out the next snooze notification id, wrapping back to the start of the range
    public static Integer consumeEmrScheduleSnoozeNotifId() {
        // Returns the current id and stores the next one. The ids run from 1073731823 to
        // 1073741722 inclusive, 9,900 values in all.
        Integer id = getEmrScheduleSnoozeNotifId();
        // When the id handed out is 1073741722 or above, the stored next id resets to 1073731823;
        // e.g. 1073741721 stores 1073741722, and the call after that returns 1073741722 and
        // resets.
        if (id >= 1073741722)
            saveEmrScheduleSnoozeNotifId(1073731823);
        else
            saveEmrScheduleSnoozeNotifId((id + 1));
        return id;
    }

    /**
     * 0 when the retry count was never stored.
     */
    public static Integer getGcmRetryCount() {
        if (MTKeyValuePreferences.containsKey(GCM_RETRY_COUNT, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceInt(appContext, GCM_RETRY_COUNT);
        }
        return 0;
    }

    public static void resetGcmRetryCount() {
        MTKeyValuePreferences.mTSaveSharedPreferenceInt(appContext, GCM_RETRY_COUNT, 0);
    }

    /**
     * Read, add one, write back; a missing count becomes 1.
     */
    public static void incrGcmRetryCount() {
        Integer count = getGcmRetryCount();
        MTKeyValuePreferences.mTSaveSharedPreferenceInt(appContext, GCM_RETRY_COUNT, count + 1);
    }

    /**
     * Synchronized on the class, so concurrent calls of this method cannot both see an empty id
     * and store two different generated ids. An existing non-empty id is returned unchanged.
     */
    public static synchronized String generateNSaveRandomDeviceIdIfNotExists() {
        String save_device_id = MTSettings.getRandomDeviceId();
        if (save_device_id == null || save_device_id.equals("")) {
            String generated_device_id = Utils.getUniqueDeviceId();
            MTSettings.saveRandomDeviceId(generated_device_id);
            return generated_device_id;
        }
        return save_device_id;
    }

    public static void saveRandomDeviceId(String device_id) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, RANDOM_DEVICE_ID,
                device_id);
    }

    /**
     * Empty string when absent, which generateNSaveRandomDeviceIdIfNotExists treats as "no id
     * yet".
     */
    public static String getRandomDeviceId() {
        if (MTKeyValuePreferences.containsKey(RANDOM_DEVICE_ID, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, RANDOM_DEVICE_ID);
        }
        return "";
    }

    /**
     * Formats the current instant through Utils in "yyyy-MM-dd HH:mm:ss" form and overwrites any
     * earlier value on every call.
     */
    public static void saveAppInstallTime() {
        TimeZone tz_IST = TimeZone.getTimeZone("GMT+05:30");
        Calendar cal = Calendar.getInstance(tz_IST);

        String timestamp_str = Utils.getDateFromTimeStampInMillis(cal.getTimeInMillis(),
                "yyyy-MM-dd HH:mm:ss");
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, APP_INSTALL_TIME,
                timestamp_str);
    }

    /**
     * Empty string when no install time was saved.
     */
    public static String getAppInstallTime() {
        if (MTKeyValuePreferences.containsKey(APP_INSTALL_TIME, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, APP_INSTALL_TIME);
        }
        return "";
    }

    public static void saveAppInstallReferrer(String referrer) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, APP_INSTALL_REFERRER,
                referrer);
    }

    /**
     * Empty string when no referrer was saved.
     */
    public static String getAppInstallReferrer() {
        if (MTKeyValuePreferences.containsKey(APP_INSTALL_REFERRER, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext, APP_INSTALL_REFERRER);
        }
        return "";
    }

    /**
     * Each of the three login-target getters returns an empty string when its key is absent.
     */
    public static String getActivityOpenOnLogin() {
        if (MTKeyValuePreferences.containsKey(ACTIVITY_OPEN_ON_LOGIN, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext,
                    ACTIVITY_OPEN_ON_LOGIN);
        }
        return "";
    }

    public static void saveActivityOpenOnLogin(String activity_open_on_login) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext, MTSettings
                .ACTIVITY_OPEN_ON_LOGIN, activity_open_on_login);
    }

    public static String getActivityOpenOnLoginActionCmd() {
        if (MTKeyValuePreferences.containsKey(ACTIVITY_OPEN_ON_LOGIN_ACTION_CMD, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext,
                    ACTIVITY_OPEN_ON_LOGIN_ACTION_CMD);
        }
        return "";
    }

    public static void saveActivityOpenOnLoginActionCmd(String
                                                                activity_open_on_login_action_cmd) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext,
                ACTIVITY_OPEN_ON_LOGIN_ACTION_CMD, activity_open_on_login_action_cmd);
    }

    public static String getActivityOpenOnLoginDataForAction() {
        if (MTKeyValuePreferences.containsKey(ACTIVITY_OPEN_ON_LOGIN_DATA_FOR_ACTION, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceString(appContext,
                    ACTIVITY_OPEN_ON_LOGIN_DATA_FOR_ACTION);
        }
        return "";
    }

    public static void saveActivityOpenOnLoginDataForAction(
            String activity_open_on_login_data_for_action) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(appContext,
                ACTIVITY_OPEN_ON_LOGIN_DATA_FOR_ACTION,
                activity_open_on_login_data_for_action);
    }

    /**
     * Writes the activity, then its action command, then its action data, as three separate writes
     * under three keys.
     */
    public static void saveActivityOpenOnLoginParams(
            String activity_open_on_login_param,
            String activity_open_on_login_action_cmd_param,
            String activity_open_on_login_data_for_action_param) {
        saveActivityOpenOnLogin(activity_open_on_login_param);
        saveActivityOpenOnLoginActionCmd
                (activity_open_on_login_action_cmd_param);
        saveActivityOpenOnLoginDataForAction
                (activity_open_on_login_data_for_action_param);
    }

    /**
     * Joins the four parts with no separators, e.g. ("api/x", "id", "5", "") gives
     * "url_fail_cnt_api/xid5"; the short overloads pass empty strings for the last three parts.
     */
    private static String getURLFailCountKey(String url_path,
                                             String urlParamName1,
                                             String urlParamValue1,
                                             String post_data) {
        return "url_fail_cnt_" + url_path + urlParamName1 +
                urlParamValue1 + post_data;
    }

    public static int getURLFailCount(String url_path) {
        return getURLFailCount(url_path, "", "", "");
    }

    /**
     * 0 when no failure count is stored for the built key.
     */
    public static int getURLFailCount(String url_path,
                                      String urlParamName1,
                                      String urlParamValue1,
                                      String post_data) {
        String key =
                getURLFailCountKey(url_path, urlParamName1,
                        urlParamValue1, post_data);
        if (MTKeyValuePreferences.containsKey(key, appContext)) {
            return MTKeyValuePreferences.mTGetSharedPreferenceInt(appContext, key);
        }
        return 0;
    }

    public static void saveURLFailCount(String url_path,
                                        int count) {

        saveURLFailCount(url_path, count, "", "", "");
    }

    public static void saveURLFailCount(String url_path,
                                        int count,
                                        String urlParamName1,
                                        String urlParamValue1,
                                        String post_data) {
        String key =
                getURLFailCountKey(url_path, urlParamName1,
                        urlParamValue1, post_data);
        MTKeyValuePreferences.mTSaveSharedPreferenceInt(appContext, key, count);
    }

    public static void incrURLFailCount(String url_path) {
        incrURLFailCount(url_path, "", "", "");
    }

    /**
     * Reads the count for the built key, adds one and saves it under the same key; e.g. a missing
     * count becomes 1.
     */
    public static void incrURLFailCount(String url_path,
                                        String urlParamName1,
                                        String urlParamValue1,
                                        String post_data) {
        int count =
                getURLFailCount(url_path, urlParamName1,
                        urlParamValue1, post_data);
        saveURLFailCount(url_path, count + 1, urlParamName1,
                urlParamValue1, post_data);
    }


    /**
     * False when the flag was never written; setOpenTidIsOver and unsetOpenTidIsOver write true
     * and false.
     */
    public static Boolean isOpenTidIsOver() {
        if (MTKeyValuePreferences.containsKey(GCM_OPEN_TID_IS_OVER_KEY,
                appContext))
            return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(
                    appContext, GCM_OPEN_TID_IS_OVER_KEY);
        return false;
    }

    public static void setOpenTidIsOver() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(
                appContext, GCM_OPEN_TID_IS_OVER_KEY, true);
    }

    public static void unsetOpenTidIsOver() {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(
                appContext, GCM_OPEN_TID_IS_OVER_KEY, false);
    }

    /**
     * Reads the per-error count from DbPreferencesDbProxy; 0 when absent.
     */
    public static Integer getLifeTimeErrorReportCount(String error_id) {
        String key = LIFETIME_REPORT_ERROR_COUNT_PREFIX + error_id;
        if (DbPreferencesDbProxy.containsKey(key)) {
            return DbPreferencesDbProxy
                    .getDbPreferenceInt(key);
        }
        return 0;
    }

    public static void resetLifeTimeErrorReportCount(String error_id) {
        DbPreferencesDbProxy.setDbPreferenceInt
                (LIFETIME_REPORT_ERROR_COUNT_PREFIX + error_id, 0);
    }

    /**
     * Read, add one, write back in DbPreferencesDbProxy; a missing count becomes 1.
     */
    public static void incrLifeTimeErrorReportCount(String error_id) {
        DbPreferencesDbProxy.setDbPreferenceInt
                (LIFETIME_REPORT_ERROR_COUNT_PREFIX + error_id,
                        getLifeTimeErrorReportCount(error_id) + 1);
    }


    private static String
            HOW_TO_INFO_META_RSP_RESPONSE_KEY = "how_to_info_meta_rsp_response";

    /**
     * The saved response text, or null when none was stored.
     */
    public static String getHowToInfoMetaRspResponse() {
        if (DbPreferencesDbProxy
                .containsKey(MTSettings.HOW_TO_INFO_META_RSP_RESPONSE_KEY)) {
            return DbPreferencesDbProxy.getDbPreferenceString
                    (MTSettings.HOW_TO_INFO_META_RSP_RESPONSE_KEY);
        }
        return null;
    }

    public static void saveHowToInfoMetaRspResponse(String response) {
        DbPreferencesDbProxy
                .setDbPreferenceString(MTSettings
                        .HOW_TO_INFO_META_RSP_RESPONSE_KEY, response);
    }


    private static String LAST_HOWTO_WP_LIST_DOWNLOADTIME_KEY =
            "last_howto_wp_list_download_time";

    /**
     * Records the download time in DbPreferencesDbProxy in "dd/MM/yyyy HH:mm:ss" form.
     */
    public static void setLastHowToWPListDownloadTime() {
        String current_time = Utils.getDateFromTimeStampInMillis(System
                .currentTimeMillis(),
                "dd/MM/yyyy HH:mm:ss");
        DbPreferencesDbProxy.setDbPreferenceString
                (LAST_HOWTO_WP_LIST_DOWNLOADTIME_KEY, current_time);
    }

    /**
     * A download is due when no time is stored or more than 604,800,000 ms (seven days) have
     * passed; exactly seven days still gives false.
     */
    public static Boolean isHowToWPListBeDownloaded() {
        Long max_age_in_millis = 604800000L;
        if (DbPreferencesDbProxy
                .containsKey(LAST_HOWTO_WP_LIST_DOWNLOADTIME_KEY)) {
            Long lastSyncTimeInMillis =
                    Utils.getTimeInMillisFromDateTime
                            (DbPreferencesDbProxy
                                            .getDbPreferenceString
                                                    (LAST_HOWTO_WP_LIST_DOWNLOADTIME_KEY),
                                    "dd/MM/yyyy HH:mm:ss");
            Long currentSystemTime = Long.valueOf(System.currentTimeMillis());
            if ((currentSystemTime - lastSyncTimeInMillis) <=
                    max_age_in_millis) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Reads without a presence check, so for a key that was never saved the result is whatever
     * mTGetSharedPreferenceBoolean returns for a missing key.
     */
    public static boolean isLocationPermissionDenied() {
        return MTKeyValuePreferences.mTGetSharedPreferenceBoolean(appContext,
                LOCATION_PERMISSION_DENY);
    }

    public static void setLocationPermissionDenied(boolean isDenied) {
        MTKeyValuePreferences.mTSaveSharedPreferenceBoolean(appContext,
                LOCATION_PERMISSION_DENY,
                isDenied);
    }

}
