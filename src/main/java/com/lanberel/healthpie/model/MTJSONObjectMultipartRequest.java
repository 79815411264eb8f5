/*
 * A Volley POST request that uploads one file as a multipart form, together with session fields
 * and optional extra text fields, and parses the reply as JSON. The constructor fills and builds
 * the whole multipart entity once. getBodyContentType and getBody then serve that prebuilt entity,
 * and parseNetworkResponse turns the reply into a JSONObject that deliverResponse hands to the
 * listener. Session values are read when the request is constructed, not when it is sent.
 */
package com.lanberel.healthpie.model;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MTJSONObjectMultipartRequest extends Request<JSONObject> {

    /**
     * This builder is filled only during construction. httpentity is its built result and the
     * single source of both the body bytes and their content type.
     */
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();

    HttpEntity httpentity;
    /**
     * The constructor's fileElementName replaces this value.
     */
    private String FILE_PART_NAME = "uFile"; //uFile is the default file param for getting file at the server
    private final Response.Listener<JSONObject> mListener;

    private final File mFilePart;

    private final Map<String, String> extraParams;

    private Priority priority = Priority.NORMAL; // default to normal priority

    private long fileLength = 0;
    public MTJSONObjectMultipartRequest(String url, File file, Map<String, String> params,
                                      String fileElementName, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // The mode and all parts must be set on the builder before build(), because httpentity
        // does not change afterwards. A null file throws NullPointerException at file.length().
        super(Method.POST, url, errorListener);
        mListener = listener;
        mFilePart = file;
        fileLength = file.length();
        extraParams = params;
        FILE_PART_NAME = fileElementName;
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        buildMultipartEntity();
        httpentity = entity.build();
    }

    private void buildMultipartEntity() {

        // The file is always labelled image/jpeg, whatever its contents, and is sent under its
        // local file name.
        entity.addPart(FILE_PART_NAME, new FileBody(mFilePart, ContentType.create("image/jpeg"), mFilePart.getName()));

        entity.addTextBody("uuid", MTAppLiveSingleton.getMTUsername(), ContentType.TEXT_PLAIN);

        entity.addTextBody("cookie", MTAppLiveSingleton.getMTUserPassword());

        entity.addTextBody("tid", MTAppLiveSingleton.getTid());

        String deviceId = MTSettings.getRandomDeviceId();
        // device_id is added only when a non-empty random id exists and the user is not yet
        // registered on this phone.
        if ((deviceId != null) && !deviceId.equals("") && !MTSettings.isUserAlreadyRegisteredOnThisPhone())
           entity.addTextBody("device_id",deviceId);


        // Extra params are added after the fixed fields. A key equal to a fixed field adds a
        // second part with that name rather than replacing the first.
        if (extraParams != null) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                entity.addTextBody(entry.getKey(), entry.getValue());
            }
        }

    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public String getBodyContentType() {
        // A multipart content type carries the boundary string, so it must come from the same
        // built entity that writes the body.
        return httpentity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Writes the whole entity, file included, into memory on each call. On IOException,
        // whatever was written before the failure is returned.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            httpentity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The reply is decoded with the charset from the response headers. A bad charset or
            // malformed JSON becomes a ParseError for the error listener.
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
        mListener.onResponse(response);
    }
}
