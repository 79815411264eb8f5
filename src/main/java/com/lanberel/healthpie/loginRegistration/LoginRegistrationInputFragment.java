/*
 * Collects an email address, an optional password and a country, then hands them to an
 * awaiting-sign-on screen. onCreate reads the connectivity flag and the country code from the
 * fragment arguments and takes the prefill values from stored settings. onCreateView inflates the
 * layout, wires every listener and sets the starting selection. Pressing login validates the form
 * and checks connectivity again. It then replaces this fragment in the shared root container with
 * AwaitingSignonFragment and keeps this one on the back stack. The password row stays hidden until
 * revealed, and the "old user" link, shown only when India is selected, switches to the
 * mobile-number screen instead.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.GetInfoDialogFragment;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.CountryCodes;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

import java.util.ArrayList;

public class LoginRegistrationInputFragment extends MTBaseFragment {
    private static final String TAG = "MTLOGINREGINPUTFRAG";

    /**
     * Key sent to the host activity through activityDataPasser with an empty Bundle; the host
     * decides how to explain why credentials are needed.
     */
    public static final String SHOW_WHY_CREDENTIAL = "show_why_credential";

    private View fr_view;
    private boolean isInternetConnected;
    /**
     * onCreate reassigns both prefill values from settings, and it runs before onCreateView, so
     * onCreateView sees the values read there rather than these initializers.
     */
    private String lastEmailInput = MTSettings.getMasterPhoneNumber();
    private String lastPhoneInput = MTSettings.getMasterEmail();
    /**
     * Set by removePasswordLine to the text the password field held just before it was cleared.
     */
    private String lastPasswordInput = "";

    private TextView oldUserTextView;
    private Spinner countrySpinner;

    private EditText passwordEditText;
    private EditText emailEditText;
    private BootstrapButton havePasswordButton;
    /**
     * Country code from the arguments; it is turned into a country name to pick the spinner's
     * starting entry and to decide whether the old-user link shows.
     */
    private String countryCodeArg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before the fragment is created; a missing flag reads as false and
        // a missing code as null. The flag only chooses the description text, because login checks
        // connectivity again when pressed.
        this.isInternetConnected = args.getBoolean("isInternetConnected");
        this.countryCodeArg = args.getString("countryCode");

        lastPhoneInput = MTSettings.getMasterPhoneNumber();
        lastEmailInput = MTSettings.getMasterEmail();

        ActionBar ab = getActivity().getActionBar();
        ab.setTitle("Enter Login Details");
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        this.fr_view = inflater.inflate(R.layout.login_registration_input_fragment, container, false);

        {
            // Button that reveals the password row; a long press on the description text below
            // also makes it visible.
            this.havePasswordButton = (BootstrapButton) fr_view.findViewById(R.id.login_content_show_password_input_button);

            final TextView tv = (TextView) fr_view.findViewById(R.id.login_content_description_text);
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    LoginRegistrationInputFragment.this.havePasswordButton.setVisibility(View.VISIBLE);
                    // Returning false leaves the long press unconsumed, so any other long-press
                    // handling on the text still runs.
                    return false;
                }
            });
            // Without connectivity the description is replaced by the offline text; the long-press
            // listener is attached either way.
            if (!this.isInternetConnected) {
                if (tv != null) {
                    tv.setText(R.string.login_content_desc_no_internet);
                }
            }
        }

        {
            final TextView tv = (TextView) fr_view.findViewById(R.id.login_content_why_phone_email_tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ask the hosting activity to explain why credentials are needed
                    if (LoginRegistrationInputFragment.this.activityDataPasser != null) {
                        LoginRegistrationInputFragment.this.activityDataPasser.onDataRecievedFromFragment(SHOW_WHY_CREDENTIAL, new Bundle());
                    }
                }
            });
        }

        CountryCodes countryCodes = new CountryCodes(this.currentContext);


        ArrayList<String> countryList = countryCodes.getCountryNameList();
        // Converts the argument code to the display name used in the spinner list; getPosition
        // then finds that name's index in the adapter, which holds the same list.
        String selectedCountry = countryCodes.getCodeToCountryName(countryCodeArg);

        ArrayAdapter<String> countryDataAdapter = new ArrayAdapter<String> (this.currentContext, android.R.layout.simple_spinner_item, countryList);

        this.countrySpinner = (Spinner) fr_view.findViewById(R.id.login_content_country_spinner);
        this.countrySpinner.setAdapter(countryDataAdapter);
        this.countrySpinner.setSelection(countryDataAdapter.getPosition(selectedCountry));


        this.passwordEditText = (EditText) fr_view.findViewById(R.id.login_content_password_edittext);
        this.oldUserTextView = (TextView) fr_view.findViewById(R.id.login_content_old_user);
        this.emailEditText = (EditText) fr_view.findViewById(R.id.login_content_email_edittext);
        // The email field gets focus first. It is prefilled only with a non-empty stored email, so
        // a null or empty setting leaves the layout's own text in place.
        this.emailEditText.requestFocus();

        if (this.lastEmailInput != null && !this.lastEmailInput.equals("")) {
            this.emailEditText.setText(this.lastEmailInput);
        }

        // Applied directly for the starting country because the spinner listener is attached only
        // after this call.
        updateOldUserTextInfo(selectedCountry);
        setCountrySpinnerListener();
        setHavePasswordListener();
        setRemovePasswordListener();
        setLoginButtonListener();
        setTnCButtonListener();
        setOldUserTextListener();
        return fr_view;
    }

    public void onResume() {
        super.onResume();
        // Reads the live field, so whenever the password box holds text on resume its row is shown
        // again and focused.
        String lastPasswordInput = this.passwordEditText.getText().toString();

        if (lastPasswordInput != null && !lastPasswordInput.equals("")) {
            showPasswordLine();
        }
    }

    private void setOldUserTextListener() {
        this.oldUserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace content with mobile if activity not finishing
                if (LoginRegistrationInputFragment.this.baseActivity.isFinishing() == false) {
                    Bundle args = new Bundle();
                    // Only the connectivity flag is forwarded, because the mobile screen reads no
                    // country code.
                    args.putBoolean("isInternetConnected", LoginRegistrationInputFragment.this.isInternetConnected);
                    LoginRegistrationMobileInputFragment fr = new LoginRegistrationMobileInputFragment();
                    fr.setArguments(args);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.login_content_root_coontainer, fr);
                    // The back-stack entry lets Back return to this email screen.
                    ft.addToBackStack("LoginRegistrationMobileInput");
                    ft.commit();

                    Utils.setGATrackerOnButtonPress(LoginRegistrationInputFragment.this.baseActivity, "login");
                }
            }
        });
    }

    private void setTnCButtonListener() {
        final TextView tncButton = (TextView) fr_view.findViewById(R.id.login_content_tnc_tv);
        tncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setGATrackerOnButtonPress(LoginRegistrationInputFragment.this.baseActivity, "terms");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/about/terms.php"));
                startActivity(browserIntent);
            }
        });
    }

    private void setLoginButtonListener() {
        BootstrapButton loginButton = (BootstrapButton) fr_view.findViewById(R.id.login_content_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation looks only at the email text; the Bundle carries "allWell" and the
                // accumulated "-> " messages.
                Bundle bundleOutput = checkLoginRegistrationForm();

                boolean isFormCorrect = bundleOutput.getBoolean("allWell");
                String outputMsg = bundleOutput.getString("outputMsg");

                if (isFormCorrect) {
                    ConnectivityModel connectivityModel = new ConnectivityModel(LoginRegistrationInputFragment.this.currentContext);
                    // Connectivity is checked fresh here rather than taken from the argument flag;
                    // when offline, a dialog is shown and no navigation happens.
                    if (connectivityModel.isConnected() == false) {
                        GetInfoDialogFragment getErrorDialog = new GetInfoDialogFragment();
                        getErrorDialog.setTitleNMessage("No Internet", R.string.login_content_dialog_no_internet);
                        FragmentTransaction ft1 = LoginRegistrationInputFragment.this.getFragmentManager().beginTransaction();
                        ft1.add(getErrorDialog, "login_no_internet_fr").commit();
                    } else {
                        String country = LoginRegistrationInputFragment.this.countrySpinner.getSelectedItem().toString();
                        CountryCodes countryCodes = new CountryCodes(LoginRegistrationInputFragment.this.currentContext);
                        // The spinner shows country names, so the selected name is mapped back to
                        // a code for the sign-on request.
                        String countryCode = countryCodes.getCountryNametoCountryCode(country);
                        String emailID;
                        // A hidden email field contributes an empty string, whatever text it
                        // holds.
                        if (LoginRegistrationInputFragment.this.emailEditText.getVisibility() == View.VISIBLE) {
                            emailID = LoginRegistrationInputFragment.this.emailEditText.getText().toString();
                        } else {
                            emailID = "";
                        }
                        String password = LoginRegistrationInputFragment.this.passwordEditText.getText().toString();
                        // Phone and ISD are sent empty so that AwaitingSignonFragment receives the
                        // same six keys from both input screens.
                        String phoneNumber = "";
                        String isdCode = "";

                        Bundle args = new Bundle();
                        args.putString("phoneNumber", phoneNumber);
                        args.putString("isdCode", isdCode);
                        args.putString("countryCode", countryCode);
                        args.putString("country", country);
                        args.putString("emailID", emailID);
                        args.putString("password", password);

                        // replace current fragment with awaiting signon fragment
                        if (LoginRegistrationInputFragment.this.baseActivity.isFinishing() == false) {
                            AwaitingSignonFragment signonFragment = new AwaitingSignonFragment();
                            signonFragment.setArguments(args);

                            FragmentManager fragmentManager = LoginRegistrationInputFragment.this.getFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.login_content_root_coontainer, signonFragment);
                            // Kept on the back stack, so Back from the waiting screen returns
                            // here.
                            ft.addToBackStack("LoginRegistrationAwaitingSignon");
                            ft.commit();

                            Utils.setGATrackerOnButtonPress(LoginRegistrationInputFragment.this.baseActivity, "login");
                        }
                    }
                } else {
                    // check if activiy is finishing
                    if (LoginRegistrationInputFragment.this.baseActivity.isFinishing() == false) {
                        // show dialog for form error
                        GetInfoDialogFragment getErrorDialog = new GetInfoDialogFragment();
                        // For example, the input "a@b" yields this header, a blank line, then "->
                        // Enter a valid email address.".
                        getErrorDialog.setTitleNMessage("Form Error", "Please correct the following errors:" + "\n\n" + outputMsg);
                        FragmentTransaction ft = LoginRegistrationInputFragment.this.getFragmentManager().beginTransaction();
                        ft.add(getErrorDialog, "infolog_fr").commit();
                    }
                }
            }
        });

    }

    private String trimPhoneNumber(String phoneNumber) {
        return phoneNumber.replaceAll("(-|\\s+|,|\\.)", "");
    }

    private Bundle checkLoginRegistrationForm() {
        boolean allWell = true;
        String outputMsg = "";

        // email checking
        String emailID = this.emailEditText.getText().toString();
        boolean isValidEmail = emailID.matches("^[^@]+@[^@]+\\.[^@]+$");
        if (!isValidEmail) {
            allWell = false;
            outputMsg += "-> Enter a valid email address.\n";
        }


        // now send the data back
        Bundle args = new Bundle();
        args.putBoolean("allWell", allWell);
        args.putString("outputMsg", outputMsg);
        return args;
    }

    private void showPasswordLine() {
        // Hides the reveal button while the row is open so the two never show together;
        // removePasswordLine reverses each step.
        this.havePasswordButton.setVisibility(View.GONE);
        LinearLayout enterPasswordContainer = (LinearLayout) fr_view.findViewById(R.id.login_content_password_container);
        enterPasswordContainer.setVisibility(View.VISIBLE);
        this.passwordEditText.requestFocus();
    }

    private void removePasswordLine() {
        this.lastPasswordInput = this.passwordEditText.getText().toString();
        // Clearing the text means a removed password is sent as an empty string on login, and
        // onResume will not reopen the row.
        this.passwordEditText.setText("");
        LinearLayout enterPasswordContainer = (LinearLayout) fr_view.findViewById(R.id.login_content_password_container);
        enterPasswordContainer.setVisibility(View.GONE);
        this.havePasswordButton.setVisibility(View.VISIBLE);
    }

    private void setHavePasswordListener() {
        this.havePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRegistrationInputFragment.this.showPasswordLine();
            }
        });
    }

    private void setRemovePasswordListener() {
        BootstrapButton removePassword = (BootstrapButton) fr_view.findViewById(R.id.login_content_password_input_remove_button);
        removePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRegistrationInputFragment.this.removePasswordLine();
            }
        });
    }

    private void setCountrySpinnerListener() {
        this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                String item = adapter.getItemAtPosition(position).toString();
                // Re-evaluated on every selection so the old-user link follows the current
                // country.
                updateOldUserTextInfo(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void updateOldUserTextInfo(String item) {
        // Case-insensitive match on the display name: only "India" shows the link, and any other
        // country hides it.
        if (item.toLowerCase().equals("india")) {
            this.oldUserTextView.setVisibility(View.VISIBLE);
        } else {
            this.oldUserTextView.setVisibility(View.GONE);
        }
    }

}
