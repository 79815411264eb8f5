/*
 * Shows the medication schedule for each active health record. An action-bar drop-down picks the
 * record, a schedule fragment shows one day's reminders, a detail fragment lists the record's
 * schedule items, and a bottom toolbar holds the actions. Loading happens in two stages: a
 * background thread runs populateCurrentScheduleNDPRSBundle to fill schedulesBundle,
 * navIdToNavName and dprsBundle from the local database, and updateUi then runs on the UI thread
 * to rebuild the drop-down, pick a record and show its fragments. Each local load also queues
 * ScheduleDownloadIS, whose local broadcast reaches onSchDownloadMessageReceiver, which rebuilds
 * the same state. An action command from the launching intent (add, edit or view a schedule, or
 * show a notification) is parsed in onCreate and carried out once, guarded by actionCmdTaken. The
 * methods that touch the shared bundles from both threads are synchronized on the activity.
 */
package com.lanberel.healthpie.scheduler;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.ClearActionQueueIS;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.ExpandedScheduleDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.ScheduleDownloadIS;
import com.lanberel.healthpie.model.ScheduleItemDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;
import com.lanberel.healthpie.records.AddSelfieRecActivity;
import com.lanberel.healthpie.records.ConfirmRecordActionDialogFragment;
import com.lanberel.healthpie.records.RecordSliderActivity;
import com.lanberel.healthpie.settingsPreferences.RemindersSettingsFragment;
import com.lanberel.healthpie.settingsPreferences.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The two fragment callback interfaces deliver results into onDataRecievedFromFragment, keyed by a
 * fragment name string. The navigation listener receives drop-down selections from the adapter
 * that updateUi installs through the base class.
 */
public class SchedulerActivity extends MTNavDrawerActivity implements ActionBar.OnNavigationListener, MTBaseFragment.OnDataPassFromFragment, MTDialogFragment.OnDataPassFromFragment {

    /**
     * Used as the log tag and as the source tag for every MTErrorHandler report from this
     * activity.
     */
    private final String TAG = "MTSCHEDULERACTIVITY";

    /**
     * Command values are compared with actionCmd_arg, a field inherited from MTNavDrawerActivity,
     * which holds the command the activity was launched with.
     */
    public static final String ACTION_CMD_ADD_SCH = "addsch";
    public static final String ACTION_CMD_EDIT_SCH = "editsch";
    public static final String ACTION_CMD_VIEW_SCH = "viewsch";
    public static final String ACTION_CMD_SHOW_NOTIF = "shownotif";
    /**
     * The next four constants are JSON keys that onCreate reads from actionDataJsonObj to fill the
     * actionFor* fields.
     */
    public static final String ACTION_FOR_REC_SVR_TYPE = "type";
    public static final String ACTION_FOR_REC_SVR_ID = "id";
    public static final String ACTION_FOR_UID = "uid";
    public static final String ACTION_FOR_NOTIF_ID = "notifid";


    /**
     * Three levels deep: record id string, then abstract time string
     * (ExpandedSchedule.getAbs_when), then expanded schedule id string, then the bundle for one
     * reminder. createHierBundle replaces it as a whole, and updateUi treats size 0 as the "no
     * records" case.
     */
    private Bundle schedulesBundle = new Bundle();
    /**
     * Two levels deep: record id string, then schedule item id string, then the bundle describing
     * one item for SchedulerDPRSFragment. createDPRSBundle rebuilds it.
     */
    private Bundle dprsBundle = new Bundle();
    /**
     * When true, onResume reloads the schedule data and resets the flag to false.
     */
    private Boolean reloadOnResume = false;
    private ProgressDialog progressDialog;
    /**
     * Maps record id strings to drop-down labels of the form "first name - record name". Insertion
     * order is kept, so the labels and ids that getActionBarActiveRecordNamesAdapter takes from it
     * line up index by index.
     */
    private LinkedHashMap<String, String> navIdToNavName = new LinkedHashMap<String, String>();
    /**
     * The record whose fragments are currently shown. showScheduleFragments sets it, and the edit,
     * medicine delivery, report error, record slider and date change paths all read it.
     */
    private Long currentRecordIdInView;
    /**
     * The record id returned by AddSelfieRecActivity. When positive, updateUi selects that record
     * in the drop-down ahead of any other selection rule.
     */
    private Long newSelfieRecordIdAdded = null;
    /**
     * The label of the last selected drop-down item. updateUi uses it to find the same item again
     * after the adapter is rebuilt.
     */
    private String currentNavDropDown = null;
    /**
     * Non-null once the empty-schedule prompt has been added, so later updateUi calls on the empty
     * branch do not add it a second time.
     */
    private EmptySchedulePromptDialog emptySchedulePromptDialog = null;
    /**
     * The "" and 0 defaults on these fields mean the key was absent. The edit and view commands
     * need a non-empty type and a positive id before they act.
     */
    private String actionForRecSvrTyp = "";
    private String actionForUid = "";
    private int actionForNotifId = 0;
    private long actionForRecSvrId = 0;
    /**
     * Set when a launch command has been carried out. Later updateUi calls, such as those
     * triggered by the download broadcast, then do not repeat it.
     */
    private boolean actionCmdTaken = false;

    /**
     * Receives the result broadcast of a schedule download. The "request_log" bundle carries its
     * metadata, and updateUi is rebuilt from the database only when the result could have changed
     * what is shown.
     */
    private BroadcastReceiver onSchDownloadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringArray and getBoolean on metaInfo below need the broadcast to carry a
            // "request_log" bundle.
            Bundle metaInfo = intent.getBundleExtra("request_log");
            int status = intent.getIntExtra("request_status", 0);
            String[] serverSavedRecordIds = metaInfo.getStringArray("active_record_ids");
            // getBoolean returns false when the key is missing, so an unmarked broadcast is
            // handled as a background download rather than a user refresh.
            Boolean refreshOnlyAction = metaInfo.getBoolean("refresh");

            // Stops the endless rotation that bottomBarItemsSelected starts on the refresh button.
            // Both clearAnimation and a zero repeat count are applied.
            if (refreshOnlyAction) {
                View refreshButton = findViewById(R.id.scheduler_refresh);
                if (refreshButton != null) {
                    Animation animation = refreshButton.getAnimation();
                    if (animation != null) {
                        refreshButton.clearAnimation();
                        animation.setRepeatCount(0);
                    }
                }
            }

            // Rebuilds when the server returned active records, or when nothing has been loaded
            // yet. For example, if the local load found no records, the map is empty, so the first
            // broadcast still fills the UI or shows the empty state.
            if ((serverSavedRecordIds != null && serverSavedRecordIds.length > 0) ||
                    (navIdToNavName != null && navIdToNavName.size() == 0)) {
                populateCurrentScheduleNDPRSBundle();
                updateUi(0);
            }

