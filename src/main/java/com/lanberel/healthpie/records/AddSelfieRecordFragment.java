/*
 * Collects a record's date, owner and name through an inputs dialog, then builds a list of
 * schedule item cards (medication, hr, labscan, splrem) from the results that item dialogs send
 * back to onDataRecievedFromFragment. Each card gets a unique tag. That tag is both the view tag
 * and the key of the card's entry in allSelfieScheduleItems, so edits and deletes change the view
 * and the saved data together. On save, getExtraParamBundle flattens every stored item into
 * prefixed, numbered post params, and saveSelfie enqueues AddSelfieRecordIS. The outcome returns
 * as a local broadcast, handled by a receiver that is registered in onResume and unregistered in
 * onPause. In edit mode the record's stored schedule items are loaded from the database and
 * replayed through the same "add_item" path that new items use.
 */
package com.lanberel.healthpie.records;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.customviews.CircleButton;
import com.lanberel.healthpie.model.AddSelfieRecordIS;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.ScheduleItemDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;
import com.lanberel.healthpie.scheduler.SchedulerDPRSFragment;

import java.util.List;

/**
 * The dialogs this fragment opens register it as their listener, so their results arrive in
 * onDataRecievedFromFragment and are told apart by tag.
 */
public class AddSelfieRecordFragment extends MTBaseFragment implements MTDialogFragment.OnDataPassFromFragment {

private final String TAG = "MTADDSELFIEDIGRECFRAG";
/**
 * Joined with System.nanoTime() to form each card's tag, which is also its key in
 * allSelfieScheduleItems.
 */
private final String DPRS_ITEM_TAG_PREFIX = "dprs_item_cardview_";



private View contentWindow;

private LinearLayout selfieRecordItemsContainer;

private TextView schItemHeaderTV;
private BootstrapButton submitBSButton;

private EditText recordDateET;
private EditText recordOwnerET;
private EditText recordNameET;

//intent bundle string
public static final String DATA_STRING = "data";
/**
 * When an "add_item" result carries this key, the existing card with that tag is updated instead
 * of a new card being created.
 */
public static final String ITEM_TAG_STRING = "item_tag";
public static final String ITEM_TYPE_STRING = "item_type";

/**
 * Keys of the per-item bundle stored in allSelfieScheduleItems: one holds the item type, the other
 * the item's data bundle.
 */
private final String SELFIE_SCH_ITEM_TYPE_STRING = "selfie_sch_item_type";
private final String SELFIE_SCH_ITEM_BUNDLE_STRING = "selfie_sch_item_bundle";

/**
 * Maps card tag to a bundle of type and data. Its size drives isDataFilled and the single-item
 * prompt on save. Its keys must stay equal to the card view tags so that a delete removes the
 * matching entry.
 */
private Bundle allSelfieScheduleItems = new Bundle(); //the item tag string and the string and bundle of med hr and labscan

private ProgressDialog progressDialog = null;

//keep track of edit recordid
private Long editRecordId = null;
/**
 * Loaded in onCreate from editRecordId; its server record id is sent when an existing record is
 * updated.
 */
private Record editRecord = null;

private String recordUid;

/**
 * Lets the medication dialog open automatically only after the first submission of the record
 * inputs, not after later changes to them.
 */
private Boolean firstTimeRecordInput = true;
/**
 * Makes the single-item prompt appear at most once, so a second press of save with one item goes
 * straight to saveSelfie.
 */
private Boolean singleItemPromptDone = false;



@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// A "record_id" argument switches the fragment into edit mode; if no such record is found, the
	// hosting activity is finished.
	Bundle args = getArguments();
	if(args != null && args.containsKey("record_id")) {
		editRecordId = args.getLong("record_id");
		editRecord = RecordDbProxy.getRecordForId(editRecordId);
		if(editRecord == null) { //then record was deleted
			MTErrorHandler.reportError(TAG, "If no record then recordid should not be set. Edit selfie record would be closed. Should not have reached here");
			baseActivity.finish();
		}
	}
	
	// Preselected owner uid, passed to the inputs dialog and sent as "uid" when a new record is
	// saved.
	if(args != null && args.containsKey("uid")) {
		recordUid = args.getString("uid");
	}
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);

	contentWindow = inflater.inflate(R.layout.add_selfie_record_fragment, container, false);
	setupView();
	
	Utils.setGATrackerOnFragEnter(baseActivity, "sch_selfie_fr");
	
	return contentWindow;
}

