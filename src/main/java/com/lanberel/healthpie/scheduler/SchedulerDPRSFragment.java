/*
 * Shows one record's schedule items, which arrive as a Bundle of per-item Bundles under
 * "dprsBundle", either as a compact text body or as an expanded list of cards. A header button
 * switches between the two, and its tag holds the current mode. onCreateView reads the doctor,
 * date and digital record from the first item, fills both views and then opens in expanded mode.
 * Each card has a dropdown menu to report an error, start or stop alerts, or set a new time for
 * each of the item's abstract times. A picked time is saved through MTSchedules and queued as a
 * "schedule_item_alert_time" action.
 */
package com.lanberel.healthpie.scheduler;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.records.ConfirmRecordActionDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Needs a "record_id" string and an optional "dprsBundle" in its arguments; baseActivity and
 * currentContext come from MTBaseFragment.
 */
public class SchedulerDPRSFragment extends MTBaseFragment {

    private final String TAG = "MTSCHEDULERDPRSFRAGMENT";
    /**
     * Parsed from the "record_id" string argument and passed to the report-error dialog.
     */
    private Long recordId;
    private View fr_view;
    /**
     * Each key maps to one schedule item's Bundle, holding fields such as schedule_type, med_type,
     * schedule_item_id and the dprs_item_title and dprs_item_desc texts.
     */
    private Bundle dprsBundle;
    /**
     * onCreateView turns a null date or doctor into "", so the equals calls below never see null.
     */
    private String recordDate;
    private String doctor;
    private String digitalRecord;

    /**
     * Fills the header and the compact body. The date line is written only when a date exists, and
     * an empty record shows notavailableText.
     */
    private void updateCommpactDPRS() {
        ((TextView) fr_view.findViewById(R.id.scheduler_dprs_header_doc_tv)).setText(doctor);
        TextView dprs_header_date_tv = (TextView) fr_view.findViewById(R.id.scheduler_dprs_header_date_tv);

        if (!recordDate.equals("")) {
            dprs_header_date_tv.setText(getString(R.string.tv_sch_prs_header) + " " + recordDate);
        }

        TextView dprs_body_tv = (TextView) fr_view.findViewById(R.id.scheduler_compact_dprs_body_tv);
        if (digitalRecord == null || digitalRecord.equals("")) {
            dprs_body_tv.setText(R.string.notavailableText);
        } else {
            dprs_body_tv.setText(digitalRecord);
        }
    }

