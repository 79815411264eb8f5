/*
 * Shows an information dialog with a title, one text and an OK button, inside MTDialogFragment's
 * framed layout. Callers pick the text with either setTitleNMessage overload before the dialog is
 * built. The values are saved and restored across recreation. onCreateDialog fills the content
 * view and hands it to the base class, then adds the OK button to the shared builder before the
 * base creates the dialog.
 */
package com.lanberel.healthpie.commonComponents;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanberel.healthpie.R;

public class GetInfoDialogFragment extends MTDialogFragment {
	private String mTitle="Carewell";
	private int mStringResource;
	/**
	 * A null string means the text comes from mStringResource instead.
	 */
	private String mString = null;
	private Context current_context ;

    public void setTitleNMessage(String title, int stringResource) {
        mTitle=title;
        mStringResource = stringResource;
    }
    public void setTitleNMessage(String title, String string) {
        mTitle=title;
        mString = string;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			mTitle = savedInstanceState.getString("mTitle");
			mStringResource = savedInstanceState.getInt("mStringResource");
			mString = savedInstanceState.getString("mString");
		}
		
		current_context = getActivity().getBaseContext();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString("mTitle", mTitle);
		outState.putInt("mStringResource", mStringResource);
		outState.putString("mString", mString);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.get_info_dialog_content_fragment, null);
		TextView infoText = (TextView) contentView.findViewById(R.id.info_dialog_info_text);
		// A non-null mString wins; otherwise the resource id is shown.
		if(mString == null) {
            infoText.setText(mStringResource);
        } else {
            infoText.setText(mString);
        }

        super.setViewParams(mTitle, contentView, null, 0);

        // An empty title hides the header row instead of showing a blank strip.
        if(mTitle.equals("")){
            super.setNoTitleBar();
        }

		// The button must be added before super.onCreateDialog, because that call runs create() on
		// this same builder.
		getCurrentBuilder().setPositiveButton(R.string.inforec_ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return super.onCreateDialog(savedInstanceState);
	}

}
