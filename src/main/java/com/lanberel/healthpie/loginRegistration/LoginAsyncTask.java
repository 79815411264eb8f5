/*
 * Runs a single blocking JSON request off the main thread and turns the reply into a Bundle
 * holding a status code and the reply's "rsp" object as a string. onPostExecute passes that Bundle
 * to the FragmentCallback. setInputs must be called before execute, since doInBackground reads the
 * context and URL it stores.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTVolleySingleton;

import org.json.JSONObject;

public class LoginAsyncTask extends AsyncTask<Bundle,Void,Bundle>{
    public static final String RESPONSE_CODE_STRING = "response_code";
    public static final String VERIFIED_STRING = "verified";
    public static final String USERNAME_STRING = "username";
    public static final String PASSWORD_STRING = "password";
    public static final String RESPONSE_RSP_STRING = "response_rsp";
    public static final String RESPONSE_STATUS = "status";

    private final String TAG="MTLOGINASYNCTASK";
    private String mUrl;
    private Context currentContext;
    private Activity baseActivity;
    private FragmentCallback fragmentCallback = null;
    public interface FragmentCallback{
        public void onTaskDone(Bundle inputBundle);
    }
    /**
     * This must be called before execute; without it doInBackground would run with a null context
     * and URL.
     */
    public void setInputs(Context c,Activity a,FragmentCallback fragmentCallback,String url){
        this.currentContext=c;
        this.baseActivity=a;
        this.fragmentCallback=fragmentCallback;
        this.mUrl=url;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Bundle doInBackground(Bundle... inputBundleCollection) {

        Bundle inputBundle = inputBundleCollection[0];
        int status = 0;  //0 = fail, 1 = success, -1 = no internet connection
        Bundle extraParams = new Bundle(); //any extra params can go here
        // The call blocks this worker thread until the request completes, which is why it runs in
        // doInBackground.
        JSONObject response = MTVolleySingleton.getInstance().submitBlockingJSONObjectRequest(currentContext,mUrl, Request.Priority.HIGH, "records_images_upload",false,extraParams);
        Log.e(TAG,"response is "+response);
        JSONObject rspJSONObject = new JSONObject();
        // A null response is treated as a network-level failure. Status becomes -1 if
        // ConnectivityModel reports no connection, otherwise 0.
        if(response==null){
            if(!new ConnectivityModel(currentContext).isConnected())
                status=-1;
            else
                status=0;
        }else{
            try {
                // "rsp" is read before "ok", so a reply without "rsp" throws and leaves the status
                // at 0, even when ok is "1".
                rspJSONObject = response.getJSONObject("rsp");

                // Any "ok" value other than "1" keeps the status at 0 and is reported as an error.
                if(response.getString("ok").equals("1"))
                    status=1;
                else{
                    MTErrorHandler.reportError(TAG, "Got Ok=0 response="+response+"; extra_params="+extraParams);
                }


            }  catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "unable to parse Ok/rsp/uid response in web meta save request. response="+response+"; extra_params="+extraParams,e);
            }
        }

        Bundle output = new Bundle();
        output.putInt(RESPONSE_STATUS,status);
        // On any failure rspJSONObject is still the empty object, so the caller receives "{}"
        // under RESPONSE_RSP_STRING.
        output.putString(RESPONSE_RSP_STRING,rspJSONObject.toString());

        return output;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        //in case we want to display progress
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        // When no activity was supplied, the result is dropped and the callback never runs.
        if(baseActivity == null)
            return;
        if(fragmentCallback != null)
            fragmentCallback.onTaskDone(bundle);



    }
}
