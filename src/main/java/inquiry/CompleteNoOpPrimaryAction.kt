/*
 * Animator callback with an empty body; it ignores the animator and changes nothing.
 */
package inquiry

import android.animation.Animator

internal object CompleteNoOpPrimaryAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
