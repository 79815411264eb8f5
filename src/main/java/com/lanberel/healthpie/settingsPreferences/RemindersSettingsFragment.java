/*
 * Shows the reminder settings and, while resumed, turns each stored change into rescheduling work
 * through a listener on the default shared preferences. Every key first queues a save_setting
 * action. alert_tone and alert_notification then rerun MTSchedules.fireNextAppAlerts, and the four
 * meal and sleep timing keys move the schedules of their time slot to the new value. Registration
 * happens in onResume and removal in onPause, so changes made while the screen is paused trigger
 * nothing here.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTKeyValuePreferences;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

public class RemindersSettingsFragment extends PreferenceFragment
{
    private Context currentContext;
    /**
     * The listener reads currentContext when it fires, so it relies on onCreate having set that
     * field before onResume registers it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Queued before the switch, so keys with no case below are still saved.
            MTAppLiveSingleton.ActionQueue.addActionToQueue("save_setting", key, new JSONObject(), -1, false, false);

            switch (key){
                case "alert_tone" :
                    MTSchedules.fireNextAppAlerts(currentContext);
                    Utils.setGATrackerOnButtonPress(getActivity(), "setting_reminder_tone");
                    break;
                case "alert_notification" :
                    MTSchedules.fireNextAppAlerts(currentContext);
                    Utils.setGATrackerOnButtonPress(getActivity(), "setting_reminder");
                    break;
                case "bftiming" :
                    // The stored string is turned into an int; only a positive result moves the
                    // morning schedules, and for this key alone the tracker event is also sent
                    // only then.
                    int bftift = Utils.getStringtoInteger(MTKeyValuePreferences.getSettingPreferenceString(currentContext, key));
                    if(bftift > 0) {
                        MTSchedules.updateAllExpSchTimeforAbsTime("morning",bftift,currentContext);
                        Utils.setGATrackerOnButtonPress(getActivity(), "setting_reminder_time");
                    }
                    break;
                // Slot names differ from key names: beforesleepingtiming maps to beforesleeping,
                // lunchtiming to afternoon and dinnertiming to evening; each of these sends the
                // tracker event even when the value is not positive.
                case "beforesleepingtiming" :
                    int bstift = Utils.getStringtoInteger(MTKeyValuePreferences.getSettingPreferenceString(currentContext, key));
                    if(bstift > 0) MTSchedules.updateAllExpSchTimeforAbsTime("beforesleeping",bstift,currentContext);
                    Utils.setGATrackerOnButtonPress(getActivity(), "setting_reminder_time");
                    break;
                case "lunchtiming" :
                    int lift = Utils.getStringtoInteger(MTKeyValuePreferences.getSettingPreferenceString(currentContext, key));
                    if(lift > 0) MTSchedules.updateAllExpSchTimeforAbsTime("afternoon",lift,currentContext);
                    Utils.setGATrackerOnButtonPress(getActivity(), "setting_reminder_time");
                    break;
                case "dinnertiming" :
                    int dift = Utils.getStringtoInteger(MTKeyValuePreferences.getSettingPreferenceString(currentContext, key));
                    if(dift > 0) MTSchedules.updateAllExpSchTimeforAbsTime("evening",dift,currentContext);
                    Utils.setGATrackerOnButtonPress(getActivity(), "setting_reminder_time");
                    break;
            }
        }
    };
    public void onCreate(Bundle savedInstanceState) {
        // Kept as the base context for the preference and schedule calls the listener makes.
        this.currentContext = getActivity().getBaseContext();
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setTitle(R.string.xml_set_reminder_settings);

        addPreferencesFromResource(R.xml.reminders_settings_list_select);
        Utils.setGATrackerOnFragEnter(getActivity(),"setting_reminder_frag");
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(currentContext).registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(currentContext).unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onPause();
    }
}
