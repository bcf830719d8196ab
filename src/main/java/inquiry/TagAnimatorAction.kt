/*
 * Animator callback that stores the triggering animator in the view's tag, which HideViewAction
 * clears.
 */
package inquiry

import android.animation.Animator
import android.view.View

internal class TagAnimatorAction(private val view: View) : (Animator) -> Unit {
    override fun invoke(animator: Animator) {
        view.tag = animator
    }
}
