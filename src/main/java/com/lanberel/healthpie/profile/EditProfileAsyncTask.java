/*
 * Sends a profile change to the server on a background thread and stores it locally only after an
 * ok response. Callers must call setInputs first, then pass three bundles to execute: the server
 * parameters, the values to save locally, and a map from keys to display text. onPreExecute
 * disables the dialog buttons and shows its inline progress bar, or shows a progress dialog when
 * no dialog is given. doInBackground makes a blocking request and returns a status of 1, 0 or -1
 * plus the server's email or phone response. onPostExecute uses that result to update the dialog,
 * the toasts, the matching text views and the callback.
 */
package com.lanberel.healthpie.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTVolleySingleton;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Set;

/*
    -Saves profile changes (meta values such as dob and gender, or email/phone) on the server first;
    only after the server has accepted them are the values stored locally.
    -If no network is available, return without saving.
 */



public class EditProfileAsyncTask extends AsyncTask<Bundle, Void, Bundle> {

    /**
     * These three values are compared against the email or mobile field of the server's rsp
     * object.
     */
    public static final String  EXISTS_RSP = "exists";
    public static final String  SAVED_RSP = "registered";
    public static final String  ALREADY_VERIEFIED_RSP = "already_verified";
    /**
     * Both constants are true and serve as readable flag arguments to setInputs.
     */
    public static final Boolean  DELETE_UV_EMAIL_PHONE = true;
    public static final Boolean  RESEND_CODE = DELETE_UV_EMAIL_PHONE;
    private static final String TAG = "MTEDITPROFILEASYNCTASK";
    private Context currentContext;
    private Activity baseActivity;
    private Dialog openedDialog;
    private Button positiveButton, negativeButton;
    private Bundle tvIdTextPair;
    private String typeTag;
    private ProgressDialog progressDialog;
    /**
     * May be null; every use below checks for that.
     */
    private ProfileFragmentCallback profileFragmentCallback;
    private ProfileSingleViewFragment profileSingleViewFragment = null;
    /**
     * When true, the request goes to /usr/ruvme, and success also requires rsp.status to be
     * "completed".
     */
    private Boolean deleteUvEmailPhone = false;
    /**
     * When true, a "registered" response is not saved locally, and a resend progress message and
     * resend toasts are shown instead.
     */
    private Boolean resendCode = false;


    //Callback to the profile fragment
    public interface  ProfileFragmentCallback{
        void updateNavigationBar(String profileMetaKey);
        void emailPhoneSavedStatus(String profileMetaKey, String savedRsp);
        void emailPhoneDeletedStatus(String type_tag, Integer status);
    }

    public void setInputs(Context currentContextI, Activity baseActivityI, Dialog openedDialogI, ProfileFragmentCallback profileFragmentCallbackI, ProfileSingleViewFragment profileSingleViewFragmentI, String typeTagI, Boolean deleteUvEmailPhoneI, Boolean resendCodeI){
        currentContext = currentContextI;
        baseActivity = baseActivityI;
        openedDialog = openedDialogI;
        profileFragmentCallback = profileFragmentCallbackI;
        profileSingleViewFragment = profileSingleViewFragmentI;
        typeTag = typeTagI;
        deleteUvEmailPhone = deleteUvEmailPhoneI;
        resendCode = resendCodeI;
    }

    @Override
    protected void onPreExecute() {
        //Progress Dialog can be shown from here
        super.onPreExecute();
        // With a dialog, both buttons are disabled to block repeated submissions while the request
        // runs; onPostExecute re-enables them.
        if(openedDialog != null) {
            positiveButton = ((AlertDialog) openedDialog).getButton(AlertDialog.BUTTON_POSITIVE);
            negativeButton = ((AlertDialog) openedDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setEnabled(false);
            negativeButton.setEnabled(false);
            //Now, show indeterminate progress bar inside <dialog_layout> element
            ProgressBar pb = (ProgressBar) openedDialog.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick);
            if(pb!=null) pb.setVisibility(View.VISIBLE);
        }else{
            // Without a dialog, a progress dialog is created here, which onPostExecute later
            // dismisses.
            if (resendCode){
                progressDialog = Utils.showProgressDialog(baseActivity, null, R.string.pdlg_resend_code);
            }else{
                progressDialog = Utils.showProgressDialog(baseActivity, null, R.string.pdlg_save_profile);
            }
        }
    }

