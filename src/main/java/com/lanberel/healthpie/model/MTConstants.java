package com.lanberel.healthpie.model;

import java.util.concurrent.TimeUnit;

/**
 * App-wide constants: debug switches, network timeouts, alert and download periods, record conditions.
 */
public class MTConstants {

    public static final boolean MT_DEBUG = false;
    public static final boolean MT_NOTIFICATION_DEBUG = false;

    // most error logs kept per tag
    public static final int MT_LOG_PER_TAG = 20;

    /**
     * Both timeouts are in MT_VOLLEY_REQUEST_TIMEOUT_UNIT, milliseconds: 30 s for plain requests
     * and 120 s for uploads.
     */
    public static final int MT_VOLLEY_REQUEST_TIMEOUT = 30000;
    public static final int MT_VOLLEY_UPLOAD_REQUEST_TIMEOUT = 120000;
    public static final TimeUnit MT_VOLLEY_REQUEST_TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

    public static final int MT_FIRE_NEXT_ALERTS_DURATION_IN_MINS = 30;
    /**
     * Hours between scheduled downloads: 24 when GCM is available, 6 without it.
     */
    public static final double MT_DOWNLOAD_SCHEDULE_DURATION_WITH_GCM_IN_HOURS = 24;
    public static final double MT_DOWNLOAD_SCHEDULE_DURATION_WITHOUT_GCM_IN_HOURS = 6;

    // a dose counts as "now" from PRE before its time to POST after it, in ms
    public static final long MT_SCHEDULE_PRE_TIME_OFFSET = 60 * 60 * 1000L;
    public static final long MT_SCHEDULE_POST_TIME_OFFSET = 60 * 60 * 1000L;

    /**
     * 120 s, in milliseconds.
     */
    public static final long MT_TIMEOUT_IMAGE_FETCH_SINGLETON_QUEUE = 120 * 1000L;

    // record edits made while its pages upload are queued
    public static final boolean MT_UPDATE_RECORD_UPLOAD_IN_PROGRESS = true;

    public static final class MT_REC_COND {
        public static final int NO_RECORDS_ANY_USER = 2;
        public static final int RECORDS_WITH_PRS = 3;
        public static final int RECORDS_NO_PRS = 4;
    }

    public static final class MT_ACTIVITIES {
        /**
         * These match the names Utils passes to MTGcm.getActivityIntentFreshOpen for the menu
         * screens. "about" is not in this list.
         */
        public static final String[] ALL_MENU_ACTIVITIES = {"records", "scheduler", "health_info", "vital_charts", "vacc_charts", "profile"};
    }
}
