// Stand-in for MPAndroidChart 2.x (not served): a series drawn as squares.
package com.github.mikephil.charting.data;

import java.util.List;

/** A scatter series. */
public class ScatterDataSet extends DataSet<Entry> {
    public ScatterDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }
}