private void setupView() {
	
	selfieRecordItemsContainer = (LinearLayout)contentWindow.findViewById(R.id.selfie_record_items_container);
	
	recordDateET = (EditText)contentWindow.findViewById(R.id.record_date_et);
	
	recordOwnerET = (EditText)contentWindow.findViewById(R.id.record_owner_et);
	
	recordNameET = (EditText)contentWindow.findViewById(R.id.record_name_et);
	
	setRecordInputsListener();
	
	schItemHeaderTV = (TextView)contentWindow.findViewById(R.id.schedule_item_header_tv);
	
	submitBSButton = (BootstrapButton)contentWindow.findViewById(R.id.selfie_record_submit_button);
	submitBSButton.setOnClickListener(saveOnClickListener);
	
	// The submit button stays hidden until the first card is added in the "add_item" path.
	submitBSButton.setVisibility(View.GONE);
	schItemHeaderTV.setText(R.string.selfie_add_sch_below);
	
	setAddItemsListeners();
	
	// With no id, or an id of 0, a new record is assumed and the inputs dialog opens at once;
	// otherwise the fields and cards are filled from the stored record.
	if(editRecordId == null || editRecordId == 0) {
		//start the dialog that collects name and date
		startRecordInputsDialog();
	} else if(editRecord != null) {
		submitBSButton.setText(R.string.selfie_update);
		setupEditSelfieRecord();
	}
}

@Override
public void onResume() {
	super.onResume();
	
	// The receiver is only registered while the fragment is resumed, so a save result broadcast
	// while it is paused is not handled here.
	registerBroadcastReceiverListener();
}

@Override
public void onPause() {
	super.onPause();
	
	//unregister any listeners
	LocalBroadcastManager.getInstance(baseActivity)
		.unregisterReceiver(onAddSelfieRecordMessageReceiver);
}

private void startRecordInputsDialog() {
	SelfieRecordInputsDialog newFragment = new SelfieRecordInputsDialog();
	Bundle bundle = new Bundle();
	String  date = recordDateET.getText().toString();
	String  name = recordNameET.getText().toString();
	bundle.putString("uid", recordUid);
	bundle.putString("record_date", date);
	bundle.putString("name", name);
	
	// In edit mode the owner field is hidden in the dialog, because the owner of an existing
	// record cannot change.
	if(editRecordId != null && editRecordId > 0) { //edit record
		bundle.putBoolean("donot_show_owner", true);
	} else {
		bundle.putBoolean("donot_show_owner", false);
	}
	
	newFragment.setArguments(bundle);
	newFragment.setOnDataPassFromFragment(AddSelfieRecordFragment.this);
	// The dialog is added by tag with no container view, so it shows as a floating dialog.
	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	transaction.add(newFragment, "recordDateDialogdialog");
	transaction.commit();
}

