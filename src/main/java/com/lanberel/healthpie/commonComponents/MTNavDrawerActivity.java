/*
 * Base screen that wraps each activity in a navigation drawer, a framework Toolbar used as the
 * action bar, and a second toolbar of main-menu tabs, and routes drawer taps, tab taps and
 * horizontal swipes to the other main activities. Subclasses set activityNameInView before
 * onCreate runs, because it drives the tab indicator, the common menu, swipe targets, dwell-time
 * logging and the splash redirect. Launch extras "action_command" and "data_for_action" are parsed
 * in onCreate into fields subclasses can read. While resumed it listens for local broadcasts and
 * shows a prompt dialog whose content is kept in DB preferences. After creation it may check
 * location settings through Google Play services and ask the location model for a fix.
 */
package com.lanberel.healthpie.commonComponents;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lanberel.healthpie.ActionBasedPromptDialog;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.model.ConnectivityModel;
import com.lanberel.healthpie.model.DbPreferencesDbProxy;
import com.lanberel.healthpie.model.LocationModel;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTApplicationClass;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.ScheduleFirstTimeLoginPromptIS;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsMetaDbProxy;

import java.util.ArrayList;

import org.json.JSONObject;

public class MTNavDrawerActivity extends MTBaseActivity implements
        MTHelpOverlay.OnMTHelpOverlayEventListener, GoogleApiClient.OnConnectionFailedListener, SimpleGestureFilter.SimpleGestureListener {
    /**
     * Static, so every instance shares it; onResume resets it and onPause subtracts it from the
     * current uptime to get how long this screen stayed in front.
     */
    public static Long activityStartUpTime = android.os.SystemClock.uptimeMillis();
    /**
     * Set in onCreate from the activity name, so it is null for anything that logs before that.
     */
    public String TAG;
    public Toolbar toolbar_main;
    /**
     * Created lazily in saveUserLocationIfNeeded, and only when location is to be requested and
     * both permissions are granted.
     */
    public LocationModel locationModel = null;
    protected Activity currentActivity;
    protected Context currentContext;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ActionBar actionBar;
    private String[] mNavDrawerTitles;
    /**
     * String resource shown as the title while the drawer is open; mTitle keeps the title to
     * restore when it closes.
     */
    private int mDrawerTitle = R.string.app_name;
    private CharSequence mTitle = "";
    /**
     * Only applied when mActionBarCustomViewSet is true, so the default of 0 is never passed to
     * setCustomView.
     */
    private Integer mActionBarCustomViewResID = 0;
    private boolean mActionBarCustomViewSet = false;
    private boolean mActionBarTitleEnabled = false;
    /**
     * Menu resource a subclass supplies; it is inflated in onCreateOptionsMenu only after
     * mActionBarMenuResSet becomes true.
     */
    private int mActionBarMenuRes;
    private boolean mActionBarMenuResSet = false;
    /**
     * When non-null the action bar switches to list navigation mode; the ids array runs parallel
     * to the adapter's entries for subclasses to map a position back to an id.
     */
    protected ArrayAdapter<String> mActionBarNavigationModeListAdapter = null;
    protected String[] mActionBarNavigationModeListAdapterIds = null;
    private ActionBar.OnNavigationListener mActionBarNavigationModeListListner = null;
    /**
     * The one help overlay currently shown, if any; onBackPressed hides it before doing anything
     * else.
     */
    protected MTHelpOverlay displayedMTHelpOverlay = null;

    protected Long totalActivityUpTime = 0L;

    /**
     * Key for this screen, such as "records" or "scheduler"; subclasses must assign it before
     * calling super.onCreate, since onCreate and later callbacks compare it against fixed names.
     */
    protected String activityNameInView = null;
    /**
     * Both default to "" so string comparisons such as actionCmd_arg.equals("shownotif") work when
     * no extras were passed.
     */
    protected String actionCmd_arg = "";
    protected String actionData_arg = "";

    /**
     * Stays an empty object unless "data_for_action" holds parseable JSON, so readers never see
     * null.
     */
    protected JSONObject actionDataJsonObj = new JSONObject();
    /**
     * Built at the end of onCreate; dispatchTouchEvent feeds it every touch.
     */
    private SimpleGestureFilter detector;

    // broadcast receivers - receive notifications to display different prompts
    private BroadcastReceiver onPromptDialogReceiver = new BroadcastReceiver() {


        // Registered only between onResume and onPause, so broadcasts arriving while paused are
        // not lost: the pending prompt stays in DB preferences and onResume shows it.
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(TAG, "Received show add reminder dialog message");

            // Only a "request_status" of 1 triggers the check; a missing extra reads as 0 and is
            // ignored.
            if (intent.getIntExtra("request_status", 0) == 1) {

                showPromptDialogIfPending();

            }
        }
    };


    /**
     * Called by the overlay when it appears, so back presses can dismiss it.
     */
    public void onMTHelpOverlayShow(MTHelpOverlay displayedMTHelpOverlay) {

        this.displayedMTHelpOverlay = displayedMTHelpOverlay;

    }

    public void onMTHelpOverlayHide(MTHelpOverlay thisMTHelpOverlay) {

        // Clears the reference only if the overlay hiding is the one recorded, so an older overlay
        // hiding after a newer one appeared leaves the newer one tracked.
        if (thisMTHelpOverlay.equals(displayedMTHelpOverlay))

            displayedMTHelpOverlay = null;

    }

    /**
     * Overwrites the static defaults with localized strings; it runs in onCreate before the drawer
     * titles and adapter are built, because selectItem and the icon lookup match rows by these
     * exact strings.
     */
    private void populateDrawerMenuItems() {

        DrawerMenuItem.RECORD = getString(R.string.menu_records_name);
        DrawerMenuItem.SCHEDULE = getString(R.string.menu_schedule_name);
        DrawerMenuItem.HEALTHINFO = getString(R.string.menu_info_name);
        DrawerMenuItem.PROFILE = getString(R.string.menu_profile_name);
        DrawerMenuItem.VITALCHARTS = getString(R.string.menu_vitals_charts_name);
        DrawerMenuItem.VACCCHARTS = getString(R.string.menu_vacc_charts_name);
        DrawerMenuItem.ABOUT = getString(R.string.menu_about_name);

    }

    /**
     * Stores the list-mode adapter, listener and ids and applies them at once;
     * unsetmActionBarNavigationModeAdapterNLister nulls all three and returns the bar to standard
     * mode.
     */
    public void setmActionBarNavigationModeAdapterNLister(ArrayAdapter<String> mActionBarNavigationModeListAdapter, ActionBar.OnNavigationListener mActionBarNavigationModeListListner, String[] mActionBarNavigationModeListAdapterIds) {

        this.mActionBarNavigationModeListAdapter = mActionBarNavigationModeListAdapter;
        this.mActionBarNavigationModeListListner = mActionBarNavigationModeListListner;
        this.mActionBarNavigationModeListAdapterIds = mActionBarNavigationModeListAdapterIds;
        setActionBarNavigationModeList();
    }

    public void unsetmActionBarNavigationModeAdapterNLister() {
        this.mActionBarNavigationModeListAdapter = null;
        this.mActionBarNavigationModeListListner = null;
        this.mActionBarNavigationModeListAdapterIds = null;
        setActionBarNavigationModeList();
    }

    /**
     * getCommonActionBar also assigns the actionBar field, which is why the else branch can use
     * this.actionBar directly.
     */
    public void setActionBarNavigationModeList() {

        ActionBar actionBar = getCommonActionBar();

        if (mActionBarNavigationModeListAdapter != null) {

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            actionBar.setListNavigationCallbacks(mActionBarNavigationModeListAdapter, mActionBarNavigationModeListListner);

        } else {

            this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            this.actionBar.setListNavigationCallbacks(null, null);

        }

    }

    /**
     * Only records the resource; the menu appears the next time onCreateOptionsMenu runs.
     */
    public void setmActionBarMenuRes(int menuRes) {
        this.mActionBarMenuRes = menuRes;
        this.mActionBarMenuResSet = true;
    }

    /**
     * Applied by setActionBarSettingsDrawerClosed, which runs at the end of onCreate's toolbar
     * setup and each time the drawer closes.
     */
    public void setActionBarCustomViewVars(int mActionBarCustomViewResID) {
        this.mActionBarCustomViewResID = mActionBarCustomViewResID;
        this.mActionBarCustomViewSet = true;
    }

    /**
     * Also re-applies the stored title so it shows as soon as the title is enabled.
     */
    public void setmActionBarTitleEnabled() {
        this.mActionBarTitleEnabled = true;
        this.actionBar.setDisplayShowTitleEnabled(true);
        this.setTitle(this.mTitle);
    }

    /**
     * Stores the title in mTitle so it survives a drawer open/close cycle, where onDrawerClosed
     * restores it.
     */
    public void setTitleText(String activityTitle) {
        this.mTitle = activityTitle;

        setTitle(this.mTitle);
    }

    /**
     * Re-applies the subclass's bar configuration (custom view, title visibility, navigation mode)
     * after onDrawerOpened replaced it with the plain app-name view; home and up stay hidden in
     * both states.
     */
    private void setActionBarSettingsDrawerClosed() {

        ActionBar actionBar = this.getCommonActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(this.mActionBarCustomViewSet);
            if (this.mActionBarCustomViewSet)
                actionBar.setCustomView(this.mActionBarCustomViewResID);
            actionBar.setDisplayShowTitleEnabled(this.mActionBarTitleEnabled);

            this.setActionBarNavigationModeList();

            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

        }
    }

    /**
     * Builds the drawer rows in a fixed order, giving seven entries when vital chart metadata
     * exists and six otherwise, so positions shift; selectItem therefore matches by title rather
     * than by index.
     */
    private String[] getmNavDrawerTitles() {


        ArrayList<String> navTitles = new ArrayList<String>();

        navTitles.add(DrawerMenuItem.RECORD);
        navTitles.add(DrawerMenuItem.SCHEDULE);
        navTitles.add(DrawerMenuItem.HEALTHINFO);

        if(VitalChartsMetaDbProxy.getAllVitalChartMetaCount() > 0)
            navTitles.add(DrawerMenuItem.VITALCHARTS);

        navTitles.add(DrawerMenuItem.VACCCHARTS);
        navTitles.add(DrawerMenuItem.PROFILE);
        navTitles.add(DrawerMenuItem.ABOUT);


        return (navTitles.toArray(new String[navTitles.size()]));

    }

    /**
     * Enqueues the background job only while the stored flag is missing or false and the user is
     * registered on this phone; a null flag counts as not yet scheduled.
     */
    private void startScheduleFirstTimeLoginPromptIS() {

        Boolean isScheduled = DbPreferencesDbProxy.getDbPreferenceBoolean("first_time_prompt_dlg_onlogin_scheduled");

        if ((isScheduled == null || !isScheduled) && MTSettings.isUserAlreadyRegisteredOnThisPhone()) {

            Intent schedulePromptIntent = new Intent(currentActivity, ScheduleFirstTimeLoginPromptIS.class);
            ScheduleFirstTimeLoginPromptIS.enqueueWork(currentActivity, schedulePromptIntent);

        }

    }

    /**
     * Pairs with the unregisterReceiver call in onPause; the filter adds the default category, so
     * the sending intent must match that action and category.
     */
    private void registerBroadcastReceiverListener() {

        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter addReminderFilter = new IntentFilter("com.lanberel.healthpie.broadcast.promptdialog");
        addReminderFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mLocalBroadcastManager.registerReceiver(onPromptDialogReceiver, addReminderFilter);

    }

    /**
     * Every call re-reads the bar from the window and hides home and up, so a caller always gets
     * the bar attached by setActionBar in onCreate.
     */
    protected ActionBar getCommonActionBar() {

        actionBar = this.getActionBar();
        actionBar.setHomeButtonEnabled(false);
        this.actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);


        return this.actionBar;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned first so every later log and error report in onCreate carries the activity
        // name.
        TAG = Utils.getCurrentActivityName(this);

        populateDrawerMenuItems();

        // populating constant strings every time a new activity is created
        ((MTApplicationClass) getApplication()).populateConstantStringForLanguage();

        // setting current activity name in MTApplicationClass
        MTApplicationClass.currentActivityNameInView = activityNameInView;

        // A non-null name clears any crash marker saved for this screen, so only screens that set
        // the name take part.
        if (activityNameInView != null)
            MTSettings.removeLastBirthCrashedActivityIfExists(activityNameInView);

        Log.e(TAG, "\n" + "##### Activity=" + activityNameInView + " START - uptime now=" + SystemClock.uptimeMillis() / 1000);

        // Requests garbage collection on a separate thread so onCreate does not wait on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        }).start();

        currentContext = this;
        currentActivity = this;

        // read passed action command for activities, if any

        Bundle extras = getIntent().getExtras();

        // Reads both extras before super.onCreate; Bundle.getString with a default returns "" when
        // a key is absent or null.
        if (extras != null && extras.size() > 0) {

            actionCmd_arg = extras.getString("action_command", "");

            actionData_arg = extras.getString("data_for_action", "");

            // Only non-empty data is parsed; on a parse failure the error is reported and the
            // object is reset to empty, so subclasses still get a usable JSONObject.
            if (actionData_arg != null && !actionData_arg.equals("")) {

                try {

                    actionDataJsonObj = new JSONObject(actionData_arg);

                } catch (Exception e) {

                    MTErrorHandler.reportError(TAG, "Could not read action_data from data_for_action=" + actionData_arg);

                    actionDataJsonObj = new JSONObject();

                }

            }

        }

        // Called only after the fields above are set, so the base class and subclass code after it
        // can rely on them.
        super.onCreate(savedInstanceState);


        Utils.setGATrackerOnActivityStart(currentActivity, activityNameInView);

        // The drawer, list, toolbars and tab indicators looked up below all live in this layout,
        // so this must come before any findViewById.
        setContentView(R.layout.mt_nav_drawer_activity);


        // Keeps the current activity title as the one to restore after the drawer closes.
        mTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.mt_drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.mt_left_drawer);

        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_dark, GravityCompat.START);

        // The drawer cannot be opened by a swipe, leaving horizontal swipes to the gesture filter
        // that switches screens.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Must run after populateDrawerMenuItems so titles are the localized strings the adapter
        // and click handler compare against.
        mNavDrawerTitles = getmNavDrawerTitles();

        // Set the adapter for the list view

        NavDrawerMenuItemsAdapter menuItemsAdapter = new NavDrawerMenuItemsAdapter(this, mNavDrawerTitles);


        // Each row is drawn by NavDrawerMenuItemsAdapter, which picks an icon by matching the row
        // text.
        mDrawerList.setAdapter(menuItemsAdapter);

        //---------------------------------Set Toolbar----------------------------------------------


        Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);
        // Makes the layout's toolbar the activity's action bar; getCommonActionBar relies on this
        // having happened.
        setActionBar(myToolBar);

        actionBar = getCommonActionBar();

        // The toolbar, tab indicator, overflow icon and bar settings steps all depend on the
        // content view and action bar set up just above.
        displayMainMenuToolbar();

        displayTabIndicator();

        changeOverflowIcon();

        setActionBarSettingsDrawerClosed();

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this,           // host Activity
                mDrawerLayout,         // DrawerLayout object
                R.drawable.ic_drawer_dark,  // nav drawer image to replace 'Up' caret
                R.string.mt_nav_drawer_opened_text,  // "open drawer" description for
                // accessibility
                R.string.mt_nav_drawer_closed_text  // "close drawer" description for
                // accessibility
        ) {
            // Restores the title saved when the drawer opened and the subclass's bar setup, then
            // rebuilds the menu so content items come back.
            public void onDrawerClosed(View view) {

                if (actionBar != null) {

                    setTitle(mTitle);

                    MTNavDrawerActivity.this.setActionBarSettingsDrawerClosed();

                }

                MTNavDrawerActivity.this.invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            // Saves the current bar title before replacing it with the app name, and drops the
            // custom view and list navigation while the drawer is open.
            public void onDrawerOpened(View drawerView) {
                mTitle = getTitle();

                if (actionBar != null) {

                    mTitle = actionBar.getTitle();

                    setTitle(mDrawerTitle);

                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayShowCustomEnabled(false);
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.setListNavigationCallbacks(null, null);

                }

                // Rebuilding the menu lets onPrepareOptionsMenu clear every item while the drawer
                // is open.
                MTNavDrawerActivity.this.invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()

            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The drawer icon is disabled, so the drawer opens only through code such as
        // closeDrawer/openDrawer callers; the lock above also keeps swipes from opening it.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        startScheduleFirstTimeLoginPromptIS();


        // Created last, after the layout exists; the activity is both the context and the swipe
        // listener that receives onSwipe.
        detector=new SimpleGestureFilter(this,this);


    }

    /**
     * Finds the overflow button by its content description text; if the toolbar has no overflow
     * view yet, nothing is changed.
     */
    private void changeOverflowIcon() {

        final String overflowDescription = getString(R.string.toolbar_overflow);

        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

        final ArrayList<View> outViews = new ArrayList<View>();
        decorView.findViewsWithText(outViews, overflowDescription,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        if (outViews.isEmpty()) {
            return;
        }

        // Takes the first match only and assumes it is an ImageButton.
        ImageButton overflow = (ImageButton) outViews.get(0);
        overflow.setImageResource(R.drawable.ic_action_ext_menu_icon_light);
    }

    /**
     * Maps the screen name to a tab index; any name not listed leaves the index at -1, and no
     * indicator visibility is changed for such screens.
     */
    private void displayTabIndicator() {
        View view = null;
        int currentActivity = -1;
        switch (activityNameInView) {
            case "health_info":
                currentActivity = 0;
                break;
            case "records":
                currentActivity = 1;
                break;
            case "scheduler":
                currentActivity = 2;
                break;
            case "vital_charts":
                currentActivity = 3;
                break;
            case "vacc_charts":
                currentActivity = 4;
                break;
        }
        // Each case first hides all five indicators and then shows only the current tab's, so
        // exactly one indicator is visible after a match.
        switch (currentActivity) {
            case 0:
                view = findViewById(R.id.tab_healthinfo_indicator);
                hideVisibilityOfTabs();
                view.setVisibility(View.VISIBLE);
                break;

            case 1:
                view = findViewById(R.id.tab_records_indicator);
                hideVisibilityOfTabs();
                view.setVisibility(View.VISIBLE);
                break;
            case 2:
                view = findViewById(R.id.tab_reminders_indicator);
                hideVisibilityOfTabs();
                view.setVisibility(View.VISIBLE);
                break;
            case 3:
                view = findViewById(R.id.tab_vitals_indicator);
                hideVisibilityOfTabs();
                view.setVisibility(View.VISIBLE);
                break;
            case 4:
                view = findViewById(R.id.tab_vaccination_indicator);
                hideVisibilityOfTabs();
                view.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void hideVisibilityOfTabs() {
        findViewById(R.id.tab_healthinfo_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.tab_records_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.tab_reminders_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.tab_vitals_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.tab_vaccination_indicator).setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates the main-menu tabs into the second toolbar and stretches them across the screen
     * width.
     */
    public void displayMainMenuToolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        toolbar_main = (Toolbar) findViewById(R.id.toolbar_mainmenu);

        toolbar_main.inflateMenu(R.menu.toolbar_main_menu);
        // Returns true for every item so the toolbar treats each tap as handled after routing it.
        toolbar_main.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toolbarMainMenuListner(item);

                return true;
            }
        });


        int childCount = toolbar_main.getChildCount();
        int screenWidth = outMetrics.widthPixels;
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                screenWidth,
                Toolbar.LayoutParams.WRAP_CONTENT
        );
        // Each ViewGroup child of the toolbar, in practice the menu view, is made as wide as the
        // screen.
        for (int i = 0; i < childCount; i++) {
            View viewMain = toolbar_main.getChildAt(i);
            if (viewMain instanceof ViewGroup) {

                viewMain.setLayoutParams(layoutParams);
                ViewGroup vgMainChild = (ViewGroup) viewMain;
                int grandChildCount = vgMainChild.getChildCount();
                // Each item gets an equal share of the width; for example a 1080-pixel screen with
                // five item views gives 216 pixels each.
                int menuItemWidth = screenWidth / grandChildCount;

                // spread the first five menu items evenly across the screen width
                ActionMenuView.LayoutParams menuItemLayoutParams = new ActionMenuView.LayoutParams(
                        menuItemWidth,
                        ActionMenuView.LayoutParams.WRAP_CONTENT
                );
                for (int j = 0; j < grandChildCount; j++) {
                    View vgIndividualGrandChild = vgMainChild.getChildAt(j);
                    // Only positions 0 to 4 are resized. Any further action items keep their own
                    // width. The framework toolbar's item views are TextViews (its overflow button is not).
                    if (vgIndividualGrandChild instanceof TextView && j <= 4) {
                        vgIndividualGrandChild.setLayoutParams(menuItemLayoutParams);
                    }
                }
            }
        }
    }

    /**
     * Maps each tab id to the matching Utils start method; ids not listed are ignored.
     */
    private void toolbarMainMenuListner(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.tab_records:
                Utils.startRecordsActivity(currentActivity);
                break;
            case R.id.tab_healthinfo:
                Utils.startHealthInfoActivity(currentActivity);
                break;
            case R.id.tab_vitals:
                Utils.startVitalsActivity(currentActivity);
                break;
            case R.id.tab_vaccination:
                Utils.startVaccActivity(currentActivity);
                break;
            case R.id.tab_reminders:
                Utils.startScheduleActivity(currentActivity);
                break;

            case R.id.tab_settings:
                Utils.startProfileActivity(currentActivity);
                break;
            case R.id.tab_aboutus:
                Utils.startAboutActivity(currentActivity);
                break;
            default:
                break;
        }

    }

    /**
     * A new intent carrying a non-empty "action_command" restarts this activity with that intent
     * and finishes the current one, so onCreate parses the new extras afresh; intents without a
     * command are passed straight to the superclass.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null && extras.size() > 0) {

            String actionCommand = extras.getString("action_command", "");

            extras.getString("data_for_action", "");

            if (!actionCommand.equals("")) {

                startActivity(intent);

                finish();

            }

        }

        super.onNewIntent(intent);

    }

    @Override
    protected void onResume() {

        // Resetting the shared start time here means onPause measures only the latest visible
        // period, not time since creation.
        activityStartUpTime = android.os.SystemClock.uptimeMillis();

        super.onResume();

        // Registered on each resume and removed on each pause, so it is only active while the
        // screen is in front.
        registerBroadcastReceiverListener();

        // When this screen may not be shown, the original launch command and data are handed to
        // the splash helper so the request can be replayed later.
        if (!Utils.isShowActivity(activityNameInView)) {

            String loadSplashActionCmd = "", loadSplashActionData = "";

            Bundle extras = getIntent().getExtras();

            if (extras != null && extras.size() > 0) {

                loadSplashActionCmd = extras.getString("action_command", "");

                loadSplashActionData = extras.getString("data_for_action", "");
            }

            Utils.showSplashScreenOnActivityViewNotAllowed(currentActivity, activityNameInView, loadSplashActionCmd, loadSplashActionData);

        }

        // Catches prompts saved while the receiver was unregistered.
        showPromptDialogIfPending();

    }

    @Override
    protected void onPause() {

        Log.e(TAG, "\n" + "##### Activity=" + activityNameInView + " PAUSE - uptime now=" + SystemClock.uptimeMillis() / 1000);

        // For example a resume at 10,000 ms uptime and a pause at 70,000 ms gives 60,000 ms, saved
        // with the screen name and logged as 60 seconds.
        totalActivityUpTime =
                (SystemClock.uptimeMillis() - activityStartUpTime);
        MTSettings.saveLastActivityViewed(activityNameInView, totalActivityUpTime);
        Log.e(TAG, "\n" + "##### Activity=" + activityNameInView + " Total time (in secs) stayed=" + totalActivityUpTime / 1000);

        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                onPromptDialogReceiver);

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /*
     * Called whenever we call invalidateOptionsMenu()
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content
        // view

        if (!mDrawerLayout.isDrawerOpen(mDrawerList)) {
            // Nothing is inflated while the drawer is open or before a subclass sets a menu
            // resource; the common menu is added after the subclass's menu except on the
            // health_info and about screens.
            if (mActionBarMenuResSet) {
                getMenuInflater().inflate(mActionBarMenuRes, menu);
                if(!activityNameInView.equals("health_info") && !activityNameInView.equals("about"))
                    getMenuInflater().inflate(R.menu.activity_common_menu, menu);
            }
        }

        return true;
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content
        // view
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) { // hide all menu items
            // Empties the menu while the drawer is open; closing the drawer invalidates the menu
            // so it is rebuilt.
            menu.clear();
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home/up action should open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Any other item closes the drawer first, then only the common menu ids are handled here;
        // the method returns true for every item that reaches this point.
        mDrawerLayout.closeDrawer(mDrawerList);

        super.onOptionsItemSelected(item);

        // Handle presses on the action bar items

        int itemId = item.getItemId();

        // Connectivity is checked but the result is not used by any case below.
        ConnectivityModel connectivityModel = new ConnectivityModel(this);

        connectivityModel.isConnected();

        switch (itemId) {

            // Each common action logs a tracker event before opening its target, and about actions
            // pass the fragment tag to show.
            case R.id.cmn_rate_us: {

                Utils.setGATrackerOnButtonPress(currentActivity, "about_rate_us");

                startRateUsActivity(currentActivity);

                break;

            }


            case R.id.cmn_contact:

                Utils.setGATrackerOnButtonPress(currentActivity, "about_contact");

                Utils.startAboutActivity(currentActivity, "contact_frag");

                break;

            case R.id.cmn_howto:

                Utils.setGATrackerOnButtonPress(currentActivity, "about_howto");

                Utils.startAboutActivity(currentActivity, "howto_list_frag");

                break;


            case R.id.cmn_share:

                Utils.setGATrackerOnButtonPress(currentActivity, "about_share");

                startShareApp(currentActivity);

                break;

        }

        return true;

    }

    /**
     * Back is consumed in priority order: a shown help overlay, then an open drawer, then the
     * fragment back stack, and only then the activity finishes.
     */
    @Override
    public void onBackPressed() {

        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

        if (displayedMTHelpOverlay != null) { // dismiss the overlay if it is being displayed on back

            displayedMTHelpOverlay.hide();

        } else if (drawerOpen) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else if (getActiveFragment() != null && getFragmentManager().getBackStackEntryCount() != 1) {
            getFragmentManager().popBackStack();
            FragmentTransaction ft = getFragmentManager()
                    .beginTransaction();
            ft.commit();
        } else {

            finish();

            if (isTaskRoot() && MTSettings.isUserAlreadyRegisteredOnThisPhone()) {

                if (activityNameInView.equals("engg_notif_view")) {

                    // do nothing
                }

            }

        }

    }

    /**
     * Drawables under the content view are unbound after the superclass teardown, and garbage
     * collection is requested.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
        System.gc();


    }

    /**
     * Opens the store page for this package through a market URI; if starting it throws, the user
     * sees a toast and the error is reported.
     */
    public static void startRateUsActivity(Activity currentActivity) {

        Uri uri;

        uri = Uri.parse("market://details?id=" + currentActivity.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            currentActivity.startActivity(intent);
        } catch (Exception e) {

            Toast.makeText(currentActivity, R.string.tst_no_market_app, Toast.LENGTH_SHORT).show();
            MTErrorHandler.reportError("MTNAVACTIVITY", "Could not find market app", e);
        }

    }

    /**
     * Offers a plain-text share through a system chooser; any exception from starting it shows a
     * generic error toast.
     */
    public static void startShareApp(Activity currentActivity) {

        Intent waIntent = new Intent();
        waIntent.setAction(Intent.ACTION_SEND);
        waIntent.putExtra(Intent.EXTRA_TEXT, currentActivity.getString(R.string.share_whatsapp));


        waIntent.setType("text/plain");

        try {
            currentActivity.startActivity(Intent.createChooser(waIntent, currentActivity.getString(R.string.share_via)));
        } catch (Exception e) {

            Toast.makeText(currentActivity, R.string.errorText, Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Looks up the tapped row's title and compares it against the localized names, so the mapping
     * stays right whether or not the vital charts row is present; the drawer is closed afterwards
     * in every case.
     */
    private void selectItem(int position) {

        String selectedName = mNavDrawerTitles[position];

        if (selectedName.equals(DrawerMenuItem.RECORD)) {
            Utils.startRecordsActivity(currentActivity);
        } else if (selectedName.equals(DrawerMenuItem.SCHEDULE)) {
            Utils.startScheduleActivity(currentActivity);
        } else if (selectedName.equals(DrawerMenuItem.HEALTHINFO)) {
            Utils.startHealthInfoActivity(currentActivity);
        } else if (selectedName.equals(DrawerMenuItem.PROFILE)) {
            Utils.startProfileActivity(currentActivity);
        } else if (selectedName.equals(DrawerMenuItem.VITALCHARTS)) {
            Utils.startVitalsActivity(currentActivity);
        } else if (selectedName.equals(DrawerMenuItem.VACCCHARTS)) {
            Utils.startVaccActivity(currentActivity);
        } else if (selectedName.equals(DrawerMenuItem.ABOUT)) {
            Utils.startAboutActivity(currentActivity);
        }

        mDrawerLayout.closeDrawer(mDrawerList);

    }

    private boolean isActivityNeedsLogin() {

        return isActivityNeedsLogin(activityNameInView);

    }

    /**
     * Returns true for the fixed set of screens in the first two groups and false for all others,
     * including names such as vacc_charts and engg_notif_view.
     */
    public static boolean isActivityNeedsLogin(String activityNameInView) {

        boolean activityNeedsLogin = false;

        switch (activityNameInView) {

            case "records":
            case "scheduler":
            case "health_info":
            case "profile":
            case "vital_charts":
            case "overall_stats":
            case "about":
            case "record_slider":
                activityNeedsLogin = true;
                break;
            case "on_login":
            case "add_selfie":
            case "add_profile":
                activityNeedsLogin = true;
                break;
            case "engg_notif_view":
            case "notif_view":
            case "login":
                activityNeedsLogin = false;
                break;

            default:
                activityNeedsLogin = false;
                break;
        }


        return activityNeedsLogin;
    }


    /**
     * Syncing after onRestoreInstanceState keeps the toggle matched to the drawer's restored
     * state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

        // Runs once per creation, after the layout and toggle are ready.
        saveUserLocationIfNeeded();
    }

    /**
     * Returns the name of the top back stack entry, or null when the stack is empty.
     */
    private String getActiveFragment() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }

        return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    /**
     * The pending prompt lives in DB preferences; a missing command reads as -1, and an empty or
     * missing action name means nothing is pending.
     */
    private void showPromptDialogIfPending() {

        String actionName = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_action");
        Integer actionType = DbPreferencesDbProxy.getDbPreferenceInt("fire_broadcast_command");
        if (actionType == null)
            actionType = -1;

        if (actionName == null || actionName.equals(""))
            return;

        // command 1 means an action based prompt dialog
        if (actionType != 1) {

            // Any command other than 1 shows a plain info dialog, and only when the stored message
            // is non-empty; this branch leaves the stored keys in place.
            String promptDialogTitle = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_dlg_title");
            String promptDialogMessage = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_dlg_content");

            if (promptDialogMessage != null && !promptDialogMessage.equals(""))
                Utils.showInfoDialog(promptDialogTitle, promptDialogMessage, "prompt_dialog", currentActivity);
        } else {

            showActionBasedPromptDialog();

        }

    }

    /**
     * Reads all prompt fields with "" defaults, so the dialog gets empty strings rather than nulls
     * for any missing key.
     */
    private void showActionBasedPromptDialog() {

        String promptDialogTitle = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_dlg_title", "");
        String promptDialogMessage = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_dlg_content", "");
        String targetActivity = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_target_activity", "");
        String targetActionCmd = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_target_action", "");
        String targetActionData = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_target_data", "");
        String pbText = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_pb_text", "");
        String nbText = DbPreferencesDbProxy.getDbPreferenceString("fire_broadcast_nb_text", "");


        ActionBasedPromptDialog actionBasedPromptDialog = new ActionBasedPromptDialog();


        actionBasedPromptDialog.setTitleContent(promptDialogTitle, promptDialogMessage);
        actionBasedPromptDialog.setTargetActivity(targetActivity, targetActionCmd, targetActionData);
        actionBasedPromptDialog.setButtonText(pbText, nbText);


        // Added as a tagged fragment so it is managed by the fragment manager.
        getFragmentManager()
                .beginTransaction()
                .add(actionBasedPromptDialog, "add_action_based_prompt_frag")
                .commit();

        // All nine stored keys are deleted after the dialog is committed, so the same action
        // prompt is not shown again on the next resume or broadcast.
        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_action");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_command");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_dlg_title");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_dlg_content");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_target_activity");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_target_action");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_target_data");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_pb_text");

        DbPreferencesDbProxy.deleteDbPreferencesWithKey("fire_broadcast_nb_text");


    }

    /**
     * Proceeds only when settings say location should be requested and both fine location and
     * network state permissions are granted; the model is reused across calls once created.
     */
    private void saveUserLocationIfNeeded() {

        if (MTSettings.isUserLocationBeRequested() && ContextCompat.checkSelfPermission(currentContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(currentContext,
                Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {

            if (locationModel == null)
                locationModel = new LocationModel(currentContext);


            seekSettingsRequest();

        }
    }

    /**
     * Checks whether device location settings meet a high-accuracy request and, depending on the
     * answer, either asks the user to change them or requests a location fix.
     */
    public void seekSettingsRequest() {

        //API Client
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(currentActivity)
                .addApi(LocationServices.API)
                .addOnConnectionFailedListener(this).build();
        // Task: Location request and its settings
        googleApiClient.connect();
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30000); // Update location every 30 second
        // The fastest interval of 5,000 ms lets updates arrive more often than the 30,000 ms
        // target when other apps receive them.
        mLocationRequest.setFastestInterval(5000);
        // Task: Build the request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true); //this is the key ingredient to show dialog always when GPS is off
        // The check result arrives asynchronously in the callback below.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {

                final Status status = result.getStatus();
                result.getLocationSettingsStates();

                switch (status.getStatusCode()) {

                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.e(TAG, "location provider status success");
                        locationModel.requestCurrentLocationIfEnabled();
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        Log.e(TAG, "location provider status resolution required");


                        try {

                            // The settings dialog is shown only when MTSettings allows a prompt
                            // now; the prompt time is saved first so later checks can space out
                            // prompts, and otherwise the location is requested without prompting.
                            if (MTSettings.isUserLocSettingBePrompted()) {

                                MTSettings.setUserLocSettingPromptTime();    //Set current time when status resolution is required(to enable GPS)
                                // Request code 2 is the value onActivityResult matches to handle
                                // the user's answer.
                                status.startResolutionForResult(MTNavDrawerActivity.this, 2);
                            } else
                                locationModel.requestCurrentLocationIfEnabled();

                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;

                    // When settings cannot be changed, a fix is still requested.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        Log.e(TAG, "location provider status change unavailable");

                        locationModel.requestCurrentLocationIfEnabled();

                        break;
                }
            }


        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 from the location settings dialog is handled; whether the user
        // accepted or cancelled, a fix is requested afterwards, and the model decides if location
        // is enabled.
        switch (requestCode) {
            case 2: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        Log.e(TAG, "on activity result ok");
                        break;
                    }

                    case Activity.RESULT_CANCELED: {
                        Log.e(TAG, "on activity result cancelled");
                        break;
                    }

                }

                locationModel.requestCurrentLocationIfEnabled();
                break;
            }

        }
    }

    /**
     * Connection failures of the location client are received here and ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Every touch also goes to the swipe detector, which calls onSwipe on a fling.
        detector.onTouchEvent(e);
        // The event still goes through normal dispatch, so swipe detection never blocks taps or
        // scrolling.
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onSwipe(int direction) {

        switch (direction) {

            case 4: // swipe right

                swipeRight();

                break;
            case 3: // swipe left

                swipeLeft();

                break;

            default:
                break;

        }
    }

    /**
     * Swiping left moves forward through health_info, records, scheduler, vital_charts and
     * vacc_charts; a scheduler opened with "shownotif" goes to the on-login screen instead, and
     * other screens ignore the swipe.
     */
    private void swipeLeft() {

        if (activityNameInView.equals("health_info"))
            Utils.startRecordsActivity(this.currentActivity);
        else if (activityNameInView.equals("records"))
            Utils.startScheduleActivity(this.currentActivity);
        else if (activityNameInView.equals("scheduler")) {
            if (actionCmd_arg.equals("shownotif"))
                OnLoginMainActivity.startThisActivity(currentContext);
            else
                Utils.startVitalsActivity(this.currentActivity);
        } else if (activityNameInView.equals("vital_charts"))
            Utils.startVaccActivity(this.currentActivity);

    }


    /**
     * Swiping right walks the same sequence backwards, stopping at health_info; the scheduler
     * "shownotif" case again goes to the on-login screen.
     */
    private void swipeRight() {

        if (activityNameInView.equals("vacc_charts"))
            Utils.startVitalsActivity(this.currentActivity);
        else if (activityNameInView.equals("records"))
            Utils.startHealthInfoActivity(this.currentActivity);
        else if (activityNameInView.equals("scheduler")) {
            if (actionCmd_arg.equals("shownotif"))
                OnLoginMainActivity.startThisActivity(currentContext);
            else
                Utils.startRecordsActivity(this.currentActivity);
        } else if (activityNameInView.equals("vital_charts"))
            Utils.startScheduleActivity(this.currentActivity);

    }

    /**
     * Draws each drawer row from the row layout, with the text from the titles array and an icon
     * picked by matching that text.
     */
    public class NavDrawerMenuItemsAdapter extends ArrayAdapter<String> {
        Context context;
        private String[] menuTextArray;

        public NavDrawerMenuItemsAdapter(Context context, String[] menuTexts) {
            super(context, R.layout.nav_drawer_menu_row, menuTexts);

            this.context = context;


            this.menuTextArray = menuTexts;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not used.
            LayoutInflater myInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listItemView = myInflater.inflate(R.layout.nav_drawer_menu_row, parent,
                    false);

            ImageView menuIconIV = (ImageView) listItemView.findViewById(R.id.nav_drawer_menu_row_icon_iv);

            menuIconIV.setImageResource(getIconResId(menuTextArray[position]));

            TextView menuRowTV = (TextView) listItemView.findViewById(R.id.nav_drawer_menu_row_text_tv);

            menuRowTV.setText(menuTextArray[position]);

            return listItemView;
        }

        /**
         * Compares against the current DrawerMenuItem strings, so it must run after those are
         * localized; unmatched text gets a generic tick icon.
         */
        private Integer getIconResId(String menuRowText) {

            Integer resId = null;

            if (menuRowText.equals(DrawerMenuItem.RECORD)) {
                resId = R.drawable.record_menu_icon;
            } else if (menuRowText.equals(DrawerMenuItem.SCHEDULE)) {
                resId = R.drawable.schedule_menu_icon;
            } else if (menuRowText.equals(DrawerMenuItem.HEALTHINFO)) {
                resId = R.drawable.info_menu_icon;
            } else if (menuRowText.equals(DrawerMenuItem.PROFILE)) {
                resId = R.drawable.profile_menu_icon;
            } else if (menuRowText.equals(DrawerMenuItem.VITALCHARTS)) {
                resId = R.drawable.chart_menu_icon;
            } else if (menuRowText.equals(DrawerMenuItem.VACCCHARTS)) {
                resId = R.drawable.vaccine_menu_icon;
            } else if (menuRowText.equals(DrawerMenuItem.ABOUT)) {
                resId = R.drawable.about_menu_icon;
            } else {
                resId = R.drawable.ic_action_tick_grey;
            }

            return resId;
        }


    }

    /**
     * These defaults are replaced by localized resource strings each time onCreate runs; all
     * matching in this class compares against the current values.
     */
    public static class DrawerMenuItem {
        public static String RECORD = "Records";
        public static String SCHEDULE = "Schedule";
        public static String HEALTHINFO = "Health Info";
        public static String PROFILE = "Profile/Settings";
        public static String VITALCHARTS = "Vital Charts"; // For Vital Charts
        public static String VACCCHARTS = "Vaccination Charts"; // For Vaccination Charts
        public static String ABOUT = "About";
    }

    // The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {

            // Registered users go to the tapped screen; anyone else sees a toast and is sent to
            // the splash screen in a new, cleared task while this activity finishes.
            if (MTSettings.isUserAlreadyRegisteredOnThisPhone()) {

                selectItem(position);

            } else {
                Toast.makeText(MTAppLiveSingleton.MTAPPLICATION_CONTEXT, R.string.need_login_first, Toast.LENGTH_LONG).show();

                Intent gotoLogin = new Intent(currentActivity, SplashScreenActivity.class);
                gotoLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(gotoLogin);
                currentActivity.finish();

            }


        }
    }


}