    @Override
    protected Bundle doInBackground(Bundle... param) {

        // Stored in a field because onPostExecute reads it on the main thread to update the views.
        tvIdTextPair = param[2];                    //<R.id> received as bundle-key, and corresponding string as bundle val
        Bundle processResult = new Bundle();
        /*
            processResult will ALWAYS contain
            (1)<"status"> which stores integer; 0=Failed, 1=request processed successfully, -1=no network available
            (2)<"saved_rsp"> which stores email saved response, if any
        */
        processResult.putString("saved_rsp", "");
        // Stays 0 (failed) unless a branch below sets it, e.g. a null response while the device is
        // connected still gives 0.
        Integer _metaRequestStatus = 0;
        Bundle extraParamsBundle = param[0];
        MTVolleySingleton mtVolleySingleton = MTVolleySingleton.getInstance();
        String url = "";
        if(deleteUvEmailPhone)  url = (MTAppLiveSingleton.MT_BASE_URL + "/usr/ruvme");
        else url = (MTAppLiveSingleton.MT_BASE_URL + "/usr/uprof");
        // A blocking call is acceptable here because doInBackground runs off the main thread.
        JSONObject responseObj = mtVolleySingleton.submitBlockingJSONObjectRequest(currentContext, url, Request.Priority.HIGH, "records_images_upload", false, extraParamsBundle);
        Log.e(TAG, "response is " + responseObj);
        //Report error to server (in case of Ok=0 response/or response-parse-error) else if network error, alert the same to user
        if (responseObj == null) {
            ConnectivityModel conMod = new ConnectivityModel(currentContext);
            // A null response counts as -1 only when the device reports no connection, which makes
            // onPostExecute show the retry message instead of the generic failure toast.
            if(!conMod.isConnected()) _metaRequestStatus = -1;
        }else {
            try {
                String ok = responseObj.getString("ok");
                if (ok.equals("1")) {
                    // Three cases follow: deleting an unverified email or phone, saving an email
                    // or phone, and any other meta value.
                    if(deleteUvEmailPhone){
                        String status = responseObj.getJSONObject("rsp").getString("status");
                        if(status.equals("completed")) {
                            MTProfiles.saveProfileChanges(param[1]);
                            _metaRequestStatus = 1;
                        }
                    }
                    else if ((typeTag.equals("email")) || (typeTag.equals("phone"))){
                        String savedRsp = "";
                        if(typeTag.equals("email")) savedRsp = responseObj.getJSONObject("rsp").getString("email");
                        if(typeTag.equals("phone")) savedRsp = responseObj.getJSONObject("rsp").getString("mobile");
                        // The response is recorded even when it matches neither case below, e.g.
                        // "exists" leaves status 0, and onPostExecute then shows the
                        // already-exists toast.
                        processResult.putString("saved_rsp", savedRsp);
                        if(savedRsp.equals(SAVED_RSP)){
                            // When resending a code, the server response alone decides success,
                            // and nothing is saved locally.
                            if(!resendCode) MTProfiles.saveProfileChanges(param[1]);
                            _metaRequestStatus = 1;
                        }else if(savedRsp.equals(ALREADY_VERIEFIED_RSP)){
                            // An already-verified email or phone is stored through a separate
                            // MTProfiles call and still counts as success.
                            MTProfiles.saveAsAlreadyVerifiedEmailPhone(param[1]);
                            _metaRequestStatus = 1;
                        }
                    }else {
                        //All other meta data is saved locally right away
                        MTProfiles.saveProfileChanges(param[1]);
                        _metaRequestStatus = 1;
                    }

                }else {
                    //Response Ok=0, report error to server
                    MTErrorHandler.reportError(TAG,"Got Ok=0 response="+responseObj+"; extra_params="+extraParamsBundle);
                }
            } catch (Exception e) {
                // A missing key, such as no "ok" or no "rsp" object, lands here with status still
                // 0, so the user sees the generic failure toast.
                e.printStackTrace();
                //Exception has occured while parsing the Ok response for a web meta save request;
                //report this error to server
                MTErrorHandler.reportError(TAG,"unable to parse Ok response in web meta save request. response="+responseObj+"; extra_params="+extraParamsBundle,e);
            }
        }
        // Set last so that every path, including the exception path, returns a status.
        processResult.putInt("status", _metaRequestStatus);
        return processResult;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Bundle processResult) {
        // Without an activity there is nothing to update or dismiss, so the result is dropped.
        if(baseActivity==null) return;
        Integer _metaRequestStatus = processResult.getInt("status");
        String savedRsp = processResult.getString("saved_rsp");
        int activityId = R.id.profile_activity_container;
        // The profile container is looked up so that text views are updated only when this
        // activity actually holds it.
        View layout = baseActivity.findViewById(activityId);
        TextView tv = null;
        //End Progress Indicator display.
        if(openedDialog!=null) {
            ProgressBar pb = (ProgressBar) openedDialog.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick);
            if(pb!=null) pb.setVisibility(View.GONE);
        }
        else{
            // With no dialog, onPreExecute created progressDialog, so it is dismissed here.
            progressDialog.dismiss();
        }