@Override
public void onDataRecievedFromFragment(String tag, Bundle data) {
	// Result of the record inputs dialog: fills date, owner display name and name from the
	// returned bundle.
	if(tag.equals("add_record_inputs")) {
		// The old date is read before it is overwritten, so that a change can be detected below.
		String  existing_date = recordDateET.getText().toString();
		String  date = data.getString("date");
		recordDateET.setText(date);	
		
		recordUid = data.getString("uid");
		String displayName = MTProfiles.getUidToDisplayName(recordUid);
		recordOwnerET.setText(displayName);
		String  name = data.getString("name");
		recordNameET.setText(name);
		
		//if the date is changed. Then show a caution dialog
		if(existing_date != null && !existing_date.equals(date) && isDataFilled()) { //only when items were already added
			// Shown only when items already exist, because their own dates are checked against the
			// record date only at save.
			Utils.showInfoDialog(R.string.cautionText, R.string.selfie_record_date_change_notice, "caution_dlg", baseActivity);
		}
		
		// Chains the first inputs submission straight into the medication dialog; the flag stops
		// this on later changes.
		if(firstTimeRecordInput) {
			startAddMedHRItemDialogFragment("medication"); //start the add a medicine dialog
			firstTimeRecordInput = false;
		}
	} else if(tag.equals("add_reminders")) {
		// Opens the medication dialog, as the first-time path does.
		startAddMedHRItemDialogFragment("medication");
	}else if(tag.equals("create_selfie")) {
		// Saves directly. Unlike the save button, this path does not check connectivity or the
		// single-item prompt.
		saveSelfie();
	} else if(tag.equals("add_item")) { //all item types
		
		// Record date in dd/MM/yyyy; it is used to hide an item start date that equals it.
		String  recordDate = recordDateET.getText().toString();
		
		String itemType = data.getString(ITEM_TYPE_STRING);

		String itemTag = null;
		// A tag in the result marks an edit of an existing card; without one a new card is
		// inflated below.
		if(data.containsKey(ITEM_TAG_STRING)) {
			itemTag = data.getString(ITEM_TAG_STRING);
		}
		
		Bundle itemBundle = data.getBundle(DATA_STRING);

		CardView selItemView = null;
		if(itemTag != null) {
			// If the card for the tag is gone, the edit is abandoned with a toast and the stored
			// item is left unchanged.
			selItemView = (CardView) contentWindow.findViewWithTag(itemTag);
			if(selItemView == null) { //then edit dprs failed since dprs item is not available
				MTErrorHandler.reportError(TAG, "Could not get the dprs item for edit using item_tag="+itemTag);
				Toast.makeText(baseActivity, R.string.tst_edit_schedule_fail, Toast.LENGTH_LONG)
					.show();
				return;
			}
		}
		int type_icon = 0;
		// Medication and hr share one card layout. The hr bundle carries no type, dose or spldir,
		// so those fall back to "" below.
		if(itemType.equals("medication") || itemType.equals("hr")) {
			//create the dprs no med schedule card view item
			if(itemTag == null) {
				selItemView = (CardView) getActivity().getLayoutInflater()
					.inflate(R.layout.scheduler_expanded_dprs_item_med, null);	
			}
			
			String freq;
			String days;

			String med_type = itemBundle.getString("type"); //no type in case of hr
			String split_dir = null;
			if(med_type == null) 
				med_type = "";
			
			String med_name = itemBundle.getString("name");
			String startdate = itemBundle.getString("startdate");

			String dose = itemBundle.getString("dose"); //no dose in case of hr
			
			String food_condition = itemBundle.getString("food");
			food_condition = Utils.getFoodCondDisplay(food_condition);
			
			if(dose == null) 
				dose = ""; 
			
			// Builds the header. For example, name "Paracetamol", dose "1" and a food display of
			// "After food" give "Paracetamol: 1 After food". If both dose and food text are empty,
			// the header is just the name.
			if(!dose.equals("")) {
				dose+=" ";
			}
			
			dose = dose + food_condition;
			if(!dose.equals(""))
				med_name = med_name + ": "+ dose;
			
			//get the final freq
			freq = itemBundle.getString("freq");
			// The body is the display frequency, followed by ", " and the special directions when
			// there are any.
			freq = MTRecords.getMedFreqDisplay(baseActivity, freq);
			
			split_dir = itemBundle.getString("spldir");
			if(split_dir == null)
				split_dir = "";
			
			if(!split_dir.equals(""))
				split_dir = ", "+split_dir;
			
			freq = freq + split_dir;
			
			// A valid start date is appended after the "from" text only when it differs from the
			// record date, after both are brought to yyyy-MM-dd for the comparison.
			if(Utils.isValidDateString(startdate, "yyyy-MM-dd")) {
				String dateStartDate = Utils.convertDateTimeFormat(recordDate, "dd/MM/yyyy", "yyyy-MM-dd");
				
				if(dateStartDate.equals(startdate)) { //start=date then dont show on display
					//donot show dates
				} else {
					String display_startdate = Utils.convertDateTimeFormat(startdate, "yyyy-MM-dd", "dd MMM, yyyy");
					if(display_startdate != null)
						freq = freq+ " "+ getString(R.string.fromText) + " "+ display_startdate;
				}
			}
			
			//number of days
			days = itemBundle.getString("days");
			days = days+ " "+ getString(R.string.ldaysText);
			
			((TextView) selItemView.findViewById(R.id.scheduler_dprs_item_header_tv)).setText(Utils.capitalize(med_name));
			((TextView) selItemView.findViewById(R.id.scheduler_dprs_item_body_tv)).setText(freq);

			if(days.equals(""))
				((TextView) selItemView.findViewById(R.id.scheduler_dprs_item_duration_x_tv)).setText("");
			((TextView) selItemView.findViewById(R.id.scheduler_dprs_item_duration_tv)).setText(days);
			
			// The icon depends on the item type and, for medication, on the lowercased medicine
			// type.
			type_icon = SchedulerDPRSFragment.getAdminTypeIcon(baseActivity, itemType, med_type.toLowerCase()); //set the image of the card appropriately
		} else {
			if(itemTag == null) {
				//create the dprs other card view item
				selItemView = (CardView) getActivity().getLayoutInflater()
					.inflate(R.layout.scheduler_expanded_dprs_item_others, null);
			}
			
			// Other types use the display name of the type as the header and "date: name" as the
			// body, with the date shown as dd/MM/yyyy.
			String headerString = MTSchedules.getSchTypeToDisplaySchType(itemType);
			
			String schedule_date_display = Utils.convertDateTimeFormat(itemBundle.getString("date"), "yyyy-MM-dd", "dd/MM/yyyy");
			
			String detail = schedule_date_display +": "+itemBundle.getString("name");
			((TextView) selItemView.findViewById(R.id.scheduler_dprs_item_header_tv)).setText(headerString);
			((TextView) selItemView.findViewById(R.id.scheduler_dprs_item_body_tv)).setText(Utils.capitalize(detail));
			
			type_icon = SchedulerDPRSFragment.getAdminTypeIcon(baseActivity, itemType, null);
		}
		
		ImageView imgView = (ImageView) selItemView.findViewById(R.id.scheduler_dprs_item_med_type_icon);
		// The image is set only when the lookup returns a positive resource id; otherwise the
		// layout's default stays.
		if(type_icon > 0)
			imgView.setImageResource(type_icon);
		
		// Only new cards get a tag, are appended, and make the submit button and "schedule below"
		// header appear; an edited card keeps its tag and position.
		if(itemTag == null) {
			//create a unique item tag and associate with the view and dialog fragment
			itemTag = DPRS_ITEM_TAG_PREFIX+System.nanoTime();
			selItemView.setTag(itemTag);
			
			selfieRecordItemsContainer.addView(selItemView);
			submitBSButton.setVisibility(View.VISIBLE);
			schItemHeaderTV.setText(R.string.selfie_sch_below);
		}
		
		ImageButton dprsItemDropdownButton = (ImageButton) selItemView.findViewById(R.id.scheduler_dprs_item_header_dropdown_ib);
		// The dropdown button carries tag, type and data so that the popup can open the edit
		// dialog with the latest values; each edit resets these tags.
		dprsItemDropdownButton.setTag(R.id.schedule_item_cardview_tag, itemTag);
		dprsItemDropdownButton.setTag(R.id.schedule_item_type, itemType);
		dprsItemDropdownButton.setTag(R.id.schedule_bundle, itemBundle);
		showDPRSItemPopupListener(dprsItemDropdownButton);
		
		//now add all the items to be saved at the time of save
		Bundle saveItemBundle = new Bundle();
		saveItemBundle.putString(SELFIE_SCH_ITEM_TYPE_STRING, itemType);
		saveItemBundle.putBundle(SELFIE_SCH_ITEM_BUNDLE_STRING, itemBundle);
		
		// For an edit the same tag replaces the old entry; for a new card the fresh tag adds one,
		// so the map matches the cards.
		allSelfieScheduleItems.putBundle(itemTag, saveItemBundle);
	}
}

