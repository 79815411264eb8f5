/*
 * Android fragment that takes the code the user received by email and submits it, either through
 * VerifyEmailPhoneIS when verification is required or as a login request queued to
 * LoginRegistrationIS. Results come back as two local broadcasts: login results go through
 * onTaskDoneReceiver into onTaskDone, and verification results go to
 * onEmailPhoneVerifiedMessageReceiver. The login receiver is removed in onPause. On resume, a
 * login result saved in TempMemory under the current tag is replayed, and a verification broadcast
 * that arrived while paused is replayed too. Success moves to the initialize screen, and failures
 * show a toast.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.LoginRegistrationIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VerifyEmailPhoneIS;

import org.json.JSONObject;

/**
 * Relies on baseActivity and currentContext inherited from MTBaseFragment for dialogs, toasts,
 * broadcasts and navigation.
 */
public class VerifyEmailFragment extends MTBaseFragment {

    private static final String TAG="MTVERIFYEMAILFRAGMENT";

    /**
     * Copied from the fragment arguments; emailIDArg is the address shown on screen and sent with
     * every request.
     */
    private String phoneNumberArg;
    private String isdCodeArg;
    private String emailIDArg;
    private String passwordArg;

    /**
     * Passed to MTSettings.saveCredentials only after the server confirms the email as verified.
     */
    private String uuid;
    private String passwd;
    private String tid;
    private Boolean record_consent;


    private View contentWindow;
    private ProgressDialog progressDialog;

    /**
     * Chooses the submission path in sendOTPCodeToServer: the verification service when true, a
     * direct login request when false.
     */
    private Boolean verificationRequired;
    /**
     * A new value is made for each login submit, "login_registration_" followed by the current
     * milliseconds. It is the key for reading a result from TempMemory on resume and is removed
     * once that result is handled.
     */
    private String currentTempMemoryTag;
    /**
     * True from onPause until the next onResume finishes its replay. The verification receiver
     * also reads it to decide whether to defer.
     */
    private Boolean resumeAfterPause=false;
    /**
     * Only the most recent verification broadcast received while paused is kept; an earlier one is
     * overwritten.
     */
    private Intent pendingVerificationIntent;

    private String phoneNumber;
    private String isdCode;
    private String emailID;
    private String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were set. A missing "verificationRequired" or "record_consent" reads
        // as false, which selects the login path.
        Bundle b = this.getArguments();
        phoneNumberArg = b.getString("phoneNumber");
        isdCodeArg = b.getString("isdCode");
        emailIDArg = b.getString("emailID");
        passwordArg = b.getString("password");
        uuid=b.getString("uuid");
        passwd=b.getString("passwd");
        tid=b.getString("tid");
        record_consent = b.getBoolean("record_consent");

