/*
 * Animator callback that starts a separate stored value animator when the triggering animator's
 * event fires.
 */
package inquiry

import android.animation.Animator
import android.animation.ValueAnimator

internal class StartAnimatorAction(private val valueAnimator: ValueAnimator) : (Animator) -> Unit {
    override fun invoke(animator: Animator) {
        valueAnimator.start()
    }
}
