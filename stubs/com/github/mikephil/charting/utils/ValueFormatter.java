// Stand-in for MPAndroidChart 2.x (not served): formats the values a chart shows.
package com.github.mikephil.charting.utils;

/** Turns a chart value into its label. */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
