/*
 * Animator callback that adds the step's background, lays out the dialog from the background, root
 * and step, and then attaches the overlay, in that order.
 */
package inquiry

import android.animation.Animator
import android.view.View
import app.overlay.TutorialOverlay

internal class FinishTransitionAction(
    private val overlay: TutorialOverlay,
    private val background: View,
    private val step: TutorialOverlay.TutorialInfo.Step,
    private val root: View
) : (Animator) -> Unit {

    override fun invoke(animator: Animator) {
        overlay.addBackground(background, step)
        overlay.layoutDialog(background, root, step)
        overlay.attach()
    }
}
