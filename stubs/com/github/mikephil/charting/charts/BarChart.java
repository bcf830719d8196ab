// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;

    /**
     * This value is only stored: this stub draws no bar shadows, unlike MPAndroidChart.
     */
    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }

    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }
}
