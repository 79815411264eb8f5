// Stand-in for MPAndroidChart 2.x (not served): settings shared by the axes.
package com.github.mikephil.charting.components;

/** Whether an axis is drawn and how wide its grid lines are, in dp. */
public class AxisBase {
    private boolean mEnabled = true;
    private float mGridLineWidth = 1f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setGridLineWidth(float width) {
        mGridLineWidth = width;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }
}
