/*
 * Turns a loaded banner image into a clickable banner. When a bitmap arrives, it is put into the
 * ImageView, and a click listener is attached. A click logs a screen event for the first line
 * only, then replaces the current screen with the banner's web page. An instance serves as the
 * completion callback of an asynchronous image read, so the listener exists only after a bitmap
 * has loaded.
 */
package jp.co.weltalin.android.realestate.views

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.endpoints.LineNumber
import app.endpoints.PageScreen
import app.listing2.ProfileRecord
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator

class BannerBitmapCallback(
    private val imageView: ImageView,
    private val bannerLine: LineNumber,
    private val fragment: SearchStyleSelectFragment,
    private val bannerInfo: ProfileRecord,
) : (Bitmap?) -> Unit {

    override fun invoke(bitmap: Bitmap?) {
        // A failed read leaves the view's current image and any earlier listener as they were.
        if (bitmap == null) return
        imageView.setImageBitmap(bitmap)
        imageView.setOnClickListener { onBannerClick(bannerLine, fragment, bannerInfo, it) }
    }

    companion object {
        private fun onBannerClick(
            line: LineNumber,
            fragment: SearchStyleSelectFragment,
            info: ProfileRecord,
            view: View,
        ) {
            // Banners on every line navigate, but only LINE1 sends the analytics event.
            if (line == LineNumber.LINE1) {
                AnalyticsLogger.sendScreenLog(
                    fragment.activity,
                    PageScreen.SEARCH_STYLE,
                    "select",
                    "inducebn",
                    "0",
                    null,
                )
            }
            val destination = WebViewFragment2.newInstance(
                PageScreen.BANNER,
                info.email,
            )
            FragmentNavigator.replaceFragment(fragment.topActivity, destination, null, true)
        }
    }
}
