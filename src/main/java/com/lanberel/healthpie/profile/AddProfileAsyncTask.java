/*
 * Runs the add-profile request off the main thread. onPreExecute shows a progress dialog,
 * doInBackground posts the first input bundle to the server's add-profile endpoint and blocks for
 * the JSON reply, and onPostExecute dismisses the dialog and passes a status code and uid to the
 * callback. setInputs must be called before execute, because the dialog and callback come from the
 * fields it sets.
 */
package com.lanberel.healthpie.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTVolleySingleton;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

public class AddProfileAsyncTask extends AsyncTask<Bundle, Void, Bundle> {
	private final String TAG = "MTADDPROFILEASYNCTASK";
	private Context currentContext = null;
	private Activity baseActivity = null;
	private ProgressDialog progressDialog;
	private AddProfileFragmentCallback profileFragmentCallback = null;

	public interface AddProfileFragmentCallback {
		public void onTaskDone(int result, String uid);
	}

	public void setInputs(Context curContext, Activity activityObj,
			AddProfileFragmentCallback callback) {
		currentContext = curContext;
		baseActivity = activityObj;
		profileFragmentCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = Utils.showProgressDialog(baseActivity, null,
				"Creating new user...");
	}

	@Override
	protected Bundle doInBackground(Bundle... inputs) {
		int result = 0;
		// inputs[0] holds the fields sent to the server; inputs[1] is the profile metadata stored
		// with MTProfiles.addProfile once the server accepts.
		Bundle extra_params = inputs[0];
		String uid = "";
		MTVolleySingleton mtVolleySingleton = MTVolleySingleton.getInstance();
		mtVolleySingleton.getRequestQueue();
		String getURLString = MTAppLiveSingleton.MT_BASE_URL + "/usr/aprof";
		JSONObject json_response = mtVolleySingleton
				.submitBlockingJSONObjectRequest(currentContext, getURLString,
						Request.Priority.HIGH, "records_images_upload", false,
						extra_params);
		Log.e(TAG, "response is " + json_response);

		if (json_response == null) {
			// check if network is connected
			ConnectivityModel connModel = new ConnectivityModel(currentContext);
			// Connectivity is only checked when there is no reply, to tell an offline device apart
			// from a server failure.
			if (!connModel.isConnected()) {
				result = -1;
			}
		} else {
			try {
				JSONObject rsp_json = json_response.getJSONObject("rsp");
				// The uid is read from rsp before ok is checked, so it is returned even when ok is
				// not "1".
				uid = rsp_json.getString("uid");
				if (json_response.getString("ok").equals("1")) {
					MTProfiles.addProfile(uid, inputs[1]);
					result = 1;
				} else {
					MTErrorHandler.reportError(TAG,
							"Got Ok=0 response=" + json_response
									+ "; extra_params=" + extra_params);
				}
			} catch (Exception e) {
				e.printStackTrace();
				MTErrorHandler.reportError(TAG,
						"unable to parse Ok/rsp/uid response in web meta save request. response="
								+ json_response + "; extra_params="
								+ extra_params, e);
			}

		}
		Bundle outBundle = new Bundle();
		// Status 1 means saved, -1 no reply while offline, and 0 any other failure: no reply while
		// online, ok not "1", or a parse error.
		outBundle.putInt("status", result);
		outBundle.putString("uid", uid);
		return outBundle;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		
	}

	@Override
	protected void onPostExecute(Bundle result) {
		
		Integer result_int = result.getInt("status", 0);
		String uid= result.getString("uid", "");
		// Without an activity the dialog is left as is and the callback is not called.
		if (baseActivity == null) {
			return;
		}

		progressDialog.dismiss();
		profileFragmentCallback.onTaskDone(result_int, uid);
	}

}
