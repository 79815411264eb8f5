// Stand-in for Google Analytics v4 (not served): keeps the hits it is sent in memory and sends them nowhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/** Keeps the last hits, each with the current screen name, and logs them at VERBOSE level. */
public class Tracker {
    private static final String TAG = "GAv4";
    private static final int MAX_HITS = 100;

    private final GoogleAnalytics mAnalytics;
    private final LinkedList<Map<String, String>> mHits = new LinkedList<Map<String, String>>();
    private String mScreenName;

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        if (mScreenName != null) hit.put("&cd", mScreenName);
        hit.putAll(params);
        mHits.add(hit);
        if (mHits.size() > MAX_HITS) mHits.removeFirst();
        if (mAnalytics.getLogLevel() <= Logger.LogLevel.VERBOSE)
            Log.v(TAG, (mAnalytics.isDryRun() ? "Dry run hit: " : "Hit kept, not sent: ") + hit);
    }
}
