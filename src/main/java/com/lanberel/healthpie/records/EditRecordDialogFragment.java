/*
 * Lets the user change a stored record's name (the tag field) and date in a dialog, and saves the
 * change in the background. The caller passes the record's ids and current values through
 * setInputs before the dialog is created. onCreateDialog builds the form, and onStart takes over
 * the OK button's clicks so that editRecordAction can run. editRecordAction checks the date and
 * then takes one of three routes: records with a server id are sent to the server and then saved
 * locally, and local records still in the image upload queue have the edit queued or refused. Any
 * other record is saved directly to the local database; the result is then shown on the UI thread.
 */
package com.lanberel.healthpie.records;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTVolleySingleton;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.Record;

import org.json.JSONObject;

public class EditRecordDialogFragment extends MTDialogFragment {

    /**
     * The _arg fields are only filled by setInputs, so it must run before onCreateDialog, which
     * reads the tag and date to prefill the form.
     */
    private Long recordId_arg;
    private String tag_arg;
    private String recordDate_arg;
    private Long uid_arg;

    private View contentWindow;
    private View recordPageContainerView;

    private Dialog dialog;
    private EditText editTextTag;
    private EditText editTextRecordDate;

    /**
     * svrRecType_arg and svrRecId_arg are sent to the server as "type" and "id"; an id above zero
     * sends the edit down the server route in editRecordAction.
     */
    private String svrRecType_arg;
    private Long svrRecId_arg;
    /**
     * Page number on the record page; the info text on recordPageContainerView is refreshed after
     * a save only when this is above zero.
     */
    private int pageNum_arg;

    public void setInputs(Long recordId, String tag, String recordDate, Long uid, String svrRecType, Long svrRecId,
                          View recordPageContainerView, int pageNum) {
        this.recordId_arg =recordId;
        this.tag_arg =tag;
        this.recordDate_arg = recordDate;
        this.uid_arg = uid;
        this.svrRecId_arg = svrRecId;
        this.svrRecType_arg = svrRecType;
        this.recordPageContainerView = recordPageContainerView;
        this.pageNum_arg = pageNum;
    }

    /**
     * Needs contentWindow to be inflated first; the two EditTexts found here are the ones
     * editRecordAction and checkInputs later read.
     */
    private void setUpContentWindow() {
        editTextRecordDate = (EditText)contentWindow.findViewById(R.id.editrec_record_date_edittext);
        editTextTag = (EditText)contentWindow.findViewById(R.id.editrec_tag_edittext);

        // Prefills the form with the values passed to setInputs, so the user edits the current
        // name and date.
        editTextRecordDate.setText(recordDate_arg);
        editTextTag.setText(tag_arg);

        // set datepicker
        Utils.startDatePickerOnEditText(recordDate_arg, "dd/MM/yyyy", baseActivity, editTextRecordDate, "Record Date");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent view; setViewParams hands it to the base dialog as the dialog's
        // content.
        contentWindow = getActivity().getLayoutInflater().inflate(R.layout.edit_record_dialog_content_fragment, null);

        // set view params
        super.setViewParams(getString(R.string.edit_records), contentWindow, null, 0);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        // The empty listener only makes the OK button appear; its real click handler is set in
        // onStart, because this listener would close the dialog before the save finished.
        builder.setPositiveButton(R.string.editrec_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNegativeButton(R.string.editrec_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without saving anything.
                dialog.cancel();
            }
        });

        // build and get dialog object
        dialog = super.onCreateDialog(savedInstanceState);

        // proceed to bind content
        setUpContentWindow();

