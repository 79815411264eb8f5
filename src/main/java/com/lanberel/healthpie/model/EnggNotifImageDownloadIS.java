/*
 * Downloads the image named in a queued intent for a GcmCache row, saves it to external storage
 * and, once saved, has MTGcm.createEngageNotif build the notification. Each job loads the row by
 * id and counts the attempt. It then gives up, records that the device is offline, or queues a
 * Volley image request and blocks on a latch until a callback sets status. Afterwards the worker
 * writes status into the row, counts failures with status 0 and saves the row, so the next job for
 * that row starts from the stored counts.
 */
package com.lanberel.healthpie.model;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lanberel.healthpie.model.greenadogen.GcmCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

public class EnggNotifImageDownloadIS extends JobIntentService {

    private final String TAG = "MTENGGNOTIFIMAGEDWNLDIS";

    /**
     * Result of the current download, shared between the Volley callbacks and the work thread: 1
     * saved, 0 failed, -1 offline or network error. The latch's countDown and await make the
     * callback's write visible to the worker.
     */
    private Integer status = 0;

    /**
     * Convenience method for enqueuing work in to this service.
     */

    public static void enqueueWork(Context context, Intent intent){
        // JobIntentService expects every enqueue for one service class to use the same job id,
        // here 41.
        enqueueWork(context, EnggNotifImageDownloadIS.class, 41, intent);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        long gcm_local_id = intent.getLongExtra("gcm_local_id", -1);
        final String url = intent.getStringExtra("gcm_engg_notif_url") ;
        final GcmCache gcmCache = GcmCacheDbProxy.loadGcmEntryWithId(gcm_local_id);
        if(gcmCache == null) {
            MTErrorHandler.reportError(TAG, "if gcmcache is null then it will lead to infinite loop. Not good");
        } else {
            ConnectivityModel connectivityModel = new ConnectivityModel(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
            final boolean isConnected = connectivityModel.isConnected();
            final Integer trials = gcmCache.getImage_download_trials_count();
            // The limit is checked before the increment, so a stored count of 101 ends retries
            // with no further attempt. A row with no URL is likewise marked executed without a
            // fetch.
            if (trials > 100 || url == null || url.equals("")) {
                gcmCache.setIs_executed(true);
                GcmCacheDbProxy.insertOrReplace(gcmCache);
                return;
            }

            // Every attempt past the guard counts, whether offline, failed or successful; both
            // branches below save the new count.
            gcmCache.setImage_download_trials_count(trials + 1);

            if(!isConnected) {
                // -1 leaves the failure count alone, so only the trials limit bounds offline
                // retries.
                gcmCache.setImage_download_status(-1);
                GcmCacheDbProxy.insertOrReplace(gcmCache);
            } else {
                final CountDownLatch latch = new CountDownLatch(1);
                // In Volley, a maximum width and height of 0 decode the image at full size.
                ImageRequest imgRequest = new ImageRequest(url,
                        new Response.Listener<Bitmap>() {

                            @Override
                            public void onResponse(Bitmap bitmap) {
                                if (bitmap == null) {
                                    status = 0;
                                    MTErrorHandler.reportError(TAG, "got bitmap as null for image url=" + url);
                                    latch.countDown();
                                    return;
                                }
                                // Without storage permission the bitmap is dropped, and the
                                // attempt counts as a failed fetch.
                                if (ContextCompat.checkSelfPermission(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    latch.countDown();
                                    return;
                                }
                                String image_path = saveImageToFile(bitmap, gcmCache);
                                if(!image_path.equals("")) {
                                    gcmCache.setImage_file_path(image_path);
                                    status = 1;
                                    gcmCache.setImage_download_status(status);
                                    GcmCacheDbProxy.insertOrReplace(gcmCache);
                                    MTGcm.createEngageNotif(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, gcmCache);
                                } else {
                                    status = 0;
                                }
                                latch.countDown();
                            }
                        }, 0, 0, null, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError e) {
                                ConnectivityModel connectivityModel = new ConnectivityModel(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
                                boolean isConnected = connectivityModel.isConnected();

                                // Timeouts, connection errors and lost connectivity give -1, like
                                // the offline branch, so they add nothing to the failure count;
                                // any other error gives 0.
                                if (!isConnected || e instanceof TimeoutError || e instanceof NoConnectionError || e instanceof NetworkError) {
                                    status = -1;
                                } else {
                                    status = 0;
                                    MTErrorHandler.reportError(TAG, "Unable to fetch image. url=" + url);
                                }
                                latch.countDown();

                            }
                        });

                // Reset before queuing so the permission-denied path, which sets nothing, ends as
                // a failure (0) rather than keeping an earlier value.
                status = 0;
                MTVolleySingleton.getInstance().addToRequestQueue(imgRequest);
                // The request runs asynchronously, so this work thread waits until one of the
                // callbacks has set status for the request just queued.
                try {
                    latch.await();
                } catch (InterruptedException ie) {
                    // On interrupt the flag is restored and whatever status holds is recorded, 0
                    // if no callback has run yet.
                    Thread.currentThread().interrupt();
                }
                gcmCache.setImage_download_status(this.status);

                if (this.status == 0) {
                    Integer failedCount = gcmCache.getImage_download_failed_count();
                    // From a count of 0, three failures raise it to 1, 2 and 3; the fourth builds
                    // the notification with the true flag and marks the row executed instead of
                    // counting again.
                    if (failedCount >= 3) {
                        MTGcm.createEngageNotif(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, gcmCache, true);
                        gcmCache.setIs_executed(true);
                    } else {
                        gcmCache.setImage_download_failed_count(failedCount + 1);
                    }
                }

                GcmCacheDbProxy.insertOrReplace(gcmCache);
            }
        }
    }

    public String createFileNameString(GcmCache cache) {
        return "info_" + cache.getNotif_id() + ".jpg";
    }

    /**
     * Synchronized on the service so two saves cannot write at once; returns the absolute path, or
     * an empty string when the bitmap or target file is missing or writing throws.
     */
    public synchronized String saveImageToFile(Bitmap bitmap, GcmCache cache) {
        File filePath = openFileForRecord(createFileNameString(cache));
        if(bitmap == null || filePath == null) {
            return "";
        }
        try {

            if(filePath.exists())
                filePath.delete();

            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Unable to save file " + filePath.getPath(), e);
            return "";
        }
        return filePath.getAbsolutePath();
    }

    /**
     * Returns filename inside a folder under the public Pictures directory, or null when storage
     * is not mounted, 10 MB or less is free, or the folder cannot be created.
     */
    private File openFileForRecord(String filename) {
        File file = null;

        /* check external storage state */
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED)) {
            long megsAvailable = Utils.getFreeSpaceOnExternalStorageInMb();
            if (megsAvailable > 10) {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.lanberel.healthpie.info");
                if (!directory.exists()) {
                    /* make directory */
                    if (!directory.mkdirs()) {
                        directory = null;
                    }
                }
                file = directory;
            } else {
                file = null;
                Log.e(TAG, "No space left on device to store images. Please free up some space");
            }
        } else {
            file = null;
            Log.e(TAG, "No external storage found on device.");
        }

        if(file != null) {
            return new File(file.getPath() + File.separator + filename);
        }
        return null;
    }
}
