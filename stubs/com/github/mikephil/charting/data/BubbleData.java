// Stand-in for MPAndroidChart 2.x (not served): the data of a bubble chart.
package com.github.mikephil.charting.data;

import java.util.List;

/** Bubble data sets over the given x labels. */
public class BubbleData extends ChartData<BubbleDataSet> {
    public BubbleData(List<String> xVals) {
        super(xVals);
    }
}
