/*
 * Obtains a GCM registration token through InstanceID, saves it, and enqueues GcmTokenSendIS to
 * send it to the server. Runs stop once the retry count passes 3; when fired from the open-tid
 * alarm with a token already stored, it only queues a resend. Both success and failure end with a
 * local broadcast of the token update.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.iid.InstanceID;
import com.lanberel.healthpie.R;

public class GcmRegistrationIS extends JobIntentService {

    private static final String TAG = "GCMREGISTRATIONIS";
    /**
     * GetOpenTidIS sets this extra on the intent its alarm fires.
     */
    public static final String FIRE_FROM_OPEN_TID = "fire_from_open_tid";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmRegistrationIS.class, 19, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Failures raise the count and a saved token resets it, so counts 0 to 3 may try and a
        // count of 4 blocks every run, broadcast included.
        if (MTSettings.getGcmRetryCount() > 3) {
            return;
        }

        boolean fireFromOpenTid = intent.getBooleanExtra(FIRE_FROM_OPEN_TID, false);
        Context currentContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        // Marking the token unsent keeps it pending until GcmTokenSendIS gets an ok reply and
        // marks it sent.
        if (fireFromOpenTid && MTSettings.getGCMToken() != null ) {
            // token already generated
            MTSettings.unsetGCMTokenSentToServer();

            Intent gcmTokenUpdate = new Intent(currentContext, GcmTokenSendIS.class);
            GcmTokenSendIS.enqueueWork(currentContext, gcmTokenUpdate);
            return;
        }
        String token = null;

        try {
            // TAG is a static constant string, so every instance shares this lock and token
            // fetches in the process run one at a time.
            synchronized (TAG) {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                InstanceID instanceID = InstanceID.getInstance(this);
                token = instanceID.getToken(getString(R.string.gcm_senderid),
                        "GCM", null);
                Log.i(TAG, "GCM Registration Token received");

                // A null or empty token saves nothing, leaves the retry count as it is and sends
                // nothing.
                if (token != null && !token.equals("")) {
                    MTSettings.unsetGCMTokenSentToServer();
                    MTSettings.saveGCMToken(token);
                    MTSettings.resetGcmRetryCount();

                    Intent gcmTokenUpdate = new Intent(getApplicationContext(), GcmTokenSendIS.class);
                    GcmTokenSendIS.enqueueWork(currentContext, gcmTokenUpdate);
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Known transient errors are not reported, but every failure still counts toward the
            // retry limit.
            if (message == null || !(message.contains("TIMEOUT") ||
                    message.contains("SERVICE_NOT_AVAILABLE") ||
                    message.contains("MISSING_INSTANCEID_SERVICE") ||
                    message.contains("PHONE_REGISTRATION_ERROR")
            )) {
                MTErrorHandler.reportError(TAG, "Failed to complete token refresh", e);
            }
            MTSettings.unsetGCMTokenSentToServer();
            MTSettings.incrGcmRetryCount();
        }
        // State 0 is broadcast after success or failure alike.
        Bundle actionData = new Bundle();
        MTLocalBroadcast localBroadcast = new MTLocalBroadcast(currentContext);
        localBroadcast.broadcastIntentWithState(
                "com.lanberel.healthpie.broadcast.gcmtokenupdatetoserver", 0, actionData);
    }
}
