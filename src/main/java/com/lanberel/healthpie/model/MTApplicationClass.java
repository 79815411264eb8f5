/*
 * Application subclass that prepares shared state when the process starts. It fills the localized
 * record-type names and their lookup maps, hands the application context to MTAppLiveSingleton,
 * installs a crash handler, opens the greenDAO session, makes sure a device id exists and
 * registers the bootstrap icon fonts. Other code reaches the database through getDaoSession and
 * analytics through getDefaultTracker, which creates its tracker lazily.
 */
package com.lanberel.healthpie.model;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.greenadogen.DaoMaster;
import com.lanberel.healthpie.model.greenadogen.DaoSession;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class MTApplicationClass extends Application{
    private static final String TAG = "MTAPPLICATIONCLASS";
    /**
     * Written by other code; read by the crash handler to record which screen was in view.
     */
    public static String currentActivityNameInView;

    // tracker for google analytics
    private Tracker mTracker;

    // greendoa session stuff
    public DaoSession daoSession;

    private int uncaughtExceptionCount = 0;

    /**
     * Both maps are keyed or valued by translated strings, so they must be rebuilt after a
     * language change or lookups by display name stop matching. The "all" name maps to the empty
     * type in one direction but has no entry in the reverse map. The LinkedHashMap keeps the type
     * order prs, ls, bills, vacc, growth, images.
     */
    public void populateConstantStringForLanguage() { // call this when ever language is changed
        MTRecords.RECORD_PRS_DISPLAY_NAME = this.getString(R.string.record_prs_name);
        MTRecords.RECORD_LS_DISPLAY_NAME = this.getString(R.string.record_inv_name);
        MTRecords.RECORD_BILL_DISPLAY_NAME = this.getString(R.string.record_bills_name);
        MTRecords.RECORD_IMM_DISPLAY_NAME = this.getString(R.string.record_imm_name);
        MTRecords.RECORD_GROWTH_DISPLAY_NAME = this.getString(R.string.record_growth_name);
        MTRecords.RECORD_IMAGES_DISPLAY_NAME = this.getString(R.string.record_others_name);
        MTRecords.RECORD_ALL_DISPLAY_NAME = this.getString(R.string.record_all_name);

        MTRecords.recordDisplayNameToType = new HashMap<String, String>(){{
            put(MTRecords.RECORD_PRS_DISPLAY_NAME, "prs");
            put(MTRecords.RECORD_LS_DISPLAY_NAME, "ls");
            put(MTRecords.RECORD_BILL_DISPLAY_NAME, "bills");
            put(MTRecords.RECORD_IMM_DISPLAY_NAME, "vacc");
            put(MTRecords.RECORD_GROWTH_DISPLAY_NAME, "growth");
            put(MTRecords.RECORD_IMAGES_DISPLAY_NAME, "images");
            put(MTRecords.RECORD_ALL_DISPLAY_NAME, "");
        }};

        MTRecords.recTypeToDisplayName = new LinkedHashMap<String,String>(){{
            put("prs", MTRecords.RECORD_PRS_DISPLAY_NAME);
            put("ls", MTRecords.RECORD_LS_DISPLAY_NAME);
            put("bills", MTRecords.RECORD_BILL_DISPLAY_NAME);
            put("vacc", MTRecords.RECORD_IMM_DISPLAY_NAME);
            put("growth", MTRecords.RECORD_GROWTH_DISPLAY_NAME);
            put("images", MTRecords.RECORD_IMAGES_DISPLAY_NAME);
        }};
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate; it only reads this application's string resources.
        populateConstantStringForLanguage();
        super.onCreate();

        MTAppLiveSingleton.setApplicationContext(getApplicationContext());
        setupUncaughtExceptionHandler();
        setupDatabase();
        MTSettings.generateNSaveRandomDeviceIdIfNotExists();// called here so the device id exists before anything else is requested by the app

        // initializing bootstrap icon sets.
        TypefaceProvider.registerDefaultIconSets();
    }

    private void setupDatabase() {
        //gets writeable database
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "com-lanberel-healthpie-try.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
    }

    public DaoSession getDaoSession(){
        return daoSession;
    }


    private void setupUncaughtExceptionHandler(){
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable thrwbl) {
                handleUncaughtException(thread, thrwbl);
            }
        });
    }

    /**
     * Saves the screen in view and how long it had run since
     * MTNavDrawerActivity.activityStartUpTime, reports the crash, then ends the process with exit
     * code 1.
     */
    private void handleUncaughtException(Thread thread, Throwable thrwbl) {
        MTSettings.saveLastBirthCrashedActivity(currentActivityNameInView, SystemClock.uptimeMillis() - MTNavDrawerActivity.activityStartUpTime);
        uncaughtExceptionCount += 1;
        // Errors are not Exceptions, so they get wrapped before reporting
        Exception reported = thrwbl instanceof Exception ? (Exception) thrwbl : new Exception(thrwbl);
        MTErrorHandler.reportError(TAG, "uncaught expception count="+uncaughtExceptionCount+"; exception="+thrwbl.toString()+"\n\n", reported);
        System.exit(1);
        if(uncaughtExceptionCount>5){
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /**
     * Gets the default (and only) tracker for the app.
     */
    synchronized public Tracker getDefaultTracker(){
        // Returns null when Google Play services are not available, so callers must handle a null
        // tracker.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS){
            return null; // gaurante that analytics will work only if play services is installed
        }
        // Created once and reused; if creation throws, mTracker stays null and the next call tries
        // again.
        if(mTracker==null){
            try {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                analytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);
                // Dry run when MT_DEBUG is set, so analytics hits are built but not sent.
                analytics.setDryRun(MTConstants.MT_DEBUG);
                mTracker = analytics.newTracker(R.xml.mt_app_ga_tracker);
            } catch (Exception e){
                MTErrorHandler.reportError(TAG, "Could not start google analytics tracker", e);
            }
        }
        return mTracker;
    }

}
