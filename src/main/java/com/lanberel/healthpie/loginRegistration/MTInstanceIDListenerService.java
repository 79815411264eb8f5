/*
 * When the instance token is refreshed, clears the stored sent-to-server flag and then queues
 * GcmRegistrationIS work, so the flag is already cleared when that work is queued.
 */
package com.lanberel.healthpie.loginRegistration;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.lanberel.healthpie.model.GcmRegistrationIS;
import com.lanberel.healthpie.model.MTSettings;

public class MTInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "MTINSTANCEIDLS";

    @Override
    public void onTokenRefresh() {
        MTSettings.unsetGCMTokenSentToServer();
        Intent intent = new Intent(this, GcmRegistrationIS.class);
        GcmRegistrationIS.enqueueWork(this, intent);
    }
}
