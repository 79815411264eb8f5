/*
 * Shows the app overview as three help slides in an MTHelpOverlay, then moves to the login screen
 * when the overlay is hidden, or when back is pressed and no overlay is tracked. The activity
 * listens to its own overlay to know which one is displayed, and it records in MTSettings that the
 * overview was shown as soon as the overlay is built.
 */
package com.lanberel.healthpie.loginRegistration;

import android.content.Context;
import android.os.Bundle;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.commonComponents.MTHelpOverlay;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

public class OverviewSlidesActivity extends MTBaseActivity implements MTHelpOverlay.OnMTHelpOverlayEventListener {

    private static final String TAG = "MTOVSLIDEACTIVITY";

    private Context currentContext;

    private String position = "after_login";

    public static final String BEFORE_LOGIN = "before_login";
    public static final String AFTER_LOGIN = "after_login";
    public static final String POSITION = "position";
    /**
     * Set by the show callback and cleared by the hide callback, so back can close a displayed
     * overlay before leaving.
     */
    private MTHelpOverlay displayedMTHelpOverlay = null;





    @Override
    public void onMTHelpOverlayShow(MTHelpOverlay mtHelpOverlayObj){
        displayedMTHelpOverlay = mtHelpOverlayObj;
    }

    @Override
    public void onMTHelpOverlayHide(MTHelpOverlay mtHelpOverlayObj){
        // Only the overlay being tracked is cleared, but the move to login happens on every hide.
        if(mtHelpOverlayObj.equals(displayedMTHelpOverlay)) {
            displayedMTHelpOverlay = null;
        }
        Utils.moveToLoginScreen(OverviewSlidesActivity.this);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        currentContext = this;

        setContentView(R.layout.activity_container_framelayout);
        new MTHelpOverlay(OverviewSlidesActivity.this)
                .setCloseButtonText(R.string.capCloseText)
                .setCloseButtonBg(android.R.color.transparent)
                .addCustomViewList(new int[]{
                        R.layout.help_adherence,
                        R.layout.help_awareness,
                        R.layout.help_access
                })
                .setMTHelpOverlayEventListener(OverviewSlidesActivity.this)
                .build();
        // Recorded right after the overlay is built, before any slide has been closed.
        MTSettings.setAppOverviewShown();
    }


    @Override
    public void onBackPressed(){
        // While an overlay is tracked, back hides it instead of leaving; with none tracked, back
        // goes straight to login.
        if(displayedMTHelpOverlay != null){
            displayedMTHelpOverlay.hide();
        }else{
            Utils.moveToLoginScreen(OverviewSlidesActivity.this);
        }
    }
}
