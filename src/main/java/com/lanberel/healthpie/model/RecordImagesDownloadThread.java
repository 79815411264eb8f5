/*
 * Downloads, or finds on disk, one record page image and announces the outcome through local
 * broadcasts. setParams must be called before run. run loads the RecordImage row by id and uses
 * its stored file if that file exists and is an image. Otherwise it asks the server at /emr/gimage
 * for the page named by the row's svr_page_id, scaled to the given width and height. A downloaded
 * image is written through RecordImageObjectHandler and the row is updated to point at it. run
 * ends by broadcasting the status on the record-image fetch action and removing the request key
 * from the pending map in MTThreadPoolExecutorsSingleton, so the image can be requested again.
 */
package com.lanberel.healthpie.model;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.lanberel.healthpie.model.greenadogen.RecordImage;

import java.io.File;

import org.json.JSONObject;

/**
 * One instance handles one image; the fields set by setParams are read by run on an executor
 * thread.
 */
public class RecordImagesDownloadThread implements Runnable {
    private String TAG = "RECORDIMAGESDOWNLOADTHREAD";

    private String ownerType;
    private Long ownerId, recordImageId, recordID;
    private int screenWidth, screenHeight;
    /**
     * Filled by run from the database, not by setParams.
     */
    private RecordImage recordImage;

