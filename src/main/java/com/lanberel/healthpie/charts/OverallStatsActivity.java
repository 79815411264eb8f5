/*
 * onCreate runs the common drawer setup. Only when Utils.isShowActivity allows this screen does it
 * inflate the stats layout into the content frame, set an empty menu and build the chart. The date
 * range, x slots and per-profile y data go into an MTCombinedChart. Its bubble data is then drawn
 * in the layout's BubbleChart.
 */
package com.lanberel.healthpie.charts;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.BubbleChart;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.MTCombinedChart;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.Utils;

/**
 * Overall stats screen: a bubble chart of the illness days of each profile's prescriptions over
 * the last year, one row per profile.
 */
public class OverallStatsActivity extends MTNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen name and title are set before super.onCreate, as the base activity reads the
        // screen name there.
        activityNameInView = "overall_stats";
        setTitle(R.string.overall_stats_title);
        super.onCreate(savedInstanceState);
        if (Utils.isShowActivity(activityNameInView)) {
            FrameLayout fl = (FrameLayout) findViewById(R.id.mt_content_frame);
            fl.addView(getLayoutInflater().inflate(R.layout.overall_stats_activity, null, false));
            super.setmActionBarMenuRes(R.menu.empty_no_menu);
            super.setmActionBarTitleEnabled();

            // The range runs from 365 days ago up to today; 365L keeps the product in long
            // arithmetic.
            String toDate = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyy-MM-dd");
            String fromDate = Utils.getDateFromTimeStampInMillis(
                    System.currentTimeMillis() - 365L * Utils.oneDayIntervalInMillis, "yyyy-MM-dd");
            // One slot per day, labelled at each month start; bubbles are keyed by uid and date.
            MTCombinedChart illnessChart = new MTCombinedChart(MTCharts.BUBBLECHART);
            illnessChart.setXValues(fromDate, toDate, "yyyy-MM-dd", MTCombinedChart.X_MONTH, MTCombinedChart.X_DATE, true);
            // The illness data is read for the same range and date format as the x axis, and
            // bubble colours come from the graph_colors array.
            illnessChart.setYValues(MTRecords.getIllnessTimeGraphData(fromDate, toDate, "yyyy-MM-dd"), null,
                    MTCombinedChart.Y_LABEL_UID, MTCombinedChart.X_VALUE_DATE,
                    getResources().getIntArray(R.array.graph_colors), -1, 2, 1.0F, 0L);
            MTCombinedChart.showBubbleChart(this, getString(R.string.overall_stats_chart_desc), null,
                    (BubbleChart) findViewById(R.id.overall_stats_bubble_chart), illnessChart.getBubbleData());
        }
    }
}
