/*
 * Drives the vital chart and overall stats screens through Robolectric as a signed-in user,
 * checking both what the charts hold and the forms the app posts. The static helpers are shared
 * with VitalsRulesTest. signedInWithCatalogue sets uid, and open sets screen. sent, dialog, leave
 * and press act on that state, so they always refer to the latest user and the latest opened
 * activity. Host.runJobs runs the background work that screens and dialogs enqueue, and idle
 * drains the main looper so menu actions and dialogs settle. Chart contents are read by reflection
 * from the MPAndroidChart view's private data field.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsDataDbProxy;
import com.lanberel.healthpie.model.VitalChartsMetaDownloadIS;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.VitalChartData;
import com.lanberel.healthpie.settingsPreferences.SettingsActivity;
import com.lanberel.healthpie.settingsPreferences.VitalChartsSettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vital charts as a signed-in user sees them, against the stand-in server. */
public class VitalsTest extends ServerTest {

    /**
     * The signed-in user's id, set per test. seed and onServer post it as both uuid and uid, and
     * sent keeps only requests carrying it as uuid.
     */
    static String uid;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String day(int daysAgo) {
        // Subtracts whole days in milliseconds from now and formats the result as yyyy-MM-dd, so
        // day(0) is today.
        return Utils.getDateFromTimeStampInMillis(System.currentTimeMillis() - daysAgo * Utils.oneDayIntervalInMillis, "yyyy-MM-dd");
    }

    /** Stores readings ("vid:value,...") on the server as another device of the user would. */
    static void seed(String doubles, String dateTime) throws Exception {
        // Posts as the user, with the stored password as the cookie. The doubles text lists
        // vid:value pairs, so "5:120,6:80" stores two readings at one date-time.
        post("/vtl/ardg", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid,
                "date_time", dateTime, "doubles", doubles, "type", "vital");
    }

    /** The user's readings of a vid on the server, as another device of the user would fetch them. */
    static String onServer(String vid) throws Exception {
        // Empty from and to dates are passed. The raw response text is returned, and the tests
        // match it for "date-time":"value" pairs.
        return post("/vtl/grdg", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid,
                "vid", vid, "type", "vital", "from_date", "", "to_date", "");
    }

    /** A signed-in user whose device has the vital catalogue, as the start leaves it. */
    static void signedInWithCatalogue(String email) throws Exception {
        uid = signedInUser(email);
        // The catalogue download is enqueued with an empty intent and run to the end, so every
        // chart screen opened afterwards finds the vital catalogue stored.
        VitalChartsMetaDownloadIS.enqueueWork(app(), new Intent());
        Host.runJobs();
    }

    /**
     * The controller of the most recently opened activity. dialog looks up fragments in it, and
     * leave pauses it.
     */
    static ActivityController<? extends Activity> screen;

    /** Starts the activity and runs the work it enqueues. */
    static Activity open(Intent intent) throws Exception {
        // The activity class is loaded from the intent's component, so only explicit intents work
        // here. setup() takes the activity through create, start and resume before the jobs it
        // enqueued are run.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Host.runJobs();
        return screen.get();
    }

    /** The user leaves the screen: the work queued for it is sent. */
    static void leave() throws Exception {
        // Pausing is enough to send the queued work. The activity is not destroyed and can still
        // be read afterwards.
        screen.pause();
        Host.runJobs();
    }

