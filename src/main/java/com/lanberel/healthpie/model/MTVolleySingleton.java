/*
 * Keeps one shared Volley request queue and image loader, both built on the application context
 * held by MTAppLiveSingleton, and offers helpers that configure and submit string, JSON, multipart
 * and binary requests to that queue. The non-blocking helpers pass responses to the caller's
 * listeners. The blocking ones use a RequestFuture as both listeners and wait on it, returning
 * null on interruption, error or timeout. Volley delivers results on the main thread by default,
 * so the blocking helpers are meant for background threads; called on the main thread, they would
 * wait out their full timeout.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class MTVolleySingleton {
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * build only one instance.
     */
    private static MTVolleySingleton mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * This value is copied once, when the class is initialized, and is not read again, so
     * MTAPPLICATION_CONTEXT must already be set before this class is first touched.
     */
    private static Context appContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;

    private MTVolleySingleton() {
        // Queue creation is routed through getRequestQueue so it happens in one place, and the
        // image loader built next shares the same queue.
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new LruBitmapCache(appContext));
    }

    public static synchronized MTVolleySingleton getInstance() {
        if (mInstance == null) {
            mInstance = new MTVolleySingleton();
        }
        return mInstance;
    }

    /**
     * The constructor already calls this, so on the singleton it always returns the existing
     * queue; the null check only matters for the first call.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Priority, cache flag and tag are set before the request is queued, because Volley reads them
     * once the request is dispatched; the tag also lets callers cancel matching requests with
     * RequestQueue.cancelAll. A null shouldCache throws on unboxing.
     */
    public void submitNonBlockingStringRequest(Context context, String url, Request.Priority priority, String tag, Boolean shouldCache, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        MTStringRequest request = new MTStringRequest(url, context, listener, errorListener);
        request.setPriority(priority);
        request.setShouldCache(shouldCache);
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public String submitBlockingStringRequest(Context context, String url, Request.Priority priority, String tag, Boolean shouldCache) {
        RequestFuture<String> future = RequestFuture.newFuture();
        MTStringRequest request = new MTStringRequest(url, context, future, future);
        request.setTag(tag);
        request.setPriority(priority);
        request.setShouldCache(shouldCache);
        // One attempt with no retries (0 retries, backoff multiplier 1), so the socket timeout and
        // the wait below use the same constant.
        request.setRetryPolicy(new DefaultRetryPolicy(MTConstants.MT_VOLLEY_REQUEST_TIMEOUT, 0, 1));
        mRequestQueue.add(request);
        try {
            // Waits until the future's listener fires or the timeout passes; a Volley error
            // response reaches this line as an ExecutionException.
            return future.get(MTConstants.MT_VOLLEY_REQUEST_TIMEOUT, MTConstants.MT_VOLLEY_REQUEST_TIMEOUT_UNIT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // All three failures end here, so a caller sees null and cannot tell a timeout from a
        // server error or an interruption.
        return null;
    }

    /**
     * Returns the queued request so the caller can cancel it later; the Bundle is handed to the
     * request as extra POST parameters.
     */
    public MTJSONObjectRequest submitNonBlockingJSONObjectRequest(Context context, String url, Request.Priority priority, String tag, Boolean shouldCache, Bundle posting_params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        MTJSONObjectRequest request = new MTJSONObjectRequest(url, context, listener, errorListener);
        request.setPriority(priority);
        request.setShouldCache(shouldCache);
        request.setTag(tag);
        request.setExtraPostParams(posting_params);
        mRequestQueue.add(request);
        return request;
    }

    public JSONObject submitBlockingJSONObjectRequest(Context context, String url, Request.Priority priority, String tag, Boolean shouldCache, Bundle posting_params) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        MTJSONObjectRequest request = new MTJSONObjectRequest(url, context, future, future);
        request.setTag(tag);
        request.setPriority(priority);
        request.setShouldCache(shouldCache);
        request.setExtraPostParams(posting_params);
        request.setRetryPolicy(new DefaultRetryPolicy(MTConstants.MT_VOLLEY_REQUEST_TIMEOUT, 0, 1));
        mRequestQueue.add(request);
        try {
            return future.get(MTConstants.MT_VOLLEY_REQUEST_TIMEOUT, MTConstants.MT_VOLLEY_REQUEST_TIMEOUT_UNIT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    public MTJSONObjectMultipartRequest submitNonBlockingJSONObjectMultiPartRequest(String url, File file, Map<String, String> addlparams, String file_param_name, Request.Priority priority, String tag, Boolean shouldCache, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        MTJSONObjectMultipartRequest request = new MTJSONObjectMultipartRequest(url, file, addlparams, file_param_name, listener, errorListener);
        request.setPriority(priority);
        request.setShouldCache(shouldCache);
        request.setTag(tag);
        mRequestQueue.add(request);
        return request;
    }

    /**
     * Uploads use the separate upload timeout for both the socket and the wait, but they still
     * share the general timeout unit.
     */
    public JSONObject submitBlockingJSONObjectMultiPartRequest(String url, File file, Map<String, String> addlparams, String file_param_name, Request.Priority priority, String tag, Boolean shouldCache) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        MTJSONObjectMultipartRequest request = new MTJSONObjectMultipartRequest(url, file, addlparams, file_param_name, future, future);
        request.setPriority(priority);
        request.setShouldCache(shouldCache);
        request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(MTConstants.MT_VOLLEY_UPLOAD_REQUEST_TIMEOUT, 0, 1));
        mRequestQueue.add(request);
        try {
            return future.get(MTConstants.MT_VOLLEY_UPLOAD_REQUEST_TIMEOUT, MTConstants.MT_VOLLEY_REQUEST_TIMEOUT_UNIT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always sent as POST. No retry policy is set here, so Volley's default policy applies while
     * the wait still uses the general timeout.
     */
    public byte[] submitBlockingBinaryRequest(String fileurl, Request.Priority priority, String tag, Boolean shouldCache, Bundle posting_params) {
        RequestFuture<byte[]> future = RequestFuture.newFuture();
        MTBinaryRequest request = new MTBinaryRequest(Request.Method.POST, fileurl, future, future);
        request.setTag(tag);
        request.setPriority(priority);
        request.setShouldCache(shouldCache);
        request.setExtraPostParams(posting_params);
        mRequestQueue.add(request);
        try {
            return future.get(MTConstants.MT_VOLLEY_REQUEST_TIMEOUT, MTConstants.MT_VOLLEY_REQUEST_TIMEOUT_UNIT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An LRU cache keyed by image URL; because sizeOf returns bytes, maxSize is a byte budget
     * rather than an entry count.
     */
    private class LruBitmapCache extends LruCache<String, Bitmap> implements
            ImageLoader.ImageCache {
        public LruBitmapCache(int maxSize) {
            super(maxSize);
        }

        public LruBitmapCache(Context context) {
            // The budget is three times the byte size that Utils reports for the screen, in the
            // same unit that sizeOf uses.
            this(Utils.getScreenSizeinBytes(context) * 3);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as 400 * 100
            // = 40000 bytes against the budget.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

}
