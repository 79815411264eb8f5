/*
 * Lets the user enter or edit one schedule item, either a medication or a home remedy ("hr"), and
 * hands the checked values to the host activity. setInputs must run before the dialog is built,
 * because onCreateDialog reads the item type, record date and optional edit bundle to inflate,
 * trim and prefill the form; a null item type makes the String switch throw. onStart replaces the
 * positive button's click handling so that the dialog closes only after checkInputsAndGetBundle
 * returns a non-empty Bundle, which is then sent as "add_item". Fields turn red when a check fails
 * and go back to default colours once the user types into them.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.Utils;

import java.util.Map;

public class AddSelfieRecMedHRItemDialog extends MTDialogFragment {
    private static final String TAG = "MTADDMEDHRITEMDLG";

    /**
     * Carries an existing item's key: it is read from the edit bundle and copied unchanged into
     * the result bundle.
     */
    public static final String ITEM_KEY_STRING = "key";

    /**
     * These keys are used both to read the edit bundle in setUpContentWindow and to write the
     * result bundle in checkInputsAndGetBundle, so the two bundles share one layout.
     */
    public static final String NAME_STRING = "name";
    public static final String QTY_STRING = "dose";
    public static final String DAYS_STRING = "days";
    public static final String SPLDIR_STRING = "spldir";
    public static final String FREQ_STRING = "freq";
    public static final String TYPE_STRING = "type";
    public static final String STARTDATE_STRING = "startdate";
    public static final String FOODCOND_STRING = "food";

    /**
     * "medication" and "hr" decide which fields are shown, which header is set and whether dose,
     * directions and type are saved; any other value keeps all fields but sets no header.
     */
    private String itemType_arg;
    private String editItemTag_arg = null;
    /**
     * A non-null, non-empty bundle puts the dialog in edit mode: the fields are prefilled and the
     * positive button reads "update" instead of "add".
     */
    private Bundle editDataBundle_arg = null;
    /**
     * Shown as the default start date and passed to the date picker with the pattern dd/MM/yyyy.
     */
    private String recordDate_arg;

    private AutoCompleteTextView nameET;
    private EditText qtyET;
    private EditText numDaysET;
    private EditText splDirET;
    private EditText startDateET;
    private Spinner typeSP;
    private Spinner freqSP;
    private Spinner foodCondSP;

    private View contentWindow;
    private Dialog dialog;

    /**
     * Only stores the references; nothing is read until onCreateDialog, so this must be called
     * before the dialog is created.
     */
    public void setInputs(String itemTypeString, Bundle editDataBundle,
                          String editItemTag, String recordDate) {
        itemType_arg = itemTypeString;
        editItemTag_arg = editItemTag;
        editDataBundle_arg = editDataBundle;
        recordDate_arg = recordDate;
    }

    /**
     * Every branch returns the same layout, so the result is never null here; the medication and
     * home remedy forms differ only by the views hidden in onCreateDialog.
     */
    private Integer getItemTypeLayoutResource() {
        Integer resource;
        switch (itemType_arg) {
            case "medication":
                resource = R.layout.add_med_hr_item_fragment;
                break;
            case "hr":
                resource = R.layout.add_med_hr_item_fragment;
                break;
            default:
                resource = R.layout.add_med_hr_item_fragment;
                break;
        }

        return resource;
    }

    /**
     * Must run after the views are looked up in onCreateDialog. Spinner keys from the edit bundle
     * are turned into positions through the MTRecords lookups; a key that has no match is reported
     * through MTErrorHandler and leaves that spinner at its default selection.
     */
    private void setUpContentWindow() {
        if (editDataBundle_arg != null && editDataBundle_arg.size() > 0) {
            nameET.setText(editDataBundle_arg.getString(NAME_STRING));
            numDaysET.setText(editDataBundle_arg.getString(DAYS_STRING));


            // The stored date uses yyyy-MM-dd and the field shows dd/MM/yyyy; if conversion
            // returns null, the record date set earlier in onCreateDialog stays in the field.
            String startDate = editDataBundle_arg.getString(STARTDATE_STRING);
            if (startDate != null && !startDate.equals("")) {
                String myFormat = Utils.convertDateTimeFormat(startDate,
                        "yyyy-MM-dd", "dd/MM/yyyy");
                if (myFormat != null)
                    startDateET.setText(myFormat);
            }

            Integer foodCondKeyIndex = MTRecords.getFoodCondKeyIndex(
                    baseActivity, editDataBundle_arg.getString(FOODCOND_STRING));
            if (foodCondKeyIndex == null) {
                MTErrorHandler.reportError(
                        TAG,
                        "Did not find in foodcond_map. "
                                + editDataBundle_arg.getString(FOODCOND_STRING));
            } else {
                foodCondSP.setSelection(foodCondKeyIndex);
            }

            Integer medFreqKeyIndex = MTRecords.getMedFreqKeyIndex(
                    baseActivity, editDataBundle_arg.getString(FREQ_STRING));
            if (medFreqKeyIndex == null) {
                MTErrorHandler.reportError(
                        TAG,
                        "Did not find in freq_map. "
                                + editDataBundle_arg.getString(FREQ_STRING));
            } else {
                freqSP.setSelection(medFreqKeyIndex);
            }

            // Dose, directions and type are filled only for medication, since onCreateDialog hides
            // those views for home remedies.
            if (itemType_arg.equals("medication")) {
                qtyET.setText(editDataBundle_arg.getString(QTY_STRING));
                splDirET.setText(editDataBundle_arg.getString(SPLDIR_STRING));

                String medTypeKey = editDataBundle_arg.getString(TYPE_STRING);
                if (medTypeKey != null) {
                    Integer medTypeKeyIndex = MTRecords.getMedTypeKeyIndex(
                            baseActivity, medTypeKey);
                    if (medTypeKeyIndex == null) {
                        MTErrorHandler.reportError(
                                TAG,
                                "Did not find in med_type_map. "
                                        + medTypeKey);
                    } else {
                        typeSP.setSelection(medTypeKeyIndex);
                    }
                }
            }
        }

        // Handle titles.
        if (itemType_arg.equals("medication"))
            setHeader_text(R.string.selfie_add_med_sch);
        else if (itemType_arg.equals("hr"))
            setHeader_text(R.string.selfie_add_hr_sch);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters: views are looked up first, then defaults, hiding, the date picker and
     * colour handling are applied, the buttons are added to the shared builder, the dialog is
     * built, and only then does setUpContentWindow prefill values and set the header.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Pick the content layout for the item type
        Integer layoutResourceId = getItemTypeLayoutResource();

        if (layoutResourceId == null) {
            MTErrorHandler.reportError(TAG,
                    "layout resource not set - going to crash. Item_type="
                            + itemType_arg);
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            contentWindow = getActivity().getLayoutInflater().inflate(
                    layoutResourceId, null);
        }

        nameET = (AutoCompleteTextView) contentWindow
                .findViewById(R.id.name_et);
        Utils.setUpMeddbNameAutocomplete(baseActivity, nameET, "med", 1);

        qtyET = (EditText) contentWindow
                .findViewById(R.id.med_qty_et);
        numDaysET = (EditText) contentWindow
                .findViewById(R.id.num_days_et);
        splDirET = (EditText) contentWindow
                .findViewById(R.id.special_direction_et);
        startDateET = (EditText) contentWindow
                .findViewById(R.id.start_date_et);

        typeSP = (Spinner) contentWindow
                .findViewById(R.id.med_type_spinner);
        freqSP = (Spinner) contentWindow
                .findViewById(R.id.freq_spinner);
        foodCondSP = (Spinner) contentWindow
                .findViewById(R.id.food_cond_spinner);

        // This is only the default; in edit mode setUpContentWindow later replaces it with the
        // stored start date.
        startDateET.setText(recordDate_arg);

        // The views hidden here are also skipped by checkInputsAndGetBundle for "hr", so a home
        // remedy item never carries dose, directions or type.
        if (itemType_arg.equals("hr")) {
            nameET.setHint(R.string.home_remedy_name);
            qtyET.setVisibility(View.GONE);
            splDirET.setVisibility(View.GONE);
            typeSP.setVisibility(View.GONE);
        }

        Utils.startDatePickerOnEditText(recordDate_arg,
                "dd/MM/yyyy", baseActivity, startDateET,
                getString(R.string.start_date), recordDate_arg, null);

        // Colours are reset first, then text watchers are attached so that a field marked red by a
        // failed check turns back to normal once the user types something in it.
        setDefaultColorForAllET();
        setDefaultColorForAllETOnTextChange();


        super.setViewParams(getString(R.string.add_schedule_item), contentWindow, null, 0);

        AlertDialog.Builder builder = super.getCurrentBuilder();

        String addbtn = getString(R.string.addText);

        // The empty listener only makes the button appear; the real handler is set in onStart, so
        // the standard dismiss-on-click does not close the dialog when a check fails.
        builder.setPositiveButton((editDataBundle_arg != null && editDataBundle_arg.size() > 0)
                        ? getString(R.string.updateText) : addbtn,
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

        // Kept in a field so that the positive button handler set in onStart can close this
        // dialog.
        dialog = super.onCreateDialog(savedInstanceState);

        // Fill in the fields when editing and set the header.
        setUpContentWindow();


        return dialog;
    }

    /**
     * The button can only be fetched once the dialog is shown, which is why the handler is
     * attached here rather than in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Perform action on click
                    Bundle databundle = checkInputsAndGetBundle();
                    // An empty bundle means a check failed; the toast and red colour have already
                    // been shown, so the dialog simply stays open.
                    if (databundle.size() > 0) {
                        Bundle args = new Bundle();

                        args.putString("item_type", itemType_arg);
                        args.putBundle("data", databundle);
                        // The tag is added only when setInputs received one, so receivers can tell
                        // edits from new items by its presence.
                        if (editItemTag_arg != null)
                            args.putString("item_tag", editItemTag_arg);

                        // Without a data passer the input is dropped, but the dialog still closes.
                        if (activityDataPasser != null)
                            activityDataPasser.onDataRecievedFromFragment("add_item",
                                    args);

                        dialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * Checks name, frequency, days and start date in that order and returns a fresh empty Bundle
     * at the first failure; food condition, dose, directions and type are stored without checks.
     * Spinner display texts are mapped to their stored keys through the MTRecords maps.
     */
    private Bundle checkInputsAndGetBundle() {
        setDefaultColorForAllET();
        Bundle bundle = new Bundle();

        String nameString = nameET.getText().toString();
        if (!checkEmptyString(
                nameString,
                getString(R.string.nameText),
                nameET)) {
            return new Bundle();
        }


        String freqString = freqSP.getSelectedItem().toString();
        Map<String, String> freqmap = MTRecords.getMedFreqMap(baseActivity);
        // A display text with no entry in the map gives null, which the frequency check below
        // rejects.
        freqString = freqmap.get(freqString);
        if (!checkEmptyString(freqString,
                getString(R.string.freqText), freqSP)) {
            return new Bundle();
        }

        String daysString = numDaysET.getText().toString();
        if (!checkEmptyString(daysString,
                getString(R.string.daysText), numDaysET)) {
            return new Bundle();
        }

        String startDateString = startDateET.getText().toString();
        if (!checkDateString(startDateString,
                "dd/MM/yyyy",
                getString(R.string.start_date),
                startDateET)) {
            return new Bundle();
        } else {
            // Turns the dd/MM/yyyy input back into yyyy-MM-dd, the reverse of the conversion in
            // setUpContentWindow.
            startDateString = Utils.convertDateTimeFormat(startDateString,
                    "dd/MM/yyyy", "yyyy-MM-dd");
        }

        String foodCondString = foodCondSP.getSelectedItem().toString();
        Map<String, String> foodCondMap = MTRecords.getFoodCondMap(baseActivity);
        // A missing entry leaves null here, and that null is stored in the bundle without a check.
        foodCondString = foodCondMap.get(foodCondString);

        bundle.putString(NAME_STRING, nameString);
        bundle.putString(DAYS_STRING, daysString);
        bundle.putString(STARTDATE_STRING, startDateString);
        bundle.putString(FREQ_STRING, freqString);
        bundle.putString(FOODCOND_STRING, foodCondString);

        if (itemType_arg.equals("medication")) {
            String splDirString = splDirET.getText().toString();
            String qtyString = qtyET.getText().toString();
            bundle.putString(SPLDIR_STRING, splDirString);
            bundle.putString(QTY_STRING, qtyString);
            bundle.putString(TYPE_STRING, MTRecords.getMedTypeMap(baseActivity).get(typeSP.getSelectedItem().toString()));
        }
        // An edited item keeps its key, so the server updates that item.
        if (editDataBundle_arg != null && editDataBundle_arg.getString(ITEM_KEY_STRING) != null) {
            bundle.putString(ITEM_KEY_STRING, editDataBundle_arg.getString(ITEM_KEY_STRING));
        }

        return bundle;
    }

    /**
     * The spinners are left out because these helpers take EditText views only.
     */
    private void setDefaultColorForAllET() {
        setDefaultColorForET(nameET);
        setDefaultColorForET(qtyET);
        setDefaultColorForET(numDaysET);
        setDefaultColorForET(splDirET);
        setDefaultColorForET(startDateET);
    }

    private void setDefaultColorForAllETOnTextChange() {
        setDefaultColorForETOnTextChange(nameET);
        setDefaultColorForETOnTextChange(qtyET);
        setDefaultColorForETOnTextChange(numDaysET);
        setDefaultColorForETOnTextChange(splDirET);
        setDefaultColorForETOnTextChange(startDateET);
    }

    private void setDefaultColorForET(EditText et) {
        et.setTextColor(getResources().getColor(R.color.black));
        et.setHintTextColor(getResources().getColor(R.color.hint_text_grey));
    }

    /**
     * Colours are reset only when the text becomes non-empty, so clearing a red field keeps it
     * red.
     */
    private void setDefaultColorForETOnTextChange(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String txt = editText.getText().toString();
                if (txt != null && !txt.equals("")) {
                    editText.setTextColor(getResources().getColor(R.color.black));
                    editText.setHintTextColor(getResources().getColor(R.color.hint_text_grey));
                }
            }
        });
    }

    /**
     * Returning false from onTouch lets the touch continue to the view's normal handling after the
     * colours are reset.
     */
    private void setDefaultColorForETOnTouch(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editText.setTextColor(getResources().getColor(R.color.black));
                editText.setHintTextColor(getResources().getColor(R.color.hint_text_grey));
                return false;
            }
        });
    }

    /**
     * On null or empty input this shows a toast naming the field, turns the text and hint red, and
     * returns false.
     */
    private Boolean checkEmptyString(String stringtocheck,
                                     String name_for_id, EditText editText) {
        if (stringtocheck == null || stringtocheck.equals("")) {
            Toast.makeText(baseActivity,
                    getString(R.string.tst_specify) + name_for_id, Toast.LENGTH_SHORT)
                    .show();
            editText.setTextColor(getResources().getColor(R.color.red));
            editText.setHintTextColor(getResources().getColor(R.color.red));
            return false;
        }
        return true;
    }

    /**
     * The toast includes the expected pattern so the user sees the required date layout.
     */
    private Boolean checkDateString(String stringtocheck,
                                    String format, String name_for_id, EditText editText) {
        if (stringtocheck == null || !Utils.isValidDateString(stringtocheck, format)) {
            Toast.makeText(baseActivity,
                    getString(R.string.tst_specify) + name_for_id +
                            " in " + format + " format",
                    Toast.LENGTH_SHORT)
                    .show();
            editText.setTextColor(getResources().getColor(R.color.red));
            editText.setHintTextColor(getResources().getColor(R.color.red));
            return false;
        }
        return true;
    }

    /**
     * Same check for spinners, but it only shows the toast, because no colour is changed on a
     * spinner.
     */
    private Boolean checkEmptyString(String stringtocheck,
                                     String name_for_id, Spinner spinner) {
        if (stringtocheck == null || stringtocheck.equals("")) {
            Toast.makeText(baseActivity,
                    getString(R.string.tst_specify) + name_for_id, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }

}
