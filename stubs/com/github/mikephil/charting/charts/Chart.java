// Stand-in for MPAndroidChart 2.x (not served): chart base that keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.List;

/** Axes, grid, description, legend, highlight and touch; subclasses draw the data sets. */
public abstract class Chart<D extends ChartData<?>> extends View {

    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("###,###,##0.#");
    /** Like the library, value labels are left out when the data has this many entries or more. */
    private static final int MAX_VISIBLE_VALUE_COUNT = 100;

    protected D mData;
    private String mDescription = "";
    private Typeface mDescriptionTypeface;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private OnChartGestureListener mGestureListener;
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mHighlightEnabled = true, mHighlightIndicatorEnabled = true, mHighlightPerDragEnabled = true;
    private Highlight[] mHighlighted;
    private final GestureDetector mGestureDetector;
    private int mValueCount;

    protected final float mDensity;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Area the data is drawn in, set on every draw. */
    protected final RectF mContent = new RectF();
    protected float mYMin, mYMax;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mHighlightEnabled) selectNearest(e, true);
                if (mGestureListener != null) mGestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The tapped value stays highlighted, so the listener can read it with getHighlighted().
                if (mHighlightEnabled) selectNearest(e, false);
                if (mGestureListener != null) mGestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) mGestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mHighlightEnabled && mHighlightPerDragEnabled) selectNearest(e2, false);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null) mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
    }

    public void setData(D data) {
        mData = data;
        mHighlighted = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDescriptionTypeface(Typeface typeface) {
        mDescriptionTypeface = typeface;
    }

    /** This stand-in never zooms, so the flag changes nothing. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
        mHighlightIndicatorEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** The highlighted values, or null when none. */
    public Highlight[] getHighlighted() {
        return mHighlighted;
    }

    /** Largest y value of the data, NaN without data. */
    public float getYMax() {
        return mData == null ? Float.NaN : mData.getYMax();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches here only drive highlighting and the gesture listener, unlike the library's bar
        // and line charts, which also drag and pinch-zoom.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Highlights the visible entry drawn nearest to the touch; with toggle, touching the highlighted one clears it. */
    private void selectNearest(MotionEvent e, boolean toggle) {
        Entry nearest = null;
        int setIndex = -1;
        float best = Float.MAX_VALUE;
        if (mData != null && !mContent.isEmpty()) {
            List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                if (!sets.get(i).isVisible()) continue;
                for (Entry entry : sets.get(i).getYVals()) {
                    float dx = xPx(entry.getXIndex()) - e.getX(), dy = yPx(entry.getVal()) - e.getY();
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        nearest = entry;
                        setIndex = i;
                    }
                }
            }
        }
        boolean same = nearest != null && mHighlighted != null && mHighlighted[0].getXIndex() == nearest.getXIndex()
                && mHighlighted[0].getDataSetIndex() == setIndex;
        if (nearest == null || (toggle && same)) {
            mHighlighted = null;
            if (mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            mHighlighted = new Highlight[] { new Highlight(nearest.getXIndex(), setIndex) };
            if (mSelectionListener != null) mSelectionListener.onValueSelected(nearest, setIndex, mHighlighted[0]);
        }
        invalidate();
    }

    /** Draws the data sets inside mContent. */
    protected abstract void drawData(Canvas canvas);

    /** The y range when the left axis has no fixed min or max: the data range with a margin. */
    protected float[] autoYRange() {
        float min = mData.getYMin(), max = mData.getYMax();
        if (Float.isNaN(min)) return new float[] { 0f, 1f };
        float margin = (max - min) * 0.1f;
        if (margin == 0) margin = Math.max(1f, Math.abs(max) * 0.1f);
        return new float[] { min - margin, max + margin };
    }

    /** Room kept free at each end of the x range, so that what is drawn at the ends stays inside mContent. */
    protected float xPadding() {
        return 0;
    }

    protected float xPx(int xIndex) {
        float pad = xPadding();
        return mContent.left + pad + (xIndex + 0.5f) * (mContent.width() - 2 * pad) / Math.max(1, mData.getXVals().size());
    }

    protected float yPx(float val) {
        return mContent.bottom - (val - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    /** Writes a value label centred above (x, y) if the set shows values. */
    protected void drawValue(Canvas canvas, DataSet<?> set, float val, float x, float y) {
        if (!set.isDrawValuesEnabled() || mValueCount >= MAX_VISIBLE_VALUE_COUNT) return;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(format(mData.getValueFormatter(), val), x, y - 4 * mDensity, mTextPaint);
    }

    private String format(ValueFormatter formatter, float val) {
        return formatter != null ? formatter.getFormattedValue(val) : DEFAULT_FORMAT.format(val);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = mTextPaint.getTextSize(), gap = 6 * mDensity;
        if (mData == null || mData.getXVals() == null || mData.getXVals().isEmpty()) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        mValueCount = 0;
        for (DataSet<? extends Entry> set : mData.getDataSets()) mValueCount += set.getYVals().size();

        float[] range = autoYRange();
        Float min = mAxisLeft.getAxisMinValue(), max = mAxisLeft.getAxisMaxValue();
        mYMin = min != null ? min : (mAxisLeft.isStartAtZero() ? Math.min(0f, range[0]) : range[0]);
        mYMax = max != null ? max : range[1];
        if (mYMax <= mYMin) mYMax = mYMin + 1f;

        float left = gap + (mAxisLeft.isEnabled() ? labelWidth(mAxisLeft) + gap : 0);
        float right = gap + (mAxisRight.isEnabled() ? labelWidth(mAxisRight) + gap : 0);
        boolean footer = mLegend.isEnabled() || (mDescription != null && mDescription.length() > 0);
        mContent.set(left, gap + textSize, getWidth() - right, getHeight() - gap - textSize * (footer ? 3f : 1.5f));
        if (mContent.isEmpty()) return;

        drawAxes(canvas);
        canvas.save();
        canvas.clipRect(mContent.left, 0, mContent.right, mContent.bottom);
        drawData(canvas);
        drawHighlights(canvas);
        canvas.restore();
        drawFooter(canvas);
    }

    private float labelWidth(YAxis axis) {
        float[] range = autoYRange();
        Float min = axis.getAxisMinValue(), max = axis.getAxisMaxValue();
        return Math.max(mTextPaint.measureText(format(axis.getValueFormatter(), min != null ? min : range[0])),
                mTextPaint.measureText(format(axis.getValueFormatter(), max != null ? max : range[1])));
    }

    /** Horizontal grid with y labels on the enabled sides, vertical grid with the given (non-empty) x labels that fit. */
    private void drawAxes(Canvas canvas) {
        float textSize = mTextPaint.getTextSize();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.LTGRAY);
        if (mAxisLeft.isEnabled() || mAxisRight.isEnabled()) {
            // There are always six grid lines, at evenly split and unrounded values, while the
            // library rounds the label interval to tidy numbers.
            for (int i = 0; i <= 5; i++) {
                float val = mYMin + (mYMax - mYMin) * i / 5f, y = yPx(val);
                mPaint.setStrokeWidth(mAxisLeft.getGridLineWidth() * mDensity);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                if (mAxisLeft.isEnabled()) {
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(format(mAxisLeft.getValueFormatter(), val), mContent.left - 3 * mDensity, y + textSize / 3, mTextPaint);
                }
                if (mAxisRight.isEnabled()) {
                    mTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(format(mAxisRight.getValueFormatter(), val), mContent.right + 3 * mDensity, y + textSize / 3, mTextPaint);
                }
            }
        }
        List<String> xVals = mData.getXVals();
        float widest = 0;
        for (String label : xVals) widest = Math.max(widest, mTextPaint.measureText(label));
        int step = Math.max(1, (int) Math.ceil((widest + 6 * mDensity) / ((mContent.width() - 2 * xPadding()) / xVals.size())));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(mXAxis.getGridLineWidth() * mDensity);
        for (int i = 0, next = 0; i < xVals.size(); i++) {
            if (i < next || xVals.get(i).isEmpty()) continue;
            next = i + step;
            float x = xPx(i);
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            canvas.drawText(xVals.get(i), x, mContent.bottom + textSize * 1.3f, mTextPaint);
        }
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mDensity);
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
        if (mAxisLeft.isEnabled()) canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
        if (mAxisRight.isEnabled()) canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mPaint);
    }

    private void drawHighlights(Canvas canvas) {
        if (!mHighlightIndicatorEnabled || mHighlighted == null) return;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        for (Highlight h : mHighlighted) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= sets.size()) continue;
            DataSet<? extends Entry> set = sets.get(h.getDataSetIndex());
            mPaint.setColor(set.getHighLightColor());
            float x = xPx(h.getXIndex());
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            for (Entry e : set.getYVals()) {
                if (e.getXIndex() != h.getXIndex()) continue;
                float y = yPx(e.getVal());
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
        }
    }

    /** Legend at the bottom left, description at the bottom right. */
    private void drawFooter(Canvas canvas) {
        float textSize = mTextPaint.getTextSize(), baseline = getHeight() - 6 * mDensity;
        if (mDescription != null && mDescription.length() > 0) {
            mTextPaint.setTypeface(mDescriptionTypeface);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - 6 * mDensity, baseline, mTextPaint);
            mTextPaint.setTypeface(null);
        }
        if (!mLegend.isEnabled()) return;
        float x = 6 * mDensity;
        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            String label = set.getLabel() == null ? "" : set.getLabel();
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - textSize * 0.8f, x + textSize * 0.8f, baseline, mPaint);
            x += textSize + 3 * mDensity;
            canvas.drawText(label, x, baseline, mTextPaint);
            x += mTextPaint.measureText(label) + 10 * mDensity;
        }
    }
}
