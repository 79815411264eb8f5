/*
 * Downloads the user's settings: it points the inherited HTTP request at /usr/gsett, and on
 * response_status 1 hands the response_rsp JSON to MTSettings for saving. A settingdownloadaction
 * local broadcast carrying response_status ends every run, whether or not anything was saved.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SettingsDownloadIS extends MTBaseHttpRequestIS {

    protected final String TAG = "SETTINGSDOWNLOADIS";

    public SettingsDownloadIS() {
        super(SettingsDownloadIS.class.getSimpleName());
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SettingsDownloadIS.class, 39, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.v(TAG, "Starting download");
        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL + "/usr/gsett");
        super.onHandleWork(intent);

        // Keeps the size check below from failing when no bundle was left behind; an empty bundle
        // skips saving but still reaches the broadcast.
        if (responseBundle == null) responseBundle = new Bundle();

        if (responseBundle.size() > 0) {
            if (response_status == 1) {
                String responseJsonString = responseBundle.getString("response_rsp", null);
                MTSettings.saveWebJsonResponse(responseJsonString);
            }
        }

        new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.settingdownloadaction", response_status, new Bundle());
    }

}
