/*
 * Requests first-login prompt settings through MTBaseHttpRequestIS, then schedules a one-time info
 * dialog. The dialog's title, text, buttons and delay come from the reply or fall back to app
 * strings. onHandleWork sets the url, should_cache and extra_param extras before handing off to
 * the base class, then reads the inherited rspJsonObj. A stored preference flag stops the dialog
 * from being scheduled again once it has been.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanberel.healthpie.R;

public class ScheduleFirstTimeLoginPromptIS extends MTBaseHttpRequestIS {
    protected final String TAG = "MTSCHFTLOGINPROMPTIS";

    public ScheduleFirstTimeLoginPromptIS() {
        super("ScheduleFirstTimeLoginPromptIS");
    }

    public static void enqueueWork(Context context, Intent work) {
        // Queues work under the fixed job id 2.
        enqueueWork(context, ScheduleFirstTimeLoginPromptIS.class, 2, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A server set by healthpie.base_url (see MTAppLiveSingleton) also serves this, on its host.
        String baseUrl = System.getProperty("healthpie.base_url");
        intent.putExtra("url", (baseUrl == null ? "https://www.healthapp.example" : baseUrl.replaceFirst("^(\\w+://[^/]+).*", "$1")) + "/pie/gconst/ftlconst");
        intent.putExtra("should_cache", false);
        Bundle extra_params = new Bundle();
        intent.putExtra("extra_param", extra_params);
        //schedule rest query
        super.onHandleWork(intent);
        // Must come after the base class handles the request, since it reads rspJsonObj.
        scheduleFirstTimePromptDialogOnLogin();
    }

    private void scheduleFirstTimePromptDialogOnLogin() {
        Boolean doesLocalFirstTimePromptExists = DbPreferencesDbProxy.getDbPreferenceBoolean("first_time_prompt_dlg_onlogin_scheduled");
        // A null result is treated like false.
        if (doesLocalFirstTimePromptExists != null && doesLocalFirstTimePromptExists) {
            //It already got scheduled once. So don't do it again
            return;
        }
        String title = "";
        String content = getString(R.string.prompt_sp_email_available);
        // Default of 300000 ms; an absent or zero sea_del keeps it.
        Long delay = 5 * 60 * 1000L; //default is 5 mins
        String posButton = getString(R.string.textShowMore);
        String negButton = getString(R.string.cancelText);


        try {
            // Each server field starts empty so that a missing key falls through to the default.
            String serverTitle = "";
            String serverContent = "";
            long serverDelay = 0L;
            String serverPosButton = "";
            String serverNegButton = "";

            if (rspJsonObj.has("sea_ttl"))
                serverTitle = rspJsonObj.getString("sea_ttl");

            if (rspJsonObj.has("sea_cont"))
                serverContent = rspJsonObj.getString("sea_cont");

            if (rspJsonObj.has("sea_del"))
                serverDelay = rspJsonObj.getLong("sea_del") * 1000; //After n seconds from server.

            if (rspJsonObj.has("sea_pb"))
                serverPosButton = rspJsonObj.getString("sea_pb");

            if (rspJsonObj.has("sea_nb"))
                serverNegButton = rspJsonObj.getString("sea_nb");

            // server values override the defaults only when present and non-empty
            title = serverTitle;
            content = serverContent.equals("") ? content : serverContent;
            posButton = serverPosButton.equals("") ? posButton : serverPosButton;
            negButton = serverNegButton.equals("") ? negButton : serverNegButton;
            delay = (serverDelay == 0) ? delay : serverDelay;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(TAG, "got content=" + content);
        Log.e(TAG, "got delay=" + delay);
        Utils.showInfoDialogAfterTimeInMillis(this, delay
                , new Bundle(), title, content, 1
                , "profile", "highlight_sp_email", "", posButton, negButton
                , LocalBroadcastMessageIS.REQUEST_CODE.RC_SP_EMAIL_SUPPORT_DLG);
        // Set only after scheduling, so if scheduling throws, a later run tries again.
        DbPreferencesDbProxy.setDbPreferenceBoolean("first_time_prompt_dlg_onlogin_scheduled", true);
    }


}
