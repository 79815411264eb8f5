/*
 * Shows one vaccination schedule entry in a dialog and lets the user view, add or edit it.
 * onCreateDialog reads the arguments (action, schedule id and uid), loads the matching EmrSchedule
 * and builds the dialog buttons. onStart then switches between read-only text views and date or
 * text inputs and fills them. It also puts its own click handler on the positive button. In add
 * and edit mode that handler runs checkInputs, which turns the fields into a Bundle of non-empty
 * values with dates in yyyyMMdd. saveEditAddItem writes that Bundle onto a new or reloaded record
 * and stores it. Results go back to the activity through activityDataPasser, keyed by the action
 * string. currentAction, vaccId and vaccIdES are set in onCreateDialog and read by every later
 * step.
 */
package com.lanberel.healthpie.charts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.EmrScheduleDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTEmrSchedules;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;

import org.json.JSONObject;

public class VaccItemFragment extends MTDialogFragment {


    /***************************
     * App specific constants *
     ***************************/

    public static final String ACTION = "action";
    /**
     * VACC_ID is read from the arguments and also put in every result Bundle. GROUP_VACC_ID is
     * only written, in add results. UID is only read from the arguments.
     */
    public static final String VACC_ID = "vacc_id";
    public static final String GROUP_VACC_ID = "group_vacc_id";
    public static final String UID = "uid";

    /**
     * These strings are the values of the ACTION argument and also the keys passed to
     * onDataRecievedFromFragment. DELETE_ITEM_CONFIRM and START_MODIFY_DIALOG are only sent back
     * to the activity; they are never read from the arguments here.
     */
    public static final String ADD_ITEM = "add_item"; // action
    public static final String SHOW_ITEM = "show_item"; // action
    public static final String EDIT_ITEM = "edit_item"; // action
    public static final String DELETE_ITEM_CONFIRM = "delete_item_ask"; // action
    public static final String START_MODIFY_DIALOG = "start_modify_dialog"; // action

    private final String TAG = "MTVACCITEMFRAGMENT";

    /*****************************
     * Internal fragment members *
     *****************************/
    private View contentWindow;
    /**
     * 0 means no existing schedule. In add mode a positive id names the schedule whose due date
     * and description seed the new custom entry, and it is returned as GROUP_VACC_ID.
     */
    private Long vaccId = 0L;
    private BootstrapButton currentActionBS = null,cancelBS = null;
    private String currentAction = "";
    private TextView nameTV,advDateTV,doneDateTV,rem1TV,rem2TV,rem3TV,consultByTV,detailsTV,vaccNameTV;
    private EditText advDateET,doneDateET,rem1ET,rem2ET,rem3ET,consultByET,detailsET,vaccNameET;
    private LinearLayout vaccNameContainer;
    /**
     * Passed to MTEmrSchedules.getCustomVaccSchedule when a new custom entry is created.
     */
    private Long uidInView = null;
    /**
     * True when the vaccine name is editable: always in add mode, and in edit mode only for a
     * custom record.
     */
    private boolean isCustomAddEdit = false;
    /**
     * Loaded once in onCreateDialog. It is null when vaccId is 0 or the lookup finds nothing; a
     * positive vaccId with a null record makes onStart cancel the dialog.
     */
    private EmrSchedule vaccIdES = null;
    private Dialog dialog;
    /**
     * Taken from advDateET before any error highlighting, so setAllETDefaultColor can undo the red
     * set by validation.
     */
    private Integer hintTextColor,textColor;


    // helper function
    private EditText getET(String elementIntResStr)
    {
        // Looks up the view id by its resource name at run time. getIdentifier returns 0 for an
        // unknown name, and in that case this returns null.
        int resId = getResources().getIdentifier(elementIntResStr, "id", baseActivity.getPackageName());
        if(resId>0) return (EditText) contentWindow.findViewById(resId);
        else return null;
    }

    private TextView getTV(String elementIntResStr)
    {
        int resId = getResources().getIdentifier(elementIntResStr, "id", baseActivity.getPackageName());
        if(resId>0) return (TextView) contentWindow.findViewById(resId);
        else return null;
    }

