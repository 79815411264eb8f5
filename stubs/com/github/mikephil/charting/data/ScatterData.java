// Stand-in for MPAndroidChart 2.x (not served): the scatter part of a combined chart.
package com.github.mikephil.charting.data;

/** Scatter data sets; the x labels come from the CombinedData holding them. */
public class ScatterData extends ChartData<ScatterDataSet> {
    public ScatterData() {
        super();
    }
}
