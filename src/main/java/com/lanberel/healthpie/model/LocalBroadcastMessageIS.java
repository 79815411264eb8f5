/*
 * Stores a broadcast's description in the app's DB preferences and then fires it as a local
 * broadcast. The caller supplies the action, status, payload bundle and dialog fields (title,
 * content, command, target activity, action and data, and button texts) as intent extras. Each run
 * rewrites all nine stored values before the broadcast goes out, so they are already in place when
 * it is delivered.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

public class LocalBroadcastMessageIS extends JobIntentService {

    private final String TAG = "MTLOCALBROADCASTMSGIS";

    public static final String BROADCAST_STATUS = "broadcast_status";
    public static final String BROADCAST_BUNDLE = "broadcast_bundle";

    /**
     * These names serve both as the intent extra keys read in onHandleWork and as the DB
     * preference keys the values are stored under.
     */
    public static final String DBPREF_FIRE_BROADCAST_ACTION = "fire_broadcast_action";
    public static final String DBPREF_FIRE_BROADCAST_DLG_TITLE = "fire_broadcast_dlg_title";
    public static final String DBPREF_FIRE_BROADCAST_DLG_CONTENT = "fire_broadcast_dlg_content";
    public static final String DBPREF_FIRE_BROADCAST_COMMAND = "fire_broadcast_command";
    public static final String DBPREF_FIRE_BROADCAST_TARGET_ACTIVITY = "fire_broadcast_target_activity";
    public static final String DBPREF_FIRE_BROADCAST_TARGET_ACTION = "fire_broadcast_target_action";
    public static final String DBPREF_FIRE_BROADCAST_TARGET_DATA = "fire_broadcast_target_data";
    public static final String DBPREF_FIRE_BROADCAST_PB_TEXT = "fire_broadcast_pb_text";
    public static final String DBPREF_FIRE_BROADCAST_NB_TEXT = "fire_broadcast_nb_text";
    public static final String DBPREF_FIRST_TIME_PROMPT_DLG_ONLOGIN_SCHEDULED = "first_time_prompt_dlg_onlogin_scheduled";

    public static class REQUEST_CODE {
        public static final Integer RC_ADD_REMINDER_DLG = 1;
        public static final Integer RC_SP_EMAIL_SUPPORT_DLG = 2;
    }

    public static class COMMAND_NAMES {
        public static final int ACTION_BASED_DLG = 1;
    }

    public LocalBroadcastMessageIS() {

    }

    public static void enqueueWork(Context context, Intent intent) {
        // Work for this class is always enqueued with job id 29.
        enqueueWork(context, LocalBroadcastMessageIS.class, 29 , intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle inputBundle = intent.getExtras();
        String broadcast_action = inputBundle.getString(DBPREF_FIRE_BROADCAST_ACTION);
        // A missing status reads as 0.
        int broadcast_status = inputBundle.getInt(BROADCAST_STATUS, 0);
        Bundle broadcast_bundle = inputBundle.getBundle(BROADCAST_BUNDLE);
        // A missing payload is replaced with an empty bundle, so the broadcast always carries one.
        if(broadcast_bundle == null) {
            broadcast_bundle = new Bundle();
        }

        // The action is stored without a default and can be null. Missing text fields are stored
        // as empty strings and a missing command as -1. Because every key is written on each run,
        // values left by an earlier run are cleared.
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_ACTION, broadcast_action);
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_DLG_TITLE, inputBundle.getString(DBPREF_FIRE_BROADCAST_DLG_TITLE, ""));
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_DLG_CONTENT, inputBundle.getString(DBPREF_FIRE_BROADCAST_DLG_CONTENT, ""));
        DbPreferencesDbProxy.setDbPreferenceInt(DBPREF_FIRE_BROADCAST_COMMAND, inputBundle.getInt(DBPREF_FIRE_BROADCAST_COMMAND, -1));
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_TARGET_ACTIVITY, inputBundle.getString(DBPREF_FIRE_BROADCAST_TARGET_ACTIVITY, ""));
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_TARGET_ACTION, inputBundle.getString(DBPREF_FIRE_BROADCAST_TARGET_ACTION, ""));
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_TARGET_DATA, inputBundle.getString(DBPREF_FIRE_BROADCAST_TARGET_DATA, ""));
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_PB_TEXT, inputBundle.getString(DBPREF_FIRE_BROADCAST_PB_TEXT, ""));
        DbPreferencesDbProxy.setDbPreferenceString(DBPREF_FIRE_BROADCAST_NB_TEXT, inputBundle.getString(DBPREF_FIRE_BROADCAST_NB_TEXT, ""));

        MTLocalBroadcast localBroadcast = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
        localBroadcast.broadcastIntentWithState(broadcast_action, broadcast_status, broadcast_bundle);
    }
}
