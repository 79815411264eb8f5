package com.lanberel.healthpie.charts;

import android.app.ActionBar;
import android.os.Bundle;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.profile.ProfileActivity;

import java.util.Arrays;

/**
 * Vaccination chart screen: the action-bar profile list picks whose VaccChartFragment is shown.
 * It must not implement MTDialogFragment.OnDataPassFromFragment, so dialog results reach the fragment.
 */
public class VaccChartActivity extends MTNavDrawerActivity implements ActionBar.OnNavigationListener {

    /**
     * Stays null until onCreate sets it, and only when Utils.isShowActivity lets the screen build.
     */
    private String currentUidInView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityNameInView = "vacc_charts";
        super.onCreate(savedInstanceState);
        if (Utils.isShowActivity(activityNameInView)) {
            ActionBar ab = getCommonActionBar();
            super.setmActionBarMenuRes(R.menu.empty_no_menu);
            Utils.NavAdapterDataWithId profiles = Utils.getActionBarProfileNamesAdapter(ab, 0);
            super.setmActionBarNavigationModeAdapterNLister(profiles.adapter, this, profiles.ids);
            // The EMR reminder notification opens this screen without a uid: the master profile is shown.
            currentUidInView = MTProfiles.getMasterProfileUid();
            selectCurrentProfile();
            showVaccChartFragment();
        }
    }

    private void selectCurrentProfile() {
        // indexOf gives -1 when the uid is not in the list. The first entry is then taken and its
        // uid adopted, so currentUidInView always names a listed entry.
        int position = Arrays.asList(mActionBarNavigationModeListAdapterIds).indexOf(currentUidInView);
        if (position < 0) {
            position = 0;
            currentUidInView = mActionBarNavigationModeListAdapterIds[0];
        }
        // If this fires onNavigationItemSelected, the uid there equals currentUidInView, so no
        // second fragment is created.
        getActionBar().setSelectedNavigationItem(position);
    }

    private void showVaccChartFragment() {
        VaccChartFragment fragment = new VaccChartFragment();
        Bundle args = new Bundle();
        args.putString("uid", currentUidInView);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.mt_content_frame, fragment, "vacc_chart_fragment").commit();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        String uid = mActionBarNavigationModeListAdapterIds[itemPosition];
        // An entry that is no profile (the "add profile" entry) opens the add-profile screen.
        if (!MTProfiles.isValidUid(uid)) {
            ProfileActivity.startAddProfileActivity(currentActivity, 10000);
            // Puts the list back on the profile in view, so it does not stay on the add entry.
            selectCurrentProfile();
        } else if (!uid.equals(currentUidInView)) {
            currentUidInView = uid;
            showVaccChartFragment();
        }
        return true;
    }
}
