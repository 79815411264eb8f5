/*
 * Finishes a login or registration request after the base class has run it. When responseBundle
 * holds data and response_status is 1, the JSON reply under "response_rsp" is parsed. For the
 * codes "mobile_exists" and "logged_in", the user id, cookie, consent flag and tid are saved
 * through MTSettings, but only if id and cookie are both non-empty. Whatever happened, the bundle
 * is then stored in TempMemory under the intent's "tag" extra and sent as a local broadcast with
 * response_status, so a listener can read the outcome from either place.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class LoginRegistrationIS extends MTBaseHttpRequestIS {
    protected final String TAG = "MTBASEINTENTSERVICE";

    public static final String TAG_STRING = "tag";
    public static final String TID_STRING = "tid";

    //keys for server response that have json value
    public static final String RESPONSE_CODE_STRING = "code";
    public static final String RECORDS_CONSENT_STRING = "records_consent";

    public LoginRegistrationIS(){
        super("LoginRegistrationIS");
    }

    public static void enqueueWork(Context context, Intent intent){
        enqueueWork(context, LoginRegistrationIS.class, 42, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        super.onHandleWork(intent);
        String tag = intent.getStringExtra(TAG_STRING);

        // Guarantees a non-null bundle for the store and broadcast at the end, even when the base
        // produced none.
        if(responseBundle==null){
            responseBundle = new Bundle();
        }

        if(responseBundle.size()>0 && response_status==1){
            String rspJsonString = responseBundle.getString("response_rsp", null);
            String rspMTCode = "unknown"; //default when the response cannot be parsed
            String userId = "";
            String userTid = "";
            String cookie = "";
            // Consent defaults to true when the reply has no records_consent; if present, any
            // value other than "agree" gives false.
            boolean tos_flag = true;

            try {
                JSONObject rspJsonObj = new JSONObject(rspJsonString);
                rspMTCode = rspJsonObj.getString(RESPONSE_CODE_STRING);
                userId = (rspJsonObj.has("uuid")) ? rspJsonObj.getString("uuid") : "";
                cookie = (rspJsonObj.has("cookie")) ? rspJsonObj.getString("cookie") : "";
                if(rspJsonObj.has(TID_STRING)){
                    userTid = rspJsonObj.getString(TID_STRING);
                }
                if(rspJsonObj.has(RECORDS_CONSENT_STRING)) {
                    tos_flag = rspJsonObj.getString(RECORDS_CONSENT_STRING).equals("agree");
                }
            } catch (Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Unable to parse rspJsonString=" + rspJsonString, e);
            }

            switch(rspMTCode){
                case "mobile_exists":
                    if(isUserNamePasswordValid(userId, cookie)) {
                        MTSettings.saveCredentials(userId, cookie, tos_flag, userTid);
                    }
                    break;
                case "registered":
                    break;
                case "logged_in":
                    if(isUserNamePasswordValid(userId, cookie)) {
                        MTSettings.saveCredentials(userId, cookie, tos_flag, userTid);
                    }
                    break;
            }

        }
        MTAppLiveSingleton.TempMemory.storeBundle(tag, responseBundle);
        new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT).broadcastIntentWithState("com.lanberel.healthpie.broadcast.loginregistration", response_status, responseBundle);
    }

    public static Boolean isUserNamePasswordValid(String loginIdStr, String loginCookieStr){
        // True only when both strings are non-null and non-empty; ("u1", "") gives false.
        return !(loginIdStr == null || loginCookieStr == null || loginIdStr.equals("") || loginCookieStr.equals(""));
    }
}
