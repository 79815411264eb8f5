/*
 * Background job that sends a selfie record to the server's /emr/uemr endpoint through the base
 * HTTP service, saves the returned record when the response is non-empty with status 1, and always
 * broadcasts the outcome locally. onHandleWork must set the url extra before calling the base
 * handler, which fills responseBundle, response_status and webResponseJsonObj.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AddSelfieRecordIS extends MTBaseHttpRequestIS {
    protected static final String TAG = "MTADDCUSTOMRECORDIS";
    public static final String SAVED_STRING = "saved";
    public static final String RECORD_ID_STRING = "record_id";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AddSelfieRecordIS.class, 34, intent);
    }

    public AddSelfieRecordIS() {
        super("AddCustomRecordIS");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL+"/emr/uemr");
        super.onHandleWork(intent); //send http request

        if(responseBundle == null)responseBundle = new Bundle();
        Long record_id  = null;
        if(responseBundle.size() > 0 && response_status == 1) {
            record_id = MTSchedules.saveAddSelfieRecordWebJsonResponse(webResponseJsonObj);
        }

        Bundle sendBundle = new Bundle();
        // Only a positive id counts as saved; a null or 0 id sends saved=false with no record_id
        // extra.
        if(record_id != null && record_id > 0) {
            sendBundle.putBoolean(SAVED_STRING, true);
            sendBundle.putLong(RECORD_ID_STRING,record_id);
        }else{
            sendBundle.putBoolean(SAVED_STRING,false);
        }
        MTLocalBroadcast localBroadcast = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
        localBroadcast.broadcastIntentWithState("com.lanberel.healthpie.broadcast.recordaddcustom", response_status, sendBundle);

    }
}
