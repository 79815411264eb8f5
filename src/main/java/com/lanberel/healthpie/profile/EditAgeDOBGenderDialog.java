/*
 * Dialog for editing an existing profile's age, date of birth and gender, prefilled from the
 * dob_date, dob_month, dob_year, gender and uid arguments. onCreateDialog builds the form and
 * buttons through the base class, and onStart replaces the Save handler once the dialog is
 * showing. Saving reads the fields, turns an age into a date when the date is incomplete, and
 * hands three bundles to EditProfileAsyncTask. The task also receives this dialog and the
 * ProfileSingleViewFragment given through setInputs.
 */
package com.lanberel.healthpie.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;

import java.util.ArrayList;
import java.util.List;

public class EditAgeDOBGenderDialog extends MTDialogFragment{
	private EditText ageET;
	private EditText dobDDET;
	private EditText dobMMET;
	private EditText dobYYYYET;
	private Spinner genderSP;
	/**
	 * Profile id taken from the arguments in onCreateDialog and copied into both outgoing profile
	 * bundles.
	 */
	private String uid;
	/**
	 * Kept so onStart can reach the AlertDialog's buttons and the save task can be given the
	 * dialog.
	 */
	private Dialog dialog = null;
	
	private ProfileSingleViewFragment profileSingleViewFragment = null;
	
	public void setInputs(ProfileSingleViewFragment profileSingleViewFragment){
		this.profileSingleViewFragment = profileSingleViewFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Intentionally leave blank
		super.onCreate(savedInstanceState);
		
	}
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
	    View view = inflater.inflate(R.layout.profile_edit_age_dob_gender_dialog_fragment, null);
	    LinearLayout ageDOBGenderLayout = (LinearLayout) view.findViewById(R.id.profile_age_dob_et_container);
	    Bundle args = this.getArguments();
	    String dobDate = args.getString("dob_date", null);
	    String dobMonth = args.getString("dob_month", null);
	    String dobYear = args.getString("dob_year", null);
	    String gender = args.getString("gender", null);
	    uid = args.getString("uid", null);
	    
	    String age = "";
	    if ((dobDate == null) || dobDate.equals("")
				|| (dobMonth == null) || dobMonth.equals("")) {
			age = Utils.getUserAge(currentContext, dobDate, dobMonth, dobYear);
		}
		
	    ageET = (EditText) ageDOBGenderLayout.findViewById(R.id.profile_age_et);
	    dobDDET = (EditText) ageDOBGenderLayout.findViewById(R.id.profile_dob_dd_et);
	    dobMMET = (EditText) ageDOBGenderLayout.findViewById(R.id.profile_dob_mm_et);
	    dobYYYYET = (EditText) ageDOBGenderLayout.findViewById(R.id.profile_dob_yyyy_et);
	    genderSP = (Spinner) ageDOBGenderLayout.findViewById(R.id.profile_gender_spinner);
	    
