/*
 * Polls the server for pending GCM commands instead of waiting for a push. Without a tid it
 * enqueues GetOpenTidIS and stops; unless forced it runs only when settings say a sync is due. It
 * asks /gcm/fetch for commands since the last download time, hands a successful response to
 * MTGcm.polledGcmCommandExecute and then records the download time.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GcmPollingIS extends MTBaseHttpRequestIS {
    protected final String TAG = "MTGCMPOLLINGIS";

    public static final String FORCE_DOWNLOAD_STRING = "force_download";
    public static final boolean FORCE_DOWNLOAD = true;

    public GcmPollingIS() {
        super("GcmPollingIS");
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmPollingIS.class, 23, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.e(TAG, "Fetching GCM updates");
        boolean forceDownload = intent.getBooleanExtra(FORCE_DOWNLOAD_STRING, false);
        String tid = MTSettings.getTid();
        // Polling needs a tid, so this run ends after queuing the open request.
        if (tid == null || tid.equals("")) {
            Intent openTidIs = new Intent(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, GetOpenTidIS.class);
            GetOpenTidIS.enqueueWork(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, openTidIs);
            return;
        }

        // A true force_download extra skips the sync-due check.
        if (!forceDownload && !MTSettings.isGCMBeSynced()) {
            return;
        }
        Log.e(TAG, "Fetching GCM updates needed");
        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL + "/gcm/fetch");
        intent.putExtra("should_cache", false);

        Bundle extra_params = new Bundle();
        // The since value lets the server send only commands newer than the last download.
        extra_params.putString("since", MTSettings.getLastServerGCMDownloadTime());
        intent.putExtra("extra_param", extra_params);
        super.onHandleWork(intent);

        Bundle result_params = new Bundle();
        String response_rsp;
        if (responseBundle == null) {
            responseBundle = new Bundle();
        }

        // Success needs a non-empty response and status 1; statuses other than 0 and 1 leave the
        // download time unchanged.
        if (responseBundle.size() > 0 && response_status == 1) {
            response_rsp = responseBundle.getString("response_rsp", null);
            MTGcm.polledGcmCommandExecute(response_rsp);
            MTSettings.setLastGCMDownloadTime();
        }

        if (response_status == 0) {
            // ignore fail cases as this is sync related
            MTSettings.setLastGCMDownloadTime();
        }
    }
}
