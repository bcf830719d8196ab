/*
 * Animator callback that ends the overlay's current transition and ignores the animator it is
 * given.
 */
package inquiry

import android.animation.Animator
import app.overlay.TutorialOverlay

internal class ClosePanelAction(private val overlay: TutorialOverlay) : (Animator) -> Unit {
    override fun invoke(animator: Animator) {
        overlay.endTransition()
    }
}
