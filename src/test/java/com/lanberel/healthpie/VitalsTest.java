package com.lanberel.healthpie;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.lanberel.healthpie.loginRegistration.OnLoginMainActivity;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsDataDbProxy;
import com.lanberel.healthpie.model.VitalChartsMetaDownloadIS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Vital charts as a signed-in user sees them, against the stand-in server. */
public class VitalsTest extends ServerTest {

    static String uid;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String day(int daysAgo) {
        return Utils.getDateFromTimeStampInMillis(System.currentTimeMillis() - daysAgo * Utils.oneDayIntervalInMillis, "yyyy-MM-dd");
    }

    /** Stores a reading on the server as another device of the user would. */
    static void seed(String vid, String dateTime, String value) throws Exception {
        post("/vtl/ardg", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid,
                "date_time", dateTime, "doubles", vid + ":" + value, "type", "vital");
    }

    /** The user's readings of a vid on the server, as another device of the user would fetch them. */
    static String onServer(String vid) throws Exception {
        return post("/vtl/grdg", "uuid", uid, "cookie", MTAppLiveSingleton.getMTUserPassword(), "uid", uid,
                "vid", vid, "type", "vital", "from_date", "", "to_date", "");
    }

    /** A signed-in user whose device has the vital catalogue, as the start leaves it. */
    static void signedInWithCatalogue(String email) throws Exception {
        uid = signedInUser(email);
        VitalChartsMetaDownloadIS.enqueueWork(app(), new Intent());
        Host.runJobs();
    }

    /** Starts the activity and runs the work it enqueues. */
    static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        long t0 = System.currentTimeMillis();
        Host.RAN.clear();
        Host.runJobs();
        System.out.println("RAN " + (System.currentTimeMillis() - t0) + " " + Host.RAN);
        return activity;
    }

    static Intent nextScreen() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next;
    }

    static View withTag(View view, int key, Object tag) {
        if (tag.equals(view.getTag(key))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), key, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    static CombinedData chartData(Activity activity) throws Exception {
        Field data = Chart.class.getDeclaredField("mData");
        data.setAccessible(true);
        return (CombinedData) data.get(activity.findViewById(R.id.single_combined_chart));
    }

    /** The values drawn on the vital chart, one list per data set, oldest first. */
    static List<List<Float>> drawn(Activity activity) throws Exception {
        List<List<Float>> sets = new ArrayList<>();
        for (LineDataSet set : chartData(activity).getLineData().getDataSets()) {
            List<Float> vals = new ArrayList<>();
            for (Entry e : set.getYVals()) vals.add(e.getVal());
            sets.add(vals);
        }
        return sets;
    }

    static List<Float> range(float from, float to) {
        List<Float> vals = new ArrayList<>();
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
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        Host.runJobs();
    }

    @Test
    public void viewChartDownloadsReadingsAndFlingsAYearAtATime() throws Exception {
        signedInWithCatalogue("c1@example.com");
        // A weight reading every ten days over the last 443 days, 60 kg the latest.
        for (int d = 0; d < 45; d++) seed("1", day(3 + 10 * d) + " 08:00:00", String.valueOf(60 + d));
        Activity main = open(OnLoginMainActivity.getThisActivityIntent(app()));
        withTag(main.getWindow().getDecorView(), R.id.activity_name, "vital_charts").performClick();
        Activity charts = open(nextScreen());

        assertEquals(1, server.requests("/vtl/grdg").size());
        assertEquals(uid, server.requests("/vtl/grdg").get(0).get("uid"));
        assertEquals(List.of(range(96, 60)), drawn(charts));
        assertEquals("Weight Chart (kg)", text(charts, R.id.left_axis_label_tv));
        assertEquals("Date (" + Utils.getDisplayFormatDate(day(365)) + " to " + Utils.getDisplayFormatDate(day(0)) + ")",
                text(charts, R.id.top_axis_label_tv));

        fling(charts, 400);
        assertEquals(List.of(range(104, 97)), drawn(charts));
        fling(charts, -400);
        assertEquals(List.of(range(96, 60)), drawn(charts));

        // Opened again the same day, the readings are not stale; a refresh downloads them again without duplicates.
        charts = open(new Intent(app(), charts.getClass()));
        assertEquals(1, server.requests("/vtl/grdg").size());
        shadowOf(charts).clickMenuItem(R.id.vitals_charts_refresh);
        Host.runJobs();
        assertEquals(2, server.requests("/vtl/grdg").size());
        assertEquals(Long.valueOf(45), VitalChartsDataDbProxy.getVitalChartDataCountForVidNUid("1", uid));
        assertEquals(List.of(range(96, 60)), drawn(charts));
    }
}
