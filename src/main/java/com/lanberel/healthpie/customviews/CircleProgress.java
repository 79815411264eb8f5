/*
 * Draws an indeterminate spinner. While running, each onDraw paints a 270-degree arc inside the
 * largest centred square, moves its start angle on and asks for the next frame. The arc keeps
 * turning until stopAnim clears the flag and hides the view.
 */
package com.lanberel.healthpie.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress drawn as a rotating arc while started; stopAnim also hides the view.
 */
public class CircleProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle = 0;
    private boolean running = false;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 4dp stroke converted to pixels.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2196F3);
    }

    public void startAnim() {
        running = true;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void stopAnim() {
        running = false;
        setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running)
            return;
        // The square is inset by half the stroke so the stroke is not clipped; e.g. a 100x60 view
        // with an 8px stroke gets a 52px square at left 24, top 4.
        float half = paint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight()) - 2 * half;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, startAngle, 270, false, paint);
        // Turns 6 degrees per frame, wrapped to stay below 360.
        startAngle = (startAngle + 6) % 360;
        // Asking for the next frame from onDraw keeps the loop going; once running is false, no
        // further frame is requested.
        postInvalidateOnAnimation();
    }
}
