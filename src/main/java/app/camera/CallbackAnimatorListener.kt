/*
 * Adapts Animator.AnimatorListener to optional lambdas. End and cancel each run their own callback
 * and then the shared onAnimationCompleted, so the completion callback runs on either outcome,
 * while start and repeat do nothing.
 */
package app.camera

import android.animation.Animator

class CallbackAnimatorListener(
    private val onAnimationEnd: () -> Unit = {},
    private val onAnimationCancel: () -> Unit = {},
    private val onAnimationCompleted: () -> Unit = {}
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit

    override fun onAnimationEnd(animation: Animator) {
        onAnimationEnd.invoke()
        onAnimationCompleted.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {
        onAnimationCancel.invoke()
        onAnimationCompleted.invoke()
    }

    override fun onAnimationRepeat(animation: Animator) = Unit
}
