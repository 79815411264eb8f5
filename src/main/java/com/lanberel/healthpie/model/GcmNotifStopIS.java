/*
 * Handles the stop action on an engagement notification: it cancels the shown notification when an
 * id is given and turns the notification type off. stopNotif is also called from the like and
 * dislike counting, so the same stop path serves both the user's action and the automatic cap.
 */
package com.lanberel.healthpie.model;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.json.JSONObject;

public class GcmNotifStopIS extends JobIntentService {

    private final String TAG = "MTNOTIFACTIONSTOPIS";

    /**
     * These extra keys are also read by the like and dislike services.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_TYPE = "type";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmNotifStopIS.class, 22, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Integer notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        String type = intent.getStringExtra(NOTIFICATION_TYPE);

        // A missing id defaults to 0, in which case no notification is cancelled and only the type
        // is stopped.
        if (notificationId > 0) {
            NotificationManager notificationManager = (NotificationManager)
                    MTAppLiveSingleton.MTAPPLICATION_CONTEXT.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);

        }

        stopNotif(type);
    }

    public static void stopNotif(String type) {
        MTSettings.stopEngNotif(type);
        // Only types with a settings key get a "save_setting" action queued under that key; other
        // types are stopped in local settings only.
        if (MTSettings.ENG_NOTIF_TYPE_TO_KEY.containsKey(type)) {
            MTAppLiveSingleton.ActionQueue.addActionToQueue(
                    "save_setting",
                    MTSettings.ENG_NOTIF_TYPE_TO_KEY.get(type),
                    new JSONObject(), -1, false, false, new Integer[0]);
        }
    }
}
