/*
 * Hides the view when its animation ends and clears the fragment's cardAnimating flag; the start
 * and repeat callbacks do nothing.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.view.animation.Animation

class MapFadeOutListener(private val view: View, private val fragment: CrossSearchMapFragment) :
    Animation.AnimationListener {
  override fun onAnimationEnd(p0: Animation?) {
    view.visibility = View.INVISIBLE
    fragment.cardAnimating = false
  }

  override fun onAnimationRepeat(p0: Animation?) {
  }

  override fun onAnimationStart(p0: Animation?) {
  }
}
