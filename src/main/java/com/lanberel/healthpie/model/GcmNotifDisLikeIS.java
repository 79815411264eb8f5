/*
 * Handles the dislike action on an engagement notification: it records a dislike for the
 * notification's type, which can switch that type off, then runs the shared tracking and
 * notification removal.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class GcmNotifDisLikeIS extends JobIntentService {

    private final String TAG = "MTNOTIFDISLIKEIS";

    public static void enqueueWork(Context context, Intent work) {
        // Job id 33 is this class's fixed JobIntentService id.
        enqueueWork(context, GcmNotifDisLikeIS.class, 33, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Integer notificationId = intent.getIntExtra(GcmNotifStopIS.NOTIFICATION_ID, 0);
        String type = intent.getStringExtra(GcmNotifStopIS.NOTIFICATION_TYPE);
        String actionCommand = intent.getStringExtra("action_command");

        // handle counting
        GcmNotifLikeIS.setCount(type, GcmNotifLikeIS.DISLIKE);

        // common - track (server) and delete notification (local)
        MTGcm.commonGCMNotifOnAction(intent, "engg_notif_dislike");
    }
}
