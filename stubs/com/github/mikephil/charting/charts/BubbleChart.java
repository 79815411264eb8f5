// Stand-in for MPAndroidChart 2.x (not served): draws bubbles plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;

/** Chart of a BubbleData; the largest bubble spans one y unit, or a tenth of the width if that is less. */
public class BubbleChart extends Chart<BubbleData> {

    public BubbleChart(Context context) {
        super(context);
    }

    public BubbleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** From 0 to one above the highest bubble, so every bubble fits. */
    @Override
    protected float[] autoYRange() {
        float max = mData.getYMax();
        return new float[] { 0f, Float.isNaN(max) ? 1f : max + 1f };
    }

    /** Radius of the largest bubble; the x range keeps that much room at each end. */
    @Override
    protected float xPadding() {
        return Math.min(mContent.height() / (mYMax - mYMin), mContent.width() / 10) / 2;
    }

    @Override
    protected void drawData(Canvas canvas) {
        // Sizes are scaled against the largest bubble of all sets, where the library scales each
        // set against its own largest.
        float maxSize = 0;
        for (BubbleDataSet set : mData.getDataSets())
            for (BubbleEntry e : set.getYVals()) maxSize = Math.max(maxSize, e.getSize());
        if (maxSize <= 0) return;
        mPaint.setStyle(Paint.Style.FILL);
        for (BubbleDataSet set : mData.getDataSets()) {
            if (!set.isVisible()) continue;
            int color = set.getColor();
            mPaint.setColor(Color.argb(160, Color.red(color), Color.green(color), Color.blue(color)));
            for (BubbleEntry e : set.getYVals()) {
                if (e.getSize() <= 0) continue;
                float x = xPx(e.getXIndex()), y = yPx(e.getVal());
                float radius = (float) Math.sqrt(e.getSize() / maxSize) * xPadding();
                canvas.drawCircle(x, y, radius, mPaint);
                drawValue(canvas, set, e.getSize(), x, y - radius);
            }
        }
    }
}
