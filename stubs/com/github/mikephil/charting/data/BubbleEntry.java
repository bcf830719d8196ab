// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.data;

public class BubbleEntry extends Entry {
    private final float mSize;

    public BubbleEntry(float x, float y, float size) { super(x, y); mSize = size; }

    public float getSize() { return mSize; }
}
