/*
 * On the next global layout, copies the shared width into the view's layout params, then
 * unregisters so the copy happens once.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class WidthSyncLayoutListener(private val view: View, private val width: Ref.IntRef) :
    ViewTreeObserver.OnGlobalLayoutListener {
  override fun onGlobalLayout() {
    val layoutParams = view.layoutParams
    if (null != layoutParams) {
      layoutParams.width = width.element
      view.layoutParams = layoutParams
    }
    // Removed even when the layout params are null, so in that case the width is never applied.
    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
  }
}
