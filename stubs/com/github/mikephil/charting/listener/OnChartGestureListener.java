// Stand-in for MPAndroidChart 2.x (not served): gestures a chart reports.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/** Receives the touch gestures made on a chart. */
public interface OnChartGestureListener {
    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    void onChartTranslate(MotionEvent me, float dX, float dY);
}
