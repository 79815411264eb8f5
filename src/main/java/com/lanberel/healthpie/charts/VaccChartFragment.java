/*
 * Shows one profile's vaccination schedule as groups of rows and lets the user create the schedule
 * from a date of birth, add, edit and delete entries, and correct the date of birth. onCreateView
 * reads the profile id from the arguments and either shows the create panel with a date-of-birth
 * dialog, when no schedule rows exist, or builds the chart. The chart is loaded as an ordered map
 * of age group to entries on a background thread, then inflated into group and row views on the UI
 * thread. Every dialog it opens reports back through onDataRecievedFromFragment, which finds
 * existing rows and groups by view tags and patches them in place. A local broadcast, listened for
 * only while resumed, makes it refresh the date of birth and rebuild the chart.
 */
package com.lanberel.healthpie.charts;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.EmrScheduleDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTEmrSchedules;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Implements the dialog callback interface so that every dialog it opens (date of birth, item,
 * delete confirmation) sends its results back to this fragment as action strings.
 */
public class VaccChartFragment extends MTBaseFragment implements MTDialogFragment.OnDataPassFromFragment {

    private final String TAG = "MTVACSCHEDULEFRAG";
    /**
     * Profile id parsed from the "uid" argument in onCreateView; it is passed to every database
     * query and every dialog opened here.
     */
    private Long uidInView = null;
    private View contentWindow;
    /**
     * Shared by the "start_download" action and onCreateView; the broadcast receiver dismisses it
     * whether or not the request succeeded.
     */
    private ProgressDialog progressDialog = null;
    private TextView dobTV;
    private EditDOBDialog editDOBDialog = null;
    private UpdateVaccChartDOBChangeDialog updateDOBDialog = null;
    /**
     * Y position of the last ACTION_DOWN on any row; one field serves all rows, since only one row
     * is touched at a time.
     */
    private Float lastY = null;
    /**
     * Set only on the UI thread inside showVaccinationChart; addVaccItemGroup adds to it, so
     * groups can only be added after the chart has been built once.
     */
    private LinearLayout vaccScheduleContainer = null;
    /**
     * True once showVaccinationChart has run and false in create mode; showVaccItemDialog uses it
     * to choose between the item dialog and the date-of-birth dialog.
     */
    private Boolean chartDisplayed = false;

