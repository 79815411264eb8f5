/*
 * A Volley POST request that sends form-encoded parameters and parses the JSON reply. Callers may
 * pass extra parameters as a Bundle before the request is queued. getParams merges them with the
 * session fields when Volley builds the body, and deliverResponse passes the parsed JSONObject to
 * the listener. Priority is stored per request and reported to the queue through getPriority.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MTJSONObjectRequest extends Request<JSONObject> {

    private final String TAG="MTJSONOBJECTREQUEST";

    private Priority priority = Priority.NORMAL; // default to normal priority

    private Response.Listener<JSONObject> listener;
    /**
     * Starts as an empty Bundle so that getParams works when setExtraPostParams is never called.
     * Passing null to it makes getParams throw.
     */
    private Bundle extraPostParamBundle = new Bundle();
    private Context currentContext;

    public MTJSONObjectRequest(String url, Context c,  Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {

        super(Method.POST, url, errorListener);
        currentContext = c;
        this.listener = listener;

    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    public void setExtraPostParams(Bundle params)
    {
        extraPostParamBundle = params;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {

        Map<String, String> postParams = new HashMap<String, String>();
        // A bundle value that is not a String comes back from getString as null.
        for (String bundleKey : extraPostParamBundle.keySet())
        {
            postParams.put(bundleKey,extraPostParamBundle.getString(bundleKey));
        }
        // The fixed fields are put after the bundle entries, so a bundle key named uuid, cookie or
        // tid is overwritten here.
        postParams.put("uuid", MTAppLiveSingleton.getMTUsername());
        postParams.put("cookie", MTAppLiveSingleton.getMTUserPassword());

        postParams.put("tid", MTAppLiveSingleton.getTid());


        Log.v(TAG,"setting post params " + postParams.keySet());

        String deviceId = MTSettings.getRandomDeviceId();
        // device_id is added only when a non-empty random id exists and the user is not yet
        // registered on this phone.
        if ((deviceId != null) && !deviceId.equals("") && !MTSettings.isUserAlreadyRegisteredOnThisPhone())
            postParams.put("device_id",deviceId);


        return postParams;
    };

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers = new HashMap<String, String>();
        // Only Content-Type is set, matching the form encoding of the body built from getParams.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Log.v(TAG,"setting header params " + headers);

        return headers;
    };



    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Any charset or JSON failure becomes a ParseError that goes to the error listener
            // instead of the listener.
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
