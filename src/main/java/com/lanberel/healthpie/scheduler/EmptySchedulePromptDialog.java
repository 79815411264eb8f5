/*
 * Builds a two-button prompt on a shared info layout. The positive button hands the ADD_REMINDERS
 * command, with an empty bundle, to the host activity through activityDataPasser. The negative
 * button schedules a local notification for the next weekend morning through
 * Utils.fireNotification. Both buttons then close the dialog, and the dialog stores nothing
 * itself.
 */
package com.lanberel.healthpie.scheduler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.Utils;

/**
 * Shown when no record has a schedule; it offers to add medicine reminders now or sets a reminder
 * notification for the next weekend.
 */
public class EmptySchedulePromptDialog extends MTDialogFragment {

    private static final String TAG = "MTEMPTYSCHEDULEDIALOG";
    /**
     * Public so that the host activity can match the command it receives from this dialog.
     */
    public static final String ADD_REMINDERS = "add_reminders";
    private Dialog dialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reuses the generic info layout, whose text view is given the prompt text on the next
        // lines.
        View contentWindow = getActivity().getLayoutInflater().inflate(
                R.layout.get_info_dialog_content_fragment, null);
        ((TextView) contentWindow.findViewById(R.id.info_dialog_info_text))
                .setText(R.string.prompt_add_reminders_text);

        super.setViewParams(R.string.prompt_add_reminders_title, contentWindow, null);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        builder.setPositiveButton(R.string.letsStartText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a host listener, the tap only closes the dialog.
                if (activityDataPasser != null) {
                    activityDataPasser.onDataRecievedFromFragment(ADD_REMINDERS, new Bundle());
                }
                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.remind_me_on_next_weekend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A fixed notification id, so choosing this again replaces the earlier reminder.
                Utils.fireNotification(currentContext,
                        getString(R.string.addsch_remind_notif),
                        getString(R.string.addsch_remind_notif),
                        getString(R.string.addsch_remind_notif_title),
                        true,
                        "scheduler",
                        2147482646,
                        "addsch_remind",
                        Utils.getNextWeekendMorningTime(),
                        "add_schedule_remind");
                dialog.cancel();
            }
        });

        // Recorded each time the dialog is built.
        Utils.setGATrackerOnFragEnter(baseActivity, "empty_schedule_prompt_frag");
        // The parent builds the dialog from the builder configured above, so the buttons must be
        // set before this call.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }
}
