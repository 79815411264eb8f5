// Stand-in for MPAndroidChart 2.x (not served): draws bars, lines and scatter points plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.List;

/** Chart of a CombinedData: bars first, then lines, then scatter squares. */
public class CombinedChart extends Chart<CombinedData> {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        // Only bar, line and scatter data are drawn here, while the library's combined chart also
        // draws candle-stick data.
        if (mData.getBarData() != null) drawBars(canvas, mData.getBarData().getDataSets());
        if (mData.getLineData() != null) {
            for (LineDataSet set : mData.getLineData().getDataSets())
                if (set.isVisible()) drawLine(canvas, set);
        }
        if (mData.getScatterData() != null) {
            for (ScatterDataSet set : mData.getScatterData().getDataSets())
                if (set.isVisible()) drawScatter(canvas, set);
        }
    }

    /** Bars of the visible sets stand side by side in each x slot, from zero (or the axis edge) to the value. */
    private void drawBars(Canvas canvas, List<BarDataSet> sets) {
        int visible = 0;
        for (BarDataSet set : sets) if (set.isVisible()) visible++;
        if (visible == 0) return;
        float group = 0.8f * mContent.width() / mData.getXVals().size(), width = group / visible;
        float base = yPx(Math.max(mYMin, Math.min(0f, mYMax)));
        int k = 0;
        mPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : sets) {
            if (!set.isVisible()) continue;
            mPaint.setColor(set.getColor());
            for (BarEntry e : set.getYVals()) {
                float left = xPx(e.getXIndex()) - group / 2 + k * width, top = yPx(e.getVal());
                canvas.drawRect(left, Math.min(top, base), left + width, Math.max(top, base), mPaint);
                drawValue(canvas, set, e.getVal(), left + width / 2, Math.min(top, base));
            }
            k++;
        }
    }

    /**
     * Points are joined by straight segments only, while the library's line data sets can also be
     * drawn as cubic curves or with a filled area.
     */
    private void drawLine(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getYVals();
        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = xPx(entries.get(i).getXIndex()), y = yPx(entries.get(i).getVal());
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        mPaint.setColor(set.getColor());
        canvas.drawPath(path, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(set.getCircleColor());
        for (Entry e : entries) {
            float x = xPx(e.getXIndex()), y = yPx(e.getVal());
            canvas.drawCircle(x, y, 3 * mDensity, mPaint);
            drawValue(canvas, set, e.getVal(), x, y);
        }
    }

    private void drawScatter(Canvas canvas, ScatterDataSet set) {
        float half = 4 * mDensity;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(set.getColor());
        for (Entry e : set.getYVals()) {
            float x = xPx(e.getXIndex()), y = yPx(e.getVal());
            canvas.drawRect(x - half, y - half, x + half, y + half, mPaint);
            drawValue(canvas, set, e.getVal(), x, y - half);
        }
    }
}