/**
 * Rebuilds each stored ScheduleItem into a data bundle using the same keys the card code reads,
 * plus "key" for the item code. Each bundle is then passed through "add_item" with no tag, which
 * creates one card and one stored entry per item.
 */
private void setupEditSelfieRecord() {
	//fill in all the details and call the ondatarecieved for each of the schedule items
	String  recordDate = MTRecords.getRecordDate(editRecord, "dd/MM/yyyy");
	
	String  recordName = editRecord.getName();
	// Concatenated with "" to get a String, whatever type getUid returns.
	recordUid = editRecord.getUid()+""; //uid of the record owner
	
	recordDateET.setText(recordDate);
	recordNameET.setText(recordName);
	
	//since record owner is not allowed to be set to something else. Hide the name as well as the et view. 
	contentWindow.findViewById(R.id.record_owner_container).setVisibility(View.GONE);
	recordOwnerET.setVisibility(View.GONE);
	
	List<ScheduleItem> scheduleItemList = ScheduleItemDbProxy.getScheduleItemListForRecordId(editRecordId);
	for(ScheduleItem si : scheduleItemList) {
		Bundle dataBundle = new Bundle();
		String schType = si.getSchedule_type();
		if(schType.equals("medication") || schType.equals("hr")) {
			dataBundle.putString("name", si.getSchedule_name());
			dataBundle.putString("days", si.getDuration_amount());
			dataBundle.putString("startdate", si.getStart_date());

			dataBundle.putString("freq", si.getFreq());
			dataBundle.putString("food", si.getFood_condition());
			dataBundle.putString("key", si.getItem_code());
			
			// Only medication stores special directions, dose and medicine type; for hr these stay
			// absent and the card falls back to "".
			if(schType.equals("medication")) {
				dataBundle.putString("spldir", si.getNote());
				dataBundle.putString("dose", si.getQuantity());
				dataBundle.putString("type", si.getMed_type());
			}
		} else {
			//for others than med or hr only the name is and date is needed	
			dataBundle.putString("name", si.getSchedule_name());
			dataBundle.putString("date", si.getDate());
			dataBundle.putString("key", si.getItem_code());
		}
		
		Bundle recievedBundle = new Bundle();
		recievedBundle.putString(ITEM_TYPE_STRING, schType);
		recievedBundle.putBundle(DATA_STRING, dataBundle);
		onDataRecievedFromFragment("add_item", recievedBundle);
	}
}

