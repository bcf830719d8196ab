// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected List<T> mDataSets;
    private boolean mDrawValues = true;
    private float mValueTextSize = 10f;
    private int mValueTextColor = 0xFF000000;

    public ChartData() { mDataSets = new ArrayList<>(); }

    public ChartData(List<T> dataSets) { mDataSets = new ArrayList<>(dataSets); }

    public void addDataSet(T d) { if (d != null) mDataSets.add(d); }

    public List<T> getDataSets() { return mDataSets; }

    /**
     * Only stores a flag, whereas the library's ChartData passes the setting on to each data set
     * it holds.
     */
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }

    public boolean isDrawValuesEnabled() { return mDrawValues; }

    public void setValueTextSize(float size) { mValueTextSize = size; }

    public float getValueTextSize() { return mValueTextSize; }

    public void setValueTextColor(int color) { mValueTextColor = color; }

    public int getValueTextColor() { return mValueTextColor; }
}
