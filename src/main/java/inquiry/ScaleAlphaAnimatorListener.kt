/*
 * Animator listener that sets a view's scaleX, scaleY and alpha all to one value when the
 * animation starts and to another when it ends, then runs the matching callback.
 */
package inquiry

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class ScaleAlphaAnimatorListener(
    private val view: View,
    private val startValue: Float,
    private val onStart: (Animator) -> Unit,
    private val endValue: Float,
    private val onEnd: (Animator) -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // With endValue 1 the view ends at full size and fully opaque, and with 0 it ends shrunk
        // and transparent.
        view.scaleX = endValue
        view.scaleY = endValue
        view.alpha = endValue
        onEnd(animation)
    }

    override fun onAnimationStart(animation: Animator) {
        view.scaleX = startValue
        view.scaleY = startValue
        view.alpha = startValue
        onStart(animation)
    }
}
