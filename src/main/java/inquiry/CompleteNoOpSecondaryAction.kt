/*
 * Animator callback with an empty body that has no effect on anything.
 */
package inquiry

import android.animation.Animator

internal object CompleteNoOpSecondaryAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
