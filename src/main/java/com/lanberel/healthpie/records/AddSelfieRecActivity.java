/*
 * Screen for adding or editing one selfie record, shown only when Utils.isShowActivity allows
 * "add_selfie". onCreate reads the extras: record_id chooses edit mode, uid names the profile, and
 * both go in the arguments of an AddSelfieRecordFragment added on first creation. When that
 * fragment reports "selfie_added", the record id is returned as the result and the screen closes.
 * If the screen is not allowed, onResume shows the splash screen in its place, and onStop goes on
 * to the schedule screen when this was the only screen in the task.
 */
package com.lanberel.healthpie.records;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toolbar;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

/**
 * Hosts AddSelfieRecordFragment to add (extra uid) or edit (extra record_id) a selfie record and
 * returns the saved record id to the caller. It must not implement
 * MTDialogFragment.OnDataPassFromFragment, or the fragment's dialogs would report here.
 */
public class AddSelfieRecActivity extends MTBaseActivity implements MTBaseFragment.OnDataPassFromFragment {
    /**
     * Log tag for this activity.
     */
    private final String TAG = "MTADDSELFIERECACTIVITY";
    /**
     * Set in onCreate before super.onCreate, and checked again in onResume.
     */
    protected String activityNameInView = null;

    @Override
    public void onDataRecievedFromFragment(String action, Bundle data) {
        // Only "selfie_added" is handled; any other action from the fragment is ignored and the
        // screen stays open.
        if (action.equals("selfie_added")) {
            Intent i = new Intent();
            // Bundle.getLong returns 0 if the fragment sent no record_id.
            i.putExtra("record_id", data.getLong("record_id"));
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityNameInView = "add_selfie";
        super.onCreate(savedInstanceState);
        if (Utils.isShowActivity(activityNameInView)) {
            Utils.setGATrackerOnActivityStart(this, "AddSelfieRecActivity");
            setContentView(R.layout.activity_container_framelayout);
            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar1);
            mToolbar.setVisibility(View.VISIBLE);
            setActionBar(mToolbar);

            Bundle extras = getIntent().getExtras();
            Bundle args = new Bundle();
            // A record_id extra means edit mode; it is passed on to the fragment and also picks
            // the title.
            if (extras != null && extras.containsKey("record_id")) {
                args.putLong("record_id", extras.getLong("record_id"));
                getActionBar().setTitle(R.string.edit_schedule);
            } else {
                getActionBar().setTitle(R.string.add_selfie_record_title);
            }
            if (extras != null && extras.containsKey("uid")) {
                args.putString("uid", extras.getString("uid"));
            }

            // After a configuration change the fragment is restored by the FragmentManager.
            if (savedInstanceState == null) {
                AddSelfieRecordFragment addSelfieRecordFragment = new AddSelfieRecordFragment();
                addSelfieRecordFragment.setArguments(args);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.activity_root_container, addSelfieRecordFragment, "add_selfie_record_fragment");
                ft.commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the screen is not allowed, onCreate built nothing, so the splash screen is shown
        // instead and given any action passed in the extras.
        if (!Utils.isShowActivity(activityNameInView)) {
            String action_command = "";
            String data_for_action = "";
            Bundle extrasBundle = getIntent().getExtras();
            if (extrasBundle != null && extrasBundle.size() > 0) {
                // Missing keys fall back to empty strings, so the splash call never receives null.
                action_command = extrasBundle.getString("action_command", "");
                data_for_action = extrasBundle.getString("data_for_action", "");
            }
            Utils.showSplashScreenOnActivityViewNotAllowed(AddSelfieRecActivity.this, activityNameInView, action_command, data_for_action);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Opened on its own (notification or prompt), it goes on to the scheduler when closed.
        if (isFinishing() && isTaskRoot() && MTSettings.isUserAlreadyRegisteredOnThisPhone()) {
            Utils.startScheduleActivity(AddSelfieRecActivity.this);
        }
    }
}
