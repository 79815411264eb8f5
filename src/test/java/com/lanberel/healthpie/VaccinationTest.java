/*
 * Runs the vaccination chart from end to end against the ServerTest server and holds the static
 * helpers that VaccinationRulesTest imports. All dates are built from the current clock with day
 * and dayLong, so a stored yyyyMMdd long and a shown string are each compared with a value in the
 * same format. fromMenu and open start the chart screen, and dialog finds a DialogFragment's
 * dialog by tag. press clicks a button and then runs the looper and job work, so the database and
 * the server can be read right after. local and chart read the database, sent reads recorded
 * requests, and onServer fetches the server's copy.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberel.healthpie.charts.VaccChartActivity;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.EmrScheduleDbProxy;
import com.lanberel.healthpie.model.FireAlertsService;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTEmrSchedules;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.ProfilesDownloadIntentService;
import com.lanberel.healthpie.model.VaccScheduleDownloadIS;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vaccination chart as a signed-in user meets it: made from a date of birth, viewed per profile, edited, custom vaccines added and deleted. */
public class VaccinationTest extends ServerTest {

    /** The date this many days from today (negative: past). */
    static String day(int days, String format) {
        // The product is computed as a long, so -70 moves back 70 × 86400000 ms. SimpleDateFormat
        // uses the default time zone and locale.
        return new SimpleDateFormat(format).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    static String day(int days) {
        return day(days, "dd/MM/yyyy");
    }

    static long dayLong(int days) {
        // Formats as yyyyMMdd and parses it, giving the same long form in which EmrSchedule stores
        // its dates.
        return Long.parseLong(day(days, "yyyyMMdd"));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the chart from the main menu's vaccination tile. */
    static Activity fromMenu() throws Exception {
        // Builds the main menu and clicks every view tagged "vacc_charts" under
        // R.id.activity_name, then opens the intent that the click started.
        Activity menu = Robolectric.buildActivity(OnLoginMainActivity.class).setup().get();
        for (View tile : views(menu.getWindow().getDecorView(), View.class)) {
            if ("vacc_charts".equals(tile.getTag(R.id.activity_name))) tile.performClick();
        }
        return open(shadowOf(app()).getNextStartedActivity());
    }

    static Activity open(Intent intent) throws Exception {
        assertEquals(VaccChartActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(VaccChartActivity.class, intent).setup().get();
        // Lets the chart finish loading its rows before the caller reads views.
        Host.idleFor(200);
        return activity;
    }

    static AlertDialog dialog(Activity activity, String tag) throws Exception {
        // Idles first so a dialog shown by the preceding click has been committed. A missing tag
        // makes the cast chain throw.
        Host.idleFor(100);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Presses a button of a dialog and runs the work it starts. */
    static void press(AlertDialog dialog, int button) throws Exception {
        // Clicks, idles, runs jobs, then idles longer so that UI updates posted once the jobs
        // finish have been applied.
        dialog.getButton(button).performClick();
        Host.idleFor(100);
        Host.runJobs();
        Host.idleFor(300);
    }

    /** The chart downloaded as EditDOBDialog leaves it: VaccScheduleDownloadIS with the uid and dob it posts. */
    static void chartDownloaded(String uid, String dob) throws Exception {
        // The same uid and date of birth go both as plain extras and inside extra_param, matching
        // what the dialog sends.
        Bundle posted = new Bundle();
        posted.putString("uid", uid);
        posted.putString("dob", dob);
        VaccScheduleDownloadIS.enqueueWork(app(), new Intent(app(), VaccScheduleDownloadIS.class)
                .putExtra("uid", Long.parseLong(uid)).putExtra("dob", dob).putExtra("extra_param", posted));
        Host.runJobs();
    }

    /** The requests made to a path for a profile. */
    static List<Map<String, String>> sent(String path, String uid) {
        List<Map<String, String>> sent = new ArrayList<>();
        // Keeps the server's request order, so get(0) is the first matching post.
        for (Map<String, String> form : server.requests(path)) {
            if (uid.equals(form.get("uid"))) sent.add(form);
        }
        return sent;
    }

    static List<EmrSchedule> chart(String uid) {
        return EmrScheduleDbProxy.getVaccScheduleForUid(Long.valueOf(uid));
    }

    static EmrSchedule local(String uid, String name) {
        for (EmrSchedule e : chart(uid)) {
            // Returns the first row with that name, or null once it is deleted.
            if (e.getName().equals(name)) return e;
        }
        return null;
    }

    /** A vaccine of the chart as the server holds it, fetched as another device would. */
    static JSONObject onServer(String uid, String name) throws Exception {
        // Posts with the signed-in user's stored credentials and reads the rsp.sch array; a name
        // that is not found gives null.
        JSONArray sch = new JSONObject(post("/vacc/vacc", "uuid", MTAppLiveSingleton.getMTUsername(),
                "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid)).getJSONObject("rsp").getJSONArray("sch");
        for (int i = 0; i < sch.length(); i++) {
            if (sch.getJSONObject(i).getString("name").equals(name)) return sch.getJSONObject(i);
        }
        return null;
    }

    static List<ViewGroup> groups(Activity activity) {
        List<ViewGroup> groups = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.vacc_schedule_container);
        // Each direct child of the container is one group view.
        for (int i = 0; i < container.getChildCount(); i++) groups.add((ViewGroup) container.getChildAt(i));
        return groups;
    }

    static String header(View group) {
        return text(group, R.id.vacc_group_item_header_tv);
    }

    /** The group labels shown, top first. */
    static List<String> labels(Activity activity) {
        List<String> labels = new ArrayList<>();
        // Drops everything from " - ", so "At birth - Due on ..." becomes "At birth".
        for (ViewGroup g : groups(activity)) labels.add(header(g).replaceAll(" - .*", ""));
        return labels;
    }

    static View row(Activity activity, EmrSchedule item) {
        // Rows are tagged "vacc_id_" plus the local id; a deleted row gives null.
        return activity.findViewById(R.id.vacc_schedule_container).findViewWithTag("vacc_id_" + item.getId());
    }

    /** The mark of a row: done, overdue, due soon or later. */
    static int mark(View row) {
        // Reads the resource id that the shown drawable was created from, so marks compare as
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.vacc_completed_iv)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(AlertDialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Walks depth first, root included, collecting every view of the type.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static List<Long> ids(List<EmrSchedule> items) {
        List<Long> ids = new ArrayList<>();
        for (EmrSchedule e : items) ids.add(e.getId());
        return ids;
    }

    @Test
    public void makesTheChartFromADateOfBirthAndAgainWhenItChanges() throws Exception {
        String uid = signedInUser("vacc-dob@example.com");
        Activity activity = fromMenu();
        // With no chart yet, the create view shows and the date of birth dialog opens by itself.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vacc_chart_create_container).getVisibility());
        AlertDialog dob = dialog(activity, "edit_dob_fr");
        // 31 February is not a real date, so the app must reject it with a toast and send nothing.
        type(dob, R.id.edit_dob_et, "31/02/2024");
        press(dob, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.tst_enter_date_valid_int_format), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("/vacc/vacc", uid).size());

        type(dob, R.id.edit_dob_et, day(-70));
        press(dob, AlertDialog.BUTTON_POSITIVE);
        assertEquals(day(-70), sent("/vacc/vacc", uid).get(0).get("dob"));
        assertFalse(dob.isShowing());
        // The server's schedule yields 35 rows for this profile.
        assertEquals(35, chart(uid).size());
        assertEquals(Arrays.asList(day(-70), day(-70)), Arrays.asList(MTSettings.getVaccDOB(uid), MTProfiles.getUidToDOB(uid, "dd/MM/yyyy")));
        assertEquals(day(-70), text(activity, R.id.vacc_schedule_dob_tv));
        assertEquals("At birth - Due on " + day(-70, "dd MMM, yyyy"), header(groups(activity).get(0)));
        // The server id is kept to show that a new date of birth moves the same entries rather
        // than making new ones.
        long bcgId = local(uid, "BCG").getSvr_id();

        // The profile's date of birth is changed on another device: the chart offers to follow it.
        post("/usr/uprof", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid,
                "dobdate", day(-60, "dd"), "dobmonth", day(-60, "MMMM"), "dobyear", day(-60, "yyyy"));
        // Downloading profiles pulls in the date of birth changed on the server, which the chart
        // then notices.
        ProfilesDownloadIntentService.enqueueWork(app(), new Intent());
        Host.runJobs();
        activity = fromMenu();
        // Accepting the offer opens the edit dialog already filled with the new date.
        press(dialog(activity, "update_dob_fr"), AlertDialog.BUTTON_POSITIVE);
        dob = dialog(activity, "edit_dob_fr");
        assertEquals(day(-60), text(dob, R.id.edit_dob_et));
        press(dob, AlertDialog.BUTTON_POSITIVE);
        EmrSchedule bcg = local(uid, "BCG");
        assertEquals(Arrays.asList(bcgId, dayLong(-60)), Arrays.asList(bcg.getSvr_id(), bcg.getDue_date()));
        assertEquals(35, chart(uid).size());
        assertEquals(day(-60), MTSettings.getVaccDOB(uid));
        assertEquals(day(-60), text(activity, R.id.vacc_schedule_dob_tv));
        assertEquals("At birth - Due on " + day(-60, "dd MMM, yyyy"), header(groups(activity).get(0)));
    }

    @Test
    public void showsEachProfilesChartByDueTimeWithMarks() throws Exception {
        String uid = signedInUser("vacc-view@example.com");
        String cookie = MTAppLiveSingleton.getMTUserPassword();
        String child = field(post("/usr/aprof", "uuid", uid, "cookie", cookie, "firstname", "Ira", "relation", "daughter"), "uid");
        ProfilesDownloadIntentService.enqueueWork(app(), new Intent());
        Host.runJobs();
        // Another device made the child's chart and marked BCG done.
        post("/vacc/vacc", "uuid", uid, "cookie", cookie, "uid", child, "dob", day(-70));
        post("/vacc/edit", "uuid", uid, "cookie", cookie, "uid", child, "id", onServer(child, "BCG").getString("id"),
                "done_dt", day(-69, "yyyy-MM-dd"));
        chartDownloaded(child, day(-70));
        // The master profile gets a chart from a birth date about five years ago.
        chartDownloaded(uid, day(-5 * 365));

        // The vaccination reminder opens the chart of the master profile: an older child's latest groups first.
        Notification reminder = FireAlertsService.getEmrSchNotification(app(), "BCG", "Vaccination", 1073741723, false);
        // Opens the chart through the intent saved in the reminder notification's PendingIntent.
        Activity activity = open(shadowOf(reminder.contentIntent).getSavedIntent());
        assertEquals(Arrays.asList("10-12 years", "4-6 years", "2 years"), labels(activity).subList(0, 3));

        // Picks the child by its index in getAllUids, which the navigation list is expected to
        // follow.
        activity.getActionBar().setSelectedNavigationItem(Arrays.asList(MTProfiles.getAllUids()).indexOf(child));
        Host.idleFor(300);
        assertEquals(Arrays.asList("At birth", "6 weeks", "10 weeks", "14 weeks", "6 months"), labels(activity).subList(0, 5));
        assertEquals(R.drawable.ic_action_single_tick_green, mark(row(activity, local(child, "BCG"))));
        assertEquals(R.drawable.ic_action_hourglass_bot_red, mark(row(activity, local(child, "OPV 0"))));
        assertEquals(R.drawable.ic_action_hourglass_orange, mark(row(activity, local(child, "DTwP 2"))));
        assertEquals(R.drawable.ic_action_hourglass_top_light_green, mark(row(activity, local(child, "MMR 1"))));
        assertEquals("Tuberculosis", text(row(activity, local(child, "BCG")), R.id.vacc_details_tv));
    }

    @Test
    public void editsAVaccineItemAndItsReminders() throws Exception {
        String uid = signedInUser("vacc-edit@example.com");
        chartDownloaded(uid, day(-70));
        Activity activity = fromMenu();
        row(activity, local(uid, "DTwP 1")).performClick();
        AlertDialog shown = dialog(activity, "show_vacc_item");
        // DTwP 1 falls in the 6 weeks group: 42 days after a birth 70 days ago gives 28 days ago.
        assertEquals(day(-28), text(shown, R.id.vacc_item_adv_date_tv));
        // The positive button of the view dialog turns it into the edit form under the same tag.
        press(shown, AlertDialog.BUTTON_POSITIVE);

        AlertDialog edit = dialog(activity, "show_vacc_item");
        type(edit, R.id.vacc_item_adv_date_et, day(3));
        type(edit, R.id.vacc_item_rem1_et, day(1));
        type(edit, R.id.vacc_item_rem2_et, day(1));
        type(edit, R.id.vacc_item_consultyby_et, "Dr Mehta");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // Equal first and second reminders are rejected and nothing is saved, not even the doctor.
        assertEquals(app().getString(R.string.tst_rem1_rem2_same), ShadowToast.getTextOfLatestToast());
        assertEquals("", local(uid, "DTwP 1").getConsultby_doc());
        type(edit, R.id.vacc_item_rem2_et, day(2));
        type(edit, R.id.vacc_item_rem3_et, day(3));
        press(edit, AlertDialog.BUTTON_POSITIVE);

        EmrSchedule dtwp = local(uid, "DTwP 1");
        assertEquals(Arrays.asList(dayLong(3), dayLong(1), dayLong(2), dayLong(3)),
                Arrays.asList(dtwp.getAdvised_date(), dtwp.getRem_date1(), dtwp.getRem_date2(), dtwp.getRem_date3()));
        View row = row(activity, dtwp);
        assertEquals("Dr Mehta; Diphtheria, tetanus, whooping cough", text(row, R.id.vacc_details_tv));
        assertEquals(day(3, "dd MMM, yyyy"), text(row, R.id.vacc_advise_on_tv));
        JSONObject saved = onServer(uid, "DTwP 1");
        // The server keeps dates as yyyy-MM-dd, where the database keeps them as yyyyMMdd longs.
        assertEquals(Arrays.asList(day(3, "yyyy-MM-dd"), day(1, "yyyy-MM-dd"), day(2, "yyyy-MM-dd"), "Dr Mehta"),
                Arrays.asList(saved.getString("adv_dt"), saved.getString("rem1"), saved.getString("rem2"), saved.getString("consultby")));
        // Each of the three reminder dates must find the item.
        for (int d = 1; d <= 3; d++) {
            assertTrue(ids(EmrScheduleDbProxy.getReminderForDate(dayLong(d))).contains(dtwp.getId()));
        }

        // Marked done: the reminders stop.
        row.performClick();
        press(dialog(activity, "show_vacc_item"), AlertDialog.BUTTON_POSITIVE);
        edit = dialog(activity, "show_vacc_item");
        // A taken date of today marks the item done, and its reminders are no longer found.
        type(edit, R.id.vacc_item_taken_date_et, day(0));
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.drawable.ic_action_single_tick_green, mark(row));
        assertEquals(day(0, "yyyy-MM-dd"), onServer(uid, "DTwP 1").getString("done_dt"));
        assertFalse(ids(EmrScheduleDbProxy.getReminderForDate(dayLong(1))).contains(dtwp.getId()));
    }

    @Test
    public void addsAndDeletesACustomVaccine() throws Exception {
        String uid = signedInUser("vacc-custom@example.com");
        chartDownloaded(uid, day(-70));
        Activity activity = fromMenu();
        ViewGroup sixMonths = groups(activity).get(labels(activity).indexOf("6 months"));
        sixMonths.findViewById(R.id.vacc_group_item_header_ib).performClick();
        AlertDialog add = dialog(activity, "show_vacc_item");
        // The add form comes filled with the group's due date, which a save without a name must
        // not use.
        String due = text(add, R.id.vacc_item_adv_date_et);
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.tst_vacc_name_missing), ShadowToast.getTextOfLatestToast());
        assertEquals(35, chart(uid).size());

        type(add, R.id.vacc_item_name_et, "Influenza 1");
        press(add, AlertDialog.BUTTON_POSITIVE);
        EmrSchedule flu = local(uid, "Influenza 1");
        assertEquals(Arrays.asList(true, "6 months", local(uid, "OPV 1").getDue_date()),
                Arrays.asList(flu.getIs_custom(), flu.getDue_desc(), flu.getDue_date()));
        assertEquals(MTEmrSchedules.getDateInternalFormat(flu.getDue_date()), due);
        // The 6 months group now holds three rows, the new one included.
        assertEquals(3, ((ViewGroup) sixMonths.findViewById(R.id.vacc_items_container)).getChildCount());
        Map<String, String> added = sent("/vacc/acstm", uid).get(0);
        assertEquals(Arrays.asList("Influenza 1", "6 months"), Arrays.asList(added.get("name"), added.get("due_desc")));
        LocalDate dueDate = LocalDate.parse("" + flu.getDue_date(), DateTimeFormatter.BASIC_ISO_DATE);
        JSONObject saved = onServer(uid, "Influenza 1");
        assertEquals(Arrays.asList("" + flu.getSvr_id(), "1", dueDate.minusDays(7).toString()),
                Arrays.asList(saved.getString("id"), saved.getString("custom"), saved.getString("rem1")));
        // Removing the dashes from the server's reminder gives the local long, so the two copies
        // agree.
        assertEquals(saved.getString("rem1").replace("-", ""), "" + flu.getRem_date1());

        row(activity, flu).performClick();
        press(dialog(activity, "show_vacc_item"), AlertDialog.BUTTON_NEUTRAL);
        press(dialog(activity, "rec_del_fr_view"), AlertDialog.BUTTON_POSITIVE);
        assertNull(local(uid, "Influenza 1"));
        assertNull(row(activity, flu));
        // The delete posts the server id, so the server copy is gone as well.
        assertEquals("" + flu.getSvr_id(), sent("/vacc/rcstm", uid).get(0).get("id"));
        assertNull(onServer(uid, "Influenza 1"));
    }
}
