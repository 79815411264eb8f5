/*
 * Fetches profile data from "/usr/gprof" with a blocking request on the JobIntentService worker
 * thread, then sends a local broadcast with a status flag. The flag is -1 when offline, 0 when the
 * request or response fails while connected, and 1 when the response is saved. Listeners get the
 * broadcast only after the request has returned.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;

import org.json.JSONObject;

public class ProfilesDownloadIntentService extends JobIntentService {

    private final String TAG = "MTPROFILEINTENTSERVICE";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ProfilesDownloadIntentService.class, 25, intent);
    }

    protected void onHandleWork(Intent intent) {
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        // -1 stays as the result when there is no connection at the start.
        Integer status_flag = -1;
        if (new ConnectivityModel(context).isConnected()) {
            status_flag = 1;
            MTVolleySingleton mtVolleySingleton = MTVolleySingleton.getInstance();
            Bundle extraParams = new Bundle();
            mtVolleySingleton.getRequestQueue();
            String url = MTAppLiveSingleton.MT_BASE_URL + "/usr/gprof";
            JSONObject response = mtVolleySingleton.submitBlockingJSONObjectRequest(context, url, Request.Priority.HIGH,"records_images_upload",
                    true, extraParams);
            Log.e(TAG, "response is " + response);
            if (response == null) {
                ConnectivityModel connectivityModel = new ConnectivityModel(context);
                // Connectivity is checked again so a dropped connection (-1) can be told apart
                // from a server failure (0).
                if (!connectivityModel.isConnected()) {
                    status_flag = -1;
                } else {
                    status_flag = 0;
                }
            } else {
                try {
                    // A missing "ok" key throws and lands in the catch with status 0. When "ok" is
                    // present, the update check below runs whether or not it equals "1".
                    if (response.getString("ok").equals("1")) {
                        MTProfiles.saveWebJsonResponse(response);
                    } else {
                        MTErrorHandler.reportError(TAG, "Got Ok=0 response=" + response + "; extra_params=" + extraParams);
                        status_flag = 0;
                    }
                    Utils.checkForGcmUpdateInWebResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    MTErrorHandler.reportError(TAG, "unable to parse Ok response in web meta data request=" + response +
                            "; extra_params=" + extraParams, e);
                    status_flag = 0;
                }
            }
        }
        MTLocalBroadcast mtLocalBroadcast = new MTLocalBroadcast(context);
        // Listeners read status_flag from this broadcast; the bundle stays empty.
        mtLocalBroadcast.broadcastIntentWithState("com.lanberel.healthpie.broadcast.profilesmetadata", status_flag, new Bundle());
    }
}
