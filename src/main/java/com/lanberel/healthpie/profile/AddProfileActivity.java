/*
 * Hosts the add-profile screen. When the screen may be shown, onCreate sets up the toolbar and
 * places an AddProfileFragment in the root container, passing itself as the help-overlay listener.
 * The fragment reports a finished save back through onDataRecievedFromFragment, which returns the
 * new uid to the caller and closes the activity. Help overlays report show and hide here, so the
 * back key can close an open overlay before leaving. When the screen may not be shown, onResume
 * hands any pending action extras to a splash screen instead.
 */
package com.lanberel.healthpie.profile;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toolbar;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTHelpOverlay;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

public class AddProfileActivity extends MTBaseActivity
implements MTBaseFragment.OnDataPassFromFragment, MTHelpOverlay.OnMTHelpOverlayEventListener {
	private final String TAG = "ADDPROFILEACTIVITY";
	//holds whether any help screen window is being displayed by activity.
	private MTHelpOverlay displayedMTHelpOverlay = null;
	/**
	 * Key checked by Utils.isShowActivity in both onCreate and onResume; it is assigned before the
	 * base onCreate runs.
	 */
	protected String activityNameInView = null;
	
	@Override
	public void onMTHelpOverlayShow(MTHelpOverlay helpOverlay){
		displayedMTHelpOverlay = helpOverlay;
	}
	
	@Override
	public void onMTHelpOverlayHide(MTHelpOverlay helpOverlay){
		// Only clears the tracked overlay if it is the one being hidden, so a hide event from some
		// other overlay leaves the current one tracked.
		if (helpOverlay.equals(displayedMTHelpOverlay))
			displayedMTHelpOverlay = null;
	}
	
	@Override
	public void onDataRecievedFromFragment(String action, Bundle data){

		// Other actions are ignored. On a new profile the caller receives RESULT_OK with the new
		// profile's uid under "uid".
		if (action.equals("new_user_added")){
			Intent i = new Intent();
			i.putExtra("uid", data.getString("uid"));
			this.setResult(RESULT_OK, i);
			//destroy;
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activityNameInView = "add_profile";
		super.onCreate(savedInstanceState);
		if (Utils.isShowActivity(activityNameInView)){
			//Setup Google Analytics
			String analytics_activity_name = "AddProfileActivity";
			Utils.setGATrackerOnActivityStart(this, analytics_activity_name);
			// Show the AddProfileActivity specific GUI elements
			setContentView(R.layout.activity_container_framelayout);
			Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar1);
			mToolbar.setVisibility(View.VISIBLE);
			setActionBar(mToolbar);
			//add the fragment to the container
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			AddProfileFragment addProfileFragment = new AddProfileFragment();
			addProfileFragment.setInputs(this);
			ft.add(R.id.activity_root_container, addProfileFragment, "add_profile_fragment");
			ft.commit();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// this method should be called in onResume of each activity
		if (!Utils.isShowActivity(activityNameInView)){
			String action_command = "";
			String data_for_action = "";
			Bundle extrasBundle = getIntent().getExtras();
			// Missing extras leave both values as empty strings.
			if (extrasBundle != null && extrasBundle.size() > 0){
				action_command = extrasBundle.getString("action_command", "");
				data_for_action = extrasBundle.getString("data_for_action", "");
			}
			Utils.showSplashScreenOnActivityViewNotAllowed(AddProfileActivity.this, activityNameInView, action_command, data_for_action);
		}
		
	}
	
	@Override
	public void onBackPressed(){
		//Close the help 
		if (displayedMTHelpOverlay != null) {
			displayedMTHelpOverlay.hide();
		} else{
			super.onBackPressed();
		}
	}
		
	@Override
	public void onStop(){
		super.onStop();
        if (isTaskRoot()) {
        	// This is the only activity left on the stack; bring a registered
        	// user back to the profile screen.
        	if (MTSettings.isUserAlreadyRegisteredOnThisPhone()){
            	Utils.startProfileActivity(AddProfileActivity.this);
            }
        }
		
	}
	

}
