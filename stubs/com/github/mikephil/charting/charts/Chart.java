// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected Description mDescription = new Description();
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected MarkerView mMarker;
    protected boolean mDrawMarkers = true;
    protected Highlight mHighlighted;
    protected OnChartValueSelectedListener mSelectionListener;

    public Chart(Context context) { super(context); }

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Chart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * As the library's chart: it asks for 50dp each way, so an exact spec (a set width or height) is kept, an
     * AT_MOST spec caps it and an UNSPECIFIED one gets the 50dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (50f * getResources().getDisplayMetrics().density);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(wanted, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(wanted, heightMeasureSpec)));
    }

    /**
     * Only stores the data and drops the highlight, whereas the library's chart also sets up value
     * formatters and calls notifyDataSetChanged.
     */
    public void setData(T data) { mData = data; mHighlighted = null; }

    public T getData() { return mData; }

    public void setDescription(Description desc) { mDescription = desc; }

    public Description getDescription() { return mDescription; }

    public XAxis getXAxis() { return mXAxis; }

    public Legend getLegend() { return mLegend; }

    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }

    public void setMarker(MarkerView marker) { mMarker = marker; }

    public MarkerView getMarker() { return mMarker; }

    public void setDrawMarkers(boolean enabled) { mDrawMarkers = enabled; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    public void highlightValue(Highlight high) { mHighlighted = high; invalidate(); }

    /**
     * Returns one Highlight, whereas the library's chart returns an array of them.
     */
    public Highlight getHighlighted() { return mHighlighted; }
}
