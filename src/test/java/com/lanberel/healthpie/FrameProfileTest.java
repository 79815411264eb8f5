package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.VitalChartsMetaDownloadIS;
import com.lanberel.healthpie.profile.VerifyEmailPhoneDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The common frame of the feature screens, the profile screens and the timed prompt, from the main menu against the stand-in server. */
public class FrameProfileTest extends ServerTest {

    /** A signed-in user as after the start: profiles and the vital chart catalogue downloaded. */
    static String user(String email) throws Exception {
        String uuid = signedInUser(email);
        VitalChartsMetaDownloadIS.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        Host.runJobs();
        return uuid;
    }

    static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Host.idleFor(50);
        return activity;
    }

    static Intent next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next;
    }

    static String screen(Intent intent) {
        return intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    static View find(View root, Object tag) {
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
        find(menu.getWindow().getDecorView(), tile).performClick();
        return next();
    }

    /** Runs the app's background work and its looper until the condition holds. */
    static void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200; i++) {
            Host.runJobs();
            Host.idleFor(50);
            if (done.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    static int requests(String path) {
        return server.requests(path).size();
    }

    static String cookie() {
        return MTAppLiveSingleton.getMTUserPassword();
    }

    /** A profile as the server holds it, fetched as another device would. */
    static JSONObject serverProfile(String uid) throws Exception {
        return new JSONObject(post("/usr/gprof", "uuid", MTAppLiveSingleton.getMTUsername(), "cookie", cookie())).getJSONObject("rsp").getJSONObject(uid);
    }

    static TextView text(View root, String idName) {
        return root.findViewById(root.getResources().getIdentifier(idName, "id", "com.lanberel.healthpie"));
    }

    static void click(View root, String idName) {
        View view = text(root, idName);
        assertNotNull(idName, view);
        assertTrue(idName + " not shown", view.isShown());
        view.performClick();
    }

    /** Edits one row of the profile inline: the edit button, the text, the save button. */
    static void editRow(View profile, String row, String value) {
        click(profile, "profile_" + row + "_edit_ib");
        text(profile, "profile_" + row + "_et").setText(value);
        click(profile, "profile_" + row + "_save_ib");
    }

    static AlertDialog dialog(Activity activity, String tag) throws Exception {
        Host.idleFor(50);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    static boolean shown(Activity activity, String dialogTag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(dialogTag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    static void swipe(Activity activity, float fromX, float toX) {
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
        String[][] tabs = {{"tab_records", "RecordsBwrActivity"}, {"tab_healthinfo", "HealthInfoActivity"}, {"tab_vitals", "VitalsChartsActivity"},
                {"tab_vaccination", "VaccChartActivity"}, {"tab_reminders", "SchedulerActivity"}, {"tab_settings", "ProfileActivity"}, {"tab_aboutus", "AboutActivity"}};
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
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(profile.getString(R.string.share_whatsapp), share.getStringExtra(Intent.EXTRA_TEXT));

        Activity scheduler = open(fromMainMenu("scheduler"));
        swipe(scheduler, 600, 100);
        assertEquals("VitalsChartsActivity", screen(next()));
        swipe(scheduler, 100, 600);
        assertEquals("RecordsBwrActivity", screen(next()));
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
        assertEquals("Rao", serverProfile(uid).getString("lastname"));
        assertEquals("Asha Rao", MTProfiles.getUidToDisplayName(uid));
        editRow(profile, "city", "Pune");
        waitFor("the city saved", () -> text(profile, "profile_city_tv").getText().toString().equals("From Pune"));
        assertEquals("Pune", serverProfile(uid).getString("city"));

        click(profile, "profile_age_dob_gender_edit_ib");
        AlertDialog dob = dialog(activity, "edit_fr_view");
        ((TextView) dob.findViewById(R.id.profile_dob_et)).setText("05/03/1985");
        ((Spinner) dob.findViewById(R.id.profile_gender_spinner)).setSelection(1);
        dob.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the date of birth saved", () -> text(profile, "profile_age_dob_gender_tv").getText().toString().endsWith("05 Mar, 1985"));
        assertEquals("March", serverProfile(uid).getString("dobmonth"));
        assertEquals("Female", serverProfile(uid).getString("gender"));
        assertEquals("03", MTProfiles.getProfile(uid).getString("dob_month"));
        dob.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        editRow(profile, "email", "asha.rao@example.com");
        waitFor("the e-mail saved", () -> shown(activity, "verif_fr_view"));
        AlertDialog verify = dialog(activity, "verif_fr_view");
        verify.findViewById(R.id.verify_email_phone_dialog_resend_button).performClick();
        waitFor("the code sent again", () -> requests("/usr/uprof") == 5 && !shown(activity, "edit_fr_view"));
        assertEquals(1, verifyDialogs(activity));
        ((TextView) verify.findViewById(R.id.verify_email_phone_dialog_code_et)).setText(server.lastCodeFor("asha.rao@example.com"));
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the e-mail verified", () -> requests("/open/verif") == 2 && verify.findViewById(R.id.mt_dialog_status_text).isShown());
        assertEquals(activity.getString(R.string.verified_successfully), ((TextView) verify.findViewById(R.id.mt_dialog_status_text)).getText().toString());
        assertEquals("asha.rao@example.com", MTProfiles.getProfile(uid).getString("email"));
        assertEquals("asha.rao@example.com", serverProfile(uid).getString("email"));
        verify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        editRow(profile, "phone", "9876543210");
        waitFor("the phone saved", () -> shown(activity, "verif_fr_view"));
        dialog(activity, "verif_fr_view").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(50);
        assertTrue(text(profile, "profile_phone_verify_tv").isShown());
        assertEquals(View.GONE, text(profile, "profile_phone_delete_tv").getVisibility());

        editRow(profile, "email", "asha.new@example.com");
        waitFor("a second e-mail saved", () -> shown(activity, "verif_fr_view"));
        dialog(activity, "verif_fr_view").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleFor(50);
        click(profile, "profile_email_delete_tv");
        waitFor("the unverified e-mail removed", () -> text(profile, "profile_email_tv").getText().toString().equals("asha.rao@example.com"));
        assertEquals("", MTProfiles.getProfile(uid).getString("uv_email"));
        assertEquals("", serverProfile(uid).getString("unverified_email"));
    }

    static int verifyDialogs(Activity activity) {
        int n = 0;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof VerifyEmailPhoneDialog) n++;
        }
        return n;
    }
}
