/*
 * Exercises the settings, contact, share, rate and how-to screens end to end, with each test
 * registering a signed-in user, opening a screen from the main or profile menu and checking both
 * the views and what the local server received. The static helpers open settings, tap a header to
 * get its preference fragment, pause and resume the screen to trigger sending, and read back the
 * server's stored settings or the local queue of unsent changes. Settings changes are queued under
 * "save_setting" and sent when the screen pauses; the tests rely on that queue being empty once
 * sending succeeds and left intact while offline.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberel.healthpie.model.ExpandedScheduleDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.lanberel.healthpie.FrameProfileTest.controller;
import static com.lanberel.healthpie.FrameProfileTest.cookie;
import static com.lanberel.healthpie.FrameProfileTest.fromMainMenu;
import static com.lanberel.healthpie.FrameProfileTest.next;
import static com.lanberel.healthpie.FrameProfileTest.open;
import static com.lanberel.healthpie.FrameProfileTest.requests;
import static com.lanberel.healthpie.FrameProfileTest.screen;
import static com.lanberel.healthpie.FrameProfileTest.user;
import static com.lanberel.healthpie.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, contact us, share and rate, the how-to articles and the about screen that hosts them, from the main menu against the stand-in server. */
public class SettingsAboutTest extends ServerTest {

    /**
     * Positions of the headers in the settings list, passed to header() as the adapter position;
     * they must follow the header order the settings screen builds.
     */
    static final int PROFILE = 0, REMINDERS = 1, ALERTS = 2, LANGUAGE = 3, VITAL_UNITS = 4;

    /** Opens the settings from the profile screen's menu. */
    static ActivityController<? extends Activity> settings() throws Exception {
        // Settings are only reachable through the profile screen's menu, so the profile screen is
        // opened first.
        Activity profile = open(fromMainMenu("profile"));
        shadowOf(profile).clickMenuItem(R.id.profile_activity_settings);
        // Returned as a controller rather than an activity so the tests can pause and resume the
        // settings screen, which is what sends queued changes.
        return controller(next());
    }

