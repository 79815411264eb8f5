// Stand-in for Android-Image-Cropper (not served): shows a bitmap with a crop rectangle the user drags.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** The image fitted in the view; dragging inside the rectangle moves it, dragging a corner resizes it. */
public class CropImageView extends View {

    /** When the rule-of-thirds lines are drawn in the crop rectangle. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private static final int NONE = 0, MOVE = 1, TOP_LEFT = 2, TOP_RIGHT = 3, BOTTOM_LEFT = 4, BOTTOM_RIGHT = 5;

    private Bitmap mBitmap;
    private Guidelines mGuidelines = Guidelines.ON_TOUCH;
    private final RectF mImageRect = new RectF();
    private final RectF mCropRect = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float mDensity;
    private int mDragMode = NONE;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
    }

    void setGuidelines(Guidelines guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        fitImage();
    }

    /** The part of the bitmap under the crop rectangle. */
    Bitmap getCroppedImage() {
        float scale = mBitmap.getWidth() / mImageRect.width();
        int x = Math.max(0, Math.round((mCropRect.left - mImageRect.left) * scale));
        int y = Math.max(0, Math.round((mCropRect.top - mImageRect.top) * scale));
        int w = Math.min(mBitmap.getWidth() - x, Math.round(mCropRect.width() * scale));
        int h = Math.min(mBitmap.getHeight() - y, Math.round(mCropRect.height() * scale));
        return Bitmap.createBitmap(mBitmap, x, y, Math.max(1, w), Math.max(1, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Fits the image centred in the view and starts with a crop rectangle 10% inside it. */
    private void fitImage() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float margin = 16 * mDensity;
        float scale = Math.min((getWidth() - 2 * margin) / mBitmap.getWidth(), (getHeight() - 2 * margin) / mBitmap.getHeight());
        float w = mBitmap.getWidth() * scale, h = mBitmap.getHeight() * scale;
        mImageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        mCropRect.set(mImageRect);
        mCropRect.inset(w * 0.1f, h * 0.1f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) return;
        canvas.drawBitmap(mBitmap, null, mImageRect, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mPaint);
        canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mPaint);
        canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mPaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        if (mGuidelines == Guidelines.ON || (mGuidelines == Guidelines.ON_TOUCH && mDragMode != NONE)) {
            mPaint.setStrokeWidth(mDensity);
            for (int i = 1; i < 3; i++) {
                float x = mCropRect.left + mCropRect.width() * i / 3, y = mCropRect.top + mCropRect.height() * i / 3;
                canvas.drawLine(x, mCropRect.top, x, mCropRect.bottom, mPaint);
                canvas.drawLine(mCropRect.left, y, mCropRect.right, y, mPaint);
            }
        }
        mPaint.setStrokeWidth(2 * mDensity);
        canvas.drawRect(mCropRect, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        float r = 5 * mDensity;
        canvas.drawCircle(mCropRect.left, mCropRect.top, r, mPaint);
        canvas.drawCircle(mCropRect.right, mCropRect.top, r, mPaint);
        canvas.drawCircle(mCropRect.left, mCropRect.bottom, r, mPaint);
        canvas.drawCircle(mCropRect.right, mCropRect.bottom, r, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragMode = hitTest(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - mLastX, y - mLastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragMode = NONE;
                break;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    private int hitTest(float x, float y) {
        float reach = 24 * mDensity;
        boolean left = Math.abs(x - mCropRect.left) < reach, right = Math.abs(x - mCropRect.right) < reach;
        boolean top = Math.abs(y - mCropRect.top) < reach, bottom = Math.abs(y - mCropRect.bottom) < reach;
        if (top && left) return TOP_LEFT;
        if (top && right) return TOP_RIGHT;
        if (bottom && left) return BOTTOM_LEFT;
        if (bottom && right) return BOTTOM_RIGHT;
        return mCropRect.contains(x, y) ? MOVE : NONE;
    }

    /** Moves the rectangle or the dragged corner, keeping it inside the image and at least 32dp wide and high. */
    private void drag(float dx, float dy) {
        float min = 32 * mDensity;
        RectF c = mCropRect, img = mImageRect;
        switch (mDragMode) {
            case MOVE:
                dx = Math.max(img.left - c.left, Math.min(img.right - c.right, dx));
                dy = Math.max(img.top - c.top, Math.min(img.bottom - c.bottom, dy));
                c.offset(dx, dy);
                break;
            case TOP_LEFT:
                c.left = Math.max(img.left, Math.min(c.right - min, c.left + dx));
                c.top = Math.max(img.top, Math.min(c.bottom - min, c.top + dy));
                break;
            case TOP_RIGHT:
                c.right = Math.min(img.right, Math.max(c.left + min, c.right + dx));
                c.top = Math.max(img.top, Math.min(c.bottom - min, c.top + dy));
                break;
            case BOTTOM_LEFT:
                c.left = Math.max(img.left, Math.min(c.right - min, c.left + dx));
                c.bottom = Math.min(img.bottom, Math.max(c.top + min, c.bottom + dy));
                break;
            case BOTTOM_RIGHT:
                c.right = Math.min(img.right, Math.max(c.left + min, c.right + dx));
                c.bottom = Math.min(img.bottom, Math.max(c.top + min, c.bottom + dy));
                break;
        }
    }
}
