/*
 * Drives the app's screens under Robolectric against the test server, from the main menu. user
 * signs in, repeats the defaults the splash screen saves, and runs the chart download job. It then
 * records, per server path, how many requests were already made, so that requests counts only what
 * the test itself causes. The helpers open an intent's activity, take the next started intent, and
 * find views by tag or by id name. They also click, edit profile rows, fetch dialogs by fragment
 * tag, and send touch events. The tests cover the tab bar and menus, the tab indicator, inline
 * profile editing with verification, adding dependents, field checks, the sign-in gate, the timed
 * prompt, the records e-mail view and location upload.
 */
package com.lanberel.healthpie;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.loginRegistration.SplashScreenActivity;
import com.lanberel.healthpie.model.LocationModel;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.VitalChartsMetaDownloadIS;
import com.lanberel.healthpie.profile.AddProfileActivity;
import com.lanberel.healthpie.profile.VerifyEmailPhoneDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lanberel.healthpie.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The common frame of the feature screens, the profile screens and the timed prompt, from the main menu against the stand-in server. */
public class FrameProfileTest extends ServerTest {

    /** A signed-in user as after the start: the splash's default settings, profiles and the vital chart catalogue downloaded. */
    static String user(String email) throws Exception {
        // signedInUser comes from ServerTest and returns the new user's uuid, which the tests use
        // as the profile uid.
        String uuid = signedInUser(email);
        MTSettings.SettingsColumn.saveDefaultSettingsForOpenNLoggedUsers();
        VitalChartsMetaDownloadIS.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        Host.runJobs();
        // Each listed path's count is recorded under its name in the static map, overwriting any
        // earlier test's count. If "/usr/uprof" had 3 requests here and has 4 later, requests
        // returns 1.
        for (String path : new String[]{"/usr/uprof", "/usr/aprof", "/usr/ruvme", "/open/verif", "/gconst/ftlconst", "/open/myloc", "/usr/support", "/usr/gsett", "/usr/usett"}) {
            before.put(path, server.requests(path).size());
        }
        return uuid;
    }

    static ActivityController<? extends Activity> controller(Intent intent) throws Exception {
        // The activity class is taken from the intent's component name, so any intent returned by
        // next can be opened. setup takes the activity through create, start and resume before the
        // short idle.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Host.idleFor(50);
        return controller;
    }

    static Activity open(Intent intent) throws Exception {
        return controller(intent).get();
    }

    static Intent next() {
        // Each call takes the next started intent off the application's list, so two calls in a
        // row return two different screens.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next;
    }

