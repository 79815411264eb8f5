/*
 * Asks the user whether to add more medicines or to save a single item, and reports the choice to
 * the host activity. Each button sends an empty Bundle under ADD_REMINDERS or CREATE_SELFIE
 * through activityDataPasser and then closes the dialog. A tracker call with the screen label is
 * made before the dialog is built.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.Utils;

public class AddSelfieSingleSchedulePromptDialog extends MTDialogFragment {
    private static final String TAG = "MTVACCUPDATEDOBDIALOG";

    /**
     * The receiver can tell the two choices apart only by these strings, since the Bundle sent
     * with them is always empty.
     */
    public static final String ADD_REMINDERS = "add_reminders";
    public static final String CREATE_SELFIE = "create_selfie";

    private View contentWindow;
    private Dialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.getArguments();

        contentWindow = getActivity().getLayoutInflater().inflate(
                R.layout.get_info_dialog_content_fragment, null);
        TextView tv = (TextView) contentWindow
                .findViewById(R.id.info_dialog_info_text);

        tv.setText(R.string.need_add_more_medicines_detail);

        // Sets the title and the inflated content view on the shared builder, which
        // getCurrentBuilder then returns for adding the buttons.
        super.setViewParams(R.string.need_add_more_medicines_title, contentWindow, null);

        AlertDialog.Builder builder = super.getCurrentBuilder();

        builder.setPositiveButton(R.string.add_more,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (activityDataPasser != null) {
                            Bundle b = new Bundle();
                            activityDataPasser.onDataRecievedFromFragment(
                                    ADD_REMINDERS, b);
                        }
                        // The dialog closes whether or not a data passer is set, so without one
                        // the choice is lost.
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(R.string.save_one_only,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (activityDataPasser != null) {
                            Bundle b = new Bundle();
                            activityDataPasser.onDataRecievedFromFragment(
                                    CREATE_SELFIE, b);
                        }
                        // As with the positive button, the dialog is closed even when no receiver
                        // got the choice.
                        dialog.cancel();
                    }
                });

        Utils.setGATrackerOnFragEnter(baseActivity, "selfie_single_item_fr");
        dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }
}