/**
 * Only hides the button and resets the header when the last card is removed; showing them again
 * happens when a new card is added.
 */
private void hideShowSubmitButton() {
	if(selfieRecordItemsContainer.getChildCount() == 0) {
		submitBSButton.setVisibility(View.GONE);
		schItemHeaderTV.setText(R.string.selfie_add_sch_below);
	}
}

private View.OnClickListener startRecordInputsListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		startRecordInputsDialog();
	}
};	

/**
 * Tapping any of the three fields reopens the inputs dialog, prefilled with the current date, name
 * and owner uid.
 */
private void setRecordInputsListener() {
	recordDateET.setOnClickListener(startRecordInputsListener);
	recordNameET.setOnClickListener(startRecordInputsListener);
	recordOwnerET.setOnClickListener(startRecordInputsListener);
}

private View.OnClickListener saveOnClickListener = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		//check if internet isactive
		ConnectivityModel cm = new ConnectivityModel(currentContext);
		// Nothing is sent while offline; the user sees a toast and can retry.
		if(!cm.isConnected()) {
			//generate error message
			Toast.makeText(baseActivity, R.string.no_internet_retry_string, Toast.LENGTH_LONG)
				.show();
		} else {
			//if there is only one item then show a dialog suggesting what to do
			if(allSelfieScheduleItems.size() == 1 && !singleItemPromptDone) {
				// With exactly one item, the first press of save shows a prompt instead of saving,
				// and the prompt reports back through onDataRecievedFromFragment. The flag makes
				// the next press save directly.
				AddSelfieSingleSchedulePromptDialog opprDlg = new AddSelfieSingleSchedulePromptDialog();
				opprDlg.setOnDataPassFromFragment(AddSelfieRecordFragment.this);
				getFragmentManager().beginTransaction()
					.add(opprDlg, "check_for_single_item")
					.commit();
				singleItemPromptDone = true;
			} else {
				saveSelfie();
			}
		}
	}
};

private BroadcastReceiver onAddSelfieRecordMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// A missing "request_status" defaults to 0, which is handled below as a loading error.
    	Bundle response_request_bundle = intent.getBundleExtra("request_log");
		int status = intent.getIntExtra("request_status", 0);
		
		Boolean saved = response_request_bundle.getBoolean("saved");
		
		// The progress dialog opened in saveSelfie is dismissed whatever the status.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// A status of 1 means the request finished and "saved" tells whether it succeeded; -1
		// shows the no-internet message; 0 shows a generic error. Any other value only dismisses
		// the progress dialog.
		if(status == 1) {
			if(saved) {
				// Any non-null, non-negative editRecordId gives the "changed" toast; otherwise the
				// "new schedule" toast is shown.
				if(editRecordId != null && editRecordId >= 0) {
					Toast.makeText(baseActivity, R.string.tst_sch_changed, Toast.LENGTH_SHORT)
						.show();
				} else {
					Toast.makeText(baseActivity, R.string.tst_new_sch_added, Toast.LENGTH_SHORT)
						.show();
				}
				
				Bundle resultBundle = new Bundle();
				resultBundle.putLong("record_id", response_request_bundle.getLong("record_id")); //sent the record id string	
				
				// Hands the record id from the response to the hosting activity under
				// "selfie_added".
				activityDataPasser.onDataRecievedFromFragment("selfie_added", resultBundle);
			} else {
				Utils.showInfoDialog(R.string.errorText, R.string.could_not_save_schedule, "error_dialog", baseActivity);
			}
		} else if(status == -1) {
			Utils.showInfoDialog(R.string.errorText, R.string.no_internet_retry_string, "error_dialog", baseActivity);
		} else if(status == 0) {
			Utils.showInfoDialog(R.string.errorText, R.string.error_loading_retry_string, "error_dialog", baseActivity);
		}
    }
};

