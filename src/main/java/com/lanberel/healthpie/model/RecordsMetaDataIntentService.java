/*
 * Loads record metadata from the local database and, when connected and a sync is due or a refresh
 * was asked for, fetches it from the server's /emr/gmeta endpoint, saves it and broadcasts the
 * outcome. onHandleWork takes a local snapshot first and may broadcast it at once. It then runs
 * one blocking request and ends by choosing between fresh database contents, the earlier snapshot,
 * or an empty result. broadcastRespBundle packs the JSON only for result code 1 and always adds
 * the refresh flag.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordsMetaDataIntentService extends JobIntentService {
    /**
     * Intent extra keys read by onHandleWork; META_BUNDLE_STRING and REFRESH_STRING are also the
     * keys of the broadcast extras, and ScheduleDownloadIS reuses REFRESH_STRING for its own
     * bundle.
     */
    public static final String META_BUNDLE_STRING = "meta_bundle";
    public static final String REFRESH_STRING = "refresh";
    public static final String RETURN_LOCAL_FIRST = "return_local_first";
    private static final String TAG = "MTRECORDMETAIS";

    /**
     * Queues work under the fixed job id 17, so onHandleWork runs on a JobIntentService background
     * thread rather than on the caller's thread, where the blocking request below would stall it.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RecordsMetaDataIntentService.class, 17, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        Boolean refresh = intent.getBooleanExtra(REFRESH_STRING, false);
        Boolean returnLocalFirst = intent.getBooleanExtra(RETURN_LOCAL_FIRST, false);
        Boolean fetchedMetaFromServer = false; //by default values are false
        // 1 = success, 0 = failure, -1 = no connectivity
        Integer intendResultCode = 1;

        // Snapshot of local metadata taken before any network work; it serves as the early
        // response and as the fallback when the server gives nothing new.
        RecordObjectList localRecordsList = new RecordObjectList();
        localRecordsList.updateFromDb();
        JSONObject lastMetaJSon = localRecordsList.getJSONObject();
        // The early broadcast always carries code 1 and local data. A second broadcast still
        // follows when the server changed rows, or when both local and server data are empty,
        // because only the local-fallback branch below stays silent in this mode.
        if (returnLocalFirst) {
            broadcastRespBundle(intendResultCode, lastMetaJSon, refresh);
            //do not reset intentResultCode here
        }

        // Stays an empty object unless an ok reply is parsed; the final branches test whether it
        // has any keys.
        JSONObject response = new JSONObject();
        if (new ConnectivityModel(context).isConnected()) {
            //check if you need to fetch latest data from server
            if (MTSettings.isRecordsMetaBeSynced() || refresh) {

                RecordObjectList fetchedWebRecords = new RecordObjectList();
                String request_url = MTAppLiveSingleton.MT_BASE_URL + "/emr/gmeta";
                String cacheTag = "records_meta_data";
                Bundle extra_param = new Bundle();
                JSONObject jsObj = null;
                Request.Priority reqPriority = Request.Priority.NORMAL;
                // Blocks this worker thread until a reply or a failure; null means no usable
                // reply.
                jsObj = MTVolleySingleton.getInstance().submitBlockingJSONObjectRequest(context, request_url, reqPriority, cacheTag, true, extra_param);
                Log.e(TAG, "response is " + jsObj);

                // A null reply is classed by checking connectivity again: still connected gives 0,
                // connection lost gives -1.
                if (jsObj == null) {
                    if (new ConnectivityModel(context).isConnected()) {
                        intendResultCode = 0;
                    } else {
                        intendResultCode = -1;
                    }
                } else {
                    try {
                        // ok must be the string "1"; a missing ok key throws JSONException and is
                        // counted as failure.
                        if (jsObj.getString("ok").equals("1")) {
                            fetchedWebRecords = new RecordObjectList(jsObj.toString());
                            Integer[] insertOrUpdateCounts = fetchedWebRecords.saveMetaDataOnDB(false);
                            // Sums the first two counts returned by the save; for example, {0, 0}
                            // leaves fetchedMetaFromServer false, so the local snapshot is used
                            // even though the request succeeded.
                            fetchedMetaFromServer = (insertOrUpdateCounts[0] + insertOrUpdateCounts[1]) > 0 ? true : false;
                            response = fetchedWebRecords.getJSONObject();
                            MTSettings.setLastRecordsMetaDownloadTime();
                            Utils.checkForGcmUpdateInWebResponse(jsObj);
                            intendResultCode = 1;
                        } else {
                            intendResultCode = 0;
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        intendResultCode = 0;
                        MTErrorHandler.reportError("", "unable to get Ok response in web meta data request", je);
                    } catch (MTException me) {
                        me.printStackTrace();
                        intendResultCode = 0;
                        MTErrorHandler.reportError("", "", me);
                    } catch (Exception e) {
                        e.printStackTrace();
                        intendResultCode = 0;
                        MTErrorHandler.reportError("", "unable to get Ok response in web meta data request", e);
                    }
                }
            }
        } else {
            intendResultCode = -1;
        }

        // The server changed rows, so the data is reloaded from the database rather than sending
        // the parsed reply, and the broadcast carries what is now stored.
        if (fetchedMetaFromServer &&
                response.keys().hasNext()) {//success json
            //do not modify intendResultCode
            RecordObjectList localRecordsListForServerData = new RecordObjectList();
            localRecordsListForServerData.updateFromDb();
            JSONObject recordObjectFromDbJson = localRecordsListForServerData.getJSONObject();
            broadcastRespBundle(intendResultCode, recordObjectFromDbJson, refresh);
        } else if (lastMetaJSon.keys().hasNext()) {//failure json but local json
            if (!returnLocalFirst) {
                intendResultCode = 1;
                broadcastRespBundle(intendResultCode, lastMetaJSon, refresh);
            }
        } else {//total failure state
            // Neither source has data. For example, no connectivity gives code -1 and a null meta
            // bundle, while a skipped sync gives code 1 and an empty JSON string.
            broadcastRespBundle(intendResultCode, response, refresh);
        }
    }

    /**
     * Only code 1 with a non-null response sends the JSON string; any other code gets
     * createMetaBundle(null). Listeners receive the code as broadcast state, plus the refresh flag
     * and meta bundle under this class's keys.
     */
    private void broadcastRespBundle(Integer intentResultCode, JSONObject response, Boolean refresh) {
        Bundle metaDataBundle = (intentResultCode == 1) && (response != null) ?
                RecordObjectList.createMetaBundle(response.toString()) : RecordObjectList.createMetaBundle(null);
        Bundle extra_param = new Bundle();
        extra_param.putBoolean(REFRESH_STRING, refresh);
        extra_param.putBundle(META_BUNDLE_STRING, metaDataBundle);
        new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.recordsmetadata",
                intentResultCode, extra_param);
    }
}
