/*
 * Animator callback that dismisses the overlay if one was given and does nothing when it is null.
 */
package inquiry

import android.animation.Animator
import app.overlay.TutorialOverlay

internal class CompleteIfPresentAction(private val overlay: TutorialOverlay?) : (Animator) -> Unit {
    override fun invoke(animator: Animator) {
        overlay?.dismiss()
    }
}
