/*
 * Animator callback that adds the step's background to the overlay, then lays out the dialog using
 * that background, the root view and the step.
 */
package inquiry

import android.animation.Animator
import android.view.View
import app.overlay.TutorialOverlay

internal class ApplyTransitionAction(
    private val overlay: TutorialOverlay,
    private val background: View,
    private val step: TutorialOverlay.TutorialInfo.Step,
    private val root: View
) : (Animator) -> Unit {

    override fun invoke(animator: Animator) {
        overlay.addBackground(background, step)
        overlay.layoutDialog(background, root, step)
    }
}
