/*
 * Shows a dialog in which the user picks an owner profile and a record type for a health record,
 * then opens the camera screen to capture it. onCreate reads the arguments (owner, type, condition
 * state, group ids), onCreateDialog fills the owner and type spinners from them, and
 * setUpContentWindow then binds the labels, buttons and listeners. Each of the owner and type rows
 * switches between a read-only label with an edit button and a spinner with a save button. The
 * camera button checks the camera permission, validates the choices, works out the group ids from
 * is_new_condition and starts CameraActivity with request code 5. A successful result sends
 * "reload_on_resume" to the host and removes this fragment.
 */
package com.lanberel.healthpie.records;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.Utils;

/**
 * onRequestPermissionResult below receives the outcome of the camera permission request made in
 * checkPermissions.
 */
public class AddRecordsDialogFragment extends MTDialogFragment implements RecordsBwrActivity.CameraClickListener {
    /**
     * Used as the source tag for MTErrorHandler.reportError.
     */
    private static final String TAG = "MTADDRECORDSFRAGMENT";
    /**
     * Owner id from the "uid" argument; set to null if looking up its display name throws.
     */
    private Long uid_arg;

    /**
     * Inflated in onCreateDialog and searched by setUpContentWindow, so it must exist before that
     * method runs.
     */
    private View content_window;
    private View button_window;

    // New or existing record container, shown both when linking to an existing condition and
    // when creating a new condition.
    LinearLayout new_or_existing_record_link_container;
        // If we're not creating a new condition, then ask if new record or an existing record
        // for the condition.
        TextView new_or_existing_record_link_tv1; // The top text item.
        TextView new_or_existing_record_link_tv2; // The bottom text item, hidden for a new
                                                  // condition when no user has any records.
        CheckBox new_record_checkbox;

    // Record type spinner entries for an existing condition
    private ArrayAdapter<CharSequence> adapter_addrec_record_type;

    /**
     * Owner row: normally only one of the label or the spinner is visible, and only one of the
     * edit or save buttons.
     */
    LinearLayout record_owner_container;
        TextView record_owner_tv;
        Spinner record_owner_spinner;
        ImageButton record_owner_edit;
        ImageButton record_owner_save;

    /**
     * Record type row, toggled the same way as the owner row.
     */
    LinearLayout record_type_container;
        TextView record_type_tv;
        Spinner record_type_spinner;
        ImageButton record_type_edit;
        ImageButton record_type_save;

    // param1 - Record type.
    private String recType_arg;

    // param2 - Display name of the uid that this record is associated with.
    private String uidDisplayName_arg;


    // param3 - If this is a prompt to get records. Can equal false if not set.
    private Boolean prompt_arg;

    // param4 - int record condition. This is the record condition we're adding to.
    private Integer recCond_arg = MTConstants.MT_REC_COND.NO_RECORDS_ANY_USER;

    // param5 - Boolean is_new_condition. This is a boolean whether or not we're making a new
    // condition.
    private Boolean is_new_condition_arg;

    // param6 - Long groupid. This can be 0 or not set if it doesn't currently have a value.
    private Long groupId_arg;

    // param7 - Long local group id, this can be 0 or not set if it doesn't currently have a value.
    private Long localGroupId_arg;

    /**
     * Passed to requestPermissions in checkPermissions and matched in onRequestPermissionResult.
     */
    public static final int PERMISSION_REQUEST_CODE=20;

    //initialize some variables to be set by args or defaults later
    private Boolean is_new_condition;
    /**
     * Display name for recType_arg, or "" if the lookup throws; it is preselected in the type
     * spinner and shown in the type label.
     */
    private String recTypeDisplayName_arg;

