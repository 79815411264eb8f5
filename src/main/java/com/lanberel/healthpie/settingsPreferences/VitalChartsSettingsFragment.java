/*
 * A preference screen for vital chart units. It loads the static XML and then adds one
 * ListPreference under the "vital_charts_units" category for each vital chart that has more than
 * one unit option. The listener is registered in onResume and removed in onPause. While it is
 * registered, any change to the default shared preferences queues a "save_setting" action with the
 * changed key and an empty JSON payload, and logs an analytics event.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class VitalChartsSettingsFragment extends PreferenceFragment {
	private Context currentContext;
	/**
	 * Fires for every key in the default shared preferences, not only the ones on this screen.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			JSONObject requestJSONObject = new JSONObject();
			
			MTAppLiveSingleton.ActionQueue.addActionToQueue("save_setting", key, requestJSONObject, -1, false,false);

            Utils.setGATrackerOnButtonPress(getActivity(), "setting_vital");

        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base context is stored so that onResume and onPause register and unregister on the
		// same default preferences.
		currentContext = getActivity().getBaseContext();
		getActivity().getActionBar().setTitle(R.string.vital_chart_settings);
		
		addPreferencesFromResource(R.xml.vital_charts_settings);

		LinkedHashMap<Long, Bundle> vitalChartList = MTCharts.getVitalChartList();
		// With no vital charts, only the preferences from the XML are shown.
		if(vitalChartList.size()>0) {
			PreferenceCategory healthPSC = (PreferenceCategory) this.findPreference("vital_charts_units");
			for (Long moduleId : vitalChartList.keySet()) {
				Bundle currentQuestion = vitalChartList.get(moduleId);

				String currentChartTitle = currentQuestion.getString("display_name");
				long[] vids = currentQuestion.getLongArray("vids");

				// Units are looked up from the first vid only, so each chart needs at least one
				// vid.
				Bundle unitOptions = MTCharts.getUnitOptions(vids[0]);

				// A chart with a single unit option gets no preference, since there is nothing to
				// choose.
				if (unitOptions.size() > 1) {
					String[] unitTitleArray = new String[unitOptions.size()];
					unitTitleArray = unitOptions.keySet().toArray(unitTitleArray);


					String[] unitEntryArray = new String[unitOptions.size()];
					int index = 0;
					// Walks the same key array used for the entry values, so each label lines up
					// with its value, for example key "kg" with name "Kilogram" gives the label
					// "Kilogram (kg)".
					for (String curentUnit : unitTitleArray) {
						Bundle currentUnitData = unitOptions.getBundle(curentUnit);


						unitEntryArray[index] = currentUnitData.getString("name") + " (" + curentUnit + ")";
						index++;
					}

					ListPreference healthProviderPref = new ListPreference(getActivity());
					// The key is built per module, so each chart's chosen unit is stored under its
					// own key.
					healthProviderPref.setKey(MTSettings.getPreferenceChartUnitKey(moduleId));
					healthProviderPref.setEntries(unitEntryArray);
					healthProviderPref.setEntryValues(unitTitleArray);
					healthProviderPref.setTitle(currentChartTitle + " Chart");
					healthProviderPref.setDialogTitle(currentChartTitle + " Chart");
					healthProviderPref.setSummary("Select unit for " + currentChartTitle);
					healthPSC.addPreference(healthProviderPref);
				}
			}

		}

        Utils.setGATrackerOnFragEnter(getActivity(), "setting_vital_frag");


	}

    @Override
    public void onResume() {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(currentContext)
                .registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {

        // Removes the listener before the fragment pauses, so changes made while it is not visible
        // are not queued.
        PreferenceManager.getDefaultSharedPreferences(currentContext)
                .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onPause();

    }
}
