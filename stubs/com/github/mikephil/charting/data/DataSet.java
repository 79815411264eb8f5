// Stand-in for MPAndroidChart 2.x (not served): a labelled list of entries and how to draw it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** Entries of one series with their label, colour, highlight colour and visibility. */
public abstract class DataSet<E extends Entry> {
    private final List<E> mYVals;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private int mHighLightColor = Color.rgb(255, 187, 115);
    private boolean mDrawValues = true;
    private boolean mVisible = true;

    public DataSet(List<E> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<E> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
