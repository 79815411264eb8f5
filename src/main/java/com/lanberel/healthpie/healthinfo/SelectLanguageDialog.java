/*
 * Shows a single-choice list of languages for either the info content or the app, and stores the
 * chosen value in MTSettings. The "lang_type" argument picks the branch, and any value other than
 * LANG_TYPE_INFO takes the app branch. onCreateDialog builds the list from a display array,
 * pre-checks the saved language by looking it up in the matching value array, and adds the SET and
 * CANCEL buttons. onStart then wires the SET button directly, because the AlertDialog creates its
 * buttons only once it is shown. Both SET and cancelDialog pass a result to activityDataPasser:
 * "show_info_home" for info, with a refresh_info_home flag, or "exit_activity" for the app.
 */
package com.lanberel.healthpie.healthinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

public class SelectLanguageDialog extends MTDialogFragment{
	private final String TAG = "MTSELECTLANGDIALOG";
	public static final String LANG_TYPE_APP = "app";
	public static final String LANG_TYPE_INFO = "info";
	public static final String DIALOG_CANCELABLE = "dialog_cancelable";
	private String langType;
	private ListView langListView;
	/**
	 * -1 means no row has been tapped yet; once a row is tapped, the SET handler uses this value
	 * as an index into the value array, so the display and value arrays must list languages in the
	 * same order.
	 */
	private int langSelectedPosition;
	/**
	 * Holds the AlertDialog returned by the superclass so onStart, the button handlers and
	 * cancelDialog can reach it; it stays null until onCreateDialog runs.
	 */
	private Dialog dialog = null;
	public static final String LANG_TYPE = "lang_type";
	