    private void configureDatePicker()
    {
        // The pickers use dd/MM/yyyy, the same pattern that checkDate validates and converts.
        Utils.startDatePickerOnEditText(null, "dd/MM/yyyy", baseActivity, advDateET, "Due On");
        Utils.startDatePickerOnEditText(null, "dd/MM/yyyy", baseActivity, doneDateET, "Taken On");
        Utils.startDatePickerOnEditText(null, "dd/MM/yyyy", baseActivity, rem1ET, "Add Reminder Date");
        Utils.startDatePickerOnEditText(null, "dd/MM/yyyy", baseActivity, rem2ET, "Add Reminder Date");
        Utils.startDatePickerOnEditText(null, "dd/MM/yyyy", baseActivity, rem3ET, "Add Reminder Date");
    }

    private void configurePBButton()
    {
        // Reads the positive button from the live AlertDialog, so the dialog must already be
        // shown; it is only reached through setViewItem or setEditAddItem in onStart. The label is
        // modify in show mode, add vaccine in add mode and save in any other mode.
        Button nb = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        if(currentAction.equals(SHOW_ITEM)) {
            if(nb!=null) nb.setText(R.string.modifyText);
        }
        else if(currentAction.equals(ADD_ITEM)) {
            if(nb!=null) nb.setText(R.string.add_vaccine);
        }
        else {
            if(nb!=null) nb.setText(R.string.saveText);
        }
    }

