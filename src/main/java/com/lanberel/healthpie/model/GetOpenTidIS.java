package com.lanberel.healthpie.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Asks the server for an open tid with the install referrer and time, stores it, and schedules a
 * token resend five minutes later.
 */
public class GetOpenTidIS extends MTBaseHttpRequestIS {
    protected final String TAG = "MTGETOPENTIDIS";

    public static final String UID_STRING = "uid";
    public static final String DOB_STRING = "dob";
    public static final String INSTALLED_AT = "installed_at";

    public GetOpenTidIS() {
        super("GetOpenTidIS");
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GetOpenTidIS.class, 43, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Cleared at the start and set at the end, so it reads as over only after a run has
        // finished.
        MTSettings.unsetOpenTidIsOver(); // this will be called as this is manually called by am

        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL + "/open/open");

        Bundle extraParams = new Bundle();
        String referer = MTSettings.getAppInstallReferrer();
        if (referer != null && !referer.equals("")) {
            extraParams.putString("referrer", referer);
        } else {
            extraParams.putString("referrer", "");
        }
        extraParams.putString(INSTALLED_AT, MTSettings.getAppInstallTime());

        intent.putExtra("extra_param", extraParams);
        super.onHandleWork(intent);

        if (responseBundle == null) {
            responseBundle = new Bundle();
        }

        String responseRsp;
        if (responseBundle.size() > 0 && response_status == 1) {
            responseRsp = responseBundle.getString("response_rsp", null);
            try {
                JSONObject responseJson = new JSONObject(responseRsp);
                // set tid as gcm token server id. this will allow polling for gcm to succeed
                // although its not actual uid, date of birth meta data
                // had to be reused. Saved here just its support any other piggy backing if
                // required
                MTSettings.saveGCMTokenServerId(responseJson.getString("tid"), false);

                // Since phone is opened and tid is copied and we would have copied that tid,
                // that was created, send gcm token harvest again. It might have failed.
                // With open tid, the earlier failures will be too ignored.
                Intent innerIntent = new Intent(this, GcmRegistrationIS.class);
                // Makes the registration service resend the existing token instead of fetching a
                // new one.
                innerIntent.putExtra("fire_from_open_tid", true);
                // Request code 0 with update-current means a repeated open replaces any pending
                // resend rather than adding one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                        JobIntentServiceReceiver.getIntent(this, innerIntent), PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) this.getSystemService(this.ALARM_SERVICE);
                // 300000 ms is 5 minutes from now.
                Long targetTime = System.currentTimeMillis() + 300000;
                // Newer devices need the idle-allowing form so the alarm fires in doze; older ones
                // fall back to exact, then inexact alarms.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);

                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
                }

            } catch (Exception e) {
                MTErrorHandler.reportError(TAG, "Error reading tid. resp=" + responseRsp);
            }
        }
        // Set even when the request or parsing failed.
        MTSettings.setOpenTidIsOver();
    }
}
