/*
 * Uploads queued save_setting actions to the server in one blocking request to /usr/usett. Each
 * queued id is sorted: web settings are renamed to their web column and put straight into the
 * upload bundle, while app settings are merged into the app_settings JSON the server already
 * holds, which is first fetched from /usr/gsett. After the upload replies ok 1, the sent web
 * settings leave the action queue, and the app settings only if they were merged. response_status
 * ends as 1 on success, 0 on a failed or unreadable reply, and -1 when offline.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingsUploadIS extends JobIntentService {
    private final String TAG = "SETTINGSUPLOADIS";
    protected Context currentContext;
    protected Integer response_status;

    public SettingsUploadIS() {
    }

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects this job id to be the same for every enqueue of this class.
        enqueueWork(context, SettingsUploadIS.class, 3, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        currentContext = getApplicationContext();
        // Every queued action named save_setting; each one's action_on_id is looked up as a
        // settings column below.
        ArrayList<Bundle> bundleActionsInQueue = MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("save_setting");

        // An empty queue ends the job before any network call.
        if (bundleActionsInQueue.size() == 0) return;

        ArrayList<String> appSettingsToCommit = new ArrayList<String>();
        ArrayList<String> webSettingsToCommit = new ArrayList<String>();
        Bundle webAppSettingsBundle = new Bundle();
        for (Bundle bundle : bundleActionsInQueue) {
            String actionOnIdString = bundle.getString("action_on_id");
            // App settings are held back for the merge below rather than sent as separate fields.
            if (MTSettings.SettingsColumn.isAppSetting(actionOnIdString)) {
                appSettingsToCommit.add(actionOnIdString);
                continue;
            }

            String committedFromLocalToWeb = MTSettings.SettingsColumn.getLocalToWebColumn(actionOnIdString);
            String webAppSettingCommittedString = MTSettings.SettingsColumn.getPreferenceSettingString(actionOnIdString);
            // A setting with no stored value is reported and left out of webSettingsToCommit, so
            // it is not sent and stays queued.
            if (webAppSettingCommittedString == null) {
                MTErrorHandler.reportError(TAG, "Got to upload null for setting=" + committedFromLocalToWeb);
                continue;
            }

            webAppSettingsBundle.putString(committedFromLocalToWeb, webAppSettingCommittedString);
            webSettingsToCommit.add(actionOnIdString);
        }

        Log.v(TAG, "Found " + bundleActionsInQueue.size() + " settins to upload");

        // Starts as an empty object so the merge has a base when the server holds no app_settings.
        String previousAppSettingJson = new JSONObject().toString();
        Boolean downloadSuccessful = false;
        if (appSettingsToCommit.size() > 0) { //Need to commit app settings. First thing is download to get the current packet and then update

            currentContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
            String url = MTAppLiveSingleton.MT_BASE_URL + "/usr/gsett";

            Bundle extra_params = new Bundle();
            extra_params.putString("uid", MTProfiles.getMasterProfileUid());

            // A null result is handled as no reply: downloadSuccessful stays false whether or not
            // the device is connected.
            JSONObject response = MTVolleySingleton.getInstance().submitBlockingJSONObjectRequest(currentContext,
                    url, Request.Priority.HIGH, "records_images_upload", false, extra_params);

            Log.e(TAG, "download response is " + response);

            JSONObject rspJsonObject = new JSONObject();

            if (response == null) {
                ConnectivityModel connectivityModel = new ConnectivityModel(currentContext);
                if (!connectivityModel.isConnected()) {
                    //Did not process. We will try later
                    downloadSuccessful = false;

                } else {
                    downloadSuccessful = false;
                    Log.v(TAG, "unable to download settings");
                }

            } else {
                try {
                    String okString = response.getString("ok");

                    if (okString.equals("1")) {
                        // The first key of rsp is taken as the user id whose object holds
                        // app_settings; an empty rsp makes next() throw, which the catch below
                        // turns into a failed download.
                        String userIdString = response.getJSONObject("rsp").keys().next();
                        rspJsonObject = response.getJSONObject("rsp");
                        JSONObject userObject = rspJsonObject.getJSONObject(userIdString);
                        previousAppSettingJson = new JSONObject().toString();
                        if (userObject.has("app_settings") && !userObject.isNull("app_settings")) {
                            previousAppSettingJson = userObject.getString("app_settings");
                            // An empty string is replaced by {} so the JSONObject parse in the
                            // merge step does not throw.
                            if (previousAppSettingJson == null || previousAppSettingJson.equals("")) {
                                previousAppSettingJson = new JSONObject().toString();
                            }
                        }
                        downloadSuccessful = true;

                    } else {
                        downloadSuccessful = false;
                        MTErrorHandler.reportError(TAG, "Got Ok=0 response=" + response + "; extra_params=" + extra_params);
                    }

                    Utils.checkForGcmUpdateInWebResponse(response);
                } catch (Exception jsonEx) {
                    //Did not process. We will try later
                    downloadSuccessful = false;
                    jsonEx.printStackTrace();
                    MTErrorHandler.reportError(TAG, "unable to parse Ok/rsp/uid response in web meta save request. response=" + response + "; extra_params=" + extra_params, jsonEx);
                }
            }

        }


        Boolean addedAppSetting = false;
        // Without a successful fetch the app settings are not merged, not uploaded and not removed
        // from the queue; the web settings still go up below.
        if (appSettingsToCommit.size() > 0 && downloadSuccessful) {
            //Modify the settings
            try {
                JSONObject previousAppSettingJsonUpdated = new JSONObject(previousAppSettingJson);
                for (String appSPref : appSettingsToCommit) {
                    String fromSettingPreferenceString = MTSettings.SettingsColumn.getPreferenceSettingString(appSPref);
                    if (fromSettingPreferenceString == null) {
                        MTErrorHandler.reportError(TAG, "Got to upload null for setting=" + appSPref);
                        continue;
                    }
                    // Queued values overwrite server values with the same key; e.g. server
                    // {"a":"1"} plus queued a=2 and b=3 gives {"a":"2","b":"3"} in app_settings.
                    previousAppSettingJsonUpdated.put(appSPref, fromSettingPreferenceString);
                }
                webAppSettingsBundle.putString("app_settings", previousAppSettingJsonUpdated.toString());
                // Set only after the whole merge succeeded; it decides below whether app settings
                // leave the queue.
                addedAppSetting = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                MTErrorHandler.reportError(TAG, "Could not add stuf to downloaded app setting json", ex);
            }
        }

        // Preset, then replaced on every path below.
        response_status = 1;
        currentContext = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        String url = MTAppLiveSingleton.MT_BASE_URL + "/usr/usett";
        // The upload goes out even when only app settings were queued and their fetch failed, then
        // carrying just the uid.
        webAppSettingsBundle.putString("uid", MTProfiles.getMasterProfileUid());
        JSONObject response = MTVolleySingleton.getInstance().submitBlockingJSONObjectRequest(currentContext,
                url, Request.Priority.LOW, "records_images_upload", false, webAppSettingsBundle);

        Log.e(TAG, "upload response is " + response);

        JSONObject rspJsonObject = new JSONObject();

        if (response == null) {
            ConnectivityModel connectivityModel = new ConnectivityModel(currentContext);
            // -1 marks an offline device, 0 a missing reply while connected.
            if (!connectivityModel.isConnected()) {
                //Did not process. We will try later
                response_status = -1;

            } else {
                response_status = 0;
            }

        } else {
            try {
                String okString = response.getString("ok");

                if (okString.equals("1")) {
                    response_status = 1;
                    // Queue entries are removed only after ok 1; on any other result they remain
                    // for a later run.
                    for (String webSettingToCommit : webSettingsToCommit) {
                        MTAppLiveSingleton.ActionQueue.removeActionFromQueue("save_setting", webSettingToCommit);
                    }
                    if (addedAppSetting) {
                        for (String appSettingToCommit : appSettingsToCommit) {
                            MTAppLiveSingleton.ActionQueue.removeActionFromQueue("save_setting", appSettingToCommit);
                        }
                    }

                } else {
                    response_status = 0;
                    MTErrorHandler.reportError(TAG, "Got Ok=0 response=" + response + "; extra_params=" + webAppSettingsBundle);
                }

                // Runs for every reply that had a readable ok field, successful or not.
                Utils.checkForGcmUpdateInWebResponse(response);
            } catch (Exception jsonEx) {
                //Did not process. We will try later
                response_status = 0;
                jsonEx.printStackTrace();
                MTErrorHandler.reportError(TAG, "unable to parse Ok/rsp/uid response in web meta save request. response=" + response + "; extra_params=" + webAppSettingsBundle, jsonEx);
            }
        }

    }



}
