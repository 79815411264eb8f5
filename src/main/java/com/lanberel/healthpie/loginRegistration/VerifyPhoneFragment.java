/*
 * Runs the phone-verification screen of login and registration. It shows the number with its
 * country code, lets the user edit it, and sends an OTP code either to the verify-email-phone
 * service or as a login request through LoginRegistrationIS. Results come back as local
 * broadcasts, and a login result may also be held in MTAppLiveSingleton.TempMemory under
 * currentTempMemoryTag and read in onResume. The verification receiver stays registered from
 * onResume until onDestroy and defers intents that arrive while paused. The other two receivers
 * are bound only between onResume and onPause, and a background thread moves a progress bar at a
 * pace set in seconds.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.GetInfoDialogFragment;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.LoginRegistrationIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VerifyEmailPhoneIS;

import org.json.JSONObject;

/**
 * Must be created with an arguments bundle, because onCreate reads its keys without a null check
 * on the bundle itself.
 */
public class VerifyPhoneFragment extends MTBaseFragment {
    private static final String TAG = "MTVERIFYPHONEFRAGMENT";

    /**
     * Step count shared by every ProgressBarThread started by updateProgressBar; it is never
     * reset, so a new thread carries on from where the count stands.
     */
    private int progressStatus = 0;
    /**
     * Number actually sent to the server; it starts as phoneNumberArg and is replaced when the
     * user saves an edited number.
     */
    private String phoneNumber;
    private View contentWindow;
    /**
     * Set by onPause and cleared in onResume; while true, the verification receiver stores its
     * intent instead of handling it.
     */
    private Boolean resumeAfterPause = false;
    /**
     * Only the latest verification intent received while paused is kept, because each one
     * overwrites the last; onResume replays it once.
     */
    private Intent pendingVerificationIntent;
    /**
     * Key of the current login request in TempMemory, made from the current time in milliseconds;
     * it is cleared from TempMemory in every branch of onTaskDone.
     */
    private String currentTempMemoryTag;
    private String phoneNumberArg;
    private String uuid;
    private String passwd;
    private String tid;
    private Boolean record_consent;
    private ProgressDialog progressDialog = null;
    private ProgressBar progressBar;
    private Boolean verificationRequired;
    private String isdCode;

    public VerifyPhoneFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing boolean argument reads as false, so verificationRequired absent means the OTP
        // goes to the login request.
        phoneNumberArg = arguments.getString("phoneNumber");
        uuid = arguments.getString("uuid");
        passwd = arguments.getString("passwd");
        tid = arguments.getString("tid");
        record_consent = arguments.getBoolean("record_consent");
        verificationRequired = arguments.getBoolean("verificationRequired");
        phoneNumber=phoneNumberArg;
        isdCode=arguments.getString("isdCode");
        getActivity().getActionBar().setTitle(R.string.verify_phone);