            // Status codes: 1 is success, -1 is no network, 0 is failure. A broadcast without a
            // status falls back to 0 and is reported as a failure.
            if (status == 1) {
                if (refreshOnlyAction) {
                    Toast toast = Toast.makeText(currentContext, R.string.toast_sync_completed, Toast.LENGTH_SHORT);
                    toast.show();
                }
                // Alerts are rescheduled only when the download returned active record ids. A
                // successful download with none leaves existing alerts as they are.
                if (serverSavedRecordIds != null && serverSavedRecordIds.length > 0) {
                    MTSchedules.fireNextAppAlerts(currentContext);
                }
            } else if (status == -1) {
                Toast.makeText(currentContext, R.string.toast_no_net, Toast.LENGTH_SHORT).show();
            } else if (status == 0) {
                if (refreshOnlyAction) {
                    Toast.makeText(currentContext, R.string.toast_error_loading, Toast.LENGTH_SHORT).show();
                } else {
                    //Its a background refresh error
                    Utils.showInfoDialog(R.string.errorText, R.string.could_not_sync_data, "error_dialog", currentActivity);
                }
            }
        }
    };

    /**
     * Dispatches on the fragment name. "show_schedule" is a date change, so it re-renders the
     * current record for that date. "add_reminders" comes from the empty-schedule prompt.
     * "shownotif" leaves the notification view and starts the normal data load.
     */
    @Override
    public synchronized void onDataRecievedFromFragment(String fragmentName, Bundle dataBundle) {
        if (fragmentName.equals("show_schedule")) {
            String date = dataBundle.getString("sch_date");
            // The date comes from the fragment in dd/MM/yyyy form, which
            // getScheduleBundleForDateForRecordId converts for the database query. The detail
            // fragment is shown again from the cached dprsBundle because it does not depend on the
            // date.
            showSchedulerScheduleFragment(getScheduleBundleForDateForRecordId(date, currentRecordIdInView), date, currentRecordIdInView + "");
            showScheduleDPRSFragment(dprsBundle.getBundle(currentRecordIdInView + ""), currentRecordIdInView + "");
        } else if (fragmentName.equals("add_reminders")) {
            // Clearing the field lets updateUi show the prompt again if the schedule is still
            // empty later.
            emptySchedulePromptDialog = null;
            Utils.setGATrackerOnButtonPress(currentActivity, "sch_add_selfie");
            // The activity is started directly with an empty target uid, without the connectivity
            // check that addNewSelefie makes.
            startAddNewSelfieRecActivity("");
        } else if(fragmentName.equals("shownotif")){
            // Undoes the hiding done in showNotificationFragment: the title is turned off and the
            // top toolbar, bottom toolbar and tab indicator are shown again.
            getCommonActionBar().setDisplayShowTitleEnabled(false);
            toolbar_main.setVisibility(View.VISIBLE);
            findViewById(R.id.toolbar_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_indicator).setVisibility(View.VISIBLE);
            onCreateDataLoading();
        }
    }

    /**
     * The adapter's last entry is the "add new record" item appended by
     * getActionBarActiveRecordNamesAdapter, so it opens an info dialog instead of a schedule. Any
     * other position maps to a record id through the id array that parallels the adapter.
     */
    @Override
    public synchronized boolean onNavigationItemSelected(int position, long itemId) {
        if (position == mActionBarNavigationModeListAdapter.getCount() - 1) {
            Utils.showInfoDialog(R.string.add_new_record, R.string.add_new_rec_dlg_text, "add_new_rec_info", currentActivity);
        } else {
            String uid = this.mActionBarNavigationModeListAdapterIds[position];
            if (position > mActionBarNavigationModeListAdapterIds.length - 1) {
                MTErrorHandler.reportError(TAG, "Got position from navigation drop down click which is not in navIdToNavName. Position=" + position + " navIdToNavName=" + navIdToNavName.toString());
                return true;
            }
            // Every other selection renders the chosen record with today's date.
            showScheduleFragments(position, uid);
        }
        return true;
    }

    /**
     * Replaces the schedule container with a fresh SchedulerScheduleFragment, first removing any
     * tagged fragments listed in removeAllFragements within the same transaction. Nothing happens
     * while the activity is finishing. A null bundle becomes an empty one, so the fragment always
     * receives "sch_bundle".
     */
    private void showSchedulerScheduleFragment(Bundle schBundle, String dateString, String recordId) {
        if(isFinishing()){
            return;
        } else {
            if (schBundle == null) {
                schBundle = new Bundle();
            }
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            removeAllFragements(ft);
            Fragment fr = new SchedulerScheduleFragment();
            Bundle frBundle = new Bundle();
            frBundle.putBundle("sch_bundle", schBundle);
            frBundle.putString("sch_date", dateString);
            // The argument named "rec_date" carries the record id string, not a date.
            frBundle.putString("rec_date", recordId);
            fr.setArguments(frBundle);
            ft.replace(R.id.scheduler_schedule_fragment_container, fr, "schedule_fragment");
            // Commit the transaction
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Replaces only the detail container with a new SchedulerDPRSFragment. It does not call
     * removeAllFragements, so it relies on the schedule fragment transaction for cleanup. A null
     * bundle becomes an empty one.
     */
    private void showScheduleDPRSFragment(Bundle dprsBundle, String recordId) {
        if(isFinishing()){
            return;
        } else {
            if (dprsBundle == null) {
                dprsBundle = new Bundle();
            }
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            Fragment fr = new SchedulerDPRSFragment();
            Bundle frBundle = new Bundle();
            frBundle.putString("record_id", recordId);
            frBundle.putBundle("dprsBundle", dprsBundle);
            fr.setArguments(frBundle);
            ft.replace(R.id.scheduler_dprs_fragment_container, fr, "dprs_fragment");

            // Commit the transaction
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Switches to the scroll layout, shows today's schedule and the detail list for the record id,
     * then records the id and label. updateUi uses the stored label to restore the selection after
     * a rebuild.
     */
    private void showScheduleFragments(int position, String uid) {
        showScrollView();
        // The date is formatted dd/MM/yyyy here, matching the format the schedule fragment sends
        // back with "show_schedule".
        showSchedulerScheduleFragment(schedulesBundle.getBundle(uid), Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "dd/MM/yyyy"), uid);
        showScheduleDPRSFragment(dprsBundle.getBundle(uid), uid);
        getFragmentManager().addOnBackStackChangedListener(backStackChangeListener);
        // uid is the record id as a string, as stored in navIdToNavName and in the adapter id
        // array.
        currentRecordIdInView = Utils.getStringToLong(uid);
        currentNavDropDown = mActionBarNavigationModeListAdapter.getItem(position);
    }

    /**
     * Registered in onResume and unregistered in onPause, so download results arrive only while
     * the activity is in the foreground. The action string in the filter has to match the one the
     * download service broadcasts.
     */
    private void registerBroadcastReceiverListener() {
        // Get the LocalBroadcastManager instance
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.lanberel.healthpie.broadcast.schedulesmeta");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(onSchDownloadMessageReceiver, filter);
    }

    /**
     * resultCode is 1 only when called from onActivityResult. In that case the bottom toolbar is
     * rebuilt only if it still shows the empty-state menu. The three cases are: records exist, none
     * exist, or a pending action command from the launching intent has to be honoured once.
     */
    private synchronized void updateUi(int resultCode) {
        // A non-empty schedulesBundle means at least one record has reminders today, after
        // cleanUpScheduleBundle has dropped the empty ones.
        if (schedulesBundle.size() > 0) {
            if (MTConstants.MT_NOTIFICATION_DEBUG) {
                MTSchedules.fireNextAppAlerts(currentContext);
            }
            // The adapter labels and the uids array come from navIdToNavName in the same order,
            // plus the trailing "add new record" entry whose id is "0".
            Utils.NavAdapterDataWithId adapterData = getActionBarActiveRecordNamesAdapter();
            ArrayAdapter<String> adapter = adapterData.adapter;
            String[] uids = adapterData.ids;
            if(resultCode != 1 || ((Toolbar) findViewById(R.id.toolbar_bottom)).getMenu().findItem(R.id.scheduler_edit_schedule) == null) {
                displayBottomToolbar(R.menu.activity_schedule_menu);
            }
            ActionBar actionBar = getCommonActionBar();
            super.setmActionBarNavigationModeAdapterNLister(adapter, this, uids);
            // Stays -1 unless an edit or view command resolves a local record below. The edit
            // branch later opens the editor only when this is greater than -1.
            long currentRecordId = -1;
            // A record just added or edited takes priority. Its id is matched as a string against
            // the adapter ids. If it is not found, the selection is left as it is.
            if (newSelfieRecordIdAdded != null && newSelfieRecordIdAdded > 0) {
                ArrayList<String> uidList = new ArrayList<String>(Arrays.asList(uids));
                int position = uidList.indexOf(newSelfieRecordIdAdded + "");
                //If for some reason the added uid is not present then default to the current uid.
                if (position >= 0) {
                    if (actionBar != null) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                }
            } else {
                // Without a new record, the previous selection is restored by label. getPosition
                // returns -1 when the label is gone, for example after the record expired, and
                // then the selection is not changed.
                int selectedItemPosition = -1;
                //-1 means not found. uids cannot be -1 in our case so no problem.
                if (currentNavDropDown != null && !currentNavDropDown.equals("")) {
                    //We need to use the currentNavDropDownValue to keep the same nav selection. But this has risk when the user changes language
                    //But thats a rare case and it should work most of the time. Otherwise we have to loose ui state on configuration change.
                    selectedItemPosition = adapter.getPosition(currentNavDropDown);
                }
                // A view or edit command needs a non-empty server type and a positive server id.
                // The first local record owned by that pair becomes the selection. A view command
                // is marked done here, while an edit command is marked done further down when the
                // editor is opened.
                if (!actionCmdTaken && (actionCmd_arg.equals(ACTION_CMD_VIEW_SCH) || actionCmd_arg.equals(ACTION_CMD_EDIT_SCH)) && !actionForRecSvrTyp.equals("") && actionForRecSvrId > 0) {
                    List<Record> recordList = RecordDbProxy.getRecordListForOwner(actionForRecSvrTyp, actionForRecSvrId);
                    if(recordList.size() > 0) {
                        Record record = recordList.get(0);
                        currentRecordId = record.getId();
                        // The result is used as a drop-down index, and a negative value leaves the
                        // selection unchanged.
                        selectedItemPosition = Utils.arrayContainsElement(mActionBarNavigationModeListAdapterIds, currentRecordId + "");
                        if (actionCmd_arg.equals(ACTION_CMD_VIEW_SCH)) {
                            actionCmdTaken = true;
                        }
                    } else {
                        // No local record matches the server type and id, and actionCmdTaken stays
                        // false for this case.
                        Utils.showInfoDialog(R.string.errorText, R.string.no_schedule_found, "no_sch_dlg", currentActivity);
                    }
                }
                if (selectedItemPosition >= 0) {
                    if (actionBar != null) {
                        actionBar.setSelectedNavigationItem(selectedItemPosition);
                    }
                }
            }

            // Turns off the logo and asks the window for a split action bar when narrow.
            createActionBarCustomView(actionBar);

            Utils.turnOnContentFrame(currentActivity);
            // The spinner is stopped here as well as in the broadcast receiver, because a full
            // reload can finish before the refresh broadcast arrives.
            View refreshButton = findViewById(R.id.scheduler_refresh);
            if (refreshButton != null) {
                Animation animation = refreshButton.getAnimation();
                if (animation != null) {
                    refreshButton.clearAnimation();
                    animation.setRepeatCount(0);
                }
            }
            // The add command is honoured whether or not records exist. actionForUid from the
            // launch data is passed on as the target profile.
            if (!actionCmdTaken && actionCmd_arg.equals(ACTION_CMD_ADD_SCH)) {
                actionCmdTaken = true;
                addNewSelefie(new ConnectivityModel(currentContext).isConnected(),actionForUid);
            } else if (!actionCmdTaken && actionCmd_arg.equals(ACTION_CMD_EDIT_SCH) && !actionForRecSvrTyp.equals("") && actionForRecSvrId > 0) {
                actionCmdTaken = true;
                // When the edit command found no record, currentRecordId is still -1, so the
                // command is consumed without opening the editor.
                if ( currentRecordId > -1 ) {
                    editSelfieRecord(currentRecordId, new ConnectivityModel(currentContext).isConnected());
                }
            }

        } else {
            // Empty branch: no record has reminders today, so the non-scroll layout, the "no
            // active records" text and the empty-state menu are shown.
            Utils.turnOnContentFrame(currentActivity);
            // showNonScrollView hides no_active_records_tv, so it has to run before the text is
            // made visible on the next line.
            showNonScrollView();
            ((TextView) findViewById(R.id.no_active_records_tv)).setVisibility(View.VISIBLE);
            displayBottomToolbar(R.menu.activity_schedule_empty_menu);
            if (!actionCmdTaken && actionCmd_arg.equals(ACTION_CMD_ADD_SCH)) {
                actionCmdTaken = true;
                addNewSelefie(new ConnectivityModel(currentContext).isConnected(),actionForUid);
            } else if (!actionCmdTaken && (actionCmd_arg.equals(ACTION_CMD_VIEW_SCH) || actionCmd_arg.equals(ACTION_CMD_EDIT_SCH))) {
                Utils.showInfoDialog(R.string.errorText, R.string.no_schedule_found, "no_sch_dlg", currentActivity);
            } else {
                // The prompt is added only once. onDataRecievedFromFragment clears the field when
                // the user chooses to add reminders from it.
                if (emptySchedulePromptDialog == null) {
                    showEmptyScheduleDialog();
                }
            }
        }
    }

    /**
     * Adds a 46 dp bottom margin to the content frame so the bottom toolbar does not cover
     * content, then replaces the toolbar's menu with the given resource.
     */
    private void displayBottomToolbar(int activityScheduleMenuId) {
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.mt_content_frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
        params.setMargins(0,0,0,Utils.dpToPx(currentContext,46));
        frameLayout.setLayoutParams(params);
        Toolbar bottomToolbar = (Toolbar) findViewById(R.id.toolbar_bottom);
        // Inflate a menu to be displayed in the toolbar
        bottomToolbar.getMenu().clear();
        // inflateMenu adds to the existing menu, so the clear above prevents duplicate items when
        // switching between the full and empty menus.
        bottomToolbar.inflateMenu(activityScheduleMenuId);
        // Medicine delivery is offered only where it is available.
        MenuItem medDeliverMenuItem = bottomToolbar.getMenu().findItem(R.id.scheduler_med_deliver);
        if (medDeliverMenuItem != null) {
            medDeliverMenuItem.setVisible(MTSettings.isMedDeliveryAvailable());
        }
        // Every bottom toolbar click goes through bottomBarItemsSelected.
        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.e("MTSCH","Reached menu click");
                bottomBarItemsSelected(item);
                return false;
            }
        });
    }

    /**
     * The field is assigned before the transaction so that a later updateUi on the empty branch
     * sees it and does not add a second prompt.
     */
    private void showEmptyScheduleDialog() {
        emptySchedulePromptDialog = new EmptySchedulePromptDialog();
        getFragmentManager().beginTransaction().add(emptySchedulePromptDialog, "empty_schedule_prompt_frag").commit();
    }

    /**
     * The database reads and bundle building run on a plain background thread.
     * GetScheduleDataNUpdateThread posts the UI update back itself.
     */
    private void reloadFullScheduleData() {
        GetScheduleDataNUpdateThread getSchDataNUpdateThread = new GetScheduleDataNUpdateThread();
        new Thread(getSchDataNUpdateThread).start();
    }

    /**
     * Static so other code can start a refresh with just a Context. The "refresh" extra set to
     * true is the one extra this method adds. The background load in GetScheduleDataNUpdateThread
     * queues the same service without it.
     */
    public static void refreshScheduleData(Context mContext) {
        Intent scheduleDownloadIS = new Intent(mContext, ScheduleDownloadIS.class);
        scheduleDownloadIS.putExtra("refresh", true);
        ScheduleDownloadIS.enqueueWork(mContext, scheduleDownloadIS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class runs.
        // Utils.isShowActivity is later checked against it.
        activityNameInView = "scheduler";
        super.onCreate(savedInstanceState);
        // When isShowActivity is false, no layout is added and no data is loaded in this method.
        if (Utils.isShowActivity(activityNameInView)) {
            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.mt_content_frame);
            frameLayout.addView(getLayoutInflater().inflate(R.layout.scheduler_activity, null, false));
            Toolbar bottomToolbar = (Toolbar) findViewById(R.id.toolbar_bottom);
            bottomToolbar.setVisibility(View.VISIBLE);
            // The action data is parsed only when a command is present. Missing keys take the
            // defaults "" and 0. For example, {"type": "t", "id": "42"} gives actionForRecSvrTyp
            // "t", actionForRecSvrId 42, an actionForUid of "" and a notification id of 0.
            if (!actionCmd_arg.equals("")) {
                JSONObject actionDataJsonObj = this.actionDataJsonObj;
                String stringId;
                try {
                    if (actionDataJsonObj.has(ACTION_FOR_REC_SVR_TYPE)) {
                        actionForRecSvrTyp = actionDataJsonObj.getString(ACTION_FOR_REC_SVR_TYPE);
                    } else {
                        actionForRecSvrTyp = "";
                    }
                    if (actionDataJsonObj.has(ACTION_FOR_REC_SVR_ID)) {
                        stringId = actionDataJsonObj.getString(ACTION_FOR_REC_SVR_ID);
                    } else {
                        stringId = "0";
                    }
                    // Utils.getStringToLong turns the id text into the long that updateUi requires
                    // to be greater than 0.
                    actionForRecSvrId = Utils.getStringToLong(stringId);
                    actionForUid = actionDataJsonObj.has(ACTION_FOR_UID) ? actionDataJsonObj.getString(ACTION_FOR_UID) : "";
                    actionForNotifId = actionDataJsonObj.has(ACTION_FOR_NOTIF_ID) ? actionDataJsonObj.getInt(ACTION_FOR_NOTIF_ID) : 0;
                } catch (Exception e) {
                    // An exception stops parsing, so the fields keep whatever was assigned before
                    // the failing key, and the schedule still loads.
                    MTErrorHandler.reportError(TAG, "Could not read the action_data_json. action_data_json=" + actionDataJsonObj, e);
                }
            }
            // For a notification command the data load is postponed until the notification
            // fragment reports "shownotif". If a fragment with that tag already exists, as when
            // the activity is recreated with its fragments restored, loading starts at once
            // instead of adding another fragment.
            if(actionCmd_arg.equals(ACTION_CMD_SHOW_NOTIF)){
                Fragment fragment = getFragmentManager().findFragmentByTag("schedule_notif_fragment");
                if(fragment == null)
                    showNotificationFragment(actionForNotifId);
                else
                    onCreateDataLoading();
            } else {
                onCreateDataLoading();
            }
        }
    }

    /**
     * Starts the local schedule load, which also queues a server download, and a settings download
     * for the master profile.
     */
    private void onCreateDataLoading() {
        Utils.turnOnCommonCenterQuickBarOnly(this);
        reloadFullScheduleData();
        MTSettings.startDownloadSettingsForMasterProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, paired with the unregister in onPause.
        registerBroadcastReceiverListener();
        if (Utils.isShowActivity(activityNameInView) && reloadOnResume) {
            Utils.turnOnCommonCenterQuickBarOnly(this);
            reloadFullScheduleData();
            reloadOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here is why updateUi is not driven by download broadcasts while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSchDownloadMessageReceiver);
        // Queues ClearActionQueueIS with the scheduler pause event. onStop queues it again with
        // the stop event.
        Intent clearActionQueueIntent = new Intent(currentContext, ClearActionQueueIS.class);
        clearActionQueueIntent.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.ON_SCHEDULER_ACTIVITY_PAUSE);
        ClearActionQueueIS.enqueueWork(currentContext, clearActionQueueIntent);
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed before super.onStop, so a progress dialog shown by
        // showRecordSlider or onActivityResult does not stay attached to a stopped activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
        Intent clearActionQueueIntent = new Intent(currentContext, ClearActionQueueIS.class);
        clearActionQueueIntent.putExtra("trigger_event", MTAppLiveSingleton.ACTION_EVENTS.ON_SCHEDULER_ACTIVITY_STOP);
        ClearActionQueueIS.enqueueWork(currentContext, clearActionQueueIntent);
    }

    /**
     * Builds the drop-down adapter from navIdToNavName and appends a final "add new record" entry
     * with id "0". For example, {"12": "A - Flu", "15": "B - Cold"} gives the labels [A - Flu, B -
     * Cold, add_new_record text] and the ids [12, 15, 0].
     */
    private Utils.NavAdapterDataWithId getActionBarActiveRecordNamesAdapter() {
        String[] dropDownVal = navIdToNavName.values().toArray(new String[navIdToNavName.size()]);
        String[] uids = navIdToNavName.keySet().toArray(new String[navIdToNavName.size()]);
        //Last option is add new record.
        dropDownVal = Arrays.copyOf(dropDownVal, dropDownVal.length + 1);
        uids = Arrays.copyOf(uids, uids.length + 1);
        dropDownVal[dropDownVal.length - 1] = getString(R.string.add_new_record);
        uids[uids.length - 1] = "0";
        if (uids.length != dropDownVal.length) {
            MTErrorHandler.reportError(TAG, "size of dropdownvalus and uids dont match. uids=" + uids + ", values=" + dropDownVal);
            dropDownVal = new String[0];
            uids = dropDownVal;
        }
        // The adapter uses the action bar's themed context, so the spinner text matches the action
        // bar theme.
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(getCommonActionBar().getThemedContext(),
                        android.R.layout.simple_spinner_item, android.R.id.text1, dropDownVal);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Utils.NavAdapterDataWithId adapterData = new Utils.NavAdapterDataWithId();
        adapterData.adapter = arrayAdapter;
        adapterData.ids = uids;
        return adapterData;
    }

    /**
     * The actionBar parameter is dereferenced without a check, so callers must pass a non-null
     * action bar.
     */
    private void createActionBarCustomView(ActionBar actionBar) {
        actionBar.setDisplayUseLogoEnabled(false);
        getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The medicine delivery item is shown only when MTSettings reports the service as
        // available. The bottom toolbar applies the same rule in displayBottomToolbar.
        MenuItem medDeliverMenuItem = menu.findItem(R.id.scheduler_med_deliver);
        if (medDeliverMenuItem != null) {
            medDeliverMenuItem.setVisible(MTSettings.isMedDeliveryAvailable());
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is enabled as up only by showNotificationFragment, and pressing it behaves like
            // back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void bottomBarItemsSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        // Connectivity is checked once per click and passed to the handlers that need a network.
        boolean isConnected = new ConnectivityModel(this).isConnected();
        switch (id) {
            case R.id.scheduler_add_new_selfie:
                addNewSelefie(isConnected,"");
                Utils.setGATrackerOnButtonPress(currentActivity, "sch_add_selfie");
                break;

            case R.id.scheduler_edit_schedule:
                //Cannot edit a paper record
                editSelfieRecord(currentRecordIdInView, isConnected);
                break;

            case R.id.scheduler_show_prs:
                showRecordSlider();
                Utils.setGATrackerOnButtonPress(currentActivity, "sch_show_prs");
                break;

            case R.id.scheduler_med_deliver:
                // Without a network only an info dialog is shown. With one, a confirmation dialog
                // tagged "meddeliv" receives the current record id. The button press is tracked
                // either way.
                if (!isConnected) {
                    Utils.showInfoDialog(R.string.dlg_title_no_net, R.string.medicine_delivery_dialog_no_internet_text, "info_nonet_fr_view", currentActivity);


                } else {
                    ConfirmRecordActionDialogFragment confirmRecordActionDialogFragment = new ConfirmRecordActionDialogFragment();
                    Bundle inputBundle = new Bundle();
                    inputBundle.putLong("record_id", currentRecordIdInView);
                    confirmRecordActionDialogFragment.setInputs(inputBundle, R.string.confirm_order_dialog_header, R.string.records_medicine_delivery_dialog_text, R.string.confirm_order, R.string.cancelText, "meddeliv");
                    getFragmentManager().beginTransaction().add(confirmRecordActionDialogFragment, "med_del_fr_view").commit();
                }
                Utils.setGATrackerOnButtonPress(currentActivity, "sch_med_order");
                break;

            case R.id.scheduler_refresh:
                // Starts an endless clockwise rotation on the refresh button. The broadcast
                // receiver or updateUi stops it when the download finishes.
                View refreshButton = findViewById(R.id.scheduler_refresh);
                if (refreshButton != null) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotation_clockwise);
                    animation.setRepeatCount(Animation.INFINITE);
                    refreshButton.startAnimation(animation);
                }
                // Uses the static entry point, so the broadcast that comes back carries the
                // refresh flag and the user gets the sync toast.
                SchedulerActivity.refreshScheduleData(currentContext);
                Utils.setGATrackerOnButtonPress(currentActivity, "sch_refresh");
                break;

            case R.id.scheduler_notification_settings:
                startSettingsFragment();
                Utils.setGATrackerOnButtonPress(currentActivity, "sch_setting");
                break;

            case R.id.scheduler_report_error:
                // Same pattern as medicine delivery: a dialog when offline, otherwise a
                // confirmation tagged "report_error" carrying the current record id.
                if (!isConnected) {
                    Utils.showInfoDialog(R.string.dlg_title_no_net, R.string.report_error_dialog_no_internet_text,  "info_del_fr_view", currentActivity);
                } else {
                    ConfirmRecordActionDialogFragment confirmRecordActionDialogFragment = new ConfirmRecordActionDialogFragment();
                    Bundle inputBundle = new Bundle();
                    inputBundle.putLong("record_id", currentRecordIdInView);
                    confirmRecordActionDialogFragment.setInputs(inputBundle, R.string.report_error_header_text, R.string.report_error_body_text, R.string.confirmText, R.string.cancelText, "report_error");
                    getFragmentManager().beginTransaction().add(confirmRecordActionDialogFragment, "report_error_fr_view").commit();
                }
                Utils.setGATrackerOnButtonPress(currentActivity, "sch_rep_error");
                break;
        }
    }

    /**
     * Only records whose source type is "b2c_selfie" open the editor, and only with a network.
     * Other source types get a "not allowed" dialog. An id with no local record does nothing
     * except track the button press.
     */
    private void editSelfieRecord(long currentRecordIdInView, boolean isConnected) {
        Record record = RecordDbProxy.getRecordForId(currentRecordIdInView);
        if (record != null) {
            if (record.getSource_type().equals("b2c_selfie")) {
                if (!isConnected) {
                    Utils.showInfoDialog(R.string.dlg_title_no_net, R.string.selfie_edit_start_no_net,  "info_del_fr_view", currentActivity);
                } else {
                    startEditSelfieRecActivity(currentRecordIdInView);
                }
            } else {
                Utils.showInfoDialog(R.string.edit_schedule, R.string.sch_edit_paper_not_allowed, "info_del_fr_view", currentActivity);
            }
        }
        Utils.setGATrackerOnButtonPress(currentActivity, "sch_edit");
    }

    /**
     * The add flow needs a network. Offline, only an info dialog appears.
     */
    private void addNewSelefie(boolean isConnected, String targetUid) {
        if (!isConnected) {
            Utils.showInfoDialog(R.string.dlg_title_no_net, R.string.selfie_add_start_no_net, "info_del_fr_view", currentActivity);
        } else {
            startAddNewSelfieRecActivity(targetUid);
        }
    }

    /**
     * Add and edit both use request code 1 and the same activity. The add flow passes a target
     * "uid", and onActivityResult handles both by reading "record_id".
     */
    private void startAddNewSelfieRecActivity(String targetUid) {
        Intent addNewSelfieIntent = new Intent(currentContext, AddSelfieRecActivity.class);
        addNewSelfieIntent.putExtra("uid", targetUid);
        startActivityForResult(addNewSelfieIntent, 1);
    }

    /**
     * Passing "record_id" instead of "uid" puts AddSelfieRecActivity in edit mode for that record.
     */
    private void startEditSelfieRecActivity(long currentRecordIdInView) {
        Intent addNewSelfieIntent = new Intent(currentContext, AddSelfieRecActivity.class);
        addNewSelfieIntent.putExtra("record_id", currentRecordIdInView);
        startActivityForResult(addNewSelfieIntent, 1);
    }

    /**
     * When the add/edit activity returns RESULT_OK, this reloads the bundles synchronously under a
     * progress dialog and rebuilds the UI so the returned record is selected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 &&
                resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // getLong returns 0 when the extra is missing, and updateUi ignores values that are
            // not greater than 0. The result intent must not be null here.
            newSelfieRecordIdAdded = bundle.getLong("record_id");
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = Utils.showProgressDialog(currentActivity, "", R.string.pdlg_just_a_moment);
            }
            populateCurrentScheduleNDPRSBundle();
            // requestCode is 1 here, which tells updateUi not to re-inflate the bottom toolbar
            // unless it still shows the empty-state menu.
            // The rebuild runs on the UI thread, so the progress dialog covers it.
            updateUi(requestCode);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Loads the record slider data on a background thread while a progress dialog shows, then on
     * the UI thread either shows a toast when there are no images to fetch or opens
     * RecordSliderActivity with the three values.
     */
    private void showRecordSlider() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = Utils.showProgressDialog(currentActivity, null, R.string.pdlg_just_a_moment);
        }
        final Runnable showRecordSliderThread = new Runnable() {
            @Override
            public void run() {
                // The slider data is for the record currently in view, read when the thread runs.
                Bundle sequencedSliderBundle = MTRecords.getRecordSliderDataForRecordId(currentRecordIdInView);
                final String unique_req = sequencedSliderBundle.getString("current_unique_req");
                final String sequencedRecordImages = sequencedSliderBundle.getString("sequencedRecordImages");
                final Bundle recordImagesToFetch = sequencedSliderBundle.getBundle("recordImagesToFetch");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (recordImagesToFetch.size() == 0) {
                            Toast.makeText(currentContext, R.string.tst_no_records_to_show, Toast.LENGTH_LONG).show();
                        } else {
                            Intent showImageViewer = new Intent(currentContext, RecordSliderActivity.class);
                            showImageViewer.putExtra("sequencedRecordImages", sequencedRecordImages);
                            showImageViewer.putExtra("current_unique_req", unique_req);
                            showImageViewer.putExtra("recordImagesToFetch", recordImagesToFetch);
                            startActivity(showImageViewer);
                        }
                    }
                });
            }
        };
        Thread thread = new Thread(showRecordSliderThread);
        thread.start();
    }

    /**
     * Wires the shared error screen's retry button to start a fresh local load, the same way
     * onCreateDataLoading does.
     */
    private void retryOnClick() {
        ((Button) findViewById(R.id.mt_error_retry_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.turnOnCommonCenterQuickBarOnly(currentActivity);
                reloadFullScheduleData();

            }
        });
    }
    /**
     * Turns the screen into a reminder notification view: shows the title with an up button, hides
     * the toolbars, the tab indicator and both schedule containers, and puts
     * SchedulerNotificationHandlerFragment into its own container.
     */
    private void showNotificationFragment(int id) {
        ActionBar ab = getCommonActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Medication Reminders ");
        toolbar_main.setVisibility(View.GONE);
        findViewById(R.id.toolbar_bottom).setVisibility(View.GONE);
        findViewById(R.id.tab_indicator).setVisibility(View.GONE);
        ((ScrollView) findViewById(R.id.schedule_activity_scrollview_container)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.schedule_activity_nonscroll_container)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.scheduler_noti_fragment_container)).setVisibility(View.VISIBLE);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fr = new SchedulerNotificationHandlerFragment();
        Bundle frBundle = new Bundle();
        // The id is passed under NotificationReceiver.NOTIFICATION_ID, the key the notification
        // fragment reads its id from.
        frBundle.putInt(NotificationReceiver.NOTIFICATION_ID, id);
        fr.setArguments(frBundle);
        ft.replace(R.id.scheduler_noti_fragment_container, fr, "schedule_notif_fragment");
        ft.commit();
    }

    /**
     * The three containers are mutually exclusive. This shows the scrolling schedule and hides the
     * other two.
     */
    private void showScrollView() {
        ((LinearLayout) findViewById(R.id.schedule_activity_nonscroll_container)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.scheduler_noti_fragment_container)).setVisibility(View.GONE);
        ((ScrollView) findViewById(R.id.schedule_activity_scrollview_container)).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the non-scrolling container and also hides the "no active records" text. The empty
     * branch of updateUi shows the text again afterwards.
     */
    private void showNonScrollView() {
        ((ScrollView) findViewById(R.id.schedule_activity_scrollview_container)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.scheduler_noti_fragment_container)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.schedule_activity_nonscroll_container)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.no_active_records_tv)).setVisibility(View.GONE);
    }

    /**
     * EXTRA_SHOW_FRAGMENT opens SettingsActivity directly on RemindersSettingsFragment instead of
     * its header list.
     */
    private void startSettingsFragment() {

        Intent i = new Intent(currentContext, SettingsActivity.class);
        i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, RemindersSettingsFragment.class.getName());
        startActivity(i);
    }

    /**
     * Adds a remove for each of the four tagged fragments that currently exists to the caller's
     * transaction, so the removals and the following replace are applied together.
     */
    private void removeAllFragements(FragmentTransaction ft) {
        String[] fragements = new String[4];
        fragements[0] = "schedule_fragment";
        fragements[1] = "dprs_fragment";
        fragements[2] = "show_prs_fr_view";
        fragements[3] = "settings_fragment";
        for (String fragment : fragements) {
            if (getFragmentManager().findFragmentByTag(fragment) != null) {
                ft.remove(getFragmentManager().findFragmentByTag(fragment));
            }
        }
    }

    /**
     * The name of the top back stack entry decides the layout: the scroll view for
     * "SchedlerActivity", the non-scroll view for the record or settings entries. When the back
     * stack empties, the activity finishes.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangeListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            String currentFragment = getActiveFragment();
            Log.v(TAG, "Current fragement is " + currentFragment);
            if (currentFragment != null) {
                switch (currentFragment) {
                    case "SchedlerActivity":
                        showScrollView();
                        break;
                    case "show_prs_fr":
                    case "settings_fr":
                        showNonScrollView();
                        break;
                }
            } else {
                //Nothing left on the back stack, so close the activity.
                SchedulerActivity.this.finish();

            }
        }
    };

    /**
     * Returns the name of the topmost back stack entry, or null when the back stack is empty.
     */
    private String getActiveFragment() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        String tag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        return tag;
    }

    /**
     * Reads today's expanded schedules and rebuilds all three data structures from them. When
     * today has no entries, schedulesBundle, navIdToNavName and dprsBundle keep their previous
     * contents. On a first load that means they stay empty and updateUi takes the empty branch.
     */
    private synchronized void populateCurrentScheduleNDPRSBundle() {
        String dateString = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyyMMdd");
        // The date is formatted yyyyMMdd and parsed to an int because the database query keys
        // expanded schedules by that eight-digit number.
        List<ExpandedSchedule> expandedScheduleList = ExpandedScheduleDbProxy.getExpSchListForDate(Utils.getStringtoInteger(dateString));
        if (expandedScheduleList.size() > 0) {
            // The order matters: createHierBundle fills the map, cleanUpScheduleBundle removes
            // records without reminders from both structures, and createDPRSBundle then iterates
            // the pruned map.
            createHierBundle(expandedScheduleList);
            cleanUpScheduleBundle();
            createDPRSBundle();
        }
    }


    /**
     * For each record in navIdToNavName, builds the detail bundles of all its schedule items, not
     * only today's. Records missing from the database or with an invalid profile uid are skipped,
     * so they have no entry in dprsBundle.
     */
    private void createDPRSBundle() {
        dprsBundle = new Bundle();
        String uid;
        if (navIdToNavName == null) {
            return;
        }
        for (Iterator<String> iterator = navIdToNavName.keySet().iterator(); iterator.hasNext(); ) {
            uid = iterator.next();

            Long recordId = Utils.getStringToLong(uid);
            Record record = RecordDbProxy.getRecordForId(recordId);
            if (record == null) {
                continue;
            }
            Long uIdL = record.getUid();
            if (!MTProfiles.isValidUid(uIdL + "")) {
                continue;
            }
            String doctor = record.getDoctor();
            String digitalRecord = record.getDigital_record();
            String recordDateString = Utils.getDateFromTimeStampInMillis(record.getRecord_date(), "dd MMM, yyyy");
            Bundle dprsItemsBundle = new Bundle();
            List<ScheduleItem> scheduleItemList = ScheduleItemDbProxy.getScheduleItemListForRecordId(recordId);
            for (ScheduleItem scheduleItem : scheduleItemList) {
                Long scheduleItemId = scheduleItem.getId();
                String name = scheduleItem.getSchedule_name();
                String schType = scheduleItem.getSchedule_type();
                String quantity = scheduleItem.getQuantity();
                // A trailing space is added only to a non-empty quantity so it can be joined
                // directly to the food condition text. A note gets a ", " prefix only when
                // non-empty. For quantity "2" the title becomes "name: 2 " plus the condition
                // text. With an empty quantity and an empty condition, the title is just the name.
                quantity = (quantity.equals("")) ? quantity : quantity + " ";
                String cond = Utils.getFoodCondDisplay(scheduleItem.getFood_condition());
                String medType = scheduleItem.getMed_type();
                String itemCode = scheduleItem.getItem_code();
                String whenDesc = scheduleItem.getWhen_desc();
                String duration = scheduleItem.getDuration_desc();
                String note = scheduleItem.getNote();
                note = (note.equals("")) ? note : ", " + note;
                Bundle bundle = new Bundle();
                // Med-like types get a "name: quantity condition" title and a when/note
                // description. Other types use their display type name as the title.
                if (MTSchedules.isSchTypeTreatedLikeMed(schType)) {
                    String qtyNcond = quantity + cond;
                    bundle.putString("alert_name", name);
                    if (qtyNcond.equals("")) {
                        bundle.putString("dprs_item_title", name);
                    } else {
                        bundle.putString("dprs_item_title", name + ": " + qtyNcond);
                    }
                    String itemDesc = whenDesc + note;
                    String startDate = scheduleItem.getStart_date();
                    // " from <start date>" is appended only when the item's start date is a valid
                    // yyyy-MM-dd date and differs from the record date. The record date is
                    // converted back to yyyy-MM-dd for that comparison.
                    if (Utils.isValidDateString(startDate, "yyyy-MM-dd")) {
                        String recordDate = Utils.convertDateTimeFormat(recordDateString, "dd MMM, yyyy", "yyyy-MM-dd");
                        if (!recordDate.equals(startDate)) {
                            startDate = Utils.convertDateTimeFormat(startDate, "yyyy-MM-dd", "dd MMM, yyyy");
                            if (startDate != null) {
                                itemDesc = itemDesc + " from " + startDate;
                            }
                        }
                    }
                    bundle.putString("dprs_item_desc", itemDesc);
                } else {
                    bundle.putString("dprs_item_title", MTSchedules.getSchTypeToDisplaySchType(schType));
                    // For other types, when_desc may hold a date. A valid yyyy-MM-dd value gives
                    // "display date: name, note", otherwise name, when_desc and note are joined
                    // with no separator.
                    if (Utils.isValidDateString(whenDesc, "yyyy-MM-dd")) {
                        whenDesc = Utils.getDisplayFormatDate(whenDesc);
                        bundle.putString("dprs_item_desc", whenDesc + ": " + name + note);
                    } else {
                        bundle.putString("dprs_item_desc", name + whenDesc + note);
                    }
                }

                // Keys shared by both kinds of item. "when_desc" carries the display-formatted
                // date when the branch above converted it, and "alert_name" repeats the same name
                // value.
                bundle.putString("schedule_type", schType);
                bundle.putString("alert_name", name);
                bundle.putString("when_desc", whenDesc);
                bundle.putString("duration_desc", duration);
                bundle.putString("med_type", medType);
                bundle.putString("item_code", itemCode);
                bundle.putString("doctor", doctor);
                bundle.putString("digital_record", digitalRecord);
                bundle.putString("record_date", recordDateString);
                bundle.putLong("schedule_item_id", scheduleItemId);
                bundle.putLong("record_id", recordId);
                bundle.putLong("uid", uIdL);
                // Items are keyed by schedule item id string, so each item appears once per
                // record.
                dprsItemsBundle.putBundle(scheduleItemId + "", bundle);
            }
            dprsBundle.putBundle(uid, dprsItemsBundle);
        }
    }

    /**
     * Runs the local load off the UI thread. It posts updateUi only when some record is available,
     * and always queues a server download afterwards. When nothing is found locally, the
     * receiver's empty-map check makes the first broadcast draw the UI.
     */
    private class GetScheduleDataNUpdateThread implements Runnable {
        @Override
        public void run() {
            populateCurrentScheduleNDPRSBundle();
            if (navIdToNavName != null && navIdToNavName.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUi(0);
                    }
                });
            }
            Intent refreshIntent = new Intent(currentContext, ScheduleDownloadIS.class);
            ScheduleDownloadIS.enqueueWork(currentContext, refreshIntent);
        }
    }

    /**
     * Removes time slots that have no reminders, then removes records that have no slots left from
     * both schedulesBundle and navIdToNavName. Removals are collected first and applied after each
     * loop, so the key sets are not changed while being iterated.
     */
    private void cleanUpScheduleBundle() {
        List<String> toRemove = new ArrayList<String>();
        if (navIdToNavName == null) {
            return;
        }
        for (Iterator<String> uidIterator = schedulesBundle.keySet().iterator(); uidIterator.hasNext(); ) {
            String uid = uidIterator.next();
            Bundle scheduleBundle = schedulesBundle.getBundle(uid);
            List<String> toRemoveReminders = new ArrayList<String>();
            // scheduleBundle is the record's map of abstract times to reminder bundles, as built
            // by updateNavSchBunle.
            for (Iterator<String> schNameIterator = scheduleBundle.keySet().iterator(); schNameIterator.hasNext(); ) {
                String remindersName = schNameIterator.next();
                if (scheduleBundle.getBundle(remindersName).size() == 0) {
                    toRemoveReminders.add(remindersName);
                }
            }
            if (toRemoveReminders.size() > 0) {
                for (String toRemoveRemindersName : toRemoveReminders) {
                    scheduleBundle.remove(toRemoveRemindersName);
                }
            }
            if (scheduleBundle.size() == 0) {
                toRemove.add(uid);
            }

        }
        // Only records that appear in schedulesBundle are examined, so a navIdToNavName entry for
        // a record with no reminders today is kept.
        if (toRemove.size() > 0) {
            for (String toRemoveUid : toRemove) {
                schedulesBundle.remove(toRemoveUid);
                navIdToNavName.remove(toRemoveUid);
            }
        }
    }

    /**
     * Converts a dd/MM/yyyy date to the yyyyMMdd integer the database uses and builds one record's
     * schedule for that day.
     */
    private Bundle getScheduleBundleForDateForRecordId(String dateStr, Long recordId) {
        String dbDateStr = Utils.convertDateTimeFormat(dateStr, "dd/MM/yyyy", "yyyyMMdd");
        List<ExpandedSchedule> expandedScheduleList = ExpandedScheduleDbProxy.getExpSchListForDate(Utils.getStringtoInteger(dbDateStr));
        return getScheduleBundleForRecordId(expandedScheduleList, recordId);
    }

    /**
     * Builds the same abstract time to reminder structure as one schedulesBundle entry, keeping
     * only expanded schedules whose item belongs to recordId and whose record has a valid profile
     * uid. Empty time slots are removed before returning.
     */
    private Bundle getScheduleBundleForRecordId(List<ExpandedSchedule> expandedScheduleList, Long recordId) {
        Bundle navSchBundle = new Bundle();
        for (ExpandedSchedule expandedSchedule : expandedScheduleList) {
            Long abs_schItemId = expandedSchedule.getSchedule_item_id();
            ScheduleItem scheduleItem = ScheduleItemDbProxy.getScheduleItemsForId(abs_schItemId);
            if (scheduleItem != null && recordId.equals(scheduleItem.getRecord_id())) {
                // The record is looked up again for every matching schedule, so one day's
                // reminders can cause repeated identical lookups.
                Record record = RecordDbProxy.getRecordForId(recordId);
                if(record != null && MTProfiles.isValidUid(record.getUid()+"")) {
                    navSchBundle = updateNavSchBunle(expandedSchedule, recordId, navSchBundle);
                }
            }
        }
        List<String> toRemove = new ArrayList<String>();
        for (Iterator<String> navIdIterator = navSchBundle.keySet().iterator(); navIdIterator.hasNext(); ) {
            String navIdStr = navIdIterator.next();
            if (navSchBundle.getBundle(navIdStr).size() == 0) {
                toRemove.add(navIdStr);
            }
        }
        if (toRemove.size() > 0) {
            for (String toRemoveNavIdStr : toRemove) {
                navSchBundle.remove(toRemoveNavIdStr);
            }
        }
        return navSchBundle;
    }

    /**
     * Adds one expanded schedule as a reminder bundle under its abstract time in navBundle,
     * creating the time slot on first use. navBundle is changed in place and also returned.
     * Callers must make sure that both the schedule item and the record exist.
     */
    private Bundle updateNavSchBunle(ExpandedSchedule expandedSchedule, Long recordId, Bundle navBundle) {
        Long abs_schItemId = expandedSchedule.getSchedule_item_id();
        ScheduleItem scheduleItem = ScheduleItemDbProxy.getScheduleItemsForId(abs_schItemId);
        Record record = RecordDbProxy.getRecordForId(recordId);
        Long uid = record.getUid();
        String name = scheduleItem.getSchedule_name();
        String schType = scheduleItem.getSchedule_type();
        String quantity = scheduleItem.getQuantity();
        String foodCond = scheduleItem.getFood_condition();
        String note = scheduleItem.getNote();
        // A null or empty item date stays "". Otherwise yyyy-MM-dd becomes "dd MMM, yyyy" before
        // going into the alert text.
        String date = ((scheduleItem.getDate() == null) || (scheduleItem.getDate().equals("")) ? "" : Utils.convertDateTimeFormat(scheduleItem.getDate(), "yyyy-MM-dd", "dd MMM, yyyy"));
        String itemAlertDesc = MTSchedules.getAlertDesc(name, quantity, foodCond, note, schType, date);
        String navIdStr = expandedSchedule.getAbs_when();
        Long expandedSchId = expandedSchedule.getId();

        Bundle scheduleBundle = new Bundle();
        scheduleBundle.putString("alert_desc", itemAlertDesc);
        scheduleBundle.putString("alert_name", name);
        scheduleBundle.putString("abstract_time", navIdStr);
        scheduleBundle.putBoolean("missed", expandedSchedule.getMissed());
        scheduleBundle.putLong("expanded_schedule_id", expandedSchId);
        scheduleBundle.putLong("schedule_item_id", abs_schItemId);
        scheduleBundle.putString("schedule_type", schType);
        scheduleBundle.putString("date", date);
        scheduleBundle.putLong("record_id",recordId);
        scheduleBundle.putLong("uid", uid);
        Bundle schNameBundle;
        // Reminders that share an abstract time land in the same slot bundle, keyed by expanded
        // schedule id, so two expanded schedules at one time give one slot with two entries.
        if (navBundle.containsKey(navIdStr)) {
            schNameBundle = navBundle.getBundle(navIdStr);
        } else {
            schNameBundle = new Bundle();
            navBundle.putBundle(navIdStr, schNameBundle);
        }
        schNameBundle.putBundle(expandedSchId + "", scheduleBundle);
        return navBundle;
    }

    /**
     * Lists records alive after the start of today minus one week that have at least one schedule
     * item and a valid profile uid. If building that cutoff throws, it falls back to now minus one
     * day. The resulting labels fix the drop-down order before today's schedules are added.
     */
    private LinkedHashMap<String, String> createNavIdToNavName() {
        LinkedHashMap<String, String> uidMap = new LinkedHashMap<String, String>();
        List<Record> recordsAlivePostTime = null;
        try {
            recordsAlivePostTime = RecordDbProxy.getRecordListPostAliveTillTime(Utils.getTimeInMillisFromDateTime(
                    Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "dd/MM/yyyy") + " 00:00:00", "dd/MM/yyyy HH:mm:ss")
                    - Utils.oneWeekIntervalInMillis);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not get record alive later than one week back");
            recordsAlivePostTime = RecordDbProxy.getRecordListPostAliveTillTime(System.currentTimeMillis() - Utils.oneDayIntervalInMillis);
        }
        for (Record record : recordsAlivePostTime) {
            Long recordId = record.getId();
            Long rawScheduleItemCountForRecordId = ScheduleItemDbProxy.getScheduleItemCountForRecordId(recordId);
            // A null count is treated the same as zero, and the record is left out.
            if (rawScheduleItemCountForRecordId != null && rawScheduleItemCountForRecordId >= 1) {
                Long record_uid = record.getUid();
                if (!MTProfiles.isValidUid(record_uid + "")) {
                    continue;
                }
                String name = record.getName();
                // The label falls back from the record name to the diagnosis and then to the
                // record id when both are null or empty.
                if (name == null || name.equals("")) {
                    name = record.getDiagnosis();
                }
                if (name == null || name.equals("")) {
                    name = recordId + "";
                }
                String uName = MTProfiles.getUidToFirstName(record_uid + "");
                // First names longer than 15 characters are cut to 13 characters plus "..". An
                // 18-character name therefore becomes exactly 15 characters.
                if (uName.length() > 15) {
                    uName = uName.substring(0, 13) + "..";
                }
                String dropDownVal = uName + " - " + name;
                uidMap.put(recordId + "", dropDownVal);
            }
        }

        return uidMap;
    }

    /**
     * Resets schedulesBundle, builds navIdToNavName from recent records, then files each of
     * today's expanded schedules under its record. Schedules whose item, record or profile uid
     * cannot be resolved are skipped.
     */
    private void createHierBundle(List<ExpandedSchedule> expandedScheduleList) {
        schedulesBundle = new Bundle();
        navIdToNavName = createNavIdToNavName();
        for (ExpandedSchedule expandedSchedule : expandedScheduleList) {
            Long abs_schItemId = expandedSchedule.getSchedule_item_id();
            ScheduleItem scheduleItem = ScheduleItemDbProxy.getScheduleItemsForId(abs_schItemId);
            if (scheduleItem == null) {
                continue;
            }
            Long recordId = scheduleItem.getRecord_id();
            Record record = RecordDbProxy.getRecordForId(recordId);
            if (record == null) {
                continue;
            }
            Long uid = record.getUid();
            if (!MTProfiles.isValidUid(uid + "")) {
                continue;
            }
            // Same label rules as createNavIdToNavName. Re-putting an existing key keeps its
            // original position in the LinkedHashMap, while a record missing from that list is
            // appended at the end of the drop-down.
            String uName = record.getName();
            if (uName == null || uName.equals("")) {
                uName = record.getDiagnosis();
            }
            if (uName == null || uName.equals("")) {
                uName = recordId + "";
            }
            String name = MTProfiles.getUidToFirstName(uid + "");
            if (name.length() > 15) {
                name = name.substring(0, 13) + "..";
            }
            String dropDownVal = name + " - " + uName;
            String navIdStr = recordId + "";
            navIdToNavName.put(navIdStr, dropDownVal);

            Bundle navSchBundle;
            // The record's bundle is created the first time one of its schedules is seen. Later
            // schedules for the same record add to the same bundle through updateNavSchBunle.
            if (schedulesBundle.containsKey(navIdStr)) {
                navSchBundle = schedulesBundle.getBundle(navIdStr);
            } else {
                navSchBundle = new Bundle();
                schedulesBundle.putBundle(navIdStr, navSchBundle);
            }

            navSchBundle = updateNavSchBunle(expandedSchedule, recordId, navSchBundle);
            schedulesBundle.putBundle(navIdStr, navSchBundle);
        }
    }
}
