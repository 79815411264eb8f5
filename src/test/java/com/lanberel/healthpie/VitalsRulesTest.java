/*
 * Checks the rules the vital chart screens and the MTCharts, MTCombinedChart and
 * VitalChartsDataDbProxy calls keep: the error page, the add dialog's entries and checks, unit
 * conversion, one stored reading per profile, vital and time, and the date window the chart shows.
 * The helpers come from VitalsTest by static import and share its static state.
 * signedInWithCatalogue sets uid, and open sets the current screen. seed, sent, dialog and drawn
 * read that state, so each test signs in before it uses them. Host.runJobs and idle are called
 * after each user step so that queued work and dialogs finish before the asserts.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.MTCombinedChart;
import com.lanberel.healthpie.model.MTGcm;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsDataDbProxy;
import com.lanberel.healthpie.model.greenadogen.VitalChartData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.lanberel.healthpie.VitalsTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the vital chart jobs rest on: the error page, the add dialog's entries and checks, units, date windows, one reading per time. */
public class VitalsRulesTest extends ServerTest {

    static long datetime(int daysAgo, String time) {
        return Long.parseLong((day(daysAgo) + time).replaceAll("[^0-9]", ""));
    }

    @Test
    public void aChartThatCannotBeDrawnShowsTheErrorPageAndItsRetryDownloadsAgain() throws Exception {
        signedInWithCatalogue("error@example.com");
        // The reading goes to the server only, so the first open below has to download it.
        seed("1:70", day(2) + " 08:00:00");
        open(MTGcm.getActivityIntentFreshOpen(app(), "vital_charts"));
        // A stored reading without a value cannot be drawn.
        VitalChartsDataDbProxy.insertOrReplace(new VitalChartData(null, "1", uid, datetime(1, " 08:00:00"), null));
        Activity charts = open(MTGcm.getActivityIntentFreshOpen(app(), "vital_charts"));
        assertEquals(View.VISIBLE, charts.findViewById(R.id.mt_error_page_container).getVisibility());
        assertEquals(View.GONE, charts.findViewById(R.id.chart_scrollview_container).getVisibility());
        assertEquals(charts.getString(R.string.error_loading_retry_string), text(charts, R.id.mt_error_tv));
        // The count is zero, so neither the bad row nor the reading downloaded earlier is still
        // stored for this vid and user.
        assertEquals(Long.valueOf(0), VitalChartsDataDbProxy.getVitalChartDataCountForVidNUid("1", uid));

        charts.findViewById(R.id.mt_error_retry_button).performClick();
        Host.runJobs();
        // The retry adds a download request, which brings this user's total to two.
        assertEquals(2, sent("/vtl/grdg").size());
        assertEquals(View.GONE, charts.findViewById(R.id.mt_error_page_container).getVisibility());
        assertEquals(View.VISIBLE, charts.findViewById(R.id.chart_scrollview_container).getVisibility());
        assertEquals(View.VISIBLE, charts.findViewById(R.id.combinedchart_single_chart_container).getVisibility());
        // Only the server's reading of 70 comes back and is drawn, as a single data set.
        assertEquals(List.of(List.of(70f)), drawn(charts));
    }

