// Stand-in for MPAndroidChart 2.x (not served): a series drawn as bars.
package com.github.mikephil.charting.data;

import java.util.List;

/** A bar series. */
public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
