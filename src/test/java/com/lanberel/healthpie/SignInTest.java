/*
 * Drives first run and sign-in end to end through Robolectric. Each test launches the splash with
 * launch() and opens the screen it asked for with open(). It then works views by id with type,
 * click and await, and checks the saved settings, the app's singletons and the requests the server
 * logged. Server-side state such as accounts, codes and settings is seeded through post, account
 * or signedInUser before the app starts. The static controller always holds the activity opened
 * last, so a test can pause, stop or resume it around background jobs. Request counts are read
 * before an action and compared after it, so earlier entries in the log never affect a check.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanberel.healthpie.loginRegistration.ConsentB2BRecordsActivity;
import com.lanberel.healthpie.loginRegistration.InitializeActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.DbPreferencesDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTKeyValuePreferences;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.VitalChartsMetaDbProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.lanberel.healthpie.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run and sign-in from the launcher against the stand-in server, each job through the real screens. */
public class SignInTest extends ServerTest {

    /**
     * Replaced by every open() call. Tests that build an activity by hand, like the set-up test,
     * keep their own controller instead.
     */
    static ActivityController<? extends Activity> controller;

    /** Starts the launcher as a user would (permissions granted, its background work run); returns the screen it asks for. */
    static Intent launch() throws Exception {
        Host.start(StartTest.launcherIntent(), true);
        return next();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow application's queue, so successive
     * calls walk the started screens in order. A second call for the same start fails the
     * assertion.
     */
    static Intent next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next;
    }

    static String name(Intent intent) {
        // The greedy pattern runs to the last dot, so a class name such as
        // com.lanberel.healthpie.loginRegistration.InitializeActivity becomes InitializeActivity.
        return intent.getComponent().getClassName().replaceFirst(".*\\.", "");
    }

    static Activity open(Intent intent) throws Exception {
        // Builds the activity class named by the intent, passing the same intent so its extras
        // reach the screen. setup() takes it through create, start, resume and visible, then Host
        // idles before the activity is returned.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Host.idleFor(50);
        return controller.get();
    }

    /** The login screen of a first run, the language already chosen. */
    static Activity loginScreen() throws Exception {
        // Without a saved language, launch leads to AppLanguageSelectionActivity instead of the
        // login form, as the splash test shows.
        MTSettings.saveAppPreferredLanguage("eng");
        return open(launch());
    }

