/*
 * Hosts the login and registration flow in one fragment container, choosing the first fragment in
 * onCreate. If Utils.hasV20Credentials is true, it builds a sign-on bundle from the stored login
 * preferences and shows AwaitingSignonFragment. Otherwise it shows LoginRegistrationInputFragment
 * with the connectivity flag and country code taken from the starting intent. MTHelpOverlay
 * screens appear on the first resume until MTSettings records the overview as shown, and also when
 * a fragment sends "show_why_credential". The overlay listener callbacks keep
 * displayedMTHelpOverlay pointing at the visible overlay, so Back closes the overlay before it
 * pops fragments or finishes the activity.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toolbar;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.commonComponents.MTHelpOverlay;
import com.lanberel.healthpie.model.MTKeyValuePreferences;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

public class LoginRegistrationActivity extends MTBaseActivity implements MTHelpOverlay.OnMTHelpOverlayEventListener,MTBaseFragment.OnDataPassFromFragment {
    private Context current_context;
    private MTHelpOverlay displayedMTHelpOverlay;

    private static final String TAG="MTLOGINREGACTIVITY";


    @Override
    public void onDataRecievedFromFragment(String action, Bundle params) {
        // This is the only action handled; any other action string passed by a fragment is
        // ignored.
        if (action.equals("show_why_credential")) {
            int[] customViewResources = {R.layout.why_email_phone_needed};
            new MTHelpOverlay(this).setCloseButtonBg(R.color.blue_help_button).addCustomViewList(customViewResources).setMTHelpOverlayEventListener(this).build();
        }
    }

    @Override
    public void onMTHelpOverlayShow(MTHelpOverlay displayedMTHelpOverlay) {
        this.displayedMTHelpOverlay = displayedMTHelpOverlay;
    }

    @Override
    public void onMTHelpOverlayHide(MTHelpOverlay displayedMTHelpOverlay) {
        // The field is cleared only when the hidden overlay is the one being tracked, so an older
        // overlay hiding late cannot clear the reference to a newer one.
        if(displayedMTHelpOverlay.equals(this.displayedMTHelpOverlay)) {
            this.displayedMTHelpOverlay = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        current_context=this;
        Intent starterIntent = getIntent();
        // When the starter intent has no "isInternetConnected" extra, the flag defaults to true.
        boolean checkConnectivity= starterIntent.getBooleanExtra("isInternetConnected",true); //true by default
        // Without a "countryCode" extra, the input fragment receives "IN".
        String countryCode =  starterIntent.hasExtra("countryCode")?starterIntent.getStringExtra("countryCode"):"IN";
        setContentView(R.layout.login_registration_activity);
        setActionBar((Toolbar) findViewById(R.id.toolbar1));

        if(Utils.hasV20Credentials()){
            /*
            A v2.0 credential is stored locally; sign on with its username and password
             */
            String username = MTKeyValuePreferences.mTGetSharedPreferenceString(current_context,"login");
            String password = MTKeyValuePreferences.mTGetSharedPreferenceString(current_context,"passwd");
            Bundle loginBundle = new Bundle();
            loginBundle.putString("phoneNumber",username );
            loginBundle.putString("isdCode","+91"); //stored v2.0 phone numbers are taken as +91 numbers
           // Country and code are fixed to India to match the +91 ISD code, and the email is empty
           // because the stored login is treated as a phone number.
           loginBundle.putString("countryCode","IN");
            loginBundle.putString("country","India");
            loginBundle.putString("emailID","");
            loginBundle.putString("password",password);
            AwaitingSignonFragment bsFragment = new AwaitingSignonFragment();
            bsFragment.setArguments(loginBundle);
            FragmentManager fragmentManager = getFragmentManager();

            FragmentTransaction fragmentTransactionLogin = fragmentManager.beginTransaction();
            fragmentTransactionLogin.replace(R.id.login_content_root_coontainer, bsFragment);
            // Back stack names are what getActiveFragment returns; each start fragment is added as
            // the first entry, which onBackPressed treats as the root.
            fragmentTransactionLogin.addToBackStack("LoginRegistrationAwaitingSignon");
            fragmentTransactionLogin.commit();

        }else{

            Bundle bundle = new Bundle();
            bundle.putBoolean("isInternetConnected",checkConnectivity);
            bundle.putString("countryCode",countryCode);
            LoginRegistrationInputFragment loginRegistrationInputFragment = new LoginRegistrationInputFragment();
            loginRegistrationInputFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransactionLogin = fragmentManager.beginTransaction();
            fragmentTransactionLogin.replace(R.id.login_content_root_coontainer, loginRegistrationInputFragment);
            fragmentTransactionLogin.addToBackStack("LoginRegistrationInput");
            fragmentTransactionLogin.commit();


        }


    }

    @Override
    protected void onResume(){
        super.onResume();

        // The overview is marked as shown right after it is built, so it appears on one resume
        // only, not every time the activity returns to the foreground.
        if(!MTSettings.isAppOverViewShown()) {
            int[] customViewResources = {R.layout.help_adherence, R.layout.help_awareness, R.layout.help_access};
            new MTHelpOverlay(this).setCloseButtonText(R.string.capCloseText).setCloseButtonBg(android.R.color.transparent).addCustomViewList(customViewResources).setMTHelpOverlayEventListener(this).build();
            MTSettings.setAppOverviewShown();
        }

    }

    @Override
    protected void onPause(){
        super.onPause();
    }


   @Override
    public void onBackPressed(){
        if(displayedMTHelpOverlay != null){
            displayedMTHelpOverlay.hide();
        }else{
            // With zero entries, getActiveFragment returns null; with exactly one entry, popping
            // would leave the container empty. In both cases Back finishes the activity instead.
            if (getActiveFragment()!=null && this.getFragmentManager().getBackStackEntryCount()!=1){
                this.getFragmentManager().popBackStack();
                this.getFragmentManager().beginTransaction().commit();
            }else
                finish();
        }
    }

    /**
     * Returns the name of the top back stack entry, such as "LoginRegistrationInput" after
     * onCreate, or null when the stack is empty.
     */
    private String getActiveFragment(){
        if (this.getFragmentManager().getBackStackEntryCount()==0){
            return null;
        }
        return this.getFragmentManager().getBackStackEntryAt(this.getFragmentManager().getBackStackEntryCount()-1).getName();
    }

}
