/*
 * Used by SplashActivity on Android 12 and later to keep the splash visible: it cancels each draw
 * of the content until the shared flag turns true. It then removes itself and starts the
 * permission check.
 */
package jp.co.weltalin.android.realestate

import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class PreDrawListener(private val isReady: Ref.BooleanRef, private val decorView: View, private val activity: SplashActivity): ViewTreeObserver.OnPreDrawListener {
    // Holds drawing back until the splash delay has passed
    override fun onPreDraw(): Boolean {
        return if (isReady.element) {
            // Removing the listener first means the permission check runs once, not on every later
            // frame.
            decorView.viewTreeObserver.removeOnPreDrawListener(this)
            activity.requestInternetPermission()
            true
        } else {
            false
        }
    }
}
