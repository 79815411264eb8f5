/*
 * Records every reported error in the log, in a local error table subject to per-tag caps, and as
 * a queued "sw_internal_errors" action, then schedules an alarm that starts ClearActionQueueIS.
 * One overload takes just a message; the other adds the exception's stack trace and its root
 * cause. A lifetime counter keyed by grouping tag plus info string rises on every report, even
 * when nothing is stored.
 */
package com.lanberel.healthpie.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lanberel.healthpie.model.greenadogen.SWErrorLog;

import java.util.HashMap;

import org.json.JSONObject;

public class MTErrorHandler {
    /*
    reportError is being used in 2 formats-1. with just string message 2.with message and throwable
     */

    public static class ERR_TAGS {
        public static final String INFOURL_PARSE_ERROR = "infourl_parse_error";
        public static final String IADURL_PARSE_ERROR = "iadurl_parse_error";

        /**
         * These are lifetime caps per grouping tag; any tag not listed uses
         * MTConstants.MT_LOG_PER_TAG.
         */
        public static HashMap<String, Integer> MAX_ERR_CNT =  new HashMap<String, Integer>() {
            {
                put(INFOURL_PARSE_ERROR, 10);
                put(IADURL_PARSE_ERROR, 10);
            }
        };
    }

    public static int getMaxLifeTimeErrCount(String errTag){
        int ret = MTConstants.MT_LOG_PER_TAG;
        if (ERR_TAGS.MAX_ERR_CNT.containsKey(errTag)){
            ret = ERR_TAGS.MAX_ERR_CNT.get(errTag);
        }
        return ret;
    }

    public static void reportError(String logTag, String message){
        // The log tag doubles as the grouping tag and the info string is empty, so the lifetime
        // counter is keyed by the log tag alone.
        reportError(logTag, logTag, "", message);
    }

    public static void reportError(String logTag, String errorTagForGrouping, String errorTagInfo, String message){
        String debugMessage = message + " User: " + MTAppLiveSingleton.getMTUsername() + " tid: " + MTAppLiveSingleton.getTid();
        Log.e(logTag, errorTagForGrouping + ":" + debugMessage);
        addToDb(logTag, errorTagForGrouping + ":" + debugMessage, errorTagForGrouping, errorTagInfo);
        MTAppLiveSingleton.ActionQueue.addActionToQueue("sw_internal_errors", "", new JSONObject(), -1, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
        sendSwErrorAlarm();
    }

    public static void reportError(String logTag, String message, Exception e){
        reportError(logTag, logTag, "" ,message, e);
    }

    public static void reportError(String logTag, String errorTagForGrouping, String errorTagInfo, String message, Exception e){

        Throwable cause = e;
        // The loop walks down to the deepest cause, and stops if an exception names itself as its
        // cause.
        while (cause.getCause() != null && cause != cause.getCause()) {
            cause = cause.getCause();
            // go down until we get the original cause
        }

        String debugMessage = message + " User: " + MTAppLiveSingleton.getMTUsername() + " tid: " + MTAppLiveSingleton.getTid();
        String stackTrace = "\n";
        for (StackTraceElement element : e.getStackTrace()) {
            stackTrace += element.toString() + "\n";
        }
        debugMessage += "\n\nPrint Stack : " + e.getMessage() + stackTrace;

        // The "Caused By" section is added only when the root cause differs from the reported
        // exception.
        if (cause != null && cause != e) {
            stackTrace = "\n";
            for (StackTraceElement element : cause.getStackTrace()) {
                stackTrace += element.toString() + "\n";
            }
            debugMessage += "\n\nCaused By: " + cause.getMessage() + stackTrace;
        }
        Log.e(logTag, errorTagForGrouping + ":" + debugMessage);
        addToDb(logTag, errorTagForGrouping + ":" + debugMessage, errorTagForGrouping, errorTagInfo);
        MTAppLiveSingleton.ActionQueue.addActionToQueue("sw_internal_errors", "", new JSONObject(), -1, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
        sendSwErrorAlarm();
    }

    /**
     * A row is stored only when both of two counts are within their caps: rows already stored for
     * logName, and lifetime reports for the grouping-plus-info key. With a cap of 10, a count of
     * 10 still passes.
     */
    private static void addToDb(String logName, String debugMessage, String errorTagForGrouping, String errorTagInfo) {
        //errorTagForGrouping might be different from logName which is used for storing
        Long logCount = SWErrorLogDbProxy.getLogCountForTag(logName);
        int logCountForGroupAllErrors = MTSettings.getLifeTimeErrorReportCount(errorTagForGrouping + errorTagInfo);
        if (logCount <= MTConstants.MT_LOG_PER_TAG && logCountForGroupAllErrors <= getMaxLifeTimeErrCount(errorTagForGrouping)) {
            SWErrorLogDbProxy.insertOrReplace(new SWErrorLog(null, logName, Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS"), debugMessage, false, ""));
        }
        // The counter rises even when the row was skipped, so a group that passes its cap stays
        // over it.
        MTSettings.incrLifeTimeErrorReportCount(errorTagForGrouping + errorTagInfo);
    }

    private static void sendSwErrorAlarm() {
        Context cntx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;

        Intent intent1 = new Intent(cntx, ClearActionQueueIS.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes matching intents share one PendingIntent,
        // and AlarmManager replaces any alarm set with the same PendingIntent.
        PendingIntent pintentProfiles = PendingIntent.getBroadcast(cntx, 0, JobIntentServiceReceiver.getIntent(cntx, intent1), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am1 = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        //30 minutes from now
        Long timeDiff = (System.currentTimeMillis() + 1800000L);

        if (MTConstants.MT_DEBUG) {
            //20 seconds from now
            timeDiff = (System.currentTimeMillis() + 20000L);
        }
        // Versions above M fire even in idle mode. KitKat through M use setExact, since plain set
        // is inexact from KitKat onward, and older versions use plain set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            am1.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeDiff, pintentProfiles);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am1.setExact(AlarmManager.RTC_WAKEUP, timeDiff, pintentProfiles);
        } else {
            am1.set(AlarmManager.RTC_WAKEUP, timeDiff, pintentProfiles);
        }
    }
}
