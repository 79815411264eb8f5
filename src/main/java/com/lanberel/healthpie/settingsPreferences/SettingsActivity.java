/*
 * Hosts the settings screens: headers come from R.xml.settings_headers, and only the five settings
 * fragment classes listed in isValidFragment may open. On create it records uptime, marks settings
 * as the activity in view and starts downloading the master profile settings. On pause it enqueues
 * SettingsUploadIS when connected, and on stop it saves the time spent. Back closes the activity
 * and, when it was the task root for a registered user, starts OnLoginMainActivity. Nested
 * PreferenceScreens get an up arrow whose click dismisses their dialog.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTApplicationClass;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.SettingsUploadIS;

import java.util.List;

public class SettingsActivity extends PreferenceActivity
{
    /**
     * Stored in MTApplicationClass.currentActivityNameInView on create and passed with the elapsed
     * time on stop.
     */
    protected String activityNameInView = "settings";
    private Context currentContext;
    private Long activityStartUpTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uptime, not wall time; onStop subtracts it, so opening at 1,000 ms and stopping at
        // 61,000 ms saves 60,000 ms.
        activityStartUpTime = SystemClock.uptimeMillis();
        MTApplicationClass.currentActivityNameInView = activityNameInView;
        currentContext = SettingsActivity.this;
        super.onCreate(savedInstanceState);

        MTSettings.startDownloadSettingsForMasterProfile();

    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settings_headers, target);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Upload settings when a connection is available
        ConnectivityModel cm = new ConnectivityModel(currentContext);
        // Checked on every pause; with no connection the upload is not queued here.
        if(cm.isConnected()){
            Intent intent = new Intent(currentContext, SettingsUploadIS.class);
            SettingsUploadIS.enqueueWork(currentContext, intent);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        MTSettings.saveLastActivityViewed(this.activityNameInView,SystemClock.uptimeMillis()-activityStartUpTime);
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // PreferenceActivity opens a header fragment only if this returns true for its class name,
        // so a new settings fragment must be added here too.
        return ProfileSettingsFragment.class.getName().equals(fragmentName) ||
                RemindersSettingsFragment.class.getName().equals(fragmentName) ||
                EngageAlertsSettingsFragment.class.getName().equals(fragmentName) ||
                LanguageSettingsFragment.class.getName().equals(fragmentName) ||
                VitalChartsSettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // The base result is ignored and false is returned; a clicked nested PreferenceScreen gets
        // its dialog's action bar set up.
        if (preference instanceof PreferenceScreen)
            initializeActionBar((PreferenceScreen) preference);
        return false;
    }

    @Override
    public void onBackPressed() {
        //Removing SettingsActivity from task stack.
        finish();
        // When nothing lies beneath this activity in the task, a registered user is sent to
        // OnLoginMainActivity, so closing settings lands on that screen.
        if(isTaskRoot()) {
            if(MTSettings.isUserAlreadyRegisteredOnThisPhone()) OnLoginMainActivity.startThisActivity(currentContext);
        }
    }

    /** Sets up action bar for an {@link android.preference.PreferenceScreen}  */
    public void initializeActionBar(PreferenceScreen preferenceScreen) {
        // getDialog is null until the screen's dialog has been created, in which case nothing is
        // changed.
        final Dialog dialog = preferenceScreen.getDialog();

        if (dialog != null) {
            // Inialize the action bar
            dialog.getActionBar().setDisplayHomeAsUpEnabled(true);

            // Apply custom home button area click listener to close the PreferenceScreen because PreferenceScreens are dialogs which swallow
            // events instead of passing to the activity
            View homeBtn = dialog.findViewById(android.R.id.home);

            if (homeBtn != null) {
                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                // We set an OnClickListener on the maximal parent holding the title
                // as the
                // home button is nested within the wrapping LinearLayout
                ViewParent homeBtnContainer = homeBtn.getParent();
                if (homeBtnContainer instanceof FrameLayout) {
                    ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
                    // Three layouts are handled: a home view inside a FrameLayout inside a
                    // LinearLayout gets the listener on the LinearLayout, a FrameLayout with any
                    // other parent gets it on the frame, and any other container gets it on the
                    // home view itself.
                    if (containerParent instanceof LinearLayout)
                        containerParent.setOnClickListener(dismissDialogClickListener);
                    else
                        ((FrameLayout) homeBtnContainer)
                            .setOnClickListener(dismissDialogClickListener);

                } else {
                    homeBtn.setOnClickListener(dismissDialogClickListener);

                }

            }
        }
    }

}
