// Stand-in for MPAndroidChart (PhilJay, Apache-2.0), which no registry serves: only the members the app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.ArrayList;
import java.util.List;

/** Draws the x axis labels below the content area. */
public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    /** Measures the widest label into the axis' label width and height. */
    protected void computeSize() {
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize() * 3f);
        String longest = mXAxis.getFormattedLabel(mXAxis.mAxisMaximum);
        Rect bounds = new Rect();
        mAxisLabelPaint.getTextBounds(longest, 0, longest.length(), bounds);
        mXAxis.mLabelWidth = bounds.width();
        mXAxis.mLabelHeight = bounds.height();
    }

    /** One label under each bar's x; without bars, labels at labelCount evenly spaced values from the axis minimum to its maximum. */
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        computeSize();
        int count = mXAxis.getLabelCount();
        float step = count > 1 ? (mXAxis.mAxisMaximum - mXAxis.mAxisMinimum) / (count - 1) : 0f;
        float y = mViewPortHandler.getContentRect().bottom + mXAxis.mLabelHeight * 1.5f;
        List<Float> values = new ArrayList<>(mXAxis.mEntries);
        if (values.isEmpty()) for (int i = 0; i < count; i++) values.add(mXAxis.mAxisMinimum + step * i);
        for (float value : values) {
            drawLabel(c, mXAxis.getFormattedLabel(value), mTrans.pixelX(value), y, new MPPointF(0.5f, 0f),
                    mXAxis.getLabelRotationAngle());
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        if (c == null || formattedLabel == null) return;
        int save = c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(formattedLabel, x - mAxisLabelPaint.measureText(formattedLabel) * anchor.x, y, mAxisLabelPaint);
        c.restoreToCount(save);
    }
}
