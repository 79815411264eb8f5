/*
 * onCreateDialog reads the vital ids, profile id, units and optional prefill from the arguments.
 * It adds one numeric field per vital and fills a unit spinner from the unit_options Bundle.
 * onStart then replaces the positive button's handler with saveEntries. saveEntries validates the
 * date and values, stores each non-empty value through MTCharts and queues one upload action per
 * stored row. It then notifies the listener and dismisses. saveEntries reads the fields set in
 * onCreateDialog, so it only works after the dialog has been created.
 */
package com.lanberel.healthpie.charts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Dialog that adds one reading per vital of a chart group on a date, in a chosen unit, and queues
 * each reading for the server.
 */
public class AddChartEntryFragment extends MTDialogFragment {

    /**
     * Called once per save after the loop, even when some readings failed to store.
     */
    public interface UpdateHostOnChartEntry {
        public void chartDataUpdated();
    }

    private UpdateHostOnChartEntry updateHostOnChartEntry = null;
    private Dialog dialog;
    private EditText entryDateET;
    private EditText[] entryValueETs;
    private Spinner unitSpinner;
    /**
     * Holds the unit_options keys in spinner order, so a spinner position maps back to its unit
     * key in saveEntries.
     */
    private ArrayList<String> unitKeys = new ArrayList<String>();
    private long[] chartVids;
    private String uid;
    private String defaultUnit;
    private Bundle unitOptions;

    public void setUpdateHostOnChartEntryListener(UpdateHostOnChartEntry listener) {
        this.updateHostOnChartEntry = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        chartVids = args.getLongArray("chart_vids");
        uid = args.getString("uid");
        defaultUnit = args.getString("default_unit");
        unitOptions = args.getBundle("unit_options");

        View contentWindow = getActivity().getLayoutInflater().inflate(R.layout.add_chart_entry_fragment, null);
        // The prompt text stays hidden unless the caller sets prompt to true.
        if (args.getBoolean("prompt", false)) {
            contentWindow.findViewById(R.id.add_chart_entry_prompt_tv).setVisibility(View.VISIBLE);
        }
        entryDateET = (EditText) contentWindow.findViewById(R.id.add_chart_entry_date_et);
        entryDateET.setText(args.getString("entry_date"));
        Utils.startDatePickerOnEditText(args.getString("entry_date"), "dd/MM/yyyy", baseActivity, entryDateET,
                getString(R.string.dateText));

        LinearLayout valuesContainer = (LinearLayout) contentWindow.findViewById(R.id.add_chart_entry_values_container);
        // One field per vital, in chart_vids order; saveEntries uses the same index to pair each
        // field with its vital id.
        entryValueETs = new EditText[chartVids.length];
        for (int i = 0; i < chartVids.length; i++) {
            entryValueETs[i] = new EditText(baseActivity);
            entryValueETs[i].setHint(MTCharts.getChartName(chartVids[i]));
            entryValueETs[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            valuesContainer.addView(entryValueETs[i]);
        }
        // Only the first field gets the prefilled entry_value; the others start empty.
        entryValueETs[0].setText(args.getString("entry_value", ""));

        ArrayList<String> unitNames = new ArrayList<String>();
        // The keySet order becomes the spinner order; each unit's display name comes from its
        // nested Bundle.
        for (String unit : unitOptions.keySet()) {
            unitKeys.add(unit);
            unitNames.add(unitOptions.getBundle(unit).getString(MTCharts.UNIT_OPTIONS_NAME_STRING));
        }
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(baseActivity,
                android.R.layout.simple_spinner_item, unitNames);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner = (Spinner) contentWindow.findViewById(R.id.add_chart_entry_unit_spinner);
        unitSpinner.setAdapter(unitAdapter);
        // indexOf gives -1 for a missing or unknown entry_value_unit, and Math.max turns that into
        // the first unit. For example, keys [a, b] with unit b select position 1, and unit c
        // selects 0.
        unitSpinner.setSelection(Math.max(0, unitKeys.indexOf(args.getString("entry_value_unit"))));

        super.setViewParams(getString(R.string.vital_entry_add_title, args.getString("chart_group_display_name")),
                contentWindow, null, 0);
        AlertDialog.Builder builder = super.getCurrentBuilder();
        // The click is handled in onStart, so that a wrong input keeps the dialog open.
        builder.setPositiveButton(R.string.saveText, new DialogInterface.OnClickListener() {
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
        Utils.setGATrackerOnFragEnter(baseActivity, "vital_add_entry_fr");
        // Kept so that onStart can reach its positive button and saveEntries can dismiss it.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog. Only then does the positive button exist, and its
        // listener can be swapped for one that does not dismiss on its own.
        super.onStart();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntries();
            }
        });
    }

    private void saveEntries() {
        // Every check runs before anything is stored, so a wrong field leaves the database
        // untouched and the dialog open.
        String entryDate = entryDateET.getText().toString();
        if (!Utils.isValidDateString(entryDate, "dd/MM/yyyy")) {
            Toast.makeText(baseActivity, R.string.tst_enter_date_valid_int_format, Toast.LENGTH_SHORT).show();
            return;
        }
        // Empty fields are skipped, but at least one field must hold a number. For example, values
        // ["", "7.5"] pass, while ["", "abc"] and ["", ""] both show the invalid toast.
        boolean anyValue = false;
        for (EditText valueET : entryValueETs) {
            String value = valueET.getText().toString().trim();
            if (value.equals("")) continue;
            if (Utils.getStringToFloat(value) == null) {
                Toast.makeText(baseActivity, R.string.tst_vital_entry_value_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            anyValue = true;
        }
        if (!anyValue) {
            Toast.makeText(baseActivity, R.string.tst_vital_entry_value_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // The reading gets the current time of day on the chosen date.
        String entryDateTime = Utils.convertDateTimeFormat(entryDate, "dd/MM/yyyy", "yyyy-MM-dd")
                + " " + Utils.getCurrentTime("HH:mm:ss");
        // Every reading of this save uses the same selected unit key, passed along with
        // defaultUnit and unitOptions.
        String unit = unitKeys.get(unitSpinner.getSelectedItemPosition());
        for (int i = 0; i < chartVids.length; i++) {
            String value = entryValueETs[i].getText().toString().trim();
            if (value.equals("")) continue;
            // A null row id means the store failed. That reading gets a toast and is not queued,
            // while the remaining readings still go ahead.
            Long rowId = MTCharts.addChartEntry(uid, "" + chartVids[i], entryDateTime, value, unit, defaultUnit, unitOptions);
            if (rowId == null) {
                Toast.makeText(baseActivity, R.string.tst_vital_entry_save_failed, Toast.LENGTH_SHORT).show();
                continue;
            }
            // The queued action is keyed by the new row id as text.
            MTAppLiveSingleton.ActionQueue.addActionToQueue("vital_add_reading", rowId + "", new JSONObject(), -1,
                    true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.ON_VITAL_ACTIVITY_PAUSE});
        }
        if (updateHostOnChartEntry != null) {
            updateHostOnChartEntry.chartDataUpdated();
        }
        // The dialog is dismissed only here, after a valid save; every early return above leaves
        // it open.
        dialog.dismiss();
    }
}
