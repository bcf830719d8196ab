/*
 * Animator callback that ignores its argument and has no effect.
 */
package inquiry

import android.animation.Animator

internal object TransitionNoOpSecondaryAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
