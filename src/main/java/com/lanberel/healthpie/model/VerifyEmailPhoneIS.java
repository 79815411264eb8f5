/*
 * Submits an email or phone verification code and applies the result locally.
 * sendVerifCodeToServer normalises the code, packs owner and code as request parameters for
 * /open/verif and enqueues this service with the flags that steer post-processing. onHandleWork
 * lets the inherited HTTP handling run, then on status 1 with a verified or already_verified reply
 * updates the profile and the master email or phone flag; on other statuses it can queue the code
 * for SMS. The response bundle is stored in TempMemory under a tag when one is given and is
 * broadcast with response_status after every run.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class VerifyEmailPhoneIS extends MTBaseHttpRequestIS {

    protected final String TAG = "MTVERIFYEMAILPHONEIS";

    //Params that need to sent on intent
    public static final String VERIF_CODE_STRING = "verif_code";
    public static final String TAG_STRING = "tag";
    public static final String FIRE_ON_SMS_STRING = "fire_on_sms";
    public static final String ACTION_QUEUE_REMOVE_STRING ="remove_from_action_queue";
    public static final String ACTION_ON_ID_STRING = "action_on_id";
    public static final String OWNER_TYPE_STRING = "owner_type";
    public static final String OWNER_TYPE_PHONE = "phone";
    public static final String OWNER_TYPE_EMAIL = "email";
    public static final String UPDATE_PROFILE_STRING="update_profile";
    public static final String UID_STRING="uid";
    public static final String EMAIL_PHONE_STRING = "owner";

    //App flags to be updated on successful result or saved in broadcastBundle
    public static final String VERIFIED_STRING = "status";
    public static final String ALREADY_VERIFIED = "already_verified";
    public static final String VERIFIED = "verified";
    /**
     * Gates reading uuid and cookie from the reply and saving them as credentials; with the value
     * false both steps are skipped.
     */
    public static final Boolean UPDATE_CREDENTIALS = false;

    public VerifyEmailPhoneIS() {
        super(VerifyEmailPhoneIS.class.getSimpleName());
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, VerifyEmailPhoneIS.class, 36, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The request runs first; every later step reads the responseBundle and response_status it
        // leaves behind.
        super.onHandleWork(intent);

        String tagString = intent.getStringExtra(TAG_STRING);
        String owner_type = intent.getStringExtra(OWNER_TYPE_STRING);
        Boolean fire_on_sms = intent.getBooleanExtra(FIRE_ON_SMS_STRING, false);
        Boolean remove_from_queue = intent.getBooleanExtra(ACTION_QUEUE_REMOVE_STRING, false);
        Boolean update_profile = intent.getBooleanExtra(UPDATE_PROFILE_STRING, false);
        String action_on_id = intent.getStringExtra(ACTION_ON_ID_STRING);
        String uid = intent.getStringExtra(UID_STRING);
        String owner = intent.getStringExtra(EMAIL_PHONE_STRING);

        if (responseBundle == null) responseBundle = new Bundle();

        if (responseBundle.size() > 0) {
            if(response_status == 1) {
                String rspJsonString =  responseBundle.getString("response_rsp", null);
                // Defaults to failed so a reply that cannot be parsed, or lacks the status key,
                // leaves nothing marked verified.
                String status = "failed";
                String uuid_from_rsp_json = "", cookie = "";
                try {
                    JSONObject finalResponseStringJson = new JSONObject(rspJsonString);
                    status = finalResponseStringJson.getString(VERIFIED_STRING);
                    //Extract cookie and uuid only when credentials are to be updated
                    if(UPDATE_CREDENTIALS) {
                        if(finalResponseStringJson.has("uuid")){
                            uuid_from_rsp_json = finalResponseStringJson.getString("uuid");
                        }
                        if(finalResponseStringJson.has("cookie")){
                            cookie = finalResponseStringJson.getString("cookie");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MTErrorHandler.reportError(TAG, "Unable to parse rspJsonString=" + rspJsonString, ex);
                }

                if(status.equalsIgnoreCase(VERIFIED) || status.equalsIgnoreCase(ALREADY_VERIFIED)){
                    //flag profile and settings
                    if(!update_profile) uid = MTProfiles.getMasterProfileUid();

                    // Skipped when owner or uid is null or empty. For an email, uv_email is
                    // blanked and owner written to email; for a phone, uv_mobile and mobile
                    // likewise; any other owner_type is reported, yet the bundle holding only uid
                    // is still saved.
                    if(owner != null && !owner.equals("") && uid != null && !uid.equals("")){
                        Bundle profile_update = new Bundle();
                        profile_update.putString("uid", uid);
                        if(owner_type.equals(OWNER_TYPE_EMAIL)) {
                            profile_update.putString("uv_email", "");
                            profile_update.putString("email", owner);
                        }else if(owner_type.equals(OWNER_TYPE_PHONE)) {
                            profile_update.putString("uv_mobile", "");
                            profile_update.putString("mobile", owner);
                        }else{
                            MTErrorHandler.reportError(TAG, "Could not get correct owner_type="+owner_type);
                        }
                        MTProfiles.saveProfileChanges(profile_update);
                    }
                    if(owner_type.equals(OWNER_TYPE_EMAIL)){
                        String masterEmailSetting = MTSettings.getMasterEmail();
                        // The master flag changes only when the verified owner equals the stored
                        // master email and it is not yet verified.
                        if(!MTSettings.isMasterEmailVerified() && masterEmailSetting != null && owner != null && masterEmailSetting.equals(owner)){
                            MTSettings.setMasterEmailVerified();
                        }
                    }else if(owner_type.equals(OWNER_TYPE_PHONE)){
                        String masterPhoneNumberSetting = MTSettings.getMasterPhoneNumber();
                        // The verify_phone entry is removed only inside this branch, so if the
                        // master phone was already verified or differs from owner, the entry stays
                        // queued even when remove_from_queue is true.
                        if(!MTSettings.isMasterPhoneVerified() && masterPhoneNumberSetting != null && owner != null && masterPhoneNumberSetting.equals(owner)){
                            MTSettings.setMasterPhoneVerified();
                            if(remove_from_queue) {
                                MTAppLiveSingleton.ActionQueue.removeActionFromQueue("verify_phone", action_on_id);
                            }
                        }
                    }

                    if(UPDATE_CREDENTIALS){
                        if (LoginRegistrationIS.isUserNamePasswordValid(uuid_from_rsp_json, cookie)){
                            MTSettings.saveCredentials(uuid_from_rsp_json, cookie);
                            MTSettings.setMasterPhoneVerified(); //By default successful if we get credential back
                        }else{
                            MTErrorHandler.reportError(TAG, "Got verified response but not valid username and password. "+responseBundle);
                        }
                    }

                }

            }else{ //Handle Error response
                // Reached for any status other than 1 with a non-empty response bundle; the code
                // is queued as a verify_phone action only when fire_on_sms is true and verif_code
                // is non-empty.
                if(fire_on_sms){
                    //We can fire the verif code as sms
                    String verif_code = intent.getStringExtra(VERIF_CODE_STRING);
                    if(verif_code != null && !verif_code.equals("")) {
                        MTAppLiveSingleton.ActionQueue.addActionToQueue("verify_phone", verif_code, new JSONObject(), 0, true, true);
                    }
                }
            }
        }

        // Stored under the caller's tag so the reply can be read later; the broadcast below is
        // sent either way.
        if (tagString != null && !tagString.equals("")) {
            MTAppLiveSingleton.TempMemory.storeBundle(tagString, responseBundle);
        }

        new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.emailphoneverification", response_status, responseBundle);
    }

    /**
     * Builds and enqueues the verification request. owner goes both into the request parameters
     * and onto the intent, so onHandleWork can compare it with the master settings; the cleaned
     * code becomes action_on_id for queue removal.
     */
    public static void sendVerifCodeToServer(Context context, String owner, String verif_code, Boolean remove_from_queue, String owner_type, Boolean update_profile, String uid) {
        Bundle extra_params = new Bundle();

        // Strips dashes and whitespace so typed forms match; e.g. 12-34 56 becomes 123456.
        verif_code = verif_code.replaceAll("-", "").replaceAll("\\s+",""); //Remove dashes and white spaces
        extra_params.putString(EMAIL_PHONE_STRING, owner);
        extra_params.putString("code", verif_code);

        String url = MTAppLiveSingleton.MT_BASE_URL + "/open/verif";
        Intent intent = new Intent(context, VerifyEmailPhoneIS.class);
        intent.putExtra("url", url);
        intent.putExtra("extra_param", extra_params);
        // Only put when given; if null, onHandleWork reads the default false.
        if(remove_from_queue != null) {
            intent.putExtra(ACTION_QUEUE_REMOVE_STRING, remove_from_queue);
        }
        intent.putExtra(ACTION_ON_ID_STRING, verif_code);
        intent.putExtra(OWNER_TYPE_STRING, owner_type);
        intent.putExtra(UPDATE_PROFILE_STRING, update_profile);
        intent.putExtra(UID_STRING, uid);
        intent.putExtra(EMAIL_PHONE_STRING, owner);
        enqueueWork(context, intent);
    }

}
