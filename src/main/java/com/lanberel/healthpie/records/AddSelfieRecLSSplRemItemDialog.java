/*
 * Dialog for entering one lab test or health reminder item of a selfie record: a name and a date
 * in dd/MM/yyyy. setInputs must be called before the dialog is shown, because onCreateDialog reads
 * the item type without a null check. onCreateDialog fills the fields, from the saved item when
 * editing. onStart then replaces the positive button's click so a failed check keeps the dialog
 * open. A valid entry is sent to the host as "add_item" with the type, the item data and the
 * edited item's tag, and the dialog closes.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MeddbNameListDownloadIS;
import com.lanberel.healthpie.model.Utils;

/**
 * Adds or edits a lab test ("labscan") or health reminder ("splrem") item of a selfie record:
 * a name and a date on or after the record date.
 */
public class AddSelfieRecLSSplRemItemDialog extends MTDialogFragment {
    private static final String TAG = "MTADDLSSPLREMITEMDLG";

    /**
     * Keys of the item data bundle, used both to read the item being edited and to build the
     * result.
     */
    public static final String ITEM_KEY_STRING = "key";
    public static final String NAME_STRING = "name";
    public static final String DATE_STRING = "date";

    private String itemType_arg;
    /**
     * Sent back as item_tag only when not null, so the host can tell an edit from an addition.
     */
    private String editItemTag_arg = null;
    private Bundle editDataBundle_arg = null;
    private String recordDate_arg;

    private AutoCompleteTextView nameET;
    private EditText dateET;

    private View contentWindow;
    private Dialog dialog;

    public void setInputs(String itemTypeString, Bundle editDataBundle,
                          String editItemTag, String recordDate) {
        itemType_arg = itemTypeString;
        editItemTag_arg = editItemTag;
        editDataBundle_arg = editDataBundle;
        recordDate_arg = recordDate;
    }

    private boolean isEdit() {
        // A null or empty bundle means a new item is being added.
        return editDataBundle_arg != null && editDataBundle_arg.size() > 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentWindow = getActivity().getLayoutInflater().inflate(
                R.layout.add_selfie_rec_ls_spl_rem_item_dialog, null);
        nameET = (AutoCompleteTextView) contentWindow.findViewById(R.id.ls_spl_rem_name_et);
        dateET = (EditText) contentWindow.findViewById(R.id.ls_spl_rem_date_et);

        // Only "labscan" gets lab test name suggestions; any other type string gets the reminder
        // hint and no autocomplete.
        if (itemType_arg.equals("labscan")) {
            nameET.setHint(R.string.lab_test_name);
            Utils.setUpMeddbNameAutocomplete(baseActivity, nameET, MeddbNameListDownloadIS.LS_NAME, 1);
        } else {
            nameET.setHint(R.string.health_reminder_text);
        }

        // The record date is the default; when editing, the saved date replaces it.
        dateET.setText(recordDate_arg);
        if (isEdit()) {
            nameET.setText(editDataBundle_arg.getString(NAME_STRING));
            // Saved dates are yyyy-MM-dd but the field shows dd/MM/yyyy; an empty or null
            // conversion result leaves the record date in place.
            String date = Utils.convertDateTimeFormat(editDataBundle_arg.getString(DATE_STRING),
                    "yyyy-MM-dd", "dd/MM/yyyy");
            if (date != null && !date.equals("")) {
                dateET.setText(date);
            }
        }

        // Reads the field after it has been filled, so the picker opens at the date shown.
        Utils.startDatePickerOnEditText(dateET.getText().toString(), "dd/MM/yyyy", baseActivity, dateET,
                getString(R.string.dateText), recordDate_arg, null);

        super.setViewParams(getString(itemType_arg.equals("labscan") ? R.string.selfie_add_ls_sch
                : R.string.selfie_add_splrem_sch), contentWindow, null, 0);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        // The click is replaced in onStart, so a failed check keeps the dialog open.
        builder.setPositiveButton(isEdit() ? getString(R.string.updateText) : getString(R.string.addText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setNegativeButton(R.string.cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Kept in a field so the click handler set in onStart can close the dialog.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // The button exists only once the dialog is shown, which is why the listener is set
            // here and not in onCreateDialog.
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle databundle = checkInputsAndGetBundle();
                    // An empty bundle means a check failed and its toast is already showing, so
                    // nothing is sent and the dialog stays open.
                    if (databundle.size() > 0) {
                        Bundle args = new Bundle();
                        args.putString("item_type", itemType_arg);
                        args.putBundle("data", databundle);
                        if (editItemTag_arg != null)
                            args.putString("item_tag", editItemTag_arg);

                        // With no host listener the dialog still closes, but the item goes
                        // nowhere.
                        if (activityDataPasser != null)
                            activityDataPasser.onDataRecievedFromFragment("add_item", args);

                        dialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * Returns an empty bundle after a toast on the first failed check, otherwise name and date
     * (yyyy-MM-dd), plus the item key when editing so the server updates the same item.
     */
    private Bundle checkInputsAndGetBundle() {
        // Colours are reset first, so a field marked red by an earlier failed attempt returns to
        // normal before this check.
        setDefaultColorForET(nameET);
        setDefaultColorForET(dateET);

        String nameString = nameET.getText().toString().trim();
        if (nameString.equals("")) {
            return showError(getString(R.string.tst_specify) + getString(R.string.nameText), nameET);
        }

        String dateString = dateET.getText().toString();
        // Checks run in order (name, format, then date order) and the first failure stops the
        // check, so only one error is shown at a time.
        if (!Utils.isValidDateString(dateString, "dd/MM/yyyy")) {
            return showError(getString(R.string.tst_specify) + getString(R.string.dateText)
                    + " in dd/MM/yyyy format", dateET);
        }
        // Compares the record date with the item date; only a positive result is rejected, so a
        // null result passes this check.
        Integer result = Utils.compareDates(recordDate_arg, "dd/MM/yyyy", dateString, "dd/MM/yyyy");
        if (result != null && result > 0) {
            return showError(getString(R.string.itemText) + " \"" + nameString + "\" "
                    + getString(R.string.selfie_sch_item_reminder_date_err), dateET);
        }

        Bundle bundle = new Bundle();
        bundle.putString(NAME_STRING, nameString);
        // Converted back to yyyy-MM-dd, the format the edit path reads.
        bundle.putString(DATE_STRING, Utils.convertDateTimeFormat(dateString, "dd/MM/yyyy", "yyyy-MM-dd"));
        // The key is copied only when editing and present, so a new item carries no key.
        if (isEdit() && editDataBundle_arg.getString(ITEM_KEY_STRING) != null) {
            bundle.putString(ITEM_KEY_STRING, editDataBundle_arg.getString(ITEM_KEY_STRING));
        }
        return bundle;
    }

    /**
     * Always returns an empty bundle, which callers treat as "check failed".
     */
    private Bundle showError(String message, EditText editText) {
        Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        editText.setTextColor(getResources().getColor(R.color.red));
        editText.setHintTextColor(getResources().getColor(R.color.red));
        return new Bundle();
    }

    private void setDefaultColorForET(EditText et) {
        et.setTextColor(getResources().getColor(R.color.black));
        et.setHintTextColor(getResources().getColor(R.color.hint_text_grey));
    }
}
