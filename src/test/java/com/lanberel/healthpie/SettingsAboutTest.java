package com.lanberel.healthpie;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.lanberel.healthpie.model.ExpandedScheduleDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.lanberel.healthpie.FrameProfileTest.controller;
import static com.lanberel.healthpie.FrameProfileTest.cookie;
import static com.lanberel.healthpie.FrameProfileTest.fromMainMenu;
import static com.lanberel.healthpie.FrameProfileTest.next;
import static com.lanberel.healthpie.FrameProfileTest.open;
import static com.lanberel.healthpie.FrameProfileTest.requests;
import static com.lanberel.healthpie.FrameProfileTest.screen;
import static com.lanberel.healthpie.FrameProfileTest.user;
import static com.lanberel.healthpie.FrameProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, contact us, share and rate, the how-to articles and the about screen that hosts them, from the main menu against the stand-in server. */
public class SettingsAboutTest extends ServerTest {

    static final int PROFILE = 0, REMINDERS = 1, ALERTS = 2, LANGUAGE = 3, VITAL_UNITS = 4;

    /** Opens the settings from the profile screen's menu. */
    static ActivityController<? extends Activity> settings() throws Exception {
        Activity profile = open(fromMainMenu("profile"));
        shadowOf(profile).clickMenuItem(R.id.profile_activity_settings);
        return controller(next());
    }

    /** Taps a header of the settings list; its settings are shown in its place. */
    static PreferenceFragment header(Activity settings, int position) throws Exception {
        PreferenceActivity list = (PreferenceActivity) settings;
        list.onHeaderClick((PreferenceActivity.Header) list.getListAdapter().getItem(position), position);
        Host.idleFor(50);
        for (Fragment f : settings.getFragmentManager().getFragments()) {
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
        return new JSONObject(post("/usr/gsett", "uuid", uid, "cookie", cookie(), "uid", uid)).getJSONObject("rsp").getJSONObject(uid);
    }

    static int queuedSettings() {
        return MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("save_setting").size();
    }

    @Test
    public void settingsAreDownloadedChangedAndSentOnPause() throws Exception {
        String uid = user("settings@example.com");
        post("/usr/usett", "uuid", uid, "cookie", cookie(), "uid", uid, "bftiming", "0800");
        int tomorrow = Integer.parseInt(Utils.getDateFromTimeStampInMillis(System.currentTimeMillis() + Utils.oneDayIntervalInMillis, "yyyyMMdd"));
        ExpandedScheduleDbProxy.insertOrReplace(new ExpandedSchedule(null, 1L, "morning", 930, tomorrow, false, 1));

        ActivityController<? extends Activity> settings = settings();
        waitFor("the settings downloaded", () -> MTSettings.getBreakFastTime().equals("08:00"));

        PreferenceFragment reminders = header(settings.get(), REMINDERS);
        assertEquals("0800", ((ListPreference) reminders.findPreference("bftiming")).getValue());
        ((ListPreference) reminders.findPreference("bftiming")).setValue("0730");
        ((CheckBoxPreference) reminders.findPreference("alert_tone")).setChecked(false);
        assertEquals(730, (int) ExpandedScheduleDbProxy.getFutureExpSchListForAbsTime("morning").get(0).getWhen_time());
        ((CheckBoxPreference) header(settings.get(), ALERTS).findPreference("eng_notif_growth")).setChecked(false);
        ((EditTextPreference) header(settings.get(), PROFILE).findPreference("shipping_address")).setText("12 MG Road, Pune");
        ListPreference weightUnit = (ListPreference) ((PreferenceCategory) header(settings.get(), VITAL_UNITS).findPreference("vital_charts_units")).getPreference(0);
        weightUnit.setValue("lb");
        assertEquals(5, queuedSettings());
        pauseAndResume(settings);
        waitFor("the settings sent", () -> queuedSettings() == 0);

        JSONObject saved = serverSettings(uid);
        assertEquals("0730", saved.getString("bftiming"));
        JSONObject app = new JSONObject(saved.getString("app_settings"));
        assertEquals("false", app.getString("alert_tone"));
        assertEquals("false", app.getString("eng_notif_growth"));
        assertEquals("12 MG Road, Pune", app.getString("shipping_address"));
        assertEquals("lb", app.getString(weightUnit.getKey()));

        ((ListPreference) header(settings.get(), LANGUAGE).findPreference("app_preferred_language")).setValue("hin");
        Intent restart = next();
        assertEquals("SplashScreenActivity", screen(restart));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity splash = Host.start(restart, true);
        assertEquals("hi", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("SettingsActivity", screen(next()));
        assertEquals("07:30", MTSettings.getBreakFastTime());
    }
}
