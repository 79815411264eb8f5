/*
 * Shows a pushed notification's cached picture, or its text when no picture loads, with share,
 * like, dislike and a weekday-based promotion button. onCreate first picks the promotion target
 * from today's weekday and week of month. It then reads the notification extras from the intent,
 * loads the GcmCache row by local id and decodes the image on a background thread. It switches the
 * visible views on the UI thread. Button listeners are attached only after that decode reports
 * back, so pictureShown is set before any handler reads it. The promotion button and the back key
 * both go through startTargetActivity, which sends the user to health info instead once the
 * promotion button has been used.
 */
package com.lanberel.healthpie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.customviews.CircleButton;
import com.lanberel.healthpie.customviews.TouchImageView;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.model.GcmCacheDbProxy;
import com.lanberel.healthpie.model.GcmNotifDisLikeIS;
import com.lanberel.healthpie.model.GcmNotifLikeIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTImageOperations;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.GcmCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class EnggNotifImageViewActivity extends MTNavDrawerActivity {
    /**
     * Tag passed with every error report from this screen.
     */
    private final String TAG = "MTENGGNOTIMGVIEWACTIVITY";
    /**
     * Intent extra key; when true, the screen stays open even if no cache row exists for the id.
     */
    public static final String DEBUG_MODE ="debug_mode";

    /**
     * Loaded in onCreate and null only in debug mode. The WhatsApp image share dereferences it,
     * but only when pictureShown is true, which needs a non-empty file path, which needs a
     * non-null row.
     */
    private GcmCache gcmCache;
    /**
     * Read from "gcm_local_id", defaulting to -1. It is used for the cache lookup and as the key
     * of queued share actions.
     */
    private Long localGid;
    /**
     * Null until the background decode posts back; set on the UI thread just before
     * setActionListeners, so every handler sees true or false.
     */
    private Boolean pictureShown;
    private String notifTitle;
    private String notifContent;
    private String notifUrl;
    private String notifPrefix;
    private String notifPostfix;
    private String targetAdString;
    /**
     * The four target fields are written only at the end of getTargetAd and are never null,
     * because each starts from a non-null default.
     */
    private String targetActionCMD;
    private String targetActionData;
    private String targetActivity;
    /**
     * Set by the promotion button; onBackPressed reads it through startTargetActivity.
     */
    private Boolean adButtonPressed = false;

    /**
     * Chooses today's promotion from a table keyed by weekday, or by weekday plus week of month.
     * Each value is an array of target activity name, action command, JSON action data and button
     * label. Without a match the defaults remain: health_info, empty command and data, and an
     * empty label that later hides the button.
     */
    private void getTargetAd() {
        String targetActivityFile = "health_info";
        String targetActivityCmd  = "";
        String targetActivityData = "";
        String targetAdContent    = "";

        try {
            // Keys are "<day>" or "<day>:<week of month>"; the "a" variants replace records ads when there are many records.
            HashMap<String,String[]> weekDaysMap = new HashMap<>();
            String masterProfileUid = MTProfiles.getMasterProfileUid();
            // The action data is a small JSON object holding the master profile uid and the weight
            // chart's gvid; the BP, sugar and lipid entries below differ only in gvid and label.
            String[] dayActivity = new String[] {"vital_charts",
                    "aentry",
                    "{\"uid\":\"" + masterProfileUid + "\",\"" + "gvid" + "\":\"" + MTCharts.getWeightGvid() + "\"}", getString(R.string.ad_add_weight)};
            weekDaysMap.put("tue" + ":2", dayActivity);
            weekDaysMap.put("tue" + ":3", dayActivity);
            weekDaysMap.put("tue" + ":4", dayActivity);
            weekDaysMap.put("tue" + ":5", dayActivity);
            weekDaysMap.put("thu" + ":4", dayActivity);
            weekDaysMap.put("thu" + ":5", dayActivity);
            weekDaysMap.put("sat" + ":1", dayActivity);
            weekDaysMap.put("sat" + ":3", dayActivity);
            weekDaysMap.put("sat" + ":5", dayActivity);
            weekDaysMap.put("sat" + ":2a", dayActivity);
            weekDaysMap.put("sat" + ":4a", dayActivity);

            String[] dayActivityBp = new String[] {"vital_charts",
                    "aentry",
                    "{\"uid\":\"" + masterProfileUid + "\",\"" + "gvid" + "\":\"" + MTCharts.getBPGvid() + "\"}", getString(R.string.ad_add_bp)};
            weekDaysMap.put("tue" + ":1", dayActivityBp);
            weekDaysMap.put("thu" + ":3", dayActivityBp);

            String[] dayActivityBg = new String[] {"vital_charts",
                    "aentry",
                    "{\"uid\":\"" + masterProfileUid + "\",\"" + "gvid" + "\":\"" + MTCharts.getSugarGvid() + "\"}", getString(R.string.ad_add_sugar)};
            weekDaysMap.put("thu" + ":2", dayActivityBg);

            String[] dayActivityLipid = new String[] {"vital_charts",
                    "aentry",
                    "{\"uid\":\"" + masterProfileUid + "\",\"" + "gvid" + "\":\"" + MTCharts.getLipidGvid() + "\"}", getString(R.string.ad_add_lipid)};
            weekDaysMap.put("thu" + ":1", dayActivityLipid);

            String[] dayActivityRecord = new String[] {"records",
                    "addrec", "", getString(R.string.ad_add_records)};
            weekDaysMap.put("sat" + ":2", dayActivityRecord);
            weekDaysMap.put("sat" + ":4", dayActivityRecord);

            String[] dayActivitySchedule = new String[] {"scheduler",
                    "addsch","", getString(R.string.ad_add_reminders)};
            weekDaysMap.put("mon", dayActivitySchedule);

            String[] dayInfo = new String[] {"health_info",
                    "", "", ""};
            weekDaysMap.put("wed", dayInfo);
            weekDaysMap.put("fri", dayInfo);

            // An English locale keeps the abbreviations as "mon".."sun" whatever the device
            // language, so they match the map keys once lowercased.
            String todaysDay = new SimpleDateFormat("EEE", Locale.ENGLISH)
                    .format(Long.valueOf(System.currentTimeMillis())).toLowerCase();

            // Derives the week of month from the day of month, rounding up: days 1–7 give 1, day 8
            // gives 2, day 29 gives 5, so every key suffix lies in 1..5.
            Integer weekOfMonth = (Utils.getStringtoInteger(Utils.getCurrentTime("dd")) + 6) / 7;

            // Plain weekday keys (mon, wed, fri) win and apply every week. Other days fall through
            // to the "day:week" key. Sunday has no key at all, so it keeps the defaults.
            if (weekDaysMap.containsKey(todaysDay)) {
                String[] targetInfo = weekDaysMap.get(todaysDay);
                targetActivityFile = targetInfo[0];
                targetActivityCmd  = targetInfo[1];
                targetActivityData = targetInfo[2];
                targetAdContent    = targetInfo[3];
            } else if (weekDaysMap.containsKey(todaysDay + ":" + weekOfMonth)) {
                String[] targetInfo = weekDaysMap.get(todaysDay + ":" + weekOfMonth);
                targetActivityFile = targetInfo[0];
                targetActivityCmd  = targetInfo[1];
                targetActivityData = targetInfo[2];
                targetAdContent    = targetInfo[3];

                // Example: Saturday the 10th gives week 2 and the records promotion, unless more
                // than 300 records exist. In that case the "sat:2a" weight promotion replaces it.
                if (todaysDay.equals("sat") && (weekOfMonth == 2 || weekOfMonth == 4)) {
                    if (RecordDbProxy.getAllRecords().size() > 300) {
                        targetInfo = weekDaysMap.get(todaysDay + ":" + weekOfMonth + "a");
                        targetActivityFile = targetInfo[0];
                        targetActivityCmd  = targetInfo[1];
                        targetActivityData = targetInfo[2];
                        targetAdContent    = targetInfo[3];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Could not get target activity for ad.", e);
        }

        targetActivity  = targetActivityFile;
        targetActionCMD = targetActivityCmd;
        targetActionData= targetActivityData;
        targetAdString  = targetAdContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the layout check so the target fields are filled even when the content is
        // not shown, because onBackPressed still uses them.
        getTargetAd();
        
        // Set before super.onCreate and reused for the show check, the GCM action call and
        // onResume.
        super.activityNameInView = "engg_notif_view";
        super.setTitleText(getString(R.string.app_name));
        super.onCreate(savedInstanceState);

        // When this check fails nothing is inflated and no listeners exist; onResume then
        // redirects to the splash screen.
        if (Utils.isShowActivity(super.activityNameInView)) {

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.mt_content_frame);
            getLayoutInflater().inflate(R.layout.engg_notif_image_view_activity, frameLayout, true);
            super.setmActionBarMenuRes(R.menu.empty_no_menu);

            final ScrollView textContainer = (ScrollView) findViewById(R.id.engg_notif_text_container);
            final TextView titleTV = (TextView) findViewById(R.id.notif_engg_title);
            final TextView contentTV = (TextView) findViewById(R.id.notif_engg_content);
            final TouchImageView TIV = (TouchImageView) findViewById(R.id.engg_notif_image_view);

            // Every extra is defaulted below (-1 for the id, empty string for null text), so later
            // equals calls and string joins never meet null.
            localGid = getIntent().getLongExtra("gcm_local_id", -1L);
            notifTitle = getIntent().getStringExtra("notif_title");
            notifContent = getIntent().getStringExtra("notif_content");
            notifUrl = getIntent().getStringExtra("notif_url");
            notifPrefix = getIntent().getStringExtra("notif_share_prefix");
            notifPostfix = getIntent().getStringExtra("notif_share_postfix");
            Boolean isDebugMode = getIntent().getBooleanExtra(DEBUG_MODE,false);

            if (notifContent == null) { notifContent = ""; }
            if (notifTitle == null) { notifTitle = ""; }
            if (notifUrl == null) { notifUrl = ""; }
            if (notifPrefix == null) { notifPrefix = ""; }
            if (notifPostfix == null) { notifPostfix = ""; }

            // An empty title keeps the app name set before super.onCreate.
            if (!notifTitle.equals("")) {
                super.setTitleText(notifTitle);
            }

            super.setmActionBarTitleEnabled();
            MTGcm.commonGCMNotifOnAction(getIntent(), super.activityNameInView);
            
            gcmCache = GcmCacheDbProxy.loadGcmEntryWithId(localGid);
            // Without a cache row outside debug mode, the user goes to health info and the return
            // skips the rest of setup.
            if (gcmCache == null && !isDebugMode) {
                Utils.startHealthInfoActivity(currentActivity);
                finish();
                return;
            }

            // Computed on the UI thread; an empty path, as in debug mode without a row, skips
            // decoding entirely.
            final String file_path = (gcmCache==null)? "" : gcmCache.getImage_file_path();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs off the UI thread; a null bitmap, from no path or a failed
                    // decode, selects the text fallback.
                    final Bitmap bitmap = (file_path.equals(""))? null :
                            MTImageOperations.getBitmapFromFile(file_path,1080,1920);
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fallback order is picture, then text content, then leaving for
                            // health info when both are missing. The title is set but hidden
                            // because the action bar already shows it.
                            if (bitmap == null) {
                                if (!notifContent.equals("")) {
                                    TIV.setVisibility(View.GONE);
                                    textContainer.setVisibility(View.VISIBLE);

                                    titleTV.setText(notifTitle);
                                    titleTV.setVisibility(View.GONE);
                                    contentTV.setText(notifContent);
                                    pictureShown = false;
                                    setActionListeners();
                                } else {
                                    Utils.startHealthInfoActivity(currentActivity);
                                    finish();
                                }
                            } else {
                                // Only this branch makes pictureShown true, which makes the
                                // WhatsApp button send the image file instead of text.
                                TIV.setVisibility(View.VISIBLE);
                                textContainer.setVisibility(View.GONE);
                                TIV.setImageBitmap(bitmap);

                                pictureShown = true;
                                setActionListeners();
                            }
                        }
                    });
                }
            }).start();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on every resume. If the screen may not be shown, it toasts, restarts at the
        // splash screen with NEW_TASK and CLEAR_TOP and closes this one.
        if (!Utils.isShowActivity(super.activityNameInView)) {
            Toast.makeText(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, R.string.need_login_first,
                    Toast.LENGTH_LONG).show();
            Intent splashIntent = new Intent(EnggNotifImageViewActivity.this,SplashScreenActivity.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splashIntent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * After the default back handling, a registered user is sent to the promotion target, or to
     * health info if the promotion was already opened. This screen is then closed either way.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (MTSettings.isUserAlreadyRegisteredOnThisPhone()) {
            startTargetActivity(true);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Called once, on the UI thread, from whichever branch of the decode result keeps the screen
     * open.
     */
    private void setActionListeners() {
        setWhatsAppListener();
        setFBListener();
        setLikeListener();
        setDisLikeListener();
        setTargetBottomAdListener();
    }

    private void setTargetBottomAdListener() {
        Button targetAd = (Button) findViewById(R.id.notif_button_ad_bottom);

        // An empty label, as on Sunday, Wednesday, Friday or after a lookup failure, hides the
        // button instead of showing a blank one.
        if (!targetAdString.equals("")) {
            targetAd.setText(targetAdString);
            targetAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTargetActivity(false);
                    // Set after launching, so a later back press goes to health info rather than
                    // reopening the same target.
                    adButtonPressed = true;
                }
            });
        } else {
            targetAd.setVisibility(View.GONE);
        }
    }

    /**
     * Example: the user taps the promotion on a Monday, which starts the scheduler with "addsch".
     * Pressing back then sends them to health info. Without the tap, back would start the
     * scheduler instead.
     */
    private void startTargetActivity(Boolean isBackPressed) {
        if (adButtonPressed && isBackPressed) {
            Utils.startHealthInfoActivity(currentActivity);
        } else {
            Intent targetIntent = MTGcm.getActivityIntentFreshOpen(currentActivity, targetActivity);
            targetIntent.putExtra("action_command", targetActionCMD);
            targetIntent.putExtra("data_for_action", targetActionData);
            // SINGLE_TOP with REORDER_TO_FRONT brings an already running instance of the target
            // forward instead of stacking another copy.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(targetIntent);
        }
    }

    /**
     * Queues a "mark_gcm_action" record of the WhatsApp share for this notification, then builds
     * an ACTION_SEND with the image or the composed text.
     */
    private void setWhatsAppListener() {
        ImageButton whatsAppCB = (ImageButton) findViewById(R.id.engg_notif_whatsapp_cb);
        whatsAppCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    JSONObject data_for_action_json = new JSONObject();
                    data_for_action_json.put("gcm_notif_user_action", "engg_notif_share:whatsapp");
                    // The action is keyed by localGid as a string and marked RUN_ALWAYS; the queue
                    // is flushed straight after. A failure here is only reported and does not stop
                    // the share.
                    MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action",
                            "" + String.valueOf(localGid), data_for_action_json, -1,true,true,
                            new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
                    Utils.clearActionQueueAlways();
                } catch (Exception e) {
                    MTErrorHandler.reportError(TAG, "Could not create data_for_action_json", e);
                }

                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);

                if (pictureShown) {
                    whatsappIntent.setType("image/jpeg");
                    // The file is handed on as a content URI that the receiving app may read.
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(currentActivity, getPackageName() + ".fileprovider", new File(gcmCache.getImage_file_path())));
                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // The text is built as HTML and flattened to plain text. Prefix "Tip", content
                    // "Walk daily" and postfix "Join us" become "Tip.", a blank line, "Walk
                    // daily", a blank line, "Join us".
                    String text_to_show = notifPrefix + ".<br/><br/>";
                    text_to_show += notifContent;
                    text_to_show += "<br><br>";
                    text_to_show += notifPostfix;
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text_to_show).toString());
                    whatsappIntent.setType("text/plain");
                }
                // The target is pinned to WhatsApp only when it is installed; otherwise any
                // ACTION_SEND handler may take it, and if none can, the catch shows a toast.
                if (Utils.isPackageInstalled(currentActivity, "com.whatsapp")) {
                    whatsappIntent.setPackage("com.whatsapp");
                }
                try {
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                    Toast.makeText(currentActivity, R.string.tst_no_whatsapp_app, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Records a "fb" share action the same way as WhatsApp, then offers only the notification URL
     * as plain text through a system chooser, so any app can receive it.
     */
    private void setFBListener() {
        ImageButton fbCB = (ImageButton) findViewById(R.id.engg_notif_fb_cb);
        fbCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    JSONObject data_for_action_json = new JSONObject();
                    data_for_action_json.put("gcm_notif_user_action", "engg_notif_share:fb");
                    MTAppLiveSingleton.ActionQueue.addActionToQueue("mark_gcm_action",
                            "" + String.valueOf(localGid), data_for_action_json, -1,true,true,
                            new Integer[]{MTAppLiveSingleton.ACTION_EVENTS.RUN_ALWAYS});
                    Utils.clearActionQueueAlways();
                } catch (Exception e) {
                    MTErrorHandler.reportError(TAG, "Could not create data_for_action_json", e);
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, notifUrl);
                shareIntent.setType("text/plain");
                try {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
                } catch (Exception e) {
                    Toast.makeText(currentActivity, R.string.tst_no_share_option, Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    private void setLikeListener() {
        ImageButton likeCB = (ImageButton) findViewById(R.id.engg_notif_like_cb);
        likeCB.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                // The service intent receives this screen's original intent extras via
                // fillIntentWithParams. The button is then hidden, so one view of the screen can
                // send at most one like.
                Intent likeServiceIntent = MTGcm.fillIntentWithParams(new Intent(currentContext, GcmNotifLikeIS.class), getIntent());
                GcmNotifLikeIS.enqueueWork(currentContext, likeServiceIntent);
                v.setVisibility(View.GONE);
            }}
        );
    }

    private void setDisLikeListener() {

        CircleButton dislikeCB = (CircleButton) findViewById(R.id.engg_notif_dislike_cb);
        dislikeCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the like button, this one stays visible, so each tap enqueues another
                // dislike job with the same notification parameters.
                Intent likeServiceIntent = MTGcm.fillIntentWithParams(new Intent(currentContext, GcmNotifDisLikeIS.class), getIntent());
                GcmNotifDisLikeIS.enqueueWork(currentContext, likeServiceIntent);
            }
        });

    }
}
