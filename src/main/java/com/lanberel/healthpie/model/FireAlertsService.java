/*
 * Sets exact alarms for upcoming medicine doses and for EMR schedule reminders, and each alarm
 * delivers a prebuilt notification through NotificationReceiver. onHandleWork loads today's
 * expanded schedule entries between the current HHmm time and the end of a look-ahead window. It
 * groups them by profile, time and absolute-time label into one notification each, cancels alarms
 * that earlier runs stored on those entries, sets new ones and writes the notification id back to
 * every grouped entry. When breakfast time lies inside the same window, EMR reminders for today
 * are grouped by type and set to fire at breakfast time. The static builders chain: a pending
 * intent wraps a notification, and the notification carries its own snooze, miss and dismiss
 * action intents. While a run on this instance is active, another call stops at once.
 */
package com.lanberel.healthpie.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.charts.VaccChartActivity;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;
import com.lanberel.healthpie.scheduler.NotificationReceiver;
import com.lanberel.healthpie.scheduler.SchedulerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FireAlertsService extends JobIntentService {

    /**
     * Tag for both the verbose log and the error reports below.
     */
    private String TAG = "MTFIREALERTSSERVICE";
    /**
     * Set true once a run passes the busy check, and set false again on the disabled-alerts return
     * and after the main work, including after caught errors.
     */
    private Boolean runInProgress = false;

    //sync
    private synchronized Boolean getRunInProgress() {
        // Both accessors lock on the service instance, so each read and write of the flag sees the
        // latest value across threads.
        return runInProgress;
    }
    private synchronized void setRunInProgress(Boolean runInProgress) {
        this.runInProgress = runInProgress;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires every enqueue for one service class to use the same job id,
        // here 51.
        enqueueWork(context, FireAlertsService.class, 51, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Counts every alarm set, dose and EMR alike, for the log line at the end.
        int totalAlertsGenerated = 0;
        // The singleton's application context is used for preferences, alarms and every
        // PendingIntent built below.
        Context ctx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;

        // A busy run leaves the flag alone, because the run already in progress clears it when it
        // finishes.
        if(getRunInProgress() == true)
        {
            stopSelf();
            return;
        }

        setRunInProgress(true);

        try{
            // A missing preference (null) means alerts are on; only an explicit false ends the
            // run, after clearing the flag so later runs are not blocked.
            Boolean alertNotification = MTKeyValuePreferences.getSettingPreferenceBoolean(ctx, "alert_notification");
            if(alertNotification == null) alertNotification = true;
            if(alertNotification == false)
            {
                setRunInProgress(false);
                stopSelf();
                return;
            }

            // The tone setting also defaults to on, and it is passed to every dose notification
            // and its channel.
            Boolean alertTone = MTKeyValuePreferences.getSettingPreferenceBoolean(ctx, "alert_tone");
            if(alertTone == null) alertTone = true;

            Long nowTimeInMillis = System.currentTimeMillis();
            // Times become plain HHmm integers in the same scale as when_time, for example 09:05
            // gives "0905" and then 905, so the window bounds compare numerically.
            String currentTime = Utils.getDateFromTimeStampInMillis(nowTimeInMillis, "HHmm");
            String todayDate = Utils.getDateFromTimeStampInMillis(nowTimeInMillis, "yyyy-MM-dd");
            Integer nowTimeAsInt = Utils.getStringtoInteger(currentTime);

            if(MTConstants.MT_NOTIFICATION_DEBUG)
            {
                // Debug mode starts the window at midnight so every dose of the day is picked up.
                nowTimeAsInt = 0;
            }

            // end of the look-ahead window, duration given in minutes
            Long futureTimeInMillis = nowTimeInMillis + MTConstants.MT_FIRE_NEXT_ALERTS_DURATION_IN_MINS * 60000L;

            String futureTime = Utils.getDateFromTimeStampInMillis(futureTimeInMillis, "HHmm");
            // For example, if now is 2350 and the window ends at 00:20, futureTimeAsInt is 20,
            // which is less than 2350, so it is raised to 2400.
            Integer futureTimeAsInt = Utils.getStringtoInteger(futureTime);
            // A window that runs past midnight ends at midnight (the query is for today's doses).
            if(futureTimeAsInt < nowTimeAsInt) futureTimeAsInt = 2400;

            if(MTConstants.MT_NOTIFICATION_DEBUG)
            {
                // Debug mode stretches the window to the end of the day.
                futureTimeAsInt = 2359;
            }

            // Returns today's expanded schedule entries whose time lies between the two HHmm
            // bounds.
            List<ExpandedSchedule> expSchList = ExpandedScheduleDbProxy.getExpSchListForTodayDuration(nowTimeAsInt, futureTimeAsInt);

            // One grouping key maps to the joined dose lines, the notification id taken from the
            // first entry, and the ids of all entries sharing that notification.
            HashMap<String, String> keyToDesc = new HashMap<>();
            HashMap<String, Integer> keyToNotifId = new HashMap<>();
            HashMap<String, List<Long>> keyToAlertIds = new HashMap<>();
            // Used as a set: an old id stored on several entries is cancelled only once.
            HashMap<Integer, Boolean> notifIntentIds = new HashMap<>();

            //go through the list and group by when
            for (ExpandedSchedule expSch : expSchList)
            {
                Long alertIdForExpSch = expSch.getId();
                Integer whenTime = expSch.getWhen_time();
                String absWhen = expSch.getAbs_when();
                Integer notifIntentId = expSch.getNotif_intent_id();
                // The ids stored by earlier runs are collected, also for doses skipped below, so
                // their alarms can be cancelled before the new ones are set.
                if(notifIntentId.intValue() > 0) notifIntentIds.put(notifIntentId, true);

                ScheduleItem schItem = ScheduleItemDbProxy.getScheduleItemsForId(expSch.getSchedule_item_id());
                // Entries whose schedule item or record opts out of alerts, or whose record is
                // missing, get no new alarm and keep their stored id.
                if(schItem.getNo_alerts()) continue;
                Record record = RecordDbProxy.getRecordForId(schItem.getRecord_id());
                if(record == null) continue;
                if(record.getNo_alerts_on_app()) continue;
                String profName = MTProfiles.getUidToFirstName("" + record.getUid());

                String scheduleDate = "";
                if(schItem.getDate() != null && !schItem.getDate().equals(""))
                {
                    scheduleDate = Utils.convertDateTimeFormat(schItem.getDate(), "yyyy-MM-dd", "dd MMM, yyyy");
                }
                String alertDesc = MTSchedules.getAlertDesc(schItem.getSchedule_name(), schItem.getQuantity(), schItem.getFood_condition(), schItem.getNote(), schItem.getSchedule_type(), scheduleDate);
                // The key joins first name, when_time and abs_when with colons, e.g. "P:800:X"; it
                // is split on ':' later, so none of the three parts may contain a colon.
                String key = profName+":"+whenTime+":"+absWhen;


                if(keyToDesc.containsKey(key))
                {
                    // Later doses with the same key add a line to the body, while the notification
                    // id stays the one taken from the first entry.
                    alertDesc = keyToDesc.get(key) + "\n" + alertDesc;

                    List<Long> alertIdsList = keyToAlertIds.get(key);
                    alertIdsList.add(alertIdForExpSch);
                    keyToAlertIds.put(key, alertIdsList);
                }
                else
                {
                    // The first entry's database id, cut to int, becomes the notification id, the
                    // alarm's request code and, on API 26+, the channel id.
                    keyToNotifId.put(key, alertIdForExpSch.intValue());
                    List<Long> alertIdsList = new ArrayList<>();
                    alertIdsList.add(alertIdForExpSch);
                    keyToAlertIds.put(key, alertIdsList);
                }

                keyToDesc.put(key, alertDesc);
            }

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            //cancel all older pending intents
            for(Integer oldNotifId : notifIntentIds.keySet())
            {
                // With FLAG_NO_CREATE this returns only a pending intent already registered for
                // this request code, and null otherwise; intent matching ignores extras, so the
                // empty texts still match.
                PendingIntent pI = getExistingPendingIntent(ctx, oldNotifId, alertTone);
                if (pI != null) {
                    alarmManager.cancel(pI);
                }
            }

            //create notifications
            Iterator<String> keyIterator = keyToDesc.keySet().iterator();
            while (keyIterator.hasNext())
            {
                String key = keyIterator.next();
                // Parts come back in key order: profile name, HHmm time, absolute-time label.
                String[] parts = key.trim().split(":");
                String profName = parts[0];
                String whenTime = parts[1];
                String absWhen = parts[2];
                String alertBody = keyToDesc.get(key);
                // The first line of the content is the display form of the absolute-time label
                // plus " Dose:".
                String title = MTSchedules.getAbsTimeToDisplayAbsTime(absWhen)+" Dose:\n";
                String fullNotifContent = title + alertBody;

                while(whenTime.length() < 4) whenTime = "0" + whenTime;

                // After zero-padding, 800 becomes "0800", so the parsed string is today's date
                // followed by "080000", that is 08:00:00 today.
                Long schAlarmTime = Utils.getTimeInMillisFromDateTime(todayDate+" " + whenTime +"00", "yyyy-MM-dd HHmmss");
                if(MTConstants.MT_NOTIFICATION_DEBUG)
                {
                    // Debug mode fires two seconds from now instead of at the dose time.
                    schAlarmTime = System.currentTimeMillis() + 2000L;
                }

                int notifId = keyToNotifId.get(key);

                // FLAG_UPDATE_CURRENT replaces the extras of an intent already registered with
                // this id, so a rerun refreshes its content; the full content is passed as both
                // short and long text, and the profile name as title.
                PendingIntent pendingIntent = getPendingIntent(ctx, notifId, fullNotifContent, fullNotifContent, profName, alertTone);

                // The check is strictly above M, so from API 24 the alarm also fires in idle mode;
                // API 19 to 23 use setExact, and older versions the inexact set.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, schAlarmTime, pendingIntent);
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, schAlarmTime, pendingIntent);
                }
                else
                {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, schAlarmTime, pendingIntent);
                }

                //set notifid for the expsch's
                List<Long> alertIdsForThisNotif = keyToAlertIds.get(key);
                for(Long eSchId : alertIdsForThisNotif)
                {
                    // Each entry is reloaded by id and then written back with the new notification
                    // id.
                    ExpandedSchedule expSch = ExpandedScheduleDbProxy.getExpandedSchedulesForId(eSchId);
                    expSch.setNotif_intent_id(notifId);
                    ExpandedScheduleDbProxy.insertOrReplace(expSch);
                }

                totalAlertsGenerated++;
            }

            //set the emrSch into Notifications using breakfast time
            String bfTime = MTSettings.getBreakFastTime().replaceAll(":","");
            Integer bfTimeAsInt = Utils.getStringtoInteger(bfTime);

            Boolean notifEngEmrSchON = MTSettings.getEngNotifSetting("vacc");

            /*******************************************************
             *******************************************************
             *              EMR SCH NOTIFICATIONS
             *******************************************************
             *******************************************************
             */
            if(notifEngEmrSchON && bfTimeAsInt != null && nowTimeAsInt!= null && futureTimeAsInt !=null &&
                    (nowTimeAsInt <= bfTimeAsInt && bfTimeAsInt <= futureTimeAsInt))
            {
                // EMR reminders are set only by a run whose window contains breakfast time, e.g.
                // now 800, end 830 and breakfast 830 passes. Errors here are reported on their
                // own, so dose alarms already set stay in place.
                try {
                    // The date is used as a yyyyMMdd number for the reminder query.
                    String curDate = Utils.getDateFromTimeStampInMillis(nowTimeInMillis, "yyyyMMdd");
                    List<EmrSchedule> emrSchList = EmrScheduleDbProxy.getReminderForDate(Utils.getStringToLong(curDate));
                    // Nesting is type, then uid, then entry id; a repeated entry id overwrites its
                    // earlier copy.
                    HashMap<String, HashMap<Long, HashMap<Long, EmrSchedule>>> schTypeToUidToEmrSchMap = new HashMap<>();

                    for(EmrSchedule emrSch : emrSchList)
                    {
                        String type = emrSch.getType();
                        Long uid = emrSch.getUid();
                        Long eid = emrSch.getId();

                        HashMap<Long, HashMap<Long, EmrSchedule>> uidToEmrSchMap;
                        HashMap<Long, EmrSchedule> edIdToEmrSchMap;

                        // Inner maps are fetched or created, then put back, so an entry's first
                        // appearance builds both levels.
                        if(schTypeToUidToEmrSchMap.containsKey(type))
                        {
                            uidToEmrSchMap = schTypeToUidToEmrSchMap.get(type);
                        }
                        else
                        {
                            uidToEmrSchMap = new HashMap<>();
                        }

                        if(uidToEmrSchMap.containsKey(uid))
                        {
                            edIdToEmrSchMap = uidToEmrSchMap.get(uid);
                        }
                        else
                        {
                            edIdToEmrSchMap = new HashMap<>();
                        }

                        edIdToEmrSchMap.put(eid, emrSch);
                        uidToEmrSchMap.put(uid, edIdToEmrSchMap);
                        schTypeToUidToEmrSchMap.put(type, uidToEmrSchMap);
                    }

                    // One id per type, counting up from this value; which type gets which id
                    // follows HashMap iteration order.
                    int eSchNotifId = 1073741723; //begin with a large fixed number & increment

                    for(String type: schTypeToUidToEmrSchMap.keySet())
                    {
                        HashMap<Long, HashMap<Long, EmrSchedule>> uidToEmrSchMap = schTypeToUidToEmrSchMap.get(type);

                        //create an alert message
                        String alertBody = "";
                        Iterator<Long> uidIterator = uidToEmrSchMap.keySet().iterator();

                        while(uidIterator.hasNext())
                        {
                            Long uid = uidIterator.next();
                            HashMap<Long, EmrSchedule> edIdToEmrSchMap = uidToEmrSchMap.get(uid);
                            if(edIdToEmrSchMap.size() > 0)
                            {
                                // Each uid with entries adds a "For <display name>" header,
                                // followed by one line per reminder.
                                alertBody = alertBody + "For "+ MTProfiles.getUidToDisplayName(""+uid) +"\n";
                            }
                            for(Long edId : edIdToEmrSchMap.keySet())
                            {
                                EmrSchedule emrSch = edIdToEmrSchMap.get(edId);

                                Long dueDate = emrSch.getDue_date();
                                Long adviseDate = emrSch.getAdvised_date();
                                String name = emrSch.getName();

                                String date = Utils.convertDateTimeFormat(""+dueDate, "yyyyMMdd", "dd MMM, yyyy");
                                // A positive advised date replaces the due date; both are stored
                                // as yyyyMMdd and shown as "dd MMM, yyyy".
                                if(adviseDate > 0)
                                {
                                    date = Utils.convertDateTimeFormat(""+adviseDate, "yyyyMMdd", "dd MMM, yyyy");
                                }
                                alertBody = alertBody + name + " - due on "+date+"\n";
                            }
                        }

                        if(!alertBody.equals(""))
                        {
                            String title = MTEmrSchedules.getEmrSchTypeToName(type) + " Reminder";
                            String fullNotifContent = alertBody;
                            // Passing false tags the broadcast as "emr_sch" rather than the snooze
                            // type.
                            PendingIntent pI = getEmrSchPendingIntent(ctx, eSchNotifId, fullNotifContent, title, false);

                            // The reminder fires at breakfast time today: bfTime such as "0830"
                            // followed by "00" seconds.
                            Long schAlarmTime = Utils.getTimeInMillisFromDateTime(todayDate+" " + bfTime +"00", "yyyy-MM-dd HHmmss");
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                            {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, schAlarmTime, pI);
                            }
                            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, schAlarmTime, pI);
                            }
                            else
                            {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, schAlarmTime, pI);
                            }

                            totalAlertsGenerated++;
                        }
                        // The id advances for every type, including one whose body turns out
                        // empty.
                        eSchNotifId++; // increment the emrSchNotif id
                    }

                } catch (Exception ex){
                    MTErrorHandler.reportError(TAG, "Could not create alerts for emr schedules.", ex);
                }
            }

        } catch (Exception ex)
        {
            // Any other failure is reported here, and the flag is still cleared below.
            MTErrorHandler.reportError(TAG, "Error starting firealertservice", ex);
        }

        Log.v(TAG, "########################### Total alerts generated = " + totalAlertsGenerated);
        setRunInProgress(false);
        stopSelf();
    }

    public static PendingIntent getExistingPendingIntent(Context ctx, Integer notifId, Boolean alertTone) {
        // Empty texts are enough because matching ignores extras, but the call still builds a
        // notification and registers its channel.
        return getPendingIntent(ctx, notifId, "", "", "", PendingIntent.FLAG_NO_CREATE, alertTone);
    }

    public static PendingIntent getPendingIntent(Context ctx, Integer notifId, String subtext, String bigText, String title, Boolean alertTone) {
        // Creates the pending intent, or updates the one already registered for this id.
        return getPendingIntent(ctx, notifId, subtext, bigText, title, PendingIntent.FLAG_UPDATE_CURRENT, alertTone);
    }

    /**
     * The built Notification travels in the broadcast's extras with type "med", so the receiver
     * can post it at alarm time under notifId.
     */
    public static PendingIntent getPendingIntent(Context ctx, Integer notifId, String subtext, String bigText, String title, int flags, Boolean alertTone) {
        Notification notif = getNotification(ctx, subtext, bigText, title, notifId, alertTone);
        Intent notificationIntent = new Intent(ctx, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, notifId);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notif);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TYPE, "med");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, notifId, notificationIntent, flags);

        return pendingIntent;
    }

    public static Notification getNotification(Context ctx, String subtext, String bigText, String title, Integer notifId, Boolean alertTone) {
        // Snooze re-alerts after 900000 ms (15 minutes) with type "scheduler", reusing notifId as
        // its own request code.
        PendingIntent actionSnooze = getActionSnoozePendingIntent(ctx, notifId, subtext, bigText, title, "scheduler", 900000L, notifId);
        PendingIntent actionMiss = getActionMissPendingIntent(ctx, notifId);
        PendingIntent actionDismiss = getActionDismissPendingIntent(ctx, notifId);

        // The channel id is the notification id, so on API 26+ every notification has its own
        // channel, created before the build.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, String.valueOf(notifId));
        setChannelSound(ctx, String.valueOf(notifId), alertTone);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(R.drawable.ic_square_logo_no_bg);
        JSONObject notifData = null;

        try {
            notifData = new JSONObject();
            notifData.put("notifid", notifId);
        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        // Tapping opens SchedulerActivity with the command "shownotif" and JSON {"notifid": id};
        // CLEAR_TOP plus SINGLE_TOP reuses an instance that is already running.
        Intent notifIntent = new Intent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, SchedulerActivity.class);
        notifIntent.putExtra("action_command", "shownotif");
        notifIntent.putExtra("data_for_action", notifData.toString());
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id is the request code, so each notification opens its own doses.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, notifId,
                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        // The builder sound applies below API 26; from API 26 the channel's sound governs.
        if(alertTone == true) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.bell_original_button));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setContentText(subtext);
            // The taken action is wired to the dismiss intent, followed by snooze and miss, all
            // without icons.
            notificationBuilder.addAction(0, ctx.getResources().getString(R.string.takenText), actionDismiss);
            notificationBuilder.addAction(0, ctx.getResources().getString(R.string.snoozeText), actionSnooze);
            notificationBuilder.addAction(0, ctx.getResources().getString(R.string.missText), actionMiss);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        } else {
            notificationBuilder.setContentText(bigText);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        } else {
            notification = notificationBuilder.getNotification();
        }

        return notification;
    }

    /** From API 26 the notification's channel plays its sound: the bell when the tone is on, else none. */
    static void setChannelSound(Context ctx, String channelId, Boolean alertTone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If a channel with this id already exists, Android keeps its original sound, so a
            // later change to the tone setting does not reach that channel.
            NotificationChannel channel = new NotificationChannel(channelId, "lanbeRel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(alertTone ? Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.bell_original_button) : null,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static PendingIntent getEmrSchPendingIntent(Context ctx, Integer notifId, String bigText, String title, boolean isSnoozeIntent) {

        // EMR notifications always pass tone on, whatever the alert_tone setting is.
        Notification notif = getEmrSchNotification(ctx, bigText, title, notifId, true);
        Intent notificationIntent = new Intent(ctx, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, notifId);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notif);
        // The type extra tells the receiver whether this is a first reminder or a snoozed one.
        if(isSnoozeIntent)
        {
            notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TYPE, "emr_sch_snooze");
        }
        else
        {
            notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_TYPE, "emr_sch");
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static Notification getEmrSchNotification(Context ctx, String bigText, String title, Integer notifId, Boolean alertTone) {
        // Each build takes a fresh request code for each of the two snoozes, one day and one week,
        // so they don't replace each other's intents.
        PendingIntent actionSnoozeDay = getActionSnoozePendingIntent(ctx, notifId, bigText, bigText, title, "emr_schedule", Utils.oneDayIntervalInMillis, MTSettings.consumeEmrScheduleSnoozeNotifId());
        PendingIntent actionSnoozeWeek = getActionSnoozePendingIntent(ctx, notifId, bigText, bigText, title, "emr_schedule", Utils.oneWeekIntervalInMillis, MTSettings.consumeEmrScheduleSnoozeNotifId());
        PendingIntent actionDismiss = getActionDismissPendingIntent(ctx, notifId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, String.valueOf(notifId));
        setChannelSound(ctx, String.valueOf(notifId), alertTone);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(R.drawable.ic_square_logo_no_bg);

        // Tapping opens the vaccination chart, with no extras.
        Intent notifIntent = new Intent(ctx, VaccChartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, notifId,
                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        if(alertTone == true) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.bell_original_button));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setContentText(bigText);
            // Dismiss has only an icon; the snooze actions are labeled "Day" and "Week".
            notificationBuilder.addAction( R.drawable.ic_action_delete_light, "", actionDismiss);
            notificationBuilder.addAction(R.drawable.ic_action_snooze_light, "Day", actionSnoozeDay);
            notificationBuilder.addAction(R.drawable.ic_action_snooze_light, "Week", actionSnoozeWeek);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        } else {
            notificationBuilder.setContentText(bigText);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        } else {
            notification = notificationBuilder.getNotification();
        }

        return notification;
    }

    public static PendingIntent getActionSnoozePendingIntent(Context ctx, Integer notifId, String subText, String bigText, String title, String notifType, Long snoozeTimeMills, int intentNotifId)
    {
        // The action service intent is wrapped by JobIntentServiceReceiver.getIntent and sent as a
        // broadcast; snooze_time_mills is the delay in milliseconds.
        Intent notif = new Intent(ctx, NotificationActionSnoozeIS.class );
        notif.putExtra("notification_id", notifId);
        notif.putExtra("brief_content", subText);
        notif.putExtra("full_content", bigText);
        notif.putExtra("title", title);
        notif.putExtra("notif_type", notifType);
        notif.putExtra("snooze_time_mills", snoozeTimeMills);
        notif.putExtra("intent_notif_id", intentNotifId);
        // Miss and dismiss use notifId as their request code; snooze uses the id of the alert it
        // re-posts, so the day and week snoozes of an EMR reminder stay distinct PendingIntents.
        PendingIntent pendingSnoozeIntent = PendingIntent.getBroadcast(ctx, intentNotifId, JobIntentServiceReceiver.getIntent(ctx, notif), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingSnoozeIntent;
    }

    public static PendingIntent getActionMissPendingIntent(Context ctx, Integer notifId)
    {
        // Miss carries only the notification id and shares notifId as its request code with
        // dismiss.
        Intent notif = new Intent(ctx, NotificationActionMissIS.class );
        notif.putExtra("notification_id", notifId);

        PendingIntent pendingMissIntent = PendingIntent.getBroadcast(ctx, notifId, JobIntentServiceReceiver.getIntent(ctx, notif), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingMissIntent;
    }

    public static PendingIntent getActionDismissPendingIntent(Context ctx, Integer notifId)
    {
        Intent notif = new Intent(ctx, NotificationActionDismissIS.class );
        notif.putExtra("notification_id", notifId);

        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(ctx, notifId, JobIntentServiceReceiver.getIntent(ctx ,notif), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingDismissIntent;
    }
}