    /**
     * Must run after onCreateDialog has given both spinners their adapters, because the first step
     * reads those adapters back to preselect the passed owner and type.
     */
    private void setUpContentWindow() {
        // Look up the views
        new_or_existing_record_link_container=(LinearLayout)content_window.findViewById(R.id.addrec_dialog_new_or_existing_record_link_container);
        record_owner_container=(LinearLayout)content_window.findViewById(R.id.addrec_dialog_record_owner_container);
        record_type_container=(LinearLayout)content_window.findViewById(R.id.addrec_dialog_record_type_container);

        new_or_existing_record_link_tv1=(TextView) content_window.findViewById(R.id.addrec_dialog_new_or_existing_record_link_tv1);
        new_or_existing_record_link_tv2=(TextView) content_window.findViewById(R.id.addrec_dialog_new_or_existing_record_link_tv2);
        new_record_checkbox=(CheckBox) content_window.findViewById(R.id.addrec_new_record_checkbox);
        record_owner_tv = (TextView) content_window.findViewById(R.id.addrec_dialog_record_owner_tv);
        record_owner_spinner=(Spinner) content_window.findViewById(R.id.addrec_dialog_record_owner_spinner);
        record_owner_edit=(ImageButton) content_window.findViewById(R.id.addrec_dialog_record_owner_edit);
        record_owner_save=(ImageButton) content_window.findViewById(R.id.addrec_dialog_record_owner_save);
        record_type_tv=(TextView) content_window.findViewById(R.id.addrec_dialog_record_type_tv);
        record_type_spinner=(Spinner) content_window.findViewById(R.id.addrec_dialog_record_type_spinner);
        record_type_edit=(ImageButton) content_window.findViewById(R.id.addrec_dialog_record_type_edit);
        record_type_save=(ImageButton) content_window.findViewById(R.id.addrec_dialog_record_type_save);

        // Default the selection to the current owner uid & record type.
        record_owner_spinner.setSelection(((ArrayAdapter<String>) record_owner_spinner.getAdapter()).getPosition(uidDisplayName_arg));
        // getPosition gives -1 when the name is not in the adapter, for example when the display
        // name is "".
        record_type_spinner.setSelection(((ArrayAdapter<String>) record_type_spinner.getAdapter()).getPosition(recTypeDisplayName_arg));

        // Linked record case: a record is being added to an existing condition, so the new-record
        // checkbox is offered.
        if (!is_new_condition_arg) {
            // Checking if either groupid_arg or localgroupid_arg is set. They can be 0 or null.
            String check_status = "null";
            // Passes if either group id is nonzero or the type is an allowed special group; for
            // example groupId 0, localGroupId 0 and a non-special type fails.
            if ((groupId_arg != null && groupId_arg != 0L) || (localGroupId_arg != null && localGroupId_arg != 0L) || (MTRecords.isAllowedSpecialGroup(recType_arg))) {
                check_status = "good";
            }
                    // A failed check is only reported and shown as a toast; setup continues with
                    // the same layout.
                    if (!check_status.equals("good")) {
                MTErrorHandler.reportError(TAG, "Got add linked record condition but both groupid and localgroup are null or 0");
                Toast.makeText(currentContext, R.string.tst_record_link_internal_error, Toast.LENGTH_SHORT).show();
            }

            new_or_existing_record_link_container.setVisibility(View.VISIBLE);
            new_or_existing_record_link_tv1.setVisibility(View.VISIBLE);
            new_or_existing_record_link_tv1.setText(R.string.addrec_dialog_new_or_existing_record_link_tv1_linked_record);
            new_or_existing_record_link_tv2.setVisibility(View.VISIBLE);
            new_or_existing_record_link_tv2.setText(R.string.addrec_dialog_new_or_existing_record_link_tv2_linked_record);
            new_record_checkbox.setVisibility(View.VISIBLE);
            // The listener is attached only here because the checkbox is hidden in the
            // new-condition branch.
            new_record_checkbox.setOnCheckedChangeListener(newRecordCheckBoxListener);

            record_owner_container.setVisibility(View.VISIBLE);
            record_owner_tv.setVisibility(View.VISIBLE);
            // With no owner name, the label shows the owner prompt instead of "belongs to" text.
            if (uidDisplayName_arg.equals("") || uidDisplayName_arg==null) {
                record_owner_tv.setText(R.string.rec_who_owner);
            }
            else {
                record_owner_tv.setText(getString(R.string.belongs_to) + " " + uidDisplayName_arg);
            }
            // These row states are overridden by showUidEdit and showRecTypeEdit at the end of
            // this method.
            record_owner_spinner.setVisibility(View.GONE);
            record_owner_edit.setVisibility(View.VISIBLE);
            record_owner_save.setVisibility(View.GONE);

            record_type_container.setVisibility(View.VISIBLE);
            record_type_tv.setVisibility(View.VISIBLE);

            record_type_tv.setText(getString(R.string.rec_is_a)+" "+recTypeDisplayName_arg);
            record_type_spinner.setVisibility(View.GONE);
            record_type_edit.setVisibility(View.VISIBLE);
            record_type_save.setVisibility(View.GONE);
        } else {
            // New condition case.
            new_or_existing_record_link_container.setVisibility(View.VISIBLE);
            new_or_existing_record_link_tv1.setVisibility(View.VISIBLE);
            new_or_existing_record_link_tv1.setText(R.string.addrec_dialog_new_or_existing_record_link_tv1_new_record);
            new_or_existing_record_link_tv2.setVisibility(View.VISIBLE);
            // If no user has any records, then remove the second tv.
            if (recCond_arg == MTConstants.MT_REC_COND.NO_RECORDS_ANY_USER) {
                new_or_existing_record_link_tv2.setVisibility(View.GONE);
            } else {
                new_or_existing_record_link_tv2.setText(R.string.addrec_dialog_new_or_existing_record_link_tv2_new_record);
            }
            // A new condition needs no new-or-existing choice, so the checkbox is hidden and
            // is_new_condition keeps its argument value.
            new_record_checkbox.setVisibility(View.GONE);

            record_owner_container.setVisibility(View.VISIBLE);
            record_owner_tv.setVisibility(View.VISIBLE);
            record_owner_spinner.setVisibility(View.GONE);
            record_owner_edit.setVisibility(View.VISIBLE);
            record_owner_save.setVisibility(View.GONE);
            if (uidDisplayName_arg.equals("") || uidDisplayName_arg==null) {
                record_owner_tv.setText(R.string.rec_who_owner);
            }
            else {
                record_owner_tv.setText(getString(R.string.belongs_to) + " " + uidDisplayName_arg);
            }

            record_type_container.setVisibility(View.VISIBLE);
            record_type_tv.setVisibility(View.VISIBLE);
            record_type_spinner.setVisibility(View.GONE);
            record_type_edit.setVisibility(View.VISIBLE);
            record_type_save.setVisibility(View.GONE);
            // The label uses the type's display name when it has one, otherwise the type prompt.
            if (MTRecords.getRecordTypeDisplayName(recType_arg) == null || MTRecords.getRecordTypeDisplayName(recType_arg).equals("")) {
                record_type_tv.setText(R.string.rec_what_type);
            }
            else {
                record_type_tv.setText(getString(R.string.rec_is_a)+" "+ MTRecords.getRecordTypeDisplayName(recType_arg));
            }
        }

        // Edit buttons switch a row to its spinner; save buttons copy the spinner choice back into
        // the label.
        record_owner_edit.setOnClickListener(uidEditClickListener);
        record_owner_save.setOnClickListener(uidSaveClickListener);
        record_type_edit.setOnClickListener(recTypeEditClickListener);
        record_type_save.setOnClickListener(recTypeSaveClickListener);
        // Both rows open in edit mode whichever branch ran, so the labels set above show only once
        // the user presses save.
        showUidEdit();
        showRecTypeEdit();

        // The camera button is looked up in rootView, not in content_window.
        BootstrapButton camera_start = (BootstrapButton) rootView.findViewById(R.id.add_rec_camera_button);
        camera_start.setOnClickListener(startCameraActivity);
    }

