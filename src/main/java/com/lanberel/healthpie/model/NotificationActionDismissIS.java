/*
 * Background job that cancels the notification whose id arrives in the intent and records a
 * "notif_dismiss" tracking event.
 */
package com.lanberel.healthpie.model;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class NotificationActionDismissIS extends JobIntentService {

    private final String TAG = "MTNOTIFACTIONDISMISSIS";
    public static final String NOTIFICATION_ID = "notification_id";

    public static void enqueueWork(Context context, Intent work) {
        // Job id 5 must stay distinct from the ids of other JobIntentService classes, such as 35.
        enqueueWork(context, NotificationActionDismissIS.class, 5, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra reads as 0, and only positive ids are cancelled, so 0 or a negative id
        // does nothing.
        Integer notification_id = intent.getIntExtra(NOTIFICATION_ID, 0);
        if(notification_id > 0){
            ((NotificationManager) MTAppLiveSingleton.MTAPPLICATION_CONTEXT.getSystemService(NOTIFICATION_SERVICE)).cancel(notification_id);
            Utils.setGATrackerOnNotifShown("notif_dismiss");
        }
    }
}
