/*
 * Asks whether to download a single item or the full set, using a layout with no title bar and two
 * buttons. Whichever button is clicked, dialogDismiss sends DOWNLOAD_OPTION with the value single
 * or full to the host activity through activityDataPasser, then closes the dialog.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;

public class RecordDownloadDialog extends MTDialogFragment {

    private Dialog dialog;
    /**
     * DOWNLOAD_OPTION serves as both the event name and the bundle key; its value is
     * DOWNLOAD_SINGLE or DOWNLOAD_FULL.
     */
    public static String DOWNLOAD_OPTION = "download_option";
    public static String DOWNLOAD_SINGLE = "single";
    public static String DOWNLOAD_FULL = "full";

    private AlertDialog.Builder builder;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // set view params
        super.setViewParams(null, getActivity().getLayoutInflater().inflate(R.layout.record_download_option_dialog, null), null, 0);

        super.setNoTitleBar();
        builder = super.getCurrentBuilder();

        // build and get dialog object
        builder.setNegativeButton(R.string.download_single, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // The negative button means a single download.
            dialogDismiss(DOWNLOAD_SINGLE);
            }
        });
        builder.setPositiveButton(R.string.download_full, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button means a full download.
                dialogDismiss(DOWNLOAD_FULL);
            }
        });
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    /**
     * Sends the choice to the host before dismissing, using the dialog stored in onCreateDialog.
     */
    private void dialogDismiss(String download_type) {
        Bundle bundle = new Bundle();
        bundle.putString(DOWNLOAD_OPTION, download_type);
        activityDataPasser.onDataRecievedFromFragment(DOWNLOAD_OPTION,bundle);
        dialog.dismiss();
    }
}