    /** The requests of the signed-in user to a path. */
    static List<Map<String, String>> sent(String path) {
        List<Map<String, String>> mine = new ArrayList<>();
        // Requests from other users or from the sign-in steps are skipped, which keeps counts per
        // test.
        for (Map<String, String> form : server.requests(path)) if (uid.equals(form.get("uuid"))) mine.add(form);
        return mine;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextScreen() {
        // Taking the next started intent consumes it, so each call returns a later screen.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next;
    }

    static View withTag(View view, int key, Object tag) {
        // Depth-first search that returns the first view whose tag under key equals tag, or null.
        // tag must be non-null because equals is called on it.
        if (tag.equals(view.getTag(key))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), key, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog dialog(String tag) {
        // Finds the DialogFragment by tag in the current screen and fails the test if it is
        // absent. Its dialog is then cast to AlertDialog.
        Fragment fragment = screen.get().getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) ((DialogFragment) fragment).getDialog();
    }

    static void press(AlertDialog dialog, int button) throws Exception {
        // After the click, the looper is drained so the dialog's handlers and dismissal run. The
        // jobs are run so any save or send they enqueue is done before the asserts.
        dialog.getButton(button).performClick();
        idle();
        Host.runJobs();
    }

    static EditText[] valueFields(AlertDialog add) {
        // One EditText per child of the values container, in layout order. Blood pressure gives
        // two fields, systolic and then diastolic.
        ViewGroup container = add.findViewById(R.id.add_chart_entry_values_container);
        EditText[] fields = new EditText[container.getChildCount()];
        for (int i = 0; i < fields.length; i++) fields[i] = (EditText) container.getChildAt(i);
        return fields;
    }

    static Object chartData(Activity activity, int chartId) throws Exception {
        // Chart keeps its data in the private mData field, so reflection is the way to read what
        // was set on the view.
        Field data = Chart.class.getDeclaredField("mData");
        data.setAccessible(true);
        return data.get(activity.findViewById(chartId));
    }

    /** The values drawn on the vital chart, one list per data set, oldest first. */
    static List<List<Float>> drawn(Activity activity) throws Exception {
        List<List<Float>> sets = new ArrayList<>();
        for (LineDataSet set : ((CombinedData) chartData(activity, R.id.single_combined_chart)).getLineData().getDataSets()) {
            List<Float> vals = new ArrayList<>();
            // Entries are collected in data set order, which is how the expected lists are
            // written, oldest first.
            for (Entry e : set.getYVals()) vals.add(e.getVal());
            sets.add(vals);
        }
        return sets;
    }

    static List<Float> range(float from, float to) {
        List<Float> vals = new ArrayList<>();
        // Inclusive run in steps of one, going up or down depending on the ends. range(96, 60)
        // gives 96, 95 … 60, which is 37 values, and equal ends give a single value.
        for (float v = from; from < to ? v <= to : v >= to; v += from < to ? 1 : -1) vals.add(v);
        return vals;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A quick horizontal swipe over the chart; dx > 0 swipes to the right. */
    static void fling(Activity activity, float dx) throws Exception {
        View chart = activity.findViewById(R.id.single_combined_chart);
        long t = SystemClock.uptimeMillis();
        float x = 300, y = 150;
        // DOWN at x 300, then three MOVEs at quarter steps every 10 ms, then UP at x + dx at 40
        // ms. With dx 400 the moves pass 400, 500 and 600 and the finger lifts at 700.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        Host.runJobs();
    }

    @Test
    public void viewChartDownloadsReadingsAndFlingsAYearAtATime() throws Exception {
        signedInWithCatalogue("c1@example.com");
        // A weight reading every ten days over the last 443 days, 60 kg the latest.
        for (int d = 0; d < 45; d++) seed("1:" + (60 + d), day(3 + 10 * d) + " 08:00:00");
        Activity main = open(OnLoginMainActivity.getThisActivityIntent(app()));
        withTag(main.getWindow().getDecorView(), R.id.activity_name, "vital_charts").performClick();
        Activity charts = open(nextScreen());

        // Opening the screen triggers exactly one download request, for the user's own uid.
        assertEquals(1, sent("/vtl/grdg").size());
        assertEquals(uid, sent("/vtl/grdg").get(0).get("uid"));
        // Readings up to 365 days back are drawn: d from 0 to 36, since 3 + 10 × 36 = 363. Oldest
        // first, that runs from 96 down to 60.
        assertEquals(List.of(range(96, 60)), drawn(charts));
        assertEquals("Weight Chart (kg)", text(charts, R.id.left_axis_label_tv));
        String yearAgo = (Integer.parseInt(day(0).substring(0, 4)) - 1) + day(0).substring(4);
        assertEquals("Date (" + Utils.getDisplayFormatDate(yearAgo) + " to " + Utils.getDisplayFormatDate(day(0)) + ")",
                text(charts, R.id.top_axis_label_tv));

        fling(charts, 400);
        // Swiping right shows the year before, which holds d from 37 to 44, 373 to 443 days ago.
        // Oldest first, that is 104 down to 97.
        assertEquals(List.of(range(104, 97)), drawn(charts));
        fling(charts, -400);
        assertEquals(List.of(range(96, 60)), drawn(charts));

        // Opened again the same day, the readings are not stale; a refresh downloads them again without duplicates.
        charts = open(new Intent(app(), charts.getClass()));
        // The count is still one, so reopening on the same day sent no new download.
        assertEquals(1, sent("/vtl/grdg").size());
        shadowOf(charts).clickMenuItem(R.id.vitals_charts_refresh);
        Host.runJobs();
        assertEquals(2, sent("/vtl/grdg").size());
        // 45 stored rows after the second download shows the refresh replaced readings rather than
        // adding copies.
        assertEquals(Long.valueOf(45), VitalChartsDataDbProxy.getVitalChartDataCountForVidNUid("1", uid));
        assertEquals(List.of(range(96, 60)), drawn(charts));
    }

    @Test
    public void addReadingFromADeepLinkIsQueuedSentAndDrawn() throws Exception {
        signedInWithCatalogue("c2@example.com");
        // Systolic 120 and diastolic 80 are stored under vids 5 and 6 at the same time.
        seed("5:120,6:80", day(2) + " 08:00:00");
        // The baseline count includes seed's own post, so the later check counts only what the app
        // sends.
        int sent = sent("/vtl/ardg").size();
        Activity main = open(OnLoginMainActivity.getThisActivityIntent(app()));
        // The link of a blood pressure ad in a health article.
        Utils.parseWebViewURLAndOpenInternalAd(main, app(), "https://www.healthapp.example/iad/eng/vital_charts/aentry/" + uid + "/5");
        Activity charts = open(nextScreen());

        AlertDialog add = dialog("addentry_chart");
        assertEquals(View.VISIBLE, add.findViewById(R.id.add_chart_entry_prompt_tv).getVisibility());
        EditText[] values = valueFields(add);
        assertEquals(List.of("Systolic", "Diastolic"), List.of(values[0].getHint().toString(), values[1].getHint().toString()));
        values[0].setText("130");
        values[1].setText("85");
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertFalse(add.isShowing());
        // Each component is its own data set: the downloaded value first, then today's entry.
        assertEquals(List.of(List.of(120f, 130f), List.of(80f, 85f)), drawn(charts));
        List<String> legend = new ArrayList<>();
        for (LineDataSet set : ((CombinedData) chartData(charts, R.id.single_combined_chart)).getLineData().getDataSets()) legend.add(set.getLabel());
        assertEquals(List.of("Systolic", "Diastolic"), legend);

        leave();
        // Both new readings are sent only on leaving, one post per vid.
        assertEquals(sent + 2, sent("/vtl/ardg").size());
        // The reading is stored on the server under today's date with a time of day, and its value
        // has one decimal place.
        assertTrue(onServer("5").matches(".*\"" + day(0) + " [0-9:]{8}\":\"130.0\".*"));
        assertTrue(onServer("6").matches(".*\"" + day(0) + " [0-9:]{8}\":\"85.0\".*"));
    }

    @Test
    public void editAndDeleteReadingsInTheTable() throws Exception {
        signedInWithCatalogue("c3@example.com");
        // Weights are 72, 71 and 70 kg at 1, 2 and 3 days ago, so the oldest row is the 70 from 3
        // days ago.
        for (int d = 1; d <= 3; d++) seed("1:" + (73 - d), day(d) + " 08:00:00");
        Activity charts = open(MTGcm.getActivityIntentFreshOpen(app(), "vital_charts"));
        List<VitalChartData> readings = VitalChartsDataDbProxy.getAllVitalChartDataOrderedASCByDateTime("1", uid);
        assertEquals(3, readings.size());

        shadowOf(charts).clickMenuItem(R.id.vitals_charts_tabular_view);
        idle();
        AlertDialog table = dialog("editdeleteentry_chart");
        // Table rows are tagged with the database id of their reading, which is how this test
        // finds the oldest and middle rows.
        View oldest = table.findViewById(R.id.vital_tabular_container).findViewWithTag("reading_item_window_ll_" + readings.get(0).getId());
        View middle = table.findViewById(R.id.vital_tabular_container).findViewWithTag("reading_item_window_ll_" + readings.get(1).getId());
        assertEquals("Weight readings (kg)", ((TextView) table.findViewById(R.id.vital_tabular_header_item_header_tv)).getText().toString());
        assertEquals("71.0", ((TextView) middle.findViewById(R.id.vital_value_tv)).getText().toString());

        middle.findViewById(R.id.vital_edit_btn).performClick();
        idle();
        AlertDialog edit = dialog("editentry_chart");
        // The label shows the reading's day in dd/MM/yyyy, converted from the stored yyyy-MM-dd.
        assertEquals("Weight (kg) on " + Utils.convertDateTimeFormat(day(2), "yyyy-MM-dd", "dd/MM/yyyy"),
                ((TextView) edit.findViewById(R.id.edit_chart_entry_label_tv)).getText().toString());
        EditText value = edit.findViewById(R.id.edit_chart_entry_value_et);
        assertEquals("71.0", value.getText().toString());
        value.setText("75.5");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("75.5", ((TextView) middle.findViewById(R.id.vital_value_tv)).getText().toString());

        oldest.findViewById(R.id.vital_delete_btn).performClick();
        idle();
        // The delete confirmation is shown under the same editentry_chart tag as the edit dialog.
        press(dialog("editentry_chart"), AlertDialog.BUTTON_POSITIVE);
        // The deleted row is hidden, not removed from the table.
        assertEquals(View.GONE, oldest.getVisibility());

        press(table, AlertDialog.BUTTON_POSITIVE);
        // After the table is closed, the chart holds the edited 75.5 from day 2 and the 72 from
        // day 1, oldest first.
        assertEquals(List.of(List.of(75.5f, 72f)), drawn(charts));
        leave();
        String weights = onServer("1");
        assertTrue(weights, weights.contains("\"" + day(2) + " 08:00:00\":\"75.5\""));
        // No reading from 3 days ago is left on the server once the delete is sent.
        assertFalse(weights, weights.contains(day(3)));
    }

    @Test
    public void readingsOfADayTakenAtDifferentTimesAllShowInTheTable() throws Exception {
        signedInWithCatalogue("c6@example.com");
        seed("9:96", day(1) + " 08:00:00");
        // Vids 9 and 10 are on the same day at different hours.
        seed("10:140", day(1) + " 10:00:00");
        Activity main = open(OnLoginMainActivity.getThisActivityIntent(app()));
        Utils.parseWebViewURLAndOpenInternalAd(main, app(), "https://www.healthapp.example/iad/eng/vital_charts/aentry/" + uid + "/9");
        Activity charts = open(nextScreen());
        // The link opens the add dialog first. It is cancelled so the table can be opened from the
        // menu.
        press(dialog("addentry_chart"), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(charts).clickMenuItem(R.id.vitals_charts_tabular_view);
        idle();
        View table = dialog("editdeleteentry_chart").findViewById(R.id.vital_tabular_container);
        for (String vid : new String[]{"9", "10"}) {
            // Each vid's reading must have its own tagged row in the one table.
            assertNotNull(vid, table.findViewWithTag("reading_item_window_ll_" + VitalChartsDataDbProxy.getAllVitalChartDataOrderedASCByDateTime(vid, uid).get(0).getId()));
        }
    }

    @Test
    public void unitSettingChangesTheUnitReadingsAreShownAndEnteredIn() throws Exception {
        signedInWithCatalogue("units@example.com");
        seed("1:70", day(2) + " 08:00:00");
        Activity settings = open(new Intent(app(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, VitalChartsSettingsFragment.class.getName()));
        PreferenceFragment units = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListPreference weightUnit = (ListPreference) units.findPreference("vital_chart_user_unit_1");
        ListView list = units.getView().findViewById(android.R.id.list);
        // Position 1 of the preference list opens the list dialog of the weight unit preference.
        // The dialog's item is then chosen by the index of "lb" among the preference's values.
        list.performItemClick(null, 1, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, weightUnit.findIndexOfValue("lb"), 0);
        idle();
        assertEquals("lb", weightUnit.getValue());

        Utils.startVitalsActivity(settings);
        Activity charts = open(nextScreen());
        assertEquals("Weight Chart (lb)", text(charts, R.id.left_axis_label_tv));
        // The stored 70 kg is drawn in lb: 70 × 2.2046 ≈ 154.32.
        assertEquals(70 * 2.2046f, drawn(charts).get(0).get(0), 0.01f);

        shadowOf(charts).clickMenuItem(R.id.vitals_charts_add_entry);
        idle();
        AlertDialog add = dialog("addentry_chart");
        // The add dialog's unit spinner starts on the unit chosen in the settings.
        assertEquals("Pound", ((Spinner) add.findViewById(R.id.add_chart_entry_unit_spinner)).getSelectedItem());
        valueFields(add)[0].setText("165");
        press(add, AlertDialog.BUTTON_POSITIVE);
        // A value entered in lb is drawn as entered, after the existing reading.
        assertEquals(165f, drawn(charts).get(0).get(1), 0.01f);
        leave();
        String doubles = sent("/vtl/ardg").get(sent("/vtl/ardg").size() - 1).get("doubles");
        // The value sent in doubles is in kg. The "1:" prefix of the vid is skipped, and 165 /
        // 2.2046 ≈ 74.84.
        assertEquals(165 / 2.2046f, Float.parseFloat(doubles.substring(2)), 0.01f);
    }

    static Record prescription(String uid, int daysAgo, int days) {
        // The start is daysAgo whole days before now, and the end field below is the start plus
        // days. The key field joins the uid and daysAgo, so each call with a different day gives a
        // different key.
        long start = System.currentTimeMillis() - daysAgo * Utils.oneDayIntervalInMillis;
        return new Record(null, Long.valueOf(uid), "prs", -1L, 0L, 0L, start, "Fever", "", "", "", "{}", "", 0L, uid + "_" + daysAgo,
                (short) 0, (short) 1, start + days * Utils.oneDayIntervalInMillis, 0L, start, false, "b2c_prs");
    }

    @Test
    public void overallStatsShowTheIllnessDaysOfEachProfile() throws Exception {
        uid = signedInUser("c8@example.com");
        // A second profile, 2001, whose readings should land on its own row of the chart.
        MTProfiles.saveProfile("2001", "Ravi", "Rao", "", "", "", "", "", "", "male", "Pune", "India", "", "", "", "son");
        RecordDbProxy.insertOrReplace(prescription(uid, 100, 7));
        RecordDbProxy.insertOrReplace(prescription(uid, 30, 40));
        RecordDbProxy.insertOrReplace(prescription("2001", 10, 1));

        Activity stats = open(MTGcm.getActivityIntentFreshOpen(app(), "overall_stats"));
        BubbleData data = (BubbleData) chartData(stats, R.id.overall_stats_bubble_chart);
        // 366 x values cover each day of the past year plus today.
        assertEquals(366, data.getXVals().size());
        List<String> bubbles = new ArrayList<>();
        for (BubbleDataSet set : data.getDataSets()) {
            for (BubbleEntry e : set.getYVals()) bubbles.add(set.getLabel() + " row " + (int) e.getVal() + " day " + e.getXIndex() + " size " + (int) e.getSize());
        }
        // A bubble sits on x index 365 minus daysAgo, so 100 days ago gives 265. Its row is 1 for
        // the signed-in user and 2 for profile 2001.
        assertEquals(List.of(MTProfiles.getUidToFirstName(uid) + " row 1 day 265 size 7", MTProfiles.getUidToFirstName(uid) + " row 1 day 335 size 10",
                "Ravi row 2 day 355 size 3"), bubbles);

        // Drawn, the chart shows the month of each labelled first day and keeps its bubbles whole.
        List<String> texts = new ArrayList<>();
        View chart = stats.findViewById(R.id.overall_stats_bubble_chart);
        // A Canvas subclass records every text drawn. It also fails the test if any circle extends
        // past the chart view's bounds.
        chart.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                assertTrue("bubble cut", x - r >= 0 && x + r <= chart.getWidth() && y - r >= 0 && y + r <= chart.getHeight());
                texts.add("bubble");
            }
        });
        // Labels in M/yy format must appear for each of the last twelve months.
        for (int m = 0; m < 12; m++) assertTrue(texts.contains(LocalDate.now().minusMonths(m).format(DateTimeFormatter.ofPattern("M/yy"))));
        // Exactly three bubbles are drawn, one per prescription.
        assertEquals(3, Collections.frequency(texts, "bubble"));
    }
}
