/*
 * Handles a reminder notification's "missed" action on a background work queue. It cancels the
 * notification, marks the matching expanded schedules as missed in the database, and queues a
 * "missed_dose" action for each one. enqueueWork is the entry point, and onHandleWork runs later
 * with the same intent. The intent's extras decide whether one schedule or all of the
 * notification's schedules are marked.
 */
package com.lanberel.healthpie.model;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class NotificationActionMissIS extends JobIntentService {
    private final String TAG = "MTNOTIFACTIONMISSIS";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String EXPANDED_SCHEDULE_ID = "expanded_schedule_id";

    public static void enqueueWork(Context context, Intent intent) {
        // Job id 7 tags this service's work for JobIntentService.
        enqueueWork(context, NotificationActionMissIS.class, 7, intent);
    }

    protected void onHandleWork(Intent intent) {
        Integer notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        // A missing extra reads as 0, so an intent without a positive notification id does
        // nothing, not even marking.
        if (notificationId > 0) {
            NotificationManager notificationManager = (NotificationManager) MTAppLiveSingleton.MTAPPLICATION_CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            markMedicineMissed(notificationId, intent.getLongExtra(EXPANDED_SCHEDULE_ID, 0L));
            Utils.setGATrackerOnNotifShown("notif_miss");
        }
    }

    // A row of the reminders screen marks only its own dose; the notification's button marks all of its doses.
    private void markMedicineMissed(Integer notificationId, long expandedScheduleId) {
        // A positive schedule id, such as 42, selects just that row. 0, the default when the extra
        // is absent, falls back to every row linked to the notification id.
        List<ExpandedSchedule> expandedSchedules = expandedScheduleId > 0
                ? Collections.singletonList(ExpandedScheduleDbProxy.getExpandedSchedulesForId(expandedScheduleId))
                : ExpandedScheduleDbProxy.getExpSchListForNotifIntentId(notificationId);
        if (expandedSchedules != null) {
            for(ExpandedSchedule expandedSchedule : expandedSchedules) {
                String esid = "" + expandedSchedule.getId();
                expandedSchedule.setMissed(true);
                ExpandedScheduleDbProxy.insertOrReplace(expandedSchedule);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("missed", true);
                    // The queued action is tied to the scheduler activity's pause event.
                    Integer[] actionEventPoints = new Integer[] { MTAppLiveSingleton.ACTION_EVENTS.ON_SCHEDULER_ACTIVITY_PAUSE };
                    MTAppLiveSingleton.ActionQueue.addActionToQueue("missed_dose", esid, jsonObject, 0, true, true, actionEventPoints);
                } catch (Exception e) {
                    e.printStackTrace();
                    MTErrorHandler.reportError(TAG, "Unable to add missed=true to missed json for putting in actionqueue", e);
                }
            }
        }
    }
}
