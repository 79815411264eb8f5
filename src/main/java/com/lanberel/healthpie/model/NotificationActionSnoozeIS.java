/*
 * Reschedules a shown notification when the user snoozes it, as background work. It reads the
 * notification id, texts, type and delay from the intent extras, cancels the visible notification,
 * and sets an alarm to show it again after the delay. A medication reminder ("scheduler" type) is
 * rebuilt as a Notification and wrapped in a broadcast to NotificationReceiver. An EMR schedule
 * reminder reuses a pending intent from FireAlertsService. Both paths use the most exact alarm
 * call the running API level allows, and each snooze is passed to Utils.setGATrackerOnNotifShown.
 */
package com.lanberel.healthpie.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.lanberel.healthpie.scheduler.NotificationReceiver;

public class NotificationActionSnoozeIS extends JobIntentService {
    private final String TAG = "MTNOTIFACTIONSNOOSEIS";
    /**
     * Extra keys the sender puts on the intent. NOTIF_TYPE must equal TYPE_SCHEDULER or
     * TYPE_EMR_SCHEDULE, or nothing is rescheduled.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String BRIEF_CONTENT = "brief_content";
    public static final String FUll_CONTENT = "full_content";
    public static final String TITLE = "title";
    public static final String NOTIF_TYPE = "notif_type";
    public static final String SNOOZE_TIME_MILLIS = "snooze_time_mills";
    public static final String INTENT_NOTIF_ID= "intent_notif_id";
    public static final String TYPE_SCHEDULER = "scheduler";
    public static final String TYPE_EMR_SCHEDULE = "emr_schedule";

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService expects each service class to keep its own job id: 40 here, while the
        // profile and record download services use 25 and 37.
        enqueueWork(context, NotificationActionSnoozeIS.class, 40, intent);
    }

    protected void onHandleWork(Intent intent) {
        Integer notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        String briefContent = intent.getStringExtra(BRIEF_CONTENT);
        String fullContent = intent.getStringExtra(FUll_CONTENT);
        String title = intent.getStringExtra(TITLE);
        String notifType = intent.getStringExtra(NOTIF_TYPE);
        // Defaults to 1000 * 60 * 15 = 900000 ms, which is 15 minutes, when the extra is absent.
        Long snoozeTimeMillis = intent.getLongExtra(SNOOZE_TIME_MILLIS, (long) (1000 * 60 * 15));
        // Only the EMR path uses this id, as the request code of the pending intent it gets back.
        // It defaults to 1.
        int intentNotifId = intent.getIntExtra(INTENT_NOTIF_ID, 1);
        // A missing id reads as 0, so nothing is cancelled or scheduled.
        if (notificationId > 0) {
            NotificationManager notificationManager = (NotificationManager) MTAppLiveSingleton.MTAPPLICATION_CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            // An empty or null type is reported as an error; any other unknown type falls through
            // and is silently ignored.
            if (notifType == null || notifType.equals("")) {
                MTErrorHandler.reportError(TAG, "Could not get notif_type for content=" + fullContent);
            } else if (notifType.equals(TYPE_EMR_SCHEDULE)) {
                fireSnoozeEmrScheduleAlarm(fullContent, title, intentNotifId, snoozeTimeMillis);
                // Integer division gives the snooze length in whole days: two days gives suffix
                // "2", and the 15-minute default gives "0".
                Utils.setGATrackerOnNotifShown("notif_emr_sch_snooze_" + (snoozeTimeMillis/Utils.oneDayIntervalInMillis));
            } else if (notifType.equals(TYPE_SCHEDULER)) {
                fireSnoozeMedicationReminderAlarm(briefContent, fullContent, title, notificationId, snoozeTimeMillis);
                Utils.setGATrackerOnNotifShown("notif_med_snooze");
            }
        }
    }

    private void fireSnoozeMedicationReminderAlarm(String briefContent, String fullContent, String title, Integer notificationId, Long snoozeTimeMillis) {
        // A null from the preference lookup is taken as tone on.
        Boolean toneSettings = MTKeyValuePreferences.getSettingPreferenceBoolean(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, "alert_tone");
        if (toneSettings == null) {
            toneSettings = true;
        }
        Notification notif = FireAlertsService.getNotification(this, briefContent, fullContent, title, notificationId, toneSettings);
        Intent notificationIntent = new Intent(this, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notif);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TYPE, "med_snooze");
        // The request code is the notification id, and FLAG_UPDATE_CURRENT is set, so snoozing the
        // same id again reuses one PendingIntent with new extras, and the new alarm replaces the
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Long alarmTime = System.currentTimeMillis() + snoozeTimeMillis;
        // API levels above M use setExactAndAllowWhileIdle so the alarm also fires in idle mode.
        // KitKat up to M uses setExact, and older levels use the inexact set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    private void fireSnoozeEmrScheduleAlarm(String fullContent, String title, Integer notificationId, Long snoozeTimeMillis) {
        PendingIntent pendingIntent = FireAlertsService.getEmrSchPendingIntent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, notificationId, fullContent, title, true);
        // A zero delay falls back to one day (Utils.oneDayIntervalInMillis).
        if (snoozeTimeMillis == null || snoozeTimeMillis == 0) {
            snoozeTimeMillis = Utils.oneDayIntervalInMillis;
        }
        Long alarmTime = System.currentTimeMillis() + snoozeTimeMillis;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }
}
