// Stand-in for Google Analytics v4 (not served): makes trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/** Singleton that hands out trackers and holds the log level and dry-run flag. */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private int mLogLevel = Logger.LogLevel.WARNING;
    private boolean mDryRun;
    private final Logger mLogger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            mLogLevel = level;
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /** Hits are never sent by this stand-in, so dry run only shows in the log. */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    /** The configuration resource is not read: a stand-in tracker needs no tracking id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    int getLogLevel() {
        return mLogLevel;
    }

    boolean isDryRun() {
        return mDryRun;
    }
}
