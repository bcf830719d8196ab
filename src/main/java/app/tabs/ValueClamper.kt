/*
 * Moves a value by a velocity and keeps it between two bounds given in either order.
 */
package app.tabs

import kotlin.math.max
import kotlin.math.min

internal object ValueClamper {
    private fun clamp(value: Number, start: Number, end: Number): Number {
        val minValue = min(start.toDouble(), end.toDouble())
        val maxValue = max(start.toDouble(), end.toDouble())
        return when {
            value.toDouble() <= minValue -> minValue
            value.toDouble() >= maxValue -> maxValue
            else -> value
        }
    }

    fun advance(
        start: Number,
        end: Number,
        velocity: Number,
        currentValueGetter: () -> Number
    ): Number {
        val currentValue = currentValueGetter()
        // For example start 0, end 10, current 8, velocity 5 gives 13, clamped to 10.0; the sum is
        // a Double, so the result is always a Double.
        return clamp(currentValue.toDouble() + velocity.toDouble(), start, end)
    }
}
