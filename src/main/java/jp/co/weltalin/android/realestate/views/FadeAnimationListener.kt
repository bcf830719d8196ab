/*
 * Locks the fragment's touches while the animation runs, and at the end hides the view and clears
 * both listAnimating and touchLocked.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.view.animation.Animation

class FadeAnimationListener(private val view: View, private val fragment: MapSearchFragment) :
    Animation.AnimationListener {
  override fun onAnimationEnd(p0: Animation?) {
    view.visibility = View.INVISIBLE
    fragment.listAnimating = false
    fragment.touchLocked = false
  }

  override fun onAnimationRepeat(p0: Animation?) {
  }

  override fun onAnimationStart(p0: Animation?) {
    fragment.touchLocked = true
  }
}
