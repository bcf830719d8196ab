/*
 * Works out bar lengths in pixels for prices relative to the largest price recorded, on a bar half
 * as wide as the window. The enabled flag is mirrored into IntentManager.isMapDataLoaded.
 * updateMaxPrice must see the prices before scalePrice is called.
 */
package inquiry

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import jp.co.weltalin.android.realestate.managers.IntentManager

class PriceBarLayout(private val context: Context) {
    private var enabled = true
    private var barWidth = 500
    private var maxPrice = 0

    fun updateBarWidth(activity: Activity) {
        // Without an IntentManager application, or when window data is missing, the method returns
        // early and the previous width (500 at first) stays.
        val intentManager = context.applicationContext as? IntentManager ?: return
        enabled = intentManager.isMapDataLoaded

        val barWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = activity.windowManager ?: return
            val windowMetrics = windowManager.currentWindowMetrics ?: return
            windowMetrics.bounds.width()
        } else {
            val display = Point()
            val windowManager = (activity.getSystemService(Context.WINDOW_SERVICE) as? WindowManager) ?: return
            with(windowManager) {
                @Suppress("DEPRECATION")
                defaultDisplay.getSize(display)
            }
            display.x
        }

        // For example, a 1080 px window gives a bar width of 540.
        this.barWidth = (barWidth * 0.5).toInt()
    }

    fun toggleEnabled() {
        enabled = !enabled

        val intentManager = context.applicationContext as? IntentManager
        intentManager?.isMapDataLoaded = enabled
    }

    fun updateMaxPrice(price: Int) {
        if (price > maxPrice) {
            maxPrice = price
        }
    }

    fun scalePrice(meanPrice: Int): Int {
        val rate = meanPrice.toFloat() / maxPrice.toFloat()
        // A rate outside 0 to 1 becomes 0, which covers maxPrice 0. For example, with a maximum of
        // 6000, 3000 scales to 270 on a 540 bar.
        val fit = if (rate in 0f..1f) rate else 0f
        return (barWidth * fit).toInt()
    }

    fun getBarRightEdge(): Int = barWidth - 1

    fun getBarCenter(): Int = (barWidth / 2) - 1

    fun isEnabled(): Boolean = enabled

    fun resetMaxPrice() {
        maxPrice = 0
    }
}
