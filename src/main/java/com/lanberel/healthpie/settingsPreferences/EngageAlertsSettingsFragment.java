/*
 * Shows the engagement notification settings from R.xml.engage_alert_settings and reacts to each
 * stored change while the screen is resumed. A listener on the default shared preferences,
 * registered in onResume and removed in onPause, queues a save_setting action for the changed key
 * and sends a tracker event. When the key maps to an engagement notification type, it also records
 * whether the user turned that type on or off.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

public class EngageAlertsSettingsFragment extends PreferenceFragment
{
    private Context currentContext;

    public void onCreate(Bundle savedInstanceState) {
        this.currentContext = getActivity().getBaseContext();
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setTitle(R.string.notification_settings);

        addPreferencesFromResource(R.xml.engage_alert_settings);

        Utils.setGATrackerOnFragEnter(getActivity(), "setting_engg_notif_frag");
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

    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // Queued for every key on this screen, with an empty JSON payload, whether or not the
            // key maps to a notification type.
            MTAppLiveSingleton.ActionQueue.addActionToQueue("save_setting", key, new JSONObject(), -1, false, false);
            Utils.setGATrackerOnButtonPress(getActivity(), "setting_engg_notif");

            String enggNotif_str = MTSettings.getEnggNotifType(key);

            // Remember whether the user turned this engagement notification on or off
            if (enggNotif_str != null && !enggNotif_str.equals("")) {
                // The stored toggle is read back after the change, so the on/off record follows
                // the new state.
                boolean togglestatus = MTSettings.getEngNotifSetting(enggNotif_str);
                if (togglestatus)
                    MTSettings.setEnggNotifUserTurnedOn(enggNotif_str);
                else
                    MTSettings.unsetEnggNotifUserTurnedOn(enggNotif_str);
            }
        }
    };
}
