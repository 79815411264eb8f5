/*
 * Lets a user send a free-text support message from a navigation-drawer screen. onCreate puts the
 * contact form into the drawer's content frame and wires the submit button. A click posts the note
 * on a background thread, reduces the reply to a status of 1, 0 or -1, and hands that to the UI
 * thread, which shows a matching toast and, on success, swaps the form for a confirmation text.
 */
package com.lanberel.healthpie;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTVolleySingleton;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

public class ContactUsActivity extends MTNavDrawerActivity {
	private static final String TAG = "MTCONTACTUSACTIVITY";
	protected void onCreate(Bundle savedInstanceState) {
		
		// Assigned before super.onCreate so the value is already set while the base class's
		// onCreate runs; it is then used to decide whether to build this screen at all.
		activityNameInView = "contact_us";
		
		super.onCreate(savedInstanceState);
		
		// When this returns false the method stops here, so no layout is inflated and the submit
		// listener is never set.
		if(!Utils.isShowActivity(activityNameInView)) return;
		
		ActionBar actionBar = getCommonActionBar();
	  	 FrameLayout frame = (FrameLayout)findViewById(R.id.mt_content_frame);
	  	 // Inflated with no parent and then added to the content frame, so the form appears inside
	  	 // the shared drawer layout.
	  	 View view = getLayoutInflater().inflate(R.layout.contact_us, null, false);
	  	 frame.addView(view);
	  	 super.setmActionBarMenuRes(R.menu.empty_no_menu);
	  	 createActionBarCustomView(actionBar);
	  	 setSubmitButtonListener();
	} 
	 
	 
	 private void createActionBarCustomView(ActionBar actionBar){

		 actionBar.setDisplayUseLogoEnabled(false);
	    }
	 
	 @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    
		  super.onCreateOptionsMenu(menu);
	    return true;
	  }
	 
	 private void setSubmitButtonListener(){
		 
		 BootstrapButton submit_btn = (BootstrapButton)findViewById(R.id.contact_submit_bs);
		 
		 submit_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Read at click time, so each tap sends the current text; only an exactly empty
				// string is refused, so whitespace-only input is still sent.
				final String msg = ((EditText)findViewById(R.id.contact_msg_et)).getText().toString();
				  if(msg.equals("")){
		        	  Toast.makeText(currentContext,R.string.tst_enter_ur_msg, Toast.LENGTH_LONG).show();
		        	  return;
				  } 
				  
				  final ProgressDialog progressDialog = Utils.showProgressDialog(currentActivity,  "", R.string.pdlg_submit_request);
		          // The request runs on its own thread so the UI thread is not held while the call
		          // waits for a reply.
		          Thread sockThread = new Thread(new Runnable() {
				      
		               public void run() {
		            	   Bundle extra_parm_list = new Bundle();    
		          		  extra_parm_list.putString("note", msg );          		
		          		  extra_parm_list.putString("issue", "1");
		          		  JSONObject response = MTVolleySingleton.getInstance().submitBlockingJSONObjectRequest(currentContext, 
		          				  MTAppLiveSingleton.MT_BASE_URL+"/usr/support", 
		          				  Request.Priority.HIGH,"records_images_upload", false, extra_parm_list);
		          		 Log.d(TAG,"response is "+response);
		          		 // 1 = submitted, 0 = failed (retry), -1 = no network
		          		 Integer status = 0;
		          		 // A null reply counts as no network only when connectivity is also down;
		          		 // if the device reports a connection, status stays 0 and the user is
		          		 // asked to retry.
		          		 if(response==null){
		          			if(!(new ConnectivityModel(currentContext)).isConnected()){
		          				status = -1;
		          			}
		          		 }else {
		          			 try {
		 						// getString throws when "ok" is missing, which lands in the catch
		 						// and leaves status at 0; only the exact value "1" counts as
		 						// success.
		 						if(response.getString("ok").equals("1")){
		 							status = 1;
		 						}else{
		 	          				MTErrorHandler.reportError(TAG, "Unable to get ok response for extra_params="+extra_parm_list+" ; response="+response);	
		 	          			 }
		 					 } catch (Exception e) {
		 						MTErrorHandler.reportError(TAG, "Unable to parse response for extra_params="+extra_parm_list+" ; response="+response, e);
		 					 }
		          		 }
		          		 final Integer fstatus = status;
		          		  
	        		     runOnUiThread(new Runnable() {
	                           public void run() {
	                        	   
	                        	   if(fstatus.intValue()==1){
	                        		   Toast.makeText(currentContext,R.string.tst_contact_submitted_success, Toast.LENGTH_LONG).show();
	                        		   // The views are touched only if the activity is still
	                        		   // alive, since the reply may arrive after the user has left
	                        		   // the screen.
	                        		   if(currentActivity!=null && Utils.isActivityAlive(currentActivity)){
		                        	   
	                        			   ContactUsActivity.this.findViewById(R.id.contact_msg_et).setVisibility(View.GONE);
	                        			   ContactUsActivity.this.findViewById(R.id.login_awaiting_send_sms_button_container).setVisibility(View.GONE);
	                        			   ContactUsActivity.this.findViewById(R.id.contact_status_tv).setVisibility(View.VISIBLE);
	                        			   ((TextView)findViewById(R.id.contact_status_tv)).setText(R.string.contact_submitted);
	                        		   }
	                        		   
	                        	   }else if(fstatus.intValue()==0){
	                        		   Toast.makeText(currentContext,R.string.tst_contact_not_submited_retry, Toast.LENGTH_LONG).show();
	                        	   }else if(fstatus.intValue()==-1){
	                        		   Toast.makeText(currentContext,R.string.toast_no_net, Toast.LENGTH_LONG).show();
	                        	   }
	                        	   // Reached for every status, so the dialog closes whether the
	                        	   // submission succeeded, failed or had no network.
	                        	   if(progressDialog!=null && progressDialog.isShowing())
	                        		   progressDialog.dismiss();
	                        	   
	                           }
	                        });
		          	 
		          	  
		               }
		          });
		          sockThread.start();		    
				
				
			}
			
		});
		 
	 }

}
