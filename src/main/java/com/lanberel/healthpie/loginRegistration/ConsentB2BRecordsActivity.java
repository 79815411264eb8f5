/*
 * Asks the user to agree to sharing their records and sends the agreement to the server. The agree
 * button shows a progress dialog and queues ConsentAgreeIS work, and the result comes back as a
 * local broadcast with a "request_status" extra. On success it saves "records" as the screen to
 * open after login, sets the just-agreed preference and moves to the login screen; on failure it
 * shows a no-internet or error dialog. The receiver is registered only between onResume and
 * onPause, and disagreeing shows an info dialog without sending anything.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.model.ConsentAgreeIS;
import com.lanberel.healthpie.model.DbPreferencesDbProxy;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

public class ConsentB2BRecordsActivity extends MTBaseActivity {

    private static final String TAG = "MTB2BCONSENTACTIVITY";
    /**
     * Preference key set to true in the DB preferences once the server accepts the consent.
     */
    public static final String CONSENT_JUST_AGREED = "consent_just_agreed_boolean";

    private Context currentContext;
    private Activity baseActivity;

    /**
     * Shown when agree is tapped; dismissed when a reply arrives or in onStop.
     */
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentContext = this;
        baseActivity = this;
        setContentView(R.layout.consent_b2b_records_activity);

        agreeListener();
    }

    /**
     * Registered in onResume and removed in onPause, so a reply sent while the activity is paused
     * is not received.
     */
    private void registerBroadcastReceiverListener() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("com.lanberel.healthpie.broadcast.userrecordsconsent");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(onConsentMessageReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiverListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(onConsentMessageReceiver);
    }

    private BroadcastReceiver onConsentMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A missing extra reads as 0 and shows the generic error; 1 means success and -1 no
            // internet, while any other value only dismisses the progress dialog.
            int response_status = intent.getIntExtra("request_status", 0);
            if(response_status == 1) {
                // Saves the screen to open and the just-agreed flag before leaving for the login
                // screen.
                MTSettings.saveActivityOpenOnLogin("records");
                DbPreferencesDbProxy.setDbPreferenceBoolean(CONSENT_JUST_AGREED, true);
                Utils.moveToLoginScreen(baseActivity);
            } else if (response_status == -1) {
                Utils.showInfoDialog(R.string.dlg_title_no_net, R.string.no_internet_retry_string, "error_dialog", baseActivity);
            } else if (response_status == 0) {
                Utils.showInfoDialog(R.string.errorText, R.string.error_loading_retry_string, "error_dialog", baseActivity);
            }
        }
    };


    @Override
    public void onStop() {
        // Dismisses the progress dialog before the activity stops, so it does not outlive the
        // visible screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void agreeListener() {
        BootstrapButton bb = (BootstrapButton) findViewById(R.id.consent_records_agree);
        bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the progress dialog, then queues the consent request with the application
                // context; the intent carries no extras.
                progressDialog = Utils.showProgressDialog(baseActivity,
                        "", R.string.pdlg_just_a_moment);

                Intent consentAgreeIntent = new Intent(getApplicationContext(), ConsentAgreeIS.class);
                ConsentAgreeIS.enqueueWork(getApplicationContext(), consentAgreeIntent);
            }
        });

        BootstrapButton db = (BootstrapButton) findViewById(R.id.consent_records_disagree);
        db.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing only shows an explanation dialog; no request is sent and the
                // activity stays open.
                Utils.showInfoDialog(R.string.consentText, R.string.consent_b2b_records_disagree_text, "consent_dialog", baseActivity);
            }
        });
    }
}
