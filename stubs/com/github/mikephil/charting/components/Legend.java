// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * Only stores and returns the legend's alignment, orientation and draw-inside flag; unlike
 * MPAndroidChart, this class computes no legend entries or sizes from them.
 */
public class Legend extends ComponentBase {
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside = false;

    public LegendHorizontalAlignment getHorizontalAlignment() { return mHorizontalAlignment; }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) { mHorizontalAlignment = value; }

    public LegendVerticalAlignment getVerticalAlignment() { return mVerticalAlignment; }

    public void setVerticalAlignment(LegendVerticalAlignment value) { mVerticalAlignment = value; }

    public LegendOrientation getOrientation() { return mOrientation; }

    public void setOrientation(LegendOrientation value) { mOrientation = value; }

    public void setDrawInside(boolean value) { mDrawInside = value; }

    public boolean isDrawInsideEnabled() { return mDrawInside; }
}
