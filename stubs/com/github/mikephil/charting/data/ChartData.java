// Stand-in for MPAndroidChart 2.x (not served): x labels plus the data sets of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** The x labels, the data sets and the formatter for value labels. */
public class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> mXVals;
    protected final List<T> mDataSets = new ArrayList<T>();
    private ValueFormatter mValueFormatter;

    public ChartData() {
        this(new ArrayList<String>());
    }

    public ChartData(List<String> xVals) {
        mXVals = xVals;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    public boolean removeDataSet(T dataSet) {
        return mDataSets.remove(dataSet);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /** Smallest y value of all sets, NaN when there is none. */
    public float getYMin() {
        float min = Float.NaN;
        for (T set : mDataSets)
            for (Entry e : set.getYVals())
                if (Float.isNaN(min) || e.getVal() < min) min = e.getVal();
        return min;
    }

    /** Largest y value of all sets, NaN when there is none. */
    public float getYMax() {
        float max = Float.NaN;
        for (T set : mDataSets)
            for (Entry e : set.getYVals())
                if (Float.isNaN(max) || e.getVal() > max) max = e.getVal();
        return max;
    }
}
