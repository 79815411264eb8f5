/*
 * Shows a waiting screen while a login or registration request runs, then sends the user to the
 * screen that fits the server's reply. onCreate copies the entered phone, email, password and
 * country details from the arguments and marks any given phone or email as pending verification.
 * onCreateView shows the spinner, registers a local broadcast receiver and starts a background
 * thread that waits for MTSettings to report the open tid as over, then queues LoginRegistrationIS
 * work under a fresh TempMemory tag. The reply arrives as a "request_log" bundle, and onTaskDone
 * maps its code to phone or email verification, a login-failed dialog, the initialize screen, or
 * an error panel with retry. While paused the receiver is unregistered, and onResume replays any
 * bundle TempMemory holds under the current tag.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.LoginRegistrationIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTKeyValuePreferences;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

import org.json.JSONObject;

public class AwaitingSignonFragment extends MTBaseFragment {
    private final String TAG = "MTAWAITINGSIGNONRAGMENT";

    private View contentWindow;
    /**
     * Set on the background thread each time a request is queued, so a retry replaces it;
     * onTaskDone and onResume use it to find and remove the stored reply.
     */
    private String currentTempMemoryTag;


    /**
     * Read once in onCreate from the fragment arguments; sent to the server and passed on to the
     * verification screens.
     */
    private String phoneNumber_arg;
    private String emailID_arg;
    private String password_arg;
    private String isdCode_arg;
    private String countryCode_arg;
    private String countryName_arg;


    /**
     * Becomes true only on a "registered" reply, and decides whether uuid, passwd, tid and consent
     * go into the verification screen's arguments.
     */
    private Boolean verificationRequired = false;
    /**
     * Stays null until a reply carries records_consent; a null value is not forwarded.
     */
    private Boolean record_consent;
    /**
     * Set by onPause, so the first onResume after creation skips the replay, because onCreateView
     * has just registered the receiver and sent the request.
     */
    private Boolean resumeAfterPause = false;

    /**
     * Filled from the server reply: tid from any parsed reply that carries it, uuid and passwd
     * only on a "registered" reply.
     */
    private String uuid = "";
    private String passwd = "";
    private String tid = "";


    public AwaitingSignonFragment() {

    }

    /**
     * Shows the error panel with the given message, hides the spinner and its text, and binds the
     * retry button again each time.
     */
    private void turnOnErrorRetry(int error_string_id) {
        contentWindow.findViewById(R.id.mt_error_page_container).setVisibility(View.VISIBLE);
        TextView errorLogTv = (TextView) contentWindow.findViewById(R.id.mt_error_tv);
        errorLogTv.setVisibility(View.VISIBLE);
        errorLogTv.setText(baseActivity.getResources().getString(error_string_id));

        ProgressBar pb = (ProgressBar) contentWindow.findViewById(R.id.login_progress_bar);
        pb.setIndeterminate(false);
        pb.setVisibility(View.GONE);

        TextView pdt = (TextView) contentWindow.findViewById(R.id.login_progress_desc_test);
        pdt.setVisibility(View.GONE);

        retryOnClick();
    }

    /**
     * Reverses turnOnErrorRetry so the spinner shows; it runs before every request, both the first
     * one and each retry.
     */
    private void turnOffErrorRetry() {
        contentWindow.findViewById(R.id.mt_error_page_container).setVisibility(View.GONE);
        TextView errorLogTv = (TextView) contentWindow.findViewById(R.id.mt_error_tv);
        errorLogTv.setVisibility(View.GONE);
        errorLogTv.setText("");

        ProgressBar pb = (ProgressBar) contentWindow.findViewById(R.id.login_progress_bar);
        pb.setIndeterminate(true);
        pb.setVisibility(View.VISIBLE);

        TextView pdt = (TextView) contentWindow.findViewById(R.id.login_progress_desc_test);
        pdt.setVisibility(View.VISIBLE);

    }

    /**
     * Receives the LoginRegistrationIS result broadcast; it is live only from onCreateView or
     * onResume until onPause.
     */
    private BroadcastReceiver onTaskDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle rBundle = intent.getBundleExtra("request_log");
            onTaskDone(rBundle);
        }
    };

    /**
     * Handles a finished request: it checks the transport status, parses the JSON reply, maps the
     * code string to a number, and acts on that number.
     */
    public void onTaskDone(Bundle rlBundle) {
        String uuid = "";
        String password = "";

        // A missing or empty bundle shows the generic error and returns early.
        if(rlBundle == null || rlBundle.size() == 0) {
            turnOnErrorRetry(R.string.error_loading_retry_string);
            return;
        }

        // A missing "response_status" reads as 0 and shows the generic error; -1 shows the
        // no-internet message, and any other value goes on to parse the reply.
        int response_status = rlBundle.getInt("response_status");
        if(response_status == -1) {
            turnOnErrorRetry(R.string.no_internet_retry_string);
            return;
        } else if(response_status == 0) {
            turnOnErrorRetry(R.string.error_loading_retry_string);
            return;
        }

        String rspJsonString = rlBundle.getString("response_rsp");
        // Stays "unknown" if the JSON fails to parse or has no "code", because getString throws
        // before the optional fields are read; that leads to rspCode 0 and the error panel.
        String code = "unknown";
        try {
            JSONObject rspObj = new JSONObject(rspJsonString);
            code = rspObj.getString("code");

            if(rspObj.has("uuid")) {
                uuid = rspObj.getString("uuid");
            }
            if(rspObj.has("cookie")) {
                password = rspObj.getString("cookie");
            }
            if(rspObj.has("tid")) {
                // tid and record_consent are written straight into the fields, while uuid and
                // password stay local until the code is known.
                tid = rspObj.getString("tid");
            }
            if(rspObj.has("records_consent")) {
                // Only the exact string "agree" gives true; any other value gives false.
                record_consent = rspObj.getString("records_consent").equals("agree") ? true : false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Unable to parse rspJsonString=" + rspJsonString, e);
        }

        // Codes not in the list keep -1 and fall to default, which also reports the code; for
        // example "blocked" gives -1, the error panel and a report.
        int rspCode = -1;
        switch (code) {
            case "unknown": rspCode = 0; break;
            case "mobile_exists": rspCode = 1; break;
            case "email_exists": rspCode = 2; break;
            case "mobile_email_exists": rspCode = 3; break;
            case "registered": rspCode = 4; break;
            case "login_failed": rspCode = 5; break;
            case "logged_in": rspCode = 6; break;

        }

        switch (rspCode) {
            case 0:
                turnOnErrorRetry(R.string.error_loading_retry_string);
                break;
            case 1:
                verifyPhoneNumberFragment();
                break;
            case 2:
                verifyEmailFragment();
                break;
            // A reply saying both mobile and email exist goes to email verification, the same as
            // "email_exists".
            case 3:
                verifyEmailFragment();
                break;
            case 4:
                // For a new registration, keeps the credentials for the verification screen; it
                // opens email verification when only an email was given, phone verification when
                // only a phone was given, and neither when both or neither are set.
                this.uuid = uuid;
                this.passwd = password;
                this.verificationRequired = true;

                if(emailID_arg.length() != 0 && phoneNumber_arg.length() == 0) {
                    verifyEmailFragment();
                } else if(emailID_arg.length() == 0 && phoneNumber_arg.length() != 0) {
                    verifyPhoneNumberFragment();
                }
                break;
            case 5:
                showLoginFailedDialog();
                break;
            case 6:
                // Checks the uuid and password locals from this reply, not the fields; the report
                // sent when they fail hides the password, showing only "<empty>" or "<hidden>".
                if(LoginRegistrationIS.isUserNamePasswordValid(uuid, password)) {
                    Utils.moveToInitializeScreen(baseActivity);
                } else {
                    MTErrorHandler.reportError(TAG, "For phone="
                            + phoneNumber_arg + ", email=" + emailID_arg +
                            ". We got a condition of user_login_success, but we did not recv username and/or password. username=" +
                            uuid + ", password=" + (password == null || password.isEmpty() ? "<empty>" : "<hidden>"));
                    turnOnErrorRetry(R.string.error_loading_retry_string);
                }
                break;

            default:
                turnOnErrorRetry(R.string.error_loading_retry_string);
                MTErrorHandler.reportError(TAG, "Could not identify the response code=" + code);
                break;
        }
        // Reached after every parsed reply; the three early returns above leave the stored bundle
        // in TempMemory, so onResume can replay it.
        MTAppLiveSingleton.TempMemory.removeTag(currentTempMemoryTag);
    }

    /**
     * Shows the login failed dialog.
     */
    public void showLoginFailedDialog() {
        // Added to the activity's fragment manager under the tag "login_failed_dialog", with no
        // back-stack entry.
        GetLoginDialogFragment login_dialog = new GetLoginDialogFragment();
        baseActivity.getFragmentManager().beginTransaction().add(login_dialog, "login_failed_dialog").commit();
    }

    /**
     * Dialog telling the user the login failed; its OK button goes back to the previous screen or
     * opens a new input screen.
     */
    public static class GetLoginDialogFragment extends MTDialogFragment  {
        private static final String TAG = "MTLOGINFAILDIALOG";
        private Context current_context;

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the activity's base context, read once when the dialog is created.
            this.current_context = getActivity().getBaseContext();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View info_dialog_view = getActivity().getLayoutInflater().
                    inflate(R.layout.get_info_dialog_content_fragment, null);

            TextView dialog_text = (TextView) info_dialog_view.findViewById(R.id.info_dialog_info_text);
            dialog_text.setText(R.string.login_failed);

            super.setViewParams("Login Failed", info_dialog_view, null, 0);
            super.getCurrentBuilder().setPositiveButton(R.string.inforec_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    FragmentManager fragmentManager = getFragmentManager();
                    // With more than one back-stack entry the previous screen is popped; otherwise
                    // a new LoginRegistrationInputFragment replaces the content, given the current
                    // connectivity and the fixed country code "IN".
                    if (fragmentManager.getBackStackEntryCount() > 1) {
                        Log.v(TAG, "Pop loginscreen from backstack");
                        fragmentManager.popBackStack();
                    } else {
                        //----------  Login Fragment
                        Bundle arguments = new Bundle();
                        arguments.putBoolean("isInternetConnected", (new ConnectivityModel(currentContext)).isConnected());
                        String isoCountryCode = "IN";
                        arguments.putString("countryCode", isoCountryCode);

                        Fragment mtBaseInputFragment = new LoginRegistrationInputFragment ();
                        mtBaseInputFragment.setArguments(arguments);

                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.login_content_root_coontainer, mtBaseInputFragment);
                        fragmentTransaction.commit();
                    }
                }
            });
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Listens for the login/registration result action with the default category on the app's
     * local broadcast manager.
     */
    private void registerBroadcastReceiverListener() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(currentContext);
        IntentFilter intentFilter = new IntentFilter("com.lanberel.healthpie.broadcast.loginregistration");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(onTaskDoneReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs non-null arguments; each field read here is null when its key is absent.
        final Bundle arguments = getArguments();
        this.phoneNumber_arg = arguments.getString("phoneNumber");
        this.emailID_arg = arguments.getString("emailID");
        this.password_arg = arguments.getString("password");
        this.isdCode_arg = arguments.getString("isdCode");
        this.countryCode_arg = arguments.getString("countryCode");
        this.countryName_arg = arguments.getString("country");

        // Only a non-null, non-empty phone or email is saved as the master value and marked
        // pending verification, before the request is sent.
        if(phoneNumber_arg != null && !phoneNumber_arg.equals("")) {
            MTSettings.setMasterPhoneNumber(phoneNumber_arg);
            MTSettings.setMasterPhonePendingVerified();
        }

        if(emailID_arg != null && !emailID_arg.equals("")) {
            MTSettings.setMasterEmail(emailID_arg);
            MTSettings.setMasterEmailPendingVerified();
        }

        String header = "Login";
        getActivity().getActionBar().setTitle(header);

        // Tracks entry to this screen under "awaiting_signon_fr".
        Utils.setGATrackerOnFragEnter(baseActivity, "awaiting_signon_fr");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Shows the spinner, then registers the receiver before queueing the request, so the reply
        // broadcast has a listener when it arrives.
        contentWindow = inflater.inflate(R.layout.login_registration_awaiting_server_response, container, false);

        turnOffErrorRetry();
        registerBroadcastReceiverListener();
        registerLoginToServer();

        return contentWindow;
    }
    @Override
    public void onResume() {
        super.onResume();
        // After a pause, goes to the initialize screen if a valid stored username and password
        // exist; it still registers the receiver and replays any stored reply.
        String passwd = MTAppLiveSingleton.getMTUserPassword();
        String username = MTAppLiveSingleton.getMTUsername();


        if(resumeAfterPause) {
            if(LoginRegistrationIS.isUserNamePasswordValid(username, passwd)) {
                Utils.moveToInitializeScreen(baseActivity);
            }

            registerBroadcastReceiverListener();

            if(MTAppLiveSingleton.TempMemory.containsTag(currentTempMemoryTag)) {
                onTaskDone(MTAppLiveSingleton.TempMemory.getBundle(currentTempMemoryTag));
            }
            resumeAfterPause = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver, so broadcasts sent while paused are not received here and only
        // the TempMemory copy can be replayed.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(currentContext);
        lbm.unregisterReceiver(onTaskDoneReceiver);
        resumeAfterPause = true;
    }

    /**
     * Each click hides the error and sends a new request, which gets a new tag.
     */
    private void retryOnClick() {
        Button retry_button = (Button) contentWindow.findViewById(R.id.mt_error_retry_button);
        retry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffErrorRetry();
                registerLoginToServer();
            }
        });
    }

    /**
     * Waits for the open tid to finish, then queues the login request to the server.
     */
    private void registerLoginToServer() {
        new Thread(new Runnable() {
            public void run() {
                    // Polls up to 30 times with 2-second sleeps, so it waits at most about 60
                    // seconds; the request is sent after the loop whether or not the open tid
                    // reported as over.
                    for (int i = 0; i < 30; i++) {
                        Log.e(TAG ,"Waiting for open tid to get over - " + i);

                        if(MTSettings.isOpenTidIsOver()) {
                            break;
                        }

                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                // The keys here are the field names the login request carries; any argument that
                // was absent is sent as null.
                Bundle sendBundle = new Bundle();
                sendBundle.putString("mobile", phoneNumber_arg);
                sendBundle.putString("email", emailID_arg);
                sendBundle.putString("password", password_arg);
                sendBundle.putString("country_code", countryCode_arg);
                sendBundle.putString("country_name", countryName_arg);
                sendBundle.putString("isd_code", isdCode_arg);

                String referrer = MTSettings.getAppInstallReferrer();
                // A null or empty referrer is sent as an empty string.
                if(referrer == null || referrer.equals("")) {
                    sendBundle.putString("referrer", "");
                } else {
                    sendBundle.putString("referrer", referrer);
                }

                sendBundle.putString("installed_at", MTSettings.getAppInstallTime());

                String loginUrl = MTAppLiveSingleton.MT_BASE_URL + "/usr/login";
                Intent loginIntent = new Intent(currentContext, LoginRegistrationIS.class);
                loginIntent.putExtra("url", loginUrl);
                loginIntent.putExtra("extra_param", sendBundle);
                // The millisecond timestamp gives each request its own tag, so a retry's reply is
                // looked up apart from an earlier one.
                currentTempMemoryTag = "login_registration_" + System.currentTimeMillis();
                loginIntent.putExtra("tag", currentTempMemoryTag);

                //Start LoginRegistrationIS class which takes care of completing the transaction.
                LoginRegistrationIS.enqueueWork(currentContext, loginIntent);
                Utils.clearActionQueueAlways();
            }
        }).start();

    }

    /**
     * Passes phone, email, password and ISD code, and replaces the login content container with
     * the email verification screen.
     */
    private void verifyEmailFragment() {
        Bundle arguments = new Bundle();
        arguments.putString("phoneNumber", phoneNumber_arg);
        arguments.putString("emailID", emailID_arg);
        arguments.putString("password", password_arg);
        arguments.putString("isdCode", isdCode_arg);

        // Credential fields are added only after a "registered" reply. A null record_consent
        // is left out of the arguments.
        if(verificationRequired) {
            arguments.putString("uuid", uuid);
            arguments.putString("passwd", passwd);

            arguments.putString("tid", tid);
            if(record_consent != null) {
                arguments.putBoolean("record_consent", record_consent);
            }
            arguments.putBoolean("verificationRequired", verificationRequired);
        }

        VerifyEmailFragment VEFrag = new VerifyEmailFragment();
        VEFrag.setArguments(arguments);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.login_content_root_coontainer, VEFrag);
        fragmentTransaction.commit();
    }

    /**
     * Phone verification gets only the phone and ISD code, plus the same server-issued fields
     * after a "registered" reply.
     */
    private void verifyPhoneNumberFragment() {
        Bundle arguments = new Bundle();
        arguments.putString("phoneNumber", phoneNumber_arg);
        arguments.putString("isdCode", isdCode_arg);

        if(verificationRequired) {
            arguments.putString("uuid", uuid);
            arguments.putString("passwd", passwd);

            arguments.putString("tid", tid);
            if(record_consent != null) {
                arguments.putBoolean("record_consent", record_consent);
            }
            arguments.putBoolean("verificationRequired", verificationRequired);
        }

        VerifyPhoneFragment PVFrag = new VerifyPhoneFragment();
        PVFrag.setArguments(arguments);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.login_content_root_coontainer, PVFrag);
        fragmentTransaction.commit();
    }

    /**
     * Stores uuid and password in shared preferences under the MTAPP_USR keys, and moves to the
     * initialize screen only while the fragment is in the foreground.
     */
    private void saveCredentialsAndMoveToLoginScreen(String uuid, String password) {
        MTKeyValuePreferences.mTSaveSharedPreferenceString(currentContext, "MTAPP_USR_USERID", uuid);
        MTKeyValuePreferences.mTSaveSharedPreferenceString(currentContext, "MTAPP_USR_USERPASSWORD", password);

        if(inForeGround) {
            Utils.moveToInitializeScreen(baseActivity);
        }
    }
}
