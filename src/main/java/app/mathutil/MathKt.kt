package app.mathutil

/**
 * 返回 x 以 2 为底的对数。
 *
 * @param x 输入值。
 * @return `x` 以 2 为底的对数。当 `x` 小于零时返回 `NaN`；
 * 当 `x` 为零时返回负无穷；当 `x` 为正无穷时返回正无穷。
 */
fun log2(x: Double): Double = MathBase.log2(x)

/**
 * 四舍五入 x 并返回整型结果。
 *
 * @param x 要四舍五入的值。
 * @return 将 `x` 四舍五入为最接近的整数后的结果，
 * 当超出 [IntRange] 范围时被截断为边界值，
 * 当 `x` 为 `NaN` 时抛出 [IllegalArgumentException]。
 */
fun roundToInt(x: Double): Int = MathBase.roundToInt(x)

/**
 * 四舍五入 x 并返回整型结果。
 *
 * @param x 要四舍五入的值。
 * @return 将 `x` 四舍五入为最接近的整数后的结果，
 * 当超出 [IntRange] 范围时被截断为边界值，
 * 当 `x` 为 `NaN` 时抛出 [IllegalArgumentException]。
 */
fun roundFloatToInt(x: Float): Int = MathBase.roundFloatToInt(x)

/**
 * 四舍五入 x 并返回长整型结果。
 *
 * @param x 要四舍五入的值。
 * @return 将 `x` 四舍五入为最接近的整数后的结果，
 * 当 `x` 为 `NaN` 时抛出 [IllegalArgumentException]。
 */
fun roundToLong(x: Double): Long = MathBase.roundToLong(x)
