/*
 * Shows the language settings from R.xml.language_settings and watches its shared preferences
 * while resumed, registering in onResume and removing the listener in onPause. Every change is
 * logged, but only app_preferred_language leads to further action.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.Utils;

public class LanguageSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private Context currentContext;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentContext = getActivity().getBaseContext();
        getActivity().getActionBar().setTitle(R.string.info_settings);

        addPreferencesFromResource(R.xml.language_settings);
        Utils.setGATrackerOnFragEnter(getActivity(), "setting_info_frag");

    }

    @Override
    public void onResume(){
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause(){
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        Log.e("MTSETTINGLANGFRAG", "Preference changed");
        // Other keys cause nothing beyond the log; the language key hands the activity and a
        // restart message to Utils.showSplashScreenClearTask.
        if(key.equals("app_preferred_language")) {
            Utils.showSplashScreenClearTask(getActivity(),"settings","","",getString(R.string.restart_after_lang_change));
        }
    }
}
