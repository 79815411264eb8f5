// Stand-in for MPAndroidChart 2.x (not served): whether the legend is drawn.
package com.github.mikephil.charting.components;

/** The legend, one colour box and label per data set. */
public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
