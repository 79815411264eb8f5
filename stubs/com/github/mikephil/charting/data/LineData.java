// Stand-in for MPAndroidChart 2.x (not served): the line part of a combined chart.
package com.github.mikephil.charting.data;

/** Line data sets; the x labels come from the CombinedData holding them. */
public class LineData extends ChartData<LineDataSet> {
    public LineData() {
        super();
    }
}
