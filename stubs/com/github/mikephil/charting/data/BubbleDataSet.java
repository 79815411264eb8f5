// Stand-in for MPAndroidChart 2.x (not served): a series drawn as bubbles.
package com.github.mikephil.charting.data;

import java.util.List;

/** A bubble series. */
public class BubbleDataSet extends DataSet<BubbleEntry> {
    public BubbleDataSet(List<BubbleEntry> yVals, String label) {
        super(yVals, label);
    }
}
