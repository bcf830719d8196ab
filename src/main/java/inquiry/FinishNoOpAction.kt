/*
 * Animator callback whose body is empty, so invoking it has no effect.
 */
package inquiry

import android.animation.Animator

internal object FinishNoOpAction : (Animator) -> Unit {
    override fun invoke(animator: Animator) {
    }
}
