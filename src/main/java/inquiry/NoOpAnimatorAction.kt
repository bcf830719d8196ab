/*
 * Animator callback with an empty body, leaving everything unchanged when invoked.
 */
package inquiry

import android.animation.Animator

internal object NoOpAnimatorAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) { }
}
