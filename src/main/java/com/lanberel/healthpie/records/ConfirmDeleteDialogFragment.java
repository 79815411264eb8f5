/*
 * Asks the user to confirm deleting checked record pages, then deletes them. Pages held only on
 * this phone, or whose rows are already missing, are removed from the local database at once. Any
 * other page is sent to /emr/rimage in its own task, and its local rows are removed only if that
 * task reports status 1. pendingServerDeletes counts tasks still running and failedDeletes counts
 * failures; when the count reaches zero, onDeleteFinished broadcasts a reload and shows either
 * success or a retry state. removeRecordPage keeps each record's page list in step and deletes a
 * record once its last page is gone.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTLocalBroadcast;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.RecordImageDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;

import java.util.ArrayList;

/**
 * Confirms and deletes the checked record pages: local-only pages are removed at once, server
 * pages after /emr/rimage answers ok; the records browser is then told to reload.
 */
public class ConfirmDeleteDialogFragment extends MTDialogFragment {

    private static final String TAG = "MTCONFIRMDELETEDIALOG";

    /**
     * The bundle is copied, so later changes by the caller do not alter the set of pages to
     * delete.
     */
    private Bundle checkedRecordCheckBoxes_arg;
    private String bottomMessage_arg;

    private Dialog dialog;
    /**
     * Incremented before each server task starts and decremented in its callback; when it reaches
     * zero, the last answer has arrived.
     */
    private int pendingServerDeletes = 0;
    private int failedDeletes = 0;

    /**
     * Each entry of the bundle is a checked page: Bundle{record_id, record_image_id, page_num}.
     */
    public void setInputs(Bundle checkedRecordCheckBoxes, String bottomMessage) {
        this.checkedRecordCheckBoxes_arg = new Bundle(checkedRecordCheckBoxes);
        this.bottomMessage_arg = bottomMessage;
    }

    /**
     * Drops the page from its record's page_ids and deletes the record when no page is left. The
     * RecordImage row itself is deleted by the caller, possibly before this runs.
     */
    public static void removeRecordPage(Long recordId, Long recordImageId) {
        Record record = RecordDbProxy.getRecordForId(recordId);
        if (record == null) {
            return;
        }
        ArrayList<Long> pageIds = Utils.convertPageIdsStringToLongArray(record.getPage_ids());
        // recordImageId is a Long, so ArrayList.remove(Object) runs and removes the id by value,
        // not the entry at that index; a missing id leaves the list unchanged.
        pageIds.remove(recordImageId);
        record.setPage_ids(Utils.convertPageIdsLongArrayToString(pageIds));
        // A record with no pages left is removed entirely rather than saved with an empty page
        // list.
        if (pageIds.size() == 0) {
            MTRecords.removeRecord(record);
        } else {
            RecordDbProxy.insertOrReplace(record);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentWindow = getActivity().getLayoutInflater().inflate(
                R.layout.get_info_dialog_content_fragment, null);
        ((TextView) contentWindow.findViewById(R.id.info_dialog_info_text)).setText(bottomMessage_arg);

        super.setViewParams(R.string.delete_record_pages_title, contentWindow, null);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        // Replaced in onStart so the dialog stays open while the pages are deleted.
        builder.setPositiveButton(R.string.deleteText, new DialogInterface.OnClickListener() {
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

        Utils.setGATrackerOnFragEnter(baseActivity, "rec_del_fr");
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCheckedPages();
                }
            });
        }
    }

    private void deleteCheckedPages() {
        // Both buttons are disabled and a progress bar shown, so the user cannot click again while
        // deletions are under way.
        rootView.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick).setVisibility(View.VISIBLE);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        // Counters are reset so a retry after a partial failure starts from zero.
        failedDeletes = 0;
        pendingServerDeletes = 0;

        for (String cbTag : checkedRecordCheckBoxes_arg.keySet()) {
            Bundle page = checkedRecordCheckBoxes_arg.getBundle(cbTag);
            final Long recordId = page.getLong("record_id");
            final Long recordImageId = page.getLong("record_image_id");
            RecordImage rImg = RecordImageDbProxy.getRecordImageForId(recordImageId);
            Record record = RecordDbProxy.getRecordForId(recordId);

            // Pages that exist only on this phone, or whose rows are already gone, need no server
            // call.
            if (rImg == null || record == null || (rImg.getSource() == 0 && !rImg.getIs_uploaded())) {
                removePageLocally(recordId, recordImageId);
                continue;
            }

            Bundle params = new Bundle();
            params.putString("type", record.getSvr_rec_type());
            // Appending "" turns the server record id into a string, since the parameters are
            // strings.
            params.putString("id", record.getSvr_rec_id() + "");
            params.putString("page", rImg.getSvr_page_id());

            // Counted before the task is executed, so the check after the loop sees every task
            // that was started.
            pendingServerDeletes++;
            RecordActionAsyncTask deleteTask = new RecordActionAsyncTask();
            deleteTask.setInputs(currentContext, baseActivity, new RecordActionAsyncTask.RecordActionDialogCallback() {
                @Override
                public void onTaskDone(int status, Bundle rsp) {
                    // Status 1 is the only success; the local rows of a failed page stay, so a
                    // retry sends that page again.
                    if (status == 1) {
                        removePageLocally(recordId, recordImageId);
                    } else {
                        failedDeletes++;
                    }
                    pendingServerDeletes--;
                    if (pendingServerDeletes == 0) {
                        onDeleteFinished();
                    }
                }
            }, MTAppLiveSingleton.MT_BASE_URL + "/emr/rimage");
            deleteTask.execute(params);
        }

        // Covers the case where every page was deleted locally and no server callback will ever
        // run.
        if (pendingServerDeletes == 0) {
            onDeleteFinished();
        }
    }

    private void removePageLocally(Long recordId, Long recordImageId) {
        // The RecordImage row is deleted only if it still exists, so a page whose row is already
        // gone only updates its record.
        if (RecordImageDbProxy.getRecordImageForId(recordImageId) != null) {
            RecordImageDbProxy.deleteRecordImageWithId(recordImageId);
        }
        removeRecordPage(recordId, recordImageId);
    }

    private void onDeleteFinished() {
        // Sent before the isAdded check, so the records browser reloads even if this dialog is
        // already gone.
        new MTLocalBroadcast(currentContext).broadcastIntentWithState(
                "com.lanberel.healthpie.broadcast.reloadActivity", 1, new Bundle());

        if (!isAdded()) {
            return;
        }
        rootView.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick).setVisibility(View.GONE);
        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setEnabled(true);
        // With no failures the dialog becomes a success notice with a single OK button; otherwise
        // Delete is enabled again so the remaining pages can be retried.
        if (failedDeletes == 0) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            negativeButton.setText(R.string.okText);
            setHeader_text(R.string.successText);
            Utils.mtDialogSetSuccessContent(dialog, getString(R.string.record_pages_deleted));
        } else {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            Toast.makeText(currentContext, R.string.tst_record_pages_delete_failed, Toast.LENGTH_LONG).show();
        }
    }
}