private void registerBroadcastReceiverListener() {
	// Only local broadcasts with this action and the default category reach the receiver.
	IntentFilter filter = new IntentFilter("com.lanberel.healthpie.broadcast.recordaddcustom");
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	LocalBroadcastManager.getInstance(baseActivity)
		.registerReceiver((onAddSelfieRecordMessageReceiver),
			filter
 	); 		
}

/**
 * An empty bundle from getExtraParamBundle means an item failed its date check and an error dialog
 * is already showing, so no progress dialog or request is started.
 */
private void saveSelfie() {
	//create the apropriate call to AddSelfieRecordIS by passing the bundle
	Bundle extraParamsBundle = getExtraParamBundle();
	if(extraParamsBundle.size() == 0) {
		return;
	}
	
	// Kept in a field so that the broadcast receiver can dismiss it when the result arrives.
	progressDialog = Utils.showProgressDialog(baseActivity, "", R.string.pdlg_connecting);
	
	Intent apiIntent = new Intent(currentContext, AddSelfieRecordIS.class);
	apiIntent.putExtra("extra_param", extraParamsBundle);
	AddSelfieRecordIS.enqueueWork(baseActivity, apiIntent);
	
	Utils.setGATrackerOnButtonPress(baseActivity, "sch_selfie_submit");
}

//add event listeners to each of the add item buttons
private void setAddItemsListeners() {
	//add listener for add medication button
	((CircleButton) contentWindow.findViewById(R.id.add_med_cb))
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAddMedHRItemDialogFragment("medication");
				
				Utils.setGATrackerOnButtonPress(baseActivity, "sch_selfie_add_med");
			}
	});
	
	//add listener for heart rate button
	((CircleButton) contentWindow.findViewById(R.id.add_hr_cb))
	.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startAddMedHRItemDialogFragment("hr");
			
			Utils.setGATrackerOnButtonPress(baseActivity, "sch_selfie_add_hr");
		}	
	});
	
	//add listener for labscan button
	((CircleButton) contentWindow.findViewById(R.id.add_ls_cb))
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAddLSSpleRemItemDialogFragment("labscan");
				
				Utils.setGATrackerOnButtonPress(baseActivity, "sch_selfie_add_ls");
			}		
	});
	
	//add listener for splrem button
	((CircleButton) contentWindow.findViewById(R.id.add_spl_rem_cb))
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAddLSSpleRemItemDialogFragment("splrem");
				
				Utils.setGATrackerOnButtonPress(baseActivity, "sch_selfie_add_spl");
			}
	});
}

/*
 * To start the dialog to add a lab scan or special reminder item
 */
private void startAddLSSpleRemItemDialogFragment(String schType) {
	// The record date, owner and name must be valid first; otherwise checkRecordInputs shows a
	// toast and reopens the inputs dialog.
	if(!checkRecordInputs()) //if any of the inputs are NOK then do not proceed
		return;
	
	String  date = recordDateET.getText().toString();
	
	AddSelfieRecLSSplRemItemDialog newFragment = new AddSelfieRecLSSplRemItemDialog();
	newFragment.setOnDataPassFromFragment(this);
	// Null data and a null tag mean the dialog starts empty and its result creates a new card.
	newFragment.setInputs(schType, null, null, date);
	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	transaction.add(newFragment, "add_item_frag");
	transaction.commit();
}

private void startEditLSSpleRemItemDialogFragment(String schType, String itemTag, Bundle data) {
	String  date = recordDateET.getText().toString();
	
	AddSelfieRecLSSplRemItemDialog newFragment = new AddSelfieRecLSSplRemItemDialog();
	newFragment.setOnDataPassFromFragment(this);
	// Unlike the add variant, the card's current data and its tag are handed over instead of
	// nulls.
	newFragment.setInputs(schType, data, itemTag, date);
	
	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	transaction.add(newFragment, "add_item_frag");
	transaction.commit();
}

/*
 * To start a dialog fragment to add a medication is passed schType from all the different add med buttons
 */
