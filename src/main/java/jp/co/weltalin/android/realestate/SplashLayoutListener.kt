/*
 * On older Android versions, runs after the splash image is first laid out. It removes itself so
 * it fires only once, then schedules the delayed permission check.
 */
package jp.co.weltalin.android.realestate

import android.view.ViewTreeObserver
import android.widget.ImageView

class SplashLayoutListener(private val v: ImageView, private val activity: SplashActivity): ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        v.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.postPermissionCheck()
    }
}
