/*
 * Timer task that snaps the horizontal pin scroller to a panel boundary, with the scroll posted to
 * the main thread.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask
import jp.co.weltalin.android.realestate.views.widget.OriginalHorizontalScrollView

class ScrollTimerTask(
    private val fragment: CrossSearchMapFragment,
    private val scrollView: OriginalHorizontalScrollView
) : TimerTask() {
  override fun run() {
    val handler = Handler(Looper.getMainLooper())
    handler.post {
      // Integer division picks the panel: with panel 300, area 100 and scrollX 250, 350/300 = 1
      // gives 300, while scrollX 150 gives 0.
      scrollView.smoothScrollTo(
          fragment.pinPanelWidth * ((scrollView.scrollX + fragment.pinAreaWidth) / fragment.pinPanelWidth),
          0
      )
    }
  }
}
