// Stand-in for MPAndroidChart 2.x (not served): one bar value.
package com.github.mikephil.charting.data;

/** A bar's value at an x index. */
public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
