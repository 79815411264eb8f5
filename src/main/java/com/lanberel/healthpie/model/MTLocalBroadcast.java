/*
 * Sends in-process broadcasts through LocalBroadcastManager, each carrying a request status code
 * and a log bundle. One instance holds the manager obtained from the given context.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MTLocalBroadcast {

    private final String TAG = "MTLOCALBROADCAST";

    private LocalBroadcastManager mBroadcaster;

    public MTLocalBroadcast(Context context)
    {
        mBroadcaster =  LocalBroadcastManager.getInstance(context);
    }

    public void broadcastIntentWithState(String aAction, int aStatus, Bundle aLogMap) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(aAction);
        // Receivers read these under "request_status" and "request_log". The intent also carries
        // CATEGORY_DEFAULT, so a receiver's filter must list that category to match.
        broadcastIntent.putExtra("request_status", aStatus);
        broadcastIntent.putExtra("request_log", aLogMap);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mBroadcaster.sendBroadcast(broadcastIntent);
    }
}
