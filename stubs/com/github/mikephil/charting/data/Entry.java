// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;
    private Object mData;

    public Entry(float x, float y) { this.x = x; this.y = y; }

    public Entry(float x, float y, Object data) { this(x, y); mData = data; }

    public float getX() { return x; }

    public float getY() { return y; }

    public Object getData() { return mData; }

    public void setData(Object data) { mData = data; }
}
