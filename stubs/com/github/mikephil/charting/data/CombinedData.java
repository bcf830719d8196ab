// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Bar, bubble and line data drawn in one chart. */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private BarData mBarData;
    private BubbleData mBubbleData;
    private LineData mLineData;

    public void setData(BarData data) { mBarData = data; }

    public void setData(BubbleData data) { mBubbleData = data; }

    public void setData(LineData data) { mLineData = data; }

    public BarData getBarData() { return mBarData; }

    public BubbleData getBubbleData() { return mBubbleData; }

    public LineData getLineData() { return mLineData; }

    @Override
    public List<DataSet<? extends Entry>> getDataSets() {
        List<DataSet<? extends Entry>> all = new ArrayList<>();
        if (mBarData != null) all.addAll(mBarData.getDataSets());
        if (mBubbleData != null) all.addAll(mBubbleData.getDataSets());
        if (mLineData != null) all.addAll(mLineData.getDataSets());
        return all;
    }
}
