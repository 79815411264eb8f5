/*
 * Downloads one record file as background work. It builds a "/emr/dlrec/" URL from the intent's
 * bundle of string parameters plus the user's uuid, cookie and tid. It then chooses JPEG or PDF
 * and names the file from the record's owner display name, type, record date and the current time.
 * The download itself is left to Utils.downloadFileFromServer.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.records.RecordsBwrActivity;

import java.util.List;
import java.util.Set;

public class RecordDownloadIS extends JobIntentService {
    public static final String EXTRA_PARAM_STRING = "extra_param";
    protected static final String TAG = "MTRECORDDOWNLOADIS";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, RecordDownloadIS.class, 37, intent);
    }

    protected void onHandleWork(Intent intent) {
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        // The bundle must be present and must hold "type" and "id" as strings, with "id" parseable
        // as a Long. A missing bundle or a missing "id" throws.
        Bundle b = intent.getBundleExtra(EXTRA_PARAM_STRING);
        String download_url = getDownloadUrl(b);
        String extn = ".jpeg";
        String mime_type = "image/jpeg";
        // PDF is chosen only when the URL has no "page" text anywhere in its keys or values and
        // the shared RecordsBwrActivity.recordPageCount is above 1. Otherwise the file is a single
        // JPEG.
        if (!download_url.contains("page") && RecordsBwrActivity.recordPageCount > 1) {
            extn = ".pdf";
            mime_type = "application/pdf";
        }
        Utils.downloadFileFromServer(context, download_url, (getFileName(b.getString("type"), Long.valueOf(b.getString("id"))) + extn), mime_type);
    }

    private String getDownloadUrl(Bundle extra_params) {
        StringBuilder builder = new StringBuilder(MTAppLiveSingleton.MT_BASE_URL + "/emr/dlrec/");
        Set<String> keys = extra_params.keySet();
        for(String key : keys) {
            // Every bundle value is read with getString and percent-encoded. Each pair ends with
            // "&", so the tid appended last closes the query string without a trailing "&".
            builder.append(key + "=" + Uri.encode(extra_params.getString(key)) + "&");
        }
        builder.append("uuid=" + Uri.encode(String.valueOf(MTAppLiveSingleton.getMTUsername())) + "&");
        builder.append("cookie=" + Uri.encode(String.valueOf(MTAppLiveSingleton.getMTUserPassword())) + "&");
        builder.append("tid=" + MTAppLiveSingleton.getTid());
        return builder.toString();
    }

    public String getFileName(String recType, Long localRecId) {
        List<Record> dbRecordList = RecordDbProxy.getRecordListForOwner(recType, localRecId);
        // Takes the first record matching the type and id pair; an empty result throws
        // IndexOutOfBoundsException.
        Record dbRecord = dbRecordList.get(0);
        String uid = MTProfiles.getUidToDisplayName(dbRecord.getUid() + "");
        String name_str = uid + "_" + recType + "_" + Utils.getDateFromTimeStampInMillis(dbRecord.getRecord_date(), "dd MMM, yyyy")+ "_" + System.currentTimeMillis();
        // Spaces and parentheses become underscores, so "A (B)" turns into "A__B_", while commas
        // from the date format stay. The millisecond suffix makes repeated downloads of one record
        // get distinct names.
        return name_str.replace(" ", "_").replace("(", "_").replace(")", "_");
    }
}
