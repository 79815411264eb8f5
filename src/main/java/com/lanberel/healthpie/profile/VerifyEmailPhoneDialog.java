/*
 * Collects a verification code for an unverified email or phone and submits it. Its arguments give
 * the type tag, the value, an HTML description and a uid. The verify button, wired in onStart,
 * sends the code through VerifyEmailPhoneIS and then disables both buttons behind a progress bar.
 * The result comes back as a local broadcast, handled by a receiver registered in onResume and
 * removed in onPause, which restores the buttons and, on success, hides the input and tells the
 * profile fragment. A second receiver fills in a code that arrives by broadcast, and the resend
 * button starts an EditProfileAsyncTask.
 */
package com.lanberel.healthpie.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VerifyEmailPhoneIS;

import org.json.JSONObject;

/** Dialog for entering and submitting an email or phone verification code */
public class VerifyEmailPhoneDialog extends MTDialogFragment {

    /**
     * Set from super.onCreateDialog; both receivers and onStart cast it to AlertDialog to reach
     * its buttons, so they rely on the parent returning an AlertDialog.
     */
    private Dialog dialog = null;
    /**
     * "email" picks the email title and email bundle keys, and "phone" the phone target; any other
     * value makes a verify click report an error and send nothing, while resend treats it like
     * phone.
     */
    private String typeTag;
    private EditText codeET;
    /**
     * Optional and null-checked at every use: without it, verification still runs, but no profile
     * field is enabled and resend gets no display string.
     */
    private ProfileSingleViewFragment profileSingleViewFragment = null;
    private  String emailPhoneValue,uid;
    private final static String TAG = "VERIFYEMAILPHONEDIALOG";

    public void setInputs(ProfileSingleViewFragment profileSingleViewFragment)
    {
        this.profileSingleViewFragment = profileSingleViewFragment;
    }

