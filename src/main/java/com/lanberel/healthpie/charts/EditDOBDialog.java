/*
 * onCreateDialog takes the uid, the description text and an optional dob from the arguments,
 * falling back to the stored date of birth. It attaches a date picker to the field. onStart
 * replaces the OK handler. After a valid dd/MM/yyyy date, the handler queues
 * VaccScheduleDownloadIS work for the uid and dob and reports start_download to the host, without
 * closing. Cancel closes the dialog as usual.
 */
package com.lanberel.healthpie.charts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTEmrSchedules;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VaccScheduleDownloadIS;

/**
 * Dialog that takes the date of birth of a profile and downloads its vaccination chart for it.
 * It stays open after OK; the host dismisses it once the chart has arrived.
 */
public class EditDOBDialog extends MTDialogFragment {

    /**
     * Set in onCreateDialog and read by the OK handler in onStart.
     */
    private Dialog dialog;
    private EditText dobET;
    private long uid;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        uid = args.getLong("uid");

        View contentWindow = getActivity().getLayoutInflater().inflate(R.layout.edit_dob_dialog, null);
        ((TextView) contentWindow.findViewById(R.id.edit_dob_desc_tv)).setText(args.getString("desc_text"));
        dobET = (EditText) contentWindow.findViewById(R.id.edit_dob_et);
        // The stored-DOB lookup runs every time, even when dob is in the arguments, because Java
        // evaluates the default argument before getString is called.
        String dob = args.getString("dob", MTEmrSchedules.getVaccORProfileDOB(uid));
        dobET.setText(dob);
        // An empty dob reaches the picker as null rather than as an empty string.
        Utils.startDatePickerOnEditText(dob.equals("") ? null : dob, "dd/MM/yyyy", baseActivity, dobET,
                getString(R.string.date_of_birth));

        super.setViewParams(R.string.date_of_birth, contentWindow, null);
        AlertDialog.Builder builder = super.getCurrentBuilder();
        // The click is handled in onStart, so that the dialog stays open while the chart downloads.
        builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Utils.setGATrackerOnFragEnter(baseActivity, "vacc_edit_dob_fr");
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so only now does the OK button exist; the listener set
        // here replaces the one that would dismiss it.
        super.onStart();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dob = dobET.getText().toString();
                // An invalid date shows a toast and queues nothing.
                if (!Utils.isValidDateString(dob, "dd/MM/yyyy")) {
                    Toast.makeText(baseActivity, R.string.tst_enter_date_valid_int_format, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The service reads uid and dob; only extra_param is posted to the server.
                Bundle extraParam = new Bundle();
                extraParam.putString("uid", "" + uid);
                extraParam.putString("dob", dob);
                Intent vaccScheduleIntent = new Intent(currentContext, VaccScheduleDownloadIS.class);
                // The uid goes in as a long here, while the copy inside extra_param is a string.
                vaccScheduleIntent.putExtra(VaccScheduleDownloadIS.UID_STRING, uid);
                vaccScheduleIntent.putExtra(VaccScheduleDownloadIS.DOB_STRING, dob);
                vaccScheduleIntent.putExtra("extra_param", extraParam);
                // The dialog stays open, so pressing OK again queues another download.
                VaccScheduleDownloadIS.enqueueWork(currentContext, vaccScheduleIntent);
                // The host is told straight away that the download has started; with no
                // activityDataPasser, nothing is reported.
                if (activityDataPasser != null) {
                    activityDataPasser.onDataRecievedFromFragment("start_download", new Bundle());
                }
            }
        });
    }
}
