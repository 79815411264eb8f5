/*
 * Base dialog fragment that wraps a subclass's header text, content view and optional button view
 * in one shared framed layout and builds an AlertDialog from it. The order matters: onCreate
 * creates the builder, and the subclass then calls setViewParams. It may also call setNoTitleBar
 * and add buttons through getCurrentBuilder. Finally it calls super.onCreateDialog, which inflates
 * the frame and creates the dialog. setHeader_text and setCanceledOnTouchOutside use rootView and
 * dialog, so they work only after onCreateDialog.
 */
package com.lanberel.healthpie.commonComponents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberel.healthpie.R;

public class MTDialogFragment extends DialogFragment {


    protected Context currentContext;
    protected Activity baseActivity;
    protected View rootView;
    public interface OnDataPassFromFragment {
        public void onDataRecievedFromFragment(String id, Bundle bundle);
    }

    /**
     * A passer set here is replaced in onAttach when the host activity implements the interface.
     */
    public void setOnDataPassFromFragment(MTDialogFragment.OnDataPassFromFragment incomingDataPasser){
        activityDataPasser = incomingDataPasser;
    }


    private String header_text = null ;
    private View content_window = null ;
    private View button_window = null ;
    private AlertDialog.Builder builder = null;
    /**
     * Only the four-argument setViewParams sets this; zero leaves the button area without a
     * minimum height.
     */
    private Integer button_window_height = 0;
    protected OnDataPassFromFragment activityDataPasser  = null;
    private Boolean noTitleBar = false;
    private Dialog dialog = null;



    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if(activity instanceof MTDialogFragment.OnDataPassFromFragment)
            activityDataPasser =  (OnDataPassFromFragment) activity;
    }

    public void setNoTitleBar(){
        noTitleBar = true;
    }

    public void setViewParams(String header_text, View content_window, View button_window, Integer button_window_height){
        this.header_text = header_text;
        this.content_window = content_window;
        this.button_window = button_window;
        this.button_window_height = button_window_height;
    }

    /**
     * Resolves the header through getResources, so the fragment must already be attached.
     */
    public void setViewParams(int headerResId, View content_window, View button_window){
        this.header_text = getResources().getString(headerResId);
        this.content_window = content_window;
        this.button_window = button_window;
    }


    public void setViewParams(String header_text, View content_window, View button_window){
        this.header_text = header_text;
        this.content_window = content_window;
        this.button_window = button_window;
    }

    public AlertDialog.Builder getCurrentBuilder(){
        return builder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        builder = new AlertDialog.Builder(getActivity());
        baseActivity =  getActivity();
        currentContext = baseActivity.getBaseContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.mt_dialog_fragment, null);
        LinearLayout current_layout = null;
        // The minimum height is applied to the button area even when no button view is given.
        if(button_window_height > 0){
             current_layout = (LinearLayout) rootView.findViewById(R.id.lanberel_dialog_button_layout);
             current_layout.setMinimumHeight(button_window_height);
         }
        if (header_text != null){
            TextView current_text_view = (TextView) rootView.findViewById(R.id.dialog_header_text);
            current_text_view.setText(header_text);
        }
        if (content_window != null) {
            current_layout = (LinearLayout) rootView.findViewById(R.id.lanberel_dialog_content_layout);
            // Clears whatever the frame layout holds in the content area before adding the
            // subclass view.
            current_layout.removeAllViews();
            current_layout.addView(content_window);
        }
        if (button_window != null) {
            current_layout = (LinearLayout) rootView.findViewById(R.id.lanberel_dialog_button_layout);
            // Appended rather than replacing, so any children already in the button area stay.
            current_layout.addView(button_window);
        }
        if(noTitleBar){
            // Hiding runs after the text is set, so the header text is filled in but never shown.
            rootView.findViewById(R.id.dialog_header_text).setVisibility(View.GONE);
        }
        builder.setView(rootView);
        dialog = builder.create();
        // Must follow create(), since it dereferences the dialog field; the dialog then stays open
        // when touched outside.
        setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setHeader_text(String _header_text){
        header_text = _header_text;
        if (header_text != null){
            TextView current_text_view = (TextView) rootView.findViewById(R.id.dialog_header_text);
            current_text_view.setText(header_text);
        }
    }
    public void setHeader_text(Integer header_text) {
        setHeader_text(getResources().getString(header_text));
    }

    public void setCanceledOnTouchOutside(boolean cancelable){
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The cast holds because the dialog comes from AlertDialog.Builder. super.onStart shows
        // the dialog, after which its buttons can be looked up.
        final Button button  = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) ;
        //Bold the text of the positive button. This is usually the ok or yes button
        button.setTypeface(null, Typeface.BOLD);
    }
}
