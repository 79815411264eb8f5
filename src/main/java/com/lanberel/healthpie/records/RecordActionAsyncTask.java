package com.lanberel.healthpie.records;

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

/**
 * Sends one record action to actionUrl in the background and passes back a status of 1, 0 or -1,
 * together with the rsp JSON, to the callback.
 */
public class RecordActionAsyncTask extends AsyncTask<Bundle, Void, Bundle> {

    private Context currentContext;
    private Activity baseActivity;
    private RecordActionDialogCallback recordActionDialogCallback;
    private String actionUrl;

    private final String TAG = "MTRECORDACTIONASYNCTASK";

    // constructor
    public RecordActionAsyncTask() {

    }

    /**
     * Must be called before execute; without a callback, onPostExecute throws.
     */
    public void setInputs(Context cc, Activity ba, RecordActionDialogCallback recordActionDialogCallback,
                          String actionUrl) {
        this.currentContext = cc;
        this.baseActivity = ba;
        this.recordActionDialogCallback = recordActionDialogCallback;
        this.actionUrl = actionUrl;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        // Only the first bundle is used; any others are ignored.
        Bundle extra_params = params[0];

        MTVolleySingleton volleySingleton = MTVolleySingleton.getInstance();

        // build the singleton proxy and return response
        // pass extra params, and by default add uid anyway in singleton
        JSONObject rsp
                = volleySingleton.submitBlockingJSONObjectRequest(currentContext,
                actionUrl, Request.Priority.HIGH,
                "records_images_upload",
                false, extra_params);

        Log.e("MTRECORDACTIONASYNCTASK", "response is " + rsp);

        // default to failure unless we say otherwise
        int status = 0;
        JSONObject response_rsp = null;
        if (rsp == null) {
        /*
        * status 1 means success
        * status 0 means total failure
        * status -1 if network error happened
        * */
            ConnectivityModel connectivityModel = new ConnectivityModel(currentContext);
            // A null response is split into no network (-1) and a server or other failure (0), so
            // callers can show the right message.
            if (!connectivityModel.isConnected())
                status = -1;
            else {
                status = 0;
            }
        }
        else {

            try{
                // Read before the ok check, so a reply without rsp is treated as a parse error and
                // the status stays 0.
                response_rsp = rsp.getJSONObject("rsp");

                if (rsp.getString("ok").equals("1")) {
                    status = 1;
                }
                else {
                    MTErrorHandler.reportError(TAG,
                            "Got Ok=0 response=" + rsp + "; extra_params=" + extra_params);
                }
            }
            catch(Exception expHandle_om) {
                expHandle_om.printStackTrace();
                MTErrorHandler.reportError(TAG,
                        "unable to parse Ok/rsp/uid response in " +
                                "web meta save request. response=" + rsp
                                + "; extra_params=" + extra_params,
                        expHandle_om);
            }
        }

        // return correct bundle
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("status", status);
        if (response_rsp == null) {
            // An empty string stands for no rsp object, so callers should check status before
            // parsing this.
            resultBundle.putString("rspJsonResponse", "");
        } else {
            resultBundle.putString("rspJsonResponse", response_rsp.toString());
        }

        return resultBundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // when getting the response back
        // we should return the execution control to the callback

        // get status
        Integer status = result.getInt("status", 0);

        // check if we are still in a proper activity
        if (baseActivity == null) {
            // Without an activity the result is dropped quietly and the callback is never called.
            return;
        }

        // else call callback
        recordActionDialogCallback.onTaskDone(status, result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    public interface RecordActionDialogCallback {
        // parnets of this dialog can use this method as callback
        // parent can decide on governing the extra buttons of if dialog is dismissed and so on.
        void onTaskDone(int status, Bundle rsp);
    }

}
