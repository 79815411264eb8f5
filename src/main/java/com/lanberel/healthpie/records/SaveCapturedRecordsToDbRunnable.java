/*
 * Stores photographed record sets as local records, to be uploaded later. setInputs must be called
 * before run. For each set, run inserts the record, then inserts one image row per page, then
 * writes the record again with the ids of the pages that were saved. A record that fails to insert
 * is reported and skipped along with its pages. A page that fails is reported and left out of
 * page_ids.
 */
package com.lanberel.healthpie.records;

import android.content.Context;
import android.os.Bundle;

import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.RecordImageDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Saves the record sets captured in CameraActivity as local records (svr_rec_id -1) with one
 * not-yet-uploaded page row per image; RecordImagesUploadIntentService uploads them later.
 */
public class SaveCapturedRecordsToDbRunnable implements Runnable {

    private static final String TAG = "MTSAVECAPTUREDRECORDS";

    private Context currentContext;
    /**
     * Holds the newest set at its head. run walks it from the tail.
     */
    private LinkedList<CameraActivity.RecordSet> capturedImagesList;
    private Long uid;
    private Long svrGroupId;
    private Long localGroupId;
    private String recType;

    public void setInputs(Context context, LinkedList<CameraActivity.RecordSet> capturedImagesList, Long uid,
                          Long svrGroupId, Long localGroupId, String recType) {
        this.currentContext = context;
        this.capturedImagesList = capturedImagesList;
        this.uid = uid;
        this.svrGroupId = svrGroupId;
        this.localGroupId = localGroupId;
        this.recType = recType;
    }

    @Override
    public void run() {
        // The list is used as a stack, so the oldest set is at the tail and is saved first.
        Iterator<CameraActivity.RecordSet> it = capturedImagesList.descendingIterator();
        while (it.hasNext()) {
            CameraActivity.RecordSet recordSet = it.next();
            // The same instant is written into both timestamp fields of the record.
            Long now = System.currentTimeMillis();
            // A record date that cannot be parsed as dd/MM/yyyy falls back to the moment the set
            // was captured.
            Long recordDate = Utils.getTimeInMillisFromDateTime(recordSet.record_date, "dd/MM/yyyy");
            if (recordDate == null) {
                recordDate = recordSet.record_creation_time;
            }
            // Made from the owner and the capture time, e.g. uid 7 and time 1000 give "7_1000".
            String clientKey = uid + "_" + recordSet.record_creation_time;

            // svr_rec_id -1 marks the record as local only. page_ids starts empty and is filled
            // after the pages are saved.
            Record record = new Record(null, uid, recType, -1L, svrGroupId, localGroupId, recordDate,
                    recordSet.tag, "", "", "", "", "", now, clientKey, (short) 0, (short) 1, 0L, 0L, now,
                    false, "b2c_prs");
            Long recordId = RecordDbProxy.insertOrReplace(record);
            if (recordId == null) {
                MTErrorHandler.reportError(TAG, "Unable to insert captured record client_key=" + clientKey);
                // None of this set's pages are saved without a record id to attach them to.
                continue;
            }

            ArrayList<Long> pageIds = new ArrayList<Long>();
            for (Bundle page : recordSet.pageList) {
                RecordImage recordImage = new RecordImage(null, "0", recordId, page.getString("file_path"),
                        (short) 0, page.getLong("image_created_time"), 0L, 0L, (short) 0, false, (short) 1);
                Long recordImageId = RecordImageDbProxy.insertOrReplace(recordImage);
                if (recordImageId == null) {
                    MTErrorHandler.reportError(TAG, "Unable to insert captured page " + page.getString("file_path")
                            + " for record_id=" + recordId);
                    // A failed page is left out of page_ids, and the remaining pages are still
                    // saved.
                    continue;
                }
                pageIds.add(recordImageId);
            }

            // The generated id is set so that this second insertOrReplace targets the row just
            // inserted, now with its page list.
            record.setId(recordId);
            // The ids are stored in the order the pages were saved.
            record.setPage_ids(Utils.convertPageIdsLongArrayToString(pageIds));
            RecordDbProxy.insertOrReplace(record);
        }
    }
}