	/**
	 * These defaults only last until onCreateDialog overwrites langType from the arguments.
	 */
	public SelectLanguageDialog(){
		langSelectedPosition = -1;
        langType = LANG_TYPE_INFO;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	/**
	 * Runs on CANCEL: it reads the stored preference for the current type, writes it back through
	 * the matching save method, and then tells the activity to show the info home without a
	 * refresh, or to exit for the app type.
	 */
	private void cancelDialog(){
		
		//keep the currently preferred language
		String settingsLang;
		if(langType == LANG_TYPE_INFO){
			settingsLang = MTSettings.getInfoPreferredLanguage(currentContext);
		}
		else{
			settingsLang = MTSettings.getAppPreferredLanguage(currentContext);
		}
		
		if(langType == LANG_TYPE_INFO){
			MTSettings.saveInfoPreferredLanguage(settingsLang);
		}
		else{
			MTSettings.saveAppPreferredLanguage(settingsLang);
		}
		
		if(activityDataPasser != null){
			Bundle bundle = new Bundle();
			
			// The refresh flag is added only for the info type; the app type gets an empty bundle.
			if(langType == LANG_TYPE_INFO){
				bundle.putBoolean("refresh_info_home", false);
			}
			activityDataPasser.onDataRecievedFromFragment((langType == LANG_TYPE_INFO) ? "show_info_home" : "exit_activity", bundle);
		}
		else{
			MTErrorHandler.reportError(TAG, "activityDataParser not set for select language dialog");
		}
		dialog.cancel();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment must be created with an arguments bundle, since a null bundle would make
		// the next line throw.
		Bundle args = getArguments();
		// A missing or unknown value, including null, leads every check below to the app resources
		// and settings.
		langType = args.getString(LANG_TYPE);
		// use the constant instance so the identity comparisons below hold
		if(LANG_TYPE_INFO.equals(langType)){
			langType = LANG_TYPE_INFO;
		}
		// Defaults to true; it is applied to the fragment after the dialog is built.
		boolean cancelable = args.getBoolean(DIALOG_CANCELABLE, true);
		
		View dialogView = getActivity().getLayoutInflater().inflate(((langType == LANG_TYPE_INFO) ? R.layout.info_select_language : R.layout.app_select_language), null);
		
		// Get ListView
		langListView = (ListView)dialogView.findViewById((langType == LANG_TYPE_INFO) ? R.id.info_lang_select_listview : R.id.app_lang_select_listview);
			
		// Defined Array values to show in ListView	
		String[] values = getResources().getStringArray((langType == LANG_TYPE_INFO) ? R.array.info_language_display : R.array.app_language_display);

		// Define a new Adapter
		// First parameter - Context
		// Second parameter - Layout for the row
		// Third - the Array of data
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity,
				android.R.layout.simple_list_item_single_choice, values);
					    
		// Assign adapter to ListView
		langListView.setAdapter(adapter);
		
		String savedLang = (langType == LANG_TYPE_INFO) ? MTSettings.getSavedInfoPreferredLanguage() : MTSettings.getSavedAppPreferredLanguage();

		// The lookup compares the saved value against the value array, not the display array; for
		// example, if the saved value is the third entry, row 2 is checked, and a negative result
		// leaves no row checked.
		int selectedLangIndex = Utils.arrayContainsElement(getResources().getStringArray((langType == LANG_TYPE_INFO) ? R.array.info_language_value : R.array.app_language_value), savedLang);
		if(selectedLangIndex >= 0){
			langListView.setItemChecked(selectedLangIndex, true);
		}
		
		super.setViewParams(getString((langType == LANG_TYPE_INFO) ? R.string.select_info_lang_dlg_title : R.string.select_app_lang_dlg_title), dialogView, null, 0);
				
		AlertDialog.Builder alertDialogBuilder = super.getCurrentBuilder();
				
		// set positive button: SET message
		alertDialogBuilder.setPositiveButton(R.string.setText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		// set neutral button: CANCEL message
		alertDialogBuilder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				cancelDialog();
			}
		});
		// This builder flag is separate from setCancelable(cancelable) below, which controls
		// whether back or an outside tap can dismiss the fragment.
		alertDialogBuilder.setCancelable(false);
		
		Utils.setGATrackerOnFragEnter(baseActivity, (langType == LANG_TYPE_INFO) ? "info_lang_dlg" : "app_lang_dlg");
		
		dialog = super.onCreateDialog(savedInstanceState);
		setCancelable(cancelable);
		return dialog;
	}
	
	@Override
    public void onStart()
    {
        // The dialog's buttons exist only after super.onStart has shown it, so they must be
        // fetched after this call.
        super.onStart();				
		Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				
		langListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		        
		    	// Remembers the tapped row for the SET handler and enables SET, which starts out
		    	// disabled.
		    	langSelectedPosition = position;
		    	positiveButton.setEnabled(true);
		    }
		});
				
		positiveButton.setOnClickListener(new View.OnClickListener() {   
	        @Override
	        public void onClick(View view) {
	        	
	        	if(langSelectedPosition > -1){
	        		String value = getResources().getStringArray((langType == LANG_TYPE_INFO) ? R.array.info_language_value : R.array.app_language_value)[langSelectedPosition];
	        		
	        		//save the language in settings
	        		if(langType == LANG_TYPE_INFO){
        				MTSettings.saveInfoPreferredLanguage(value);
        			}
        			else{
        				MTSettings.saveAppPreferredLanguage(value);
        			}
	        		
	        		// request a refresh only in case of change of info lang
	        		if(activityDataPasser != null){
	        			Bundle bundle = new Bundle();
	        			
	        			// A true flag for info asks the activity to reload the home content in the
	        			// newly saved language.
	        			if(langType == LANG_TYPE_INFO){
	        				bundle.putBoolean("refresh_info_home", true);
	        			}
	        			activityDataPasser.onDataRecievedFromFragment((langType == LANG_TYPE_INFO) ? "show_info_home" : "exit_activity", bundle);
	        		}
	        		else{
	        			MTErrorHandler.reportError(TAG, "activityDataParser not set for select language dialog");
	        		}
	        	}
	        	else{
	        		// Shown instead of saving when no row has been tapped; the dialog is still
	        		// closed afterwards.
	        		Toast.makeText(baseActivity, (langType == LANG_TYPE_INFO) ? R.string.select_info_lang_dlg_not_set : R.string.select_app_lang_dlg_not_set, Toast.LENGTH_LONG).show();
	        	}
	    		dialog.cancel();
	        }   
	   }); 
				
		// styling customized buttons here //
		positiveButton.setTypeface(null, Typeface.BOLD);
		// Stays disabled even when a saved language is pre-checked, until the user taps a row.
		positiveButton.setEnabled(false);
    }
}