        verificationRequired = b.getBoolean("verificationRequired");
        this.phoneNumber = phoneNumberArg;
        this.isdCode=isdCodeArg;
        this.emailID=emailIDArg;
        this.password=passwordArg;
        getActivity().getActionBar().setTitle(R.string.verify_email);
        Utils.setGATrackerOnFragEnter(baseActivity,"verify_email_fr");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentWindow = inflater.inflate(R.layout.login_registration_enter_email_verif_code_fragment, container, false);
        TextView emailTV=(TextView)contentWindow.findViewById(R.id.login_content_email_verif_textview);
        emailTV.setText(emailIDArg);
        setSendEmailOTPCodeListener();
        return contentWindow;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onPause removes the login receiver.
        registerBroadcastReceiverListener();
        String username = MTAppLiveSingleton.getMTUsername();
        String password = MTAppLiveSingleton.getMTUserPassword();
        if(resumeAfterPause) { // only after returning from a pause
            // If credentials are already valid, the screen moves on without looking at any stored
            // login result.
            if(LoginRegistrationIS.isUserNamePasswordValid(username,password)) {
                Utils.moveToInitializeScreen(baseActivity);
            } else if(MTAppLiveSingleton.TempMemory.containsTag(currentTempMemoryTag)) {
                onTaskDone(MTAppLiveSingleton.TempMemory.getBundle(currentTempMemoryTag));
            }
            // Cleared before the pending intent is replayed below; otherwise the receiver would
            // store the intent again instead of handling it.
            resumeAfterPause=false;
        }
        if(pendingVerificationIntent != null) {
            Intent pendingIntent = pendingVerificationIntent;
            // The field is cleared before the call so the same broadcast is handled only once.
            pendingVerificationIntent = null;
            onEmailPhoneVerifiedMessageReceiver.onReceive(baseActivity, pendingIntent);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the verification receiver is removed here, since the login receiver was already
        // removed in onPause.
        LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(onEmailPhoneVerifiedMessageReceiver);
    }
    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume re-registers, login results are not received by this fragment.
        // Verification results are held and handled in onResume.
        LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(onTaskDoneReceiver);
        resumeAfterPause=true;
    }
    private void setSendEmailOTPCodeListener() {
        ImageButton sendEmailOTPCodeButton = (ImageButton)contentWindow.findViewById(R.id.login_email_verif_code_button);
        sendEmailOTPCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOTPCodeToServer();
            }
        });
        Utils.setGATrackerOnButtonPress(baseActivity,"verify_email");
    }
    private void sendOTPCodeToServer() {
        Bundle extraParam = new Bundle();
        extraParam.putString("email",emailIDArg);
        EditText otpET = (EditText)contentWindow.findViewById(R.id.login_email_verif_code_edittext);

        String otp = otpET.getText().toString();
        // An empty field shows a prompt and sends nothing.
        if(otp==null || otp.equals("")) {
            Toast.makeText(currentContext,R.string.tst_enter_verif_code,Toast.LENGTH_SHORT).show();

            return;
        } else {
            // Removes hyphens and all whitespace, so "12-34 56" becomes "123456".
            otp = otp.replaceAll("-","").replaceAll("\\s+","");
            extraParam.putString("otp",otp);

            if(verificationRequired) {
                VerifyEmailPhoneIS.sendVerifCodeToServer(currentContext,emailIDArg, otp, true, "email", false, "");
            } else {
                String url = MTAppLiveSingleton.MT_BASE_URL +  "/usr/login" ;
                Intent intent = new Intent(currentContext, LoginRegistrationIS.class);
                intent.putExtra("url",url);
                intent.putExtra("extra_param",extraParam);
                // A fresh tag per request means a stale result from an earlier submit is not
                // matched on resume.
                currentTempMemoryTag = "login_registration_"+System.currentTimeMillis();
                intent.putExtra("tag",currentTempMemoryTag);
                LoginRegistrationIS.enqueueWork(currentContext, intent);
            }
            // Shown after either dispatch path; onTaskDone or the verification receiver dismisses
            // it when a result arrives.
            progressDialog = Utils.showProgressDialog(baseActivity,"",R.string.pdlg_verifying_just_a_moment) ;
        }
    }
    /**
     * Handles a login result bundle. A response_status of -1 means no connection, and 0 means a
     * request error. Any other status has its response_rsp parsed as JSON, and a "code" of
     * "logged_in" moves on. Every path removes the tag, so a later resume does not replay the same
     * result.
     */
    private void onTaskDone(Bundle responseBundle) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (responseBundle == null || responseBundle.size() == 0) {
            Toast.makeText(currentContext, R.string.error_loading_retry_string, Toast.LENGTH_LONG).show();
            MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
            return;
        }
        // Bundle.getInt returns 0 when the key is absent, so a bundle without a status is treated
        // as an error.
        int response_status = responseBundle.getInt("response_status");

        if (response_status == -1) {
            Toast.makeText(currentContext, R.string.no_internet_retry_string, Toast.LENGTH_LONG).show();
            MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
            return;
        }

        if (response_status == 0) {
            // Don't do anything except displaying the message
            Toast.makeText(currentContext, R.string.error_loading_retry_string, Toast.LENGTH_LONG).show();
            MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
            return;
        }
        String responseRsp = responseBundle.getString("response_rsp");
        // Stays "unknown" if the body is null or not valid JSON, which leads to the OTP-failed
        // toast.
        String code = "unknown";
        try {

            JSONObject jobj = new JSONObject(responseRsp);
            code = jobj.getString("code");
        } catch (Exception ex) {
            ex.printStackTrace();
            MTErrorHandler.reportError(TAG, "Unable to parse rspJsonString=" + responseRsp, ex);
        }

        if (code.equals("logged_in")) {
            Utils.moveToInitializeScreen(baseActivity);

        } else {
            Toast.makeText(currentContext, R.string.tst_otp_failed, Toast.LENGTH_LONG).show();
        }
        MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
    }
    private void registerBroadcastReceiverListener() {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(currentContext);
        // Matches the action that LoginRegistrationIS results are broadcast under; the DEFAULT
        // category is added to the filter.
        IntentFilter intentFilter = new IntentFilter("com.lanberel.healthpie.broadcast.loginregistration");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onTaskDoneReceiver, intentFilter);

        LocalBroadcastManager bManager2 = LocalBroadcastManager.getInstance(baseActivity);
        IntentFilter intentFilter2 = new IntentFilter("com.lanberel.healthpie.broadcast.emailphoneverification");
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        // This receiver stays registered across pauses, so it is removed first to avoid
        // registering it twice on each resume.
        bManager2.unregisterReceiver(onEmailPhoneVerifiedMessageReceiver);
        bManager2.registerReceiver(onEmailPhoneVerifiedMessageReceiver, intentFilter2);
    }
    private BroadcastReceiver onTaskDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service's result bundle travels under the "request_log" extra.
            Bundle responseBundle = intent.getBundleExtra("request_log");
            onTaskDone(responseBundle);

        }
    };
    private BroadcastReceiver onEmailPhoneVerifiedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While paused, the intent is kept for onResume instead of acting on the UI now.
            if (resumeAfterPause) {
                pendingVerificationIntent = intent;
                return;
            }
            Bundle responseBundle = intent.getBundleExtra("request_log");
            // The status comes from the intent itself. It defaults to 0 when missing, which ends
            // in the verification-failed toast.
            int response_status = intent.getIntExtra("request_status", 0);
            String responseRsp = responseBundle.getString("response_rsp", null);

            // Stays "failed" when the body can't be parsed, so a parse error never counts as
            // verified.
            String status = "failed";
            try {

                JSONObject jobj = new JSONObject(responseRsp);
                status = jobj.getString("status");
            } catch (Exception ex) {
                MTErrorHandler.reportError(TAG, "Unable to parse verified string in responseBundle=" + responseBundle, ex);
            }
            if (progressDialog != null) progressDialog.dismiss();
            // Success needs both a status of 1 and a JSON status of "verified" or
            // "already_verified". Credentials are saved before navigating so the next screen can
            // use them.
            if(response_status == 1 && (status.equals("verified") || status.equals("already_verified"))) {
                MTSettings.saveCredentials(uuid, passwd, record_consent, tid);
                Utils.moveToInitializeScreen(baseActivity);
            } else if(response_status == -1 ) {
                Toast.makeText(baseActivity,R.string.no_internet_retry_string,Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(baseActivity,R.string.tst_email_verif_fail,Toast.LENGTH_SHORT).show();
            }
        }
    };


}
