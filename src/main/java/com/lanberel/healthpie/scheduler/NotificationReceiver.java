/*
 * Receives a scheduled broadcast that carries a prebuilt Notification, its integer id and a type
 * string, and posts the notification unless one with the same id is already active. The duplicate
 * scan runs only on Android O and later; on older versions the flag stays false and the
 * notification is always posted. For "med" types it first launches SchedulerActivity with a
 * "shownotif" command and the id wrapped in JSON. It then creates a channel through Utils and
 * records the shown event by type.
 */
package com.lanberel.healthpie.scheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.lanberel.healthpie.model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a scheduled notification when its broadcast fires, unless one with the same id is already
 * on screen; before showing a medicine reminder, it opens the scheduler activity for that notification id.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Extra keys that the sending intent must use for the id, the Notification and the type
     * string.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_TYPE = "notification-type";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0, which is then used both for the duplicate check and as the
        // notify id.
        int notify_id = intent.getIntExtra(NOTIFICATION_ID, 0);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean same_id_notification_exists = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification a : activeNotifications) {
                // The match is on id alone, ignoring tag and package details, and the loop keeps
                // running after a hit.
                if (a.getId() == notify_id) {
                    same_id_notification_exists = true;
                }
            }

        }
        if (!same_id_notification_exists) {
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            String notif_type = intent.getStringExtra(NOTIFICATION_TYPE);
            // A missing type becomes "", so startsWith cannot fail and the tracker label becomes
            // plain "notif_shown_".
            if (notif_type == null) {
                notif_type = "";
            }
            // Only medicine doses have rows for the scheduler's notification screen.
            if (notif_type.startsWith("med")) {
                openNotificationFragment(context, notify_id);
            }

            // The channel id is the notification id as text, so id 42 uses channel "42"; the
            // notification is posted through the manager this call returns.
            NotificationManager mNotificationChannel = Utils.createNotifChannel(notificationManager,
                    String.valueOf(notify_id), "lanbeRel");

            mNotificationChannel.notify(notify_id, notification);
            Utils.setGATrackerOnNotifShown("notif_shown_" + notif_type);
        }
    }

    /**
     * Wraps the id as {"notifid": id} and starts SchedulerActivity in a new, cleared task that is
     * kept out of history, so it can be launched from a receiver context.
     */
    private void openNotificationFragment(Context context, int notify_id) {
        JSONObject notifid_jso = null;
        try {
            notifid_jso = new JSONObject();
            notifid_jso.put("notifid", notify_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent2 = new Intent(context, SchedulerActivity.class);
        intent2.putExtra("action_command", "shownotif");
        intent2.putExtra("data_for_action", notifid_jso.toString());
        intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent2);
    }
}
