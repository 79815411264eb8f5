package com.lanberel.healthpie.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Volley request that returns the raw response body bytes and sends the caller's extra params plus
 * the session fields as POST params.
 */
public class MTBinaryRequest extends Request<byte[]> {

    private Priority priority = Priority.NORMAL;
    private final Response.Listener<byte[]> mListener;
    /**
     * Defaults to an empty bundle, so getParams works when setExtraPostParams is never called.
     */
    private Bundle extraPostParamBundle = new Bundle();
    private Context currentContext;
    private final String TAG = "MTBINARYREQUEST";

    public void setExtraPostParams(Bundle extraPostParamBundle) {
        this.extraPostParamBundle = extraPostParamBundle;
    }

    /**
     * Creates a new request with the given method (one of the values from {@link Method}),
     * URL, and custom listeners.
     *
     * @param method        the HTTP method to use
     * @param url           URL to fetch the binary at
     * @param listener      Listener to receive the binary response
     * @param errorListener Error listener, or null to ignore errors
     */
    public MTBinaryRequest(int method, String url, Response.Listener<byte[]> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    /**
     * Order matters: session fields are put after the extra params, so an extra param named uuid,
     * cookie or tid is overwritten.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        Set<String> extraKeys = extraPostParamBundle.keySet();
        for (String key : extraKeys) {
            // Only string values are read; a non-string bundle value is put as null.
            params.put(key, extraPostParamBundle.getString(key));
        }

        // Logged before the session fields are added, so the cookie value stays out of this log
        // line.
        Log.v(TAG, "setting post params " + params);

        String username = MTAppLiveSingleton.getMTUsername();
        String access_token = MTAppLiveSingleton.getMTUserPassword();
        String tid = MTAppLiveSingleton.getTid();
        params.put("uuid", username);
        params.put("cookie", access_token);
        params.put("tid", tid);
        String device_id = MTSettings.getRandomDeviceId();
        // The device id is only sent while the user is not yet registered on this phone.
        if (device_id != null && !device_id.equals("") && !MTSettings.isUserAlreadyRegisteredOnThisPhone()) {
            params.put("device_id", device_id);
        }

        return params;
    }

    /**
     * Creates a new GET request.
     *
     * @param url           URL to fetch the binary at
     * @param listener      Listener to receive the binary response
     * @param errorListener Error listener, or null to ignore errors
     */
    public MTBinaryRequest(String url, Response.Listener<byte[]> listener,
                           Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body goes through unchanged, and the cache entry comes from the response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

}