private void startAddMedHRItemDialogFragment(String schType) {
	if(!checkRecordInputs()) //if any of the inputs are NOK then do not proceed
		return;
	
	String  date = recordDateET.getText().toString();
	
	AddSelfieRecMedHRItemDialog newFragment = new AddSelfieRecMedHRItemDialog();
	newFragment.setOnDataPassFromFragment(this);
	// Null data and a null tag mean the dialog starts empty and its result creates a new card.
	newFragment.setInputs(schType, null, null, date);
	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	transaction.add(newFragment, "add_item_frag");
	transaction.commit();
}

private void startEditItemDialogFragment(String schType, String itemTag, Bundle data) {
	String  date = recordDateET.getText().toString();
	
	AddSelfieRecMedHRItemDialog newFragment = new AddSelfieRecMedHRItemDialog();
	newFragment.setOnDataPassFromFragment(this);
	// Unlike the add variant, the card's current data and its tag are handed over instead of
	// nulls.
	newFragment.setInputs(schType, data, itemTag, date);
	
	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	transaction.add(newFragment, "add_item_frag");
	transaction.commit();
}

//check the record inputs to confirm set
private Boolean checkRecordInputs() {
	// Checks in the order date, owner, name. The first failure shows its toast, reopens the inputs
	// dialog and returns false. The owner check is skipped when editRecordId is non-null and
	// non-zero.
	String  date = recordDateET.getText().toString();
	if(date != null && Utils.isValidDateString(date, "dd/MM/yyyy")) { //check if not set
		String owner = recordOwnerET.getText().toString();
		if((editRecordId != null && editRecordId != 0) || owner != null && !owner.equals("")) {
			String  name = recordNameET.getText().toString();
			if(name != null && !name.equals("")) {
				return true;
			} else {
				Toast.makeText(baseActivity, R.string.tst_selfie_set_record_name, Toast.LENGTH_SHORT)
					.show();
				startRecordInputsDialog();
				return false;
			}
		} else {
			Toast.makeText(baseActivity, R.string.tst_selfie_set_record_owner, Toast.LENGTH_SHORT)
				.show();
			startRecordInputsDialog();
			return false;
		}
	} else {
		Toast.makeText(baseActivity, R.string.tst_selfie_set_record_date, Toast.LENGTH_SHORT)
			.show();
		startRecordInputsDialog();
		return false;
	}
}

/**
 * An unknown type returns null, and getExtraParamBundle then skips that item.
 */
private String getItemTypePostParamPrefix(String itemType) {
	switch(itemType) {
		case "medication":
			return "med";
		case "hr":
			return "hr";
		case "labscan":
			return "lab";
		case "splrem":
			return "splrem";
		default:
			return null;
	}
}

/**
 * Item params are named prefix, then data key, then a counter kept per type that starts at 1. For
 * example, two medications and one labscan give medname1, medname2 and labname1. Bundle key order
 * is not fixed, so which medication gets 1 is not fixed either.
 */