    static <T extends View> T await(Activity activity, int id) throws Exception {
        // isShown needs the view and every ancestor to be visible, so a view that is in the layout
        // but still hidden keeps the wait going. The view's resource entry name labels the wait.
        waitFor(activity.getResources().getResourceEntryName(id), () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    static Intent awaitNext() throws Exception {
        // Peeking leaves the intent queued, so next() can then take it and return it.
        waitFor("a next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick fires the listener even on a hidden view, so visibility is asserted first
        // to keep a test from pressing something a user could not reach.
        assertTrue(activity.getResources().getResourceEntryName(id) + " not shown", activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
    }

    /**
     * Idles first, so a dialog fragment shown through a transaction is attached before the lookup.
     * The lookup goes through the framework android.app fragment manager and fails with the tag as
     * its message when nothing has that tag.
     */
    static AlertDialog dialog(Activity activity, String tag) throws Exception {
        Host.idleFor(50);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Walks depth first and appends each TextView's text with a newline; buttons and edit fields
     * are TextViews, so their text is included too. Callers only use the result with contains, so
     * order and separators matter little.
     */
    static String text(View root) {
        StringBuilder all = new StringBuilder();
        if (root instanceof TextView) all.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(text(((ViewGroup) root).getChildAt(i)));
        }
        return all.toString();
    }

    /** The main menu's tile of an area. */
    static View tile(View root, String key) {
        // Matches the tag stored under the R.id.activity_name key. The root is checked before its
        // children, and the first depth-first match wins. A null return makes the caller's
        // performClick throw.
        if (key.equals(root.getTag(R.id.activity_name))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tile(((ViewGroup) root).getChildAt(i), key);
            if (found != null) return found;
        }
        return null;
    }

    static int requests(String path) {
        return server.requests(path).size();
    }

    /**
     * With no request logged for the path, all.size() - 1 is -1 and get throws
     * IndexOutOfBoundsException. Callers only use it after an action that sends that request.
     */
    static Map<String, String> last(String path) {
        List<Map<String, String>> all = server.requests(path);
        return all.get(all.size() - 1);
    }

    /** An account made and verified on the server as another device would. */
    static String account(String key, String owner, String password) throws Exception {
        // key names the owner field, "email" or "mobile". The code the server recorded for the
        // owner is then posted to /open/verif, so the account is verified before the app sees it.
        // The uuid comes from the login reply, not the verification.
        String reply = post("/usr/login", key, owner, "password", password, "country_code", "IN", "country_name", "India");
        post("/open/verif", "owner", owner, "code", server.lastCodeFor(owner));
        return field(reply, "uuid");
    }

    static Activity registerByEmail(String email) throws Exception {
        Activity login = loginScreen();
        type(login, R.id.login_content_email_edittext, email);
        click(login, R.id.login_content_login_button);
        await(login, R.id.login_email_verif_code_edittext);
        return login;
    }

    /** On a phone with an Indian SIM the login form offers the mobile login; the number is sent and the code screen awaited. */
    static Activity loginByMobile(String number) throws Exception {
        // The telephony feature and a SIM country of "in" must both be set before the login screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        Activity login = loginScreen();
        // The old-user link switches the form to mobile entry; the idle lets that switch settle
        // before the number field is filled.
        click(login, R.id.login_content_old_user);
        Host.idleFor(50);
        type(login, R.id.login_mobile_content_phone_number_edittext, number);
        click(login, R.id.login_mobile_content_login_button);
        await(login, R.id.login_awaiting_sms_code);
        return login;
    }

    static void awaitToast(int text) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // Only the latest toast is compared, so an earlier toast with the same text is replaced
        // before the match counts.
        waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String wrong(String code) {
        // Keeps the first five characters and sets the sixth to '1' if it was '0', else to '0', so
        // the result always differs. For example, 123450 becomes 123451 and 123456 becomes 123450.
        // Codes shorter than six characters throw, and characters after the sixth are dropped.
        return code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0');
    }

    static void offline(boolean off) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network reads as no connection. Otherwise the network is reported as a
        // connected, available Wi-Fi network with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void splashFetchesTheOpenTidAndSendsThePushToken() throws Exception {
        // Counted before launch so exactly one /open/open call by the splash can be checked.
        int opens = requests("/open/open");
        assertEquals("AppLanguageSelectionActivity", name(launch()));
        assertEquals(opens + 1, requests("/open/open"));
        assertTrue(MTSettings.isOpenTidIsOver());
        String tid = MTSettings.getTid();
        // The push token is registered under the tid from /open/open before any user exists.
        assertEquals(tid, last("/gcm/tinit").get("tid"));
        assertEquals(MTSettings.getGCMToken(), server.tokenOf(tid));
        assertTrue(MTSettings.isGCMTokenSentToServer());
    }

    @Test
    public void firstRunLanguageChoiceIsSavedAndTheLoginFormAndMainMenuFollowIt() throws Exception {
        Activity languages = open(launch());
        AlertDialog dialog = dialog(languages, "select_app_lang_dlg");
        // The confirm button stays disabled until a language is picked.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((ListView) dialog.findViewById(R.id.app_lang_select_listview)).performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("hin", MTSettings.getSavedAppPreferredLanguage());
        assertEquals("hin", MTSettings.getSavedInfoPreferredLanguage());
        assertTrue(languages.isFinishing());
        Activity login = open(next());
        assertEquals("LoginRegistrationActivity", login.getClass().getSimpleName());
        // The login screen's resources follow the saved choice, so its locale is Hindi and its
        // strings come from the Hindi resources.
        assertEquals("hi", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("लॉग इन करें", ((TextView) login.findViewById(R.id.login_content_login_button)).getText().toString());
        assertEquals("साइन इन करने या अपना खाता बनाने के लिए अपना ई-मेल पता डालें।", ((TextView) login.findViewById(R.id.login_content_description_text)).getText().toString());
        signedInUser("hindi@example.com");
        MTSettings.saveAppPreferredLanguage("hin");
        // After sign-in, the launcher opens the main menu, and its text is checked for a Hindi
        // tile label.
        assertTrue(text(open(launch()).getWindow().getDecorView()).contains("मेडिकल रिकॉर्ड"));
    }

    @Test
    public void overviewSlidesShowOnceBeforeLoginAndAfterLoginIfNotSeen() throws Exception {
        Activity login = loginScreen();
        ViewPager slides = login.findViewById(R.id.view_pager);
        assertTrue(slides.isShown());
        // Three slides show on the first login screen, and forward moves from item 0 to item 1.
        assertEquals(3, slides.getAdapter().getCount());
        click(login, R.id.help_overlay_forward);
        assertEquals(1, slides.getCurrentItem());
        click(login, R.id.help_overlay_close);
        assertNull(login.findViewById(R.id.view_pager));
        assertTrue(MTSettings.isAppOverViewShown());
        // A fresh login screen opened after the slides were closed shows no pager.
        assertNull(open(new Intent(login, login.getClass())).findViewById(R.id.view_pager));

        signedInUser("slides@example.com");
        // After sign-in, clearing the flag makes the launcher route through OverviewSlidesActivity
        // before the main menu.
        MTSettings.unsetAppOverviewShown();
        Intent after = launch();
        assertEquals("OverviewSlidesActivity", name(after));
        Activity overview = open(after);
        assertTrue(overview.findViewById(R.id.view_pager).isShown());
        overview.onBackPressed();
        assertEquals("OnLoginMainActivity", name(next()));
        assertTrue(MTSettings.isAppOverViewShown());
    }

    @Test
    public void newUserRegistersByEmailAndAnExistingUserLogsInWithTheEmailedCode() throws Exception {
        int logins = requests("/usr/login");
        Activity login = registerByEmail("nila@example.com");
        assertEquals(logins + 1, requests("/usr/login"));
        Map<String, String> sent = last("/usr/login");
        assertEquals("nila@example.com", sent.get("email"));
        assertEquals(MTSettings.getTid(), sent.get("tid"));
        // No SIM country is set in this test, and the login request carries US and United States.
        assertEquals("US", sent.get("country_code"));
        assertEquals("United States", sent.get("country_name"));
        assertEquals("nila@example.com", ((TextView) login.findViewById(R.id.login_content_email_verif_textview)).getText().toString());
        // The email is saved as the master email before its code is verified.
        assertEquals("nila@example.com", MTSettings.getMasterEmail());
        assertFalse(MTSettings.isMasterEmailVerified());
        assertFalse(MTSettings.isUserAlreadyRegisteredOnThisPhone());

        String uuid = account("email", "joel@example.com", "");
        // The first login screen is put away before a fresh one opens, so the new login starts
        // from an empty form.
        controller.pause().stop();
        login = open(new Intent(login, login.getClass()));
        type(login, R.id.login_content_email_edittext, "joel@example.com");
        click(login, R.id.login_content_login_button);
        await(login, R.id.login_email_verif_code_edittext);
        type(login, R.id.login_email_verif_code_edittext, server.lastCodeFor("joel@example.com"));
        click(login, R.id.login_email_verif_code_button);
        assertEquals("InitializeActivity", name(awaitNext()));
        // For an existing account, the emailed code goes back through /usr/login as otp rather
        // than through /open/verif.
        assertEquals(server.lastCodeFor("joel@example.com"), last("/usr/login").get("otp"));
        assertEquals(uuid, MTAppLiveSingleton.getMTUsername());
    }

    @Test
    public void existingUserLogsInByMobileWithTheSmsCode() throws Exception {
        String uuid = account("mobile", "9876543210", "");
        Activity login = loginByMobile("98765-43210");
        // The number is sent to the server as digits only, without the dash that was typed.
        assertEquals("9876543210", last("/usr/login").get("mobile"));
        String code = server.lastCodeFor("9876543210");
        type(login, R.id.login_awaiting_sms_code, code);
        click(login, R.id.login_awaiting_verify_num_button);
        assertEquals("InitializeActivity", name(awaitNext()));
        assertEquals(code, last("/usr/login").get("otp"));
        assertEquals(uuid, MTAppLiveSingleton.getMTUsername());
        assertTrue(MTSettings.isUserAlreadyRegisteredOnThisPhone());
    }

    @Test
    public void legacyCredentialsSignOnWithoutTheForm() throws Exception {
        String uuid = account("mobile", "9812345678", "old-secret");
        // Values stored under the keys login and passwd make the login screen sign on by itself,
        // with no form input.
        MTKeyValuePreferences.mTSaveSharedPreferenceString(RuntimeEnvironment.getApplication(), "login", "9812345678");
        MTKeyValuePreferences.mTSaveSharedPreferenceString(RuntimeEnvironment.getApplication(), "passwd", "old-secret");
        loginScreen();
        assertEquals("InitializeActivity", name(awaitNext()));
        Map<String, String> sent = last("/usr/login");
        assertEquals("9812345678", sent.get("mobile"));
        assertEquals("old-secret", sent.get("password"));
        assertEquals("India", sent.get("country_name"));
        assertEquals(uuid, MTAppLiveSingleton.getMTUsername());
    }

    @Test
    public void whyEmailOrPhoneHelpOpensOverTheFormAndBackClosesIt() throws Exception {
        // Marking the overview as shown keeps the first-run slides away, so the pager seen after
        // the click is the help page.
        MTSettings.setAppOverviewShown();
        Activity login = loginScreen();
        click(login, R.id.login_content_why_phone_email_tv);
        Host.idleFor(50);
        assertTrue(login.findViewById(R.id.view_pager).isShown());
        assertTrue(text(login.getWindow().getDecorView()).contains(login.getString(R.string.lay_help_why_email_phone_title)));
        login.onBackPressed();
        assertNull(login.findViewById(R.id.view_pager));
        // Back closes only the help page; the login screen stays open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void termsLinkOpensTheTermsPage() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.login_content_tnc_tv);
        Intent terms = next();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.company.example/about/terms.php", terms.getDataString());
    }

    @Test
    public void emailCodeIsVerifiedAndAWrongCodeRefused() throws Exception {
        Activity login = registerByEmail("ravi@example.com");
        // The code is typed after a pause and resume, so the verification field must still be
        // shown once the screen comes back.
        controller.pause().resume();
        String code = server.lastCodeFor("ravi@example.com");
        type(login, R.id.login_email_verif_code_edittext, wrong(code));
        click(login, R.id.login_email_verif_code_button);
        awaitToast(R.string.tst_email_verif_fail);
        assertFalse(MTSettings.isUserAlreadyRegisteredOnThisPhone());
        // A refused code leaves no dialog showing, only the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The right code is typed with a dash after three characters, while the code stored from
        // /open/verif must be the plain one.
        type(login, R.id.login_email_verif_code_edittext, code.substring(0, 3) + "-" + code.substring(3));
        click(login, R.id.login_email_verif_code_button);
        controller.pause();
        // Jobs run while the screen is paused, so verification ends with the screen away. After
        // resume, the next screen must start once and only once.
        Host.runJobs(); // verified while the screen is away
        controller.resume();
        assertEquals("InitializeActivity", name(awaitNext()));
        assertNull("started once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(code, last("/open/verif").get("code"));
        assertTrue(MTSettings.isUserAlreadyRegisteredOnThisPhone());
        assertTrue(MTSettings.isMasterEmailVerified());
        // Verifying the email does not set the records consent.
        assertFalse(MTSettings.isB2BRecordsConsentAgree());
    }

    @Test
    public void newMobileUserVerifiesTheSmsCodeAndAWrongCodeIsRefused() throws Exception {
        Activity login = loginByMobile("9900112233");
        String code = server.lastCodeFor("9900112233");
        // On the awaiting-SMS screen, the add-code button opens the manual entry used below.
        click(login, R.id.login_awaiting_add_code_button);
        type(login, R.id.login_awaiting_sms_code_edittext, wrong(code));
        click(login, R.id.login_awaiting_sms_save_code_button);
        awaitToast(R.string.tst_email_verif_fail);
        assertFalse(MTSettings.isUserAlreadyRegisteredOnThisPhone());

        type(login, R.id.login_awaiting_sms_code_edittext, code);
        click(login, R.id.login_awaiting_sms_save_code_button);
        controller.pause();
        Host.runJobs();
        controller.resume();
        assertEquals("InitializeActivity", name(awaitNext()));
        assertEquals("9900112233", last("/open/verif").get("owner"));
        assertTrue(MTSettings.isUserAlreadyRegisteredOnThisPhone());
        assertTrue(MTSettings.isMasterPhoneVerified());
    }

    @Test
    public void refusedLoginAndAnEmptyOrMalformedEmailShowTheirDialogs() throws Exception {
        account("email", "meera@example.com", "pass1234");
        Activity login = loginScreen();
        int logins = requests("/usr/login");
        // An empty address and one without a dot in its domain both get the same dialog, and
        // neither reaches the server.
        for (String bad : new String[]{"", "meera@example"}) {
            type(login, R.id.login_content_email_edittext, bad);
            click(login, R.id.login_content_login_button);
            AlertDialog form = dialog(login, "infolog_fr");
            assertTrue(text(form.getWindow().getDecorView()).contains("Enter a valid email address."));
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idleFor(50);
        }
        assertEquals(logins, requests("/usr/login"));

        type(login, R.id.login_content_email_edittext, "meera@example.com");
        // A long click on the description reveals the show-password button used on the next line.
        login.findViewById(R.id.login_content_description_text).performLongClick();
        click(login, R.id.login_content_show_password_input_button);
        type(login, R.id.login_content_password_edittext, "wrong-pass");
        click(login, R.id.login_content_login_button);
        // The refusal arrives after the server replies, so the dialog is polled for rather than
        // read at once.
        waitFor("the login-failed dialog", () -> login.getFragmentManager().findFragmentByTag("login_failed_dialog") != null);
        AlertDialog failed = dialog(login, "login_failed_dialog");
        assertTrue(text(failed.getWindow().getDecorView()).contains(login.getString(R.string.login_failed)));
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(50);
        // A refused password does not mark the user as registered on the phone.
        assertFalse(MTSettings.isUserAlreadyRegisteredOnThisPhone());
        type(login, R.id.login_content_password_edittext, "pass1234");
        click(login, R.id.login_content_login_button);
        assertEquals("InitializeActivity", name(awaitNext()));
        assertTrue(MTSettings.isUserAlreadyRegisteredOnThisPhone());
    }

    @Test
    public void setUpAfterLoginDownloadsProfilesSettingsChartsAndMedicineNamesAndSendsTheToken() throws Exception {
        String reply = post("/usr/login", "email", "tara@example.com", "country_code", "IN", "country_name", "India");
        post("/open/verif", "owner", "tara@example.com", "code", server.lastCodeFor("tara@example.com"));
        String uuid = field(reply, "uuid");
        // A breakfast time stored on the server before this phone signs in; the app must read it
        // back as 08:00.
        post("/usr/usett", "uuid", uuid, "cookie", field(reply, "cookie"), "uid", uuid, "bftiming", "0800"); // set on the old phone
        MTSettings.saveAppPreferredLanguage("eng");
        // Saving credentials directly makes the launcher go straight to set-up and skip the form.
        MTSettings.saveCredentials(uuid, field(reply, "cookie"), false, field(reply, "tid"));
        Intent init = launch();
        assertEquals("InitializeActivity", name(init));
        int profiles = requests("/usr/gprof");
        // InitializeActivity runs with its background work. When that is done, it moves on to the
        // consent screen, since consent was never given.
        Host.start(init, true);
        assertEquals("ConsentB2BRecordsActivity", name(next()));
        assertEquals(profiles + 1, requests("/usr/gprof"));
        assertEquals(uuid, MTProfiles.getMasterProfileUid());
        assertTrue(VitalChartsMetaDbProxy.getAllVitalChartMetaCount() > 0);
        assertTrue(MTSettings.isMeddbNameListFullyDownloaded("med"));
        // Settings are fetched for the master profile's uid, and the push token is registered
        // again, now under the uuid.
        assertEquals(uuid, last("/usr/gsett").get("uid"));
        assertEquals("08:00", MTSettings.getBreakFastTime());
        assertEquals(uuid, last("/gcm/tinit").get("uuid"));
        assertEquals(MTSettings.getGCMToken(), server.tokenOf(uuid));
    }

    @Test
    public void setUpLeftWhileDownloadingMovesOnWhenBack() throws Exception {
        String reply = post("/usr/login", "email", "nia@example.com", "country_code", "IN", "country_name", "India");
        post("/open/verif", "owner", "nia@example.com", "code", server.lastCodeFor("nia@example.com"));
        MTSettings.saveAppPreferredLanguage("eng");
        MTSettings.saveCredentials(field(reply, "uuid"), field(reply, "cookie"), false, field(reply, "tid"));
        // Paused right after setup, so the downloads finish while set-up is away. The second
        // runJobs after resume handles work queued by the resume.
        ActivityController<InitializeActivity> setUp = Robolectric.buildActivity(InitializeActivity.class, launch()).setup().pause();
        Host.runJobs(); // the downloads end while the screen is away
        setUp.resume();
        Host.runJobs();
        assertEquals("ConsentB2BRecordsActivity", name(awaitNext()));
    }

    @Test
    public void recordsConsentIsSentAndOpensTheRecords() throws Exception {
        String uuid = signedInUser("uma@example.com");
        MTSettings.setB2BRecordsConsentAgree(false);
        Intent consent = launch();
        assertEquals("ConsentB2BRecordsActivity", name(consent));
        Activity activity = open(consent);
        // Disagreeing only shows a dialog; nothing is sent to the server.
        click(activity, R.id.consent_records_disagree);
        assertNotNull(dialog(activity, "consent_dialog"));
        assertFalse(server.consentOf(uuid));
        click(activity, R.id.consent_records_agree);
        assertEquals("RecordsBwrActivity", name(awaitNext()));
        assertTrue(server.consentOf(uuid));
        assertTrue(MTSettings.isB2BRecordsConsentAgree());
        // Besides the server and setting, a database preference records that consent was just
        // given.
        assertTrue(DbPreferencesDbProxy.getDbPreferenceBoolean(ConsentB2BRecordsActivity.CONSENT_JUST_AGREED));
    }

    @Test
    public void mainMenuNeedsSignInAndItsTilesOpenEachArea() throws Exception {
        // Opening the main menu without a signed-in user sends it back to the splash.
        open(OnLoginMainActivity.getThisActivityIntent(RuntimeEnvironment.getApplication()));
        assertEquals("SplashScreenActivity", name(next()));
        signedInUser("veda@example.com");
        Activity menu = open(launch());
        assertEquals("OnLoginMainActivity", menu.getClass().getSimpleName());
        String[][] tiles = {{"records", "RecordsBwrActivity"}, {"scheduler", "SchedulerActivity"}, {"health_info", "HealthInfoActivity"},
                {"vital_charts", "VitalsChartsActivity"}, {"vacc_charts", "VaccChartActivity"}, {"profile", "ProfileActivity"}, {"about", "AboutActivity"}};
        for (String[] t : tiles) {
            tile(menu.getWindow().getDecorView(), t[0]).performClick();
            // The tile key is the failure message, so a wrong target names the tile.
            assertEquals(t[0], t[1], name(next()));
        }
        tile(menu.getWindow().getDecorView(), "share").performClick();
        // The share tile opens a system chooser and no app screen.
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        tile(menu.getWindow().getDecorView(), "rate_us").performClick();
        // The rate tile opens the store page for the app's package.
        assertEquals("market://details?id=com.lanberel.healthpie", next().getDataString());
    }

    @Test
    public void withoutNetworkLoginAsksToConnectAndSignOnOffersARetry() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.login_content_email_edittext, "kiran@example.com");
        int logins = requests("/usr/login");
        offline(true);
        // While offline, the click shows the no-internet dialog and sends no request.
        click(login, R.id.login_content_login_button);
        AlertDialog noNet = dialog(login, "login_no_internet_fr");
        assertTrue(text(noNet.getWindow().getDecorView()).contains(login.getString(R.string.login_content_dialog_no_internet)));
        noNet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        offline(false);
        // This click is made while online, so it gets past the connection check. Going offline and
        // pointing the base URL elsewhere afterwards makes the request itself fail, which shows
        // the retry view instead of the dialog.
        click(login, R.id.login_content_login_button);
        offline(true);
        MTAppLiveSingleton.MT_BASE_URL = "http://127.0.0.1:9/pie/hpapp1"; // the connection is gone: nothing answers
        TextView error = await(login, R.id.mt_error_tv);
        assertEquals(login.getString(R.string.no_internet_retry_string), error.getText().toString());
        // The failed attempt never reached the server, so the count is unchanged.
        assertEquals(logins, requests("/usr/login"));

        offline(false);
        // MT_BASE_URL is static, so it is restored before the retry. Leaving it pointed away would
        // also break every later request.
        MTAppLiveSingleton.MT_BASE_URL = server.baseUrl();
        click(login, R.id.mt_error_retry_button);
        await(login, R.id.login_email_verif_code_edittext);
        // Retry sends exactly one login request and reaches the code screen.
        assertEquals(logins + 1, requests("/usr/login"));
    }
}
