// Stand-in for MPAndroidChart 2.x (not served): a selected x index of one data set.
package com.github.mikephil.charting.utils;

/** The x index and data set index of a highlighted value. */
public class Highlight {
    private final int mXIndex;
    private final int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
