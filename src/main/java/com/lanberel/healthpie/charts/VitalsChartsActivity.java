/*
 * Builds the vital charts screen once Utils.isShowActivity allows it. The chart groups from
 * MTCharts fill a spinner and the profile list fills the action-bar navigation. A change of either
 * replaces the chart fragment with one built from the current group, profile uid and, on the first
 * fragment only, the deep-link command. The options menu forwards its three items to whichever
 * fragment carries the chart tag. Pausing and stopping each queue a ClearActionQueueIS job with
 * their own trigger event.
 */
package com.lanberel.healthpie.charts;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.ClearActionQueueIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Vital charts screen: the action-bar profile list and a chart-group spinner pick the
 * VitalChartFragment shown; the menu adds a reading, lists the readings or refreshes the chart.
 */
public class VitalsChartsActivity extends MTNavDrawerActivity implements ActionBar.OnNavigationListener {

    /**
     * Used by showChartFragment to add the fragment and by onOptionsItemSelected to find it again,
     * so both must use this same value.
     */
    private static final String CHART_FRAGMENT_TAG = "vital_chart_fragment";

    /**
     * Chart groups keyed by group id, each bundle holding at least display_name and vids; the
     * map's iteration order sets the spinner order.
     */
    private LinkedHashMap<Long, Bundle> chartGroups;
    /**
     * Same order as the spinner entries, so a spinner position indexes straight into this array.
     */
    private Long[] groupIds;
    private Long currentGroupId = null;
    private String currentUidInView = null;
    // Passed to the first chart only, so an "aentry" deep link opens the add dialog once.
    private String chartActionCmd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityNameInView = "vital_charts";
        super.onCreate(savedInstanceState);
        if (Utils.isShowActivity(activityNameInView)) {
            ActionBar ab = getCommonActionBar();
            FrameLayout fl = (FrameLayout) findViewById(R.id.mt_content_frame);
            fl.addView(getLayoutInflater().inflate(R.layout.vitals_charts_activity, null, false));
            super.setmActionBarMenuRes(R.menu.vitals_charts_activity_menu);

            // aentry/gchart deep links carry {"uid","gvid"}.
            chartActionCmd = actionCmd_arg;
            // A missing uid gives an empty string, and the master profile is shown unless
            // MTProfiles.isValidUid accepts it.
            String actionUid = actionDataJsonObj.optString("uid", "");
            Long actionGvid = Utils.getStringToLong(actionDataJsonObj.optString("gvid", ""));

            chartGroups = MTCharts.getVitalChartList();
            groupIds = chartGroups.keySet().toArray(new Long[chartGroups.size()]);
            ArrayList<String> groupNames = new ArrayList<String>();
            for (Bundle group : chartGroups.values()) {
                groupNames.add(group.getString("display_name"));
            }
            ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, groupNames);
            groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner groupSpinner = (Spinner) findViewById(R.id.vitals_charts_group_spinner);
            groupSpinner.setAdapter(groupAdapter);
            // With no groups currentGroupId stays null, and showChartFragment then never shows a
            // chart.
            if (groupIds.length > 0) {
                // indexOf gives -1 when actionGvid is not among the ids, and Math.max turns that
                // into the first group; e.g. ids [7, 9] with gvid 9 give position 1.
                int groupPosition = Math.max(0, Arrays.asList(groupIds).indexOf(actionGvid));
                currentGroupId = groupIds[groupPosition];
                // The selection is set before the listener is attached; if the spinner later
                // reports this position, the check in onItemSelected finds the same group and does
                // not rebuild the fragment.
                groupSpinner.setSelection(groupPosition);
            }
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a real change of group replaces the fragment, so repeated callbacks for
                    // the current group do nothing.
                    if (!groupIds[position].equals(currentGroupId)) {
                        currentGroupId = groupIds[position];
                        showChartFragment();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            Utils.NavAdapterDataWithId profiles = Utils.getActionBarProfileNamesAdapter(ab, 0);
            super.setmActionBarNavigationModeAdapterNLister(profiles.adapter, this, profiles.ids);
            currentUidInView = MTProfiles.isValidUid(actionUid) ? actionUid : MTProfiles.getMasterProfileUid();
            // Must run before showChartFragment, because it may replace a uid that is not in the
            // list with the first list entry.
            selectCurrentProfile();
            showChartFragment();
        }
    }

    private void selectCurrentProfile() {
        int position = Arrays.asList(mActionBarNavigationModeListAdapterIds).indexOf(currentUidInView);
        // A uid missing from the navigation ids (index -1) falls back to the first entry, which
        // also becomes the uid in view.
        if (position < 0) {
            position = 0;
            currentUidInView = mActionBarNavigationModeListAdapterIds[0];
        }
        // Moving the selection may call onNavigationItemSelected; for the uid already in view that
        // call changes nothing.
        getActionBar().setSelectedNavigationItem(position);
    }

    private void showChartFragment() {
        if (currentGroupId == null) return;
        Bundle args = new Bundle();
        args.putLong("chart_group_id", currentGroupId);
        args.putLongArray("chart_vids", chartGroups.get(currentGroupId).getLongArray("vids"));
        args.putString("uid", currentUidInView);
        args.putString("action_command", chartActionCmd);
        chartActionCmd = "";
        VitalChartFragment fragment = new VitalChartFragment();
        fragment.setArguments(args);
        // replace removes the previous chart in the container, so the old fragment does not stay
        // next to the new one under the same tag.
        getFragmentManager().beginTransaction()
                .replace(R.id.vitals_charts_fragment_container, fragment, CHART_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Positions line up with the ids passed with the adapter in onCreate.
        String uid = mActionBarNavigationModeListAdapterIds[itemPosition];
        // An entry that is no profile (the "add profile" entry) opens the add-profile screen.
        if (!MTProfiles.isValidUid(uid)) {
            ProfileActivity.startAddProfileActivity(currentActivity, 10000);
            // Selecting the uid still in view moves the list back off the add entry, so the chart
            // stays on the same profile.
            selectCurrentProfile();
        } else if (!uid.equals(currentUidInView)) {
            currentUidInView = uid;
            showChartFragment();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Null before any chart was committed, e.g. when there are no chart groups; every item
        // then goes to the superclass.
        VitalChartFragment fragment = (VitalChartFragment) getFragmentManager().findFragmentByTag(CHART_FRAGMENT_TAG);
        if (fragment != null) {
            switch (item.getItemId()) {
                case R.id.vitals_charts_add_entry:
                    fragment.addEntryDialog(null, false);
                    return true;
                case R.id.vitals_charts_tabular_view:
                    fragment.showTabularView();
                    return true;
                case R.id.vitals_charts_refresh:
                    fragment.refreshData();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause queues a job that gives ClearActionQueueIS the pause event; onStop queues a
        // second job with the stop event.
        Intent clearJobQisIntent = new Intent(currentContext, ClearActionQueueIS.class);
        clearJobQisIntent.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.ON_VITAL_ACTIVITY_PAUSE);
        ClearActionQueueIS.enqueueWork(currentContext, clearJobQisIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Intent clearJobQisIntent = new Intent(currentContext, ClearActionQueueIS.class);
        clearJobQisIntent.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.ON_VITAL_ACTIVITY_STOP);
        ClearActionQueueIS.enqueueWork(currentContext, clearJobQisIntent);
    }
}
