package com.lanberel.healthpie.customviews;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a brief and a detail view and shows one of them; a tap anywhere on it switches between
 * the two.
 */
public class ToggleView extends FrameLayout {

    private View briefView = null;
    private View detailView = null;
    private final GestureDetector tapDetector;

    public ToggleView(Context context) {
        super(context);
        // Clickable so that the whole tap reaches this view even when no child takes it.
        setClickable(true);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap shows the detail unless the detail is set and visible, so with no detail
                // view each tap shows the brief one.
                if (detailView != null && detailView.getVisibility() == View.VISIBLE)
                    showBriefView();
                else
                    showDetailView();
                return true;
            }
        });
    }

    public void setBriefView(View view) {
        // The new view must not already have a parent, or addView throws.
        briefView = replaceChild(briefView, view);
    }

    public void setDetailView(View view) {
        detailView = replaceChild(detailView, view);
    }

    public void showBriefView() {
        show(briefView, detailView);
    }

    public void showDetailView() {
        show(detailView, briefView);
    }

    private View replaceChild(View oldView, View newView) {
        if (oldView != null)
            removeView(oldView);
        // Children stack with default FrameLayout params; until a show method runs, both are
        // visible.
        addView(newView);
        return newView;
    }

    private void show(View shown, View hidden) {
        if (shown != null)
            shown.setVisibility(View.VISIBLE);
        // A null view is skipped, so showing an unset view only hides the other one.
        if (hidden != null)
            hidden.setVisibility(View.GONE);
    }

    // Taps are only observed here, so scrolling children keep their own touch handling.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
