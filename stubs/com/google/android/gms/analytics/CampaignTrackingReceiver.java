// Stand-in for Google Analytics v4 (not served): the install referrer receiver, which keeps nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Base for install referrer receivers; there is no campaign tracking to feed, so the referrer is dropped. */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
