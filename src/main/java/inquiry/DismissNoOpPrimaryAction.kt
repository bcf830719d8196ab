/*
 * Animator callback with an empty body; the animator passed in goes unused.
 */
package inquiry

import android.animation.Animator

internal object DismissNoOpPrimaryAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
