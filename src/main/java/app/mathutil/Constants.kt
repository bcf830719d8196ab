/*
 * Holds the natural log of 2, the double epsilon, its square and fourth roots, and their
 * reciprocals.
 */
package app.mathutil

internal object Constants {
    val LN2: Double = Math.log(2.0)

    val EPSILON: Double = Math.ulp(1.0)
    val SQRT_EPSILON: Double = Math.sqrt(EPSILON)
    val FOURTH_ROOT_EPSILON: Double = Math.sqrt(SQRT_EPSILON)
    val INV_SQRT_EPSILON: Double = 1.0 / SQRT_EPSILON
    val INV_FOURTH_ROOT_EPSILON: Double = 1.0 / FOURTH_ROOT_EPSILON
}
