/*
 * onCreateDialog shows the profile's current date of birth next to the one stored for its
 * vaccination chart, both looked up by the uid argument. Update only reports update_dob_chart to
 * the host, which does the redo. The neutral button stores the do-not-show setting, and the later
 * button just closes.
 */
package com.lanberel.healthpie.charts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

/**
 * Dialog shown when the profile date of birth differs from the one of the vaccination chart;
 * it offers to redo the chart, to ask later or never to ask again.
 */
public class UpdateVaccChartDOBChangeDialog extends MTDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument is a long, but the lookups below take it as a string.
        String uid = "" + getArguments().getLong("uid");

        View contentWindow = getActivity().getLayoutInflater().inflate(R.layout.get_info_dialog_content_fragment, null);
        ((TextView) contentWindow.findViewById(R.id.info_dialog_info_text)).setText(getString(R.string.vacc_dob_changed_text,
                MTProfiles.getUidToDOB(uid, "dd/MM/yyyy"), MTSettings.getVaccDOB(uid)));
        super.setViewParams(R.string.vacc_dob_changed_title, contentWindow, null);

        super.getCurrentBuilder().setPositiveButton(R.string.updateText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no activityDataPasser, Update just closes the dialog.
                if (activityDataPasser != null) {
                    activityDataPasser.onDataRecievedFromFragment("update_dob_chart", new Bundle());
                }
                dialog.cancel();
            }
        });
        super.getCurrentBuilder().setNeutralButton(R.string.vacc_dob_changed_dont_ask, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This call takes no uid argument, so the choice is not stored against this
                // profile's uid.
                MTSettings.setVaccOutdatedDialogDoNotShow();
                dialog.cancel();
            }
        });
        super.getCurrentBuilder().setNegativeButton(R.string.vacc_dob_changed_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Utils.setGATrackerOnFragEnter(baseActivity, "vacc_update_dob_fr");
        return super.onCreateDialog(savedInstanceState);
    }
}