        Utils.setGATrackerOnFragEnter(baseActivity,"verify_phone_fr");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        contentWindow = inflater.inflate(R.layout.login_registration_awaiting_incoming_sms_fragment, container, false);
        EditText phoneNumberText = (EditText) contentWindow.findViewById(R.id.login_awaiting_sms_phone_number_edittext);
        phoneNumberText.setText(phoneNumberArg);
        TextView isdCodeText = (TextView) contentWindow.findViewById(R.id.login_awaiting_sms_phone_isdcode);
        // Shown with a leading plus, so an isdCode of "44" displays as "+44".
        isdCodeText.setText("+"+ isdCode);
        progressBar = (ProgressBar) contentWindow.findViewById(R.id.login_awaiting_sms_progressbar);
        setChangePhoneNumberListener();
        setEnterVerifCodeListener();
        setSendVerifSMSListener();
        return contentWindow;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered here rather than in onCreate so that the two dropped in onPause
        // come back on each resume.
        registerBroadcastReceiverListener();
        String username = MTAppLiveSingleton.getMTUsername();
        String password = MTAppLiveSingleton.getMTUserPassword();
        if (resumeAfterPause) {
            // Valid stored credentials after a pause mean the login finished elsewhere, so the
            // screen moves on without looking at TempMemory.
            if (LoginRegistrationIS.isUserNamePasswordValid(username, password)) {
                Utils.moveToInitializeScreen(baseActivity);
            } else if (currentTempMemoryTag != null && MTAppLiveSingleton.TempMemory.containsTag(currentTempMemoryTag)) {
                // A response arrived while paused; handle it now
                Bundle responseBundle = MTAppLiveSingleton.TempMemory.getBundle(currentTempMemoryTag);
                onTaskDone(responseBundle);
            }
            // Must be cleared before the pending intent below is replayed, otherwise the receiver
            // would store it again and return.
            resumeAfterPause = false;
        } else {
            // Only the first resume starts the countdown; with a progress bar maximum of 100, 300
            // gives a 3000 ms sleep per step.
            updateProgressBar(300);
        }
        if (pendingVerificationIntent != null) {
            Intent pendingIntent = pendingVerificationIntent;
            // Cleared before dispatch so a replay can't be handled twice.
            pendingVerificationIntent = null;
            onEmailPhoneVerifiedMessageReceiver.onReceive(baseActivity, pendingIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The verification receiver is removed only here, not in onPause, so it can still catch
        // results while the fragment is paused.
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(onEmailPhoneVerifiedMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(onTaskDoneReceiver);
        LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(onOtpVerifInProgressReceiver);
        // Verification results are held and handled in onResume.
        resumeAfterPause = true;
    }

    /**
     * Handles a login result, whether it came from the broadcast or from TempMemory after a pause.
     * Status -1 means no connection and 0 a failed request; any other status has its JSON "code"
     * read, and only "logged_in" leads on to the initialize screen.
     */
    private void onTaskDone(Bundle responseBundle) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (responseBundle != null && responseBundle.size() != 0) {
            int responseStatus = responseBundle.getInt("response_status");
            if (responseStatus == -1) {
                Toast.makeText(currentContext, R.string.no_internet_retry_string, Toast.LENGTH_LONG).show();
                // The tag is removed so a later onResume won't replay the same stored response.
                if(currentTempMemoryTag != null) {
                    MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
                }
                return;
            } else if (responseStatus == 0) {
                Toast.makeText(currentContext, R.string.error_loading_retry_string, Toast.LENGTH_LONG).show();
                if(currentTempMemoryTag != null) {
                    MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
                }
                return;
            }
            String responseString = responseBundle.getString("response_rsp");
            // Stays "unknown" when the body is missing or not valid JSON, which falls through to
            // the OTP-failed toast.
            String status = "unknown";
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                status = jsonObject.getString("code");
            } catch(Exception e) {
                e.printStackTrace();
                MTErrorHandler.reportError(TAG, "Unable to parse rspJsonString="+ responseString, e);
            }

            if (status.equals("logged_in")) {
                Utils.moveToInitializeScreen(baseActivity);
            } else
                Toast.makeText(currentContext, R.string.tst_otp_failed, Toast.LENGTH_LONG).show();
            if(currentTempMemoryTag != null) {
                MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
            }

            return;
        }
        // A null or empty bundle counts as a failed load.
        Toast.makeText(currentContext, R.string.error_loading_retry_string, Toast.LENGTH_LONG).show();
        if(currentTempMemoryTag != null) {
            MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
        }
    }

