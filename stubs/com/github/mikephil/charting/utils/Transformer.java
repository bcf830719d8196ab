// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.utils;

/** Maps chart values to pixels inside the view port for the given value ranges. */
public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    float xMin, xMax, yMin, yMax;

    public Transformer(ViewPortHandler viewPortHandler) { mViewPortHandler = viewPortHandler; }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin; xMax = xChartMin + deltaX; yMin = yChartMin; yMax = yChartMin + deltaY;
    }

    public float pixelX(float x) {
        android.graphics.RectF r = mViewPortHandler.getContentRect();
        return xMax == xMin ? r.left : r.left + (x - xMin) / (xMax - xMin) * r.width();
    }

    public float pixelY(float y) {
        android.graphics.RectF r = mViewPortHandler.getContentRect();
        return yMax == yMin ? r.bottom : r.bottom - (y - yMin) / (yMax - yMin) * r.height();
    }
}