        // Records entry into this screen under the name "edit_rec_fr".
        Utils.setGATrackerOnFragEnter(baseActivity, "edit_rec_fr");

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called
        //on the underlying dialog, so we have to do it after this point
        final AlertDialog d = (AlertDialog)getDialog();
        // getDialog returns null when the fragment is not being shown as a dialog; then there is
        // no button to wire.
        if(d != null)
        {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // A View click listener set on the button replaces the AlertDialog's own handler,
            // which would close the dialog; this keeps it open to show progress and the result.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    editRecordAction();

                }
            });
        }
    }

    /**
     * Runs on the worker thread from editRecordAction. An empty date, or one that Utils accepts in
     * dd/MM/yyyy form, passes. Any other text fails and shows a toast.
     */
    private Boolean checkInputs() {
        String record_date_str = editTextRecordDate.getText().toString();

        if (record_date_str == null
                || record_date_str.equals("")
                || Utils.isValidDateString(record_date_str,
                "dd/MM/yyyy")) {

               return true;
        }

        // The toast must be posted to the UI thread because this method runs on the background
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentContext, R.string.tst_invalid_date_format, Toast.LENGTH_LONG).show();
            }
        });

        return false;
    }

    private void editRecordAction() {

        // The progress bar is shown, and the buttons disabled, on the UI thread before the work
        // starts, so the user cannot send a second edit while one is running.
        rootView.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick).setVisibility(View.VISIBLE);

        // The text is read here on the UI thread, and the worker uses only these final copies.
        final String name = editTextTag.getText().toString();
        final String record_date_str = editTextRecordDate.getText().toString();

        // disable the ok and cancel buttons
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

        // save record in background
        Thread editRecordThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // uploadInProgress is only set when the edit is refused because of an upload, so
                // the failure toast can say why. saved stays false on every path that does not
                // succeed.
                Boolean uploadInProgress = false;
                Boolean saved = false;
                Record record_final = null;

                // If the date check fails, nothing is saved, and the user sees the invalid-date
                // toast and then the save-failed toast.
                if (checkInputs()) {

                    // The record is loaded here so its page ids, date and name can fill the record
                    // page info text after a success.
                    record_final = RecordDbProxy.getRecordForId(recordId_arg);
                    Utils.getStringToLong(record_final.getPage_ids().trim().replaceAll(" .*$", ""));

                    // Records already on the server are saved there first; saveRecordOnServer
                    // writes to the local database only if the server answers ok.
                    if (svrRecId_arg > 0) {
                        saved = saveRecordOnServer(name, record_date_str);
                    }
                    else {
                        // if the record is in the image upload queue then put this edit also in queue
                        if (recordId_arg != null
                                && MTAppLiveSingleton.OngoingProcesses.isImageUploadOngoing(recordId_arg)) {
                            try {
                                // When MT_UPDATE_RECORD_UPLOAD_IN_PROGRESS is false, the edit is
                                // refused while the upload runs. Otherwise the new name and date
                                // are queued as a "record_image_edit" action under the record id.
                                if (!MTConstants.MT_UPDATE_RECORD_UPLOAD_IN_PROGRESS) {
                                    uploadInProgress = true;
                                    saved = false;
                                }
                                else  {
                                    JSONObject postData = new JSONObject();
                                    postData.put("name", name);
                                    postData.put("record_date", record_date_str);

                                    MTAppLiveSingleton.ActionQueue.addActionToQueue(
                                            "record_image_edit",
                                            recordId_arg+"",
                                            postData,
                                            0,
                                            true,
                                            true
                                            );

                                    saved = true;
                                }
                            }
                            catch (Exception e) {
                                // A failure to build the JSON or to queue the action counts as a
                                // failed save.
                                saved = false;
                            }
                        }
                        else {
                            // nothing is there in queue
                            // just save the record locally, no need to queue
                            saved = saveLocalRecord(name, record_date_str);
                        }
                    }
                }

                // set progressbar false
                // set success screen
                final boolean fsaved = saved;
                final boolean fupload_in_progress = uploadInProgress;
                final Record record_final_final = record_final;
                final Activity activity = getActivity();
                // If the fragment is no longer attached, the UI is not updated, but whatever was
                // saved stays saved.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success, OK is hidden, the header reads success, and Cancel becomes
                        // an OK button that just closes the dialog.
                        if (fsaved == true) {
                            // save was a success
                            // set success screen
                            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setVisibility(View.GONE);
                            setHeader_text(R.string.successText);
                            Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

                            negativeButton.setText(R.string.okText);

                            Toast.makeText(currentContext, R.string.tst_changes_saved, Toast.LENGTH_LONG).show();

                            Utils.mtDialogSetSuccessContent(dialog, getString(R.string.record_changed));

                            // edit text on rp and set it correctly
                            if (recordPageContainerView != null
                                    && pageNum_arg > 0) {
                                // Rebuilds the record page's bottom info line from the record's
                                // date, its number of page ids, the page number and its name.
                                TextView infoText = (TextView) recordPageContainerView.findViewById(R.id.record_bwr_bot_info_text);
                                if (infoText != null) {
                                    infoText.setText(Utils.getRecordInfoText(record_final_final.getRecord_date(),
                                            Utils.convertPageIdsStringToLongArray(record_final_final.getPage_ids()).size(),
                                            pageNum_arg, record_final_final.getName()));
                                }
                            }
                        } else {
                            // On failure, OK is enabled again so the user can correct the input
                            // and retry; the toast tells an upload in progress apart from any
                            // other failure.
                            if (fupload_in_progress) {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                Toast.makeText(currentContext, R.string.tst_rec_uip_no_edit, Toast.LENGTH_LONG).show();
                            }
                            else {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                Toast.makeText(currentContext, R.string.tst_save_changes_failed, Toast.LENGTH_LONG).show();
                            }
                        }

                        // The progress bar is hidden and Cancel is enabled again on both outcomes,
                        // so the dialog can always be closed.
                        rootView.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick).setVisibility(View.GONE);

                        // enable negative button
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                });

            }
        });
        editRecordThread.start();
    }

    /**
     * Reloads the record by id, sets the name and the date, turning dd/MM/yyyy into milliseconds
     * through Utils, and writes it back. Any exception returns false.
     */
    private Boolean saveLocalRecord(String name, String record_date_str) {
        try {
            Record r = RecordDbProxy.getRecordForId(recordId_arg);
            r.setName(name);
            r.setRecord_date(Utils.getTimeInMillisFromDateTime(record_date_str, "dd/MM/yyyy"));
            RecordDbProxy.insertOrReplace(r);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Converts the date to yyyy-MM-dd (for example "05/03/2021" becomes "2021-03-05") and posts it
     * with the type, id and name. The request blocks, so this must run off the UI thread. A null
     * or unparsable response ends in the catch and returns false.
     */
    private Boolean saveRecordOnServer(String name, String record_date_str) {
        String record_date_str_mysql_format
                = Utils.convertDateTimeFormat(
                record_date_str, "dd/MM/yyyy",
                "yyyy-MM-dd");

        // save on server too and if it is
        // successful on server save to local db too

        Bundle params = new Bundle();
        params.putString("type", svrRecType_arg);
        params.putString("id", svrRecId_arg + "");
        params.putString("name", name);
        params.putString("record_date", record_date_str_mysql_format);

        MTVolleySingleton volleySingleton = MTVolleySingleton.getInstance();
        volleySingleton.getRequestQueue();

        String addRecordUrl = MTAppLiveSingleton.MT_BASE_URL  + "/emr/umeta";

        JSONObject sr = volleySingleton.submitBlockingJSONObjectRequest(currentContext, addRecordUrl,
                Request.Priority.NORMAL, "records_images_update", false, params);
        try {
            // Only an "ok" value of "1" counts as success; the local save result then decides the
            // return value.
            if (sr.getString("ok").equals("1")) {
                // save it on local db too

                return saveLocalRecord(name, record_date_str);


            }
        }
        catch (Exception parse_e) {
        }

        return false;
    }
}