    // BroadcastReceiver for handling the email/phone verification result.
    private BroadcastReceiver onEmailPhoneVerifiedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both buttons are re-enabled for every outcome, undoing what the verify click
            // disabled, so a failed attempt can be retried.
            Bundle responseBundle = intent.getBundleExtra("request_log");
            int requestStatus = intent.getIntExtra("request_status", 0);
            Button PB = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            Button NB = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            PB.setEnabled(true);NB.setEnabled(true);
            ProgressBar pb = (ProgressBar)(dialog.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick));
            if(pb != null)
                pb.setVisibility(View.GONE); // dismiss the progress bar

            String responseData = responseBundle.getString("response_rsp", null);
            // Any parse failure, such as missing data or no "status" key, leaves "failed" here and
            // is reported, so the branches below show the failure toast.
            String verified = "failed";
            try {

                JSONObject responseObject = new JSONObject(responseData);
                verified = responseObject.getString("status");
            } catch (Exception ex) {
                MTErrorHandler.reportError(TAG, "Unable to parse verified string in responseBundle=" + responseBundle, ex);
            }

            // 1 = request succeeded, -1 = no connection
            if (requestStatus == 1 && (verified.equals("verified") || verified.equals("already_verified")))
            {
                // On success the verify button is hidden, cancel becomes OK, the status text
                // replaces the input layout, and the profile fragment enables the field for
                // typeTag.
                PB.setVisibility(View.GONE);
                NB.setEnabled(true);
                NB.setText(R.string.okText);
                TextView tV = (TextView)(dialog.findViewById(R.id.mt_dialog_status_text));
                if(tV != null)
                {
                    tV.setVisibility(View.VISIBLE);
                    tV.setText(R.string.verified_successfully);
                }
                LinearLayout mainContentLayout = (LinearLayout)(dialog.findViewById(R.id.lanberel_dialog_content_layout));
                if(mainContentLayout != null)
                    mainContentLayout.setVisibility(View.GONE);
                if(profileSingleViewFragment != null)
                    profileSingleViewFragment.enableTV(typeTag);
            }
            else if (requestStatus == -1)
            {
                // A status of -1 keeps the dialog open with the code still entered; any other
                // status, or a success status without "verified" or "already_verified", falls to
                // the failure toast below.
                Toast.makeText(baseActivity, R.string.no_internet_retry_string, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(baseActivity, R.string.tst_email_verif_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // BroadcastReceiver for handling a received verification code SMS.
    private BroadcastReceiver onGotPhoneEmailVerifCodeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle responseBundle = intent.getBundleExtra("request_log");
            // The code is only placed in the field; nothing is sent until the user presses verify.
            String receivedCode = responseBundle.getString("verif_code");
            codeET.setText(receivedCode);
            Toast.makeText(baseActivity, R.string.tst_pro_rec_code_press_verify, Toast.LENGTH_SHORT).show();
        }
    };

    /** register the BroadcastReceiver with the intent values to be matched */
    private void registerBroadcastReceiverListener()
    {
        // Called from onResume and undone in onPause, so both receivers listen only while the
        // fragment is resumed; a result broadcast sent while paused is not seen here.
        LocalBroadcastManager lmg = LocalBroadcastManager.getInstance(baseActivity);

        // A broadcast must carry this action, and either no category or the default one, to reach
        // the result receiver.
        IntentFilter intentFilter = new IntentFilter("com.lanberel.healthpie.broadcast.emailphoneverification");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lmg.registerReceiver(onEmailPhoneVerifiedMessageReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter("com.lanberel.healthpie.broadcast.gotupdatephoneverifsms");
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        lmg.registerReceiver(onGotPhoneEmailVerifCodeMessageReceiver, intentFilter2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated without a parent; setViewParams below places it in the dialog.
        View customLayout = getActivity().getLayoutInflater().inflate(R.layout.verify_email_phone_dialog_content_layout, null);
        LinearLayout newLayout = (LinearLayout)customLayout.findViewById(R.id.verify_email_phone_dialog_content_container);

        /** Inputs from arguments */
        Bundle inputs = getArguments();
        // getArguments() must be set and contain "type_tag", because typeTag.equals is called on
        // it below and when resend or verify is clicked.
        typeTag = inputs.getString("type_tag", null);
        emailPhoneValue = inputs.getString("owner", null);
        String descText = inputs.getString("desc_text", null);
        uid = inputs.getString("uid",null);

        codeET = (EditText)newLayout.findViewById(R.id.verify_email_phone_dialog_code_et);
        TextView verifyDescTV = (TextView)newLayout.findViewById(R.id.verify_email_phone_dialog_desc_tv);
        // desc_text is rendered as HTML, so markup in it shows as styling in the description.
        Spanned descString = Html.fromHtml(descText);
        verifyDescTV.setText(descString);

        // The title is verify_email only for "email"; every other tag gets verify_phone.
        super.setViewParams(typeTag.equals("email")?getString(R.string.verify_email):getString(R.string.verify_phone), customLayout, null, 0);

        final AlertDialog.Builder builder = super.getCurrentBuilder();

        // Add the buttons
        builder.setPositiveButton(R.string.verifyText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // to over ride default behaviour
            }
        });
        builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        Utils.setGATrackerOnFragEnter(baseActivity, typeTag + "_pro_verify_fr");
        // Kept in the field because the receivers and onStart need this same instance to find the
        // buttons and progress bar.
        dialog = super.onCreateDialog(savedInstanceState);
        setResendCodeListener((Button)(customLayout.findViewById(R.id.verify_email_phone_dialog_resend_button)));

        return dialog;
    }

    /** @desc Assign the click event of the resend Link */
    private void setResendCodeListener(Button resendCodeET)
    {
        resendCodeET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle correctionBundle1 = new Bundle();
                Bundle correctionBundle2 = new Bundle();
                Bundle resendInputData = new Bundle();
                // Concatenation turns a null uid into the string "null" rather than leaving the
                // key unset.
                correctionBundle1.putString("uid" ,  "" + uid);
                correctionBundle2.putString("uid" ,  "" + uid);
                if(typeTag.equals("email")) {
                    correctionBundle1.putString("unverified_email", emailPhoneValue);
                    correctionBundle2.putString("uv_email", emailPhoneValue);
                }
                else {
                    correctionBundle1.putString("unverified_mobile" , emailPhoneValue);
                    correctionBundle2.putString("uv_mobile" , emailPhoneValue);
                }
                if(profileSingleViewFragment != null)
                    resendInputData.putString(typeTag, "" + profileSingleViewFragment.createTVStringFromETText(typeTag, emailPhoneValue));
                EditProfileAsyncTask asyncCallObject = new EditProfileAsyncTask();
                asyncCallObject.setInputs(currentContext, baseActivity, null, profileSingleViewFragment, null, typeTag, false, EditProfileAsyncTask.RESEND_CODE);
                // The bundles reach the task in this order: the two correction bundles, then the
                // input data.
                asyncCallObject.execute(correctionBundle1, correctionBundle2, resendInputData);
                Utils.setGATrackerOnButtonPress(baseActivity, "prof_resend_code_"+typeTag);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerBroadcastReceiverListener();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Matches the registration in onResume, so the receivers are not held by the manager after
        // the fragment stops being resumed.
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(onEmailPhoneVerifiedMessageReceiver);
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(onGotPhoneEmailVerifCodeMessageReceiver);
    }

    /** @desc Set up the verify button to submit the entered code */
    @Override
    public void onStart()
    {
        super.onStart();
        // super.onStart shows the dialog first, which is what makes getButton return the buttons
        // here.
        final Button PB = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        final Button NB = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        // A view listener on the button replaces the builder's listener, so the dialog stays open
        // while the result is awaited.
        PB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty code shows a toast, and nothing is sent.
                if (!checkInputs())
                    return;

                String verificationCode = codeET.getText().toString();
                String target;

                if(typeTag.equals("phone"))
                    target = "phone";
                else if(typeTag.equals("email"))
                    target = "email";
                else {
                    MTErrorHandler.reportError(TAG, "How can I reach here for typeTag=" + typeTag);
                    return;
                }

                // The reply comes back asynchronously through onEmailPhoneVerifiedMessageReceiver,
                // which re-enables the buttons this click disables below.
                VerifyEmailPhoneIS.sendVerifCodeToServer(currentContext, emailPhoneValue, verificationCode,
                        true, target, true, uid);

                // Disabling both buttons stops repeat submissions and cancelling while the request
                // is pending.
                PB.setEnabled(false);NB.setEnabled(false);
                ProgressBar pb = (ProgressBar)(dialog.findViewById(R.id.mt_dialog_indeterministic_progressbar_quick));
                if(pb != null)
                    pb.setVisibility(View.VISIBLE); // display the progress bar
                Utils.setGATrackerOnButtonPress(baseActivity, "prof_verify_verify_"+typeTag);
            }
        });
        PB.setTypeface(null, Typeface.BOLD);
        // API 16 and above take the drawable background; older versions get a flat color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            PB.setBackground(getResources().getDrawable(R.drawable.dialogpositivebuttonbg));
        else
            PB.setBackgroundColor(getResources().getColor(R.color.schedule_schedule_dialog_positive_button_bg_color));
        PB.setEnabled(true);
    }

    /* @desc Function to validate inputs */
    public Boolean checkInputs()
    {
        String code = codeET.getText().toString();
        // toString never gives null, so only the empty check matters; a code of only spaces such
        // as " " passes and is sent.
        if(code == null || code.equals(""))
        {
            Toast.makeText(baseActivity, R.string.tst_enter_code, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
