package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Fetches wellness schedules through the base HTTP request service; the response is only checked
 * to parse as JSON.
 */
public class GetWellnessSchedulesIS extends MTBaseHttpRequestIS {
	protected final String	TAG					= "MTGETWELLNESSSCHIS";
	
	public static final String	DOB_STRING	= "dob";
	public static final String	UID_STRING	= "uid";

	public GetWellnessSchedulesIS() {
		super("GetWellnessSchedulesIS");
	}

	public static void enqueueWork(Context context, Intent work) {
		// This enqueues this class with job id 4.
		enqueueWork(context, GetWellnessSchedulesIS.class, 4, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String url = MTAppLiveSingleton.MT_BASE_URL + "/emr/wellness";
		Bundle extra_param = new Bundle();
		
		intent.putExtra("url", url);
		intent.putExtra("extra_param", extra_param);
		super.onHandleWork(intent);
		// now do any response business in this new IS

		if (responseBundle == null) {
			// in case of error
			responseBundle = new Bundle();
		}

		// The response is read only when the base request gave a non-empty bundle and a status of
		// 1.
		if (responseBundle.size() > 0 && response_status.intValue() == 1) {
			String response_rsp = responseBundle.getString("response_rsp", null);
			// only check that the response parses as JSON
			JSONObject rspJSON = null;
			try {
				rspJSON = new JSONObject(response_rsp);				
			} catch (Exception e) {
				MTErrorHandler.reportError(TAG, "Error reading tid. resp=" + response_rsp);
			}
		}
	}

}
