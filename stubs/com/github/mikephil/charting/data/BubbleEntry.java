// Stand-in for MPAndroidChart 2.x (not served): one bubble.
package com.github.mikephil.charting.data;

/** A bubble at an x index and y value, with a size. */
public class BubbleEntry extends Entry {
    private final float mSize;

    public BubbleEntry(int xIndex, float val, float size) {
        super(val, xIndex);
        mSize = size;
    }

    public float getSize() {
        return mSize;
    }
}