    /**
     * width and height are sent to the server unchanged; the caller doubles them for "ls" owners.
     */
    public void setParams(String ownerType, Long ownerId, Long recordID, Long recordImageId, final int screenWidth, final int screenHeight) {
        this.ownerType = ownerType;
        this.ownerId = ownerId;
        this.recordImageId = recordImageId;
        this.recordID = recordID;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void run() {
        String unique_req;
        boolean imagesPresentLocally = false;
        File f = null;

        try {
            // The same key the download service used to mark this request as pending.
            unique_req = Utils.createUniqueRecordImageKey(ownerType, ownerId, recordID, recordImageId);
            recordImage = RecordImageDbProxy.getRecordImageForId(recordImageId);
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "Could not get recordImage ownertype=" + ownerType + ", ownerid=" + ownerId, e);
            return;
        }

        // These early returns send no broadcast and leave unique_req in the pending map, where the
        // download service drops it once it has waited past its timeout.
        if(recordImage == null) {
            MTErrorHandler.reportError(TAG, "unique_reg " + unique_req + " has no corresponding record_image in db but then how it got till here if there is no such entry");
            return;
        }

        String filePath = recordImage.getFile_path();
        if (filePath != null && !filePath.equals("")) {
            f = new File(filePath);
            if(f.exists()) {
                // A file that exists but does not pass isImage is downloaded again.
                imagesPresentLocally = MTImageOperations.isImage(f);
            }
        }

        String svr_page_id;
        int download_status = -1; // -2 = submitted request, -1 = not connected, 1 = Downloaded, 0 = Downloading failed

        // f is null when the row has no path, so that case also goes to the server.
        if (!imagesPresentLocally || f == null) {
            svr_page_id = recordImage.getSvr_page_id();
            if (svr_page_id == null || svr_page_id.equals("")) {
                MTErrorHandler.reportError(TAG, "unique_reg " + unique_req + " has no svr_page_id set and file is also not set in record_image_db for record_image_id=" + recordImageId);
                return;
            }

            // A page id of "0" is reported and nothing is fetched.
            if (!svr_page_id.equals("0")) {
                RecordImageObjectHandler recordImageObjectHandler = new RecordImageObjectHandler(recordID, ownerType, ownerId, recordImageId);
                // The handler decides where the image will be stored; a null file leaves status 0
                // and no request is made.
                f = recordImageObjectHandler.getFile();
                if (f != null) {
                    download_status = 0; // download status failed
                    ConnectivityModel cm = new ConnectivityModel(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);

                    // When offline, status -1 reaches the final fetch broadcast and no request is
                    // made.
                    if (!cm.isConnected()) {
                        download_status = -1; // not connected
                    } else {
                        Bundle messageData = new Bundle();
                        messageData.putString("unique_req", unique_req);
                        messageData.putLong("record_image_id", recordImageId);
                        messageData.putLong("record_id", recordID);
                        MTLocalBroadcast mtLocalBroadcast = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
                        // Listeners on the download action first get state -2 for this request,
                        // then the final status once the request returns.
                        mtLocalBroadcast.broadcastIntentWithState("com.lanberel.healthpie.broadcast.recordimagedownload", -2, messageData);
                        download_status = 0; // download status failed

                        MTVolleySingleton mtVolleySingleton = MTVolleySingleton.getInstance();
                        mtVolleySingleton.getRequestQueue();
                        String url = MTAppLiveSingleton.MT_BASE_URL + "/emr/gimage";
                        byte[] response;
                        String responseString = "";

                        Bundle bundle = new Bundle();
                        bundle.putString("type", ownerType);
                        bundle.putString("id", "" + ownerId);
                        bundle.putString("page", "" + svr_page_id);
                        bundle.putString("width", "" + screenWidth);
                        bundle.putString("height", "" + screenHeight);

                        // Blocks this executor thread until the server answers or the request
                        // fails; null means there was no usable response.
                        response = mtVolleySingleton.submitBlockingBinaryRequest(url, Request.Priority.NORMAL, "records_meta_data", true, bundle);
                        if (response != null) {
                            boolean is_downloaded = false;
                            if (response.length < 100) {
                                // a short response is a JSON message, not image data
                                responseString = new String(response);
                                try {
                                    JSONObject responseJsonObj = new JSONObject(responseString);
                                    // Whatever the JSON holds, is_downloaded stays false. A short
                                    // reply, such as a 20-byte JSON message, is never saved and
                                    // ends as status 0 with its text in the error report.
                                    responseJsonObj.getString("ok");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                is_downloaded = true;
                            }
                            if (is_downloaded) {
                                // The row changes only when the bytes have been written. It then
                                // gets the handler's file path, the download time and is_uploaded
                                // false, and a download notification is posted.
                                if (recordImageObjectHandler.saveImageToFile(response)) {
                                    download_status = 1; // image downloaded

                                    recordImage.setDownload_status((short) 2);
                                    recordImage.setDownloaded_time(System.currentTimeMillis());
                                    recordImage.setIs_uploaded(false);
                                    recordImage.setFile_path(f.getPath());
                                    recordImageObjectHandler.saveImageRecordToDb(recordImage);
                                    Utils.recordDownloadNotif(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
                                } else {
                                    MTErrorHandler.reportError(TAG, "Unable to save image");
                                }
                            } else {
                                download_status = 0;
                                MTErrorHandler.reportError(TAG, "Unable to fetch image. Received invalid response " + responseString);
                            }
                        } else {
                            download_status = 0;
                            Log.v(TAG, "Unable to fetch image. Web response is null");
                        }
                        // This broadcast carries record_id as well, unlike the fetch broadcast
                        // below.
                        mtLocalBroadcast.broadcastIntentWithState("com.lanberel.healthpie.broadcast.recordimagedownload", download_status, messageData);
                    }
                } else {
                    download_status = 0;
                }
            } else {
                MTErrorHandler.reportError(TAG, "unique_reg " + unique_req + " has no svr_page_id set and file is also not set in record_image_db for record_image_id=" + recordImageId);
                return;
            }
        } else {
            // A usable local file needs no request.
            download_status = 1;
        }

        Bundle messageData = new Bundle();
        messageData.putString("unique_req", unique_req);
        messageData.putLong("record_image_id", recordImageId);

        // throw the broadcast
        if(download_status == 1) {
            // f is non-null here, because status 1 comes only from a usable local file or a saved
            // download.
            messageData.putString("filePath", f.getPath());
        } else {
            messageData.putString("filePath", "");
        }

        MTLocalBroadcast mtLocalBroadcast = new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT);
        mtLocalBroadcast.broadcastIntentWithState("com.lanberel.healthpie.broadcast.recordimagefetch", download_status, messageData);

        // Removing the key last lets a later job queue this image again.
        MTThreadPoolExecutorsSingleton.removeRecordImageFetchToQueue(unique_req);
    }
}
