/*
 * Sends whatever request the caller put on the intent through the inherited HTTP handling, then
 * clears the matching action queue entry once response_status is 1. The caller names that entry
 * with the action_name and action_on_id extras.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UpdateServerAndClearActionIS extends MTBaseHttpRequestIS {

    protected final String TAG = "UpdateHttpRequstCAQIS";
    public static final String ACTION_ON_ID_STRING = "action_on_id";
    public static final String ACTION_NAME_STRING = "action_name";

    public UpdateServerAndClearActionIS() {
        super(UpdateServerAndClearActionIS.class.getSimpleName());
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateServerAndClearActionIS.class, 12, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        super.onHandleWork(intent);

        String action_on_id = intent.getStringExtra(ACTION_ON_ID_STRING);
        String action_name = intent.getStringExtra(ACTION_NAME_STRING);

        if (responseBundle == null) responseBundle = new Bundle();

        if (responseBundle.size() > 0) {
            if(response_status == 1) {
                MTAppLiveSingleton.ActionQueue.removeActionFromQueue(action_name, action_on_id);
            }
            // For sw_internal_errors the local error logs are cleared whenever a non-empty
            // response bundle came back, even when response_status is not 1.
            if(action_name.equals("sw_internal_errors")){
                SWErrorLogDbProxy.clearAllSWErrorLogs();
            }
        }
    }

}
