/*
 * Shows a prompt asking the user to add records, with a toggle view that starts on a short text
 * and can switch to a longer one. The positive button tells the host activity to start adding
 * records through activityDataPasser. The negative button schedules a reminder notification for
 * the time that Utils gives as the next weekend morning. Both buttons then close the dialog.
 */
package com.lanberel.healthpie.records;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.customviews.ToggleView;
import com.lanberel.healthpie.model.Utils;

public class EmptyRecordPromptDialog extends MTDialogFragment {

    private static final String TAG = "MTEMPTYRECORDDIALOG";
    /**
     * Event name the host activity receives when the user chooses to start adding records.
     */
    public static final String ADD_RECORDS = "add_records";
    private Dialog dialog = null;

    private ToggleView contentWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        getArguments();

        // get widget views
        contentWindow = new ToggleView(currentContext);
        // Two layouts are inflated: contentGet is the detail view and contentBrief the brief one,
        // and the toggle view switches between them.
        ScrollView contentGet= (ScrollView) getActivity().getLayoutInflater()
                .inflate(R.layout.empty_records_prompt_content_fragment, null);
        ScrollView contentBrief= (ScrollView) getActivity().getLayoutInflater()
                .inflate(R.layout.empty_records_prompt_brief_content_fragment, null);

        // set toggle view content
        contentWindow.setDetailView(contentGet);
        contentWindow.setBriefView(contentBrief);


        // The dialog opens on the brief text.
        contentWindow.showBriefView();

        // set view params
        super.setViewParams(R.string.prompt_add_records_title, contentWindow, null);

        AlertDialog.Builder builder = super.getCurrentBuilder();
        builder.setPositiveButton(R.string.letsStartText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With no host listener attached, the button only closes the dialog; the bundle
                // sent is empty.
                if(activityDataPasser!=null){
                    Bundle bundle = new Bundle();
                    activityDataPasser.onDataRecievedFromFragment(ADD_RECORDS, bundle);
                }
                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.remind_me_on_next_weekend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set reminder
                Long millis = Utils.getNextWeekendMorningTime();

                System.currentTimeMillis();

                // Schedules the reminder for the weekend time from Utils, using the same string
                // resource for both message fields.
                Utils.fireNotification(currentContext,
                        getString(R.string.addrec_remind_notif),
                        getString(R.string.addrec_remind_notif),
                        getString(R.string.addrec_remind_notif_title),
                        true,
                        "records",
                        2147482647,
                        "addrec_remind",
                        millis,
                        "add_record_remind");


                // The dialog closes right after the reminder is scheduled.
                dialog.cancel();
            }
        });

        // The dialog is shown with no title bar; this is set before the base class builds the
        // dialog below.
        super.setNoTitleBar();
        Utils.setGATrackerOnFragEnter(baseActivity, "empty_record_prompt_frag");

        // build and get dialog object
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

}
