package com.lanberel.healthpie;

import android.os.Bundle;

import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.healthinfo.SelectLanguageDialog;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.MTSettings;

/**
 * First-run screen that asks for the app language and then continues the start flow of the
 * splash screen; the new locale is applied by the next activity.
 */
public class AppLanguageSelectionActivity extends MTBaseActivity implements MTDialogFragment.OnDataPassFromFragment {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the dialog fragment is restored by the fragment manager.
        if (savedInstanceState == null) {
            SelectLanguageDialog dialog = new SelectLanguageDialog();
            Bundle args = new Bundle();
            args.putString(SelectLanguageDialog.LANG_TYPE, SelectLanguageDialog.LANG_TYPE_APP);
            // Not cancelable, so the start flow goes on only through the dialog's "exit_activity"
            // report.
            args.putBoolean(SelectLanguageDialog.DIALOG_CANCELABLE, false);
            dialog.setArguments(args);
            // Added with a tag and no container, so it lives only as a dialog.
            getFragmentManager().beginTransaction().add(dialog, "select_app_lang_dlg").commit();
        }
    }

    @Override
    public void onDataRecievedFromFragment(String id, Bundle bundle) {
        if (id.equals("exit_activity")) {
            // Continues the splash flow without the language step, using registration state,
            // connectivity and the countryCode extra. finish() keeps this screen off the back
            // stack.
            SplashScreenActivity.startNextActivityWOAppLangSelect(this, MTSettings.isUserAlreadyRegisteredOnThisPhone(),
                    new ConnectivityModel(this).isConnected(), getIntent().getStringExtra("countryCode"));
            finish();
        }
    }
}
