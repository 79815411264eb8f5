package com.lanberel.healthpie;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.Utils;

import java.util.Arrays;

/**
 * About screen: the action bar drop-down switches between the how-to articles, contact us and
 * share; the action_command extra ("howto_list_frag", "contact_frag", "share_frag") picks the
 * first one.
 */
public class AboutActivity extends MTNavDrawerActivity
        implements ActionBar.OnNavigationListener, MTBaseFragment.OnDataPassFromFragment {
    /**
     * Drop-down position i shows FRAG_TAGS[i], so R.array.about_activity_nav must list its entries
     * in this same order.
     */
    private static final String[] FRAG_TAGS = {"howto_list_frag", "contact_frag", "share_frag"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which reads it when building the common frame.
        activityNameInView = "about";
        super.onCreate(savedInstanceState);
        if (!Utils.isShowActivity(activityNameInView)) return;

        ActionBar actionBar = getCommonActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, getResources().getStringArray(R.array.about_activity_nav));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        super.setmActionBarNavigationModeAdapterNLister(adapter, this, FRAG_TAGS);

        // After recreation the restored fragment decides the selection, else the extra does.
        Fragment restored = getFragmentManager().findFragmentById(R.id.mt_content_frame);
        actionBar.setSelectedNavigationItem(navPosition(restored != null ? restored.getTag() : actionCmd_arg));
    }

    /**
     * Maps a fragment tag to its drop-down entry. Every howto tag, including the article view
     * "howto_view_frag", maps to the list at 0, and unknown tags also fall back to 0. The tag must
     * not be null.
     */
    private int navPosition(String tag) {
        if (tag.startsWith("howto")) return 0;
        return Math.max(Arrays.asList(FRAG_TAGS).indexOf(tag), 0);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Fragment current = getFragmentManager().findFragmentById(R.id.mt_content_frame);
        // Replace only when the shown fragment belongs to another entry, so selecting the current
        // entry again keeps an open article and its back stack.
        if (current == null || navPosition(current.getTag()) != itemPosition)
            showFragment(FRAG_TAGS[itemPosition], null);
        return true;
    }

    @Override
    public void onDataRecievedFromFragment(String id, Bundle bundle) {
        // These ids come from the how-to fragments; the article view needs its args under
        // "howto_view_frag_args".
        if (id.equals("start_howto_view_frag"))
            showFragment("howto_view_frag", bundle.getBundle("howto_view_frag_args"));
        else if (id.equals("start_howto_list_frag"))
            showFragment("howto_list_frag", null);
    }

    /**
     * A screen from the drop-down (no args) starts a fresh back stack; an article view is stacked
     * on top of the list so that back returns to it.
     */
    private void showFragment(String tag, Bundle args) {
        // No fragment transaction is started once the activity is finishing.
        if (isFinishing()) return;
        Fragment fragment;
        if (tag.equals("contact_frag"))
            fragment = new ContactUsFragment();
        else if (tag.equals("share_frag"))
            fragment = new ShareFragment();
        else if (tag.equals("howto_view_frag"))
            fragment = new HowToViewFragment();
        else
            fragment = new HowToListFragment();
        fragment.setArguments(args);
        FragmentManager fm = getFragmentManager();
        if (args == null) {
            // Clears every stacked article first, so back from a drop-down screen leaves the
            // activity instead of returning to an old article.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.mt_content_frame, fragment, tag).commit();
        } else
            fm.beginTransaction().replace(R.id.mt_content_frame, fragment, tag).addToBackStack(tag).commit();
    }
}
