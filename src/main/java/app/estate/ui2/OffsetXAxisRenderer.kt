package app.estate.ui2

import android.graphics.Canvas
import f7.o_2

/**
 * X軸ラベルをオフセットするためのレンダラー
 */
class OffsetXAxisRenderer(viewPortHandler: g7.i_2?, xAxis: x6.i_2?, trans: g7.f_2?) :
    o_2(viewPortHandler, xAxis, trans) {
    /**
     * Draws each label shifted left by (J / 2 - K) / 2; with J = 8 and K = 2 that is 1.
     */
    override fun f(
        c: Canvas?, formattedLabel: String?, x: Float, y: Float,
        anchor: g7.d_2?, angleDegrees: Float,
    ) {
        d()
        val xAxis = this.h

        // ラベルのX座標をずらしてから描画する
        super.f(
            c,
            formattedLabel,
            x - ((xAxis.J / 2 - xAxis.K) / 2),
            y,
            anchor,
            angleDegrees
        )
    }
}
