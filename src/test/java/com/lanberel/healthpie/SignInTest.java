package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanberel.healthpie.loginRegistration.ConsentB2BRecordsActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** First run and sign-in from the launcher against the stand-in server, each job through the real screens. */
public class SignInTest extends ServerTest {

    static ActivityController<? extends Activity> controller;

    /** Starts the launcher as a user would (permissions granted, its background work run); returns the screen it asks for. */
    static Intent launch() throws Exception {
        Host.start(StartTest.launcherIntent(), true);
        return next();
    }

    static Intent next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next;
    }

    static String name(Intent intent) {
        return intent.getComponent().getClassName().replaceFirst(".*\\.", "");
    }

    static Activity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Host.idleFor(50);
        return controller.get();
    }

    /** The login screen of a first run, the language already chosen. */
    static Activity loginScreen() throws Exception {
        MTSettings.saveAppPreferredLanguage("eng");
        return open(launch());
    }

    /** Runs the app's background work and looper until the view is shown. */
    static <T extends View> T await(Activity activity, int id) throws Exception {
        for (int i = 0; i < 100; i++) {
            Host.runJobs();
            Host.idleFor(50);
            View view = activity.findViewById(id);
            if (view != null && view.isShown()) return (T) view;
        }
        fail("not shown: " + activity.getResources().getResourceEntryName(id));
        return null;
    }

    /** Runs the app's background work and looper until it asks for a next screen. */
    static Intent awaitNext() throws Exception {
        for (int i = 0; i < 100; i++) {
            Host.runJobs();
            Host.idleFor(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
        }
        fail("no screen was started");
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.getResources().getResourceEntryName(id) + " not shown", activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
    }

    static AlertDialog dialog(Activity activity, String tag) throws Exception {
        Host.idleFor(50);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    static String text(View root) {
        StringBuilder all = new StringBuilder();
        if (root instanceof TextView) all.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(text(((ViewGroup) root).getChildAt(i)));
        }
        return all.toString();
    }

    static int requests(String path) {
        return server.requests(path).size();
    }

    static Map<String, String> last(String path) {
        List<Map<String, String>> all = server.requests(path);
        return all.get(all.size() - 1);
    }

    /** An account made and verified on the server as another device would. */
    static String account(String key, String owner, String password) throws Exception {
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

    @Test
    public void splashFetchesTheOpenTidAndSendsThePushToken() throws Exception {
        int opens = requests("/open/open");
        assertEquals("AppLanguageSelectionActivity", name(launch()));
        assertEquals(opens + 1, requests("/open/open"));
        assertTrue(MTSettings.isOpenTidIsOver());
        String tid = MTSettings.getTid();
        assertEquals(tid, last("/gcm/tinit").get("tid"));
        assertEquals(MTSettings.getGCMToken(), server.tokenOf(tid));
        assertTrue(MTSettings.isGCMTokenSentToServer());
    }

    @Test
    public void firstRunLanguageChoiceIsSavedAndTheLocaleFollows() throws Exception {
        Activity languages = open(launch());
        AlertDialog dialog = dialog(languages, "select_app_lang_dlg");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((ListView) dialog.findViewById(R.id.app_lang_select_listview)).performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("hin", MTSettings.getSavedAppPreferredLanguage());
        assertEquals("hin", MTSettings.getSavedInfoPreferredLanguage());
        assertTrue(languages.isFinishing());
        Activity login = open(next());
        assertEquals("LoginRegistrationActivity", login.getClass().getSimpleName());
        assertEquals("hi", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void overviewSlidesShowOnceBeforeLoginAndAfterLoginIfNotSeen() throws Exception {
        Activity login = loginScreen();
        ViewPager slides = login.findViewById(R.id.view_pager);
        assertTrue(slides.isShown());
        assertEquals(3, slides.getAdapter().getCount());
        click(login, R.id.help_overlay_forward);
        assertEquals(1, slides.getCurrentItem());
        click(login, R.id.help_overlay_close);
        assertNull(login.findViewById(R.id.view_pager));
        assertTrue(MTSettings.isAppOverViewShown());
        assertNull(open(new Intent(login, login.getClass())).findViewById(R.id.view_pager));

        signedInUser("slides@example.com");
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
    public void newUserRegistersByEmailAndIsAskedForTheCode() throws Exception {
        int logins = requests("/usr/login");
        Activity login = registerByEmail("nila@example.com");
        assertEquals(logins + 1, requests("/usr/login"));
        Map<String, String> sent = last("/usr/login");
        assertEquals("nila@example.com", sent.get("email"));
        assertEquals(MTSettings.getTid(), sent.get("tid"));
        assertEquals("US", sent.get("country_code"));
        assertEquals("United States", sent.get("country_name"));
        assertEquals("nila@example.com", ((TextView) login.findViewById(R.id.login_content_email_verif_textview)).getText().toString());
        assertEquals("nila@example.com", MTSettings.getMasterEmail());
        assertFalse(MTSettings.isMasterEmailVerified());
        assertFalse(MTSettings.isUserAlreadyRegisteredOnThisPhone());
    }
}