    /**
     * Custom records show the plain name and prefill the name field. Other records show the name
     * followed by the lower-cased due description. An empty date string counts as not set.
     */
    private void fillData(EmrSchedule evSch)
    {
        if(evSch.getIs_custom()) {
            nameTV.setText(getString(R.string.vaccine) + " " + evSch.getName());
            vaccNameET.setText(evSch.getName());
        }
        else
            nameTV.setText(getString(R.string.vaccine) + " " + evSch.getName() + " " + evSch.getDue_desc().toLowerCase());
        String advDateStr= MTEmrSchedules.getDateInternalFormat(evSch.getDue_date());
        String realAdvDateStr= MTEmrSchedules.getDateInternalFormat(evSch.getAdvised_date());
        String doneDateStr= MTEmrSchedules.getDateInternalFormat(evSch.getDone_date());
        String rem1DateStr= MTEmrSchedules.getDateInternalFormat(evSch.getRem_date1());
        String rem2DateStr= MTEmrSchedules.getDateInternalFormat(evSch.getRem_date2());
        String rem3DateStr= MTEmrSchedules.getDateInternalFormat(evSch.getRem_date3());
        String consultByStr= evSch.getConsultby_doc();
        String detailsStr = evSch.getDetails();

        if(!realAdvDateStr.equals("")) advDateStr = realAdvDateStr; // override due date if a adviced date is set.

        // setting values to views - edittext
        advDateET.setText(advDateStr);
        doneDateET.setText(doneDateStr);
        rem1ET.setText(rem1DateStr);
        rem2ET.setText(rem2DateStr);
        rem3ET.setText(rem3DateStr);
        consultByET.setText(consultByStr);
        detailsET.setText(detailsStr);

        // setting values for textviews
        if(!advDateStr.equals("")) advDateTV.setText(advDateStr);
        if(!doneDateStr.equals("")) doneDateTV.setText(doneDateStr);
        if(!rem1DateStr.equals("")) rem1TV.setText(rem1DateStr);
        if(!rem2DateStr.equals("")) rem2TV.setText(rem2DateStr);
        if(!rem3DateStr.equals("")) rem3TV.setText(rem3DateStr);
        if(!consultByStr.equals("")) consultByTV.setText(consultByStr);
        if(!detailsStr.equals("")) detailsTV.setText(detailsStr);

    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments must be present. When ACTION is missing the mode falls back to show. UID has
        // no default, so a missing UID reads as 0.
        Bundle arguments = getArguments();
        vaccId = arguments.getLong(VACC_ID,0L);
        uidInView = arguments.getLong(UID);
        currentAction = arguments.getString(ACTION);
        currentAction = (currentAction == null)?SHOW_ITEM:currentAction;

        //set window content values
        contentWindow = getActivity().getLayoutInflater().inflate(R.layout.vacc_item_fragment, null);

        // picking all required views
        nameTV = (TextView) contentWindow.findViewById(R.id.vacc_item_name_desc_tv);

        // edit texts
        advDateET = getET("vacc_item_adv_date_et");
        doneDateET = getET("vacc_item_taken_date_et");
        consultByET = getET("vacc_item_consultyby_et");
        detailsET = getET("vacc_item_details_et");
        rem1ET = getET("vacc_item_rem1_et");
        rem2ET = getET("vacc_item_rem2_et");
        rem3ET = getET("vacc_item_rem3_et");
        vaccNameET = getET("vacc_item_name_et");

        // text views
        advDateTV = getTV("vacc_item_adv_date_tv");
        doneDateTV = getTV("vacc_item_taken_date_tv");
        consultByTV = getTV("vacc_item_consultyby_tv");
        detailsTV = getTV("vacc_item_details_tv");
        rem1TV = getTV("vacc_item_rem1_tv");
        rem2TV = getTV("vacc_item_rem2_tv");
        rem3TV = getTV("vacc_item_rem3_tv");
        vaccNameTV = getTV("vacc_item_name_tv");

        vaccNameContainer = (LinearLayout) contentWindow.findViewById(R.id.vacc_item_name_container);

        // getting default colors for text and hint
        hintTextColor = advDateET.getCurrentHintTextColor();
        textColor = advDateET.getCurrentTextColor();

        currentActionBS = (BootstrapButton) contentWindow.findViewById(R.id.vacc_item_action_bs);
        cancelBS = (BootstrapButton) contentWindow.findViewById(R.id.vacc_item_cancel_bs);
        // The lookup also runs when vaccId is 0, in which case the result is only used when it is
        // non-null.
        vaccIdES = EmrScheduleDbProxy.getEmrScheduleForId(vaccId);

        // An id was given but no record matched. The error is reported and no buttons are set up;
        // onStart checks the same condition and cancels the dialog.
        if(vaccId != null && vaccId > 0 && vaccIdES == null) {
            MTErrorHandler.reportError(TAG, "Got null emrSchedule for vacc item fragment. Dialog will be closed. vaccID=" + vaccId);
        }
        else {
            if (currentAction.equals(ADD_ITEM)) isCustomAddEdit = true;
            if (currentAction.equals(EDIT_ITEM) && vaccIdES != null) isCustomAddEdit = vaccIdES.getIs_custom();

            super.setViewParams("", contentWindow, null, 0);
            super.setNoTitleBar();
            AlertDialog.Builder currentBuilder = super.getCurrentBuilder();
            // common positive button
            currentBuilder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) { }
            });
            currentBuilder.setNegativeButton(R.string.cancelText,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    di.cancel();
                }
            });
            // Delete is only offered for custom records in show mode. It does not delete anything
            // itself: it sends DELETE_ITEM_CONFIRM with the id to the activity and closes.
            if (currentAction.equals(SHOW_ITEM) && vaccIdES.getIs_custom()) {
                currentBuilder.setNeutralButton(R.string.deleteText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        Bundle result = new Bundle();
                        result.putLong(VACC_ID, vaccId);
                        if (activityDataPasser != null)
                            activityDataPasser.onDataRecievedFromFragment(DELETE_ITEM_CONFIRM, result);
                        di.cancel();
                    }
                });
            }
        }

        Utils.setGATrackerOnFragEnter(baseActivity, "vacc_item_fr");
        // Kept in a field because onStart and the positive-button handler both reach the dialog
        // through it.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Same test as in onCreateDialog: a requested record that could not be loaded closes the
        // dialog straight away.
        if(vaccId != null && vaccId > 0 && vaccIdES == null) dialog.cancel();
        else {
            // setting on click listener on positive button
            final Button nb = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            if (currentAction.equals(SHOW_ITEM)) {
                setViewItem();
                fillData(vaccIdES);
            } else if (currentAction.equals(ADD_ITEM) || currentAction.equals(EDIT_ITEM)) {
                setEditAddItem();
                // Edit fills every field from the record. Add with a group id copies only its due
                // date into the due-date field and leaves the rest blank.
                if (vaccId != null && vaccId > 0) {
                    if(currentAction.equals(EDIT_ITEM))
                        fillData(vaccIdES);
                    if(currentAction.equals(ADD_ITEM)) {
                        String jTempStr = MTEmrSchedules.getDateInternalFormat(vaccIdES.getDue_date());
                        if(!jTempStr.equals("")) advDateET.setText(jTempStr);
                    }
                }
            }
            // For custom add or edit, the editable name row replaces the fixed name heading.
            if (isCustomAddEdit)
            {
                showVaccNameET();
                nameTV.setVisibility(View.GONE);
            }
            else nameTV.setVisibility(View.VISIBLE);

            nb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In show mode the positive button does no editing here. It asks the activity
                    // to open the modify dialog for this id.
                    if (currentAction.equals(SHOW_ITEM))
                    {
                        Bundle result = new Bundle();
                        result.putLong(VACC_ID, vaccId);
                        if (activityDataPasser != null)
                            activityDataPasser.onDataRecievedFromFragment(START_MODIFY_DIALOG, result);
                        dialog.dismiss();
                    }
                    else
                    {

                        // Reset the colours first so fields marked red by an earlier failed
                        // attempt are cleared before the new check.
                        setAllETDefaultColor();
                        // null means a check failed; the toast and red highlight are already shown
                        // and the dialog stays open.
                        Bundle cT = checkInputs();
                        if(cT == null) return;
                        else
                        {
                            // An empty Bundle means no field had a value. This cannot happen in
                            // add mode, where checkInputs requires a name and a due date. So in
                            // practice only a non-custom edit with every field blank reaches this
                            // branch, and it just closes the dialog.
                            if(cT.size() == 0)
                            {
                                if(currentAction.equals(EDIT_ITEM))
                                {
                                    Toast.makeText(baseActivity,"Nothing to modify. Cancelling form.",Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                    // otherwise do nothing, just don't do anything.
                                }
                            }
                            else
                            {
                                Bundle result = new Bundle();
                                // Returns the row id produced by
                                // EmrScheduleDbProxy.insertOrReplace. In edit mode the id in
                                // vaccId is used instead.
                                Long newvaccId = saveEditAddItem(cT);
                                if(currentAction.equals(EDIT_ITEM)) {
                                    // An edit queues its action under the edited id. An add queues
                                    // under the new id and reports the group id and the new id
                                    // separately.
                                    MTAppLiveSingleton.ActionQueue.addActionToQueue("vacc_item_edit_action", vaccId+"", new JSONObject(), 0, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
                                    result.putLong(VACC_ID, vaccId);
                                }
                                else {
                                    MTAppLiveSingleton.ActionQueue.addActionToQueue("vacc_item_add_action", newvaccId+"", new JSONObject(), 0, true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
                                    result.putLong(GROUP_VACC_ID, vaccId);
                                    result.putLong(VACC_ID, newvaccId);
                                }
                                Utils.clearActionQueueAlways();
                                if (activityDataPasser != null)
                                    activityDataPasser.onDataRecievedFromFragment(currentAction, result);
                                dialog.dismiss();
                            }
                        }
                    }
                }
            });
            nb.setTypeface(null, Typeface.BOLD);
            nb.setEnabled(true);
        }
    }

    /**
     * For add, a new custom schedule is built. With a group id, the due date and description are
     * copied from that record. Without one, both come from the user's date: the due date is parsed
     * from the yyyyMMdd string, and the description is that same string.
     */
    private Long saveEditAddItem(Bundle dataBundle)
    {
        EmrSchedule es = null;
        if(currentAction.equals(ADD_ITEM))
        {
            String custom_vacc_name = dataBundle.getString("name");
            es = MTEmrSchedules.getCustomVaccSchedule(uidInView, custom_vacc_name);

            // put the due date, due desc etc from the schedules data.
            if (vaccId > 0) {
                es.setDue_desc(vaccIdES.getDue_desc());
                es.setDue_date(vaccIdES.getDue_date());
            }
            // else put the noted down from user date.
            else {
                es.setDue_date(Utils.getStringToLong(dataBundle.getString("adv_date")));
                es.setDue_desc(dataBundle.getString("adv_date"));
            }
        }
        else
        {
            // Edit reloads the record from the database rather than reusing vaccIdES.
            es = EmrScheduleDbProxy.getEmrScheduleForId(vaccId);
        }

        // Each setter below runs only when its key is present. checkInputs leaves out empty
        // fields, so clearing a field in edit mode keeps the value already stored.
        if(isCustomEdit()) es.setName(dataBundle.getString("name"));
        if(dataBundle.containsKey("adv_date"))
            es.setAdvised_date(Utils.getStringToLong(dataBundle.getString("adv_date")));
        if(dataBundle.containsKey("done_date"))
            es.setDone_date(Utils.getStringToLong(dataBundle.getString("done_date")));
        if(dataBundle.containsKey("rem1_date"))
            es.setRem_date1(Utils.getStringToLong(dataBundle.getString("rem1_date")));
        if(dataBundle.containsKey("rem2_date"))
            es.setRem_date2(Utils.getStringToLong(dataBundle.getString("rem2_date")));
        if(dataBundle.containsKey("rem3_date"))
            es.setRem_date3(Utils.getStringToLong(dataBundle.getString("rem3_date")));
        if(dataBundle.containsKey("consultby"))
            es.setConsultby_doc(dataBundle.getString("consultby"));
        if(dataBundle.containsKey("details"))
            es.setDetails(dataBundle.getString("details"));
        return EmrScheduleDbProxy.insertOrReplace(es);
    }

    /**
     * Read-only layout: inputs hidden, text views shown.
     */
    private void setViewItem()
    {
        allETSetVisibility(View.GONE);
        allTVSetVisibility(View.VISIBLE);
        configurePBButton();

    }

    /**
     * Input layout: text views hidden, inputs shown with date pickers attached.
     */
    private void setEditAddItem()
    {
        allETSetVisibility(View.VISIBLE);
        allTVSetVisibility(View.GONE);
        configureDatePicker();
        configurePBButton();
    }

    /**
     * Unlike isCustomAddEdit, this is false in add mode. It is true only when an existing custom
     * record is being edited.
     */
    private boolean isCustomEdit() {
        return (currentAction.equals(EDIT_ITEM) && vaccIdES.getIs_custom());
    }

    private void showVaccNameET() {
        vaccNameContainer.setVisibility(View.VISIBLE);
        vaccNameTV.setVisibility(View.GONE);
        vaccNameET.setVisibility(View.VISIBLE);
    }

    private void hideVaccNameET() {
        vaccNameContainer.setVisibility(View.GONE);
    }

    /**
     * This list includes vaccNameET, because validation can turn the name field red too.
     */
    private void setAllETDefaultColor()
    {
        EditText[] etList = { advDateET, doneDateET, rem1ET, rem2ET, rem3ET, consultByET, detailsET, vaccNameET };
        for(EditText le : etList) {
            le.setHintTextColor(hintTextColor);
            le.setTextColor(textColor);
        }
    }

    private void allETSetVisibility(int visibilityType)
    {
        // The name field is left out here; its visibility is handled by showVaccNameET and its
        // container.
        EditText[] etList = { advDateET, doneDateET, rem1ET, rem2ET, rem3ET, consultByET, detailsET };
        for(EditText le : etList) {
            le.setVisibility(visibilityType);
        }

        // set focusable to false for date fields
        etList = new EditText[]{advDateET, doneDateET, rem1ET, rem2ET, rem3ET};
        for(EditText le : etList) {
            le.setFocusableInTouchMode(false);
        }
    }

    private void allTVSetVisibility(int visibilityType)
    {
        TextView[] tvList = { advDateTV, doneDateTV, rem1TV, rem2TV, rem3TV, consultByTV, detailsTV };
        for(TextView le : tvList) {
            le.setVisibility(visibilityType);
        }
    }

    // returns the input values, or null on an input error
    private Bundle checkInputs()
    {
        // The checks run in order: name (add or custom edit), the format of all five dates, a
        // required due date in add mode, then the three reminders must differ from each other. The
        // first failure turns its field red, shows a toast and returns null.
        Bundle result = new Bundle();

        if (currentAction.equals(ADD_ITEM) || isCustomEdit())
        {
            String name_value = vaccNameET.getText().toString();
            if (name_value == null || name_value.equals("")) {
                Toast.makeText(baseActivity, R.string.tst_vacc_name_missing, Toast.LENGTH_SHORT).show();
                vaccNameET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
                vaccNameET.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                return null;
            }
            else result.putString("name", name_value);
        }

        String advDateStr = checkDate(advDateET, R.string.tst_enter_date_valid_int_format);
        String doneDateStr = checkDate(doneDateET,R.string.tst_enter_date_valid_int_format);
        String rem1DateStr = checkDate(rem1ET,R.string.tst_enter_date_valid_int_format);
        String rem2DateStr = checkDate(rem2ET,R.string.tst_enter_date_valid_int_format);
        String rem3DateStr = checkDate(rem3ET,R.string.tst_enter_date_valid_int_format);
        if(advDateStr == null || doneDateStr == null || rem1DateStr == null || rem2DateStr == null || rem3DateStr == null)
            return null;

        // consistency checks
        if(currentAction.equals(ADD_ITEM) && advDateStr.equals("")) // due date cannot be empty.
        {
            Toast.makeText(baseActivity, R.string.tst_due_date_missing, Toast.LENGTH_SHORT).show();
            advDateET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            advDateET.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            return null;
        }

        // Reminders are compared after conversion to yyyyMMdd and empty ones are skipped. If
        // reminder 1 and 2 hold the same day, reminder 2 is marked red. If 2 and 3 clash, reminder
        // 3 is marked.
        if(!rem1DateStr.equals("") && rem1DateStr.equals(rem2DateStr))
        {
            Toast.makeText(baseActivity, R.string.tst_rem1_rem2_same, Toast.LENGTH_SHORT).show();
            rem2ET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            rem2ET.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            return null;
        }
        if(!rem1DateStr.equals("") && rem1DateStr.equals(rem3DateStr))
        {
            Toast.makeText(baseActivity, R.string.tst_rem1_rem3_same, Toast.LENGTH_SHORT).show();
            rem3ET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            rem3ET.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            return null;
        }
        if(!rem2DateStr.equals("") && rem2DateStr.equals(rem3DateStr))
        {
            Toast.makeText(baseActivity, R.string.tst_rem2_rem3_same, Toast.LENGTH_SHORT).show();
            rem3ET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            rem3ET.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            return null;
        }

        String consultByStr = consultByET.getText().toString();
        String detailsStr = detailsET.getText().toString();

        // Only non-empty values are added, which is what lets saveEditAddItem keep stored values
        // for blank fields.
        if(!advDateStr.equals("")) result.putString("adv_date", advDateStr);
        if(!doneDateStr.equals("")) result.putString("done_date", doneDateStr);
        if(!rem1DateStr.equals("")) result.putString("rem1_date", rem1DateStr);
        if(!rem2DateStr.equals("")) result.putString("rem2_date", rem2DateStr);
        if(!rem3DateStr.equals("")) result.putString("rem3_date", rem3DateStr);

        if(!consultByStr.equals(""))
            result.putString("consultby", consultByStr);
        if(!detailsStr.equals(""))
            result.putString("details", detailsStr);

        return result;
    }


    /**
     * There are three outcomes: null for text that is not a valid dd/MM/yyyy date (the field is
     * marked red and a toast shown), "" for a blank field, and otherwise the same day rewritten as
     * yyyyMMdd.
     */
    private String checkDate(EditText dateET, int errorRes)
    {
        String dateStr = dateET.getText().toString();
        if(!dateStr.equals("") && !Utils.isValidDateString(dateStr, "dd/MM/yyyy"))
        {
            dateET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            dateET.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            Toast.makeText(baseActivity, errorRes, Toast.LENGTH_SHORT).show();
            return null;
        }
        else if(dateStr.equals("")) return "";
        else return Utils.convertDateTimeFormat(dateStr, "dd/MM/yyyy", "yyyyMMdd");
    }

}
