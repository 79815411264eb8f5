/*
 * Collects a mobile number and an optional password for sign-in and passes them to the same
 * awaiting-sign-on screen the email form uses. onCreate reads the connectivity flag from the
 * arguments and sets the action bar title. onCreateView inflates the layout and wires the
 * password, login and terms listeners. On login the number is stripped of separators and validated
 * as ten digits. After a fresh connectivity check, it is sent with empty email and country fields
 * by replacing this fragment in the shared root container, keeping this one on the back stack.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.GetInfoDialogFragment;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.Utils;

public class LoginRegistrationMobileInputFragment extends MTBaseFragment {
    private static final String TAG = "MTLOGINREGMOBILEINPUTFRAG";

    /**
     * Same value as the email screen's key, so the host handles requests from either screen in the
     * same way.
     */
    public static final String SHOW_WHY_CREDENTIAL = "show_why_credential";

    private View fr_view;
    private boolean isInternetConnected;
    private String lastPasswordInput = "";

    private EditText passwordEditText;
    private EditText phoneEditText;
    private EditText emailEditText;
    private LinearLayout phoneView;
    private BootstrapButton havePasswordButton;
    private TextView oldUserTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before creation; a missing flag reads as false. Only the
        // description text depends on it, since login checks connectivity again.
        this.isInternetConnected = args.getBoolean("isInternetConnected");
        ActionBar ab = getActivity().getActionBar();
        ab.setTitle("Enter Login Details");
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        this.fr_view = inflater.inflate(R.layout.login_registration_mobile_input_fragment, container, false);

        {
            this.havePasswordButton = (BootstrapButton) fr_view.findViewById(R.id.login_mobile_content_show_password_input_button);

            final TextView tv = (TextView) fr_view.findViewById(R.id.login_mobile_content_description_text);
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on the description reveals the password button; returning false
                    // leaves the event unconsumed.
                    LoginRegistrationMobileInputFragment.this.havePasswordButton.setVisibility(View.VISIBLE);
                    return false;
                }
            });
            // When offline, the description switches to the offline text; the long-press listener
            // is attached regardless.
            if (!this.isInternetConnected && tv != null) {
                tv.setText(R.string.login_content_desc_no_internet);
            }
        }

        {
            final TextView tv = (TextView) fr_view.findViewById(R.id.login_mobile_content_why_phone_email_tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ask the hosting activity to explain why credentials are needed
                    if (LoginRegistrationMobileInputFragment.this.activityDataPasser != null) {
                        LoginRegistrationMobileInputFragment.this.activityDataPasser.onDataRecievedFromFragment(SHOW_WHY_CREDENTIAL, new Bundle());
                    }
                }
            });
        }


        this.phoneView = (LinearLayout) fr_view.findViewById(R.id.login_mobile_content_phone_layout);
        this.passwordEditText = (EditText) fr_view.findViewById(R.id.login_mobile_content_password_edittext);
        this.phoneEditText = (EditText) fr_view.findViewById(R.id.login_mobile_content_phone_number_edittext);

        setHavePasswordListener();
        setRemovePasswordListener();
        setLoginButtonListener();
        setTnCButtonListener();
        return fr_view;
    }

    public void onResume() {
        super.onResume();
        // Uses the live field, so a non-empty password on resume brings its row back into view
        // with focus.
        String lastPasswordInput = this.passwordEditText.getText().toString();

        if (lastPasswordInput != null && !lastPasswordInput.equals("")) {
            showPasswordLine();
        }
    }

    private void setTnCButtonListener() {
        final TextView tncButton = (TextView) fr_view.findViewById(R.id.login_mobile_content_tnc_tv);
        tncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setGATrackerOnButtonPress(LoginRegistrationMobileInputFragment.this.baseActivity, "terms");
                // Opens the terms page with ACTION_VIEW, leaving it to whichever app handles web
                // links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/about/terms.php"));
                LoginRegistrationMobileInputFragment.this.startActivity(browserIntent);
            }
        });
    }

    private void setLoginButtonListener() {
        BootstrapButton loginButton = (BootstrapButton) fr_view.findViewById(R.id.login_mobile_content_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation checks only the phone number; the password may be empty.
                Bundle bundleOutput = checkLoginRegistrationForm();

                boolean isFormCorrect = bundleOutput.getBoolean("allWell");
                String outputMsg = bundleOutput.getString("outputMsg");

                if (isFormCorrect) {
                    ConnectivityModel connectivityModel = new ConnectivityModel(LoginRegistrationMobileInputFragment.this.currentContext);
                    // Connectivity is checked at click time rather than taken from the argument
                    // flag; when offline, only a dialog is shown.
                    if (!connectivityModel.isConnected()) {
                        GetInfoDialogFragment getErrorDialog = new GetInfoDialogFragment();
                        getErrorDialog.setTitleNMessage("No Internet", R.string.login_content_dialog_no_internet);
                        FragmentTransaction ft1 = LoginRegistrationMobileInputFragment.this.getFragmentManager().beginTransaction();
                        ft1.add(getErrorDialog, "login_no_internet_fr").commit();
                    } else {
                        String phoneNumber = LoginRegistrationMobileInputFragment.this.phoneEditText.getText().toString();
                        // Stripped again because the field still holds the raw text, so "98-765
                        // 43210" is sent as "9876543210".
                        phoneNumber = trimPhoneNumber(phoneNumber);
                        String password = LoginRegistrationMobileInputFragment.this.passwordEditText.getText().toString();
                        // Country, ISD and email stay empty, so AwaitingSignonFragment gets the
                        // same six keys as from the email screen.
                        String isdCode = "";
                        String country = "";
                        String countryCode = "";
                        String emailID = "";

                        Bundle args = new Bundle();
                        args.putString("phoneNumber", phoneNumber);
                        args.putString("isdCode", isdCode);
                        args.putString("countryCode", countryCode);
                        args.putString("country", country);
                        args.putString("emailID", emailID);
                        args.putString("password", password);

                        // replace current fragment with awaiting signon fragment
                        if (!LoginRegistrationMobileInputFragment.this.baseActivity.isFinishing()) {
                            AwaitingSignonFragment signonFragment = new AwaitingSignonFragment();
                            signonFragment.setArguments(args);

                            FragmentManager fragmentManager = LoginRegistrationMobileInputFragment.this.getFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.login_content_root_coontainer, signonFragment);
                            // The back-stack entry lets Back return to this mobile screen from the
                            // waiting screen.
                            ft.addToBackStack("LoginRegistrationAwaitingSignon");
                            ft.commit();

                            Utils.setGATrackerOnButtonPress(LoginRegistrationMobileInputFragment.this.baseActivity, "login");
                        }
                    }
                } else {
                    // check if activiy is finishing
                    if (!LoginRegistrationMobileInputFragment.this.baseActivity.isFinishing()) {
                        // show dialog for form error
                        GetInfoDialogFragment getErrorDialog = new GetInfoDialogFragment();
                        // Each failed check contributes one "-> " line after this header and a
                        // blank line.
                        getErrorDialog.setTitleNMessage("Form Error", "Please correct the following errors:" + "\n\n" + outputMsg);
                        FragmentTransaction ft = LoginRegistrationMobileInputFragment.this.getFragmentManager().beginTransaction();
                        ft.add(getErrorDialog, "infolog_fr").commit();
                    }
                }
            }
        });

    }

    private String trimPhoneNumber(String phoneNumber) {
        // Removes hyphens, runs of whitespace, commas and dots, and nothing else: "98.76,54 32-10"
        // becomes "9876543210", while "+" or brackets remain and later fail validation.
        return phoneNumber.replaceAll("(-|\\s+|,|\\.)", "");
    }

    private Bundle checkLoginRegistrationForm() {
        boolean allWell = true;
        String outputMsg = "";

        // check for phone number
        String phoneNumber = this.phoneEditText.getText().toString();
        phoneNumber = trimPhoneNumber(phoneNumber);
        // After trimming, requires exactly ten characters, the first 1 to 9 and the rest digits.
        // "9876543210" passes, while "0876543210", "987654321" and "+919876543210" fail.
        if (!(phoneNumber.length() == 10 && phoneNumber.matches("^[1-9][0-9]+$"))) {
            allWell = false;
            outputMsg += "-> Phone number should be 10 digit mobile number not starting with 0.\n";
        }


        // now send the data back
        Bundle args = new Bundle();
        args.putBoolean("allWell", allWell);
        args.putString("outputMsg", outputMsg);
        return args;
    }

    private void showPasswordLine() {
        // Hides the reveal button while the row is open; removePasswordLine undoes each of these
        // steps.
        this.havePasswordButton.setVisibility(View.GONE);
        LinearLayout enterPasswordContainer = (LinearLayout) fr_view.findViewById(R.id.login_mobile_content_password_container);
        enterPasswordContainer.setVisibility(View.VISIBLE);
        this.passwordEditText.requestFocus();
    }

    private void removePasswordLine() {
        this.lastPasswordInput = this.passwordEditText.getText().toString();
        // Clearing the field means a removed password is sent as an empty string and is not
        // reopened on resume.
        this.passwordEditText.setText("");
        LinearLayout enterPasswordContainer = (LinearLayout) fr_view.findViewById(R.id.login_mobile_content_password_container);
        enterPasswordContainer.setVisibility(View.GONE);
        this.havePasswordButton.setVisibility(View.VISIBLE);
    }

    private void setHavePasswordListener() {
        this.havePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRegistrationMobileInputFragment.this.showPasswordLine();
            }
        });
    }

    private void setRemovePasswordListener() {
        BootstrapButton removePassword = (BootstrapButton) fr_view.findViewById(R.id.login_mobile_content_password_input_remove_button);
        removePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRegistrationMobileInputFragment.this.removePasswordLine();
            }
        });
    }

}
