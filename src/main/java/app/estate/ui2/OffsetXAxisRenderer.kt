/*
 * Draws x-axis labels shifted left by a constant derived from the axis label size. It recomputes
 * the size and then hands the moved x to the standard XAxisRenderer drawing.
 */
package app.estate.ui2

import android.graphics.Canvas
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * X軸ラベルをオフセットするためのレンダラー
 */
class OffsetXAxisRenderer(viewPortHandler: ViewPortHandler?, xAxis: XAxis?, trans: Transformer?) :
    XAxisRenderer(viewPortHandler, xAxis, trans) {
    /**
     * Draws each label shifted left by (J / 2 - K) / 2; with mLabelWidth = 8 and mLabelHeight = 2 that is 1.
     */
    override fun drawLabel(
        c: Canvas?, formattedLabel: String?, x: Float, y: Float,
        anchor: MPPointF?, angleDegrees: Float,
    ) {
        // Refreshes mLabelWidth and mLabelHeight from the current labels before the offset is
        // taken.
        computeSize()
        val xAxis = mXAxis

        // ラベルのX座標をずらしてから描画する
        super.drawLabel(
            c,
            formattedLabel,
            x - ((xAxis.mLabelWidth / 2 - xAxis.mLabelHeight) / 2),
            y,
            anchor,
            angleDegrees
        )
    }
}
