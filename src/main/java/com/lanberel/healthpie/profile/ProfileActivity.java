/*
 * Shows one health profile at a time, chosen from an action bar drop-down that lists every profile
 * plus a final add-profile entry. onCreate starts with the master profile selected; picking a
 * different entry replaces the fragment in profile_activity_container, while picking the last
 * entry starts AddProfileActivity for a result. updateProfileList rebuilds the drop-down and
 * reselects a uid whenever the list may have changed: after a fragment reports a name change and
 * after the add-profile screen returns. uidInView holds the uid currently shown and is shared by
 * these paths.
 */
package com.lanberel.healthpie.profile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;

import java.util.Arrays;

/**
 * Profile screen: the action bar drop-down picks a profile (its last entry adds one) and the
 * chosen profile is shown in ProfileSingleViewFragment; the menu opens the settings.
 */
public class ProfileActivity extends MTNavDrawerActivity
        implements ActionBar.OnNavigationListener, MTBaseFragment.OnDataPassFromFragment {
    /**
     * Lets onActivityResult tell the add-profile result apart from other results passed through
     * the base activity.
     */
    private static final int ADD_PROFILE_REQUEST = 10000;
    /**
     * The uid whose fragment is in the container; null until the first fragment is shown.
     */
    private String uidInView = null;

    public static void startAddProfileActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AddProfileActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which reads it when building the common frame.
        activityNameInView = "profile";
        super.onCreate(savedInstanceState);
        // When the screen may not be shown, nothing is built, so the drop-down and fragment are
        // never set up.
        if (!Utils.isShowActivity(activityNameInView)) return;

        FrameLayout frame = (FrameLayout) findViewById(R.id.mt_content_frame);
        frame.addView(getLayoutInflater().inflate(R.layout.profile_activity, null, false));
        super.setmActionBarMenuRes(R.menu.profile_activity);
        invalidateOptionsMenu();
        // The master profile is selected first on every fresh start.
        updateProfileList(MTProfiles.getMasterProfileUid());
    }

    /**
     * Rebuilds the profile drop-down and selects the given uid (the first entry when absent).
     */
    private void updateProfileList(String uid) {
        ActionBar actionBar = getCommonActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        Utils.NavAdapterDataWithId adapterData = Utils.getActionBarProfileNamesAdapter(actionBar, 0);
        super.setmActionBarNavigationModeAdapterNLister(adapterData.adapter, this, adapterData.ids);
        // indexOf gives -1 when the uid is not in the list, and Math.max turns that into 0. For
        // example, a null uid with ids [A, B, add] selects position 0, profile A.
        actionBar.setSelectedNavigationItem(Math.max(Arrays.asList(adapterData.ids).indexOf(uid), 0));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The last position is the add-profile entry, not a profile, so it opens the add screen
        // instead of a fragment.
        if (itemPosition == mActionBarNavigationModeListAdapter.getCount() - 1) {
            startAddProfileActivity(this, ADD_PROFILE_REQUEST);
        } else if (!mActionBarNavigationModeListAdapterIds[itemPosition].equals(uidInView)) {
            showProfileFragment(mActionBarNavigationModeListAdapterIds[itemPosition]);
        }
        return true;
    }

    private void showProfileFragment(String uid) {
        // No fragment transaction is started once the activity is closing.
        if (isFinishing()) return;
        uidInView = uid;
        Fragment fragment = new ProfileSingleViewFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        // The action command and data the activity received are forwarded so the fragment can act
        // on them.
        args.putString("action_command", actionCmd_arg);
        args.putString("data_for_action", actionData_arg);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.profile_activity_container, fragment, "profile_fragment").commit();
    }

    @Override
    public void onDataRecievedFromFragment(String id, Bundle bundle) {
        // A changed name must show in the drop-down.
        if (id.equals("update_navigation_bar"))
            updateProfileList(uidInView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new profile is shown; otherwise the drop-down goes back to the profile in view.
        if (requestCode == ADD_PROFILE_REQUEST)
            updateProfileList(resultCode == RESULT_OK && data != null ? data.getStringExtra("uid") : uidInView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.profile_activity_settings) {
            // Settings opens through the app's fresh-open intent rather than as a direct child of
            // this screen.
            startActivity(MTGcm.getActivityIntentFreshOpen(currentActivity, "settings"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
