/*
 * Shows a pushed notification's HTML body in a WebView and turns numbered button bundles from the
 * launching intent into buttons that start an activity or enqueue a service. onCreate reads and
 * normalises the intent extras, renders the content and calls setButtons, which stores each bundle
 * on its button so the shared click logic can read it back. Empty content sends the user to
 * OnLoginMainActivity instead. onResume and onBackPressed handle leaving the screen: to the splash
 * screen when the activity may not be shown, or to the main screen for a registered user.
 */
package com.lanberel.healthpie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.GcmCache;

import java.util.ArrayList;

public class NotifViewActivity extends MTNavDrawerActivity {

    /**
     * Used as the tag when reporting a failure to load or invoke a button's service class.
     */
    private final String TAG = "MTENGGNOTIFVIEWACTIVITY";

    /**
     * Stays -1 when the intent has no gcm_local_id extra.
     */
    private Long localGid;
    private String notifTitle;
    private String notifContent;
    private String notifUrl;
    private String notifPrefix;
    private String notifPostfix;

    private GcmCache gcmCache;

    private Boolean pictureShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the name is already set for the base class's creation
        // step and for the Utils.isShowActivity check below.
        activityNameInView = "notif_view";

        setTitleText(getString(R.string.app_name));
        super.onCreate(savedInstanceState);

        // When this check fails nothing is inflated here; onResume repeats the check and redirects
        // to the splash screen.
        if (Utils.isShowActivity(activityNameInView)) {

            // Inflate the content
            FrameLayout parentView = findViewById(R.id.mt_content_frame);
            parentView.addView(getLayoutInflater().inflate(R.layout.notif_view_activity, parentView, false));
            super.setmActionBarMenuRes(R.menu.empty_no_menu);
            final ScrollView engg_notif_text_container = (ScrollView) findViewById(R.id.engg_notif_text_container);
            final WebView notifEnggContent = (WebView) findViewById(R.id.notif_engg_content);

            // Get the info passed in
            localGid = getIntent().getLongExtra("gcm_local_id", -1);
            notifTitle = getIntent().getStringExtra("notif_title");
            notifContent = getIntent().getStringExtra("notif_content");
            notifUrl = getIntent().getStringExtra("notif_url");
            notifPrefix = getIntent().getStringExtra("notif_share_prefix");
            notifPostfix = getIntent().getStringExtra("notif_share_postfix");
            int button = 1;
            ArrayList<Bundle> bundleList = new ArrayList<>();
            // Keys are read from notif_button1 upward and stop at the first missing index, so
            // extras notif_button1, notif_button2 and notif_button4 yield only two buttons.
            while (getIntent().hasExtra("notif_button" + button)) {
                bundleList.add(getIntent().getBundleExtra("notif_button" + button));
                button++;
            }
            // Missing extras become empty strings, so the equals checks and loadData below never
            // see null.
            if (notifContent == null) notifContent = "";
            if (notifTitle == null) notifTitle = "";
            if (notifUrl == null) notifUrl = "";
            if (notifPrefix == null) notifPrefix = "";
            if (notifPostfix == null) notifPostfix = "";

            // Without a notification title, the app name set before super.onCreate stays in the
            // action bar.
            if (! notifTitle.equals("")) setTitleText(notifTitle);
            super.setmActionBarTitleEnabled();

            MTGcm.commonGCMNotifOnAction(getIntent(), activityNameInView);

            // Only non-empty content is shown; with no content the user is sent to the main screen
            // and this activity closes.
            if (! notifContent.equals("")) {
                engg_notif_text_container.setVisibility(View.VISIBLE);

                notifEnggContent.loadData(notifContent, "text/html", "UTF-8");
                // JavaScript and plugins are turned on only when the HTML mentions youtube.com or
                // youtu.be; other content keeps the WebView's default settings.
                if ((notifContent.contains("youtube.com")) || (notifContent.contains("youtu.be"))) {
                    // Prepare for YouTube videos
                    notifEnggContent.getSettings().setJavaScriptEnabled(true);
                    notifEnggContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                }
                pictureShown = false;
                setButtons(bundleList);
            } else {
                OnLoginMainActivity.startThisActivity(currentActivity);
                finish();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a user who may no longer see this screen gets a toast and a
        // fresh splash screen in a cleared task, and this activity finishes.
        if (! Utils.isShowActivity(activityNameInView)) {
            Toast.makeText(MTAppLiveSingleton.MTAPPLICATION_CONTEXT,
                    R.string.need_login_first,
                    Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, a user already registered on this phone is taken to the
        // main screen; finish runs in every case.
        super.onBackPressed();
        if (MTSettings.isUserAlreadyRegisteredOnThisPhone()) {
            OnLoginMainActivity.startThisActivity(currentActivity);
        }

        finish();
    }

    /**
     * Adds one button per bundle, in list order, to engg_notif_content_container; the label comes
     * from the bundle's "text" key.
     */
    private void setButtons(ArrayList<Bundle> buttonList) {
        LinearLayout notifButtonsContainer = (LinearLayout) findViewById(R.id.engg_notif_content_container);
        Button actionButton;
        LinearLayout notifViewButton;
        final Intent passedInIntent  = getIntent();

        for (Bundle buttonBundle:buttonList) {
            notifViewButton = (LinearLayout) getLayoutInflater().inflate(R.layout.notif_view_button, null);
            actionButton = (Button) notifViewButton.findViewById(R.id.notif_button);
            // The bundle travels on the button's tag, so the click handler reads it from the
            // clicked view rather than from the loop variable.
            actionButton.setTag(R.id.notif_view_button_bundle, buttonBundle);
            actionButton.setText(buttonBundle.getString("text"));
            notifButtonsContainer.addView(notifViewButton);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Bundle btnBundle = (Bundle) view.getTag(R.id.notif_view_button_bundle);
                    final String cmp_type = btnBundle.getString("cmp_type");
                    // A missing component type is treated as an activity
                    if ((cmp_type == null) || ( cmp_type.equals("activity") ) ) {
                        // The fresh-open activity intent goes through MTGcm.fillIntentWithParams
                        // with the notification's own intent, then the button's action_command and
                        // data_for_action are put on the result.
                        Intent intent = MTGcm.fillIntentWithParams(
                                MTGcm.getActivityIntentFreshOpen(currentContext, btnBundle.getString("component")),
                                passedInIntent
                        );
                        intent.putExtra("action_command", btnBundle.getString("action_command"));
                        intent.putExtra("data_for_action", btnBundle.getString("data_for_action"));
                        startActivity(intent);

                    } else if (cmp_type.equals("service")) {
                        Intent intent = MTGcm.getServiceIntent(currentContext, btnBundle.getString("component"));
                        // When MTGcm returns no service intent, the click is ignored.
                        if (intent != null) {
                            intent = MTGcm.fillIntentWithParams(intent, passedInIntent);
                            intent.putExtra("action_command", btnBundle.getString("action_command"));
                            intent.putExtra("data_for_action", btnBundle.getString("data_for_action"));
                            try {
                                // Each service is enqueued with its own job id, through its enqueueWork
                                Class serviceClass = Class.forName(intent.getComponent().getClassName());
                                // The service class is loaded by the intent's component name and
                                // its static enqueueWork(Context, Intent) is called by reflection;
                                // a missing class or method, or an exception in the call, is only
                                // reported.
                                serviceClass.getMethod("enqueueWork", Context.class, Intent.class).invoke(null, currentContext, intent);
                            } catch (Exception e) {
                                MTErrorHandler.reportError(TAG, "Could not find service class", e);
                            }
                        }
                    }
                }
            });
        }
    }


}
