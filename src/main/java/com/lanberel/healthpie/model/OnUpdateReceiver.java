/*
 * Runs upgrade steps when the broadcast arrives: it reads the version code, applies the upgrade
 * configs, then saves the version as last opened. Any exception is reported, not thrown.
 */
package com.lanberel.healthpie.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanberel.healthpie.commonComponents.MTBaseActivity;

public class OnUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "MTONUPDATERECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            MTAppLiveSingleton.getAppVersionCode();
            MTBaseActivity.setUpgradeConfigs();
            MTSettings.saveLastOpenedAppVersionCode();
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Upgrade failed", e);
        }

    }
}