    /** Taps a header of the settings list; its settings are shown in its place. */
    static PreferenceFragment header(Activity settings, int position) throws Exception {
        PreferenceActivity list = (PreferenceActivity) settings;
        list.onHeaderClick((PreferenceActivity.Header) list.getListAdapter().getItem(position), position);
        // The header's fragment is attached asynchronously, so the main looper is run briefly
        // before the fragments are searched.
        Host.idleFor(50);
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            // Only a resumed PreferenceFragment counts, so a fragment left behind by an earlier
            // header tap is skipped.
            if (f instanceof PreferenceFragment && f.isResumed()) return (PreferenceFragment) f;
        }
        throw new AssertionError("no settings shown");
    }

    /** Leaves the settings screen for a moment (its pause sends the changes) and comes back. */
    static void pauseAndResume(ActivityController<? extends Activity> settings) {
        settings.pause();
        settings.resume();
    }

    /** The settings the server holds for the user's master profile, fetched as another device would. */
    static JSONObject serverSettings(String uid) throws Exception {
        // The user's uuid doubles as the master profile's uid, so the reply's "rsp" object is
        // keyed by that same id.
        return new JSONObject(post("/usr/gsett", "uuid", uid, "cookie", cookie(), "uid", uid)).getJSONObject("rsp").getJSONObject(uid);
    }

    static int queuedSettings() {
        // Each changed preference adds one bundle, so five edits give five entries, and the count
        // drops to zero once they are sent.
        return MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("save_setting").size();
    }

    @Test
    public void settingsAreDownloadedChangedAndSentOnPause() throws Exception {
        String uid = user("settings@example.com");
        // Puts a breakfast time on the server before the screen opens, so the test can tell a
        // download happened.
        post("/usr/usett", "uuid", uid, "cookie", cookie(), "uid", uid, "bftiming", "0800");
        // Tomorrow's date as a yyyyMMdd integer, for example 20240102 for a day after 20240101, so
        // the schedule entry below is in the future.
        int tomorrow = Integer.parseInt(Utils.getDateFromTimeStampInMillis(System.currentTimeMillis() + Utils.oneDayIntervalInMillis, "yyyyMMdd"));
        // A "morning" dose at 930 tomorrow; the assertion after changing the breakfast time shows
        // that future entries move with it.
        ExpandedScheduleDbProxy.insertOrReplace(new ExpandedSchedule(null, 1L, "morning", 930, tomorrow, false, 1));

        ActivityController<? extends Activity> settings = settings();
        // The server stores "0800", while MTSettings reports it formatted as "08:00".
        waitFor("the settings downloaded", () -> MTSettings.getBreakFastTime().equals("08:00"));

        PreferenceFragment reminders = header(settings.get(), REMINDERS);
        assertEquals("0800", ((ListPreference) reminders.findPreference("bftiming")).getValue());
        ((ListPreference) reminders.findPreference("bftiming")).setValue("0730");
        ((CheckBoxPreference) reminders.findPreference("alert_tone")).setChecked(false);
        // The schedule moves to 730 as soon as the value changes, before anything is sent.
        assertEquals(730, (int) ExpandedScheduleDbProxy.getFutureExpSchListForAbsTime("morning").get(0).getWhen_time());
        ((CheckBoxPreference) header(settings.get(), ALERTS).findPreference("eng_notif_growth")).setChecked(false);
        ((EditTextPreference) header(settings.get(), PROFILE).findPreference("shipping_address")).setText("12 MG Road, Pune");
        // The weight unit is the first preference inside the vital units category, so it is
        // reached through the category rather than by key.
        ListPreference weightUnit = (ListPreference) ((PreferenceCategory) header(settings.get(), VITAL_UNITS).findPreference("vital_charts_units")).getPreference(0);
        weightUnit.setValue("lb");
        // Five changes were made: breakfast time, alert tone, growth alerts, shipping address and
        // weight unit.
        assertEquals(5, queuedSettings());
        pauseAndResume(settings);
        waitFor("the settings sent", () -> queuedSettings() == 0);

        // Breakfast time comes back as a top-level field, while the other four come back inside
        // the "app_settings" JSON string, with booleans as "false" strings.
        JSONObject saved = serverSettings(uid);
        assertEquals("0730", saved.getString("bftiming"));
        JSONObject app = new JSONObject(saved.getString("app_settings"));
        assertEquals("false", app.getString("alert_tone"));
        assertEquals("false", app.getString("eng_notif_growth"));
        assertEquals("12 MG Road, Pune", app.getString("shipping_address"));
        assertEquals("lb", app.getString(weightUnit.getKey()));

        ((ListPreference) header(settings.get(), LANGUAGE).findPreference("app_preferred_language")).setValue("hin");
        // Changing the language restarts the app from the splash screen with the task cleared; the
        // queue is already empty because the earlier changes were sent.
        Intent restart = next();
        assertEquals(0, queuedSettings());
        assertEquals("SplashScreenActivity", screen(restart));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity splash = Host.start(restart, true);
        // The setting value "hin" ends up as the "hi" locale on the restarted app's resources.
        assertEquals("hi", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("SettingsActivity", screen(next()));
        // The breakfast time chosen before the restart survives it.
        assertEquals("07:30", MTSettings.getBreakFastTime());
    }

    @Test
    public void settingChangesWaitQueuedWhileOfflineAndWinOverADownload() throws Exception {
        String uid = user("queue@example.com");
        // The server's app_settings holds a shipping address that the test never edits, to check
        // it is not lost when the queued changes are merged in.
        post("/usr/usett", "uuid", uid, "cookie", cookie(), "uid", uid, "lunchtiming", "1300", "app_settings", "{\"shipping_address\":\"Flat 4, Pune\"}");
        ActivityController<? extends Activity> settings = settings();
        waitFor("the settings downloaded", () -> MTSettings.getLunchTime().equals("13:00"));
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // The active network is saved before being cleared, so it can be restored later and the
        // app sees the device as online again.
        shadowOf(network).setActiveNetworkInfo(null);

        ((ListPreference) header(settings.get(), REMINDERS).findPreference("lunchtiming")).setValue("1400");
        ((CheckBoxPreference) header(settings.get(), ALERTS).findPreference("eng_notif_health_tip")).setChecked(false);
        pauseAndResume(settings);
        Host.runJobs();
        // Both edits stay queued while offline, and the only settings upload so far is the test's
        // own post.
        assertEquals(2, queuedSettings());
        assertEquals(1, requests("/usr/usett"));

        // Another device changes lunch to 1230 on the server; the download that follows must not
        // overwrite the queued local 1400.
        post("/usr/usett", "uuid", uid, "cookie", cookie(), "uid", uid, "lunchtiming", "1230");
        MTSettings.startDownloadSettingsForMasterProfile();
        Host.runJobs();
        assertEquals("14:00", MTSettings.getLunchTime());

        shadowOf(network).setActiveNetworkInfo(online);
        pauseAndResume(settings);
        // Once online, the pause sends the queued changes and empties the queue.
        waitFor("the settings sent", () -> queuedSettings() == 0);
        JSONObject saved = serverSettings(uid);
        assertEquals("1400", saved.getString("lunchtiming"));
        JSONObject app = new JSONObject(saved.getString("app_settings"));
        assertEquals("false", app.getString("eng_notif_health_tip"));
        // The untouched shipping address is still there, so the sent app settings were merged with
        // the server's rather than replacing them.
        assertEquals("Flat 4, Pune", app.getString("shipping_address"));
    }

    @Test
    public void contactUsSendsTheMessageAndThanks() throws Exception {
        user("contact@example.com");
        Activity profile = open(fromMainMenu("profile"));
        shadowOf(profile).clickMenuItem(R.id.cmn_contact);
        Activity about = open(next());
        View form = about.getFragmentManager().findFragmentByTag("contact_frag").getView();
        // Submitting an empty message only shows a toast asking for one.
        form.findViewById(R.id.contact_submit_bs).performClick();
        assertEquals(about.getString(R.string.tst_enter_ur_msg), ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.contact_msg_et)).setText("My reminders ring late.");
        form.findViewById(R.id.contact_submit_bs).performClick();
        waitFor("the message sent", () -> form.findViewById(R.id.contact_status_tv).isShown());
        // After sending, the form hides its message box and shows a thanks line, and exactly one
        // support request carries the typed note.
        assertEquals(about.getString(R.string.contact_submitted), ((TextView) form.findViewById(R.id.contact_status_tv)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.contact_msg_et).getVisibility());
        assertEquals(1, requests("/usr/support"));
        assertEquals("My reminders ring late.", FrameProfileTest.lastRequest("/usr/support").get("note"));
    }

    @Test
    public void shareAndRateSendTheAppsText() throws Exception {
        user("share@example.com");
        Application app = RuntimeEnvironment.getApplication();
        Intent chooser = fromMainMenu("share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share menu item wraps a send intent in a chooser; its text is the WhatsApp share
        // string.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_whatsapp), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=com.lanberel.healthpie", fromMainMenu("rate_us").getDataString());

        Activity about = open(fromMainMenu("about"));
        // Position 2 of the about screen's drop-down shows the share page.
        FrameProfileTest.dropDown(about).setSelection(2);
        Host.idleFor(100);
        View share = about.getFragmentManager().findFragmentByTag("share_frag").getView();
        share.findViewById(R.id.share_whatsapp_button).performClick();
        sent = next();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.share_whatsapp), sent.getStringExtra(Intent.EXTRA_TEXT));
        // With no WhatsApp installed the send intent names no package, so any app may take it;
        // after the package is installed it is sent to WhatsApp directly.
        assertEquals(null, sent.getPackage());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        share.findViewById(R.id.share_whatsapp_button).performClick();
        assertEquals("com.whatsapp", next().getPackage());
        share.findViewById(R.id.share_fb_button).performClick();
        // With no Facebook app, a toast says so and a plain send with the Facebook share text
        // follows.
        assertEquals(app.getString(R.string.tst_no_facebook_app), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.share_fb), next().getStringExtra(Intent.EXTRA_TEXT));
        share.findViewById(R.id.rate_us_button).performClick();
        assertEquals("market://details?id=com.lanberel.healthpie", next().getDataString());
    }

    static WebView article(Activity about) {
        // Both lookups expect the tagged fragment to be showing.
        return about.getFragmentManager().findFragmentByTag("howto_view_frag").getView().findViewById(R.id.howto_view_webview);
    }

    static ListView howToList(Activity about) {
        return about.getFragmentManager().findFragmentByTag("howto_list_frag").getView().findViewById(R.id.howto_items_list);
    }

    @Test
    public void howToListOpensArticlesAndFollowsTheirLinks() throws Exception {
        user("howto@example.com");
        Activity profile = open(fromMainMenu("profile"));
        shadowOf(profile).clickMenuItem(R.id.cmn_howto);
        Activity about = open(next());
        ListView list = howToList(about);
        // The first visit shows the 8 built-in entries while the list from the server is fetched
        // for the next visit.
        assertEquals(8, list.getCount());
        assertEquals("Sync/Share HealthPIE Digital Nurse with family", list.getItemAtPosition(0));

        waitFor("the list downloaded for next time", () -> requests("/info/gtoc") == 1);
        about = open(new Intent(profile, AboutActivity.class).putExtra("action_command", "howto_list_frag"));
        list = howToList(about);
        // The second visit shows the 2 entries downloaded from the server.
        assertEquals(2, list.getCount());
        assertEquals("How to add a prescription", list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The lambda needs a variable that is not reassigned, and about is reassigned above.
        Activity screen = about;
        waitFor("the article shown", () -> screen.getFragmentManager().findFragmentByTag("howto_view_frag") != null);
        assertEquals("How to add a prescription", about.getTitle().toString());
        assertTrue(shadowOf(article(about)).getLastLoadDataWithBaseURL().data.contains("take a photo of the prescription"));

        WebView page = article(about);
        // Returning true means the web view does not load an article link itself; instead the app
        // fetches that article and shows it, titled "Malaria", in the same view.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.healthapp.example/gart/df/14/eng"));
        waitFor("the linked article shown", () -> screen.getTitle().toString().equals("Malaria"));
        assertTrue(shadowOf(article(about)).getLastLoadDataWithBaseURL().data.contains("Anopheles"));
        // The list checkbox on the article view goes back to the downloaded list of 2.
        about.getFragmentManager().findFragmentByTag("howto_view_frag").getView().findViewById(R.id.howto_view_list_cb).performClick();
        Host.idleFor(100);
        assertEquals(2, howToList(about).getCount());
    }

    @Test
    public void aboutScreenShowsWhatItsCallerAsksFor() throws Exception {
        user("about@example.com");
        Activity about = open(fromMainMenu("about"));
        // With no action_command, the about screen starts on the how-to list.
        assertTrue(about.getFragmentManager().findFragmentById(R.id.mt_content_frame) instanceof HowToListFragment);
        String[][] asked = {{"contact_frag", "ContactUsFragment"}, {"share_frag", "ShareFragment"}, {"howto_list_frag", "HowToListFragment"}};
        for (String[] ask : asked) {
            about = open(MTGcm.getActivityIntentFreshOpen(RuntimeEnvironment.getApplication(), "about").putExtra("action_command", ask[0]));
            // Each action_command value picks the matching fragment, and the tag doubles as the
            // failure message.
            assertEquals(ask[0], ask[1], about.getFragmentManager().findFragmentById(R.id.mt_content_frame).getClass().getSimpleName());
        }
        FrameProfileTest.dropDown(about).setSelection(1);
        Host.idleFor(100);
        assertTrue(about.getFragmentManager().findFragmentById(R.id.mt_content_frame) instanceof ContactUsFragment);
        // Switching pages through the drop-down adds nothing to the back stack, so back finishes
        // the screen.
        assertEquals(0, about.getFragmentManager().getBackStackEntryCount());
        about.onBackPressed();
        assertTrue("back closes the screen instead of leaving an empty frame", about.isFinishing());
    }

    @Test
    public void builtInHowToEntriesOpenTheirArticlesOnTheFirstVisit() throws Exception {
        user("howto8@example.com");
        for (int i = 0; i < 8; i++) {
            MTSettings.saveHowToInfoMetaRspResponse(""); // each entry as a first visit shows it, before the list for next time
            Activity about = open(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class).putExtra("action_command", "howto_list_frag"));
            String title = (String) howToList(about).getItemAtPosition(i);
            // A null view is enough, because the click is handled by position alone.
            howToList(about).performItemClick(null, i, i);
            waitFor(title, () -> about.getFragmentManager().findFragmentByTag("howto_view_frag") != null);
            assertEquals(title, about.getTitle().toString());
            // Each built-in article's HTML starts with its title as an h3 heading, followed by a
            // paragraph.
            assertTrue(shadowOf(article(about)).getLastLoadDataWithBaseURL().data.contains("<h3>" + title + "</h3><p>"));
        }
    }
}
