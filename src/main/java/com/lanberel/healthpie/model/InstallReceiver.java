/*
 * Handles the Play Store install-referrer broadcast after the campaign tracking superclass has
 * seen it. For the INSTALL_REFERRER action it makes sure a random device id exists and records the
 * install time and the raw referrer. It then pulls the mt_scn, mt_act and mt_dta values out of the
 * referrer and saves them as the screen, action command and action data to open on login. Finally
 * it queues a mark-install action that runs always and calls Utils.clearActionQueueAlways.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.json.JSONObject;

public class InstallReceiver extends CampaignTrackingReceiver {
    private static final String TAG = "MTINSTALLRECEIVER";
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.e(TAG,"got into install campaign");
        String action = intent.getAction();

        //save the referrer
        if(action!=null && (TextUtils.equals(action,"com.android.vending.INSTALL_REFERRER"))){
            MTSettings.generateNSaveRandomDeviceIdIfNotExists();
            MTSettings.saveAppInstallTime();
            try {
                // Defaults to empty, so a broadcast without a referrer saves an empty string and
                // the loop below matches no key.
                String referrerString = "";

                if (intent.hasExtra("referrer")) {
                    referrerString = intent.getStringExtra("referrer");
                }

                Log.e(TAG,"referrer="+referrerString);

                MTSettings.saveAppInstallReferrer(referrerString);

                // Pairs are split on '&' and each prefix is seven characters long, so
                // "mt_scn=Home&mt_act=open" saves Home as the screen and open as the command.
                // Values are stored as they appear, with no URL decoding here, and a repeated key
                // leaves its last value saved.
                String[] keyValueDecoded = referrerString.split("&");

                for (int i = 0; i < keyValueDecoded.length; i++) {
                    if (keyValueDecoded[i].startsWith("mt_scn=")) {
                        String activityName = keyValueDecoded[i].substring(7);
                        MTSettings.saveActivityOpenOnLogin(activityName);
                        Log.e(TAG,"start with activity="+activityName);
                    }

                    if (keyValueDecoded[i].startsWith("mt_act=")) {
                        String actionName = keyValueDecoded[i].substring(7);
                        MTSettings.saveActivityOpenOnLoginActionCmd(actionName);
                        Log.e(TAG,"start with act="+actionName);
                    }

                    if (keyValueDecoded[i].startsWith("mt_dta=")) {
                        String actionData = keyValueDecoded[i].substring(7);
                        MTSettings.saveActivityOpenOnLoginDataForAction(actionData);
                        Log.e(TAG,"start with dta="+actionData);
                    }
                }
            }catch (Exception e){
                MTErrorHandler.reportError(TAG,"unable to process referrer on install",e);
            }
            // the install is marked on the server with the referrer, device id and install time
            MTAppLiveSingleton.ActionQueue.addActionToQueue(MTAppLiveSingleton.ACTION_NAMES.MARK_APP_INSTALL, "", new JSONObject(), -1, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
            Utils.clearActionQueueAlways();
        }
    }
}