    /**
     * With no items it returns before touching the header, which updateCommpactDPRS fills anyway.
     * Cards are appended without removing existing children, so each call adds another full set.
     */
    private void updateExpandedDPRS() {
        if (dprsBundle == null || dprsBundle.size() == 0) {
            return;
        }
        ((TextView) fr_view.findViewById(R.id.scheduler_dprs_header_doc_tv)).setText(doctor);
        TextView dprs_header_date_tv = (TextView) fr_view.findViewById(R.id.scheduler_dprs_header_date_tv);

        if (!recordDate.equals("")) {
            dprs_header_date_tv.setText(getString(R.string.tv_sch_prs_header) + " " + recordDate);
        }

        LinearLayout expanded_dprs_ll = (LinearLayout) fr_view.findViewById(R.id.scheduler_dprs_container);

        ArrayList<String> sch_med_key_list = new ArrayList<>();
        ArrayList<String> sch_hr_key_list = new ArrayList<>();
        ArrayList<String> sch_labscan_key_list = new ArrayList<>();
        ArrayList<String> sch_followup_key_list = new ArrayList<>();
        ArrayList<String> sch_other_key_list = new ArrayList<>();

        // Sorts the keys into buckets by schedule_type, so cards group by type whatever the
        // Bundle's key order is; an unknown or missing type goes to the others bucket.
        for (String key : dprsBundle.keySet()) {
            Bundle schedule_item_bundle = dprsBundle.getBundle(key);
            String schedule_type = schedule_item_bundle.getString("schedule_type", "");
            switch (schedule_type) {
                case "medication":
                    sch_med_key_list.add(key);
                    break;
                case "hr":
                    sch_hr_key_list.add(key);
                    break;
                case "labscan":
                    sch_labscan_key_list.add(key);
                    break;
                case "followup":
                    sch_followup_key_list.add(key);
                    break;
                default:
                    sch_other_key_list.add(key);
            }
        }

        // Medication and "hr" items share the medicine card layout with capitalized text and a
        // duration line. For example, two medication items and one hr item give three medicine
        // cards, with the hr card last.
        sch_med_key_list.addAll(sch_hr_key_list);
        for (String med_key : sch_med_key_list) {
            Bundle schedule_item_bundle = dprsBundle.getBundle(med_key);
            Long schedule_item_id = schedule_item_bundle.getLong("schedule_item_id");
            String schedule_type = schedule_item_bundle.getString("schedule_type", "");
            String med_type = schedule_item_bundle.getString("med_type", "");
            schedule_item_bundle.getString("item_code", "");

            String item_title = schedule_item_bundle.getString("dprs_item_title", "");
            String item_desc = schedule_item_bundle.getString("dprs_item_desc", "");
            String dose_duration_desc = schedule_item_bundle.getString("duration_desc", "");

            CardView currentMedicineCardView = (CardView) this.getActivity().getLayoutInflater().inflate(R.layout.scheduler_expanded_dprs_item_med, null);
            TextView item_title_tv = (TextView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_header_tv);
            TextView item_desc_tv = (TextView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_body_tv);
            TextView item_duration_tv = (TextView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_duration_tv);

            item_title_tv.setText(Utils.capitalize(item_title));
            item_desc_tv.setText(Utils.capitalize(item_desc));

            // A blank duration also clears the separate "x" label beside it, so no stray marker
            // stays on the card.
            if (dose_duration_desc.equals("")) {
                ((TextView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_duration_x_tv)).setText("");
            }
            item_duration_tv.setText(dose_duration_desc);

            // med_type is lowercased so that, for example, "TAB" still matches "tab" in
            // getAdminTypeIcon.
            int id = getAdminTypeIcon(schedule_type, med_type.toLowerCase());
            ImageView med_type_icon = (ImageView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_med_type_icon);
            // getIdentifier returns 0 when no drawable has that name; in that case the layout's
            // own icon stays.
            if (id > 0) {
                med_type_icon.setImageResource(id);
            }

            expanded_dprs_ll.addView(currentMedicineCardView);

            ImageButton dropdown_menu_icon = (ImageButton) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_header_dropdown_ib);
            // The tag and the listener both carry the item id, so every card's menu acts on its
            // own item.
            dropdown_menu_icon.setTag(schedule_item_id);
            showDPRSItemPopupListener(dropdown_menu_icon, schedule_item_id, schedule_type);
        }

        // Lab/scan, follow-up and all other types follow in that order, using the "others" layout
        // with no capitalization and no duration line.
        sch_labscan_key_list.addAll(sch_followup_key_list);
        sch_labscan_key_list.addAll(sch_other_key_list);
        for (String other_key : sch_labscan_key_list) {
            Bundle schedule_item_bundle = dprsBundle.getBundle(other_key);
            Long schedule_item_id = schedule_item_bundle.getLong("schedule_item_id");
            String schedule_type = schedule_item_bundle.getString("schedule_type", "");
            String med_type = schedule_item_bundle.getString("med_type", "");
            schedule_item_bundle.getString("item_code", "");

            String item_title = schedule_item_bundle.getString("dprs_item_title", "");
            String item_desc = schedule_item_bundle.getString("dprs_item_desc", "");

            CardView currentMedicineCardView = (CardView) this.getActivity().getLayoutInflater().inflate(R.layout.scheduler_expanded_dprs_item_others, null);
            TextView item_title_tv = (TextView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_header_tv);
            TextView item_desc_tv = (TextView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_body_tv);

            item_title_tv.setText((item_title));
            item_desc_tv.setText((item_desc));

            int id = getAdminTypeIcon(schedule_type, med_type.toLowerCase());
            ImageView med_type_icon = (ImageView) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_med_type_icon);
            if (id > 0) {
                med_type_icon.setImageResource(id);
            }

            expanded_dprs_ll.addView(currentMedicineCardView);

