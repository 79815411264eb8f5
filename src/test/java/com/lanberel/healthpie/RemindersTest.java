/*
 * Drives reminders and schedules through the scheduler, add-record, settings and notification
 * paths as a signed-in user meets them, against the test server. Each test first creates
 * server-side prescriptions with typed(), then opens screens and fires alarms. It checks screen
 * text, the alarms armed in ShadowAlarmManager, posted notifications, database rows and the forms
 * sent per path. The device clock is moved by changing the JVM default time zone, so dose times
 * such as 09:30 fall at a known point relative to now. Static fields uid and typedReply carry the
 * current user and the last server reply between the helpers, so each test must sign in and call
 * typed before relying on them. @After restores the zone and fails the test if Host recorded any
 * crash.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.EmrScheduleDbProxy;
import com.lanberel.healthpie.model.ExpandedScheduleDbProxy;
import com.lanberel.healthpie.model.FireAlertReceiver;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.MTSchedules;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.ScheduleDownloadIS;
import com.lanberel.healthpie.model.ScheduleItemDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;
import com.lanberel.healthpie.model.greenadogen.ExpandedSchedule;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;
import com.lanberel.healthpie.records.AddSelfieRecActivity;
import com.lanberel.healthpie.scheduler.NotificationReceiver;
import com.lanberel.healthpie.scheduler.SchedulerActivity;
import com.lanberel.healthpie.settingsPreferences.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders and schedules as a signed-in user meets them, against the stand-in server; the device's clock reads about 09:10. */
public class RemindersTest extends ServerTest {

    /**
     * The zone in force before any test, restored after each one because clockAt changes the
     * JVM-wide default.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * The current test's user. sent() filters server requests by it, and the helpers put it in
     * their forms.
     */
    static String uid;
    /**
     * The raw reply of the last typed() call, from which ids and item keys are cut.
     */
    static String typedReply;

    /** The device's time zone is set so that its clock reads 09:10 now: the breakfast doses (09:30) are due, the rest of the day is ahead. */
    @Before
    public void nineInTheMorning() {
        clockAt(9, 10);
        // Clears crashes left by earlier tests, so the @After check sees only this test's.
        Host.CRASHES.clear();
    }

