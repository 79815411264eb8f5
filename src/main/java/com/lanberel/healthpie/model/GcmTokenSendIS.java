/*
 * Sends the stored GCM token to the server's /gcm/tinit endpoint with a blocking Volley request.
 * It sends only when the device is connected, a tid exists or the user is already registered on
 * this phone, and a token is stored. An ok value of "1" marks the token as sent and resets the
 * URL's fail count; other replies raise that count.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;

import org.json.JSONObject;

public class GcmTokenSendIS extends JobIntentService {

    /**
     * Set again at the start of each run.
     */
    private Context currentContext;

    private static final String TAG = "GCMTOKENSENDIS";

    public GcmTokenSendIS() {}

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmTokenSendIS.class, 28, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        currentContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        String token = MTSettings.getGCMToken();
        String tid = MTAppLiveSingleton.getTid();
        boolean canSend = (tid != null && !tid.equals("")) || (MTSettings.isUserAlreadyRegisteredOnThisPhone());
        if (!new ConnectivityModel(currentContext).isConnected()
                || !canSend || token == null || token.equals("")) {
            return;
        }

        Bundle extraParams = new Bundle();
        JSONObject response;
        int ok = 0;
        extraParams.putString("token", token);
        MTVolleySingleton mtVolleySingleton = MTVolleySingleton.getInstance();
        String MT_URL = MTAppLiveSingleton.MT_BASE_URL + "/gcm/tinit";
        // Blocking is acceptable because JobIntentService runs onHandleWork on a background
        // thread.
        response = mtVolleySingleton.submitBlockingJSONObjectRequest(
                currentContext, MT_URL, Request.Priority.HIGH, "records_images_upload",
                false, extraParams);

        Log.e(TAG, "response is " + response);

        // A null response sets ok to -1 when the network has dropped and 0 otherwise; neither
        // changes any setting.
        if (response == null) {
            boolean isNetworkAvailable = new ConnectivityModel(currentContext).isConnected();
            if (!isNetworkAvailable) {
                ok = -1;
            } else {
                ok = 0;
            }
        } else {
            try {
                if (response.getString("ok").equals("1")) {
                    MTSettings.setGCMTokenSentToServer();
                    ok = 1;
                } else {
                    MTSettings.incrURLFailCount(MT_URL);
                    // The fail count is cleared only after an ok reply, so it adds up across runs:
                    // the first ok=0 reply makes it 1 and is not reported, the second makes it 2
                    // and is.
                    if (MTSettings.getURLFailCount(MT_URL) > 1
                            ) {
                        MTErrorHandler.reportError(TAG, "Got Ok=0 response=" +
                                response + "; extra_params=" + extraParams);
                    }
                    ok = 0;
                }
            } catch (Exception e) {
                // An unreadable reply, such as one without "ok", is always reported and does not
                // raise the fail count.
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "unable to parse Ok response in web meta data request. response=" +
                                response + "; extra_params=" + extraParams, e);
                ok = 0;
            }
        }

        if (ok == 1) {
            MTSettings.saveURLFailCount(MT_URL, 0);
        }
    }
}