    /**
     * Dispatches on the action string sent back by a dialog; each branch ends the method, and an
     * unrecognised action does nothing.
     */
    @Override
    public void onDataRecievedFromFragment(String action, Bundle extras) {

        if (action.equals("start_download")) {

            // The dialog stays up until the chart broadcast arrives and the receiver dismisses it.
            progressDialog = Utils.showProgressDialog(baseActivity, "", getString(R.string.pdlg_fetching_vacc));
            return;
        }

        if (action.equals("edit_item")) {

            Long vacc_id = extras.getLong("vacc_id");
            // Finds the row by the "vacc_id_<id>" tag set in addVaccItemView and refills it from
            // the database, so its position and background colour stay the same.
            View parentContainer = contentWindow.findViewWithTag("vacc_id_" + vacc_id);
            if (parentContainer != null && vacc_id != null) {
                EmrSchedule vaccSchedule = EmrScheduleDbProxy.getEmrScheduleForId(vacc_id);
                if (vaccSchedule != null) {
                    fillVaccItem(parentContainer, vaccSchedule);
                }
            }
            return;
        }

        if (action.equals("add_item")) {

            Long vacc_id = extras.getLong("vacc_id");
            EmrSchedule newVacc = EmrScheduleDbProxy.getEmrScheduleForId(vacc_id);
            // A positive group id adds the entry to an existing group, found by its
            // "vacc_item_group_<first item id>" tag; a missing key reads as 0 and starts a new
            // group.
            Long group_vacc_id = extras.getLong("group_vacc_id");

            if (group_vacc_id > 0) {

                View vaccItemGroup = contentWindow.findViewWithTag("vacc_item_group_" + group_vacc_id);
                int last_vacc_color = (int) vaccItemGroup.getTag(R.id.last_vacc_item_color);
                // Alternates row colours across additions: if the group's last row was white the
                // new one is light blue, otherwise white. The new colour is stored back so the
                // next addition flips again.
                int new_vacc_color = last_vacc_color == R.color.white_color ? R.color.light_blue_bg_color : R.color.white_color;
                addVaccItemView(vaccItemGroup,
                        newVacc,
                        new_vacc_color
                );
                vaccItemGroup.setTag(R.id.last_vacc_item_color, new_vacc_color);

            } else {

                ArrayList<EmrSchedule> newVaccItemsList = new ArrayList<EmrSchedule>();
                newVaccItemsList.add(newVacc);
                // A new single-item group goes at the top of the chart, with the entry's due
                // description as its header.
                addVaccItemGroup(newVaccItemsList, newVacc.getDue_desc(), true);
            }
            return;
        }

        if (action.equals("delete_item_ask")) {

            Long vaccId = extras.getLong("vacc_id");
            EmrSchedule emrSchedule = EmrScheduleDbProxy.getEmrScheduleForId(vaccId);
            String name = emrSchedule.getName();
            // The due date is held as a yyyyMMdd number and shown in the confirmation text as "dd
            // MMM, yyyy" after the name.
            String convertedDate = Utils.convertDateTimeFormat(emrSchedule.getDue_date() + "", "yyyyMMdd", "dd MMM, yyyy");
            Bundle dataBundle = new Bundle();
            dataBundle.putLong("vacc_id", vaccId);
            dataBundle.putString("vaccine_desc", name + " Due On: " + convertedDate);
            ConfirmVaccItemDeleteDialog deleteVaccDialog = new ConfirmVaccItemDeleteDialog();
            deleteVaccDialog.setOnDataPassFromFragment(this);
            deleteVaccDialog.setArguments(dataBundle);
            // The confirmation dialog gets this fragment as its callback, so its answer comes back
            // through this method.
            getFragmentManager().beginTransaction().add(deleteVaccDialog, "rec_del_fr_view").commit();
            Utils.setGATrackerOnButtonPress(baseActivity, "vacc_delete_item");
            return;
        }

        if (action.equals("start_modify_dialog")) {

            Long vaccId = extras.getLong("vacc_id");
            showVaccItemDialog(vaccId, "edit_item");
            Utils.setGATrackerOnButtonPress(baseActivity, "vacc_edit_item");
            return;
        }

        if (action.equals("update_dob_chart")) {

            startEditDOBDialog(getString(R.string.tvt_vacc_edit_dob));
            // The "dob" key is added to the new dialog's arguments after it has been committed,
            // pre-filling it with the profile's date of birth in dd/MM/yyyy.
            editDOBDialog.getArguments().putString("dob", MTProfiles.getUidToDOB("" + uidInView, "dd/MM/yyyy"));
            return;
        }

        if (action.equals("delete_item")) {

            Long vaccId = extras.getLong("vacc_id");
            EmrSchedule emrSchedule = EmrScheduleDbProxy.getEmrScheduleForId(vaccId);
            Long svrId = emrSchedule.getSvr_id();
            // Only entries with a positive server id get a queued server delete, keyed
            // "serverId:uid"; the local row and view are removed in every case.
            if (svrId > 0) {
                MTAppLiveSingleton.ActionQueue.addActionToQueue(
                        "vacc_item_delete_action",
                        svrId + ":" + uidInView,
                        new JSONObject(),
                        0, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS}
                );

                Utils.clearActionQueueAlways();
            }

            EmrScheduleDbProxy.deleteEmrScheduleWithId(vaccId);
            View parentContainer = contentWindow.findViewWithTag("vacc_id_" + vaccId);
            if (parentContainer != null) {
                parentContainer.setVisibility(View.GONE);
                Utils.removeView(parentContainer);
                //If the list of item in the group is empty, delete the group
                View parentGroupContainer = (View) parentContainer.getTag(R.id.vacc_group_view);
                LinearLayout parentItemContainer = (LinearLayout) parentGroupContainer.findViewById(R.id.vacc_items_container);
                if (parentItemContainer != null && parentItemContainer.getChildCount() == 0){
                    Utils.removeView(parentGroupContainer);
                }
            }
        }
    }

    /**
     * Creates a new dialog on every call and replaces the field, so the receiver always dismisses
     * the most recently opened one.
     */
    private void startEditDOBDialog(String tvt_edit_dob) {

        editDOBDialog = new EditDOBDialog();
        Bundle states = new Bundle();
        states.putLong("uid", uidInView);
        states.putString("desc_text", tvt_edit_dob);
        editDOBDialog.setArguments(states);
        editDOBDialog.setOnDataPassFromFragment(this);
        getFragmentManager().beginTransaction().add(editDOBDialog, "edit_dob_fr").commit();
    }

    /**
     * Opened from onCreateView when the profile's date of birth differs from the one the chart was
     * made with; it reports back through the same callback.
     */
    private void startUpdateDOBDialog() {

        updateDOBDialog = new UpdateVaccChartDOBChangeDialog();
        Bundle states = new Bundle();
        states.putLong("uid", uidInView);
        updateDOBDialog.setArguments(states);
        updateDOBDialog.setOnDataPassFromFragment(this);
        getFragmentManager().beginTransaction().add(updateDOBDialog, "update_dob_fr").commit();
    }

    /**
     * Called from onResume and paired with the unregister in onPause, so broadcasts sent while the
     * fragment is paused are not received.
     */
    private void registerBroadcastReceiverListener() {

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(baseActivity);
        IntentFilter filter = new IntentFilter("com.lanberel.healthpie.broadcast.vaccchartdownload");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onChartDownloadMessageReceiver, filter);
    }

    private BroadcastReceiver onChartDownloadMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getBundleExtra("request_log");
            // A status of 1 means success; a missing extra defaults to 0 and shows the failure
            // toast. On success the date text and the chart are rebuilt and the date-of-birth
            // dialog is closed.
            if (intent.getIntExtra("request_status", 0) == 1) {
                updateDobTV();
                showVaccinationChart();
                if (editDOBDialog != null) {
                    editDOBDialog.dismiss();
                }
            } else {
                Toast.makeText(
                        baseActivity,
                        R.string.tst_request_failed,
                        Toast.LENGTH_LONG
                ).show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    private void updateDobTV() {

        // Shows the date of birth stored with the chart settings, not the profile's date; tapping
        // the text opens the edit dialog.
        String vaccDOB = MTSettings.getVaccDOB("" + uidInView);
        dobTV = (TextView) contentWindow.findViewById(R.id.vacc_schedule_dob_tv);
        dobTV.setText(vaccDOB);
        dobTV.setOnClickListener(editDobClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        contentWindow = inflater.inflate(R.layout.vacc_chart_fragment, container, false);

        Bundle dataBundle = getArguments();

        uidInView = Utils.getStringToLong(dataBundle.getString("uid"));
        // A null or zero count means the profile has no chart yet, so the create panel and
        // first-entry date-of-birth dialog are shown.
        Long vacc_schedule_count = EmrScheduleDbProxy.getVaccScheduleCountForUid(uidInView);
        if (vacc_schedule_count == null || vacc_schedule_count == 0) {

            showCreateChart();
            startEditDOBDialog(getString(R.string.tvt_vacc_first_entry_edit_dob));
            Utils.setGATrackerOnCodePoint(baseActivity, "vacc_init_dob");

        } else {

            // showVaccinationChart returns as soon as its thread starts, so this dialog closes
            // before the rows are actually drawn.
            progressDialog = Utils.showProgressDialog(baseActivity, "", R.string.pdlg_just_a_moment);
            showVaccinationChart();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            updateDobTV();

            //Get current profile dob
            if (!MTSettings.isVaccOutdatedDialogNotAllowed()) {

                String profileDOB = MTProfiles.getUidToDOB("" + uidInView, "dd/MM/yyyy");
                String vaccDOB = MTSettings.getVaccDOB("" + uidInView);
                // Both dates must be present and non-empty; the check is a plain string
                // comparison, so "01/02/2020" against "02/01/2020" opens the update dialog.
                if ( profileDOB != null && !profileDOB.equals("")
                        && vaccDOB != null && !vaccDOB.equals("")
                        && !profileDOB.equals(vaccDOB)) {

                    startUpdateDOBDialog();
                }
            }
        }

        return contentWindow;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiverListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(baseActivity);
        bManager.unregisterReceiver(onChartDownloadMessageReceiver);
    }

    /**
     * Create mode: shows only the create panel, hides header and list, and the button opens the
     * first-entry date-of-birth dialog.
     */
    private void showCreateChart() {

        LinearLayout createChartContainer = (LinearLayout) contentWindow.findViewById(R.id.vacc_chart_create_container);
        createChartContainer.setVisibility(View.VISIBLE);
        LinearLayout headerContainer = (LinearLayout) contentWindow.findViewById(R.id.vacc_chart_header_container);
        headerContainer.setVisibility(View.GONE);
        ScrollView scrollViewContainer = (ScrollView) contentWindow.findViewById(R.id.vacc_schedule_scrollview_container);
        scrollViewContainer.setVisibility(View.GONE);

        Button createChartBtn = (Button) contentWindow.findViewById(R.id.vacc_create_chart_button);
        createChartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startEditDOBDialog(getString(R.string.tvt_vacc_first_entry_edit_dob));
            }
        });

        chartDisplayed = false;
    }

    /**
     * Chart mode: shows the header and list, then loads and draws the groups asynchronously.
     */
    private void showVaccinationChart() {

        LinearLayout createChartContainer = (LinearLayout) contentWindow.findViewById(R.id.vacc_chart_create_container);
        createChartContainer.setVisibility(View.GONE);
        LinearLayout headerContainer = (LinearLayout) contentWindow.findViewById(R.id.vacc_chart_header_container);
        headerContainer.setVisibility(View.VISIBLE);
        ScrollView scrollViewContainer = (ScrollView) contentWindow.findViewById(R.id.vacc_schedule_scrollview_container);
        scrollViewContainer.setVisibility(View.VISIBLE);

        Thread vaccScheduleThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The database read runs off the UI thread; view work is posted back because views
                // may only be changed on the UI thread.
                final LinkedHashMap<String, ArrayList<EmrSchedule>> vacc_schedule_map = MTEmrSchedules.getVaccinationSchedule(uidInView);
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        vaccScheduleContainer = (LinearLayout) contentWindow.findViewById(R.id.vacc_schedule_container);
                        // Clearing first lets the chart be rebuilt (for example after the
                        // broadcast) without duplicating groups.
                        if (vaccScheduleContainer.getChildCount() > 0) {
                            vaccScheduleContainer.removeAllViews();
                        }
                        //Create vaccination chart in ui for each vacc week/month/year age group
                        for (String age_group : vacc_schedule_map.keySet()) {

                            ArrayList<EmrSchedule> vacc_schedule_list = vacc_schedule_map.get(age_group);
                            //Show chart in the ui
                            addVaccItemGroup(vacc_schedule_list, age_group, false);
                        }
                    }
                });

            }
        });

        vaccScheduleThread.start();
        // Set before the background thread finishes, so item dialogs may open while rows are still
        // being drawn.
        chartDisplayed = true;

        ImageButton editDOBBtn = (ImageButton) contentWindow.findViewById(R.id.vacc_schedule_dob_edit_ib);
        editDOBBtn.setOnClickListener(editDobClickListener);
    }

    /**
     * Builds one group view; the list must be non-empty, since the first item's id becomes the
     * group's tag and is used by its add button as the group id.
     */
    private void addVaccItemGroup(ArrayList<EmrSchedule> vacc_schedule_list, String items_group_header, boolean prepend_view) {

        LayoutInflater inflater = baseActivity.getLayoutInflater();

        View vaccItemsGroupView = inflater.inflate(R.layout.vacc_group_item, null);

        String convertedDate = "";
        Long vacc_id = vacc_schedule_list.get(0).getId();

        int i = 0;
        int vaccItemColor = R.color.white_color;
        boolean customVaccItemGroup = true;
        for (EmrSchedule vaccItem : vacc_schedule_list) {

            // One non-custom entry is enough to mark the whole group as non-custom.
            if (!vaccItem.getIs_custom())
                customVaccItemGroup = false;

            // Even indexes are light blue and odd ones white: three entries give light blue,
            // white, light blue, and light blue is stored as the group's last colour.
            vaccItemColor = (i % 2 == 0 ? R.color.light_blue_bg_color : R.color.white_color);
            addVaccItemView(
                    vaccItemsGroupView,
                    vaccItem,
                    vaccItemColor
            );
            // Overwritten on each pass, so the header shows the last entry's due date.
            convertedDate = Utils.convertDateTimeFormat(vaccItem.getDue_date() + "", "yyyyMMdd", "dd MMM, yyyy");
            i++;
        }

        vaccItemsGroupView.setTag(R.id.last_vacc_item_color, vaccItemColor);

        TextView tv_group_header = (TextView) vaccItemsGroupView.findViewById(R.id.vacc_group_item_header_tv);
        // With no date the header is just the group name; an all-custom group shows "Due on
        // <date>"; otherwise "<group> - Due on <date>".
        if (convertedDate.equals("")) {

            tv_group_header.setText(items_group_header);
        } else if (customVaccItemGroup) {
            //Groups made only of custom items show just the due date
            tv_group_header.setText("Due on " + convertedDate);
        } else {
            tv_group_header.setText(items_group_header + " - Due on " + convertedDate);
        }

        if (prepend_view) {
            // Index 0 puts the group at the top; otherwise it is appended in map order.
            vaccScheduleContainer.addView(vaccItemsGroupView, 0);
        } else {
            vaccScheduleContainer.addView(vaccItemsGroupView);
        }
        ImageButton addVaccItemToGroupButton = (ImageButton) vaccItemsGroupView.findViewById(R.id.vacc_group_item_header_ib);
        final Long final_vacc_id = vacc_id;
        vaccItemsGroupView.setTag("vacc_item_group_" + final_vacc_id);
        addVaccItemToGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showVaccItemDialog(final_vacc_id, "add_item");
                Utils.setGATrackerOnButtonPress(baseActivity, "vacc_add_grp_item");
            }
        });
    }

    /**
     * Does nothing when the activity is gone. The tags set here are read back elsewhere:
     * background colour by the touch listener, item id by the click listener, group view by
     * delete, and the string tag by edit lookups.
     */
    private void addVaccItemView(View vaccItemGroupView, EmrSchedule vaccItem, int bgColor) {

        if (baseActivity != null) {
            LayoutInflater inflater = baseActivity.getLayoutInflater();
            View vaccItemView = inflater.inflate(R.layout.vacc_item, null);
            vaccItemView.setBackgroundColor(getResources().getColor(bgColor));
            vaccItemView.setTag(R.id.background_color, bgColor);
            fillVaccItem(vaccItemView, vaccItem);

            LinearLayout vaccItemContainer = (LinearLayout) vaccItemGroupView.findViewById(R.id.vacc_items_container);
            vaccItemContainer.addView(vaccItemView);

            vaccItemView.setTag(R.id.vacc_item_id, vaccItem.getId());
            vaccItemView.setTag(R.id.vacc_group_view, vaccItemGroupView);
            vaccItemView.setTag("vacc_id_" + vaccItem.getId());//Set in a format for getting the view in edit item mode.

            vaccItemView.setClickable(true);
            vaccItemView.setOnClickListener(vaccItemClickListener);
            vaccItemView.setOnTouchListener(vaccItemTouchListener);
        }
    }

    /**
     * Fills a row's name, advised date, status icon and details; it is used both for new rows and
     * for refreshing an edited row in place.
     */
    private void fillVaccItem(View vaccItemView, EmrSchedule vaccItem) {

        TextView vaccNameTv = (TextView) vaccItemView.findViewById(R.id.vacc_name_tv);
        ImageView isDoneIv = (ImageView) vaccItemView.findViewById(R.id.vacc_completed_iv);
        vaccNameTv.setText(vaccItem.getName());

        String convertedDate;
        TextView adviseOnTv = (TextView) vaccItemView.findViewById(R.id.vacc_advise_on_tv);
        if (vaccItem.getAdvised_date() > 0) {
            convertedDate = Utils.convertDateTimeFormat(vaccItem.getAdvised_date() + "", "yyyyMMdd", "dd MMM, yyyy");
            // A converted date of 7 characters or fewer is treated as a failed conversion and not
            // shown.
            if (convertedDate.length() > 7) {
                adviseOnTv.setText(convertedDate);
            }
        }

        // A taken flag or a valid done date gives the green tick; otherwise the icon depends on
        // how far the advised date (or the due date if none) is from now.
        if (vaccItem.getIs_taken()) {

            isDoneIv.setImageResource(R.drawable.ic_action_single_tick_green);

        } else {

            if (vaccItem.getDone_date() > 0) {

                convertedDate = Utils.convertDateTimeFormat(vaccItem.getDone_date() + "", "yyyyMMdd", "dd MMM, yyyy");
                if (convertedDate.length() > 7) {
                    isDoneIv.setImageResource(R.drawable.ic_action_single_tick_green);
                }

            } else {

                Long advisedDateInMills = vaccItem.getAdvised_date();
                if (advisedDateInMills <= 0) {
                    advisedDateInMills = vaccItem.getDue_date();
                }
                // Turns the yyyyMMdd number into epoch milliseconds; a failed parse gives null,
                // which becomes 0 and falls to the orange icon.
                advisedDateInMills = Utils.getTimeInMillisFromDateTime(advisedDateInMills + "", "yyyyMMdd");
                if (advisedDateInMills == null) {
                    advisedDateInMills = 0l;
                }

                Long currentDateInMills = System.currentTimeMillis();
                if (advisedDateInMills > 0 && currentDateInMills > 0) {

                    //More than a week past the advised date: overdue
                    if (advisedDateInMills < (currentDateInMills - Utils.oneWeekIntervalInMillis)) {
                        isDoneIv.setImageResource(R.drawable.ic_action_hourglass_bot_red);
                    } else {
                        if (advisedDateInMills > (currentDateInMills + 30L * Utils.oneDayIntervalInMillis)) {
                            isDoneIv.setImageResource(R.drawable.ic_action_hourglass_top_light_green);
                        } else {
                            isDoneIv.setImageResource(R.drawable.ic_action_hourglass_orange);
                        }
                    }
                } else {

                    isDoneIv.setImageResource(R.drawable.ic_action_hourglass_orange);
                }
            }
        }

        TextView consultInfoTv = (TextView) vaccItemView.findViewById(R.id.vacc_details_tv);
        String consultBy = vaccItem.getConsultby_doc();
        // Shows "doctor; details", or only the details when the doctor field is empty.
        consultInfoTv.setText(consultBy.equals("") ? vaccItem.getDetails() : consultBy + "; " + vaccItem.getDetails());
    }

    /**
     * Outside chart mode no entry can be shown, so the date-of-birth dialog is opened instead and
     * the id is ignored.
     */
    public void showVaccItemDialog(Long vacc_id, String reason) {

        if (chartDisplayed) {

            Bundle bundle = new Bundle();
            bundle.putLong("vacc_id", vacc_id);
            bundle.putString("action", reason);
            bundle.putLong("uid", uidInView);
            VaccItemFragment itemsFragment = new VaccItemFragment();
            itemsFragment.setOnDataPassFromFragment(this);
            itemsFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(itemsFragment, "show_vacc_item").commit();

        } else {

            startEditDOBDialog(getString(R.string.tvt_vacc_first_entry_edit_dob));
        }
    }

    private View.OnClickListener editDobClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            startEditDOBDialog(getString(R.string.tvt_vacc_edit_dob));
            Utils.setGATrackerOnButtonPress(baseActivity, "vacc_edit_dob");
        }
    };

    /**
     * Highlights a row while pressed and restores its stored colour on up, cancel, any other
     * action, or a vertical move of more than 30 pixels, which is taken as a scroll. It returns
     * false so the click listener still fires.
     */
    private View.OnTouchListener vaccItemTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    //Change background color
                    v.setBackgroundColor(getResources().getColor(R.color.blue_bg_color));
                    //Store the current y-axis value
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    //Return the original background color
                    v.setBackgroundColor(getResources().getColor((int) v.getTag(R.id.background_color)));
                    break;
                case MotionEvent.ACTION_UP:
                    //Return the original background color
                    v.setBackgroundColor(getResources().getColor((int) v.getTag(R.id.background_color)));
                    break;
                case MotionEvent.ACTION_MOVE:
                    //If there is significant movement in y-axis cancel for scrolling effect detection
                    if (lastY != null && Math.abs(lastY - event.getY()) > 30) {
                        //Return the original background color
                        v.setBackgroundColor(getResources().getColor((int) v.getTag(R.id.background_color)));
                    }
                    break;
                default:
                    //Return the original background color
                    v.setBackgroundColor(getResources().getColor((int) v.getTag(R.id.background_color)));
                    break;
            }
            return false;
        }
    };

    private View.OnClickListener vaccItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View item_view) {

            // The id tag was set in addVaccItemView; the dialog opens in read-only "show_item"
            // mode.
            Long vaccId = (Long) item_view.getTag(R.id.vacc_item_id);

            //View Vaccination Item Dialog
            showVaccItemDialog(vaccId, "show_item");
            Utils.setGATrackerOnButtonPress(baseActivity, "vacc_show_item");
        }
    };
}
