/*
 * Runs the launch splash. It asks for storage and, unless location was refused before, location
 * and network-state permissions, then queues background jobs on a worker thread and waits a
 * minimum time before choosing the next screen. A progress bar is driven by one thread per step,
 * each advancing the shared progressStatus counter one unit per sleep, while markTaskFinished
 * jumps the counter to the step's end once that step's work is done. First-time users get a
 * connectivity check and a country lookup, and registered users get a batch of upload and download
 * jobs. The next screen is language selection, login/registration, login or initialisation, chosen
 * from the saved language, the registration state and the profile count.
 */
package com.lanberel.healthpie.loginRegistration;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanberel.healthpie.AppLanguageSelectionActivity;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.model.BootUpReceiver;
import com.lanberel.healthpie.model.ClearActionQueueIS;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.GcmCacheDbProxy;
import com.lanberel.healthpie.model.GcmRegistrationIS;
import com.lanberel.healthpie.model.GcmTokenSendIS;
import com.lanberel.healthpie.model.GetOpenTidIS;
import com.lanberel.healthpie.model.LocationModel;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.ProfilesDownloadIntentService;
import com.lanberel.healthpie.model.RecordImagesUploadIntentService;
import com.lanberel.healthpie.model.SettingsUploadIS;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsMetaDownloadIS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SplashScreenActivity extends MTBaseActivity {

    private Context currentContext;

    private static final String TAG = "MTSPLASHACTIVITY";
    /**
     * Both are filled only on the first-open path of initialiseViews; on the registered path they
     * are passed on as false and null.
     */
    private boolean isInternetConnected = false;
    private String countryCode = null;

    /**
     * The worker thread sleeps for this long after its startup work, so the splash stays up at
     * least this much longer on the first open and on later opens.
     */
    private static final int SPLASH_MIN_DISPLAY_TIME_FIRST_OPEN_SECONDS = 4;
    private static final int SPLASH_MIN_DISPLAY_TIME_NEXT_OPEN_SECONDS = 1;
    private static final int PERMISSION_REQUEST_CODE = 10;

    /**
     * totalProgressCnt is the bar's maximum, totalProgressTimeInSeconds is the sum of the step
     * quotas, and progressCntIncrementPerMs is the milliseconds per bar unit, which is also the
     * sleep per loop pass.
     */
    private static int totalProgressCnt = 0;
    private static int totalProgressTimeInSeconds = 0;
    private static int progressCntIncrementPerMs = 0;
    private int progressStatus = 0;
    private ProgressBar progressBar;
    /**
     * Seconds allotted to each step by index, and the bar count each started step runs to, as
     * recorded by that step's thread.
     */
    private List<Integer> progressTimeQuotaInSeconds = new ArrayList<>();
    private HashMap<Integer, Integer> progressBarTillCnt = new HashMap<>();



    /**
     * Divides the summed quota time by the bar's maximum. For steps {0, 3} with a maximum of 100,
     * that is 3000 ms / 100 = 30 ms per unit; integer division drops any remainder.
     */
    private void initProgressBar(List<Integer> progressTimeQuotaInSeconds){
        totalProgressCnt = progressBar.getMax();
        this.progressTimeQuotaInSeconds = progressTimeQuotaInSeconds;

        for(int i=0;i<this.progressTimeQuotaInSeconds.size();i++){
            totalProgressTimeInSeconds += this.progressTimeQuotaInSeconds.get(i);
        }
        progressCntIncrementPerMs = (totalProgressTimeInSeconds * 1000)/totalProgressCnt;

        progressBar.setProgress(progressStatus);
    }


    /**
     * Each step gets its own thread, so the bar keeps moving while the calling thread does that
     * step's work.
     */
    private void updateProgressBar(int itemInProgress){
        Runnable progressBarThread = new ProgressBarThread(itemInProgress);

        Thread thread = new Thread(progressBarThread);
        thread.start();
    }

    private class ProgressBarThread implements Runnable
    {
        private int itemInProgress;

        public ProgressBarThread(int itemInProgress){
            this.itemInProgress = itemInProgress;
        }

        /**
         * Runs from the current position to the count this step's quota allows. At 30 ms per unit
         * a 3-second quota adds 3000/30 = 100 units, and a 0-second quota adds none. The target is
         * stored so the next step's markTaskFinished can start from it.
         */
        @Override
        public void run()
        {
            int quotaSeconds = progressTimeQuotaInSeconds.get(this.itemInProgress);
            int tillProgressCnt = progressStatus +  ((quotaSeconds * 1000)/progressCntIncrementPerMs);
            progressBarTillCnt.put(this.itemInProgress, tillProgressCnt);

            // Moves one unit per sleep. Because markTaskFinished may set progressStatus to the
            // target from another thread, the loop ends one pass after that.
            while (progressStatus <= tillProgressCnt){
                progressBar.setProgress(progressStatus);
                try {
                    // Sleep one progress step.
                    // Just to display the progress slowly
                    Thread.sleep(progressCntIncrementPerMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressStatus++;
            }
        }
    }


    /**
     * Sets the bar to the end of a finished step by taking the previous step's stored target and
     * adding this step's units. When the step is 0 or the previous target is not stored yet, it
     * starts from 0. Example for step 1 of {0, 3} at 30 ms per unit: 0 + 3000/30 = 100.
     */
    private void markTaskFinished(int itemFinished){
        int quotaSeconds = progressTimeQuotaInSeconds.get(itemFinished);

        try{
            Integer tillProgressCnt = 0;
            Integer fromCnt = 0;

            if(itemFinished > 0 && progressBarTillCnt.containsKey(itemFinished-1)){
                fromCnt = progressBarTillCnt.get(itemFinished-1);
            }
            if(fromCnt == null){
                fromCnt = 0;
            }

            tillProgressCnt = fromCnt + ((quotaSeconds * 1000)/progressCntIncrementPerMs);

            progressStatus = tillProgressCnt;

        }catch (Exception e){
            MTErrorHandler.reportError(TAG, "", e);
        }
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Added for google analytics
        Utils.setGATrackerOnActivityStart(SplashScreenActivity.this, "SplashScreenActivity");

        currentContext = this;

        //for full screen mode.

        ActionBar actionBar;
        // requestWindowFeature has to run before setContentView, because Android rejects it once
        // content has been added.
        actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.hide();

            //Removing title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.splash_screen);
        progressBar = (ProgressBar) findViewById(R.id.splash_screen_progressbar);

        // The full list is asked for on a normal launch; onRequestPermissionsResult reads location
        // by its position, index 2.
        String[] neededPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE
        };
        // After a saved location refusal, only the two storage permissions are requested.
        if(MTSettings.isLocationPermissionDenied()){
            neededPermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        checkPermissions(neededPermissions);
    }



    private void initialiseViews(){
        // All startup work, including the minimum-time sleeps, runs on a new thread so the UI
        // thread is not blocked; startNextActivity is also called from this thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                //opentid send
                String openTid = MTSettings.getTid();
                if (openTid == null || openTid.equals("")) {
                    Intent intent = new Intent(currentContext, GetOpenTidIS.class);
                    GetOpenTidIS.enqueueWork(currentContext, intent);
                }

                //if gcm is not registered start here
                String gcmToken = MTSettings.getGCMToken();
                // When the token is empty, registration is queued; when a token exists, a send is
                // queued only if MTSettings says it has not been sent.
                if(gcmToken == null || gcmToken.equals("")){
                    Intent intent = new Intent(getApplicationContext(), GcmRegistrationIS.class);
                    GcmRegistrationIS.enqueueWork(getApplicationContext(), intent);
                }else{
                    if (!MTSettings.isGCMTokenSentToServer()) {
                        Intent intent = new Intent(getApplicationContext(), GcmTokenSendIS.class);
                        GcmTokenSendIS.enqueueWork(getApplicationContext(), intent);
                    }
                }

                // Default settings are saved for every user before the split between registered
                // and unregistered users.
                MTSettings.SettingsColumn.saveDefaultSettingsForOpenNLoggedUsers();

                //check user already registered and decide
                boolean isUserAlreadyRegistered = MTSettings.isUserAlreadyRegisteredOnThisPhone();

                if(!isUserAlreadyRegistered){
                    // First open uses two steps: step 0 (0 s) covers the connectivity check, and
                    // step 1 (3 s) covers the country lookup and the minimum wait. Each
                    // markTaskFinished closes its step before the next updateProgressBar starts
                    // from that position.
                    initProgressBar(Arrays.asList(0, 3));
                    updateProgressBar(0);
                    //check internet connectivity.
                    ConnectivityModel connectivityModel = new ConnectivityModel(SplashScreenActivity.this);
                    isInternetConnected = connectivityModel.isConnected();
                    markTaskFinished(0);

                    //start thread task 2
                    updateProgressBar(1);
                    LocationModel locModel = new LocationModel(SplashScreenActivity.this);
                    countryCode = locModel.getCountry();
                    try {
                        Thread.sleep((SPLASH_MIN_DISPLAY_TIME_FIRST_OPEN_SECONDS * 1000));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    markTaskFinished(1);


                }else {
                    // Registered users get a single 1-second step covering the queued jobs and the
                    // shorter wait; no markTaskFinished follows it.
                    initProgressBar(Arrays.asList(1));
                    updateProgressBar(0);
                    startPengingTasksForRegistered();
                    try {
                        Thread.sleep((SPLASH_MIN_DISPLAY_TIME_NEXT_OPEN_SECONDS * 1000));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                startNextActivity(isUserAlreadyRegistered);
            }
        };

        Thread newThread = new Thread(r);
        newThread.start();

    }


    private void startNextActivity(boolean isUserAlreadyRegistered) {
        startNextActivity(SplashScreenActivity.this, isUserAlreadyRegistered, isInternetConnected, countryCode);
    }

    /**
     * A null or empty saved language always leads to language selection first; otherwise the
     * registration state picks the screen. The fade transition applies to whichever activity was
     * started.
     */
    private static void startNextActivity(Activity givenActivity, boolean isUserAlreadyRegistered, boolean isInternetConnected, String countryCode) {
        String selectedLang = MTSettings.getSavedAppPreferredLanguage();
        if(selectedLang == null || selectedLang.equals("")){
            startAppLangSelectActivity(givenActivity, isInternetConnected, countryCode);
        }else{
            startNextActivityWOAppLangSelect(givenActivity, isUserAlreadyRegistered, isInternetConnected, countryCode);
        }
        givenActivity.overridePendingTransition(R.animator.activity_fade_in, R.animator.activity_fade_out);

    }

    /**
     * Unregistered users go to LoginRegistrationActivity. Registered users go to login when at
     * least one profile exists and to initialisation when none does.
     */
    public static void startNextActivityWOAppLangSelect(Activity givenActivity, boolean isUserAlreadyRegistered, boolean isInternetConnected, String countryCode) {
        if (!isUserAlreadyRegistered) {
            startLoginRegistrationActivity(givenActivity, isInternetConnected, countryCode);
        } else {
            int registeredProfileCount = MTProfiles.getProfilesCount();
            if(registeredProfileCount > 0) {
                Utils.moveToLoginScreen(givenActivity);
            }else{
                Utils.moveToInitializeScreen(givenActivity);
            }
        }

    }


    private static void startAppLangSelectActivity(Activity givenActivity, boolean isInternetConnected, String countryCode){
        Intent appLangSelectActivityIntent = new Intent(givenActivity, AppLanguageSelectionActivity.class);
        // The splash is finished before the start call, and the intent carries only countryCode.
        givenActivity.finish();
        appLangSelectActivityIntent.putExtra("countryCode", countryCode);
        givenActivity.startActivity(appLangSelectActivityIntent);
    }

    /**
     * Passes the connectivity result and the country code as extras, turns off the opening
     * animation, and finishes the splash so back does not return to it.
     */
    public static void startLoginRegistrationActivity(Activity givenActivity, boolean isInternetConnected, String countryCode){
        Intent loginActivityIntent = new Intent(givenActivity, LoginRegistrationActivity.class);
        loginActivityIntent.putExtra("isInternetConnected" , isInternetConnected);
        loginActivityIntent.putExtra("countryCode", countryCode);

        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        givenActivity.finish();
        givenActivity.startActivity(loginActivityIntent);
    }



    /**
     * The check always tests all four permissions, whatever the array holds. If any is missing,
     * only the given array is requested, and initialiseViews is then reached from
     * onRequestPermissionsResult. With location refused earlier, every launch takes that request
     * path for storage alone.
     */
    private void checkPermissions(final String[] permissions) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED

        ) {
            initialiseViews();
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // Four results means the full list was requested. Index 2 is ACCESS_FINE_LOCATION,
                // and a refusal there is saved so later launches ask for storage only.
                if(grantResults.length == 4 && grantResults[2] == PackageManager.PERMISSION_DENIED) {
                    MTSettings.setLocationPermissionDenied(true);
                }
                // Only the two storage results, indexes 0 and 1, decide whether startup goes on;
                // location and network state may be refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults.length > 0
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
                    initialiseViews();
                } else {
                    String[] neededPermissions = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    // Asking again for storage alone repeats the dialog until storage is granted,
                    // unless the user chose not to be asked again, in which case the splash closes.
                    if (grantResults.length > 0
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        finish();
                    } else {
                        checkPermissions(neededPermissions);
                    }
                }
            }

        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Utils.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
        System.gc();
    }


    /**
     * Runs on the splash worker thread for registered users. It calls
     * BootUpReceiver.startRepeateAlarmsForLoggedInUsers, then queues
     * RecordImagesUploadIntentService and VitalChartsMetaDownloadIS. When a profile exists, it
     * also queues ProfilesDownloadIntentService plus either a settings upload or a settings
     * download. It ends by queueing ClearActionQueueIS and clearing expired entries through
     * GcmCacheDbProxy.
     */
    private void startPengingTasksForRegistered(){
        BootUpReceiver.startRepeateAlarmsForLoggedInUsers();


        //vc records image upload
        Intent rimageIntent = new Intent(getApplicationContext(), RecordImagesUploadIntentService.class);
        RecordImagesUploadIntentService.enqueueWork(getApplicationContext(), rimageIntent);

        //vital chart
        Intent vitalChartIS = new Intent(getApplicationContext(), VitalChartsMetaDownloadIS.class);
        VitalChartsMetaDownloadIS.enqueueWork(getApplicationContext(), vitalChartIS);

        //profiles
        int registeredProfileCount = MTProfiles.getProfilesCount();
        if(registeredProfileCount > 0) {
            Intent masterProIS = new Intent(currentContext, ProfilesDownloadIntentService.class);
            ProfilesDownloadIntentService.enqueueWork(currentContext, masterProIS);
            //settings upload or download
            if(MTSettings.isSettingUploadPending()){
                Intent isetIS = new Intent(currentContext, SettingsUploadIS.class);
                SettingsUploadIS.enqueueWork(currentContext, isetIS);
            }else {
                MTSettings.startDownloadSettingsForMasterProfile();
            }
        }

        //device local offline task
        Intent offlineIS = new Intent(getApplicationContext(), ClearActionQueueIS.class);
        offlineIS.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.RUN_ON_STARTUP);
        ClearActionQueueIS.enqueueWork(getApplicationContext(), offlineIS);

        GcmCacheDbProxy.clearAllGcmCachesExpired();
    }

}