    private BroadcastReceiver onTaskDoneReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle responseBundle = intent.getBundleExtra("request_log");
            Log.v(TAG, "Got Msg receiver responseBundle=" + responseBundle);
            onTaskDone(responseBundle);
        }
    };

    private BroadcastReceiver onOtpVerifInProgressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Avoids stacking a second dialog when progress broadcasts repeat or one is already
            // shown by setSaveVerifCodeListener.
            if(progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = Utils.showProgressDialog(baseActivity, "", "Verifying OTP code...");
            }
        }
    };

    private void registerBroadcastReceiverListener()
    {
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(currentContext);
        IntentFilter msgFilter = new IntentFilter("com.lanberel.healthpie.broadcast.loginregistration");
        msgFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lm.registerReceiver(onTaskDoneReceiver, msgFilter);

        msgFilter = new IntentFilter("com.lanberel.healthpie.broadcast.otpverifinprogress");
        msgFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lm.registerReceiver(onOtpVerifInProgressReceiver, msgFilter);

        //Bind receiver to verify email phone broadcast
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(baseActivity);
        msgFilter = new IntentFilter("com.lanberel.healthpie.broadcast.emailphoneverification");
        msgFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps repeated onResume calls from adding this receiver to
        // LocalBroadcastManager a second time.
        lbm.unregisterReceiver(onEmailPhoneVerifiedMessageReceiver);
        lbm.registerReceiver(onEmailPhoneVerifiedMessageReceiver, msgFilter);

    }

    private BroadcastReceiver onEmailPhoneVerifiedMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results arriving between onPause and onResume are held in pendingVerificationIntent
            // and replayed from onResume.
            if (resumeAfterPause) {
                pendingVerificationIntent = intent;
                return;
            }
            Bundle responseBundle = intent.getBundleExtra("request_log");
            int responseStatus = intent
                    .getIntExtra("request_status", 0);

            String responseRspString = responseBundle.getString("response_rsp", null);
            // Stays "failed" if the body can't be parsed, so only a parsed "verified" or
            // "already_verified" counts as success.
            String status = "failed";
            try {
                JSONObject jObj = new JSONObject(responseRspString);
                status = jObj.getString("status");
            } catch (Exception e) {
                MTErrorHandler.reportError(TAG, "Unable to parse verified string in responseBundle=" +  responseBundle, e);
            }

            if (progressDialog != null) progressDialog.dismiss();
            if(responseStatus == 1 && (status.equals("verified") || status.equals("already_verified"))) {
                // Credentials from the arguments are saved before moving on, so the initialize
                // screen can find them.
                MTSettings.saveCredentials(uuid, passwd, record_consent, tid);
                Utils.moveToInitializeScreen(baseActivity);
            } else if(responseStatus == -1) {
                Toast.makeText(baseActivity, R.string.no_internet_retry_string, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(baseActivity, R.string.tst_email_verif_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runnable run on a plain background thread; it raises the shared progressStatus one step per
     * sleep until it passes totalProgressCnt.
     */
    private class ProgressBarThread implements Runnable {
        private int totalProgressCnt;
        /**
         * Used as the sleep in milliseconds between steps, not as an increment.
         */
        private int progressCntIncrementPerMs;

        public ProgressBarThread(int totalProgressCnt, int progressCntIncrementPerMs) {
            this.totalProgressCnt = totalProgressCnt;
            this.progressCntIncrementPerMs = progressCntIncrementPerMs;
        }

        @Override
        public void run() {
            // The bound is inclusive: from 0 to a total of 100 the loop runs 101 times, so at 3000
            // ms a step it lasts about 303 seconds.
            while (progressStatus <= totalProgressCnt) {
                // The count keeps rising while in the background; only the visible bar update is
                // skipped.
                if (inForeGround) {
                    progressBar.setProgress(progressStatus);
                }
                try {
                    Thread.sleep(progressCntIncrementPerMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressStatus += 1;
            }
            // Posted to the UI thread because the loop runs off it.
            baseActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateSendSMSButtonVisible();
                }

            });
        }
    }

    private void updateProgressBar(int totalProgressCnt) {
        // Turns a duration in seconds into a sleep per step: 120 seconds over a maximum of 100
        // gives 120000 / 100 = 1200 ms. Integer division truncates, so a maximum of 7 and 300
        // seconds gives 42857 ms.
        int progressIncrementPerMs = (totalProgressCnt * 1000) / progressBar.getMax();
        progressBar.setProgress(progressStatus);
        // If progressStatus already exceeds the maximum, the thread skips the loop and goes
        // straight to the UI-thread update.
        ProgressBarThread progressBarReducingThread = new ProgressBarThread(progressBar.getMax(), progressIncrementPerMs);
        new Thread(progressBarReducingThread).start();
    }

    private void markProgressBarFinished() {
        // Raising the count to the maximum makes a running loop stop after its next step.
        progressStatus = progressBar.getMax();
    }

    private void updateSendSMSButtonVisible() {
    }

    /**
     * Puts the code-entry area back in its collapsed state, with the intro text and add button
     * shown and the field and save button hidden, then binds the add handlers again.
     */
    private void showEnterCodeTextNButton() {
        EditText logingCodeEditText = ((EditText) contentWindow.findViewById(R.id.login_awaiting_sms_code_edittext));
        logingCodeEditText.setVisibility(View.GONE);
        TextView codeIntroText = ((TextView) contentWindow.findViewById(R.id.login_awaiting_sms_desc_text_bottom));
        codeIntroText.setVisibility(View.VISIBLE);

        ImageButton saveVerifCodeButton = ((ImageButton) contentWindow.findViewById(R.id.login_awaiting_sms_save_code_button));
        saveVerifCodeButton.setVisibility(View.GONE);

        ImageButton enterVerifCodeButton = ((ImageButton) contentWindow.findViewById(R.id.login_awaiting_add_code_button));
        enterVerifCodeButton.setVisibility(View.VISIBLE);

        setEnterVerifCodeListener();
    }

    private void setSendVerifSMSListener() {
        BootstrapButton sendSMSButton = (BootstrapButton) contentWindow.findViewById(R.id.login_awaiting_send_sms_button);
        sendSMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desc = getResources().getString(R.string.login_content_awaiting_sms_desc_send_sms);
                // replaceAll treats its first argument as a regular expression; these placeholders
                // have no special characters, so each is matched literally.
                desc = desc.replaceAll("0;:phone_number:;0", phoneNumber);
                desc = desc.replaceAll("0;:long_gateway:;0", MTSettings.getLongCode());
                GetInfoDialogFragment sendingSMSDialog = new GetInfoDialogFragment();
                sendingSMSDialog.setTitleNMessage("Verify Phone", desc);
                getFragmentManager().beginTransaction().add(sendingSMSDialog, "send_sms_fr").commit();
                Log.v("TODO","Send data to server inside dialog only and wait");
                // The button stays disabled, so repeated taps can't add the dialog twice.
                v.setEnabled(false);
            }
        });
    }

    private void setEnterVerifCodeListener() {
        ImageButton enterVerifCodeButton = ((ImageButton) contentWindow.findViewById(R.id.login_awaiting_add_code_button));
        // The add button and the intro text both open the inline code field.
        enterVerifCodeButton.setOnClickListener(enterVerifCodeListener);
        TextView codeIntroText = ((TextView) contentWindow.findViewById(R.id.login_awaiting_sms_desc_text_bottom));
        codeIntroText.setOnClickListener(enterVerifCodeListener);
        BootstrapButton verifyNumberButton= ((BootstrapButton) contentWindow.findViewById(R.id.login_awaiting_verify_num_button));
        // The verify button reads its code from login_awaiting_sms_code, which is a different
        // field from the inline one.
        verifyNumberButton.setOnClickListener(verifCodeListener);
    }

    private View.OnClickListener verifCodeListener= new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Despite the method name, this submits the code at once rather than binding a
            // listener.
            setSaveVerifCodeListener(R.id.login_awaiting_sms_code);
        }
    };

    private View.OnClickListener enterVerifCodeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((TextView) contentWindow.findViewById(R.id.login_awaiting_sms_desc_text_bottom)).setVisibility(View.GONE);
            ((EditText) contentWindow.findViewById(R.id.login_awaiting_sms_code_edittext)).setVisibility(View.VISIBLE);
            ((ImageButton) contentWindow.findViewById(R.id.login_awaiting_add_code_button)).setVisibility(View.GONE);
            // A new click handler is set on each expand; it submits from the inline field.
            ImageButton saveVerifCodeButton = ((ImageButton) contentWindow.findViewById(R.id.login_awaiting_sms_save_code_button));
            saveVerifCodeButton.setVisibility(View.VISIBLE);

            saveVerifCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSaveVerifCodeListener(R.id.login_awaiting_sms_code_edittext);
                }
            });
        }
    };

    /**
     * Submits the code held in the given field. An empty code only shows a toast; otherwise the
     * code is cleaned, tagged and sent, and a progress dialog waits for the result.
     */
    private void setSaveVerifCodeListener(int codeFieldId) {
        EditText logingCodeEditText = ((EditText) contentWindow.findViewById(codeFieldId));
        String code = logingCodeEditText.getText().toString();
        if (code == null || code.equals("")) {

            Toast.makeText(currentContext, R.string.tst_enter_opt, Toast.LENGTH_SHORT).show();
        } else {
            //Send to server and wait till verified or failed
            code = code.replaceAll("-", "");
            // Dashes and all whitespace are removed, so "12-34 56" is sent as "123456".
            code = code.replaceAll("\\s+","");
            // A fresh tag for each submit, so onResume and onTaskDone only act on the latest
            // request.
            currentTempMemoryTag = "login_registration_" + System.currentTimeMillis();

            // Chooses between the verify-email-phone service, whose result arrives on the
            // emailphoneverification broadcast, and the login request, whose result comes by the
            // loginregistration broadcast or TempMemory under the tag. phoneNumber is sent, so a
            // saved edit is used.
            if (verificationRequired) {
                //Send code, result comes back via broadcast
                VerifyEmailPhoneIS.sendVerifCodeToServer(currentContext, phoneNumber, code, true, "phone", false, "");
            } else {
                VerifyPhoneFragment.sendOTPCodeToServer(currentContext, phoneNumber, code, currentTempMemoryTag);
            }
            // The dialog is dismissed by whichever receiver or onTaskDone handles the result.
            progressDialog = Utils.showProgressDialog(baseActivity, "", R.string.pdlg_verifying_just_a_moment);
            Utils.setGATrackerOnButtonPress(baseActivity,"verify_phone");
        }
    }

    /**
     * Static so the request can be sent without a fragment instance; LoginRegistrationIS posts the
     * login to /usr/login with the number and OTP, and the tag lets the result be found in
     * TempMemory.
     */
    public static void sendOTPCodeToServer(Context currentContext, String phoneNumber, String code, String currentTempMemoryTag) {
        Bundle requestBundle = new Bundle();
        requestBundle.putString("mobile", phoneNumber);
        requestBundle.putString("otp", code);
        String methodUrl = MTAppLiveSingleton.MT_BASE_URL + "/usr/login";

        Intent intent = new Intent(currentContext, LoginRegistrationIS.class);
        intent.putExtra("url", methodUrl);
        intent.putExtra("extra_param", requestBundle);
        intent.putExtra("tag", currentTempMemoryTag);
        LoginRegistrationIS.enqueueWork(currentContext, intent);
    }

    /**
     * Turns the phone field into an editor: it enables the field, puts the cursor at the end of
     * the text and swaps the edit button for the save button.
     */
    private void setChangePhoneNumberListener() {
        ImageButton savePhoneNumberButton = (ImageButton) contentWindow.findViewById(R.id.login_awaiting_sms_edit_phone_button);
        savePhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText phoneNumberText = (EditText) contentWindow.findViewById(R.id.login_awaiting_sms_phone_number_edittext);
                phoneNumberText.setEnabled(true);
                phoneNumberText.requestFocus();
                phoneNumberText.setSelection(phoneNumberText.getText().length());
                v.setVisibility(View.GONE);
                ((ImageButton) contentWindow.findViewById(R.id.login_awaiting_sms_save_phone_button)).setVisibility(View.VISIBLE);
                setSavePhoneNumberListener();
            }
        });
    }

    /**
     * Locks the field again and keeps its text as phoneNumber for later submits, then swaps the
     * buttons back.
     */
    private void setSavePhoneNumberListener() {
        ImageButton savePhoneNumberButton = (ImageButton) contentWindow.findViewById(R.id.login_awaiting_sms_save_phone_button);
        savePhoneNumberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText phoneNumberText = (EditText) contentWindow.findViewById(R.id.login_awaiting_sms_phone_number_edittext);
                phoneNumberText.setEnabled(false);
                phoneNumber = phoneNumberText.getText().toString();
                // Starts another progress thread with a 120-second pace; the count continues from
                // its current value.
                updateProgressBar(120);
                v.setVisibility(View.GONE);
                ((ImageButton) contentWindow.findViewById(R.id.login_awaiting_sms_edit_phone_button)).setVisibility(View.VISIBLE);
                setChangePhoneNumberListener();
            }
        });
    }
}
