/*
 * Background work that reads the value stored under "response_value" in a successful server JSON
 * reply and saves it to shared preferences under the key given in the intent. The request itself
 * runs in the parent class's onHandleWork. This class then reads the inherited response bundle and
 * status it leaves behind.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class MTSaveToSharedPreferencesIS extends MTBaseHttpRequestIS {
    protected final String TAG;
    public MTSaveToSharedPreferencesIS() { super("MTSaveToSharedPreferencesIS");
            TAG = "MTSAVETOPREFSIS";
    }

    public static void enqueueWork(Context context, Intent intent) {
        // Work is queued under this class with job id 1, so it runs as this service.
        enqueueWork(context, MTSaveToSharedPreferencesIS.class, 1, intent);
    }

    /**
     * Intent extra naming the preference key; RESPONSE_VALUE_STRING is the JSON field whose value
     * gets saved.
     */
    public static final String SETTINGS_KEY_STRING = "settings_key";
    public static final String RESPONSE_VALUE_STRING = "response_value";

    @Override
    protected void onHandleWork(Intent intent) {
        super.onHandleWork(intent);
        String settings_key_str = intent.getStringExtra(SETTINGS_KEY_STRING);
        // A missing bundle becomes an empty one, so the size check below treats it as no response.
        if(responseBundle == null){
            responseBundle = new Bundle();
        }
        // Only status 1 with a non-empty bundle saves anything; any other outcome leaves the
        // preference untouched.
        if(responseBundle!= null && responseBundle.size() > 0 && response_status == 1){
            //If server returns and status is success
            String rspJsonString = responseBundle.getString("response_rsp", null);
            try {
                JSONObject rspJson = new JSONObject(rspJsonString);

                // getString throws when the field is absent. The catch below reports it, and
                // nothing is saved.
                String response_value = rspJson.getString(RESPONSE_VALUE_STRING);
                MTKeyValuePreferences.mTSaveSharedPreferenceString(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, settings_key_str, response_value);
            }catch(Exception e){
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Unable to parse rspJsonString=" + rspJsonString, e);
            }
        }
    }
}