	    if (gender != null) {
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) genderSP.getAdapter(); //cast to an ArrayAdapter
			// The stored gender text is matched against the spinner's own entries to find the row
			// to select.
			int spinnerPosition = adapter.getPosition(gender);
			//set the default according to value
			genderSP.setSelection(spinnerPosition);
		}
	    
	    if (age != null) {
			ageET.setText(age);
		}
		// Null date parts show as empty fields.
		dobDDET.setText((dobDate == null)? "" : dobDate);
		dobMMET.setText((dobMonth == null)? "" : dobMonth);
		dobYYYYET.setText((dobYear == null)? "" : dobYear);
		
		super.setViewParams("Edit Profile", view, null, 0);
		AlertDialog.Builder builder = super.getCurrentBuilder();
		
	    // Left empty because onStart installs the real handler. A listener set on the button
	    // directly replaces the builder's one, which would otherwise close the dialog on every
	    // click.
	    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   //intentionally blank
	               } 
	          })
	          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
	               public void onClick(DialogInterface dialog, int id) {
	           		dialog.cancel();
		           } 
	               	
	          });
	       
	    dialog = super.onCreateDialog(savedInstanceState);
	    return dialog;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
		 AlertDialog d = (AlertDialog)dialog;
		 
		Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
		Button negetiveButton = d.getButton(Dialog.BUTTON_NEGATIVE);
	    positiveButton.setOnClickListener(new View.OnClickListener()
	    {   
	    	@Override
	        public void onClick(View v)
	        {   
	    		// Bundle 0 goes to the server, 1 is the local metadata and 2 carries the text for
	    		// the profile view; the dialog is passed along and is not dismissed here.
	    		List<Bundle> queryBundle = getExtraParamsBundle();
				Bundle queryBundle1 = queryBundle.get(0);
				Bundle queryBundle2 = queryBundle.get(1);
				Bundle metaBundle = queryBundle.get(2);
				EditProfileAsyncTask asyncTask = new EditProfileAsyncTask();
				asyncTask.setInputs(currentContext, baseActivity, dialog, null, profileSingleViewFragment, "age_dob_gender", false, false);
				asyncTask.execute(queryBundle1, queryBundle2,metaBundle);
	    	}
	    });
	    positiveButton.setTypeface(null, Typeface.BOLD);
		// View.setBackground is available from API 16, so older devices get a plain background
		// color instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			positiveButton.setBackground(getResources().getDrawable(R.drawable.dialogpositivebuttonbg));
		}else{
			positiveButton.setBackgroundColor(getResources().getColor(R.color.schedule_schedule_dialog_positive_button_bg_color));
		}
		positiveButton.setEnabled(true);
		
	}
	
	private List<Bundle> getExtraParamsBundle() {
		String ageStr = ageET.getText().toString();
		String dobDDStr = dobDDET.getText().toString();
		String dobMMStr = dobMMET.getText().toString();		
		String dobYYYYStr = dobYYYYET.getText().toString();
		String gender = genderSP.getSelectedItem().toString();
		
		// An age only fills in the date when any of day, month or year is empty; a complete date
		// wins over the age field.
		if ((dobDDStr.equals("") || dobMMStr.equals("") || dobYYYYStr.equals(""))	
				&& !ageStr.equals("")) {
			//use age to create date, month and year
			int age = Utils.getStringtoInteger(ageStr);
			Integer curYear = Utils.getStringtoInteger(Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyy"));
			// Age 30 gives a birth year thirty before the current one, with day and month set to
			// 01, so the date is only accurate to the year.
			dobYYYYStr = (curYear - age) + "";
			dobDDStr = "01";
			dobMMStr = "01";
		}
		
		Bundle userBundle = new Bundle();
		userBundle.putString("uid", uid + "");
		userBundle.putString("dobyear", dobYYYYStr);
		// The server bundle gets the month converted by MTProfiles.getMMtoMMM, while the metadata
		// bundle below keeps the numeric month.
		userBundle.putString("dobmonth", MTProfiles.getMMtoMMM(dobMMStr) + "");
		userBundle.putString("dobdate", dobDDStr);
		userBundle.putString("gender", gender);
		
		Bundle userMetaBundle = new Bundle();
		userMetaBundle.putString("uid", uid + "");
		userMetaBundle.putString("dob_year", dobYYYYStr);
		userMetaBundle.putString("dob_month", dobMMStr);
		userMetaBundle.putString("dob_date", dobDDStr);
		userMetaBundle.putString("gender", gender);
		
		Bundle uiViewBundle = new Bundle();
		// Keyed by the profile view's text field name; the value is the combined age, DOB and
		// gender text built from the final values.
		uiViewBundle.putString("profile_age_dob_gender_tv", Utils.createAgeDOBGenderTVString
				(currentContext, gender, dobDDStr, dobMMStr, dobYYYYStr) + "");
		
		List<Bundle> bundleList = new ArrayList<Bundle>();
		bundleList.add(userBundle);
		bundleList.add(userMetaBundle);
		bundleList.add(uiViewBundle);
		return bundleList;
	}
}
