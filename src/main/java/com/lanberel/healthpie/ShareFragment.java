/*
 * Share screen as a fragment, with the same three actions as ShareActivity: rate the app in the
 * store, send share text to WhatsApp, or send share text meant for Facebook. onCreateView inflates
 * the share layout, wires the buttons on it and records a fragment-enter event via Utils. The
 * hosting activity from MTBaseFragment supplies the package name, the install checks and the toast
 * context.
 */
package com.lanberel.healthpie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.Utils;

public class ShareFragment extends MTBaseFragment {

    private final String TAG = "MTSHAREFRAGMENT";

    /**
     * Root of the inflated layout; the listener setters search it for their buttons, so they must
     * run only after it is assigned.
     */
    private View contentWindow;


    /**
     * Empty public constructor, which Android needs when it recreates the fragment.
     */
    public ShareFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentWindow = inflater.inflate(R.layout.share, container, false);
        setRateUsListener();
        setWhatsAppListener();
        setFBListener();
        // Called on every view creation, so each time the view is rebuilt is tracked again.
        Utils.setGATrackerOnFragEnter(baseActivity, "about_share_frag");
        return contentWindow;
    }

    private void setRateUsListener() {
        Button rateLocalAppButton = (Button) contentWindow.findViewById(R.id.rate_us_button);

        rateLocalAppButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store link uses the host activity's package name; a failed start shows a
                // toast and reports the error.
                Uri uri = Uri.parse("market://details?id=" + baseActivity.getPackageName());
                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(gotoMarket);
                } catch (Exception e) {
                    Toast.makeText(baseActivity, R.string.tst_no_market_app, Toast.LENGTH_SHORT ).show();
                    MTErrorHandler.reportError(TAG, "Could not find market app", e);
                }
            }
        });

    }

    private void setWhatsAppListener() {
        Button shareWhatsAppButton = (Button) contentWindow.findViewById(R.id.share_whatsapp_button);

        shareWhatsAppButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent whatsAppIntent = new Intent();
                whatsAppIntent.setAction(Intent.ACTION_SEND);
                whatsAppIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_whatsapp));
                whatsAppIntent.setType("text/plain");
                // The send is tied to WhatsApp only when it is installed; otherwise any plain-text
                // handler can take it, and a toast appears only if none exists.
                if (Utils.isPackageInstalled(baseActivity, "com.whatsapp")) {
                    whatsAppIntent.setPackage("com.whatsapp");
                }
                try {
                    startActivity(whatsAppIntent);
                } catch (Exception e) {
                    Toast.makeText(
                            baseActivity,
                            R.string.tst_no_whatsapp_app,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setFBListener() {
        Button shareFacebookButton = (Button) contentWindow.findViewById(R.id.share_fb_button);
        shareFacebookButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fbIntent = new Intent();
                fbIntent.setAction(Intent.ACTION_SEND);
                fbIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_fb));
                fbIntent.setType("text/plain");
                // A missing Facebook app only gets a toast; the unrestricted send still starts if
                // another app handles plain text.
                if (! Utils.isPackageInstalled(baseActivity, "com.facebook.katana")) {
                    Toast.makeText(baseActivity, R.string.tst_no_facebook_app, Toast.LENGTH_SHORT).show();
                }
                try {
                    startActivity(fbIntent);
                } catch (Exception e) {
                    Toast.makeText(
                            baseActivity,
                            R.string.tst_no_facebook_app,
                            Toast.LENGTH_SHORT
                    ).show();
                }

            }
        });
    }


}
