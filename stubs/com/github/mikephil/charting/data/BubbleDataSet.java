// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class BubbleDataSet extends DataSet<BubbleEntry> {
    private boolean mNormalizeSize = true;
    private float mHighlightCircleWidth = 2.5f;

    public BubbleDataSet(List<BubbleEntry> yVals, String label) { super(yVals, label); }

    public void setNormalizeSizeEnabled(boolean normalizeSize) { mNormalizeSize = normalizeSize; }

    public boolean isNormalizeSizeEnabled() { return mNormalizeSize; }

    public void setHighlightCircleWidth(float width) { mHighlightCircleWidth = width; }
}
