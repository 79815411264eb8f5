// Stand-in for MPAndroidChart 2.x (not served): the x axis settings.
package com.github.mikephil.charting.components;

/** The x axis; its labels are the chart data's x values. */
public class XAxis extends AxisBase {
}
