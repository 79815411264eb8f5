/*
 * Builds a two-button prompt from values kept in the fragment arguments. The setters write the
 * title, content, target screen, action command, data and button labels into one Bundle.
 * onCreateDialog reads them back, using empty strings for anything missing. The setters are meant
 * to run before the dialog is created, because onCreateDialog reads the arguments when it builds
 * the dialog.
 */
package com.lanberel.healthpie;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTGcm;

/**
 * Prompt whose positive button opens a target screen with an action command and data; the
 * negative button only closes it. Inputs are kept in the arguments so they survive recreation.
 */
public class ActionBasedPromptDialog extends MTDialogFragment {

    /**
     * Creates the arguments Bundle lazily on first use, so every setter and onCreateDialog share
     * one Bundle. A caller that never called a setter still gets an empty Bundle here rather than
     * null.
     */
    private Bundle getInputs() {
        if (getArguments() == null)
            setArguments(new Bundle());
        return getArguments();
    }

    public void setTitleContent(String title, String content) {
        getInputs().putString("title", title);
        getInputs().putString("content", content);
    }

    public void setTargetActivity(String activityName, String actionCmd, String dataForAction) {
        getInputs().putString("target_activity", activityName);
        getInputs().putString("action_command", actionCmd);
        getInputs().putString("data_for_action", dataForAction);
    }

    public void setButtonText(String positiveText, String negativeText) {
        getInputs().putString("pb_text", positiveText);
        getInputs().putString("nb_text", negativeText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle inputs = getInputs();
        // Missing keys give empty strings. Below, an empty title removes the title bar, and empty
        // button texts fall back to the OK and Cancel strings.
        String title = inputs.getString("title", "");
        String pbText = inputs.getString("pb_text", "");
        String nbText = inputs.getString("nb_text", "");

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.get_info_dialog_content_fragment, null);
        ((TextView) contentView.findViewById(R.id.info_dialog_info_text)).setText(inputs.getString("content", ""));

        super.setViewParams(title, contentView, null, 0);
        if (title.equals(""))
            super.setNoTitleBar();

        AlertDialog.Builder builder = getCurrentBuilder();
        builder.setPositiveButton(pbText.equals("") ? getString(R.string.okText) : pbText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If setTargetActivity was never called, the target name, action_command and
                // data_for_action are all empty strings here.
                startActivity(MTGcm.getActivityIntentFreshOpen(baseActivity, inputs.getString("target_activity", ""))
                        .putExtra("action_command", inputs.getString("action_command", ""))
                        .putExtra("data_for_action", inputs.getString("data_for_action", "")));
                dialog.cancel();
            }
        });
        builder.setNegativeButton(nbText.equals("") ? getString(R.string.cancelText) : nbText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Both buttons are set on the shared builder before the base class creates the dialog from
        // it, so this call has to come last.
        return super.onCreateDialog(savedInstanceState);
    }
}
