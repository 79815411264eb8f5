/*
 * onCreateDialog loads the reading by vital_chart_data_id and labels it with the vital name,
 * display unit and date. It pre-fills the value converted from defaultUnit to entry_value_unit.
 * onStart replaces the Save handler, which: parses the text; converts it back; writes the same
 * entity with insertOrReplace; queues vital_add_reading for the row id; and notifies the listener.
 * vcd and the unit fields are shared by both methods, so the handler only works after
 * onCreateDialog has run.
 */
package com.lanberel.healthpie.charts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsDataDbProxy;
import com.lanberel.healthpie.model.greenadogen.VitalChartData;

import org.json.JSONObject;

/**
 * Dialog that changes the value of one stored reading in place (the row id stays) and queues it
 * for the server, where an edit is an overwrite.
 */
public class EditChartEntryFragment extends MTDialogFragment {

    /**
     * Receives the local id of the reading after the new value has been written.
     */
    public interface OnChartEntryChangeListner {
        public void chartDataEntryUpdated(long cdId);
    }

    /**
     * These fields are filled in onCreateDialog and read by the Save handler in onStart.
     */
    private OnChartEntryChangeListner onChartEntryChangeListener = null;
    private Dialog dialog;
    private EditText entryValueET;
    private VitalChartData vcd;
    private String entryValueUnit;
    private String defaultUnit;
    private Bundle unitOptions;

    public void setOnChartEntryChangeListener(OnChartEntryChangeListner listener) {
        this.onChartEntryChangeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        vcd = VitalChartsDataDbProxy.getVitalChartDataForId(args.getLong("vital_chart_data_id"));
        entryValueUnit = args.getString("entry_value_unit");
        defaultUnit = args.getString("default_unit");
        unitOptions = args.getBundle("unit_options");

        View contentWindow = getActivity().getLayoutInflater().inflate(R.layout.edit_chart_entry_fragment, null);
        String entryDate = Utils.convertDateTimeFormat("" + vcd.getDatetime(), "yyyyMMddHHmmss", "dd/MM/yyyy");
        ((TextView) contentWindow.findViewById(R.id.edit_chart_entry_label_tv)).setText(getString(R.string.vital_entry_edit_label,
                MTCharts.getChartName(Utils.getStringToLong(vcd.getSvr_vital_id())), entryValueUnit, entryDate));
        entryValueET = (EditText) contentWindow.findViewById(R.id.edit_chart_entry_value_et);
        // Readings are stored in the default unit and shown in the unit of the chart.
        entryValueET.setText("" + MTCharts.convertUnits(vcd.getValue(), defaultUnit, entryValueUnit, unitOptions));

        super.setViewParams(getString(R.string.vital_entry_edit_title, args.getString("chart_group_display_name")),
                contentWindow, null, 0);
        AlertDialog.Builder builder = super.getCurrentBuilder();
        // The click is handled in onStart, so that a wrong value keeps the dialog open.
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
        Utils.setGATrackerOnFragEnter(baseActivity, "vital_edit_entry_fr");
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog. Only after that does the positive button exist, and
        // replacing its listener stops the automatic dismiss.
        super.onStart();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns null for text that does not parse, for example empty or non-numeric
                // input; the dialog then stays open with a toast.
                Float entryValue = Utils.getStringToFloat(entryValueET.getText().toString().trim());
                if (entryValue == null) {
                    Toast.makeText(baseActivity, R.string.tst_vital_entry_value_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Converts in the opposite direction to the prefill, from entry_value_unit to
                // defaultUnit, so the row keeps holding the default unit.
                vcd.setValue(MTCharts.convertUnits(entryValue, entryValueUnit, defaultUnit, unitOptions));
                // The entity keeps the id it was loaded with, so this call writes over that same
                // row.
                VitalChartsDataDbProxy.insertOrReplace(vcd);
                // Queued under the same action name as a new reading, keyed by the unchanged row
                // id.
                MTAppLiveSingleton.ActionQueue.addActionToQueue("vital_add_reading", vcd.getId() + "", new JSONObject(), -1,
                        true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.ON_VITAL_ACTIVITY_PAUSE});
                if (onChartEntryChangeListener != null) {
                    onChartEntryChangeListener.chartDataEntryUpdated(vcd.getId());
                }
                dialog.dismiss();
            }
        });
    }
}
