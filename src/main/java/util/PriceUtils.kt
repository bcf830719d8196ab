/*
 * Turns the area into tsubo, divides the price by it and rounds to whole yen before
 * EstateFormatter formats it.
 */
package util

import app.util2.EstateFormatter
import kotlin.math.roundToLong

/**
 * 坪単価の表記
 */
object PriceUtils {
    private const val SQUARE_METERS_PER_TSUBO = 3.305785

    // 価格(円)と面積(㎡)から坪単価を「123万円」の形にする。どちらかが数値でないか 0 以下なら空文字
    fun formatPricePerTsubo(price: String?, area: String?): String {
        val p = price?.toDoubleOrNull() ?: return ""
        val a = area?.toDoubleOrNull() ?: return ""
        if (p <= 0.0 || a <= 0.0) return ""
        // Example: 30000000 yen over 66.1157 ㎡ is 20 tsubo, so 1500000 is handed to the formatter.
        return EstateFormatter.formatPrice((p / (a / SQUARE_METERS_PER_TSUBO)).roundToLong(), true, 0)
    }
}
