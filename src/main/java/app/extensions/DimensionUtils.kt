/*
 * Converts density-independent values to pixels using the display metrics of a context looked up
 * once. Each numeric type gets a property and a toPixels function. Java callers see the top-level
 * overloads as dpToPixels.
 */
package app.extensions

import android.content.Context
import android.util.TypedValue
import jp.co.weltalin.android.realestate.managers.IntentManager

/**
 * This is read only once, when the file's properties are initialised; if it is null then, every
 * conversion returns zero.
 */
private val appContext: Context? = IntentManager.getInstance()?.applicationContext

val Double.pixels: Double
    get() {
        val context = appContext ?: return 0.0
        val density = context.resources.displayMetrics
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), density) + 0.5f).toDouble()
    }

val Float.pixels: Float
    get() {
        val context = appContext ?: return 0.0f
        val density = context.resources.displayMetrics
        // The 0.5 stays in the result here, so 27.5 becomes 28.0 but 27.2 becomes 27.7.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, density) + 0.5f
    }

val Int.pixels: Int
    get() {
        val context = appContext ?: return 0
        val density = context.resources.displayMetrics
        // Adding 0.5 before truncating rounds the value: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28.
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), density) + 0.5f).toInt()
    }

fun Int.toPixels(): Int = pixels
fun Float.toPixels(): Float = pixels
fun Double.toPixels(): Double = pixels
@JvmName("dpToPixels")
fun toPixels(dp: Int): Int = dp.pixels
@JvmName("dpToPixels")
fun toPixels(dp: Float): Float = dp.pixels
@JvmName("dpToPixels")
fun toPixels(dp: Double): Double = dp.pixels
