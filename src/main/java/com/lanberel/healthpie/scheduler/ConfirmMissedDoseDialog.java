/*
 * Builds a dialog with one checkbox per dose alert taken from the arguments, and keeps each
 * checkbox in doseCheckBoxes under the dose's expanded schedule id. On save, saveMissedDoses goes
 * through that map and loads each expanded schedule. It stores only the schedules whose missed
 * flag differs from the tick, and queues one action for each of them. It then hands the date of
 * the first schedule found back to the host activity, so the card is redrawn. onCreateDialog fills
 * the map and only saveMissedDoses reads it, so saving depends on the dialog having been built
 * first.
 */
package com.lanberel.healthpie.scheduler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.ExpandedScheduleDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the doses of one schedule card with a "missed" tick each; changes are saved on the
 * expanded schedules and queued as missed_dose for the next scheduler pause.
 */
public class ConfirmMissedDoseDialog extends MTDialogFragment {

    /**
     * Used as the error-report tag when queuing an action fails.
     */
    private static final String TAG = "MTCONFIRMMISSEDDOSEDLG";

    // expanded schedule id -> its checkbox
    private LinkedHashMap<Long, CheckBox> doseCheckBoxes = new LinkedHashMap<Long, CheckBox>();
    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold both the displayScheduleBundle bundle and the display_id string,
        // because the alerts are looked up as a key built from them.
        Bundle args = getArguments();
        Bundle displayScheduleBundle = args.getBundle("displayScheduleBundle");
        String displayId = args.getString("display_id");
        // If there is no "<display_id>_alerts" entry, alerts is null and the dialog shows an empty
        // list; saving then changes nothing and only records the tracker event.
        Bundle alerts = displayScheduleBundle.getBundle(displayId + "_alerts");

        LinearLayout container = new LinearLayout(baseActivity);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.dpToPx(baseActivity, 12);
        container.setPadding(padding, padding, padding, padding);
        if (alerts != null) {
            // The keys only serve to fetch the child bundles; the id that is saved comes from each
            // alert's own "expanded_schedule_id" value.
            for (String esId : alerts.keySet()) {
                Bundle alert = alerts.getBundle(esId);
                if (alert == null) {
                    continue;
                }
                CheckBox cb = new CheckBox(baseActivity);
                cb.setText(alert.getString("alert_desc"));
                // An alert without a "missed" flag starts unticked.
                cb.setChecked(alert.getBoolean("missed", false));
                container.addView(cb);
                // If two alerts carry the same id, both boxes are shown but the later one replaces
                // the earlier one in the map, so only the later box is read on save.
                doseCheckBoxes.put(alert.getLong("expanded_schedule_id"), cb);
            }
        }
        // The list sits in a ScrollView so that a card with many doses scrolls inside the dialog.
        ScrollView contentWindow = new ScrollView(baseActivity);
        contentWindow.addView(container);

        super.setViewParams(R.string.missed_dose_dialog_title, contentWindow, null);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        builder.setPositiveButton(R.string.saveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving comes before cancel because saveMissedDoses reads the checkbox states.
                saveMissedDoses();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Utils.setGATrackerOnFragEnter(baseActivity, "missed_dose_fr");
        // The parent builds the dialog from the builder set up above, so both buttons must be
        // added before this call.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    private void saveMissedDoses() {
        // Set from the first schedule that still exists, even when its state is unchanged, so the
        // card is redrawn whenever at least one dose is found.
        String schDate = null;
        for (Map.Entry<Long, CheckBox> entry : doseCheckBoxes.entrySet()) {
            Long esId = entry.getKey();
            boolean missed = entry.getValue().isChecked();
            ExpandedSchedule expandedSchedule = ExpandedScheduleDbProxy.getExpandedSchedulesForId(esId);
            // Ids no longer in the database are skipped; nothing is written or queued for them.
            if (expandedSchedule == null) {
                continue;
            }
            if (schDate == null) {
                schDate = MTSchedules.getExpSchItemDateTime(esId, "dd/MM/yyyy");
            }
            // An unchanged state is skipped: a stored true with the box ticked writes nothing. A
            // null stored flag always counts as a change, so that dose is written whether it is
            // ticked or not.
            if (expandedSchedule.getMissed() != null && expandedSchedule.getMissed() == missed) {
                continue;
            }
            expandedSchedule.setMissed(missed);
            // The database write happens before queuing, so if queuing throws, the new value stays
            // stored and only the error is reported.
            ExpandedScheduleDbProxy.insertOrReplace(expandedSchedule);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("missed", missed);
                // Keyed by the id as a string, with a payload such as {"missed":true}, and
                // triggered by the scheduler activity's pause event.
                MTAppLiveSingleton.ActionQueue.addActionToQueue("missed_dose", "" + esId, jsonObject, 0, true, true,
                        new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.ON_SCHEDULER_ACTIVITY_PAUSE});
            } catch (Exception e) {
                MTErrorHandler.reportError(TAG, "Unable to queue missed=" + missed + " for expanded schedule " + esId, e);
            }
        }

        // Redraws the card for the same day with the saved states.
        if (schDate != null && activityDataPasser != null) {
            Bundle bundle = new Bundle();
            bundle.putString("sch_date", schDate);
            // The host receives the "show_schedule" command with the date formatted as dd/MM/yyyy.
            activityDataPasser.onDataRecievedFromFragment("show_schedule", bundle);
        }
        // Recorded on every save, including one that changed nothing.
        Utils.setGATrackerOnButtonPress(baseActivity, "sch_miss_save");
    }
}