        // On success the dialog becomes a confirmation: Save is hidden, Cancel is relabelled OK,
        // the header reads success, and the content is replaced by the status text when that view
        // exists.
        if(_metaRequestStatus==1){
            //Show the success state in the opened dialog
            if(openedDialog!=null) {
                positiveButton.setVisibility(View.GONE);
                negativeButton.setText(R.string.okText);
                TextView dh = ((TextView) openedDialog.findViewById(R.id.dialog_header_text));
                dh.setText(R.string.successText);
                //set status text
                TextView dst = (TextView) openedDialog.findViewById(R.id.mt_dialog_status_text);
                if (dst != null) {
                    dst.setVisibility(View.VISIBLE);
                    dst.setText(R.string.tst_changes_saved);
                    LinearLayout contentLayout = (LinearLayout) openedDialog.findViewById(R.id.lanberel_dialog_content_layout);
                    if (contentLayout != null) contentLayout.setVisibility(View.GONE);
                }
            }
            // For a resend, the toast depends on the response, and the code-sent message appends
            // the type tag, e.g. the text followed by "email".
            if(resendCode){
                if(savedRsp.equals(ALREADY_VERIEFIED_RSP)){
                    if(typeTag.equals("email")){
                        Toast.makeText(currentContext, R.string.tst_email_already_verif, Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(currentContext, R.string.tst_phone_already_verif, Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(currentContext, currentContext.getString(R.string.tst_email_phone_code_sent) + typeTag, Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(currentContext, R.string.tst_changes_saved, Toast.LENGTH_SHORT).show();
            }
                // Each key in tvIdTextPair is resolved by name to the view id "profile_<key>_tv",
                // e.g. "age_dob_gender" gives profile_age_dob_gender_tv; getIdentifier returns 0
                // when no such id exists, hence the check for a positive id.
                if(layout !=null) {
                    Set set = tvIdTextPair.keySet();
                    for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        activityId = baseActivity.getResources().getIdentifier("profile_" + key + "_tv", "id", baseActivity.getPackageName());
                        if (activityId > 0) {
                            tv = (TextView) baseActivity.findViewById(activityId);
                        }
                        if (tv != null) {
                            String str_text = tvIdTextPair.getString(key);
                            tv.setText(str_text);
                            tv.setVisibility(View.VISIBLE);
                            if(profileSingleViewFragment != null) profileSingleViewFragment.enableTV(key);
                        }
                        //Tell ProfileFragment to update its navigation bar items(i.e. set their meta strings)
                        if(profileFragmentCallback != null) {
                            profileFragmentCallback.updateNavigationBar(key);
                            profileFragmentCallback.emailPhoneSavedStatus(key, savedRsp);
                        }
                    }
                    // The delete result is reported once, after the loop, with the type tag
                    // instead of a per-key value.
                    if(deleteUvEmailPhone && profileFragmentCallback!=null){
                        profileFragmentCallback.emailPhoneDeletedStatus(typeTag, _metaRequestStatus);
                    }
                }
        }
        else if(_metaRequestStatus==-1){ //_metaRequestStatus=-1 because of network error
            // Save is re-enabled so the user can retry; Cancel is re-enabled at the end for every
            // outcome.
            if(openedDialog!=null) positiveButton.setEnabled(true);
            Toast.makeText(currentContext, R.string.no_internet_retry_string, Toast.LENGTH_SHORT).show();
        }
        else{
            if(openedDialog!=null) positiveButton.setEnabled(true);
            // Only email and phone saves can return "exists"; any tag other than "email" gets the
            // phone message.
            if(savedRsp.equals(EXISTS_RSP)){
                if(typeTag.equals("email")){
                    Toast.makeText(currentContext, R.string.tst_email_already_exists, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(currentContext, R.string.tst_phone_exists, Toast.LENGTH_LONG).show();
                }
            }else {
                Toast.makeText(currentContext, R.string.tst_request_failed, Toast.LENGTH_SHORT).show();
            }
        }
        // Cancel is re-enabled on every outcome; after a success it reads OK and closes the
        // dialog.
        if(openedDialog!=null) negativeButton.setEnabled(true);
    }




}
