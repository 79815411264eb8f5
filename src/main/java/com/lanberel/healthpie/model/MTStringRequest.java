/*
 * Volley POST request with a string response that sends form-encoded parameters: the caller's
 * extra values plus the logged-in user's credentials and, on a phone the user is not yet
 * registered on, the device id. Its priority defaults to NORMAL and can be changed with
 * setPriority.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MTStringRequest extends StringRequest {

    private Context currentContext;
    private final String TAG = "MTSTRINGREQUEST";
    private Request.Priority priority = Request.Priority.NORMAL;
    /**
     * Starts empty so getParams works without setExtraPostParams; a bundle set later replaces it,
     * and because values are read with getString, non-string entries come through as null.
     */
    private Bundle extraPostParamBundle = new Bundle();

    public MTStringRequest(String url, Context currentContext, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.currentContext = currentContext;
    }

    @Override
    public Request.Priority getPriority() {
        return this.priority;
    }

    public void setExtraPostParams(Bundle extraPostParamBundle) {
        this.extraPostParamBundle = extraPostParamBundle;
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Bundle values go in first and the uuid, cookie and tid keys after, so those three always
        // override a same-named extra value.
        Map<String, String> params = new HashMap<>();
        for (String key : extraPostParamBundle.keySet()) {
            params.put(key, extraPostParamBundle.getString(key));
        }
        Log.v(TAG, "setting post params " + params);

        params.put("uuid", MTAppLiveSingleton.getMTUsername());
        params.put("cookie", MTAppLiveSingleton.getMTUserPassword());
        params.put("tid", MTAppLiveSingleton.getTid());

        // add the random device id
        String randomDeviceId = MTSettings.getRandomDeviceId();
        // device_id is sent only when a non-empty random id exists and the user is not yet
        // registered on this phone.
        if (randomDeviceId!= null && !randomDeviceId.equals("")) {
            if (!MTSettings.isUserAlreadyRegisteredOnThisPhone()) {
                params.put("device_id", randomDeviceId);
            }
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // This Content-Type matches the form encoding of the parameters from getParams.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Log.v(TAG, "setting header params " + headers);
        return headers;
    }

}
