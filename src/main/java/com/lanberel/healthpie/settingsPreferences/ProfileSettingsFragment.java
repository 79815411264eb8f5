/*
 * Shows the profile settings and fills the delete-profile multi-select with the dependent
 * profiles, using MTProfiles for their uids and display names. While resumed, a listener on the
 * default shared preferences reacts to shipping_address by queuing a save_setting action and
 * sending a tracker event. It reacts to delete_profile_mslp with a tracker event only and ignores
 * other keys.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

public class ProfileSettingsFragment extends PreferenceFragment
{
    private Context currentContext;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Base context used to reach the default shared preferences in onResume and onPause.
        currentContext = getActivity().getBaseContext();
        getActivity().getActionBar().setTitle(R.string.profile_settings);

        addPreferencesFromResource(R.xml.profile_settings);
        expandDeleteProfilePreferenceEntries();

        Utils.setGATrackerOnFragEnter(getActivity(), "setting_profile_frag");

    }

    private void expandDeleteProfilePreferenceEntries()
    {
        // Entries and values are parallel arrays: with uids [u1, u2], displayNames becomes [name
        // of u1, name of u2], so picking entry 1 stores u2. Assumes the preference XML defines
        // delete_profile_mslp.
        MultiSelectListPreference mslp= (MultiSelectListPreference)findPreference("delete_profile_mslp");
        String[] allDependentUids=MTProfiles.getAllDependentUids();
        String[] displayNames=new String[allDependentUids.length];
        int count=0;
        for(String dependentUid : allDependentUids)
        {
            displayNames[count]=MTProfiles.getUidToDisplayName(dependentUid);
            count++;
        }
        // With no dependents, the entries from the XML are left as they are.
        if(displayNames.length==0)
        {
            mslp.setEnabled(false);
        }
        else {
            mslp.setEntries(displayNames);
            mslp.setEntryValues(allDependentUids);
        }

        // Deleting dependent profiles is always disabled
        mslp.setEnabled(false);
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

            switch (key)
            {
                case "shipping_address":
                    // Only the address change is queued for saving here; a selection in the delete
                    // list is not.
                    MTAppLiveSingleton.ActionQueue.addActionToQueue("save_setting", key, new JSONObject(), -1, false, false);
                    Utils.setGATrackerOnButtonPress(getActivity(), "setting_profile_address");
                    break;
                case "delete_profile_mslp":
                    Utils.setGATrackerOnButtonPress(getActivity(),"setting_profile_delete");
                    break;
                default:
                    break;
            }
        }
    };

}