    static String screen(Intent intent) {
        // Keeps the text after the last dot, for example ".profile.ProfileActivity" becomes
        // "ProfileActivity".
        return intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    static View find(View root, Object tag) {
        // Searches depth first and returns the first view whose tag under R.id.activity_name
        // equals the given one, or null when none does.
        if (tag.equals(root.getTag(R.id.activity_name))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the main menu and taps the tile of the given screen; returns the intent it sends. */
    static Intent fromMainMenu(String tile) throws Exception {
        Activity menu = open(OnLoginMainActivity.getThisActivityIntent(RuntimeEnvironment.getApplication()));
        // Menu tiles are found by their tag, not by id.
        find(menu.getWindow().getDecorView(), tile).performClick();
        return next();
    }

    private static final Map<String, Integer> before = new HashMap<>();

    /** Requests made to the path since the test's user signed in (the server serves the whole class). */
    static int requests(String path) {
        // Paths that user did not record count from the start of the class's server, because they
        // default to 0.
        return server.requests(path).size() - before.getOrDefault(path, 0);
    }

    static Map<String, String> lastRequest(String path) {
        List<Map<String, String>> all = server.requests(path);
        // Fails with an index error if the path was never requested.
        return all.get(all.size() - 1);
    }

    static String cookie() {
        // The stored password is sent as the cookie on requests made directly to the server.
        return MTAppLiveSingleton.getMTUserPassword();
    }

    /** A profile as the server holds it, fetched as another device would. */
    static JSONObject serverProfile(String uid) throws Exception {
        // The "rsp" object of the response holds the profiles keyed by uid.
        return new JSONObject(post("/usr/gprof", "uuid", MTAppLiveSingleton.getMTUsername(), "cookie", cookie())).getJSONObject("rsp").getJSONObject(uid);
    }

    static <T extends View> T view(View root, String idName) {
        // Resolves the id name at run time in the app's package, so tests can name views that are
        // built per row, such as "profile_name_et".
        return root.findViewById(root.getResources().getIdentifier(idName, "id", "com.lanberel.healthpie"));
    }

    static TextView text(View root, String idName) {
        return view(root, idName);
    }

    static void click(View root, String idName) {
        View view = view(root, idName);
        assertNotNull(idName, view);
        // isShown also needs every ancestor to be visible, so a view inside a hidden container
        // cannot be clicked.
        assertTrue(idName + " not shown", view.isShown());
        view.performClick();
    }

    /** Edits one row of the profile inline: the edit button (unless already editing), the text, the save button. */
    static void editRow(View profile, String row, String value) {
        // The row's edit button is visible only when the row is not yet being edited.
        if (view(profile, "profile_" + row + "_edit_ib").isShown()) click(profile, "profile_" + row + "_edit_ib");
        text(profile, "profile_" + row + "_et").setText(value);
        click(profile, "profile_" + row + "_save_ib");
    }

    static AlertDialog dialog(Activity activity, String tag) throws Exception {
        // The wait lets a dialog fragment shown through a posted transaction be added before the
        // lookup.
        Host.idleFor(50);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    static boolean shown(Activity activity, String dialogTag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(dialogTag);
        // False when the fragment is absent, has no dialog, or its dialog is hidden.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /** The action bar's drop-down list (profiles, or the about screen's parts), in the toolbar. */
    static Spinner dropDown(Activity activity) {
        // Returns the first Spinner that is a direct child of the toolbar, and fails when there is
        // none.
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Spinner) return (Spinner) toolbar.getChildAt(i);
        }
        throw new AssertionError("no profile list");
    }

    static String shownName(Activity activity) {
        return text(activity.getFragmentManager().findFragmentByTag("profile_fragment").getView(), "profile_name_tv").getText().toString();
    }

    static void swipe(Activity activity, float fromX, float toX) {
        // All events share one down time, with event times of 0, 20, 40 and 40 ms and y fixed at
        // 400. A swipe from 600 to 100 moves through 350 toward the left.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void commonFrameOpensTheAreasMenusAndSwipes() throws Exception {
        user("frame@example.com");
        MTNavDrawerActivity profile = (MTNavDrawerActivity) open(fromMainMenu("profile"));
        ViewGroup tabBar = (ViewGroup) profile.toolbar_main.getChildAt(0);
        // Every tab gets an equal share of the screen width; with 1080 px and five tabs, each
        // would be 216 px. Both the first and the fifth tab are checked.
        int tabWidth = profile.getResources().getDisplayMetrics().widthPixels / tabBar.getChildCount();
        assertEquals(tabWidth, tabBar.getChildAt(0).getLayoutParams().width);
        assertEquals(tabWidth, tabBar.getChildAt(4).getLayoutParams().width);
        String[][] tabs = {{"tab_records", "RecordsBwrActivity"}, {"tab_healthinfo", "HealthInfoActivity"}, {"tab_vitals", "VitalsChartsActivity"},
                {"tab_vaccination", "VaccChartActivity"}, {"tab_reminders", "SchedulerActivity"}, {"tab_settings", "ProfileActivity"}, {"tab_aboutus", "AboutActivity"}};
        // Each menu action must be handled, so performIdentifierAction returns true, and must
        // start the named screen.
        for (String[] tab : tabs) {
            int id = profile.getResources().getIdentifier(tab[0], "id", profile.getPackageName());
            assertTrue(tab[0], profile.toolbar_main.getMenu().performIdentifierAction(id, 0));
            assertEquals(tab[0], tab[1], screen(next()));
        }

        shadowOf(profile).clickMenuItem(R.id.cmn_rate_us);
        assertEquals("market://details?id=com.lanberel.healthpie", next().getDataString());
        shadowOf(profile).clickMenuItem(R.id.cmn_contact);
        Intent about = next();
        assertEquals("AboutActivity", screen(about));
        assertEquals("contact_frag", about.getStringExtra("action_command"));
        shadowOf(profile).clickMenuItem(R.id.cmn_howto);
        assertEquals("howto_list_frag", next().getStringExtra("action_command"));
        shadowOf(profile).clickMenuItem(R.id.cmn_share);
        // Share starts a chooser, which wraps the actual send intent in EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(profile.getString(R.string.share_whatsapp), share.getStringExtra(Intent.EXTRA_TEXT));

        Activity scheduler = open(fromMainMenu("scheduler"));
        // Swiping left opens the vitals screen from the scheduler, and swiping right opens
        // records.
        swipe(scheduler, 600, 100);
        assertEquals("VitalsChartsActivity", screen(next()));
        swipe(scheduler, 100, 600);
        assertEquals("RecordsBwrActivity", screen(next()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenOpenedFromItsTabMarksThatTab() throws Exception {
        user("mark@example.com");
        MTNavDrawerActivity profile = (MTNavDrawerActivity) open(fromMainMenu("profile"));
        assertTrue(profile.toolbar_main.getMenu().performIdentifierAction(R.id.tab_reminders, 0));
        MTNavDrawerActivity scheduler = (MTNavDrawerActivity) open(next());
        // The third child of the tab bar is expected to be the reminders tab.
        View tab = ((ViewGroup) scheduler.toolbar_main.getChildAt(0)).getChildAt(2);
        View mark = scheduler.findViewById(R.id.tab_reminders_indicator);
        assertTrue(mark.isShown());
        int[] tabAt = new int[2], markAt = new int[2];
        tab.getLocationOnScreen(tabAt);
        mark.getLocationOnScreen(markAt);
        // The mark must start at the tab's left edge and match its width.
        assertEquals(tabAt[0], markAt[0]);
        assertEquals(tab.getWidth(), mark.getWidth());
    }

    @Test
    public void profileIsEditedInlineAndItsEmailVerified() throws Exception {
        String uid = user("asha@example.com");
        Activity activity = open(fromMainMenu("profile"));
        View profile = activity.getFragmentManager().findFragmentByTag("profile_fragment").getView();
        assertEquals("asha@example.com", text(profile, "profile_email_tv").getText().toString());

        editRow(profile, "name", "Asha Rao");
        waitFor("the name saved", () -> text(profile, "profile_name_tv").isShown());
        assertEquals("Asha Rao", text(profile, "profile_name_tv").getText().toString());
        // The server splits the full name, so "Asha Rao" arrives with the last name "Rao".
        assertEquals("Rao", serverProfile(uid).getString("lastname"));
        assertEquals("Asha Rao", MTProfiles.getUidToDisplayName(uid));
        editRow(profile, "city", "Pune");
        // The city is shown with the prefix "From ".
        waitFor("the city saved", () -> text(profile, "profile_city_tv").getText().toString().equals("From Pune"));
        assertEquals("Pune", serverProfile(uid).getString("city"));

        click(profile, "profile_age_dob_gender_edit_ib");
        AlertDialog dob = dialog(activity, "edit_fr_view");
        ((TextView) dob.findViewById(R.id.profile_dob_et)).setText("05/03/1985");
        ((Spinner) dob.findViewById(R.id.profile_gender_spinner)).setSelection(1);
        dob.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the date of birth saved", () -> text(profile, "profile_age_dob_gender_tv").getText().toString().endsWith("05 Mar, 1985"));
        // The server keeps the month name, while the local profile keeps the two-digit month "03".
        assertEquals("March", serverProfile(uid).getString("dobmonth"));
        assertEquals("Female", serverProfile(uid).getString("gender"));
        assertEquals("03", MTProfiles.getProfile(uid).getString("dob_month"));
        // The date dialog stays open after saving, so it is closed here.
        dob.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        editRow(profile, "email", "asha.rao@example.com");
        waitFor("the e-mail saved", () -> shown(activity, "verif_fr_view"));
        AlertDialog verify = dialog(activity, "verif_fr_view");
        verify.findViewById(R.id.verify_email_phone_dialog_resend_button).performClick();
        // The expected toast is the "code sent" text followed by "email".
        String codeSent = activity.getString(R.string.tst_email_phone_code_sent) + "email";
        waitFor("the code sent again", () -> codeSent.equals(ShadowToast.getTextOfLatestToast()));
        // Resending must not open a second verification dialog.
        assertEquals(1, verifyDialogs(activity));
        ((TextView) verify.findViewById(R.id.verify_email_phone_dialog_code_et)).setText(server.lastCodeFor("asha.rao@example.com"));
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one verification request is made, and the dialog then shows its success status.
        waitFor("the e-mail verified", () -> requests("/open/verif") == 1 && verify.findViewById(R.id.mt_dialog_status_text).isShown());
        assertEquals(activity.getString(R.string.verified_successfully), ((TextView) verify.findViewById(R.id.mt_dialog_status_text)).getText().toString());
        assertEquals("asha.rao@example.com", MTProfiles.getProfile(uid).getString("email"));
        assertEquals("asha.rao@example.com", serverProfile(uid).getString("email"));
        verify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(50); // the dialog gone before the next one is awaited

        editRow(profile, "phone", "9876543210");
        waitFor("the phone saved", () -> shown(activity, "verif_fr_view"));
        dialog(activity, "verif_fr_view").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(50);
        // An unverified phone offers the verify link but not the delete link.
        assertTrue(text(profile, "profile_phone_verify_tv").isShown());
        assertEquals(View.GONE, text(profile, "profile_phone_delete_tv").getVisibility());

        editRow(profile, "email", "asha.new@example.com");
        waitFor("a second e-mail saved", () -> shown(activity, "verif_fr_view"));
        dialog(activity, "verif_fr_view").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(50);
        // Deleting the unverified e-mail brings back the verified one and clears uv_email locally
        // and unverified_email on the server.
        click(profile, "profile_email_delete_tv");
        waitFor("the unverified e-mail removed", () -> text(profile, "profile_email_tv").getText().toString().equals("asha.rao@example.com"));
        assertEquals("", MTProfiles.getProfile(uid).getString("uv_email"));
        assertEquals("", serverProfile(uid).getString("unverified_email"));
    }

    static int verifyDialogs(Activity activity) {
        // Counts every verification dialog fragment attached to the activity, shown or not.
        int n = 0;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof VerifyEmailPhoneDialog) n++;
        }
        return n;
    }

    @Test
    public void dependentProfileIsAddedListedAndSwitchedTo() throws Exception {
        String uid = user("ravi@example.com");
        Activity activity = open(fromMainMenu("profile"));
        Spinner list = dropDown(activity);
        // The list has two entries, and picking the second starts the add-profile screen.
        assertEquals(2, list.getCount());
        list.setSelection(1);
        Host.idleFor(50);
        Intent add = next();
        Activity adder = open(add);
        View form = adder.getFragmentManager().findFragmentByTag("add_profile_fragment").getView();
        click(form, "profile_add_bs");
        // An empty name is refused before the date is checked.
        assertEquals(adder.getString(R.string.tst_enter_name), ShadowToast.getTextOfLatestToast());
        text(form, "profile_name_et").setText("Ravi Rao");
        text(form, "profile_dob_et").setText("31/02/2015");
        click(form, "profile_add_bs");
        // 31/02/2015 is not a real date, so it is refused without any "/usr/aprof" request.
        assertEquals(adder.getString(R.string.tst_enter_dob_valid_int_format), ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("/usr/aprof"));
        text(form, "profile_dob_et").setText("05/06/2015");
        click(form, "profile_add_bs");
        // The add screen finishes once the server has accepted the profile.
        waitFor("the profile added", adder::isFinishing);

        Intent result = shadowOf(adder).getResultIntent();
        String added = result.getStringExtra("uid");
        assertEquals("Ravi", serverProfile(added).getString("firstname"));
        assertEquals("June", serverProfile(added).getString("dobmonth"));
        assertEquals("dependent", serverProfile(added).getString("relation"));
        // The result is handed back to the profile screen by hand, as the system would do when the
        // add screen closes.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, result);
        Host.idleFor(100);
        list = dropDown(activity);
        // The new profile adds a third entry and becomes the selected one.
        assertEquals(3, list.getCount());
        assertEquals("Ravi Rao", list.getSelectedItem());
        assertEquals("Ravi Rao", shownName(activity));
        list.setSelection(0);
        Host.idleFor(100);
        // Selecting the first entry switches back to the signed-in user's own profile.
        assertEquals(MTProfiles.getUidToDisplayName(uid), shownName(activity));
    }

    @Test
    public void profileFieldChecksRefuseBadValues() throws Exception {
        user("checks@example.com");
        Activity activity = open(fromMainMenu("profile"));
        View profile = activity.getFragmentManager().findFragmentByTag("profile_fragment").getView();
        // Each row holds the field, the refused value and the name of the toast string expected.
        // "98765" is too short, and "0987654321" has ten digits but starts with 0.
        String[][] refused = {{"name", "Al", "tst_enter_valid_name"}, {"name", "guest user", "tst_guest_name_not_allowed"},
                {"city", "Po", "tst_enter_valid_city"}, {"email", "asha@example", "tst_enter_valid_email"},
                {"phone", "98765", "tst_valid_phone_format"}, {"phone", "0987654321", "tst_valid_phone_format"}};
        for (String[] bad : refused) {
            editRow(profile, bad[0], bad[1]);
            String toast = activity.getString(activity.getResources().getIdentifier(bad[2], "string", activity.getPackageName()));
            assertEquals(bad[1], toast, ShadowToast.getTextOfLatestToast());
            // After a refusal, the row stays in edit mode.
            assertTrue(bad[1], view(profile, "profile_" + bad[0] + "_et").isShown());
        }
        click(profile, "profile_age_dob_gender_edit_ib");
        AlertDialog dob = dialog(activity, "edit_fr_view");
        ((TextView) dob.findViewById(R.id.profile_dob_et)).setText("30/02/1985");
        dob.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.tst_enter_date_valid_int_format), ShadowToast.getTextOfLatestToast());
        assertTrue(dob.isShowing());
        Host.idleFor(100);
        assertEquals(0, requests("/usr/uprof"));
    }

    @Test
    public void signInGateSendsSignedOutUsersToTheSplashAndReopensTheScreenAfter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // While signed out, each gated screen starts the splash screen and finishes itself.
        Activity profile = open(MTGcm.getActivityIntentFreshOpen(app, "profile").putExtra("action_command", "highlight_sp_email"));
        assertEquals("SplashScreenActivity", screen(next()));
        assertTrue(profile.isFinishing());
        Activity adder = open(new Intent(app, AddProfileActivity.class));
        assertEquals("SplashScreenActivity", screen(next()));
        assertTrue(adder.isFinishing());

        user("gate@example.com");
        // The saved open-on-login values make the splash screen reopen the profile with the same
        // command.
        MTSettings.saveActivityOpenOnLoginParams("profile", "highlight_sp_email", "");
        Host.start(new Intent(app, SplashScreenActivity.class), true);
        Intent reopened = next();
        assertEquals("ProfileActivity", screen(reopened));
        assertEquals("highlight_sp_email", reopened.getStringExtra("action_command"));
    }

    @Test
    public void timedPromptIsShownOnAFrameScreenAndOpensItsTarget() throws Exception {
        user("prompt@example.com");
        Activity activity = open(fromMainMenu("about"));
        // Running the jobs makes the constants fetch happen exactly once.
        Host.runJobs();
        assertEquals(1, requests("/gconst/ftlconst"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The prompt alarm must be set about 120000 ms from now, within 10 s. A trigger at
        // now+121500 differs by 1500 and passes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 120000) < 10000);

        // The alarm's pending intent is fired directly instead of waiting two minutes.
        alarm.operation.send();
        waitFor("the prompt shown", () -> shown(activity, "add_action_based_prompt_frag"));
        AlertDialog prompt = dialog(activity, "add_action_based_prompt_frag");
        assertEquals(activity.getString(R.string.prompt_sp_email_available), ((TextView) prompt.findViewById(R.id.info_dialog_info_text)).getText().toString());
        assertEquals("Records by e-mail", ((TextView) prompt.findViewById(R.id.dialog_header_text)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(50);
        Intent target = next();
        assertEquals("ProfileActivity", screen(target));
        assertEquals("highlight_sp_email", target.getStringExtra("action_command"));
    }

    @Test
    public void promptsShowMoreShowsTheProfilesRecordsEmail() throws Exception {
        String uid = user("mailer@example.com");
        // Opening with the highlight command expands the records e-mail part of the profile.
        Activity activity = open(MTGcm.getActivityIntentFreshOpen(RuntimeEnvironment.getApplication(), "profile").putExtra("action_command", "highlight_sp_email"));
        View profile = activity.getFragmentManager().findFragmentByTag("profile_fragment").getView();
        assertTrue(view(profile, "sp_email_desc_container").isShown());
        // The title shows the profile's sp_pvt_email as the server holds it.
        assertEquals(serverProfile(uid).getString("sp_pvt_email"), text(profile, "sp_email_title_tv").getText().toString());
        ArrayList<View> detail = new ArrayList<>();
        profile.findViewsWithText(detail, activity.getString(R.string.lay_sp_email_detail), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(detail.get(0).isShown());
    }

    @Test
    public void locationIsCapturedOnAFrameScreenAndSent() throws Exception {
        user("loc@example.com");
        Application app = RuntimeEnvironment.getApplication();
        // Without location permission, the frame screen creates no location model.
        assertNull(((MTNavDrawerActivity) open(fromMainMenu("about"))).locationModel);

        // Both permissions are granted and GPS is enabled before the screen is opened again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MTNavDrawerActivity activity = (MTNavDrawerActivity) open(fromMainMenu("about"));
        assertNotNull(activity.locationModel);
        // No Play services here to answer the settings check: the answer comes as from the system's location dialog.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        waitFor("the location sent", () -> requests("/open/myloc") == 1);
        // The latitude is sent under the field name "lattitude" as the string "18.52".
        assertEquals("18.52", lastRequest("/open/myloc").get("lattitude"));
        assertEquals(73.85, MTSettings.getUserLocation().getDouble("longitude"), 0.001);
        // Once the upload succeeded, no location save action is left in the queue.
        assertEquals(0, MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("save_user_location_action").size());
        // Ends the location model's waiting thread so that it does not outlive this test.
        endProviderTimeouts();
    }

    /** The location model waits 60 s for a better fix on a thread of its own; that time is let pass now. */
    static void endProviderTimeouts() throws InterruptedException {
        // Interrupts every thread that has a frame in LocationModel or one of its nested classes,
        // and waits up to 5 s for it to end. It stops scanning a thread's frames at the first
        // match.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith(LocationModel.class.getName())) {
                    t.getKey().interrupt();
                    t.getKey().join(5000);
                    break;
                }
            }
        }
    }
}