            ImageButton dropdown_menu_icon = (ImageButton) currentMedicineCardView.findViewById(R.id.scheduler_dprs_item_header_dropdown_ib);
            dropdown_menu_icon.setTag(schedule_item_id);
            showDPRSItemPopupListener(dropdown_menu_icon, schedule_item_id, schedule_type);
        }
    }

    /**
     * The tag written here is the state that dprsViewSwitcherListener reads on the next click.
     */
    private void showCompactDPRS() {
        ((LinearLayout) fr_view.findViewById(R.id.scheduler_dprs_container)).setVisibility(View.GONE);
        ((TextView) fr_view.findViewById(R.id.scheduler_compact_dprs_body_tv)).setVisibility(View.VISIBLE);

        ImageButton dprs_view_switcher_ib = (ImageButton) fr_view.findViewById(R.id.scheduler_dprs_view_switcher_ib);
        dprs_view_switcher_ib.setTag("compact");
        dprs_view_switcher_ib.setImageResource(R.drawable.ic_action_expand_grey);
    }

    /**
     * Besides showing the card list, this sets the "expanded" tag that the first switcher click
     * depends on.
     */
    private void showExpandedDPRS() {
        ((TextView) fr_view.findViewById(R.id.scheduler_compact_dprs_body_tv)).setVisibility(View.GONE);
        ((LinearLayout) fr_view.findViewById(R.id.scheduler_dprs_container)).setVisibility(View.VISIBLE);

        ImageButton dprs_view_switcher_ib = (ImageButton) fr_view.findViewById(R.id.scheduler_dprs_view_switcher_ib);
        dprs_view_switcher_ib.setTag("expanded");
        dprs_view_switcher_ib.setImageResource(R.drawable.ic_action_compact_grey);
    }

    /**
     * Passes the fragment's baseActivity so the static lookup can resolve resources.
     */
    private int getAdminTypeIcon(String sch_type, String med_type) {
        return getAdminTypeIcon(baseActivity, sch_type, med_type);
    }

    /**
     * Maps the schedule type, and for medication the med type, to a drawable name, then resolves
     * it in the activity's package; it returns 0 if that drawable does not exist. For example,
     * ("medication","iv") gives icon_syringe_blue, ("labscan", anything) gives
     * ic_action_microscope_icon, and an unlisted type such as "x" gives ic_action_alert_blue.
     */
    public static int getAdminTypeIcon(Activity activity, String sch_type, String med_type) {
        int id = -1;

        int which_sch_type = -1;
        // Types outside these six cases keep -1 and so fall to the default case below.
        switch (sch_type) {
            case "hr":
                which_sch_type = 0;
                break;
            case "labscan":
                which_sch_type = 1;
                break;
            case "followup":
                which_sch_type = 2;
                break;
            case "referral":
                which_sch_type = 3;
                break;
            case "splrem":
                which_sch_type = 4;
                break;
            case "medication":
                which_sch_type = 5;
                break;
        }

        String icon_resource = "ic_action_doctor_icon_two";
        switch (which_sch_type) {
            case 0:
                icon_resource = "ic_action_home_remedy_herbal_green";
                break;
            case 1:
                icon_resource = "ic_action_microscope_icon";
                break;
            case 2:
                // "followup" and "referral" resolve to the same doctor icon.
                icon_resource = "ic_action_doctor_icon_two";
                break;
            case 3:
                icon_resource = "ic_action_doctor_icon_two";
                break;
            case 4:
            // "splrem" shares this case with every unrecognized type, so unknown types get the
            // alert icon.
            default:
                icon_resource = "ic_action_alert_blue";
                break;
            case 5:
                // A medication with a null or unlisted med type gets the syrup icon through the
                // inner default.
                int which_med_type = -1;
                if (med_type != null) {
                    switch (med_type) {
                        case "syp":
                            which_med_type = 0;
                            break;
                        case "tab":
                            which_med_type = 1;
                            break;
                        case "iv":
                            which_med_type = 2;
                            break;
                        case "im":
                            which_med_type = 3;
                            break;
                    }
                }

                switch (which_med_type) {
                    case 0:
                        icon_resource = "icon_syrup_blue";
                        break;
                    case 1:
                        icon_resource = "icon_pill_blue";
                        break;
                    case 2:
                    case 3:
                        icon_resource = "icon_syringe_blue";
                        break;
                    default:
                        icon_resource = "icon_syrup_blue";
                }
        }

        // Resource lookup is by name at runtime, so renaming any of these drawables makes this
        // return 0.
        id = activity.getResources().getIdentifier(icon_resource, "drawable", activity.getPackageName());

        return id;
    }

    /**
     * Flips between modes according to the button's tag. onCreateView sets that tag through
     * showExpandedDPRS before this listener is registered, and the tag must be set before the
     * first click.
     */
    private void dprsViewSwitcherListener() {
        ((ImageButton) fr_view.findViewById(R.id.scheduler_dprs_view_switcher_ib)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String view_type = (String) view.getTag();
                if (view_type.equals("expanded")) {
                    showCompactDPRS();
                } else if (view_type.equals("compact")) {
                    showExpandedDPRS();
                }
                Utils.setGATrackerOnButtonPress(baseActivity, "sch_dprs_type");
            }
        });
    }

    /**
     * The menu is rebuilt on every click, so alert state and times reflect stored values at that
     * moment.
     */
    private void showDPRSItemPopupListener(ImageButton dropdown_menu_icon, Long schedule_item_id, String sch_type) {
        dropdown_menu_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When alerts can already be sent only "stop" is offered, otherwise only "start".
                boolean canSendAlerts = MTSchedules.canSendAlertsForSchItemIdOnly(schedule_item_id);
                PopupMenu dropDownMenu = new PopupMenu(getActivity().getActionBar().getThemedContext(), view);

                // Types that MTSchedules treats like medication get the med menu resource; others
                // get the others menu.
                boolean treatedLikeMed = MTSchedules.isSchTypeTreatedLikeMed(sch_type);

                if (treatedLikeMed) {
                    dropDownMenu.getMenuInflater().inflate(R.menu.dprs_item_menu_med, dropDownMenu.getMenu());
                } else {
                    dropDownMenu.getMenuInflater().inflate(R.menu.dprs_item_menu_others, dropDownMenu.getMenu());
                }

                Menu menu = dropDownMenu.getMenu();
                if (canSendAlerts) {
                    menu.findItem(R.id.dprs_item_menu_start_alerts).setVisible(false);
                } else {
                    menu.findItem(R.id.dprs_item_menu_stop_alerts).setVisible(false);
                }

                // Adds one "set time" entry for each abstract time of the item; an item with none
                // gets no such entries.
                List<String> sch_item_abs_time_list = MTSchedules.getAllAbstractTimesForSchItemId(schedule_item_id);


                for (int i = 0; i < sch_item_abs_time_list.size(); i++) {
                    String sch_item_abs_time = sch_item_abs_time_list.get(i);
                    String abs_time_string_to_display = MTSchedules.getAbsTimeToDisplayAbsTime(sch_item_abs_time);
                    if (abs_time_string_to_display.equals("")) {
                        abs_time_string_to_display = "";
                    } else {
                        abs_time_string_to_display += " ";
                    }

                    // A display string D gives "Set D Dose Time"; an empty one gives "Set Dose
                    // Time" with a single space.
                    String menu_title = "Set " + abs_time_string_to_display + "Dose Time";
                    // Every type other than "medication", including "hr", is labeled as an alert
                    // time.
                    if (!sch_type.equals("medication")) {
                        menu_title = "Set " + abs_time_string_to_display + "Alert Time";
                    }

                    // All these entries share one menu id, so each relies on its own listener
                    // carrying its abs_time. Returning false lets the popup listener also run, but
                    // its switch has no case for that id.
                    dropDownMenu.getMenu().add(Menu.NONE, R.id.popup_menu_set_dose_time, Menu.NONE, menu_title)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    startTimePicker(sch_item_abs_time, schedule_item_id, sch_type);
                                    Utils.setGATrackerOnButtonPress(baseActivity, "sch_set_time_alert");
                                    return false;
                                }
                            });
                }


                // Handles the fixed menu entries; the start and stop choices save the item's alert
                // flag through MTSchedules with the current context.
                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.dprs_item_menu_report_error:
                                Utils.setGATrackerOnButtonPress(baseActivity, "sch_dprs_rep_err");

                                ConfirmRecordActionDialogFragment rei = new ConfirmRecordActionDialogFragment();

                                Bundle inputs = new Bundle();
                                // Unboxes recordId, so the record_id argument must have parsed to
                                // a non-null value by this point.
                                inputs.putLong("record_id", recordId);
                                inputs.putLong("schedule_item_id", schedule_item_id);

                                // The dialog gets both ids plus the "report_error" action name,
                                // which it uses to decide what confirming does.
                                rei.setInputs(inputs, R.string.report_error_header_text, R.string.report_error_body_text, R.string.confirmText, R.string.cancelText, "report_error");

                                getFragmentManager().beginTransaction()
                                        .add(rei, "report_error_fr_view").commit();
                                break;
                            case R.id.dprs_item_menu_start_alerts:
                                MTSchedules.saveSchItemNoAlerts(schedule_item_id, MTSchedules.START_ALERT, currentContext);
                                Utils.setGATrackerOnButtonPress(baseActivity, "sch_start_alert");
                                break;
                            case R.id.dprs_item_menu_stop_alerts:
                                MTSchedules.saveSchItemNoAlerts(schedule_item_id, MTSchedules.STOP_ALERT, currentContext);
                                Utils.setGATrackerOnButtonPress(baseActivity, "sch_stop_alert");
                                break;
                        }
                        return true;
                    }
                });

                dropDownMenu.show();
                Utils.setGATrackerOnButtonPress(baseActivity, "sch_dprs_item_menu");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        // The record id arrives as a string and is converted through Utils.getStringToLong.
        recordId = Utils.getStringToLong(bundle.getString("record_id"));

        dprsBundle = bundle.getBundle("dprsBundle");
        try {
            if (dprsBundle != null && dprsBundle.size() > 0) {
                // Header data comes only from whichever item keySet yields first; the other items'
                // copies are ignored.
                String schedule_item_key = dprsBundle.keySet().iterator().next();
                Bundle schedule_item_bundle = dprsBundle.getBundle(schedule_item_key);

                digitalRecord = schedule_item_bundle.getString("digital_record");
                doctor = schedule_item_bundle.getString("doctor");
                recordDate = schedule_item_bundle.getString("record_date");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (recordDate == null) {
            recordDate = "";
        }
        if (doctor == null) {
            doctor = "";
        }

        // With no record text the compact body shows no_schedule_available rather than
        // notavailableText.
        if (digitalRecord == null) {
            digitalRecord = getString(R.string.no_schedule_available);
        }

        fr_view = inflater.inflate(R.layout.scheduler_dprs_fragment, container, false);

        // Builds the cards, fills the compact text, then opens in expanded mode. That last step
        // sets the tag the switcher listener reads, so it must come before the first click.
        updateExpandedDPRS();
        updateCommpactDPRS();
        showExpandedDPRS();
        dprsViewSwitcherListener();

        return fr_view;
    }

    /**
     * Opens a 12-hour picker preset to the item's current alert time for this abstract time.
     * Confirming saves the new time and queues it for sync.
     */
    private void startTimePicker(String abs_time, Long sch_item_id, String schType) {
        String current_alert_time = MTSchedules.getCurrentScheduleItemAlertTimeForAbsTime(sch_item_id, abs_time);

        // Splits an "HH:MM" string around the colon: "07:30" gives hour "07" (7) and minutes "30".
        // A string with no colon is left whole by both patterns.
        String hour_string = current_alert_time.replaceAll(":.+$", "");
        String minutes_string = current_alert_time.replaceAll("^.+:", "");

        int hour_of_set_time = Utils.getStringtoInteger(hour_string);
        int minutes_of_set_time = Utils.getStringtoInteger(minutes_string);

        TimePickerDialog timePicker = new TimePickerDialog(this.baseActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Encodes the time as hour*100+minute, for example 13:05 as 1305 and 7:05 as 705.
                int time_in_1359_format = hourOfDay * 100 + minute;
                MTSchedules.updateAllExpSchItemTimeforSchItem(sch_item_id, abs_time, time_in_1359_format, currentContext);

                JSONObject current_alert_time_jso = new JSONObject();
                try {
                    String hour_time = time_in_1359_format + "";
                    // 705 becomes "07:05" and 1305 becomes "13:05". Times before 1:00, such as
                    // 0:05 (5), have one or two digits, reach the error branch and keep the
                    // unpadded number.
                    if (hour_time.length() == 3) {
                        hour_time = "0" + hour_time.substring(0, 1) + ":" + hour_time.substring(1, 3);
                    } else if (hour_time.length() == 4) {
                        hour_time = hour_time.substring(0, 2) + ":" + hour_time.substring(2, 4);
                    } else {
                        MTErrorHandler.reportError(TAG, "how can time be neither 3 digit or 4 digit. time=" + hour_time);
                    }

                    current_alert_time_jso.put("alert_time", hour_time);
                    current_alert_time_jso.put("abs_time", abs_time);
                } catch (Exception e) {
                    e.printStackTrace();
                    MTErrorHandler.reportError(TAG, "Unable to add no_alerts.", e);
                }

                // The action is keyed by the item id and tied to the scheduler activity's pause
                // event, and carries both the formatted alert_time and its abs_time.
                MTAppLiveSingleton.ActionQueue.addActionToQueue("schedule_item_alert_time", sch_item_id + "", current_alert_time_jso, -1, true, true,
                        new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.ON_SCHEDULER_ACTIVITY_PAUSE});
            }
        }, hour_of_set_time, minutes_of_set_time, false);
        timePicker.setTitle(R.string.alert_time_picker_title);
        timePicker.show();
    }
}
