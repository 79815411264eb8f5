/*
 * Collects a new profile's name, gender and date of birth and saves it through
 * AddProfileAsyncTask. onCreateView inflates the form and wires the save button, the date-of-birth
 * picker and a help link whose overlay reports to the listener given by setInputs. A save click
 * checks the profile count and validates the fields and network. It then builds a server bundle
 * and a local metadata bundle from the same form values and starts the task. The task reports back
 * through onTaskDone, which on success passes the new uid to the activity through
 * activityDataPasser.
 */
package com.lanberel.healthpie.profile;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTHelpOverlay;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddProfileFragment extends MTBaseFragment 
implements AddProfileAsyncTask.AddProfileFragmentCallback{

	private final String TAG = "MTADDPROFILEFRAGMENT";
	private View contentWindow = null;
	private EditText nameET;
	private Spinner genderSP;
	private EditText dobET;
	/**
	 * Default hint color captured from the name field in onCreateView, used to undo the red error
	 * highlight on the next save.
	 */
	private Integer hintTextColor;
	/**
	 * Receives show and hide events from the help overlay; the hosting activity sets it before
	 * adding the fragment.
	 */
	private MTHelpOverlay.OnMTHelpOverlayEventListener mtHelpOverlayEventListener = null;
	
	public void setInputs(MTHelpOverlay.OnMTHelpOverlayEventListener mtHelpOverlayEventListener){
		this.mtHelpOverlayEventListener = mtHelpOverlayEventListener;
	}
	
	@Override 
	public void onTaskDone(int result, String uid) {
		// Status 1 means the server and local store accepted the profile, and -1 means no reply
		// while offline. Anything else, including 0, shows the not-saved message and keeps the
		// form open.
		if (result == 1){
			Toast.makeText(currentContext, R.string.tst_changes_saved, Toast.LENGTH_SHORT).show();
			Bundle out_bundle = new Bundle();
			out_bundle.putString("uid", uid);
			activityDataPasser.onDataRecievedFromFragment("new_user_added", out_bundle);
		}else if (result == -1){
			Toast.makeText(currentContext, R.string.no_internet_retry_string, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(currentContext,
					R.string.tst_changes_not_saved_on_server,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private void showWhyDOBHelp(){
		//Show the in-app help system for this activity
		int[] layouts = new int[]{
				R.layout.help_why_dob
		};
		new MTHelpOverlay(baseActivity).setCloseButtonBg(R.color.blue_help_button)
		.addCustomViewList(layouts).setMTHelpOverlayEventListener(mtHelpOverlayEventListener)
		.build();
	}
	
	private EditText getET(String editTextName){
		// getIdentifier returns 0 when no id of that name exists, so an unknown name yields null
		// rather than a lookup of id 0.
		int sp_resource_id = getResources().getIdentifier(editTextName, "id", baseActivity.getPackageName());
		if (sp_resource_id > 0){
			return (EditText) contentWindow.findViewById(sp_resource_id);
		}
		return null;
	}
	
	
	private Spinner getSP(String spName){
		int sp_resource_id = getResources().getIdentifier(spName, "id", baseActivity.getPackageName());
		if (sp_resource_id > 0){
			return (Spinner) contentWindow.findViewById(sp_resource_id);
		}
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.contentWindow = inflater.inflate(R.layout.add_profile_fragment, container, false);
		
		BootstrapButton addProfileButton = (BootstrapButton) contentWindow.findViewById(R.id.profile_add_bs);
		addProfileButton.setOnClickListener(this.saveOnClickListener);
		nameET = getET("profile_name_et");
		genderSP = getSP("profile_gender_spinner");
		dobET = (EditText) contentWindow.findViewById(R.id.profile_dob_et);
		hintTextColor = nameET.getCurrentHintTextColor();
		//bind click to start Date Picker Dialog
		dobET.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The picker always opens at 01/01/1990, not at the value already in the field.
				startDatePicker("01/01/1990");
			}
		});
		
		//bind click to link to why DOB view
		TextView why_dob_link = (TextView) contentWindow.findViewById(R.id.help_why_dob);
		why_dob_link.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showWhyDOBHelp();
			}
		});
		
		//add event to google analytics
		String analytics_activity_name = "pro_add_fr";
		Utils.setGATrackerOnFragEnter(baseActivity, analytics_activity_name);
		return contentWindow;
	}
	
	
	
	/**
	 * Checks the name first and stops at the first failure, so at most one toast shows; the
	 * failing field's hint turns red until the next save click resets it.
	 */
	private Boolean checkInputs(){
		Bundle input_bundle = getInputBundle();
		
		String dob = input_bundle.getString("dob");
		
		String name = input_bundle.getString("name");
		
		input_bundle.getString("gender");
				
		if (name.equals("")){
			if (nameET != null){
				nameET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
			}
			Toast.makeText(baseActivity, R.string.tst_enter_name,
					Toast.LENGTH_SHORT).show();
			return false;
		}else{
			// The date must parse as dd/MM/yyyy, the same format the picker writes into the field.
			if (!Utils.isValidDateString(dob, "dd/MM/yyyy")){
				if (dobET != null){
					dobET.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
				}
				Toast.makeText(baseActivity, R.string.tst_enter_dob_valid_int_format,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	private Bundle getInputBundle() {
		String name = "";
		if (nameET != null){
			name = nameET.getText().toString();
		}
		String dob = dobET.getText().toString();
		String dob_date = "";
		String dob_month = "";
		String dob_year = "";
		// Splitting on "/" turns "05/03/1990" into date "05", month "03", year "1990"; any text
		// that does not give exactly three parts leaves all three empty.
		String[] dob_components = dob.split("/");
		if (dob_components.length == 3) {
			dob_date = dob_components[0];
			dob_month = dob_components[1];
			dob_year = dob_components[2];
		}
		
		String gender = "";
		if (genderSP != null){
			gender = genderSP.getSelectedItem().toString();
		}
		Bundle input_bundle = new Bundle();
		
		input_bundle.putString("name", name);
		input_bundle.putString("dob", dob);
		input_bundle.putString("dob_date", dob_date);
		input_bundle.putString("dob_month", dob_month);
		input_bundle.putString("dob_year", dob_year);
		input_bundle.putString("gender", gender);
		return input_bundle;
	}

	
	/**
	 * Builds two bundles from one read of the form. Index 0 uses the server's field names, with
	 * the month converted by MTProfiles.getMMtoMMM and relation fixed to "dependent"; index 1
	 * keeps the numeric month for local storage. The order matters, since the save listener and
	 * AddProfileAsyncTask read them by position.
	 */
	private List<Bundle> getExtraParamsBundle() {
		Bundle input_bundle = getInputBundle();

		String dob_date = input_bundle.getString("dob_date");
		String dob_month = input_bundle.getString("dob_month");
		String dob_year = input_bundle.getString("dob_year");
		String name = input_bundle.getString("name");
		String gender = input_bundle.getString("gender");
		
		// Element 0 of the split name becomes the first name and element 1 the last name.
		String[] name_comp = Utils.splitUidDisplayName(name);

		Bundle user_data_bundle = new Bundle();
		Bundle meta_data_bundle = new Bundle();
		user_data_bundle.putString("firstname", name_comp[0] + "");
		user_data_bundle.putString("lastname", name_comp[1] + "");
		user_data_bundle.putString("dobdate", dob_date + "");
		user_data_bundle.putString("dobmonth", MTProfiles.getMMtoMMM(dob_month) + "");
		user_data_bundle.putString("dobyear", dob_year + "");
		user_data_bundle.putString("gender", gender + "");
		user_data_bundle.putString("relation", "dependent");
		meta_data_bundle.putString("fname", name_comp[0] + "");
		meta_data_bundle.putString("lname", name_comp[1] + "");
		meta_data_bundle.putString("dob_date", dob_date + "");
		meta_data_bundle.putString("dob_month", dob_month + "");
		meta_data_bundle.putString("dob_year", dob_year + "");
		meta_data_bundle.putString("gender", gender + "");

		List<Bundle> bundle_list = new ArrayList<Bundle>();
		bundle_list.add(user_data_bundle);
		bundle_list.add(meta_data_bundle);
		
		return bundle_list;

	}
	
	private View.OnClickListener saveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String[] existing_uids = MTProfiles.getAllUids();
			// With 32 or more stored profiles the save is refused, so this path adds at most the
			// 32nd profile.
			if (existing_uids.length < 32){
			
				//add button press to google analytics
				Utils.setGATrackerOnButtonPress(baseActivity, "pro_add_save");
				
				// Hints go back to the default color before validation, so only fields still
				// invalid on this attempt are shown red.
				if (dobET != null){
					dobET.setHintTextColor(hintTextColor);
				}
				if (nameET != null){
					nameET.setHintTextColor(hintTextColor);
				}
				// Connectivity is read before validation but only acted on after the inputs pass.
				ConnectivityModel connModel = new ConnectivityModel(currentContext);
				boolean netConnected = connModel.isConnected();
				
				
				if (!checkInputs()) {
					//invalid input. return
					return;
				}
				//Now input mandatory fields are there and present in valid format.
				//check if network is connected
				if (!netConnected) {
					Utils.showInfoDialog(R.string.dlg_title_no_net, R.string.no_internet_retry_string, "info_no_internet_fr_view", baseActivity);
					return;
				}
				
				List<Bundle> input_bundle_list = getExtraParamsBundle();
				Bundle extra_params = input_bundle_list.get(0);
				Bundle meta_profile_data = input_bundle_list.get(1);
				
				AddProfileAsyncTask asyncTask = new AddProfileAsyncTask();
				asyncTask.setInputs(currentContext, baseActivity, AddProfileFragment.this);
				// The first bundle is sent to the server and the second is stored locally once the
				// server accepts.
				asyncTask.execute(extra_params, meta_profile_data);
			}else{
				Toast.makeText(getActivity(), R.string.profile_count_increased_error, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	
	private void startDatePicker(String dob) {
		// Round-trips the date string through a timestamp to get its year, month and day as
		// numbers for the dialog's initial value.
		Long dob_timestamp = Utils.getTimeInMillisFromDateTime(dob, "dd/MM/yyyy");
		String year = Utils.getEnglishDateFromTimeStampInMillis(dob_timestamp, "yyyy");
		String month = Utils.getEnglishDateFromTimeStampInMillis(dob_timestamp, "MM");
		String day = Utils.getEnglishDateFromTimeStampInMillis(dob_timestamp, "dd");
		Integer year_int = Utils.getStringtoInteger(year);
		Integer month_int = Utils.getStringtoInteger(month)-1; //January is 0 in Android's Date Picker Dialog
		Integer day_int = Utils.getStringtoInteger(day);
		DatePickerDialog dateDialog = new DatePickerDialog(
				baseActivity, 
				new DatePickerDialog.OnDateSetListener() { 
					@Override 
					public void onDateSet(DatePicker view, int year, int month, int day) {
						//January is index 0 in android date picker 
						month += 1;
						// After the increment, picker month 2 becomes 3; padded with day 5 this
						// gives "05/03/1990" for that year, matching the dd/MM/yyyy check in
						// checkInputs.
						String month_str = "";
						if (month < 10) {
							month_str = "0" + month;
						} else {
							month_str = month + "";
						}
						String dayStr = "";
						if (day < 10) {
							dayStr = "0" + day;
						} else {
							dayStr = day + "";
						}
						dobET.setText(dayStr + "/" + month_str + "/" + year);
					}
				}, 
				year_int, 
				month_int, 
				day_int);
		dateDialog.setTitle(R.string.date_of_birth);
		dateDialog.show();
	}
	
	
}
