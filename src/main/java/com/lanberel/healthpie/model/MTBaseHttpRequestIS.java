/*
 * Runs one blocking HTTP request described by an Intent's extras on a background job, sorts the
 * outcome into a status code and can broadcast the result. Callers pass extras through
 * enqueueWork: URL, optional post-parameter bundle, cache flag, return tag and broadcast action.
 * onHandleWork submits the request through the Volley singleton and checks the {ok, rsp} envelope.
 * It then packs rsp, the full response, the status and the tag into a Bundle. The protected fields
 * are reassigned on each call and keep the last call's values afterwards.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;

import org.json.JSONObject;

public class MTBaseHttpRequestIS extends JobIntentService {

    /**
     * These values match the "cookie" and "uuid" post keys that MTBinaryRequest adds to its
     * parameters.
     */
    public static final String PASSWORD_STRING = "cookie";
    public static final String USERNAME_STRING = "uuid";
    public static final String SHOULD_CACHE_STRING = "should_cache";

    //extra post parameters sent along with the request
    public static final String EXTRA_PARAM_STRING = "extra_param";
    public static final String RESPONSE_GET_UPDATE_FROM_SERVER = "gcm";

    public static final String URL_STRING = "url";
    public static final String BROADCAST_ACTION_STRING = "broadcast_action";
    public static final String RESPONSE_RSP_STRING = "response_rsp";  //only non null rsp element
    public static final String RESPONSE_STATUS_STRING = "response_status";  //1 - success, 0 - ok=0 response or unparsable response, -1 - no internet
    public static final String BROADCAST_RETURN_TAG_STRING = "return_tag";
    public static final String RESPONSE_FULL_STRING = "response_full";  //complete response from web

    protected Bundle responseBundle = null;
    protected Integer response_status;
    protected JSONObject rspJsonObj;
    protected final String TAG = "MTBASEHTTPREQUESTIS";
    protected JSONObject webResponseJsonObj;

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService needs a job id that is fixed per service class, so every enqueue for
        // this class shares this one.
        enqueueWork(context, MTBaseHttpRequestIS.class, 31, intent);
    }

    public MTBaseHttpRequestIS() {
        super();
    }

    public MTBaseHttpRequestIS(String name) {
        super();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The status starts as success and is lowered only on the failure paths below.
        response_status = 1;
        Context cntx = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        String url = intent.getStringExtra(URL_STRING);
        String broadcastActionStr = intent.getStringExtra(BROADCAST_ACTION_STRING);
        Bundle extraPostParamBundle = intent.getBundleExtra(EXTRA_PARAM_STRING);
        String returnTag = intent.getStringExtra(BROADCAST_RETURN_TAG_STRING);
        boolean shouldCache = intent.getBooleanExtra(SHOULD_CACHE_STRING, false);

        // The request blocks, which is acceptable here because onHandleWork runs on the
        // JobIntentService worker thread. The same "records_images_upload" tag is passed for every
        // URL.
        webResponseJsonObj = MTVolleySingleton.getInstance().submitBlockingJSONObjectRequest(cntx, url, Request.Priority.HIGH, "records_images_upload", shouldCache, extraPostParamBundle);
        // Login responses are kept out of the log; all other responses are logged in full.
        if (!url.contains("usr/login")) {
            Log.e(TAG, "response for " + url + " is " + webResponseJsonObj);
        }
        // rsp starts as an empty object, so the bundle always carries an rsp string, "{}" on any
        // failure.
        rspJsonObj = new JSONObject();
        // A null response becomes -1 when the device has no connection, otherwise 0.
        if (webResponseJsonObj == null) {
            ConnectivityModel connModel = new ConnectivityModel(cntx);
            if (!connModel.isConnected()) {
                response_status = -1;  //no internet connection
            } else {
                response_status = 0;
            }
        } else {
            try {
                //response should be of format {ok:1,rsp:{...}}
                if (webResponseJsonObj.getString("ok").equals("1")) {
                    rspJsonObj = webResponseJsonObj.getJSONObject("rsp");
                    response_status = 1;  //everything is good
                } else {
                    response_status = 0;
                    MTErrorHandler.reportError("MTBASEHTTPREQUESTIS", "Got Ok=0 response for url=" + url + " response=" + webResponseJsonObj + "; extra_params=" + extraPostParamBundle);
                }
                // This runs for both ok=1 and ok≠1 responses. It is skipped only when reading "ok"
                // or "rsp" throws.
                Utils.checkForGcmUpdateInWebResponse(webResponseJsonObj);
            } catch (Exception e) {
                response_status = 0;
                e.printStackTrace();
                MTErrorHandler.reportError("MTBASEHTTPREQUESTIS", "unable to parse Ok/rsp/uid response in web meta save request for url=" + url + " response=" + webResponseJsonObj + "; extra_params=" + extraPostParamBundle, e);
            }
        }

        responseBundle = new Bundle();
        responseBundle.putString(RESPONSE_RSP_STRING, rspJsonObj.toString());

        // RESPONSE_FULL_STRING is present only when a response arrived, so receivers must allow
        // the key to be absent.
        if (webResponseJsonObj != null) {
            responseBundle.putString(RESPONSE_FULL_STRING, webResponseJsonObj.toString());
        }
        responseBundle.putInt(RESPONSE_STATUS_STRING, response_status);
        if (returnTag != null && !returnTag.equals("")) {
            responseBundle.putString(BROADCAST_RETURN_TAG_STRING, returnTag);
        }
        // With no broadcast action the result is left only in this instance's fields.
        if (broadcastActionStr != null && !broadcastActionStr.equals("")) {
            new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState(broadcastActionStr, response_status, responseBundle);
        }

    }
}
