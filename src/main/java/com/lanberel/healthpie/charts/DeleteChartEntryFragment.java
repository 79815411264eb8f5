/*
 * onCreateDialog loads the reading by vital_chart_data_id and formats its stored yyyyMMddHHmmss
 * datetime twice: once as the server key and once as a dd/MM/yyyy date for the message. It names
 * the vital through its server vital id. The Delete handler queues the server delete, removes the
 * local row, reports its id to the listener and dismisses.
 */
package com.lanberel.healthpie.charts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsDataDbProxy;
import com.lanberel.healthpie.model.greenadogen.VitalChartData;

import org.json.JSONObject;

/**
 * Dialog that confirms and deletes one stored reading, queueing the delete for the server.
 */
public class DeleteChartEntryFragment extends MTDialogFragment {

    /**
     * Receives the local id of the reading after its row has been removed.
     */
    public interface OnChartEntryDeleteListner {
        public void chartDataEntryDeleted(long cdId);
    }

    private OnChartEntryDeleteListner onChartEntryDeleteListener = null;

    public void setOnChartEntryChangeListener(OnChartEntryDeleteListner listener) {
        this.onChartEntryDeleteListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final VitalChartData vcd = VitalChartsDataDbProxy.getVitalChartDataForId(getArguments().getLong("vital_chart_data_id"));
        // The stored datetime is a yyyyMMddHHmmss number, turned into a string and reformatted for
        // the queued key.
        final String entryDateTime = Utils.convertDateTimeFormat("" + vcd.getDatetime(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");

        View contentWindow = getActivity().getLayoutInflater().inflate(R.layout.get_info_dialog_content_fragment, null);
        ((TextView) contentWindow.findViewById(R.id.info_dialog_info_text)).setText(getString(R.string.vital_entry_delete_text,
                MTCharts.getChartName(Utils.getStringToLong(vcd.getSvr_vital_id())),
                Utils.convertDateTimeFormat("" + vcd.getDatetime(), "yyyyMMddHHmmss", "dd/MM/yyyy")));
        super.setViewParams(R.string.vital_entry_delete_title, contentWindow, null);

        super.getCurrentBuilder().setPositiveButton(R.string.deleteText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is gone locally, so the queued id carries uid;vital id;date time itself.
                MTAppLiveSingleton.ActionQueue.addActionToQueue("vital_delete_reading",
                        vcd.getUid() + ";" + vcd.getSvr_vital_id() + ";" + entryDateTime, new JSONObject(), -1,
                        true, true, new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.ON_VITAL_ACTIVITY_PAUSE});
                // The queue call above reads vcd's fields first; the local delete follows, and the
                // listener then gets the id still held by the vcd object.
                VitalChartsDataDbProxy.deleteVitalChartData(vcd);
                if (onChartEntryDeleteListener != null) {
                    onChartEntryDeleteListener.chartDataEntryDeleted(vcd.getId());
                }
                // dismiss, unlike cancel, does not fire the dialog's cancel callback.
                dialog.dismiss();
            }
        });
        super.getCurrentBuilder().setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Utils.setGATrackerOnFragEnter(baseActivity, "vital_delete_entry_fr");
        return super.onCreateDialog(savedInstanceState);
    }
}
