package com.lanberel.healthpie.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round image button: a colour background from the layout (or a default blue) is drawn as a
 * circle with a press ripple, and the view is kept square.
 */
public class CircleButton extends ImageButton {

    private static final int DEFAULT_COLOR = 0xFF2196F3;

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a plain colour background from the layout is kept. Any other background, or none,
        // gives the default blue.
        int color = (getBackground() instanceof ColorDrawable) ? ((ColorDrawable) getBackground()).getColor() : DEFAULT_COLOR;
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        // 0x40FFFFFF is white at about 25% alpha. With no mask the ripple is clipped to the circle
        // content layer.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), circle, null));
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smaller side wins, e.g. 120x80 becomes 80x80, so the oval is drawn as a circle.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}
