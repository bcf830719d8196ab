// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import java.util.List;

/** Plain drawing: grid, limit lines, axis labels, then bars, bubbles and lines in value coordinates. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    /**
     * This stub only hands this axis back and never ranges or draws it, unlike MPAndroidChart,
     * which draws the right axis when it is enabled.
     */
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = false;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private float mVisibleXRangeMin = 0f;
    private float mVisibleXRangeMax = Float.MAX_VALUE;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) { super(context); }

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    /**
     * The scale and pinch flags are only stored: this stub neither zooms nor drags on touch,
     * unlike MPAndroidChart.
     */
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    /**
     * This also turns the grid background on, unlike MPAndroidChart, where setting the color alone
     * does not enable drawing it.
     */
    public void setGridBackgroundColor(int color) { mGridBackgroundColor = color; mDrawGridBackground = true; }

    /** Undoes any zoom; this chart never zooms, so it only redraws. */
    public void fitScreen() { invalidate(); }

    /**
     * These values are only stored: this stub always shows the whole x range, unlike
     * MPAndroidChart, which limits zooming to this range.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) { mVisibleXRangeMin = minXRange; mVisibleXRangeMax = maxXRange; }

    /**
     * This stub gives the left-axis transformer for either axis, unlike MPAndroidChart, which
     * gives the right one for RIGHT.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) { return mLeftAxisTransformer; }

    public void setXAxisRenderer(XAxisRenderer renderer) { mXAxisRenderer = renderer; }

    private float barWidth() {
        if (mData instanceof BarData) return ((BarData) mData).getBarWidth();
        if (mData instanceof CombinedData && ((CombinedData) mData).getBarData() != null) {
            return ((CombinedData) mData).getBarData().getBarWidth();
        }
        return 0f;
    }

    @SuppressWarnings("unchecked")
    private List<DataSet<? extends Entry>> dataSets() { return (List<DataSet<? extends Entry>>) (List<?>) mData.getDataSets(); }

    /** Sets the axis ranges from the entries where no minimum or maximum was set. */
    protected void calcMinMax() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        float half = barWidth() / 2f;
        mXAxis.mEntries.clear();
        for (DataSet<? extends Entry> set : dataSets()) {
            boolean bars = set instanceof BarDataSet;
            for (Entry e : set.getEntries()) {
                if (bars) mXAxis.mEntries.add(e.getX());
                xMin = Math.min(xMin, e.getX() - (bars ? half : 0f));
                xMax = Math.max(xMax, e.getX() + (bars ? half : 0f));
                yMin = Math.min(yMin, bars ? Math.min(0f, e.getY()) : e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) { xMin = 0f; xMax = 1f; yMin = 0f; yMax = 1f; }
        if (!mXAxis.isAxisMinCustom()) mXAxis.mAxisMinimum = xMin;
        if (!mXAxis.isAxisMaxCustom()) mXAxis.mAxisMaximum = Math.max(xMax, mXAxis.mAxisMinimum + 1f);
        if (!mAxisLeft.isAxisMinCustom()) mAxisLeft.mAxisMinimum = yMin;
        if (!mAxisLeft.isAxisMaxCustom()) mAxisLeft.mAxisMaximum = yMax;
        if (mAxisLeft.mAxisMaximum <= mAxisLeft.mAxisMinimum) mAxisLeft.mAxisMaximum = mAxisLeft.mAxisMinimum + 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        RectF r = mViewPortHandler.getContentRect();
        // This stub uses fixed dp margins, unlike MPAndroidChart, which sizes the offsets from the
        // axis labels, the legend and any extra offsets.
        r.set(48 * dp, 8 * dp, getWidth() - 8 * dp, getHeight() - 32 * dp);
        if (mData == null || r.width() <= 0 || r.height() <= 0) return;
        calcMinMax();
        Transformer t = mLeftAxisTransformer;
        t.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum - mXAxis.mAxisMinimum,
                mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMinimum);
        if (mDrawGridBackground) { mPaint.setStyle(Paint.Style.FILL); mPaint.setColor(mGridBackgroundColor); canvas.drawRect(r, mPaint); }
        mPaint.setStrokeWidth(dp);
        mPaint.setTextSize(mAxisLeft.getTextSize() * dp);
        int count = mAxisLeft.getLabelCount();
        float step = (mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum) / (count - 1);
        for (int i = 0; i < count; i++) {
            float value = mAxisLeft.mAxisMinimum + step * i;
            float y = t.pixelY(value);
            if (mAxisLeft.isDrawGridLinesEnabled()) { mPaint.setColor(mAxisLeft.getGridColor()); canvas.drawLine(r.left, y, r.right, y, mPaint); }
            if (mAxisLeft.isEnabled()) { mPaint.setColor(Color.DKGRAY); canvas.drawText(mAxisLeft.getFormattedLabel(value), 2 * dp, y, mPaint); }
        }
        for (LimitLine l : mAxisLeft.getLimitLines()) {
            mPaint.setColor(l.getLineColor());
            canvas.drawLine(r.left, t.pixelY(l.getLimit()), r.right, t.pixelY(l.getLimit()), mPaint);
        }
        mXAxisRenderer.renderAxisLabels(canvas);
        List<DataSet<? extends Entry>> sets = dataSets();
        for (DataSet<? extends Entry> set : sets) drawDataSet(canvas, set, t, dp);
        if (mDrawMarkers && mMarker != null && mHighlighted != null && mHighlighted.getDataSetIndex() < sets.size()) {
            for (Entry e : sets.get(mHighlighted.getDataSetIndex()).getEntries()) {
                if (e.getX() == mHighlighted.getX()) {
                    mMarker.refreshContent(e, mHighlighted);
                    mMarker.draw(canvas, t.pixelX(e.getX()), t.pixelY(e.getY()));
                    break;
                }
            }
        }
    }

    private void drawDataSet(Canvas canvas, DataSet<? extends Entry> set, Transformer t, float dp) {
        List<? extends Entry> entries = set.getEntries();
        if (set instanceof LineDataSet) {
            LineDataSet line = (LineDataSet) set;
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i == 0) path.moveTo(t.pixelX(e.getX()), t.pixelY(e.getY())); else path.lineTo(t.pixelX(e.getX()), t.pixelY(e.getY()));
            }
            if (line.isDrawFilledEnabled() && !entries.isEmpty()) {
                float fillY = line.getFillFormatter() != null && this instanceof LineChart
                        ? line.getFillFormatter().getFillLinePosition(line, (LineChart) this) : mAxisLeft.mAxisMinimum;
                Path fill = new Path(path);
                fill.lineTo(t.pixelX(entries.get(entries.size() - 1).getX()), t.pixelY(fillY));
                fill.lineTo(t.pixelX(entries.get(0).getX()), t.pixelY(fillY));
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(line.getFillColor());
                mPaint.setAlpha(line.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(line.getColor(0));
            mPaint.setStrokeWidth(line.getLineWidth() * dp);
            canvas.drawPath(path, mPaint);
            mPaint.setStrokeWidth(dp);
            if (line.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                for (Entry e : entries) canvas.drawCircle(t.pixelX(e.getX()), t.pixelY(e.getY()), line.getCircleRadius() * dp, mPaint);
            }
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        float half = barWidth() / 2f;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            mPaint.setColor(set.getColor(i));
            float x = t.pixelX(e.getX()), y = t.pixelY(e.getY());
            if (set instanceof BubbleDataSet) {
                float size = ((BubbleEntry) e).getSize();
                float px = (t.pixelX(e.getX() + size / 2f) - x);
                canvas.drawCircle(x, y, Math.max(px, 2 * dp), mPaint);
            } else {
                // from the axis (0, or the axis minimum above it) to the value, never below the axis minimum
                canvas.drawRect(t.pixelX(e.getX() - half), t.pixelY(Math.max(e.getY(), mAxisLeft.mAxisMinimum)), t.pixelX(e.getX() + half),
                        t.pixelY(Math.max(0f, mAxisLeft.mAxisMinimum)), mPaint);
            }
        }
    }

    /** A tap highlights the entry nearest to it along x and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift highlights here, and every other touch is consumed with no effect,
        // unlike MPAndroidChart's touch listener, which also drags and scales.
        if (event.getAction() != MotionEvent.ACTION_UP || mData == null) return true;
        List<DataSet<? extends Entry>> sets = dataSets();
        Entry best = null;
        int bestSet = -1;
        for (int s = 0; s < sets.size(); s++) {
            for (Entry e : sets.get(s).getEntries()) {
                if (best == null || Math.abs(mLeftAxisTransformer.pixelX(e.getX()) - event.getX())
                        < Math.abs(mLeftAxisTransformer.pixelX(best.getX()) - event.getX())) { best = e; bestSet = s; }
            }
        }
        if (best == null) return true;
        Highlight h = new Highlight(best.getX(), best.getY(), bestSet);
        highlightValue(h);
        if (mSelectionListener != null) mSelectionListener.onValueSelected(best, h);
        return true;
    }
}