private Bundle getExtraParamBundle() {
	Bundle postParam = new Bundle();
	String  date = recordDateET.getText().toString();
	// The date is converted to yyyy-MM-dd for the server and for the item date comparisons below.
	date = Utils.convertDateTimeFormat(date, "dd/MM/yyyy", "yyyy-MM-dd");
	String  name = recordNameET.getText().toString();
	
	postParam.putString("name", name);
	postParam.putString("record_date", date); //record date in yyyy-MM-dd format
	
	// An update sends the record's server id; a new record sends the owner uid and an empty group.
	if(editRecordId != null && editRecordId > 0) {
		postParam.putString("type", "prs");
		postParam.putString("id", ""+editRecord.getSvr_rec_id()); //put server id of the record
	} else {
		postParam.putString("uid", recordUid);
		postParam.putString("group", ""); //empty
	}
	
	
	postParam.putString("type", "prs");
	
	Bundle itemPostFixCountBundle = new Bundle();
	//----------initial counter set-------------
	itemPostFixCountBundle.putInt("medication", 1);
	itemPostFixCountBundle.putInt("hr", 1);
	itemPostFixCountBundle.putInt("labscan", 1);
	itemPostFixCountBundle.putInt("splrem", 1);
	
	for(String key : allSelfieScheduleItems.keySet()) {
		Bundle selfieItem = allSelfieScheduleItems.getBundle(key);
		
		//item type
		String itemType = selfieItem.getString(SELFIE_SCH_ITEM_TYPE_STRING);
		String postFixPrefix = getItemTypePostParamPrefix(itemType);
		if(postFixPrefix == null)
			continue;
		
		Bundle itemBundle = selfieItem.getBundle(SELFIE_SCH_ITEM_BUNDLE_STRING);
		
		String startDate = itemBundle.getString("startdate");
		String itemDate = itemBundle.getString("date");
		// When compareDates returns a positive value for the record date against the item start
		// date, an error dialog names the item and an empty bundle is returned, which makes
		// saveSelfie stop.
		if(startDate != null && Utils.isValidDateString(startDate, "yyyy-MM-dd")){  //check the start date against the record date
			Integer result = Utils.compareDates(date, "yyyy-MM-dd", startDate, "yyyy-MM-dd");
			if(result != null && result > 0) {
				Utils.showInfoDialog(getString(R.string.errorText), getString(R.string.itemText)+" \""+itemBundle.getString("name")+ "\" "+getString(R.string.selfie_sch_item_start_date_err), "error_dlg", baseActivity);
				
				return new Bundle();
			}
		}
		
		// The same check is applied to the single date used by labscan and splrem items.
		if(itemDate != null && Utils.isValidDateString(itemDate, "yyyy-MM-dd")) {
			Integer result = Utils.compareDates(date, "yyyy-MM-dd", itemDate, "yyyy-MM-dd");
			if(result != null && result > 0) { //check the item date against the record date, alert and exit
				Utils.showInfoDialog("Error", getString(R.string.itemText)+" \""+itemBundle.getString("name")+ "\" "+getString(R.string.selfie_sch_item_reminder_date_err), "error_dlg", baseActivity);
				return new Bundle();
			}
		}

		int count = itemPostFixCountBundle.getInt(itemType);
		//put post fix prefix annd current count fix in
		for(String item_key : itemBundle.keySet()) {
			// Every value in an item bundle is read as a String, matching how the item bundles are
			// filled.
			String item_val = itemBundle.getString(item_key);
			
			String post_key = postFixPrefix + item_key + count;
			postParam.putString(post_key, item_val);
		}
		// The counter is stored back, so the next item of the same type gets the next number.
		count++;
		itemPostFixCountBundle.putInt(itemType, count);
	}
	
	return postParam;
}

private void showDPRSItemPopupListener(ImageButton popupButton) {
	popupButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			
			final View fragmentView = contentWindow;
			
			// Read from the tags set on the button in the "add_item" path, so they reflect the
			// most recent edit of the card.
			final String item_tag = (String) v.getTag(R.id.schedule_item_cardview_tag); //using the cardview unique item tag
			final String item_type = (String) v.getTag(R.id.schedule_item_type);
			final Bundle value_bundle = (Bundle) v.getTag(R.id.schedule_bundle);
			
			// The popup menu is built with the action bar's themed context.
			PopupMenu popup = new PopupMenu(getActivity().getActionBar().getThemedContext(), v);
		    MenuInflater inflater = popup.getMenuInflater();
		    inflater.inflate(R.menu.add_dprs_item_menu, popup.getMenu());
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final int id = item.getItemId();
					switch (id) {
						case R.id.edit_item:
							// Medication and hr reopen the med/hr dialog; labscan and splrem
							// reopen the other dialog, each with the card's tag and data.
							if(item_type.equals("medication")|| item_type.equals("hr")) {
								startEditItemDialogFragment(item_type, item_tag, value_bundle);
							} else if(item_type.equals("labscan") || item_type.equals("splrem")) {
								startEditLSSpleRemItemDialogFragment(item_type, item_tag, value_bundle);
							}
							break;
						case R.id.delete_item:
							try {
								// The card view and its stored entry are removed under the same
								// tag, so the card disappears and is not sent at save.
								CardView schItemCV = (CardView) fragmentView.findViewWithTag(item_tag);
								selfieRecordItemsContainer.removeView(schItemCV);
								hideShowSubmitButton();
								
								//also remove from being saved
								allSelfieScheduleItems.remove(item_tag);
							} catch(Exception e) {
								String errMsg = "Could not delete custom schedule item_tag="+item_tag;
								MTErrorHandler.reportError(TAG, errMsg, e);
							}	
							break;
					}
					// Returns true for every menu item, marking the click as handled.
					return true;
				}
		    });
		    
		    popup.show();	
		}
	});
}

/**
 * True once at least one item is stored; used to decide whether a date change needs the caution
 * dialog.
 */
public Boolean isDataFilled() {
	if(allSelfieScheduleItems.size() > 0)
		return true;
	else
		return false;
}

}
