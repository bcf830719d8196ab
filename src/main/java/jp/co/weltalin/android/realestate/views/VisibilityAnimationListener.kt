/*
 * Makes a view visible when an animation starts and hides it when the animation ends. At the end
 * it tells the fragment about the change, tagged as BALLOON_VIEW.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.view.animation.Animation
import app.endpoints.MapTapTarget

internal class VisibilityAnimationListener(private val view: View, private val fragment: EstateDetailFragment4)
: Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) { view.visibility = View.VISIBLE }
    override fun onAnimationRepeat(animation: Animation){}
    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.GONE
        // The view has just been set to GONE, so this call always passes false.
        fragment.onViewVisibilityChanged(view.visibility == View.VISIBLE, MapTapTarget.BALLOON_VIEW)
    }
}
