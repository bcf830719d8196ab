/*
 * Animator callback that does nothing with the animator it receives.
 */
package inquiry

import android.animation.Animator

internal object DismissNoOpSecondaryAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
