/*
 * Background job (job id 27) that posts the user's consent to the server's /usr/consent endpoint
 * through the base HTTP service, with an empty extra_param bundle. On a non-empty response with
 * status 1 it records the consent in MTSettings, then broadcasts the response status with an empty
 * bundle whether or not that succeeded.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ConsentAgreeIS extends MTBaseHttpRequestIS {
    protected final String TAG = "MTCONSENTAGREEIS";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ConsentAgreeIS.class, 27, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL+"/usr/consent");
        Bundle bundleExtraParam = new Bundle();
        intent.putExtra("extra_param", bundleExtraParam);
        super.onHandleWork(intent); //send http request

        if(responseBundle == null)responseBundle = new Bundle();
        if(responseBundle.size() > 0 && response_status == 1) {
            MTSettings.setB2BRecordsConsentAgree(true);
        }

        Bundle sendBundle = new Bundle();

        MTLocalBroadcast localBroadcast = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
        localBroadcast.broadcastIntentWithState("com.lanberel.healthpie.broadcast.userrecordsconsent",response_status, sendBundle);
    }
}