    /** Sets the device's time zone so that its clock reads this time of day now. */
    static void clockAt(int hour, int minute) {
        // Minutes since midnight UTC right now, from 0 to 1439.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset is the target minute minus the UTC minute, wrapped into -720 to 719 minutes.
        // Example: UTC 20:00 (1200) with a 09:10 target (550) gives floorMod(550 - 1200 + 720,
        // 1440) - 720 = -650 minutes, so the zone is UTC-10:50 and 20:00 becomes 09:10.
        TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(hour * 60 + minute - utc + 720, 1440) - 720) * 60000, "Device"));
    }

    @After
    public void zoneBackNoCrashes() {
        TimeZone.setDefault(ZONE);
        // Any throwable that Host collected during the test fails it here, after the zone has been
        // put back.
        assertEquals(new ArrayList<Throwable>(), Host.CRASHES);
    }

    static String day(int fromToday) {
        // A yyyy-MM-dd date that many whole days from now: -1 is yesterday and 0 is today.
        return Utils.getDateFromTimeStampInMillis(System.currentTimeMillis() + fromToday * Utils.oneDayIntervalInMillis, "yyyy-MM-dd");
    }

    static String display(String date) {
        // Turns a yyyy-MM-dd date into the dd MMM, yyyy form the screens show.
        return Utils.convertDateTimeFormat(date, "yyyy-MM-dd", "dd MMM, yyyy");
    }

    /** Adds a typed prescription dated yesterday on the server, as another device of the user would; returns its server id. */
    static String typed(String name, String... items) throws Exception {
        // The fixed fields of a new prescription dated yesterday. An empty group means no group is
        // given.
        String[] form = {"uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid, "name", name,
                "record_date", day(-1), "type", "prs", "group", ""};
        // The item pairs are appended after the fixed fields, keeping their name/value order.
        String[] all = Arrays.copyOf(form, form.length + items.length);
        System.arraycopy(items, 0, all, form.length, items.length);
        typedReply = post("/emr/uemr", all);
        // Cuts the first id found inside the reply's "r" object. If the pattern does not match,
        // replaceAll returns the whole reply unchanged.
        return typedReply.replaceAll(".*\"r\":\\{[^}]*\"id\":\"(\\d+)\".*", "$1");
    }

    /** The server's key of the item with this name in the last typed prescription. */
    static String keyOf(String name) {
        // The name is placed into the regex as it stands. The greedy leading .* means the last
        // matching key in the reply is the one returned.
        return typedReply.replaceAll(".*\"(\\w+)\":\\{\"name\":\"" + name + "\".*", "$1");
    }

    /** What this test's user sent to a path, oldest first. */
    static List<Map<String, String>> sent(String path) {
        List<Map<String, String>> sent = new ArrayList<>();
        // The server keeps the requests of every user, so only those carrying this test's uid are
        // kept, in the order they arrived.
        for (Map<String, String> form : server.requests(path)) {
            if (uid.equals(form.get("uuid"))) {
                sent.add(form);
            }
        }
        return sent;
    }

    /** Lets the app's threads and the work they enqueue run, a few rounds. */
    static void settle() throws Exception {
        // Five rounds of idling and running jobs, because work started in one round can post or
        // enqueue more for the next.
        for (int i = 0; i < 5; i++) {
            Host.idleFor(100);
            Host.runJobs();
        }
    }

    static ActivityController<SchedulerActivity> scheduler(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; settle then lets its loads
        // and jobs finish.
        ActivityController<SchedulerActivity> controller = Robolectric.buildActivity(SchedulerActivity.class, intent).setup();
        settle();
        return controller;
    }

    static AlertDialog dialog() throws Exception {
        // Runs pending main-looper work first, so a dialog that was just posted is the latest one.
        Host.idleFor(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on top and lets its handler run. */
    static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        // Idles again so the click handler's posted work, such as opening the next dialog, has
        // run.
        Host.idleFor(0);
    }

    /** The views of this class inside root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> cls) {
        // Depth-first and root first, which gives the order the views appear in the layout.
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        }
        return found;
    }

    static String text(Activity activity, String idName) {
        // Looks the id up by name at run time, so a view can be named as a string.
        return ((TextView) activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()))).getText().toString();
    }

    @Test
    public void daySchedulePerPrescription() throws Exception {
        uid = signedInUser("s1@example.com");
        // Frequency 1-0-1-0 from yesterday. The asserts below show it gives morning and evening
        // doses and none in the afternoon. The lab test is dated today.
        typed("Fever", "medname1", "Paracetamol", "meddose1", "1 tab", "meddays1", "3", "medstartdate1", day(-1),
                "medfreq1", "1-0-1-0", "medfood1", "after_food", "labname1", "CBC", "labdate1", day(0));
        Activity menu = Robolectric.buildActivity(OnLoginMainActivity.class).setup().get();
        // Opens the scheduler the way a user would, through the main menu tile tagged scheduler.
        for (View tile : views(menu.findViewById(R.id.top_menu_container), ImageButton.class)) {
            if ("scheduler".equals(tile.getTag(R.id.activity_name))) {
                tile.performClick();
            }
        }
        Activity activity = scheduler(shadowOf(menu).getNextStartedActivity()).get();

        assertTrue(text(activity, "scheduler_morning_tv").contains("Paracetamol: 1 tab after food"));
        // Medicine delivery stays hidden unless its availability setting is saved, as
        // errorReportsAndMedicineOrdersAreSent does.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar_bottom)).getMenu().findItem(R.id.scheduler_med_deliver).isVisible());
        assertTrue(text(activity, "scheduler_evening_tv").contains("Paracetamol"));
        assertTrue(text(activity, "scheduler_others_tv").contains("CBC"));
        assertEquals(activity.getString(R.string.scheduler_schedule_nomed_text), text(activity, "scheduler_afternoon_tv"));
        // The schedule is downloaded once when the screen opens.
        assertEquals(1, sent("/emr/gsched").size());
        ViewGroup items = activity.findViewById(R.id.scheduler_dprs_container);
        // One card per item: the medicine and the lab test.
        assertEquals(2, items.getChildCount());
        assertEquals("Paracetamol: 1 tab after food", ((TextView) items.getChildAt(0).findViewById(R.id.scheduler_dprs_item_header_tv)).getText().toString());
        // The card header carries the prescription's date, yesterday.
        assertTrue(text(activity, "scheduler_dprs_header_date_tv").endsWith(display(day(-1))));

        // Going back one day shows yesterday's schedule. The lab test is not due then, so the
        // others section is hidden. Back is disabled because the schedule starts that day.
        activity.findViewById(R.id.schedule_back_ib).performClick();
        Host.idleFor(100);
        assertTrue(text(activity, "scheduler_schedule_header_tv").startsWith(display(day(-1))));
        assertTrue(text(activity, "scheduler_morning_tv").contains("Paracetamol"));
        assertEquals(View.GONE, activity.findViewById(R.id.scheduler_others_container).getVisibility());
        assertFalse(activity.findViewById(R.id.schedule_back_ib).isEnabled());
        // Forward returns to today, where the lab test appears, and forward is then disabled.
        activity.findViewById(R.id.schedule_forward_ib).performClick();
        Host.idleFor(100);
        assertTrue(text(activity, "scheduler_others_tv").contains("CBC"));
        assertFalse(activity.findViewById(R.id.schedule_forward_ib).isEnabled());
    }

    @Test
    public void doseMarkedMissedThenTakenIsSentOnPause() throws Exception {
        uid = signedInUser("s2@example.com");
        // Two medicines that both start today with a morning dose. Only the syrup also has a
        // before-sleeping dose.
        String id = typed("Cough", "medname1", "Syrup", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-1", "medfood1", "na",
                "medname2", "Lozenge", "meddays2", "2", "medstartdate2", day(0), "medfreq2", "1-0-0-0", "medfood2", "na");
        ActivityController<SchedulerActivity> controller = scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class));
        Activity activity = controller.get();
        // At 09:10 the morning slot can already be marked, but the before-sleeping slot has not
        // been reached yet.
        assertTrue(activity.findViewById(R.id.scheduler_morning_missed_toggle).isEnabled());
        assertFalse(activity.findViewById(R.id.scheduler_beforesleeping_missed_toggle).isEnabled());

        markSyrupMissed(activity, true);
        assertEquals(activity.getString(R.string.scheduler_schedule_missed_text), text(activity, "scheduler_morning_missed_toggle"));
        TextView toggle = activity.findViewById(R.id.scheduler_morning_missed_toggle);
        // A missed dose turns the toggle's top icon yellow.
        assertEquals(R.drawable.ic_action_circle_yellow, shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());
        // Marking a dose only records it locally; nothing is sent while the screen is in front.
        assertEquals(0, sent("/emr/amiss").size());
        controller.pause();
        settle();
        // Pausing sends the mark, naming the item key, the date and the time of day.
        assertEquals(Arrays.asList(keyOf("Syrup"), day(0), "morning"),
                Arrays.asList(sent("/emr/amiss").get(0).get("schid"), sent("/emr/amiss").get(0).get("date"), sent("/emr/amiss").get(0).get("abstime")));
        String schedule = post("/emr/gsched", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id);
        // The server's schedule now lists the date under the item's morning misses.
        assertTrue(schedule, schedule.contains("\"missed\":{\"" + keyOf("Syrup") + "\":{\"morning\":[\"" + day(0) + "\"]}}"));

        controller.resume();
        // Unmarking the same dose sends a removal when paused, and the server's missed list is
        // empty again.
        markSyrupMissed(activity, false);
        controller.pause();
        settle();
        assertEquals(activity.getString(R.string.scheduler_schedule_taken_text), text(activity, "scheduler_morning_missed_toggle"));
        assertEquals(1, sent("/emr/rmiss").size());
        schedule = post("/emr/gsched", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id);
        assertTrue(schedule, schedule.contains("\"missed\":{}"));
    }

    /** Ticks or unticks the syrup's morning dose in the missed-dose dialog of the morning card and saves. */
    static void markSyrupMissed(Activity activity, boolean missed) throws Exception {
        activity.findViewById(R.id.scheduler_morning_missed_toggle).performClick();
        // The morning slot's dialog offers one checkbox per morning dose, here the syrup and the
        // lozenge.
        List<CheckBox> doses = views(dialog().getWindow().getDecorView(), CheckBox.class);
        assertEquals(2, doses.size());
        for (CheckBox dose : doses) {
            // A medicine with food condition na is labelled any time.
            if (dose.getText().toString().equals("Syrup: any time")) {
                // The box must start in the opposite state, so every call really changes the dose.
                assertFalse(dose.isChecked() == missed);
                dose.setChecked(missed);
            }
        }
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idleFor(100);
    }

    /** Fills the open medicine or home-remedy dialog and presses Add. */
    static void medicine(String name, String days, int freq, int food) throws Exception {
        View form = dialog().getWindow().getDecorView();
        ((TextView) form.findViewById(R.id.name_et)).setText(name);
        ((TextView) form.findViewById(R.id.num_days_et)).setText(days);
        ((Spinner) form.findViewById(R.id.freq_spinner)).setSelection(freq);
        ((Spinner) form.findViewById(R.id.food_cond_spinner)).setSelection(food);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Fills the open lab test or health reminder dialog (its date is the record's) and presses Add. */
    static void reminder(String name) throws Exception {
        ((TextView) dialog().findViewById(R.id.ls_spl_rem_name_et)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void selfMadeScheduleAddedFromTheEmptyPrompt() throws Exception {
        uid = signedInUser("s3@example.com");
        SchedulerActivity scheduler = scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class)).get();
        // With no active records, the screen shows the empty text and opens a dialog prompting the
        // user to add reminders.
        assertEquals(View.VISIBLE, scheduler.findViewById(R.id.no_active_records_tv).getVisibility());
        assertEquals(scheduler.getString(R.string.prompt_add_reminders_text), ((TextView) dialog().findViewById(R.id.info_dialog_info_text)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the prompt starts AddSelfieRecActivity for a result. That activity is built
        // here from the started intent.
        ShadowActivity.IntentForResult add = shadowOf(scheduler).getNextStartedActivityForResult();
        ActivityController<AddSelfieRecActivity> adding = Robolectric.buildActivity(AddSelfieRecActivity.class, add.intent).setup();
        Host.idleFor(0);

        ((TextView) dialog().findViewById(R.id.selfie_inputs_name_et)).setText("Diabetes");
        // The first press confirms the name. The second tries to add a medicine with no name,
        // which is refused with a toast, and the dialog still on top is then filled in by
        // medicine().
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please specify Name", ShadowToast.getTextOfLatestToast());
        medicine("Metformin", "5", 2, 2);
        View fragment = adding.get().findViewById(R.id.selfie_record_items_container);
        assertEquals(1, ((ViewGroup) fragment).getChildCount());
        // The dialog shown by this first submit is confirmed before the second medicine is filled
        // in.
        adding.get().findViewById(R.id.selfie_record_submit_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        medicine("Glimepiride", "5", 1, 1);
        // Each checkbox opens its own form: home remedy, lab test and special reminder.
        adding.get().findViewById(R.id.add_hr_cb).performClick();
        medicine("Ginger tea", "3", 0, 0);
        adding.get().findViewById(R.id.add_ls_cb).performClick();
        reminder("HbA1c");
        adding.get().findViewById(R.id.add_spl_rem_cb).performClick();
        reminder("Walk 30 minutes");
        // Two medicines, a home remedy, a lab test and a special reminder make five cards.
        assertEquals(5, ((ViewGroup) fragment).getChildCount());
        adding.get().findViewById(R.id.selfie_record_submit_button).performClick();
        settle();

        Map<String, String> sent = sent("/emr/uemr").get(0);
        // The two medicines may be sent in either order, so the index of Metformin is found first.
        String n = sent.get("medname1").equals("Metformin") ? "1" : "2";
        assertEquals(Arrays.asList(uid, "Diabetes", "Metformin", "1-0-1-0", "after_food", "tab", "Ginger tea", "HbA1c", "Walk 30 minutes"),
                Arrays.asList(sent.get("uid"), sent.get("name"), sent.get("medname" + n), sent.get("medfreq" + n), sent.get("medfood" + n),
                        sent.get("medtype" + n), sent.get("hrname1"), sent.get("labname1"), sent.get("splremname1")));
        // With n being 1 or 2, 3 - n gives the other medicine's index.
        assertEquals("Glimepiride", sent.get("medname" + (3 - Integer.parseInt(n))));
        assertEquals("New schedule added.", ShadowToast.getTextOfLatestToast());
        assertTrue(adding.get().isFinishing());
        // The activity returns the new local record id. The record is marked as made by the user,
        // and it owns one schedule item per card.
        Record record = RecordDbProxy.getRecordForId(shadowOf(adding.get()).getResultIntent().getLongExtra("record_id", 0));
        assertEquals("b2c_selfie", record.getSource_type());
        assertEquals(5, ScheduleItemDbProxy.getScheduleItemListForRecordId(record.getId()).size());
        // The result is handed to the scheduler explicitly, since the two activities were built
        // separately and Robolectric does not pass it on by itself.
        shadowOf(scheduler).receiveResult(add.intent, shadowOf(adding.get()).getResultCode(), shadowOf(adding.get()).getResultIntent());
        settle();
        assertTrue(text(scheduler, "scheduler_morning_tv").contains("Metformin"));
        assertTrue(text(scheduler, "scheduler_morning_tv").contains("Ginger tea"));
        assertTrue(text(scheduler, "scheduler_others_tv").contains("HbA1c"));
        assertEquals(5, ((ViewGroup) scheduler.findViewById(R.id.scheduler_dprs_container)).getChildCount());
        assertNotNull("the menu of a shown schedule", ((Toolbar) scheduler.findViewById(R.id.toolbar_bottom)).getMenu().findItem(R.id.scheduler_edit_schedule));
    }

    static void menu(Activity activity, int item) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar_bottom)).getMenu().performIdentifierAction(item, 0);
        Host.idleFor(0);
    }

    @Test
    public void selfMadeScheduleEditedKeepsItsItemKeys() throws Exception {
        uid = signedInUser("s4@example.com");
        String id = typed("Fever", "medname1", "Paracetamol", "meddose1", "1 tab", "meddays1", "3", "medstartdate1", day(-1),
                "medfreq1", "1-0-1-0", "medfood1", "after_food", "medtype1", "syp", "labname1", "CBC", "labdate1", day(0));
        SchedulerActivity scheduler = scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class)).get();
        Record record = RecordDbProxy.getRecordListForOwner("prs", Long.valueOf(id)).get(0);
        String medKey = keyOf("Paracetamol");
        // Marks yesterday's morning dose missed on the server, so the test can show that the mark
        // survives the edit.
        post("/emr/amiss", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id,
                "schid", medKey, "date", day(-1), "abstime", "morning");

        menu(scheduler, R.id.scheduler_edit_schedule);
        ShadowActivity.IntentForResult edit = shadowOf(scheduler).getNextStartedActivityForResult();
        // Opens the edit screen from the scheduler's started intent. It shows the existing two
        // items as cards, in no fixed order.
        ActivityController<AddSelfieRecActivity> editing = Robolectric.buildActivity(AddSelfieRecActivity.class, edit.intent).setup();
        ViewGroup cards = editing.get().findViewById(R.id.selfie_record_items_container);
        assertEquals(2, cards.getChildCount());
        View med = ((TextView) cards.getChildAt(0).findViewById(R.id.scheduler_dprs_item_header_tv)).getText().toString().startsWith("Paracetamol")
                ? cards.getChildAt(0) : cards.getChildAt(1);
        med.findViewById(R.id.scheduler_dprs_item_header_dropdown_ib).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.edit_item, 0);
        ((TextView) dialog().findViewById(R.id.num_days_et)).setText("5");
        // Only the number of days is changed, from 3 to 5.
        press(DialogInterface.BUTTON_POSITIVE);
        editing.get().findViewById(R.id.selfie_record_submit_button).performClick();
        settle();

        // The second uemr request is the edit; the first was typed() creating the record.
        Map<String, String> sent = sent("/emr/uemr").get(1);
        // The edit goes out against the existing record id, with no uid. It keeps the medicine
        // type and item key and carries the new day count.
        assertEquals(Arrays.asList(id, "5", "syp", medKey, null),
                Arrays.asList(sent.get("id"), sent.get("meddays1"), sent.get("medtype1"), sent.get("medkey1"), sent.get("uid")));
        assertTrue(sent.get("labkey1").startsWith("lab"));
        assertEquals(keyOf("CBC"), sent.get("labkey1"));
        List<String> keys = new ArrayList<>();
        for (ScheduleItem item : ScheduleItemDbProxy.getScheduleItemListForRecordId(record.getId())) {
            keys.add(item.getItem_code());
            if (item.getItem_code().equals(medKey)) {
                // Five days at two doses a day (1-0-1-0) give 10 expanded doses.
                assertEquals(10, ExpandedScheduleDbProxy.getExpSchListForScheduleItemId(item.getId()).size());
            }
        }
        keys.sort(null);
        List<String> kept = Arrays.asList(keyOf("CBC"), medKey);
        kept.sort(null);
        // The record still has exactly the two original item keys; the edit added no new items.
        assertEquals(kept, keys);
        for (ExpandedSchedule dose : ExpandedScheduleDbProxy.getExpSchListForDate(Integer.valueOf(day(-1).replace("-", "")))) {
            // On yesterday's date only the morning dose is marked missed, so the server's mark was
            // kept through the edit.
            assertEquals(dose.getAbs_when().equals("morning"), dose.getMissed());
        }
    }

    static ShadowAlarmManager host() {
        // Robolectric's alarm manager, which keeps every alarm armed during the test.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms armed for this receiver, soonest first. */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : host().getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. The rest are matched on the class of the
            // component their saved intent targets.
            if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        // Sorted by trigger time, so index 0 is the alarm due first.
        found.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return found;
    }

    /** Trigger times of the alarms armed for the reminder notifications, in order. */
    static List<Long> doseAlarms() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(NotificationReceiver.class)) {
            times.add(alarm.triggerAtTime);
        }
        return times;
    }

    /** The armed reminder alarm of this notification type. */
    static ShadowAlarmManager.ScheduledAlarm alarmOf(String type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(NotificationReceiver.class)) {
            if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationReceiver.NOTIFICATION_TYPE))) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm as the host would and lets what it starts run. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // fireAlarm delivers the saved PendingIntent as the system would when the time arrives.
        host().fireAlarm(alarm);
        settle();
    }

    static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Presses a button of the only posted notification and lets the work it enqueues run. */
    static void pressOn(String button) throws Exception {
        // Exactly one notification must be showing, so the pressed button belongs to it.
        assertEquals(1, posted().size());
        for (Notification.Action action : posted().get(0).actions) {
            if (action.title.toString().equals(button)) {
                action.actionIntent.send();
            }
        }
        settle();
    }

    static long today(String time) {
        // Epoch milliseconds of the given HH:mm today, on the device's clock as set by clockAt.
        return Utils.getTimeInMillisFromDateTime(day(0) + " " + time, "yyyy-MM-dd HH:mm");
    }

    static Menu itemMenu(Activity activity) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.scheduler_dprs_container)).getChildAt(0)
                .findViewById(R.id.scheduler_dprs_item_header_dropdown_ib).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void doseTimeAndAlertsPerItemRearmTheAlarms() throws Exception {
        uid = signedInUser("s5@example.com");
        String id = typed("Fever", "medname1", "Paracetamol", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-1-0", "medfood1", "na");
        ActivityController<SchedulerActivity> controller = scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class));
        SchedulerActivity activity = controller.get();
        // At 09:10 only the 09:30 morning dose is armed; the evening dose of the same medicine is
        // not.
        assertEquals(Arrays.asList(today("09:30")), doseAlarms());

        Menu menu = itemMenu(activity);
        assertEquals("Set Morning Dose Time", menu.findItem(R.id.popup_menu_set_dose_time).getTitle().toString());
        // While alerts are on, the start-alerts item is hidden.
        assertFalse(menu.findItem(R.id.dprs_item_menu_start_alerts).isVisible());
        menu.performIdentifierAction(R.id.popup_menu_set_dose_time, 0);
        ((TimePickerDialog) dialog()).updateTime(9, 20);
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        // Setting the morning time to 09:20 re-arms the alarm at the new time.
        assertEquals(Arrays.asList(today("09:20")), doseAlarms());

        itemMenu(activity).performIdentifierAction(R.id.dprs_item_menu_stop_alerts, 0);
        settle();
        // Stopping alerts removes the item's alarm, and start alerts becomes available.
        assertEquals(new ArrayList<Long>(), doseAlarms());
        assertTrue(itemMenu(activity).findItem(R.id.dprs_item_menu_start_alerts).isVisible());
        controller.pause();
        settle();
        // Pausing sends the new time with its time of day, then the stop. Both requests carry the
        // same item key.
        assertEquals(Arrays.asList("09:20", "morning"), Arrays.asList(sent("/emr/calrt").get(0).get("time"), sent("/emr/calrt").get(0).get("abstime")));
        String key = sent("/emr/calrt").get(0).get("schid");
        assertEquals(key, sent("/emr/norem").get(0).get("schid"));
        String schedule = post("/emr/gsched", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id);
        // The server's schedule keeps the custom morning time and names the item under norem.
        assertTrue(schedule, schedule.contains("\"morning\":{\"time\":\"09:20\"") && schedule.contains("\"norem\":\"" + key + "\""));

        controller.resume();
        itemMenu(activity).performIdentifierAction(R.id.dprs_item_menu_start_alerts, 0);
        controller.pause();
        settle();
        // Starting alerts re-arms the 09:20 alarm. When paused it is sent as enrem, and the
        // server's norem is cleared.
        assertEquals(Arrays.asList(today("09:20")), doseAlarms());
        assertEquals(key, sent("/emr/enrem").get(0).get("schid"));
        schedule = post("/emr/gsched", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id);
        assertTrue(schedule, schedule.contains("\"norem\":\"\""));
    }

    /** Confirms the record action dialog on top and waits for its request; returns the status text it then shows. */
    static String confirmAction() throws Exception {
        AlertDialog confirm = dialog();
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits up to 50 × 100 ms for the positive button to hide, which shows the request has
        // completed. The status text is then read.
        for (int i = 0; i < 50 && confirm.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE; i++) {
            Host.idleFor(100);
        }
        return ((TextView) confirm.findViewById(R.id.mt_dialog_status_text)).getText().toString();
    }

    @Test
    public void errorReportsAndMedicineOrdersAreSent() throws Exception {
        uid = signedInUser("s6@example.com");
        String id = typed("Fever", "medname1", "Paracetamol", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-0", "medfood1", "na");
        // Saved before the screen opens, so that the medicine delivery item is visible.
        MTSettings.saveMedDeliverAvailability(true);
        SchedulerActivity activity = scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class)).get();
        String sentText = activity.getString(R.string.record_action_request_sent);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar_bottom)).getMenu().findItem(R.id.scheduler_med_deliver).isVisible());

        menu(activity, R.id.scheduler_report_error);
        assertEquals(sentText, confirmAction());
        itemMenu(activity).performIdentifierAction(R.id.dprs_item_menu_report_error, 0);
        assertEquals(sentText, confirmAction());
        menu(activity, R.id.scheduler_med_deliver);
        assertEquals(sentText, confirmAction());

        List<String> notes = new ArrayList<>();
        for (Map<String, String> form : sent("/open/error")) {
            notes.add(form.get("note"));
        }
        String key = ScheduleItemDbProxy.getScheduleItemListForRecordId(RecordDbProxy.getRecordListForOwner("prs", Long.valueOf(id)).get(0).getId()).get(0).getItem_code();
        // The toolbar report names the record with an empty item key. The report from an item card
        // adds that item's key.
        assertTrue(notes.toString(), notes.contains("report_error type=prs id=" + id + " schid=") && notes.contains("report_error type=prs id=" + id + " schid=" + key));
        assertEquals(Arrays.asList("prs", id), Arrays.asList(sent("/emr/meddeliv").get(0).get("type"), sent("/emr/meddeliv").get(0).get("id")));
    }

    @Test
    public void remindersFireAsNotificationsWhoseButtonsAct() throws Exception {
        uid = signedInUser("s7@example.com");
        // Three morning medicines, so the asserts can separate a custom-time dose from two doses
        // due together.
        typed("BP", "medname1", "Amlodipine", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-0", "medfood1", "na",
                "medname2", "Aspirin", "meddays2", "2", "medstartdate2", day(0), "medfreq2", "1-0-0-0", "medfood2", "after_food",
                "medname3", "Metformin", "meddays3", "2", "medstartdate3", day(0), "medfreq3", "1-0-0-0", "medfood3", "na");
        String id = typedReply.replaceAll(".*\"r\":\\{[^}]*\"id\":\"(\\d+)\".*", "$1");
        // Gives Aspirin's morning dose the custom time 09:20 on the server.
        post("/emr/calrt", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id,
                "schid", keyOf("Aspirin"), "abstime", "morning", "time", "09:20");
        // A vaccination due today, stored locally for this user.
        EmrScheduleDbProxy.insertOrReplace(new EmrSchedule(null, 1L, Long.valueOf(uid), "immunization", "BCG", "At birth",
                Long.valueOf(day(0).replace("-", "")), 0L, 0L, 0L, 0L, 0L, 1, "", "", false, false));
        ScheduleDownloadIS.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        settle();

        // Every alarm is cancelled, then a boot is broadcast, to show the alarms can be rebuilt
        // after a restart.
        for (ShadowAlarmManager.ScheduledAlarm alarm : host().getScheduledAlarms()) {
            ((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Host.idleFor(0);
        // The boot itself arms no dose alarms directly.
        assertEquals(new ArrayList<Long>(), doseAlarms());
        // Firing the FireAlertReceiver alarm arms the reminders and leaves one FireAlertReceiver
        // alarm armed again for next time.
        fire(alarms(FireAlertReceiver.class).get(0));
        assertEquals(1, alarms(FireAlertReceiver.class).size());
        // Three alarms: Aspirin at 09:20, then two at 09:30. The asserts further down show these
        // are the grouped morning medicines and the vaccination.
        assertEquals(Arrays.asList(today("09:20"), today("09:30"), today("09:30")), doseAlarms());

        // The soonest alarm, Aspirin's, opens the app with the shownotif command and posts its
        // notification.
        fire(alarms(NotificationReceiver.class).get(0));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("shownotif", opened.getStringExtra("action_command"));
        Notification reminder = posted().get(0);
        assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith("Morning Dose:\nAspirin: after food"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder's channel plays the app's raw bell sound.
        assertEquals("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.bell_original_button,
                notifications.getNotificationChannel(reminder.getChannelId()).getSound().toString());
        // Taken clears the notification.
        pressOn("Taken");
        assertEquals(0, posted().size());

        fire(alarmOf("med"));
        String grouped = posted().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The two medicines due at 09:30 come in one notification.
        assertTrue(grouped, grouped.contains("Amlodipine") && grouped.contains("Metformin"));
        long snoozed = System.currentTimeMillis();
        pressOn("Snooze");
        assertEquals(0, posted().size());
        // Snooze re-arms the reminder 15 minutes ahead; 5 seconds are allowed for the time spent
        // running.
        assertEquals(snoozed + 15 * 60000, alarmOf("med_snooze").triggerAtTime, 5000);
        fire(alarmOf("med_snooze"));
        pressOn("Missed");
        assertEquals(0, posted().size());
        List<String> missed = new ArrayList<>();
        // Missed marks both grouped doses missed and queues one missed_dose action for each.
        for (ExpandedSchedule dose : ExpandedScheduleDbProxy.getExpSchListForDate(Integer.valueOf(day(0).replace("-", "")))) {
            if (dose.getMissed()) {
                missed.add(ScheduleItemDbProxy.getScheduleItemsForId(dose.getSchedule_item_id()).getSchedule_name());
            }
        }
        missed.sort(null);
        assertEquals(Arrays.asList("Amlodipine", "Metformin"), missed);
        assertEquals(2, MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("missed_dose").size());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The vaccination reminder only posts a notification and does not open the app. Its first
        // action clears it.
        fire(alarmOf("emr_sch"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Vaccination Reminder", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("BCG - due on " + display(day(0))));
        posted().get(0).actions[0].actionIntent.send();
        settle();
        assertEquals(0, posted().size());
    }

    /** A signed-in user's two medicines due at the same time, their reminder fired and opened in the app. */
    SchedulerActivity twoDosesDueTogetherOpened(String email) throws Exception {
        uid = signedInUser(email);
        typed("Cold", "medname1", "Cetirizine", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-0", "medfood1", "na",
                "medname2", "Vitamin C", "meddays2", "2", "medstartdate2", day(0), "medfreq2", "1-0-0-0", "medfood2", "na");
        // Settings are downloaded before the schedules, as the app does after sign-in.
        MTSettings.startDownloadSettingsForMasterProfile();
        ScheduleDownloadIS.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        settle();
        fire(alarmOf("med"));
        // The scheduler is opened with the intent the fired reminder started, so it shows the
        // reminder rows.
        return scheduler(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
    }

    @Test
    public void reminderActedOnInsideTheApp() throws Exception {
        SchedulerActivity activity = twoDosesDueTogetherOpened("s8@example.com");
        ViewGroup rows = activity.findViewById(R.id.main_container);
        // One row per dose due at 09:30.
        assertEquals(2, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.scheduler_noti_body_tv)).getText().toString().endsWith(" at 09:30"));

        // Taken hides its row and clears the notification.
        rows.getChildAt(0).findViewById(R.id.scheduler_noti_taken).performClick();
        settle();
        assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
        assertEquals(0, posted().size());
        rows.getChildAt(1).findViewById(R.id.scheduler_noti_snooze).performClick();
        long snoozed = System.currentTimeMillis();
        // Choosing the 30-minute option re-arms the reminder 30 minutes ahead.
        dialog().findViewById(R.id.snooze_30).performClick();
        settle();
        assertEquals(snoozed + 30 * 60000, alarmOf("med_snooze").triggerAtTime, 5000);
        // With no rows left, the schedule and the tabs and bars are shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedule_activity_scrollview_container).getVisibility());
        assertTrue(text(activity, "scheduler_morning_tv").contains("Vitamin C"));
        for (int bar : new int[]{R.id.toolbar_mainmenu, R.id.tab_indicator, R.id.toolbar_bottom}) {
            assertEquals("the tabs and bottom bar are back", View.VISIBLE, activity.findViewById(bar).getVisibility());
        }
    }

    @Test
    public void eachReminderOpensItsOwnDoses() throws Exception {
        uid = signedInUser("s10@example.com");
        String id = typed("Cold", "medname1", "Cetirizine", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-0", "medfood1", "na",
                "medname2", "Amoxicillin", "meddays2", "2", "medstartdate2", day(0), "medfreq2", "1-0-0-0", "medfood2", "na");
        // Amoxicillin is moved to 09:20 while Cetirizine stays at 09:30, which gives two separate
        // reminders.
        post("/emr/calrt", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id,
                "schid", keyOf("Amoxicillin"), "abstime", "morning", "time", "09:20");
        ScheduleDownloadIS.enqueueWork(RuntimeEnvironment.getApplication(), new Intent());
        settle();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(NotificationReceiver.class)) {
            fire(alarm);
        }
        assertEquals(2, posted().size());
        for (Notification reminder : posted()) {
            // Each notification's content intent opens the scheduler. The last word of the
            // medicine row shown there must appear in that notification's text.
            String row = text(scheduler(shadowOf(reminder.contentIntent).getSavedIntent()).get(), "scheduler_noti_med_name");
            String name = row.substring(row.lastIndexOf(' ') + 1);
            assertTrue(row, reminder.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains(name));
        }
    }

    @Test
    public void doseMissedOnTheRemindersScreenIsSentAfterARefresh() throws Exception {
        uid = signedInUser("s11@example.com");
        typed("Cold", "medname1", "Cetirizine", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-0", "medfood1", "na");
        ActivityController<SchedulerActivity> controller = scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class));
        // Setting any dose time sends calrt on pause; here it moves the dose to 09:20.
        itemMenu(controller.get()).performIdentifierAction(R.id.popup_menu_set_dose_time, 0);
        ((TimePickerDialog) dialog()).updateTime(9, 20);
        press(DialogInterface.BUTTON_POSITIVE);
        controller.pause();
        settle();
        assertEquals(1, sent("/emr/calrt").size());

        fire(alarmOf("med"));
        ActivityController<SchedulerActivity> reminders = scheduler(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        reminders.get().findViewById(R.id.scheduler_noti_miss).performClick();
        settle();
        // A refresh between marking and pausing must not drop the missed mark.
        menu(reminders.get(), R.id.scheduler_refresh);
        settle();
        reminders.pause();
        settle();
        // The miss from the reminders screen is sent for the medicine's key, today and morning.
        assertEquals(Arrays.asList(keyOf("Cetirizine"), day(0), "morning"),
                Arrays.asList(sent("/emr/amiss").get(0).get("schid"), sent("/emr/amiss").get(0).get("date"), sent("/emr/amiss").get(0).get("abstime")));
    }

    @Test
    public void doseMissedOnOneRowOfTheRemindersScreenMarksOnlyThatDose() throws Exception {
        ViewGroup rows = twoDosesDueTogetherOpened("s12@example.com").findViewById(R.id.main_container);
        rows.getChildAt(1).findViewById(R.id.scheduler_noti_miss).performClick();
        settle();
        List<String> missed = new ArrayList<>();
        for (ExpandedSchedule dose : ExpandedScheduleDbProxy.getExpSchListForDate(Integer.valueOf(day(0).replace("-", "")))) {
            if (dose.getMissed()) {
                missed.add(ScheduleItemDbProxy.getScheduleItemsForId(dose.getSchedule_item_id()).getSchedule_name());
            }
        }
        // Missing one of the two rows marks one dose only: the medicine of the row that was
        // pressed.
        assertEquals(1, missed.size());
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.scheduler_noti_med_name)).getText().toString().endsWith(missed.get(0)));
    }

    @Test
    public void mealTimeChangedInReminderSettingsMovesTheSchedule() throws Exception {
        uid = signedInUser("s9@example.com");
        String id = typed("Fever", "medname1", "Paracetamol", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-1-0", "medfood1", "na");
        SchedulerActivity scheduler = scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class)).get();
        assertEquals(Arrays.asList(today("09:30")), doseAlarms());

        menu(scheduler, R.id.scheduler_notification_settings);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(scheduler).getNextStartedActivity()).setup();
        settle();
        PreferenceFragment reminders = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
        ((ListPreference) reminders.findPreference("bftiming")).setValue("1000");
        settle();
        List<Integer> times = new ArrayList<>();
        for (ExpandedSchedule dose : ExpandedScheduleDbProxy.getExpSchListForDate(Integer.valueOf(day(1).replace("-", "")))) {
            times.add(dose.getWhen_time());
        }
        times.sort(null);
        // Tomorrow's doses are stored as hhmm numbers. Morning moves to 1000, and the evening dose
        // stays at 2000.
        assertEquals(Arrays.asList(1000, 2000), times);
        // Straight after the change no dose alarm is armed.
        assertEquals(new ArrayList<Long>(), doseAlarms());

        // Leaving settings sends them to the server, and the prescription's morning time there
        // becomes 10:00.
        settings.pause().stop();
        settle();
        assertEquals("1000", sent("/usr/usett").get(0).get("bftiming"));
        String schedule = post("/emr/gsched", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id);
        assertTrue(schedule, schedule.contains("\"morning\":{\"time\":\"10:00\""));
    }

    @Test
    public void windowsOfTheDayNearMidnight() throws Exception {
        // At 23:40, both the morning and the before-sleeping slots of today have been reached.
        clockAt(23, 40);
        uid = signedInUser("r1@example.com");
        String id = typed("Fever", "medname1", "Paracetamol", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-1", "medfood1", "na");
        post("/emr/calrt", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id,
                "schid", keyOf("Paracetamol"), "abstime", "beforesleeping", "time", "23:50");
        // The viewsch command with a type and id opens the schedule of that one record.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class).putExtra("action_command", "viewsch")
                .putExtra("data_for_action", "{\"type\":\"prs\",\"id\":\"" + id + "\"}");
        SchedulerActivity activity = scheduler(link).get();

        assertTrue(activity.findViewById(R.id.scheduler_morning_missed_toggle).isEnabled());
        assertTrue(activity.findViewById(R.id.scheduler_beforesleeping_missed_toggle).isEnabled());
        assertTrue(text(activity, "scheduler_beforesleeping_tv").contains("Paracetamol"));
        // The custom 23:50 dose, ten minutes ahead, is armed for today.
        assertEquals(Arrays.asList(today("23:50")), doseAlarms());
    }

    @Test
    public void doseInTheFirstHourOfTheDayIsArmed() throws Exception {
        // At 00:10, a custom dose at 00:30 still falls on today and is armed.
        clockAt(0, 10);
        uid = signedInUser("r3@example.com");
        String id = typed("Fever", "medname1", "Paracetamol", "meddays1", "2", "medstartdate1", day(0), "medfreq1", "1-0-0-0", "medfood1", "na");
        post("/emr/calrt", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "type", "prs", "id", id,
                "schid", keyOf("Paracetamol"), "abstime", "morning", "time", "00:30");
        scheduler(new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class));
        assertEquals(Arrays.asList(today("00:30")), doseAlarms());
    }

    @Test
    public void vaccinationRemindersSnoozeByDayOrWeek() throws Exception {
        uid = signedInUser("r2@example.com");
        EmrScheduleDbProxy.insertOrReplace(new EmrSchedule(null, 1L, Long.valueOf(uid), "immunization", "Hep B", "6 weeks",
                Long.valueOf(day(0).replace("-", "")), 0L, 0L, 0L, 0L, 0L, 1, "", "", false, false));
        MTSchedules.fireNextAppAlerts(RuntimeEnvironment.getApplication());
        settle();
        // The vaccination reminder is armed at 09:30 on its due date.
        assertEquals(Arrays.asList(today("09:30")), doseAlarms());

        fire(alarmOf("emr_sch"));
        long now = System.currentTimeMillis();
        pressOn("Day");
        assertEquals(0, posted().size());
        // Day snooze re-arms the reminder one day later, within 5 seconds.
        assertEquals(now + Utils.oneDayIntervalInMillis, alarmOf("emr_sch_snooze").triggerAtTime, 5000);
        fire(alarmOf("emr_sch_snooze"));
        assertTrue(posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Hep B"));
        now = System.currentTimeMillis();
        pressOn("Week");
        // Week snooze re-arms it one week later.
        assertEquals(now + Utils.oneWeekIntervalInMillis, alarmOf("emr_sch_snooze").triggerAtTime, 5000);
    }
}
