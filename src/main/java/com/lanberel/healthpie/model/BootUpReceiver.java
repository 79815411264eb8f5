/*
 * Schedules the app's two background alarms: an exact alarm that broadcasts to FireAlertReceiver,
 * and a daily repeating alarm that asks DownloadDataReceiver for all data. On boot, onReceive
 * schedules both. checkAndFireUserLoggedinAlarms re-creates either one only for a registered user,
 * and only when its PendingIntent lookup finds nothing. Each alarm is identified by its target
 * class and request code (0 for alerts, 1 for daily), so the check methods must build intents that
 * match the ones the fire methods register, or the lookup will never find them.
 */
package com.lanberel.healthpie.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootUpReceiver extends BroadcastReceiver {
    private static final String TAG = "MTBOOTUPRECEIVER";
    @Override
    public void onReceive(Context context, Intent intent) {
        // In debug notification mode a visible test notification is posted before the alarms are
        // scheduled.
        if (MTConstants.MT_NOTIFICATION_DEBUG) testBootupNotification();
        startRepeateAlarmsForLoggedInUsers();
    }

    public static void startRepeateAlarmsForLoggedInUsers(){
        fireAlertServiceRepeatAlarm();
        fireDailyAlarm();
    }

    /**
     * Does nothing for a user not registered on this phone; otherwise each alarm found missing is
     * set again and reported as an error.
     */
    public static void checkAndFireUserLoggedinAlarms(){
        if(MTSettings.isUserAlreadyRegisteredOnThisPhone()){
            if(!isFireAlertServiceAlarmSet()){
                fireAlertServiceRepeatAlarm();
                MTErrorHandler.reportError(TAG, "alert service alarm was not set. Setting up again");
            }
            if(!isFireDailyAlarmSet()){
                fireDailyAlarm();
                MTErrorHandler.reportError(TAG, "daily alarm was not set. Setting up again");
            }
        }
    }

    public static boolean isFireAlertServiceAlarmSet(){
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        Intent currentIntent = new Intent(context, FireAlertReceiver.class);
        // Looks up a PendingIntent matching the one fireAlertServiceRepeatAlarm registers
        // (FireAlertReceiver target, request code 0); a non-null result is taken to mean the alarm
        // is set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, currentIntent, 536870912);
        return pendingIntent != null;
    }
    public static void fireAlertServiceRepeatAlarm(){
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent currentIntent = new Intent(context, FireAlertReceiver.class);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and AlarmManager replaces an alarm
        // with the same PendingIntent, so calling this again moves the alarm rather than adding a
        // second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Long startupTime = System.currentTimeMillis() + (120*1000);
        // Minutes become milliseconds, e.g. 15 minutes gives 15*60*1000 = 900000 ms; the 60L and
        // 1000L keep the multiplication in long arithmetic.
        Long firstTime = MTConstants.MT_FIRE_NEXT_ALERTS_DURATION_IN_MINS * 60L * 1000L;
        if(MTConstants.MT_NOTIFICATION_DEBUG)firstTime = 30*1000L; //Fire after 30 secs
        // the alarm time is absolute, so the delay is counted from now
        Long triggerTime = System.currentTimeMillis() + firstTime;
        // From API 24 setExactAndAllowWhileIdle lets the alarm fire while the device idles; API 19
        // through 23 use setExact because plain set may be deferred from API 19 on; older versions
        // use set, which is exact there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            m.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }else{
            m.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    public static boolean isFireDailyAlarmSet(){
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        Intent currentIntent = new Intent(context, DownloadDataReceiver.class);
        currentIntent.putExtra(DownloadDataReceiver.WHICH_DATA_STRING, DownloadDataReceiver.ALL_DATA);
        // PendingIntent matching ignores extras, so this lookup depends on the
        // DownloadDataReceiver target and the request code 1 that fireDailyAlarm uses.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, currentIntent, 536870912);
        return pendingIntent != null;
    }
    public static void fireDailyAlarm(){
        Log.e(TAG, "Setting up daily alarm");
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent currentIntent = new Intent(context, DownloadDataReceiver.class);
        currentIntent.putExtra(DownloadDataReceiver.WHICH_DATA_STRING, DownloadDataReceiver.ALL_DATA);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first run is one hour from now (3600000 ms), then every 24 hours (86400000 ms);
        // MT_DEBUG moves the first run to 15 seconds from now.
        Long startupTime = System.currentTimeMillis() + 3600000L;
        Long intervalTime = 86400000L;

        if(MTConstants.MT_DEBUG) {
            startupTime = System.currentTimeMillis() + 15000L;
        }
        // setRepeating is inexact from API 19 on, so the system may shift each daily run.
        m.setRepeating(AlarmManager.RTC_WAKEUP, startupTime, intervalTime, pendingIntent);
    }

    private void fireDownloadScheduleAlarm(){
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent currentIntent = new Intent(context, DownloadDataReceiver.class);
        currentIntent.putExtra(DownloadDataReceiver.WHICH_DATA_STRING, DownloadDataReceiver.SCHEDULER_DATA);
        // Request code 0 is shared with the alert alarm, but the target class differs
        // (DownloadDataReceiver), so the two PendingIntents do not match each other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Long startupTime = System.currentTimeMillis() + 3600000L; //start after exactly an hour
        Long intervalTime;
        if(MTSettings.isGCMTokenSentToServer()) {
            // The interval depends on whether the push token has reached the server; hours become
            // milliseconds, e.g. 6 hours gives 6*60*60*1000 = 21600000 ms.
            intervalTime = (long) (MTConstants.MT_DOWNLOAD_SCHEDULE_DURATION_WITH_GCM_IN_HOURS * 60 * 60 * 1000);
        }else{
            intervalTime = (long) (MTConstants.MT_DOWNLOAD_SCHEDULE_DURATION_WITHOUT_GCM_IN_HOURS * 60 * 60 * 1000);
        }

        m.setRepeating(AlarmManager.RTC_WAKEUP, startupTime, intervalTime, pendingIntent);

    }

    private void testBootupNotification(){
        Context context  = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;

        String title = "Bootup";
        String actionText = "Bootup";
        String longText = "";
        // The same id is passed to notify, so a later call with it replaces this notification
        // instead of adding another.
        int notificationMessageType = 1234235434;


        Notification n = FireAlertsService.getNotification(context, title, actionText, longText, notificationMessageType,
                true);
        Utils.createNotifChannel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), title, actionText).notify(notificationMessageType, n);
    }

}
