/*
 * Base activity that, on each creation, applies the user's preferred app language to the
 * resources. It then runs one-off upgrade work when the app version differs from the one last
 * opened, and finally records the current version as last opened. Each step sits in its own try
 * block, so a failure is reported and the later steps still run. The upgrade steps are static so
 * they can run without an activity. They read the last-opened version code, which is why the save
 * must come after them.
 */
package com.lanberel.healthpie.commonComponents;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.lanberel.healthpie.model.BootUpReceiver;
import com.lanberel.healthpie.model.GetOpenTidIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.MeddbNameDbProxy;
import com.lanberel.healthpie.model.MeddbNameListDownloadIS;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsMetaDownloadIS;
import com.lanberel.healthpie.scheduler.SchedulerActivity;

import java.util.HashMap;
import java.util.Locale;

public class MTBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting up locale for app
        try {
            // Only these three preference codes map to a locale; any other value is reported and
            // the system language is kept.
            HashMap<String, String> prefLangToLocale = new HashMap<String, String>() {{
                put("hin", "hi");
                put("eng", "en");
                put("kan", "kn");
            }};
            String prefLang = MTSettings.getAppPreferredLanguage(this);
            if (prefLangToLocale.containsKey(prefLang)) {
                Configuration config = getBaseContext().getResources().getConfiguration();
                Locale locale = new Locale(prefLangToLocale.get(prefLang));
                // Setting the JVM default as well makes later locale-sensitive formatting follow
                // the chosen language.
                Locale.setDefault(locale);
                config.locale = locale;
                // setLocale is only called above Jelly Bean; older releases rely on the public
                // locale field set just before.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    config.setLocale(locale);
                }
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            } else {
                MTErrorHandler.reportError("MTBASEACTIVITY", "No locale defined for language=" + prefLang);
            }
        } catch (Exception e) {
            MTErrorHandler.reportError("MTBASEACTIVITY", "unable to set locale", e);
        }

        if (MTConstants.MT_DEBUG) {
            // Reported on every open while debug is enabled
            MTErrorHandler.reportError("MTBASEACTIVITY", "Debug set to true in a release version");
        }

        // Update Configs if app VersionCode/Calling version has been upgraded
        try {
            // Must run before saveLastOpenedAppVersionCode, since saving first would make both
            // codes equal and skip every upgrade.
            setUpgradeConfigs();
        } catch (Exception e) {
            MTErrorHandler.reportError("MTBASEACTIVITY", "upgrade config failed", e);
        }

        // Saving version code of last app open
        try {
            MTSettings.saveLastOpenedAppVersionCode();
        } catch (Exception e) {
            MTErrorHandler.reportError("MTBASEACTIVITY", "save last opened time failed", e);
        }
    }

    public static void setUpgradeConfigs() {
        int calledVersionCode = MTAppLiveSingleton.getAppVersionCode();
        int lastVersionCode = MTSettings.getLastOpenedAppVersionCode();
        // Nothing runs when the last-opened code is 11 or less or equals the current code.
        // Example: last 15, current 21 removes the dkey entries and restarts the name download,
        // then runs the common and database tasks for a registered user. It skips the 4.0 setup
        // because 15 is above 13.
        if(lastVersionCode > 11 && calledVersionCode!=lastVersionCode) {
            // Special upgrades if version upgraded
            if(calledVersionCode >=21 && lastVersionCode <=20){
                // Remove dkey entries and download meddb names again
                removeDkeyEntriesForRefill();
                Utils.startMeddbNameListDownloadIS();
            }
            if(MTSettings.isUserAlreadyRegisteredOnThisPhone()){
                commonUpgradeTaskIfUserLoggedIn();
                if(calledVersionCode >=20 && lastVersionCode <=16){
                    dbUpgradeTaskIfUserLoggedIn();
                }
            }
            if(calledVersionCode >=20 && lastVersionCode <=13){
                setupUpdateToVersion4dot0ForOpenNLoggedUsers();
            }
        }
    }

    public static void removeDkeyEntriesForRefill(){
        // Removes all dkey entries
        MeddbNameDbProxy.deleteAllMeddbNameForType("dkey");
    }

    public static void setupUpdateToVersion4dot0ForOpenNLoggedUsers(){
        // Default settings are saved before the background work is queued, using the application
        // context since these methods are static.
        MTSettings.SettingsColumn.saveDefaultSettingsForOpenNLoggedUsers();

        Intent myDoctorListIS = new Intent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, GetOpenTidIS.class);
        GetOpenTidIS.enqueueWork(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, myDoctorListIS);
    }

    /**
     * Clears saved download times and downloaded flags for charts, records, schedules and medicine
     * names so the following downloads run again.
     */
    public static void dbUpgradeTaskIfUserLoggedIn(){
        // Removing saved chart download times so charts are downloaded again
        MTCharts.removeAllSavedVitalChartForUidDownloadTime();

        // Schedule Updates
        MTSettings.removeLastRecordsMetaDownloadTime();
        MTSettings.removeLastScheduleMetaDownloadTime();

        // Setting the other DB items to be downloaded for loggedin user
        MTSettings.saveMeddbDiseaseKeywordLastSvrId("0");

        // Vitals force download
        MTSettings.setForceDownloadVitalsAfterUpgrade();

        // Refresh schedule data
        SchedulerActivity.refreshScheduleData(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);

        Intent vitalChartsIntent = new Intent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, VitalChartsMetaDownloadIS.class);
        VitalChartsMetaDownloadIS.enqueueWork(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, vitalChartsIntent);

        // Meds upgrade
        for(String meddbName : MeddbNameListDownloadIS.MEDDB_NAME_LIST){
            // Forcing meds download again
            MTSettings.unsetMeddbNameListFullyDownloaded(meddbName);
        }
        // Started after every name in the list has been marked not fully downloaded.
        Utils.startMeddbNameListDownloadIS();
    }

    public static void commonUpgradeTaskIfUserLoggedIn(){
        BootUpReceiver.startRepeateAlarmsForLoggedInUsers();
    }
}
