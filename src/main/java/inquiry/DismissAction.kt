/*
 * Animator callback that ends the overlay's current transition and ignores the animator argument.
 */
package inquiry

import android.animation.Animator
import app.overlay.TutorialOverlay

internal class DismissAction(private val overlay: TutorialOverlay) : (Animator) -> Unit {
    override fun invoke(animator: Animator) {
        overlay.endTransition()
    }
}