    /**
     * When checked, the type spinner switches to the new-condition type list and is_new_condition
     * becomes true; when unchecked, it goes back to the adapter built in onCreateDialog and
     * is_new_condition becomes false. The chosen type is carried across by name; if it is missing
     * from the new list, the selection is cleared and the label is reset to the type prompt.
     */
    private CompoundButton.OnCheckedChangeListener newRecordCheckBoxListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Read before setAdapter replaces the spinner's items.
            String cur_record = (String) record_type_spinner.getSelectedItem();
            if(isChecked){
                String[] prsRecordTypeDisplayName = MTRecords.getNewConditionRecordTypeDisplayNames();
                ArrayAdapter<String> prsAdapter=new ArrayAdapter<String>(currentContext, android.R.layout.simple_spinner_item, prsRecordTypeDisplayName);
                record_type_spinner.setAdapter(prsAdapter);
                // A negative result means the previous choice is not in the new-condition list,
                // which the check below handles.
                int pos = Utils.arrayContainsElement(prsRecordTypeDisplayName, cur_record);
                record_type_spinner.setSelection(pos);
                // The current record type isn't in the new list
                if (pos <= -1) {
                    record_type_spinner.setSelected(false);
                    record_type_tv.setText(R.string.rec_what_type);
                }

                // setStartCameraActivity reads this flag to decide which group ids go to the
                // camera.
                is_new_condition = true;

            }
            else {
                record_type_spinner.setAdapter(adapter_addrec_record_type);
                // Searches the restored adapter by the same display name, which gives -1 when it
                // is absent.
                int pos = ((ArrayAdapter<String>) record_type_spinner.getAdapter()).getPosition(cur_record);
                record_type_spinner.setSelection(pos);
                if (pos <= -1) {
                    record_type_spinner.setSelected(false);
                    record_type_tv.setText(R.string.rec_what_type);
                }

                is_new_condition = false;
            }

        }
    };

    /**
     * Switches the owner row back to its spinner.
     */
    private View.OnClickListener uidEditClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        showUidEdit();
        }
    };

    /**
     * Copies the chosen owner into the label and resets the red bold style that validation in
     * setStartCameraActivity may have applied.
     */
    private View.OnClickListener uidSaveClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String cur_uid = (String) record_owner_spinner.getSelectedItem();
            record_owner_tv.setText(getString(R.string.belongs_to)+" "+cur_uid);
            record_owner_tv.setVisibility(View.VISIBLE);
            record_owner_tv.setTextColor(getResources().getColor(android.R.color.black));
            record_owner_tv.setTypeface(null, Typeface.NORMAL);
            record_owner_spinner.setVisibility(View.GONE);
            record_owner_edit.setVisibility(View.VISIBLE);
            record_owner_save.setVisibility(View.GONE);
        }
    };


    /**
     * Owner row edit mode: spinner and save button shown, label and edit button hidden.
     */
    private void showUidEdit(){
        record_owner_tv.setVisibility(View.GONE);
        record_owner_spinner.setVisibility(View.VISIBLE);
        record_owner_edit.setVisibility(View.GONE);
        record_owner_save.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the type row back to its spinner.
     */
    private View.OnClickListener recTypeEditClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRecTypeEdit();
        }
    };

    /**
     * Type row edit mode, the same way as showUidEdit.
     */
    private void showRecTypeEdit(){
        record_type_tv.setVisibility(View.GONE);
        record_type_spinner.setVisibility(View.VISIBLE);
        record_type_edit.setVisibility(View.GONE);
        record_type_save.setVisibility(View.VISIBLE);
    }



    /**
     * Copies the chosen type into the label and resets any red bold error style.
     */
    private View.OnClickListener recTypeSaveClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String cur_record = (String) record_type_spinner.getSelectedItem();
            record_type_tv.setText(getString(R.string.rec_is_a)+" "+cur_record);
            record_type_tv.setVisibility(View.VISIBLE);
            record_type_tv.setTextColor(getResources().getColor(android.R.color.black));
            record_type_tv.setTypeface(null, Typeface.NORMAL);
            record_type_spinner.setVisibility(View.GONE);
            record_type_edit.setVisibility(View.VISIBLE);
            record_type_save.setVisibility(View.GONE);
        }
    };

    /**
     * Relies on getArguments() being non-null. Missing keys fall back to the Bundle defaults: null
     * for strings, 0 for longs and false for booleans unless another default is given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        //need to load the values and set to default if not found
        recType_arg = arguments.getString("rec_type");

        // getLong gives 0 when "uid" is absent, so a missing owner appears as 0 rather than null.
        uid_arg = arguments.getLong("uid");

        // false when absent, which gives the normal title in onCreateDialog.
        prompt_arg = arguments.getBoolean("prompt");

        //provide NO_RECORDS_ANY_USER as default value
        recCond_arg = arguments.getInt("rec_cond", MTConstants.MT_REC_COND.NO_RECORDS_ANY_USER);

        //defaults to NEW_CONDITION_RECORD
        is_new_condition_arg = arguments.getBoolean("is_new_condition", MTRecords.NEW_CONDITION_RECORD);
        // The working copy starts equal to the argument and then follows the checkbox.
        is_new_condition = is_new_condition_arg;

        // For example uid 0 or absent leaves the owner name "", so onCreateDialog offers every
        // profile.
        if (uid_arg != null && uid_arg > 0) {
            // If uid_arg was explicitly set.
            try {
                // The lookup takes the id as a string.
                uidDisplayName_arg = MTProfiles.getUidToDisplayName("" + uid_arg);
            }
            catch (Exception e) {
                // If the lookup throws, the owner is cleared so the dialog treats it as unknown
                // and lists all profiles.
                uid_arg=null;
                uidDisplayName_arg="";
            }
        }
        else {
            uidDisplayName_arg="";
        }

        try {
            recTypeDisplayName_arg = MTRecords.getRecordTypeDisplayName(recType_arg);
        }
        catch (Exception e) {
            // An unknown type gives "", so the type label falls back to its prompt.
            recTypeDisplayName_arg="";
        }

        // 0 when absent, the "no value" case the field comments describe.
        groupId_arg = arguments.getLong("groupid");

        localGroupId_arg = arguments.getLong("local_groupid");


    }

    /**
     * Inflates the content and button views, sets the title, builds the base dialog and then fills
     * the spinners before setUpContentWindow uses them.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        content_window = getActivity().getLayoutInflater().inflate(R.layout.add_records_dialog_content_fragment, null);
        button_window = getActivity().getLayoutInflater().inflate(R.layout.add_records_dialog_buttons_fragment, null);

        String dialog_title = getString(R.string.add_records);

        //prompt dialogs get their own title
        if (prompt_arg != null && prompt_arg) {
            dialog_title = getString(R.string.prompt_add_records_title);
        }
        //passes the title and views to the base dialog
        super.setViewParams(dialog_title, content_window, button_window, Utils.dpToPx(currentContext, 90));

        // Called after setViewParams has handed over the title and both views.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        String[] recordTypeDisplayName;
        String[] uidDisplayName;

        // New condition: every profile and the new-condition types. Linked record: only the passed
        // owner if known, otherwise every profile.
        if (is_new_condition_arg) {
            recordTypeDisplayName = MTRecords.getNewConditionRecordTypeDisplayNames();
            uidDisplayName = MTProfiles.getAllUidDisplayNames();
        } else {
            // We're adding a linked record but may or may not have uidDisplayName_arg or
            // recTypeDisplayName_arg set.
            if (uidDisplayName_arg==null || (uidDisplayName_arg!=null && uidDisplayName_arg.equals(""))) {
                uidDisplayName = MTProfiles.getAllUidDisplayNames();
            }
            else {
                uidDisplayName = new String[1];
                uidDisplayName[0] = uidDisplayName_arg;
            }

            // With both group ids 0 (for example an allowed special group), the type list holds
            // only the passed type; otherwise it is the linked-record type list.
            if (groupId_arg == 0L && localGroupId_arg == 0L) {
                //only the passed record type
                recordTypeDisplayName = new String[1];
                recordTypeDisplayName[0] = recTypeDisplayName_arg;
            }
            else{
                recordTypeDisplayName = MTRecords.getLinkedRecordTypeDisplayNames();
            }
        }

        //fills the owner and type spinners
        record_owner_spinner=(Spinner) content_window.findViewById(R.id.addrec_dialog_record_owner_spinner);
        // Holds display names; setStartCameraActivity maps the chosen name back to a uid.
        ArrayAdapter<String> adapter_addrec_record_user = new ArrayAdapter<String>(currentContext, android.R.layout.simple_spinner_item, uidDisplayName);
        record_owner_spinner.setAdapter(adapter_addrec_record_user);

        record_type_spinner=(Spinner) content_window.findViewById(R.id.addrec_dialog_record_type_spinner);

        // Kept in a field so the checkbox listener can restore it after showing the new-condition
        // list.
        adapter_addrec_record_type = new ArrayAdapter<CharSequence>(currentContext, android.R.layout.simple_spinner_item, recordTypeDisplayName);
        record_type_spinner.setAdapter(adapter_addrec_record_type);

        // Must follow the adapter setup above, because it preselects items in these adapters.
        setUpContentWindow();

        return dialog;

    }

    /**
     * Turns the spinner display names back into a record type code and a uid. It then checks for
     * camera hardware and validates both values, and only if both are valid starts CameraActivity
     * with the group ids.
     */
    private void setStartCameraActivity() {
        // Records the button press under "addrec_browse_click".
        Utils.setGATrackerOnButtonPress(baseActivity,"addrec_browse_click");
        String rec_type_name=(String) record_type_spinner.getSelectedItem();
        String rec_type = MTRecords.getRecordTypeFromDisplayName(rec_type_name);
        String uid_name=(String) record_owner_spinner.getSelectedItem();
        String uid = MTProfiles.getUidFromDisplayName(uid_name);
        Long uid_long = Utils.getStringToLong(uid);

        // With no camera it shows a toast and returns before any validation or highlighting.
        Boolean camera_exist = Utils.checkCameraHardware(currentContext);
        if (!camera_exist){
            Toast.makeText(currentContext, R.string.tst_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }

        // Invalid choices are marked red and bold, with a toast naming what to fix; the save
        // listeners reset that style.
        if (!MTRecords.isValidRecordType(rec_type) || !MTProfiles.isValidUid(uid)) {
            if (!MTRecords.isValidRecordType(rec_type) && !MTProfiles.isValidUid(uid)) {
                //not a valid record_type and uid
                record_owner_tv.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                record_type_tv.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                record_type_tv.setTypeface(null, Typeface.BOLD);
                record_owner_tv.setTypeface(null, Typeface.BOLD);
                Toast.makeText(currentContext, R.string.tst_rec_set_valid_owner_n_type, Toast.LENGTH_LONG).show();
            }
            else if (!MTRecords.isValidRecordType(rec_type)) {
                //not a valid record_type
                record_type_tv.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                record_type_tv.setTypeface(null, Typeface.BOLD);
                Toast.makeText(currentContext, R.string.tst_rec_set_valid_type, Toast.LENGTH_LONG).show();
            }
            else{
                //not a valid uid
                record_owner_tv.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                record_owner_tv.setTypeface(null, Typeface.BOLD);
                Toast.makeText(currentContext, R.string.tst_rec_set_valid_owner, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Long camera_groupid;
            Long camera_local_groupid;
            // For a new condition the groupid is 0. Only the "prs" type also gets a fresh local
            // group id from System.currentTimeMillis(); other types get 0. A linked record uses
            // the ids passed in, which may be 0.
            if (is_new_condition == MTRecords.NEW_CONDITION_RECORD) {
                // If we're adding a new condition (this is the first image in the condition) then
                // groupid is set to 0.
                camera_groupid = 0L;
                if (rec_type.equals("prs")) {
                    // If this is a prescription then a new local groupid is made from the
                    // current time.
                    camera_local_groupid = Long.valueOf(System.currentTimeMillis());
                } else {
                    // Else if not a prescription, set the local groupid to 0.
                    camera_local_groupid = 0L;
                }
            } else {
                // If not a new condition we use what was passed in by the caller (which can be 0).
                camera_groupid = groupId_arg;
                camera_local_groupid = localGroupId_arg;
            }

            // This case is only reported; the camera is still started with both ids.
            if (camera_groupid > 0L && camera_local_groupid > 0L) {
                // If both groupid and localgroupid are > 0 then that's an unexpected error.
                MTErrorHandler.reportError(TAG, "Got condition with groupid and localgroupid both greater than 0 with groupid=" + camera_groupid + ", localgroupid=" + camera_local_groupid);
            }

            // The type and owner are sent both as codes and as the display names that were chosen.
            Intent intent = new Intent(currentContext, CameraActivity.class);
            intent.putExtra("rec_type",rec_type);
            intent.putExtra("rec_type_display_ame",rec_type_name);
            intent.putExtra("uid",uid_long);
            intent.putExtra("uid_display_name",uid_name);
            intent.putExtra("groupid", camera_groupid);
            intent.putExtra("local_groupid", camera_local_groupid);

            // Request code 5 is matched in onActivityResult.
            startActivityForResult(intent, 5);
        }

    }

    /**
     * The camera is reached only through the permission check.
     */
    private View.OnClickListener startCameraActivity=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkPermissions();
        }
    };

    /**
     * If the permission is already granted, it starts at once; otherwise it asks the activity to
     * request it with PERMISSION_REQUEST_CODE, and the camera starts only when
     * onRequestPermissionResult later gets a grant.
     */
    private void checkPermissions(){
        if ( ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
            //permission has been granted so take the picture
            setStartCameraActivity();
        }
        else{
            //Request permissions
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Only PERMISSION_REQUEST_CODE is handled. An empty grantResults array, as when the request is
     * interrupted, counts as a denial and shows a toast.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissionArgs, int[] grantResults){

        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    //permission has been granted and now take the picture
                    setStartCameraActivity();
                }
                else{
                    Toast.makeText(currentContext, R.string.camera_permission_deny_text, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only an OK result for request code 5 does anything. It sends "reload_on_resume" with an
     * empty Bundle to the host so uploaded images are refreshed, then removes this fragment; a
     * cancelled capture leaves the dialog open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            //Refresh the uploaded images
            activityDataPasser.onDataRecievedFromFragment("reload_on_resume", new Bundle());
            FragmentTransaction transaction=getActivity().getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }

    }


}
