/*
 * Collects the inputs for a selfie record. onCreateDialog reads the owner, name, date and the
 * fixed-owner flag from the arguments and fills the form. Today is the date when none is given,
 * and the owner spinner is preselected. onStart swaps the OK click for sendInputs. sendInputs
 * checks the date, then the owner, then the name, shows a toast for the first problem and keeps
 * the dialog open. Valid inputs go to the hosting activity as add_record_inputs, and the dialog is
 * then cancelled.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;

import java.util.Arrays;

/**
 * Collects the owner, name and date (dd/MM/yyyy) of a selfie record and returns them as
 * "add_record_inputs"; the owner is fixed when editing (donot_show_owner).
 */
public class SelfieRecordInputsDialog extends MTDialogFragment {
    private static final String TAG = "MTSELFIERECINPUTSDLG";

    private String uid_arg;
    private boolean doNotShowOwner_arg;

    private Spinner ownerSP;
    private EditText nameET;
    private EditText dateET;
    /**
     * The spinner's position is used as an index here, so it relies on the uids and the display
     * names being read in the same order.
     */
    private String[] uids;

    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        uid_arg = args.getString("uid");
        doNotShowOwner_arg = args.getBoolean("donot_show_owner", false);
        String date = args.getString("record_date");
        // A missing or empty date starts the form at today's date.
        if (date == null || date.equals("")) {
            date = Utils.getCurrentTime("dd/MM/yyyy");
        }

        View contentWindow = getActivity().getLayoutInflater().inflate(R.layout.selfie_record_inputs_dialog, null);
        ownerSP = (Spinner) contentWindow.findViewById(R.id.selfie_inputs_owner_sp);
        nameET = (EditText) contentWindow.findViewById(R.id.selfie_inputs_name_et);
        dateET = (EditText) contentWindow.findViewById(R.id.selfie_inputs_date_et);

        nameET.setText(args.getString("name"));
        dateET.setText(date);
        Utils.startDatePickerOnEditText(date, "dd/MM/yyyy", baseActivity, dateET, getString(R.string.dateText));

        uids = MTProfiles.getAllUids();
        // With the owner fixed, the spinner is hidden and uid_arg is sent unchanged.
        if (doNotShowOwner_arg) {
            ownerSP.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity,
                    android.R.layout.simple_spinner_item, MTProfiles.getAllUidDisplayNames());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ownerSP.setAdapter(adapter);
            // Preselect the given owner, else the master profile.
            String selectedUid = (uid_arg == null || uid_arg.equals("")) ? MTProfiles.getMasterProfileUid() : uid_arg;
            // When the uid is not in the list, indexOf gives -1 and the spinner keeps its default
            // first entry.
            int position = Arrays.asList(uids).indexOf(selectedUid);
            if (position >= 0) {
                ownerSP.setSelection(position);
            }
        }

        super.setViewParams(getString(R.string.selfie_record_inputs_title), contentWindow, null, 0);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        // The click is replaced in onStart, so a failed check keeps the dialog open.
        builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Utils.setGATrackerOnFragEnter(baseActivity, "sch_selfie_inputs_fr");
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only after super.onStart shows the dialog. Replacing the click here
        // keeps the dialog open when a check fails.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendInputs();
                }
            });
        }
    }

    private void sendInputs() {
        String uid = uid_arg;
        if (!doNotShowOwner_arg) {
            int position = ownerSP.getSelectedItemPosition();
            // No selection or an out-of-range position gives a null uid, which the owner check
            // below rejects.
            uid = (position >= 0 && position < uids.length) ? uids[position] : null;
        }
        String date = dateET.getText().toString();
        // The name is trimmed, so one made only of spaces is rejected. The date is checked as
        // typed.
        String name = nameET.getText().toString().trim();

        // The checks run in order date, owner, name, so only the first failing one is reported.
        // For example, a bad date with an empty name shows only the date toast.
        if (!Utils.isValidDateString(date, "dd/MM/yyyy")) {
            Toast.makeText(baseActivity, R.string.tst_selfie_set_record_date, Toast.LENGTH_SHORT).show();
            return;
        }
        if (uid == null || uid.equals("")) {
            Toast.makeText(baseActivity, R.string.tst_selfie_set_record_owner, Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.equals("")) {
            Toast.makeText(baseActivity, R.string.tst_selfie_set_record_name, Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        bundle.putString("uid", uid);
        bundle.putString("name", name);
        // Without a receiver the inputs are dropped, but the dialog still closes.
        if (activityDataPasser != null) {
            activityDataPasser.onDataRecievedFromFragment("add_record_inputs", bundle);
        }
        // Closed through cancel, the same way as the negative button, after the data has been
        // handed over.
        dialog.cancel();
    }
}
