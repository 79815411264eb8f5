/*
 * Lets the user postpone a scheduled notification, either by a preset duration or by a typed
 * amount and unit, and hands the delay to NotificationActionSnoozeIS as background work. onCreate
 * reads the notification id, brief content and title from the arguments. onCreateDialog inflates
 * the layout, wires the preset rows and the more-options link to onClick, and adds Ok and Cancel
 * buttons. Ok stays hidden from onStart until showDymanicSnoozeOption swaps the preset panel for
 * the custom one. Each chosen snooze is enqueued, then RESULT_OK goes to the target fragment and
 * the dialog is dismissed.
 */
package com.lanberel.healthpie.scheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.NotificationActionSnoozeIS;

public class SnoozeDialog extends MTDialogFragment implements View.OnClickListener {

    /**
     * Preset rows; each click snoozes for the duration its case in onClick gives and closes the
     * dialog.
     */
    private LinearLayout snooze_5, snooze_15, snooze_30, snooze_1hr, snooze_2hr, snooze_3hr;
    private TextView moreOption;
    private EditText snoozeTime;
    private Spinner snoozeUnit;
    private int notificationId;
    private String content, title;
    /**
     * Two alternative panels inside content_window: the preset rows show first, and the typed time
     * with its unit spinner replaces them when more options is tapped.
     */
    private PercentRelativeLayout snoozeDynamicTime,snoozeDefaultTime;
    private AlertDialog.Builder builder;
    /**
     * The dialog returned by onCreateDialog, kept so onStart and showDymanicSnoozeOption can reach
     * its Ok button and dialogDismiss can close it.
     */
    private Dialog dialog;
    private View content_window;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments to have been set by whoever shows the dialog; the id and both strings
        // are copied into every snooze intent.
        Bundle args = this.getArguments();
        notificationId = args.getInt(NotificationReceiver.NOTIFICATION_ID);
        content = args.getString("brief_content");
        title = args.getString("title");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        content_window = inflater.inflate(R.layout.snooze_dailog_layout, null);
        setupContentWindow();
        super.setViewParams(null, content_window, null, 0);
        super.setNoTitleBar();
        // Buttons are added to the builder the parent holds, before the parent's onCreateDialog at
        // the end creates the dialog from it.
        builder = super.getCurrentBuilder();
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Long time;
                // Empty or non-numeric text queues no snooze; the value is not range checked.
                try {
                    time = Long.valueOf(snoozeTime.getText().toString().trim());
                } catch (NumberFormatException e) {
                    return;
                }
                // The unit text picks the multiplier; for example 2 with hour gives 2 * 60 * 60 *
                // 1000 = 7,200,000 ms. The Long operand keeps the product in long arithmetic. A
                // unit matching none of the three queues nothing but still dismisses.
                if (snoozeUnit.getSelectedItem().toString().equals("min")) {
                    snoozeNotification(time * 60 * 1000);
                } else if (snoozeUnit.getSelectedItem().toString().equals("hour")) {
                    snoozeNotification(time * 60 * 60 * 1000);
                } else if (snoozeUnit.getSelectedItem().toString().equals("day")) {
                    snoozeNotification(time * 24 * 60 * 60 * 1000);
                }
                dialogDismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes without queuing work or notifying the target fragment.
                dialog.cancel();
            }
        });
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        // The button exists only once super.onStart has shown the dialog, so Ok is hidden after
        // that call; it becomes visible again only through the more-options link.
        super.onStart();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    private void setupContentWindow() {
        snooze_5 = content_window.findViewById(R.id.snooze_5);
        snooze_15 = content_window.findViewById(R.id.snooze_15);
        snooze_30 = content_window.findViewById(R.id.snooze_30);
        snooze_1hr = content_window.findViewById(R.id.snooze_1hr);
        snooze_2hr = content_window.findViewById(R.id.snooze_2hr);
        snooze_3hr = content_window.findViewById(R.id.snooze_3hr);
        moreOption = content_window.findViewById(R.id.more_option_snooze);
        snoozeTime = content_window.findViewById(R.id.snooze_time);
        snoozeUnit = content_window.findViewById(R.id.snooze_unit_spinner);
        snoozeDynamicTime = content_window.findViewById(R.id.snooze_dynamic_tym_lay);
        snoozeDefaultTime = content_window.findViewById(R.id.snooze_default_time_lay);

        snooze_5.setOnClickListener(this);
        snooze_15.setOnClickListener(this);
        snooze_30.setOnClickListener(this);
        snooze_1hr.setOnClickListener(this);
        snooze_2hr.setOnClickListener(this);
        snooze_3hr.setOnClickListener(this);
        moreOption.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Presets are in milliseconds: 300000 = 5 * 60 * 1000 for the five-minute row, up to
        // 10800000 = 3 * 60 * 60 * 1000 for three hours. more_option_snooze only switches panels
        // and keeps the dialog open.
        switch (v.getId()) {
            case R.id.snooze_5:
                snoozeNotification(300000L);
                dialogDismiss();
                break;
            case R.id.snooze_15:
                snoozeNotification(900000L);
                dialogDismiss();
                break;
            case R.id.snooze_30:
                snoozeNotification(1800000L);
                dialogDismiss();
                break;
            case R.id.snooze_1hr:
                snoozeNotification(3600000L);
                dialogDismiss();
                break;
            case R.id.snooze_2hr:
                snoozeNotification(7200000L);
                dialogDismiss();
                break;
            case R.id.snooze_3hr:
                snoozeNotification(10800000L);
                dialogDismiss();
                break;
            case R.id.more_option_snooze:
                showDymanicSnoozeOption();
                break;
        }
    }

    private void dialogDismiss() {
        // The target fragment and request code come from whoever showed this dialog; it is told
        // RESULT_OK with no data before the dialog closes.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        dialog.dismiss();
    }

    private void snoozeNotification(Long snoozeTimeMills) {

        // brief_content and full_content both carry the same text, and the notification id goes in
        // twice under two keys; notif_type marks the source as the scheduler.
        Intent snoozeIntent = new Intent(getActivity(), NotificationActionSnoozeIS.class);
        snoozeIntent.putExtra("notification_id", (notificationId));
        snoozeIntent.putExtra("brief_content", content);
        snoozeIntent.putExtra("full_content", content);
        snoozeIntent.putExtra("title", title);
        snoozeIntent.putExtra("notif_type", "scheduler");
        snoozeIntent.putExtra("snooze_time_mills", snoozeTimeMills);
        snoozeIntent.putExtra("intent_notif_id", (notificationId));
        NotificationActionSnoozeIS.enqueueWork(getActivity(), snoozeIntent);
    }

    private void showDymanicSnoozeOption(){
        // Hiding the presets and showing Ok together means Ok is visible exactly when the typed
        // time fields are.
        snoozeDefaultTime.setVisibility(View.GONE);
        snoozeDynamicTime.setVisibility(View.VISIBLE);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }
}