    @Test
    public void addDialogOpensForAnEmptyGroupFromTheMenuAndOnADoubleTapAndRefusesBadInput() throws Exception {
        signedInWithCatalogue("add@example.com");
        // With no readings stored, opening the screen brings up the add dialog with its prompt
        // shown.
        Activity charts = open(MTGcm.getActivityIntentFreshOpen(app(), "vital_charts"));
        AlertDialog add = dialog("addentry_chart");
        assertEquals(View.VISIBLE, add.findViewById(R.id.add_chart_entry_prompt_tv).getVisibility());
        EditText date = add.findViewById(R.id.add_chart_entry_date_et);
        assertEquals(Utils.getCurrentTime("dd/MM/yyyy"), date.getText().toString());

        // Each row holds a value, a date and the name of the toast string that the refusal must
        // show. The last row uses a day that doesn't exist in February.
        String[][] refused = {{"", date.getText().toString(), "tst_vital_entry_value_invalid"},
                {"seventy", date.getText().toString(), "tst_vital_entry_value_invalid"},
                {"70", "31/02/2026", "tst_enter_date_valid_int_format"}};
        for (String[] input : refused) {
            valueFields(add)[0].setText(input[0]);
            date.setText(input[1]);
            press(add, AlertDialog.BUTTON_POSITIVE);
            assertTrue(add.isShowing());
            // Turns the string resource name into its id, so the toast text can be compared in the
            // current locale.
            int message = charts.getResources().getIdentifier(input[2], "string", charts.getPackageName());
            assertEquals(charts.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // No refused entry reaches the database or the queue of readings to send.
        assertEquals(Long.valueOf(0), VitalChartsDataDbProxy.getAllVitalChartDataCount());
        assertTrue(MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("vital_add_reading").isEmpty());
        press(add, AlertDialog.BUTTON_NEGATIVE);

        shadowOf(charts).clickMenuItem(R.id.vitals_charts_add_entry);
        idle();
        add = dialog("addentry_chart");
        // Opened from the menu, the same dialog has its prompt hidden.
        assertEquals(View.GONE, add.findViewById(R.id.add_chart_entry_prompt_tv).getVisibility());
        valueFields(add)[0].setText("70.4");
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(List.of(70.4f)), drawn(charts));

        // A double tap on the chart offers the chart's top value on today's date.
        View chart = charts.findViewById(R.id.single_combined_chart);
        long t = SystemClock.uptimeMillis();
        int[][] taps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_UP, 50}, {MotionEvent.ACTION_DOWN, 150}, {MotionEvent.ACTION_UP, 200}};
        // Each tap row is an action and a time offset in milliseconds. Offsets below 150 belong to
        // the first tap, whose down time is t. The second tap's down time is t + 150, so its DOWN
        // lands at t + 150 and its UP at t + 200. Every event is at x 200, y 150.
        for (int[] tap : taps) chart.dispatchTouchEvent(MotionEvent.obtain(t + (tap[1] < 150 ? 0 : 150), t + tap[1], tap[0], 200, 150, 0));
        idle();
        add = dialog("addentry_chart");
        assertEquals("70", valueFields(add)[0].getText().toString());
        assertEquals(Utils.getCurrentTime("dd/MM/yyyy"), ((TextView) add.findViewById(R.id.add_chart_entry_date_et)).getText().toString());
    }

    @Test
    public void valuesConvertBetweenUnitsByTheirScales() throws Exception {
        signedInWithCatalogue("scales@example.com");
        // Unit options for catalogue ids 1 and 9, which the test uses as weight and sugar.
        Bundle weight = MTCharts.getUnitOptions(1L), sugar = MTCharts.getUnitOptions(9L);
        // The kg-to-lb scale is 2.2046, so 10 kg is 22.046 lb, and the next line converts it back.
        assertEquals(22.046f, MTCharts.convertUnits(10f, "kg", "lb", weight), 0.001f);
        assertEquals(10f, MTCharts.convertUnits(22.046f, "lb", "kg", weight), 0.001f);
        // 180 mg/dL becomes 9.99 mmol/L, a ratio of about 18.02.
        assertEquals(9.99f, MTCharts.convertUnits(180f, "mg/dL", "mmol/L", sugar), 0.001f);
        assertNull(MTCharts.convertUnits(null, "kg", "lb", weight));

        // The arguments are the profile, the vid, the date-time, the value text, the unit it was
        // entered in, the unit to store and the options. 5.55 mmol/L × about 18.02 is stored as
        // about 100 mg/dL.
        Long row = MTCharts.addChartEntry(uid, "9", day(1) + " 07:30:00", "5.55", "mmol/L", "mg/dL", sugar);
        assertEquals(100f, VitalChartsDataDbProxy.getVitalChartDataForId(row).getValue(), 0.01f);
        // An entry unit missing from the options gives null, and so does a date without a time on
        // the next line.
        assertNull(MTCharts.addChartEntry(uid, "9", day(1) + " 07:30:00", "5.55", "stone", "mg/dL", sugar));
        assertNull(MTCharts.addChartEntry(uid, "9", day(1), "5.55", "mmol/L", "mg/dL", sugar));
    }

    @Test
    public void aReadingIsKeptOncePerProfileVitalAndTime() throws Exception {
        signedInWithCatalogue("once@example.com");
        String other = "2001";
        MTCharts.addChartEntry(other, "1", day(3) + " 08:00:00", "50", "kg", "kg", MTCharts.getUnitOptions(1L));
        // The downloaded JSON maps the unit to date-time keys and values. Two of the keys name the
        // same moment: the bare day(2) and day(2) at midnight.
        String downloaded = "{\"kg\":{\"" + day(3) + " 08:00:00\":\"70\",\"" + day(2) + "\":\"71\",\"" + day(2) + " 00:00:00\":\"71.5\"}}";
        assertTrue(MTCharts.saveSortedDatesVitalData(downloaded, uid, "1"));
        // Saving again with 69 in place of 70 must overwrite the row, not add one.
        assertTrue(MTCharts.saveSortedDatesVitalData(downloaded.replace("\"70\"", "\"69\""), uid, "1"));
        List<VitalChartData> rows = VitalChartsDataDbProxy.getAllVitalChartDataOrderedASCByDateTime("1", uid);
        assertEquals(2, rows.size());
        assertEquals(69f, rows.get(0).getValue(), 0);
        assertEquals(71.5f, rows.get(1).getValue(), 0);
        assertEquals(datetime(2, " 00:00:00"), (long) rows.get(1).getDatetime());

        // A manual entry at the same time replaces the downloaded 69 with 68.
        MTCharts.addChartEntry(uid, "1", day(3) + " 08:00:00", "68", "kg", "kg", MTCharts.getUnitOptions(1L));
        rows = VitalChartsDataDbProxy.getAllVitalChartDataOrderedASCByDateTime("1", uid);
        assertEquals(2, rows.size());
        assertEquals(68f, rows.get(0).getValue(), 0);
        // The other profile's reading at the same vid and time is left as it was.
        assertEquals(50f, VitalChartsDataDbProxy.getAllVitalChartDataOrderedASCByDateTime("1", other).get(0).getValue(), 0);
    }

    @Test
    public void theChartShowsAYearOrTheWholeOfASmallSetAndPagesAYearAtATime() throws Exception {
        signedInWithCatalogue("window@example.com");
        String[] vids = {"1"};
        // One year back from today, made by lowering the year in the date string and keeping the
        // month and day.
        String today = day(0), yearAgo = (Integer.parseInt(today.substring(0, 4)) - 1) + today.substring(4);
        String twoYearsAgo = (Integer.parseInt(today.substring(0, 4)) - 2) + today.substring(4);
        // With no readings, the window runs from 365 days ago to today.
        assertArrayEquals(new String[]{day(365), today}, MTCombinedChart.getFromToDate(vids, null, null, uid, null));

        Bundle kg = MTCharts.getUnitOptions(1L);
        for (int d : new int[]{40, 20, 10}) MTCharts.addChartEntry(uid, "1", day(d) + " 08:00:00", "70", "kg", "kg", kg);
        // When all readings fall within the year, the window is exactly the first through the last
        // reading day, here 40 to 10 days ago.
        assertArrayEquals(new String[]{day(40), day(10)}, MTCombinedChart.getFromToDate(vids, null, null, uid, null));

        // 45 readings 500 to 544 days ago push the data past a year, so the window is capped at
        // one year, ending today.
        for (int d = 0; d < 45; d++) MTCharts.addChartEntry(uid, "1", day(500 + d) + " 08:00:00", "70", "kg", "kg", kg);
        assertArrayEquals(new String[]{yearAgo, today}, MTCombinedChart.getFromToDate(vids, null, null, uid, null));
        // Paging with true moves one year further back. False moves one year forward, and at the
        // newest year it stays there.
        assertArrayEquals(new String[]{twoYearsAgo, yearAgo}, MTCombinedChart.getFromToDate(vids, yearAgo, today, uid, true));
        assertArrayEquals(new String[]{yearAgo, today}, MTCombinedChart.getFromToDate(vids, twoYearsAgo, yearAgo, uid, false));
        assertArrayEquals(new String[]{yearAgo, today}, MTCombinedChart.getFromToDate(vids, yearAgo, today, uid, false));
    }
}
