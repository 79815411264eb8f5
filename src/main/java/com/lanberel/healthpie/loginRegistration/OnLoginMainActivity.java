/*
 * Builds the post-login home screen as a grid of icon buttons. Each item is inflated from layouts
 * and tagged with a screen key, and one shared click listener sends each key to a screen or
 * action. When Utils.isShowActivity rejects the key "on_login", onCreate builds nothing; onResume
 * then passes the launching intent's action_command and data_for_action extras to
 * Utils.showSplashScreenOnActivityViewNotAllowed. Other classes open this screen through
 * startThisActivity or the intent from getThisActivityIntent, and the remaining private methods
 * launch fixed sample data through MTGcm.
 */
package com.lanberel.healthpie.loginRegistration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberel.healthpie.EnggNotifImageViewActivity;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsMetaDbProxy;

import java.util.ArrayList;

public class OnLoginMainActivity extends MTBaseActivity {

    private static String TAG = "ONLOGINMAINACTIVITY";
    private Context currentContext;
    private Activity currentActivity;

    /**
     * Set first in onCreate, ahead of super.onCreate, so both the onCreate and onResume checks see
     * "on_login" rather than null.
     */
    protected String activityNameInView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityNameInView = "on_login";
        super.onCreate(savedInstanceState);
        // When the screen is not allowed, no layout is set and no menu is built; onResume handles
        // that case.
        if(Utils.isShowActivity(activityNameInView)){
            Utils.setGATrackerOnActivityStart(OnLoginMainActivity.this, "OnLoginMainActivity");
            currentContext = this;
            currentActivity = this;

            setContentView(R.layout.top_menu_flat);


            fillMenuItems();
        }
    }


    private void fillMenuItems(){
        // Each entry is {label, drawable resource name, screen key}: the label goes under the
        // button, the drawable is looked up by name at runtime, and the key becomes the click tag.
        // The outer index is the row, giving three rows of three.
        String[][][] menuOptions = {
                {
                        {
                                getString(R.string.menu_o_records_name),
                                "record_menu_icon",
                                "records"
                        },
                        {
                                getString(R.string.menu_o_schedule_name),
                                "schedule_menu_icon",
                                "scheduler"
                        },
                        {
                                getString(R.string.menu_o_info_name),
                                "info_menu_icon",
                                "health_info"
                        }
                },
                {
                        {
                                getString(R.string.menu_o_vitals_charts_name),
                                "chart_menu_icon",
                                "vital_charts"
                        },
                        {
                                getString(R.string.menu_o_vacc_charts_name),
                                "vaccine_menu_icon",
                                "vacc_charts"
                        },
                        {
                                getString(R.string.menu_o_profile_name),
                                "profile_menu_icon",
                                "profile"
                        }
                },
                {
                        {
                                getString(R.string.menu_o_about_name),
                                "about_menu_icon",
                                "about"
                        },
                        {
                                getString(R.string.menu_o_share_name),
                                "share_menu_icon",
                                "share"
                        },
                        {
                                getString(R.string.menu_o_rate_us),
                                "rate_menu_icon",
                                "rate_us"
                        }
                }
        };


        Long allVitalChartCnt = VitalChartsMetaDbProxy.getAllVitalChartMetaCount();
        // Worked case for a zero count: row 1 becomes vaccines, profile, about and row 2 becomes
        // share, rate us and a blank entry, which the loop below skips because its label is empty.
        if(allVitalChartCnt == 0){
            // no vital charts: drop the charts entry and shift the rest up
            menuOptions[1][0] = menuOptions[1][1];
            menuOptions[1][1] = menuOptions[1][2];
            menuOptions[1][2] = menuOptions[2][0];
            menuOptions[2][0] = menuOptions[2][1];
            menuOptions[2][1] = menuOptions[2][2];
            menuOptions[2][2] = new String[]{"" , "" , ""};
        }


        LinearLayout topMenuContainerLL = (LinearLayout) findViewById(R.id.top_menu_container);
        for(int menuRowNum=0; menuRowNum<menuOptions.length; menuRowNum++) {
            // Each row is inflated without attaching (false) and is added to the container only
            // after its items are in place.
            LinearLayout menuRowLL = (LinearLayout) getLayoutInflater().inflate(R.layout.top_menu_row_item, topMenuContainerLL, false);
            for (String[] menuItem : menuOptions[menuRowNum]) {
                // A blank entry, such as the one left by the shift above, makes no button, so a
                // row can hold fewer than three items.
                if (menuItem[0].equals("")) {
                    continue;
                }
                LinearLayout menuItemLL = (LinearLayout) getLayoutInflater().inflate(R.layout.top_menu_item, menuRowLL, false);

                ImageButton topMenuItemIB = (ImageButton) menuItemLL.findViewById(R.id.top_menu_item_ib);
                // getIdentifier resolves the drawable from its name string and returns 0 when no
                // drawable has that name.
                topMenuItemIB.setImageResource(
                        getResources().getIdentifier(menuItem[1], "drawable", getPackageName())
                );


                TextView topMenuItemTV = (TextView) menuItemLL.findViewById(R.id.top_menu_item_tv);
                topMenuItemTV.setText(menuItem[0]);


                // The screen key is stored on the button under R.id.activity_name, so the single
                // listener below can tell the buttons apart.
                topMenuItemIB.setTag(R.id.activity_name, menuItem[2]);
                topMenuItemIB.setOnClickListener(startActivity);

                menuRowLL.addView(menuItemLL);
            }
            topMenuContainerLL.addView(menuRowLL);
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // Only the disallowed case acts here; each extra defaults to an empty string when the
        // intent has no extras or lacks that key.
        if(!Utils.isShowActivity(activityNameInView)){
            Bundle intentExtras = getIntent().getExtras();
            String actionCommand = "", dataForAction = "";
            if(intentExtras!=null && intentExtras.size() > 0) {
                actionCommand = intentExtras.getString("action_command", "");
                dataForAction = intentExtras.getString("data_for_action", "");
            }

            Utils.showSplashScreenOnActivityViewNotAllowed(OnLoginMainActivity.this, activityNameInView, actionCommand, dataForAction);
        }
    }





    /**
     * Reads the key stored as the tag: "share" and "rate_us" go to MTNavDrawerActivity helpers,
     * and the two test keys go to the sample methods. Any other key, for example "records", is
     * passed unchanged to Utils.startActivity.
     */
    private View.OnClickListener startActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String activityName = (String) v.getTag(R.id.activity_name);

            if(activityName.equals("engg_notif_view")){
                startEnggNotifImageViewForTest();
            }else if(activityName.equals("test")){
                showEnggNotifForTest();
            }else if(activityName.equals("share")){
                MTNavDrawerActivity.startShareApp(currentActivity);
            }else if(activityName.equals("rate_us")){
                MTNavDrawerActivity.startRateUsActivity(currentActivity);
            }else{
                Utils.startActivity(currentActivity, activityName);
            }
        }
    };


    public static void startThisActivity(Context currentContext){
        currentContext.startActivity(getThisActivityIntent(currentContext));
    }

    /**
     * NEW_TASK allows the start from a non-activity Context, and CLEAR_TOP clears the activities
     * above an existing instance in the task.
     */
    public static Intent getThisActivityIntent(Context currentContext){
        Intent MaInIntent = new Intent(currentContext, OnLoginMainActivity.class);
        MaInIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        return MaInIntent;
    }



    /**
     * Opens EnggNotifImageViewActivity directly with a fixed title, body and image URL, which
     * MTGcm.fillIntentWithParams puts into the intent with type "engg" and an empty action list.
     * SINGLE_TOP and REORDER_TO_FRONT reuse a running instance instead of adding another.
     */
    private void startEnggNotifImageViewForTest(){
        Intent enggNotifIntent = new Intent(currentActivity, EnggNotifImageViewActivity.class);
        enggNotifIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );

        String gcmTitle = "Sample health tip", gcmBdyText = "Sample data tip pls ignore";
        String gcmImageUrl = "https://www.healthtips.example/health/tips/sprouts-one-of-the-best-foods-if-you-are-looking-for-weight-loss-as-it-121.png";
        Long expireMilliSecond = 1L;
        ArrayList<Bundle> actionsToAttachToNotification = new ArrayList<Bundle>();


        MTGcm.fillIntentWithParams(enggNotifIntent, "", "", 1, "engg",
                expireMilliSecond, gcmTitle, gcmBdyText, gcmImageUrl, "", "", actionsToAttachToNotification
        );


        enggNotifIntent.putExtra("debug_mode", MTConstants.MT_DEBUG);
        currentActivity.startActivity(enggNotifIntent);
    }

    /**
     * Builds MTGcm's fresh-open intent for "health_info" and adds a sample command and JSON
     * payload under action_command and data_for_action, the same keys onResume reads.
     */
    private void startForTest(){
        Intent MaInIntent = MTGcm.getActivityIntentFreshOpen(currentActivity, "health_info");

        String actionCommand = "gart", dataForAction = "{\"type\":\"df\",\"id\":\"1\",\"title\":\"Gastroenteritis\",\"wpurl\":\"https://www.healthtips.example/en/?p=100\"}";

        MaInIntent.putExtra("action_command", actionCommand);
        MaInIntent.putExtra("data_for_action", dataForAction);
        currentActivity.startActivity(MaInIntent);
    }

    /**
     * Passes a sample title and JSON message straight to MTGcm.gcmCommandExecute, with
     * connectivity set to true.
     */
    private void showEnggNotifForTest(){
        String title = "engg_notif";
        // gid comes from the current time, so each call sends a different id.
        String message = "{\"exp\":\"2020-02-05 23:00:00\",\"gid\":\"" + System.currentTimeMillis()+ "\",\"gty\":\"alert\",\"typ\":\"action\",\"ttl\":\"Stomach bad\",\"msg\":\"This is GE messaage\",\"brf\":\"\",\"tone\":\"0\",\"dtl\":{\"bdy\":{\"scn\":\"health_info\",\"txt\":\"Click to View\",\"ico\":\"\",\"act\":\"gart\",\"dta\":{\"type\":\"df\",\"id\":\"1\",\"title\":\"Gastroenterritis\"}}}}";
        boolean isInternetConnected = true;
        MTGcm.gcmCommandExecute(title, message, isInternetConnected);
    }

}
