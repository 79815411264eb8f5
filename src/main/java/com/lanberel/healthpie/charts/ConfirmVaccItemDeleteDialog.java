/*
 * Builds the confirm text from vaccine_desc. On Delete it hands vacc_id back to the hosting
 * activity through activityDataPasser; the dialog deletes nothing itself.
 */
package com.lanberel.healthpie.charts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.Utils;

/**
 * Dialog that confirms the delete of a custom vaccine and reports "delete_item" with its vacc_id.
 */
public class ConfirmVaccItemDeleteDialog extends MTDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and captured as final by the button handler below.
        final Bundle args = getArguments();

        View contentWindow = getActivity().getLayoutInflater().inflate(R.layout.get_info_dialog_content_fragment, null);
        ((TextView) contentWindow.findViewById(R.id.info_dialog_info_text)).setText(getString(R.string.vacc_delete_text,
                args.getString("vaccine_desc")));
        super.setViewParams(R.string.vacc_delete_title, contentWindow, null);

        super.getCurrentBuilder().setPositiveButton(R.string.deleteText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no activityDataPasser, Delete only closes the dialog.
                if (activityDataPasser != null) {
                    Bundle result = new Bundle();
                    // The id is copied straight from the arguments; getLong gives 0 if the caller
                    // left it out.
                    result.putLong("vacc_id", args.getLong("vacc_id"));
                    activityDataPasser.onDataRecievedFromFragment("delete_item", result);
                }
                dialog.cancel();
            }
        });
        super.getCurrentBuilder().setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Utils.setGATrackerOnFragEnter(baseActivity, "vacc_delete_item_fr");
        return super.onCreateDialog(savedInstanceState);
    }
}
