/*
 * Animator callback whose body is empty and so does nothing.
 */
package inquiry

import android.animation.Animator

internal object TransitionNoOpPrimaryAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
