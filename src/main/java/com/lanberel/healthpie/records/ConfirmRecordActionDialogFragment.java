/*
 * Confirms one server action on a stored record and sends it. setInputs must run before the dialog
 * is created, because onCreateDialog reads the header, body and button resources it stores. The
 * positive button's click is swapped in onStart for sendAction. sendAction looks up the record,
 * builds the request parameters and URL, locks the buttons and starts RecordActionAsyncTask with
 * this fragment as callback. The task reports back through onTaskDone, which either turns the
 * dialog into a success message or unlocks it for another try.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.ScheduleItemDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;

/**
 * Asks to confirm a server action on a record ("meddeliv" to order its medicines, "report_error"
 * to report a mistake in its schedule) and sends it through RecordActionAsyncTask.
 */
public class ConfirmRecordActionDialogFragment extends MTDialogFragment
        implements RecordActionAsyncTask.RecordActionDialogCallback {

    private static final String TAG = "MTCONFIRMRECACTIONDLG";

    /**
     * Read only in sendAction: record_id is required, and schedule_item_id is optional.
     */
    private Bundle inputs_arg;
    private int headerRes_arg;
    private int bodyRes_arg;
    private int posBtnRes_arg;
    private int negBtnRes_arg;
    private String action_arg;

    /**
     * Kept so that sendAction and onTaskDone can reach the AlertDialog's buttons after creation.
     */
    private Dialog dialog;

    /**
     * inputs holds record_id and, for a single schedule item, schedule_item_id.
     */
    public void setInputs(Bundle inputs, int headerRes, int bodyRes, int posBtnRes, int negBtnRes, String action) {
        this.inputs_arg = inputs;
        this.headerRes_arg = headerRes;
        this.bodyRes_arg = bodyRes;
        this.posBtnRes_arg = posBtnRes;
        this.negBtnRes_arg = negBtnRes;
        this.action_arg = action;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent and handed to the superclass, which places it in the dialog
        // with the header.
        View contentWindow = getActivity().getLayoutInflater().inflate(
                R.layout.get_info_dialog_content_fragment, null);
        ((TextView) contentWindow.findViewById(R.id.info_dialog_info_text)).setText(bodyRes_arg);

        super.setViewParams(headerRes_arg, contentWindow, null);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        // Replaced in onStart so the dialog stays open while the request runs.
        builder.setPositiveButton(posBtnRes_arg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(negBtnRes_arg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Utils.setGATrackerOnFragEnter(baseActivity, "rec_action_fr_" + action_arg);
        // The buttons must already be on the builder here, because this call produces the dialog
        // that the field keeps.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An AlertDialog's buttons exist only once it is shown, which super.onStart does. So the
        // click is replaced here, and pressing the button no longer dismisses the dialog.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAction();
                }
            });
        }
    }

    private void sendAction() {
        // A missing record_id reads as 0. If no record matches, the error is reported, a toast is
        // shown and the dialog stays open with its buttons usable.
        Record record = RecordDbProxy.getRecordForId(inputs_arg.getLong("record_id"));
        if (record == null) {
            MTErrorHandler.reportError(TAG, "No record for action=" + action_arg + " inputs=" + inputs_arg);
            Toast.makeText(currentContext, R.string.toast_error_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle params = new Bundle();
        params.putString("type", record.getSvr_rec_type());
        // The server id is sent as text, e.g. 42 becomes "42".
        params.putString("id", record.getSvr_rec_id() + "");
        // schid is added only when a schedule item id was given and that item still exists.
        // Otherwise the request goes without it.
        if (inputs_arg.containsKey("schedule_item_id")) {
            ScheduleItem scheduleItem = ScheduleItemDbProxy.getScheduleItemsForId(inputs_arg.getLong("schedule_item_id"));
            if (scheduleItem != null) {
                params.putString("schid", scheduleItem.getItem_code());
            }
        }

        String url;
        // report_error drops the normal parameters and folds them into one note, e.g.
        // "report_error type=T id=42 schid=" when there is no schid. Any other action posts to
        // /emr/ plus its name, e.g. meddeliv goes to /emr/meddeliv.
        if (action_arg.equals("report_error")) {
            // Reported through the existing error-log endpoint, with the record as the note.
            Bundle errorParams = new Bundle();
            errorParams.putString("note", "report_error type=" + params.getString("type") + " id="
                    + params.getString("id") + " schid=" + params.getString("schid", ""));
            errorParams.putString("appv", MTAppLiveSingleton.getAppVersion());
            errorParams.putString("andv", Build.VERSION.RELEASE);
            errorParams.putString("devid", "");
            params = errorParams;
            url = MTAppLiveSingleton.MT_BASE_URL + "/open/error";
        } else {
            url = MTAppLiveSingleton.MT_BASE_URL + "/emr/" + action_arg;
        }

        // Both buttons are locked while the task runs, so the request cannot be sent twice or the
        // dialog closed mid-request. onTaskDone unlocks them.
        rootView.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick).setVisibility(View.VISIBLE);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

        RecordActionAsyncTask actionTask = new RecordActionAsyncTask();
        actionTask.setInputs(currentContext, baseActivity, this, url);
        actionTask.execute(params);
        Utils.setGATrackerOnButtonPress(baseActivity, "rec_action_" + action_arg);
    }

    @Override
    public void onTaskDone(int status, Bundle rsp) {
        // The task can finish after the fragment was removed. Without this guard, the views and
        // getString below would be used on a detached fragment.
        if (!isAdded()) {
            return;
        }
        rootView.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick).setVisibility(View.GONE);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        // Status 1 hides the send button and relabels cancel as OK. Any other status re-enables
        // send for a retry, and -1 shows the no-network toast.
        if (status == 1) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.okText);
            setHeader_text(R.string.successText);
            Utils.mtDialogSetSuccessContent(dialog, getString(R.string.record_action_request_sent));
        } else {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            Toast.makeText(currentContext, status == -1 ? R.string.toast_no_net : R.string.toast_error_loading,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
