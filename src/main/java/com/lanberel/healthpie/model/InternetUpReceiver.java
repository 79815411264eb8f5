/*
 * Runs the work held for a returning connection when connectivity changes, the device is connected
 * and net-up syncing is enabled. It queues actions tagged RUN_ON_NETUP, record image uploads, a
 * GCM data download and engagement notification clearing, then records the net-up time and
 * rechecks logged-in alarms.
 */
package com.lanberel.healthpie.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InternetUpReceiver extends BroadcastReceiver {
    private final String TAG = "MTNETUPRECEIVER";
    /**
     * Taken from the singleton when the receiver is created, so the context passed to onReceive is
     * not used.
     */
    private Context appContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Internet change receiver up");

        ConnectivityModel conMgr = new ConnectivityModel(appContext);
        if(conMgr.isConnected() && MTSettings.isNetUpDataBeSynced()) {
            Log.v(TAG, "Starting net up pending tasks");

            Intent networkOnIntent;
            networkOnIntent = new Intent(appContext, ClearActionQueueIS.class);
            networkOnIntent.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_NETUP);
            ClearActionQueueIS.enqueueWork(appContext, networkOnIntent);

            networkOnIntent = new Intent(appContext, RecordImagesUploadIntentService.class);
            RecordImagesUploadIntentService.enqueueWork(appContext, networkOnIntent);

            final Boolean withinAuto = Utils.isUserUpTime();

            // A null from Utils.isUserUpTime counts as allowed, so the GCM download is skipped
            // only when it returns false.
            if(MTSettings.isGCMBeSynced() && (withinAuto == null || withinAuto == true)) {
                DownloadDataReceiver.downloadGCMData();
            }

            Utils.startEnggNotifClearIS();

            MTSettings.setLastNetUpTime();

            BootUpReceiver.checkAndFireUserLoggedinAlarms();
        }
    }
}
