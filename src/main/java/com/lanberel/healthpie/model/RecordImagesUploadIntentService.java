/*
 * Uploads record page images whose source is 0 and that are not yet on the server, then stores the
 * server ids the upload returns. onHandleWork does nothing offline. Otherwise it walks every
 * RecordImage twice, first for records whose svr_rec_type is "prs" and then for all others. For
 * each image it finds the record and works out the server group id, through getGroupID when only a
 * local group id is set. It also works out the 1-based page number from the record's page ids,
 * then sends the file with the record's metadata to /emr/uimage. A PRS that starts a local group
 * takes its new server record id as its group id, and getGroupID hands that id to the group's
 * other records in the second pass; a missing file removes the image row and its page.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;
import com.lanberel.healthpie.records.ConfirmDeleteDialogFragment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * JobIntentService runs onHandleWork on a background thread, one intent at a time, so the blocking
 * uploads below stay off the main thread.
 */
public class RecordImagesUploadIntentService extends JobIntentService {

    private final String TAG = "MTRECORDIMAGESUPLOADIS";

    public static void enqueueWork(Context context, Intent intent) {
        // Every enqueue uses job id 26, since JobIntentService expects one fixed id for each
        // service class.
        enqueueWork(context, RecordImagesUploadIntentService.class, 26, intent);
    }

