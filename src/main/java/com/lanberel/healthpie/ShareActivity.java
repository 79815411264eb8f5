/*
 * Share screen as a full activity: after the drawer base class is created and the activity is
 * allowed to show, it inflates the share layout into the content frame and wires three buttons.
 * One opens the app's store page, one sends share text to WhatsApp, and one sends share text meant
 * for Facebook. Each handler catches a failed start and shows a toast instead, so a missing target
 * app does not crash the screen.
 */
package com.lanberel.healthpie;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.Utils;

public class ShareActivity extends MTNavDrawerActivity {

    private static final String TAG = "MTSHAREACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the name is in place during the base class's creation and
        // for the visibility check below.
        activityNameInView = "share";
        super.onCreate(savedInstanceState);

        // If the activity may not be shown, no layout is inflated and no buttons are wired.
        if (Utils.isShowActivity(activityNameInView)) {

            // Inflate the content
            ActionBar actionBar = getCommonActionBar();
            FrameLayout parentView = findViewById(R.id.mt_content_frame);
            parentView.addView(getLayoutInflater().inflate(R.layout.share, null, false));
            super.setmActionBarMenuRes(R.menu.empty_no_menu);
            // Turns off the action bar logo.
            createActionBarCustomView(actionBar);

            setLocalRateUsListener();
            setWhatsAppListener();
            setFBListener();
        }

    }

    private void createActionBarCustomView(ActionBar actionBar) {
        actionBar.setDisplayUseLogoEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always returns true whatever the base class returns, so the menu is shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    private void setLocalRateUsListener() {
        Button rateLocalAppButton = (Button) findViewById(R.id.rate_us_button);

        rateLocalAppButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(gotoMarket);
                } catch (Exception e) {
                    Toast.makeText(currentActivity, R.string.tst_no_market_app, Toast.LENGTH_SHORT ).show();
                    MTErrorHandler.reportError(TAG, "Could not find market app", e);
                }
            }
        });
    }

    private void setWhatsAppListener() {
        Button shareWhatsAppButton = (Button) findViewById(R.id.share_whatsapp_button);

        shareWhatsAppButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent whatsAppIntent = new Intent();
                whatsAppIntent.setAction(Intent.ACTION_SEND);
                whatsAppIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_whatsapp));
                whatsAppIntent.setType("text/plain");
                // The send is tied to WhatsApp only when it is installed; otherwise the plain-text
                // send goes to any matching app, and a toast appears only if none can handle it.
                if (Utils.isPackageInstalled(currentActivity, "com.whatsapp")) {
                    whatsAppIntent.setPackage("com.whatsapp");
                }
                try {
                    startActivity(whatsAppIntent);
                } catch (Exception e) {
                    Toast.makeText(
                            currentActivity,
                            R.string.tst_no_whatsapp_app,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setFBListener() {
        Button shareFacebookButton = (Button) findViewById(R.id.share_fb_button);
        shareFacebookButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fbIntent = new Intent();
                fbIntent.setAction(Intent.ACTION_SEND);
                fbIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_fb));
                fbIntent.setType("text/plain");
                // A missing Facebook app only triggers a warning toast; the intent has no package
                // set, so the plain-text send still goes to whatever app handles it.
                if (! Utils.isPackageInstalled(currentActivity, "com.facebook.katana")) {
                    Toast.makeText(currentActivity, R.string.tst_no_facebook_app, Toast.LENGTH_SHORT).show();
                }
                try {
                    startActivity(fbIntent);
                } catch (Exception e) {
                    Toast.makeText(
                            currentActivity,
                            R.string.tst_no_facebook_app,
                            Toast.LENGTH_SHORT
                    ).show();
                }

            }
        });
    }
}
