// Stand-in for MPAndroidChart 2.x (not served): the bar part of a combined chart.
package com.github.mikephil.charting.data;

/** Bar data sets; the x labels come from the CombinedData holding them. */
public class BarData extends ChartData<BarDataSet> {
    public BarData() {
        super();
    }
}
