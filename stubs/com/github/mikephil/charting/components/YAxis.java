// Stand-in for MPAndroidChart 2.x (not served): a y axis and its range settings.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

/** A y axis: label formatter, start at zero, and an optional fixed min and max. */
public class YAxis extends AxisBase {
    private ValueFormatter mValueFormatter;
    private boolean mStartAtZero = true;
    private Float mAxisMinValue, mAxisMaxValue;

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public boolean isStartAtZero() {
        return mStartAtZero;
    }

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    /** The fixed minimum, or null when the range follows the data. */
    public Float getAxisMinValue() {
        return mAxisMinValue;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    /** The fixed maximum, or null when the range follows the data. */
    public Float getAxisMaxValue() {
        return mAxisMaxValue;
    }
}