    public RecordImagesUploadIntentService() {
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context mtApplicationContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        ConnectivityModel connectivityModel = new ConnectivityModel(mtApplicationContext);
        // When offline, no image is tried and none is deleted.
        if (!connectivityModel.isConnected()) {
            return;
        }

        RecordObjectList recordObjectList = new RecordObjectList();
        recordObjectList.updateFromDb();
        recordObjectList.getJSONObject();

        // The list is loaded once; rows that change during the passes are seen only through the
        // re-reads below.
        List<RecordImage> allRecordImages = RecordImageDbProxy.getAllRecordImages();
        RecordDbProxy.getAllRecords();

        // PRS records are uploaded in the first pass, all other records in the second

        for (Boolean is_prs : new Boolean[]{true, false}) {

            for (RecordImage ri : allRecordImages) {
                boolean is_uploaded = ri.getIs_uploaded();
                Short source = ri.getSource();
                // A successful upload sets is_uploaded, so the image is not sent again on a later
                // run.
                if (source.shortValue() != 0 || is_uploaded) {
                    continue;
                }

                Long recordImageId = ri.getId();
                Long recordID = ri.getRecord_id();

                Record record = RecordDbProxy.getRecordForId(recordID);
                // An image whose record is missing is left for a later run.
                if (record == null) {
                    continue;
                }

                String svr_rec_type = record.getSvr_rec_type();

                Long record_global_group_id = record.getSvr_group_id();
                Long record_svr_rec_id = record.getSvr_rec_id();
                Long record_local_group_id = record.getLocal_group_id();

                // Each image is handled in exactly one of the two passes.
                if ((is_prs && !svr_rec_type.equals("prs")) ||
                        (!is_prs && svr_rec_type.equals("prs"))) {
                    continue;
                }

                // This is only reported; the PRS is still uploaded with group 0 and afterwards
                // takes its own server record id as its group id.
                if(is_prs && record_global_group_id == 0 && record_local_group_id == 0) {
                    MTErrorHandler.reportError( TAG, "Got a record to upload which has " +
                            "groupid=0 and localgroupid=0 and a PRS. PRS can not have both 0 as that is reserved for special groups." +
                            " record_image_id=" + recordImageId + ", record_id=" + recordID +
                            ", svr_rec_type=" + svr_rec_type + ", svr_rec_id=" + record_svr_rec_id +
                            ", svr_groupid=" + record_global_group_id
                    );
                }

                Long groupID;
                // Example: global 0 and local 7 call getGroupID(7). A result of 0 skips a non-PRS
                // record until a later run, while a PRS is sent with group 0. Any global id above
                // 0 is used as it is.
                if (record_global_group_id == 0 && record_local_group_id > 0) {
                    groupID = getGroupID(record_local_group_id);
                    if(!is_prs && groupID == 0) {
                        // non PRS records wait until their group has a server id
                        continue;
                    }
                } else {
                    groupID = record_global_group_id;
                }

                Long uid = record.getUid();
                String record_family_id = record.getClient_key();

                String file_path = ri.getFile_path();
                Integer page_num = 0;

                try {
                    String pageIdsCommaSeparatedConcat = record.getPage_ids();
                    // If the converted page id list is [12, 15, 19] and the image id is 15,
                    // indexOf gives 1 and page_num is 2. An id missing from the list gives -1 and
                    // page 0, which is handled just below.
                    page_num = Utils.convertPageIdsStringToLongArray(pageIdsCommaSeparatedConcat).indexOf(recordImageId) + 1;
                } catch (Exception e){
                    // An image whose page number cannot be worked out is deleted, not retried.
                    MTErrorHandler.reportError(TAG, "Unable to get page_num for record_image_id " + recordImageId, e);
                    RecordImageDbProxy.deleteRecordImageWithId(recordImageId);
                    continue;
                }

                if(page_num < 1){
                    MTErrorHandler.reportError(TAG, "Unable to get page_num for record_image_id "  + recordImageId + " in record page_ids="+record.getPage_ids());
                    RecordImageDbProxy.deleteRecordImageWithId(recordImageId);
                    continue;
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid.toString());
                params.put("type", svr_rec_type);
                params.put("page", page_num + "");
                // The record date, held in milliseconds, is sent as yyyy-MM-dd.
                params.put("record_date", Utils.getEnglishDateFromTimeStampInMillis(record.getRecord_date(),"yyyy-MM-dd")+"");
                params.put("name", record.getName());
                params.put("group", groupID + ""); // pass the global group id or zero
                params.put("clientkey", record_family_id);

                File f = new File(file_path);
                if(f.exists()) {
                    // Re-read so that a row deleted since the list was loaded is skipped.
                    RecordImage recordImage = RecordImageDbProxy.getRecordImageForId(recordImageId);
                    if (recordImage == null) {
                        continue;
                    }

                    // Marks the record as uploading; imageUploadOver at the end of the loop body
                    // closes it.
                    MTAppLiveSingleton.OngoingProcesses.imageUploadStart(recordID);

                    Log.v(TAG, "Starting upload for " + recordImageId);

                    String url = MTAppLiveSingleton.MT_BASE_URL + "/emr/uimage";

                    MTVolleySingleton mtVolleySingleton = MTVolleySingleton.getInstance();
                    // Blocks until the server answers. The file goes in the part named "uFile",
                    // and params supply the other fields.
                    JSONObject result = mtVolleySingleton.submitBlockingJSONObjectMultiPartRequest(url, f, params, "uFile", Request.Priority.LOW, "records_images_upload", false);
                    Log.e(TAG, "upload result " + result);
                    String ok = "0";
                    String svr_page_id = null;
                    Long svr_record_id = null;
                    // A null result leaves ok at "0", so nothing is saved and the image stays not
                    // uploaded for the next run.
                    if (result != null) {
                        try {
                            ok = result.getString("ok");
                            JSONObject result_content = result.getJSONObject("rsp");
                            // If parsing fails after ok has been read, ok can be "1" while the ids
                            // are still null; that case goes to the error report below instead of
                            // being saved.
                            svr_record_id = Utils.getStringToLong(result_content.getString("id"));
                            svr_page_id = result.getJSONObject("rsp").getString("page");

                            Utils.checkForGcmUpdateInWebResponse(result);

                        } catch (Exception e) {
                            MTErrorHandler.reportError(TAG, "Not valid response to URL " + url + "; response=" + result + "; extra_params=" + params, e);
                        }
                    }

                    if (ok.equals("1")) {
                        if (svr_record_id != null && svr_page_id != null) {
                            // The image keeps the server page id, which the download thread later
                            // sends as "page", and the record keeps the server record id.
                            ri.setIs_uploaded(true);
                            ri.setSvr_page_id(svr_page_id);
                            RecordImageDbProxy.insertOrReplace(ri);
                            record.setSvr_rec_id(svr_record_id);
                            RecordDbProxy.insertOrReplace(record);
                            // global group id was not set on the record
                            if (!(record_global_group_id > 0)) {
                                // the record has a local group id: take the group's server id, or the new record id for a PRS
                                if (record_local_group_id > 0) {
                                    // A PRS whose local group had no server id yet uses its own
                                    // record id: with server record id 40, its svr_group_id
                                    // becomes 40. A non-PRS record only gets here with groupID
                                    // above 0.
                                    if(groupID == 0 && is_prs) {
                                        record.setSvr_group_id(svr_record_id);
                                        RecordDbProxy.insertOrReplace(record);
                                    }
                                    else if (groupID > 0) {
                                        record.setSvr_group_id(groupID);
                                        RecordDbProxy.insertOrReplace(record);
                                    }
                                } else if(is_prs && groupID == 0 && record_local_group_id == 0) {
                                    // no global and no local group id: use the new server record id as group id
                                    record.setSvr_group_id(svr_record_id);
                                    RecordDbProxy.insertOrReplace(record);
                                }
                            }

                            Bundle bundle = new Bundle();
                            // This key passes the server record id where downloads pass the owner
                            // id.
                            bundle.putString("unique_req", Utils.createUniqueRecordImageKey(svr_rec_type, svr_record_id, recordID, recordImageId));
                            bundle.putLong("record_image_id", recordImageId);
                            MTLocalBroadcast myLocalBroadcast = new MTLocalBroadcast(mtApplicationContext);
                            // State 1 on the upload action tells listeners this image is now on
                            // the server.
                            myLocalBroadcast.broadcastIntentWithState("com.lanberel.healthpie.broadcast.recordimageupload"
                                    , 1
                                    , bundle
                            );
                        } else {
                            MTErrorHandler.reportError(TAG, "Unable to get proper response for svr_rec_id and svr_page_id URL " + url + "; response=" + result + "; extra_params=" + params);
                        }
                    }

                } else {
                    // A missing file removes the image row and its page from the record, so it is
                    // not retried.
                    // Shown on the main thread: this worker thread has no looper to toast on.
                    final String noFileText = getString(R.string.tst_upload_failed_no_file) + f.getPath();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, noFileText, Toast.LENGTH_LONG).show();
                        }
                    });

