/*
 * Wraps a base-2 logarithm and rounding functions that throw IllegalArgumentException on NaN where
 * Math.round would return zero.
 */
package app.mathutil

internal class MathBase {
    companion object {
        fun log2(x: Double): Double {
            // Change of base: log2(8) = ln 8 / ln 2 = 3.
            return Math.log(x) / Constants.LN2
        }

        fun roundToInt(x: Double): Int {
            return if (x.isNaN())
                throw IllegalArgumentException("Cannot round NaN value.")
            else if (x > Int.MAX_VALUE)
                Int.MAX_VALUE
            else if (x < Int.MIN_VALUE)
                Int.MIN_VALUE
            else
                Math.round(x).toInt()
        }

        fun roundFloatToInt(x: Float): Int {
            return if (x.isNaN())
                throw IllegalArgumentException("Cannot round NaN value.")
            else
                Math.round(x)
        }

        fun roundToLong(x: Double): Long {
            return if (x.isNaN())
                throw IllegalArgumentException("Cannot round NaN value.")
            else
                Math.round(x)
        }
    }
}
