/*
 * Animator callback that sets the view to GONE, so it takes no layout space, and clears the view's
 * tag.
 */
package inquiry

import android.animation.Animator
import android.view.View

internal class HideViewAction(private val view: View) : (Animator) -> Unit {
    override fun invoke(animator: Animator) {
        view.visibility = View.GONE
        view.tag = null
    }
}
