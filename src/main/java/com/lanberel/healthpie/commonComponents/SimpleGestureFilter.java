/*
 * Turns flings into one of four swipe constants. The owner must pass its touch events to
 * onTouchEvent, which feeds the GestureDetector built with this object as its listener; onFling
 * then picks a direction and calls the listener.
 */
package com.lanberel.healthpie.commonComponents;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings fed through onTouchEvent into swipe directions reported to a SimpleGestureListener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /**
     * Both limits are raw numbers: pixels for distance and pixels per second for velocity, not
     * scaled by screen density.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    private final GestureDetector detector;
    private final SimpleGestureListener listener;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        this.detector = new GestureDetector(context, this);
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null when the detector did not see the down event, so no distance can be
        // measured.
        if (e1 == null)
            return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // The longer axis decides the direction; short or slow moves are not swipes.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY)
                return false;
            // Screen x grows to the right, so a negative dx is a left swipe; e.g. dx = -150, dy =
            // 20 at velocityX 300 gives SWIPE_LEFT.
            listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
        } else {
            if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY)
                return false;
            listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
        }
        // Only a reported swipe returns true; a rejected fling returns false, so the event counts
        // as not handled.
        return true;
    }

    public interface SimpleGestureListener {
        void onSwipe(int direction);
    }
}
