/*
 * Runs as a scheduled job that queues downloads of record page images. onStartJob reads the screen
 * size and two job extras. "worklist" is a bundle holding one bundle per image, and
 * "sequenced_keys" is a colon-separated list giving the order in which those images are fetched.
 * Once these are present and non-empty, a background thread walks the keys, skips images already
 * rendered in the UI, and hands each remaining one to the shared image-fetch executor as a
 * RecordImagesDownloadThread. A map of pending request keys in MTThreadPoolExecutorsSingleton
 * keeps one image from being queued twice; RecordImagesDownloadThread removes its key from that
 * map when it finishes.
 */
package com.lanberel.healthpie.model;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Point;
import android.os.PersistableBundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanberel.healthpie.R;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class RecordImagesDownloadService extends JobService {

    private String TAG = "MTRECORDIMAGESDOWNLOADSERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Final so the anonymous Runnable below can read them; each is assigned once inside the
        // try.
        final int screenWidth, screenHeight;
        final PersistableBundle recordImagesToFetch, imagesPersistableBundle;
        final String sequenced_keys;
        String[] sequencedRecordImagesArray;

        try {
            // The default display's size becomes the width and height asked of the server; without
            // a display the job ends at once.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            if (display != null) {
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                return false;
            }

            PersistableBundle persistableBundle = params.getExtras();
            if (persistableBundle == null) {
                return false;
            }

            imagesPersistableBundle = persistableBundle.getPersistableBundle("worklist");
            // A leading colon is stripped before splitting: ":a:b" becomes "a:b" and splits to
            // {"a", "b"}. A missing or empty key string ends the job.
            sequenced_keys = persistableBundle.getString("sequenced_keys","").replaceAll("^:","");
            if (sequenced_keys.equals("")){
                return false;
            }
            sequencedRecordImagesArray = sequenced_keys.split(":");
            if (sequencedRecordImagesArray.length == 0){
                return false;
            }
        } catch (Exception e) {
            // Any exception while reading the display or the extras ends the job with false.
            e.printStackTrace();
            return false;
        }

        if (imagesPersistableBundle != null) {
            try {
                // An empty worklist leaves nothing to fetch.
                if (imagesPersistableBundle.size() == 0){
                    return false;
                }
            } catch (Exception e){
                // An exception from size() is reported and shown as a short toast before the job
                // ends.
                MTErrorHandler.reportError(TAG, "Weired error caught. How can bundle have duplicate keys.", e);
                Toast.makeText(getBaseContext(), R.string.render_all_image_failed, Toast.LENGTH_SHORT).show();
                return false;
            }

            recordImagesToFetch = imagesPersistableBundle;

        } else {
            return false;
        }

        // start a new thread to do the work
        new Thread(new Runnable() {
            // The walk sleeps between batches, so it runs on its own thread instead of inside
            // onStartJob.
            public void run() {
                //Starting a new queue
                ThreadPoolExecutor recordImagesFetchExecutor = MTThreadPoolExecutorsSingleton.getMTRecordImageFetchThreadPoolExecutor();
                // If the shared executor is not available, nothing is queued and stopSelf is not
                // called.
                if (recordImagesFetchExecutor != null) {
                    int index = 0;
                    // Keys are taken in sequenced_keys order, so images reach the executor in that
                    // order.
                    for(String key: sequencedRecordImagesArray) {
                        if(recordImagesToFetch.containsKey(key)) {
                            index++;
                            // index counts every key found in the worklist, including rendered
                            // ones skipped just below, so the thread pauses one second before the
                            // 10th, 20th, 30th such key and so on.
                            if(index%10==0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            String owner_type, unique_req;
                            Long owner_id, record_image_id, record_id;
                            Integer page_num;

                            PersistableBundle singleImagePersistableBundle = recordImagesToFetch.getPersistableBundle(key);
                            // An image already shown in the UI needs no download.
                            Boolean image_rendered_in_ui = singleImagePersistableBundle.getBoolean("image_rendered_in_ui");

                            if (image_rendered_in_ui) {
                                continue;
                            }

                            owner_type = singleImagePersistableBundle.getString("owner_type");
                            owner_id = singleImagePersistableBundle.getLong("owner_id");
                            page_num = singleImagePersistableBundle.getInt("page_num");
                            record_image_id = singleImagePersistableBundle.getLong("record_image_id");
                            record_id = singleImagePersistableBundle.getLong("record_id");

                            unique_req = Utils.createUniqueRecordImageKey(owner_type, owner_id, record_id, record_image_id);

                            // When non-null, this is the time at which this key was added to the
                            // pending map.
                            Long req_time = MTThreadPoolExecutorsSingleton.getRecordImageFetchToQueue(unique_req);
                            Long now_time = System.currentTimeMillis();

                            // a request already queued is not submitted again, unless it has been queued
                            // longer than the timeout; then it is treated as failed and unblocked
                            if(req_time != null && (now_time - req_time) > MTConstants.MT_TIMEOUT_IMAGE_FETCH_SINGLETON_QUEUE) {
                                // Clearing req_time lets this same pass submit the stale request
                                // again.
                                req_time = null;
                                MTThreadPoolExecutorsSingleton.removeRecordImageFetchToQueue(unique_req);
                            }
                            if(req_time == null) {
                                // not being processed
                                RecordImagesDownloadThread downloadThread = new RecordImagesDownloadThread();
                                // "ls" images are fetched at double the screen size
                                if(owner_type.equals("ls")) {
                                    // A 1080x1920 display asks for 2160x3840.
                                    downloadThread.setParams(owner_type, owner_id, record_id, record_image_id, screenWidth*2, screenHeight*2);
                                } else {
                                    downloadThread.setParams(owner_type, owner_id, record_id, record_image_id, screenWidth, screenHeight);
                                }

                                // The key is added before execute, so another pass that reaches
                                // the same image while this one is pending skips it. If the
                                // executor rejects the task, the key is removed again so a later
                                // pass can retry.
                                MTThreadPoolExecutorsSingleton.addRecordImageFetchToQueue(unique_req);

                                try {
                                    recordImagesFetchExecutor.execute(downloadThread);
                                } catch (RejectedExecutionException e){
                                    MTThreadPoolExecutorsSingleton.removeRecordImageFetchToQueue(unique_req);
                                    MTErrorHandler.reportError(TAG, "request not submitted to threadpool executor " + unique_req);
                                }
                            }
                        } else {
                            // A key that is in the sequence but not in the worklist is reported
                            // with both structures and skipped. "a::b", for example, splits into
                            // an empty key.
                            MTErrorHandler.reportError(TAG, "Got a key=" + key + " which is not key in recordImagesToFetch " +
                                    "sequencedRecordImagesArray="+sequencedRecordImagesArray+"\n" +
                                    "recordImagesToFetch="+recordImagesToFetch);
                        }
                    } // for loop

                    // Reached after every key has been handled; the queued downloads go on running
                    // on the executor.
                    stopSelf();
                } // recordImagesFetchExecutor
            }
        }).start();
        // Returned right after the thread is started, before any image has been queued.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule the job when it is stopped.
        return false;
    }

    @Override
    public void onDestroy() {

    }
}
