/*
 * Alarm target that turns a which_data extra into download work: "all" enqueues GcmPollingIS
 * without forcing a download, "schedule" does nothing here, and any other value is ignored.
 * downloadSchedulerData enqueues ScheduleDownloadIS separately, and only for a user registered on
 * this phone.
 */
package com.lanberel.healthpie.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownloadDataReceiver extends BroadcastReceiver {
    private static final String TAG = "DOWNLOADRECEIVER";
    public static final String WHICH_DATA_STRING = "which_data";
    public static final String SCHEDULER_DATA = "schedule";
    public static final String ALL_DATA = "all";

    @Override
    public void onReceive(Context context, Intent intent) {
        String which_data =  intent.getStringExtra(WHICH_DATA_STRING);
        Log.e(TAG, "Download data - "+ which_data);
        // A switch on a String compares with equals, so the extra must match the constants
        // exactly.
        switch (which_data){
            case SCHEDULER_DATA:
                // schedule data is not downloaded from here
                break;
            case ALL_DATA:
                downloadGCMData();
                break;
            default:

        }
    }

    public static void downloadSchedulerData() {
        if(MTSettings.isUserAlreadyRegisteredOnThisPhone()) {
            Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
            Intent registerIntent = new Intent(context, ScheduleDownloadIS.class);
            ScheduleDownloadIS.enqueueWork(context, registerIntent);
        }
    }
    public static void downloadGCMData(boolean forceDownload){
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        Intent registerIntent = new Intent(context, GcmPollingIS.class);
        // force_download is read by GcmPollingIS; the no-argument form, used for the daily alarm,
        // passes false.
        registerIntent.putExtra("force_download", forceDownload);
        GcmPollingIS.enqueueWork(context, registerIntent);
    }
    public static void downloadGCMData(){
        downloadGCMData(false);
    }
}
