package com.lanberel.healthpie.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Enqueues FireAlertsService to fire the next set of alerts and schedules the repeating alarm again.
 */
public class FireAlertReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v( "FIREALERTRECEIVER", "Fire next set of alerts.");

        // Work is handed to a JobIntentService because onReceive must return quickly.
        Intent service = new Intent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, FireAlertsService.class);
        FireAlertsService.enqueueWork(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, service);

        // The repeating alarm is set again each time it fires, which keeps the chain of alerts
        // going.
        BootUpReceiver.fireAlertServiceRepeatAlarm();
    }
}
