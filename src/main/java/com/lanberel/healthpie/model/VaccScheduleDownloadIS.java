/*
 * Fetches a vaccination schedule for one profile from /vacc/vacc and stores it. The intent must
 * carry a non-zero uid and a dob in dd/MM/yyyy; missing either sends a vaccchartdownload broadcast
 * with state 0 and makes no request. After a status-1 response the schedule is saved, and only if
 * that save succeeds is the dob written to settings and to the profile. The same broadcast, with
 * response_status, ends each run that reached the request.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class VaccScheduleDownloadIS extends MTBaseHttpRequestIS {

    protected final String TAG = "MTVACCSCHSDOWNLOADIS";
    public static final String UID_STRING = "uid";
    public static final String DOB_STRING = "dob";

    public VaccScheduleDownloadIS() {
        super(VaccScheduleDownloadIS.class.getSimpleName());
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, VaccScheduleDownloadIS.class, 14, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // 0 is the default when no uid extra is present, so uid 0 counts as missing.
        Long uid = intent.getLongExtra(UID_STRING, 0);
        String dob = intent.getStringExtra(DOB_STRING);
        if (uid == 0) {
            MTErrorHandler.reportError(TAG, "Could not process without uid. Please specify uid");
            new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.vaccchartdownload", 0, new Bundle());
            return;
        }
        if (dob == null || !Utils.isValidDateString(dob, "dd/MM/yyyy")) {
            MTErrorHandler.reportError(TAG, "Could not process without date of birth. Please specify dob");
            new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.vaccchartdownload", 0, new Bundle());
            return;
        }
        intent.putExtra("url", MTAppLiveSingleton.MT_BASE_URL + "/vacc/vacc");
        super.onHandleWork(intent);

        if (responseBundle == null) responseBundle = new Bundle();

        if (responseBundle.size() > 0) {
            if (response_status == 1) {
                String responseJsonString = responseBundle.getString("response_rsp", null);
                if (MTEmrSchedules.saveEmrSchFromWebJson(responseJsonString, uid)) {

                    //Update dob into profile table
                    MTSettings.saveVaccDOB(uid + "", dob);

                    Bundle bundle = new Bundle();
                    // The format check above guarantees three parts; e.g. 05/03/2010 gives
                    // dob_date 05, dob_month 03 and dob_year 2010.
                    String[] splitDob = dob.split("/");
                    String day = splitDob[0]; //01
                    String month = splitDob[1]; //01
                    String year = splitDob[2];//2010

                    bundle.putString("uid", uid + "");
                    bundle.putString("dob_year", year);
                    bundle.putString("dob_month", month);
                    bundle.putString("dob_date", day);

                    MTProfiles.saveProfileChanges(bundle);
                } else {
                    MTErrorHandler.reportError(TAG, "Could not save the vaccination schedule for uid=" + uid);
                }
            }
        }

        // Sent even when the schedule could not be saved, since the state is the HTTP status, not
        // the save result.
        new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.vaccchartdownload", response_status, new Bundle());
    }

}
