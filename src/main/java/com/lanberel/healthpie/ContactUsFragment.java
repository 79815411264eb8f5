/*
 * Hosts the support-message form as a fragment. onCreateView inflates the contact layout, wires
 * the submit button and records a fragment-enter event before returning the view. A click posts
 * the non-empty message on a background thread and reduces the reply to 1 (sent), 0 (retry) or -1
 * (no network). The host activity's UI thread then shows the matching toast, hides the form on
 * success and dismisses the progress dialog. All view lookups go through the stored contentWindow.
 */
package com.lanberel.healthpie;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTVolleySingleton;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

public class ContactUsFragment extends MTBaseFragment {
	private View contentWindow;
	private final String TAG = "MTCONTACTFRAGMENT";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must be assigned before setSubmitButtonListener, which finds the button inside
		// contentWindow; attachToRoot is false because the view is handed back through the return
		// value instead.
		contentWindow = inflater.inflate(R.layout.contact_us, container, false);
	  	 setSubmitButtonListener();
	  	 Utils.setGATrackerOnFragEnter(baseActivity, "about_contact_frag");
	  	return contentWindow;
	} 
	 
	 private void setSubmitButtonListener(){
		 
		 BootstrapButton submit_btn = (BootstrapButton)contentWindow.findViewById(R.id.contact_submit_bs);
		 
		 submit_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The text is read when the button is tapped, and only an exactly empty string is
				// rejected with a toast.
				final String msg = ((EditText)contentWindow.findViewById(R.id.contact_msg_et)).getText().toString();
				  if(msg.equals("")){
		        	  Toast.makeText(currentContext,R.string.tst_enter_ur_msg, Toast.LENGTH_LONG).show();
		        	  return;
				  } 
				  
				  final ProgressDialog progressDialog = Utils.showProgressDialog(baseActivity,  "", R.string.pdlg_submit_request);
		          // The request runs off the UI thread so the screen stays responsive while it
		          // waits for the reply.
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
		          		 // Example: a null reply while the device still reports a connection
		          		 // leaves status at 0 and gives the retry toast; with no connection,
		          		 // status becomes -1.
		          		 if(response==null){
		          			if(!(new ConnectivityModel(currentContext)).isConnected()){
		          				status = -1;
		          			}
		          		 }else {
		          			 try {
		 						// A reply without "ok" makes getString throw, which is caught
		 						// below and leaves status at 0.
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
		          		  
	        		     // Posted through baseActivity because the toast and view changes must run
	        		     // on the UI thread, and the fragment has no runOnUiThread of its own.
	        		     baseActivity.runOnUiThread(new Runnable() {
	                           public void run() {
	                        	   
	                        	   if(fstatus.intValue()==1){
	                        		   Toast.makeText(currentContext,R.string.tst_contact_submitted_success, Toast.LENGTH_LONG).show();
	                        		   // The form is hidden only if the host activity is still
	                        		   // alive when the reply arrives.
	                        		   if(baseActivity!=null && Utils.isActivityAlive(baseActivity)){
		                        	   
	                        			   contentWindow.findViewById(R.id.contact_msg_et).setVisibility(View.GONE);
	                        			   contentWindow.findViewById(R.id.login_awaiting_send_sms_button_container).setVisibility(View.GONE);
	                        			   contentWindow.findViewById(R.id.contact_status_tv).setVisibility(View.VISIBLE);
	                        			   ((TextView)contentWindow.findViewById(R.id.contact_status_tv)).setText(R.string.contact_submitted);
	                        		   }
	                        		   
	                        	   }else if(fstatus.intValue()==0){
	                        		   Toast.makeText(currentContext,R.string.tst_contact_not_submited_retry, Toast.LENGTH_LONG).show();
	                        	   }else if(fstatus.intValue()==-1){
	                        		   Toast.makeText(currentContext,R.string.toast_no_net, Toast.LENGTH_LONG).show();
	                        	   }
	                        	   // Runs for all three statuses, so the dialog never stays open
	                        	   // after a reply.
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
