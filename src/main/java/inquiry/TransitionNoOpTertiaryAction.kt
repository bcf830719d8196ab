/*
 * Animator callback with an empty body and no side effects.
 */
package inquiry

import android.animation.Animator

internal object TransitionNoOpTertiaryAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
