/*
 * Downloads record metadata from /emr/gactv, saves it and, for each record that needs it,
 * downloads and stores that record's full schedule from /emr/gsched, then broadcasts the outcome.
 * onHandleWork drives the per-record loop and turns the results of fetchNSaveFullSchedule into one
 * code: 1 success, 0 failure, 4 partial, -1 no connectivity. Only on code 1 with saved records
 * does it refresh app alerts and alarms before broadcasting the saved ids and the refresh flag.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ScheduleDownloadIS extends JobIntentService {

    private final String TAG = "MTSCHEDULEDOWNLOADIS";

    /**
     * Queues work under the fixed job id 6 so the blocking requests run on a background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ScheduleDownloadIS.class, 6, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        // Same key as RecordsMetaDataIntentService.REFRESH_STRING, which is also used for the
        // outgoing bundle.
        Boolean refresh = intent.getBooleanExtra("refresh", false);

        // 1 = success, 0 = failure, 4 = partial failure, -1 = no connectivity
        Integer intentResultCode = 1;
        // Becomes true when any record's schedule fails; together with isQueryAlreadyInprogress,
        // which becomes true on any success, it decides the final code.
        Boolean didSchAlarmGetCalled = false;

        // Local record ids, as strings, whose schedules were saved; they reach listeners as
        // active_record_ids.
        List<String> scheduleRecordsIdList = new ArrayList<>();

        if (new ConnectivityModel(context).isConnected()) {
            // Requests are made only when settings say a sync is due or a refresh was asked for;
            // otherwise the code stays 1 with no ids.
            if (MTSettings.isScheduleBeSynced() || refresh) {
                Boolean isQueryAlreadyInprogress = false;
                //get incremental records-meta from server
                MTVolleySingleton mVolleySingleton = MTVolleySingleton.getInstance();

                String request_url = MTAppLiveSingleton.MT_BASE_URL + "/emr/gactv";
                String cacheTag = "records_images_upload";
                Bundle extra_param = new Bundle();
                JSONObject jsObj = null;
                mVolleySingleton.getRequestQueue();
                Request.Priority reqPriority = Request.Priority.HIGH;
                jsObj = mVolleySingleton.submitBlockingJSONObjectRequest(context, request_url, reqPriority, cacheTag, true, extra_param);
                Log.e(TAG, "response is " + jsObj);

                // A null reply is classed by checking connectivity again: still connected gives 0,
                // connection lost gives -1.
                if (jsObj == null) {
                    if (new ConnectivityModel(context).isConnected()) {
                        intentResultCode = 0;
                    } else {
                        intentResultCode = -1;
                    }
                } else {
                    try {
                        if (jsObj.getString("ok").equals("1")) {
                            // Saves the reply's record metadata, then narrows it to the records
                            // whose schedules need updating; only those get a per-record request.
                            List<RecordObjectList.RecordObject> schRecList = MTSchedules.saveIncrRecordsMetaWebJsonResponse(jsObj);
                            schRecList = MTSchedules.getRecordsForSchBeUpdated(schRecList);
                            // for every record in the list download and save its full schedule
                            isQueryAlreadyInprogress = false;
                            for (RecordObjectList.RecordObject record : schRecList) {
                                // Requests run one after another on this thread. Any result other
                                // than 1, including -1 when connectivity is lost, counts as a
                                // failure.
                                if (fetchNSaveFullSchedule(record) == 1) {
                                    scheduleRecordsIdList.add(record.getDbRecord().getId() + "");
                                    // at least one schedule saved
                                    isQueryAlreadyInprogress = true;
                                } else {
                                    // at least one schedule failed
                                    didSchAlarmGetCalled = true;
                                    intentResultCode = 4;
                                }
                            }
                            // For example, three records with two saved and one failed give 4 and
                            // two ids, and all failed give 0. No failures keep 1 and stamp the
                            // download time, even when the narrowed list was empty.
                            if (isQueryAlreadyInprogress && didSchAlarmGetCalled) {
                                intentResultCode = 4;
                            } else if (didSchAlarmGetCalled) {
                                intentResultCode = 0;
                            } else {
                                MTSettings.setLastScheduleMetaDownloadTime();
                            }
                        } else {
                            intentResultCode = 0;
                            MTErrorHandler.reportError(TAG, "Got Ok=0 response=" + jsObj + "; extra_params=" + extra_param);
                        }
                        // Runs for either ok value, but is skipped when an exception is thrown
                        // before it.
                        Utils.checkForGcmUpdateInWebResponse(jsObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                        intentResultCode = 0;
                        MTErrorHandler.reportError(TAG, "unable to parse Ok response in web meta data request. response==" + jsObj + "; extra_params=" + extra_param, e);
                    }
                }
            }
        } else {
            intentResultCode = -1;
        }
        Bundle bundleForUI = new Bundle();
        // Ids are always sent, possibly empty; with code 4 they list the records whose schedules
        // did save.
        String[] ids = new String[scheduleRecordsIdList.size()];
        ids = scheduleRecordsIdList.toArray(ids);
        bundleForUI.putStringArray("active_record_ids", ids);
        bundleForUI.putBoolean(RecordsMetaDataIntentService.REFRESH_STRING, refresh);

        // Alerts and alarms are refreshed only on full success with at least one saved schedule;
        // partial success leaves them unchanged.
        if (intentResultCode == 1) {
            if (ids != null && ids.length > 0) {
                MTSchedules.fireNextAppAlerts(context);
                //Refresh next schedule alarms, as entire schedule to be refreshed now
                BootUpReceiver.checkAndFireUserLoggedinAlarms();
            }
        }
        new MTLocalBroadcast(context).broadcastIntentWithState("com.lanberel.healthpie.broadcast.schedulesmeta", intentResultCode, bundleForUI);
    }

    /**
     * Returns 1 when the schedule was fetched and saved. It returns 0 on a failed save, an ok
     * other than "1", a parse error, or a null reply while connected, and -1 when offline before
     * or after the request.
     */
    private int fetchNSaveFullSchedule(RecordObjectList.RecordObject record) {
        Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        int result = -1;
        if (new ConnectivityModel(context).isConnected()) {
            Bundle extra_param = new Bundle();
            // The server record type and id select the schedule; the id is sent as a string.
            extra_param.putString("type", record.getDbRecord().getSvr_rec_type());
            extra_param.putString("id", record.getDbRecord().getSvr_rec_id() + "");

            MTVolleySingleton mVolleySingleton = MTVolleySingleton.getInstance();

            String request_url = MTAppLiveSingleton.MT_BASE_URL + "/emr/gsched";
            String cacheTag = "records_images_upload";

            JSONObject jsObj = null;
            Request.Priority reqPriority = Request.Priority.HIGH;
            jsObj = mVolleySingleton.submitBlockingJSONObjectRequest(context, request_url, reqPriority, cacheTag, true, extra_param);
            Log.e(TAG, "response is " + jsObj);
            if (jsObj != null) {
                try {
                    if (jsObj.getString("ok").equals("1")) {
                        result = MTSchedules.saveFullScheduleWebJsonResponse(jsObj, record.getDbRecord()) ? 1 : 0;
                    } else {
                        result = 0;
                        MTErrorHandler.reportError(TAG, "Got Ok=0 response=" + jsObj + "; extra_params=" + extra_param);
                    }
                    Utils.checkForGcmUpdateInWebResponse(jsObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 0;
                    MTErrorHandler.reportError(TAG, "unable to parse Ok response in web meta data request. response=" + jsObj + "; extra_params=" + extra_param, e);
                }
            } else {
                if (new ConnectivityModel(context).isConnected()) {
                    result = 0;
                } else {
                    result = -1;
                }
            }
        }
        return result;
    }
}