                    MTErrorHandler.reportError(TAG, "Could not locate file " + f.getPath() + "on this device. Failed to upload ");
                    try {
                        // Both the row and the record's page are removed; an exception from either
                        // is reported and the loop goes on.
                        RecordImageDbProxy.deleteRecordImageWithId(recordImageId);
                        ConfirmDeleteDialogFragment.removeRecordPage(recordID, recordImageId);
                    } catch (Exception e){
                        MTErrorHandler.reportError(TAG, "Could not delete image for unlocated file");
                    }
                }
                // Runs after both the upload branch and the missing-file branch.
                MTAppLiveSingleton.OngoingProcesses.imageUploadOver(recordID);
            }
        }
    }

    /**
     * Returns the first positive svr_group_id among the records sharing this local group id, or 0
     * when none has one. Each record passed over has its pages checked, and any page already
     * uploaded or with source 1 is reported with the record's ids before the scan carries on.
     */
    private Long getGroupID(Long local_group_id) {
        List<Record> recordsWithNoGroupId = RecordDbProxy.getRecordListForLocalGroupId(local_group_id);
        for (Record record : recordsWithNoGroupId) {
            if(record.getSvr_group_id() != null && record.getSvr_group_id() > 0) {
                return record.getSvr_group_id();
            }

            String pageIdsCommaSeparatedConcat;
            pageIdsCommaSeparatedConcat = record.getPage_ids();
            List<Long> recordPageIDs = Utils.convertPageIdsStringToLongArray(pageIdsCommaSeparatedConcat);

            for (Long pageId:
                    recordPageIDs) {
                RecordImage recordImage = RecordImageDbProxy.getRecordImageForId(pageId);
                if (recordImage.getIs_uploaded() || recordImage.getSource() == (short)1) {
                    MTErrorHandler.reportError( TAG, "Svr group is not set for " +
                            "an uploaded or completely downloaded record with local_groupid=" + local_group_id +
                            ", svr_rec_type=" + record.getSvr_rec_type() + ", svr_rec_id=" + record.getSvr_rec_id() +
                            ", uploaded=" + recordImage.getIs_uploaded() + ", svr_page_id=" + recordImage.getSvr_page_id() +
                            ", meta_downloadedtime=" + record.getMeta_download_time()
                    );
                    // this has uploaded image but group id is not set on it
                }
            }
        }
        // With 0, a PRS caller still uploads and then takes its own server record id as its group
        // id, while a non-PRS caller skips the image.
        return 0L;
    }
}
