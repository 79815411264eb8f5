// Stand-in for MPAndroidChart 2.x (not served): line, scatter and bar data over one set of x labels.
package com.github.mikephil.charting.data;

import java.util.List;

/** Holds the line, scatter and bar parts; getDataSets() lists the sets of all parts together. */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private LineData mLineData;
    private ScatterData mScatterData;
    private BarData mBarData;

    public CombinedData(List<String> xVals) {
        super(xVals);
    }

    public void setData(LineData data) {
        mLineData = data;
        mDataSets.addAll(data.getDataSets());
    }

    public void setData(ScatterData data) {
        mScatterData = data;
        mDataSets.addAll(data.getDataSets());
    }

    public void setData(BarData data) {
        mBarData = data;
        mDataSets.addAll(data.getDataSets());
    }

    public LineData getLineData() {
        return mLineData;
    }

    public ScatterData getScatterData() {
        return mScatterData;
    }

    public BarData getBarData() {
        return mBarData;
    }
}
