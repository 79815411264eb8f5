/*
 * Drives an image matrix by hand. fitImage resets it to centre-fit the drawable whenever a bitmap
 * is set or the view size changes. Touch events go to a scale detector and a gesture detector,
 * which zoom and pan the matrix. The field scale tracks the zoom relative to that fit and zoom
 * keeps it between 1 and MAX_SCALE. After every zoom or pan, keepInBounds shifts the matrix so the
 * image stays centred or keeps covering the view.
 */
package com.lanberel.healthpie.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its bitmap to the view and lets the user pinch-zoom (up to 4x), pan, and
 * double-tap to zoom in or back to fit.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Zoom on top of the fitted matrix; 1 means fitted.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with whatever is passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX/Y are the last position minus the new one, so their negation moves the
                // image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the fit returns to the fit; otherwise the tap point becomes the
                // centre of a 2x zoom.
                if (scale > 1f)
                    fitImage();
                else
                    zoom(2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // May run before layout; fitImage then returns early on the zero size, and onSizeChanged
        // fits the image later.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always true, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0)
            return;
        scale = 1f;
        // Scales the intrinsic size into the view, keeping the aspect ratio, and centres it; e.g.
        // 400x200 in a 1000x1000 view is scaled by 2.5 to 1000x500 at top 250.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private void zoom(float factor, float focusX, float focusY) {
        // The new scale is clamped, and the matrix is scaled only by the ratio actually applied;
        // e.g. at scale 3, a pinch factor of 2 gives newScale 4 and a post-scale of 4/3.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        keepInBounds();
    }

    // Centres the image along an axis where it is smaller than the view, otherwise stops it from
    // leaving a gap at an edge.
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // mapRect turns the drawable's bounds into its current on-screen rectangle.
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private float shift(float start, float end, int viewSize) {
        // An image no larger than the view on this axis is centred; e.g. start 100, end 700 in a
        // 1000 view shifts by (1000 - 600) / 2 - 100 = 100.
        if (end - start <= viewSize)
            return (viewSize - (end - start)) / 2 - start;
        // An image larger than the view closes a gap at the start edge first, then at the end
        // edge, and otherwise stays put.
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }
}
