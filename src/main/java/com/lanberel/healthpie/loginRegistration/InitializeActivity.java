/*
 * Shows a progress screen after login while it clears two picture folders on external storage and
 * starts background work for profiles, vital chart metadata, settings and the Meddb name list. Two
 * local broadcast receivers set a flag when the profile download and the vital metadata download
 * finish. Once both flags are true, moveToLoginScreenIfAllDownloaded hands control to the login
 * screen a single time. The receivers are removed in onPause and added again in onResume, which
 * also restarts any tracked download whose flag is still false. A failed profile download swaps
 * the progress view for an error page whose retry button shows the progress again and restarts the
 * profile download.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.customviews.CircleProgress;
import com.lanberel.healthpie.model.BootUpReceiver;
import com.lanberel.healthpie.model.GcmRegistrationIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.ProfilesDownloadIntentService;
import com.lanberel.healthpie.model.SettingsDownloadIS;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsMetaDownloadIS;

import java.io.File;

public class InitializeActivity extends MTBaseActivity {
    private static final String TAG="MTINTIALIZEACTIVITY";
    private Context currentContext;
    private Activity baseActivity;
    /**
     * Set by onPause and checked by onResume, so the first onResume after onCreate neither
     * registers the receivers twice nor restarts downloads that onCreate has just started.
     */
    private Boolean resumeAfterPause = false;
    /**
     * Set only by the receivers on success; together with vitalMetaDownloaded this decides when
     * the screen may move on.
     */
    private boolean profileDownloaded =false;
    private boolean vitalMetaDownloaded = false;
    /**
     * Guards against a second hand-off if a completion broadcast arrives again after the move.
     */
    private boolean movedToLoginScreen =false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setGATrackerOnActivityStart(this, "InitializeActivity");

        currentContext = this;
        baseActivity = this;
        setContentView(R.layout.initializing_after_login_screen);
        turnOnContentPage();
        // The receivers are registered before any download is started, so a download that finishes
        // quickly cannot broadcast before anyone is listening.
        registerBroadcastReceiverListener();

        clearInternalFolders();

        downloadProfiles();
        downloadVitalChartMeta();
        downloadSettings();
        // Settings, the Meddb name list and the repeat alarms are started without any completion
        // tracking here; only profiles and vital metadata hold back the move to the login screen.
        Utils.startMeddbNameListDownloadIS();
        BootUpReceiver.startRepeateAlarmsForLoggedInUsers();
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(resumeAfterPause){
            registerBroadcastReceiverListener();
            // Downloads whose completion broadcast may have been missed while paused are started again.
            if(!profileDownloaded){
                downloadProfiles();
            }
            if(!vitalMetaDownloaded){
                downloadVitalChartMeta();
            }

            resumeAfterPause=false;
        }

    }

    @Override
    protected void onPause(){
        super.onPause();
        // While paused the activity gets no completion broadcasts, which is why onResume checks
        // the flags and starts any unfinished download again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onProfileDownloadMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onVitalMetaDownloadMessageReceiver);

        resumeAfterPause=true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Utils.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
        System.gc();
    }

    /**
     * Deletes the files in the camera and records folders under the public Pictures directory, and
     * logs the result of each deletion.
     */
    private static void clearInternalFolders(){
        Log.v(TAG,"Cleaning up records and camera folders");

        // When external storage is not mounted nothing is deleted and the step is skipped
        // silently.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"com.lanberel.healthpie.camera");
            Log.v(TAG,"Deleted files from camera folder="+Utils.deleteFileInDirectory(file));
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"com.lanberel.healthpie.records");
            Log.v(TAG,"Deleted files from records folder="+Utils.deleteFileInDirectory(file));

        }
    }

    private void registerBroadcastReceiverListener(){
        LocalBroadcastManager lbm  = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter("com.lanberel.healthpie.broadcast.profilesmetadata");
        // The default category is added to each filter to match the intents that the download
        // services broadcast.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(onProfileDownloadMessageReceiver,intentFilter);

        intentFilter = new IntentFilter("com.lanberel.healthpie.broadcast.vitalmetadownload");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(onVitalMetaDownloadMessageReceiver,intentFilter);

    }
    /**
     * The method is synchronized and guarded so both receivers can call it safely. For example, if
     * vital metadata finishes first, only one flag is true and nothing happens. When the profiles
     * finish, both flags are true, so the screen moves and movedToLoginScreen is set.
     */
    private synchronized void moveToLoginScreenIfAllDownloaded(){
        if(!movedToLoginScreen) {
            if (vitalMetaDownloaded && profileDownloaded) {
                Utils.moveToLoginScreen(baseActivity);
                movedToLoginScreen = true;
            }
        }


    }
    private BroadcastReceiver onVitalMetaDownloadMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is marked done on any broadcast, without checking a status extra.
                vitalMetaDownloaded = true;
                moveToLoginScreenIfAllDownloaded();

            }
    };

    private void downloadProfiles(){
        Intent starterIntent = new Intent(getApplicationContext(), ProfilesDownloadIntentService.class);
        ProfilesDownloadIntentService.enqueueWork(getApplicationContext(),starterIntent);
    }
    private void downloadVitalChartMeta(){
        Intent starterIntent = new Intent(getApplicationContext(), VitalChartsMetaDownloadIS.class);
        VitalChartsMetaDownloadIS.enqueueWork(getApplicationContext(),starterIntent);
    }
    private void downloadSettings(){
        Intent starterIntent = new Intent(getApplicationContext(), SettingsDownloadIS.class);
        Bundle extraParams = new Bundle();
        extraParams.putString("uid", MTAppLiveSingleton.getMTUsername());
        starterIntent.putExtra("extra_param",extraParams);
        SettingsDownloadIS.enqueueWork(getApplicationContext(), starterIntent);
    }
    private BroadcastReceiver onProfileDownloadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int request_status = intent.getIntExtra("request_status",0); // 1 = success, 0: web error, -1: internet failure
            // A status other than 1, 0 or -1 matches no branch, so the progress screen stays up
            // with no retry offered.
            if(request_status==1){
                // GCM registration is queued only after a successful profile download.
                Intent starterIntent = new Intent(getApplicationContext(), GcmRegistrationIS.class);
                GcmRegistrationIS.enqueueWork(getApplicationContext(),starterIntent);

                profileDownloaded = true;
                moveToLoginScreenIfAllDownloaded();


            }else if (request_status==-1) {
                turnOnErrorPage(R.string.no_internet_retry_string);
                // The retry handler is attached again on each failure; setting a new listener
                // replaces the earlier one.
                retryOnClick();

            }else if (request_status==0) {
                turnOnErrorPage(R.string.error_loading_retry_string);
                retryOnClick();
                //only report an error for 0, not for -1
                MTErrorHandler.reportError("MTINTIALIZEACTIVITY","Profiles download causing error");
            }
        }
    };

    /**
     * Only the profile download is restarted, since only its failure leads to the error page.
     */
    private void retryOnClick(){
        Button retryButton = (Button)findViewById(R.id.mt_error_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                turnOnContentPage();
                downloadProfiles();
            }
        });
    }
    /**
     * The error page hides the content container and stops the progress animation, but leaves the
     * progress bar's visibility alone; turnOnContentPage makes it visible again.
     */
    private void turnOnErrorPage(int resourceId){

        findViewById(R.id.mt_error_page_container).setVisibility(View.VISIBLE);
        TextView errorTextView = (TextView)findViewById(R.id.mt_error_tv);
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(getResources().getString(resourceId));

        CircleProgress centerProgressBar = (CircleProgress) findViewById(R.id.mt_center_indeterministic_progressbar_long);
        centerProgressBar.stopAnim();


        findViewById(R.id.initialize_content_container).setVisibility(View.GONE);

    }
    /**
     * Reverses turnOnErrorPage: it hides and clears the error text, then shows and restarts the
     * progress bar. onCreate and the retry button both call it before downloads run.
     */
    private void turnOnContentPage(){

        findViewById(R.id.mt_error_page_container).setVisibility(View.GONE);
        TextView errorTextView = (TextView)findViewById(R.id.mt_error_tv);
        errorTextView.setVisibility(View.GONE);
        errorTextView.setText("");

        CircleProgress centerProgressBar = (CircleProgress) findViewById(R.id.mt_center_indeterministic_progressbar_long);
        centerProgressBar.setVisibility(View.VISIBLE);
        centerProgressBar.startAnim();

        findViewById(R.id.initialize_content_container).setVisibility(View.VISIBLE);
    }
}
