/*
 * Collects fade animations per view and starts or clears them together. Each view keeps one
 * Animation: a second fade for the same view wraps the first into an AnimationSet, and later fades
 * are added to that set.
 */
package app.estate.ui2

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet

class ViewAnimationHelper {
    private val animations = HashMap<View, Animation>()

    fun addFadeAnimation(
        targetView: View, dulation: Int, startOffset: Int,
        fromAlpha: Float, toAlpha: Float,
        animListener: Animation.AnimationListener?
    ) {
        val fadeAnim = AlphaAnimation(fromAlpha, toAlpha)
        fadeAnim.duration = dulation.toLong()
        fadeAnim.startOffset = startOffset.toLong()
        fadeAnim.repeatMode = Animation.INFINITE
        if (animListener != null) {
            fadeAnim.setAnimationListener(animListener)
        }
        fadeAnim.interpolator = AccelerateDecelerateInterpolator()
        if (animations.containsKey(targetView)) {
            val animation = animations[targetView]
            animation?.let {
                if (it is AnimationSet) {
                    it.addAnimation(fadeAnim)
                } else {
                    // AnimationSet(false) lets each child keep its own interpolator instead of
                    // sharing the set's.
                    val animSet = AnimationSet(false)
                    animSet.addAnimation(animations[targetView])
                    animSet.addAnimation(fadeAnim)
                    animations[targetView] = animSet
                }
            }
        } else {
            animations[targetView] = fadeAnim
        }
    }

    /**
     * Stops each view's animation but keeps the map, so startAll can replay the same animations.
     */
    fun clearAll() {
        for (entry in animations.entries) {
            entry.key.clearAnimation()
        }
    }

    fun startAll() {
        for (entry in animations.entries) {
            entry.key.startAnimation(entry.value)
        }
    }
}
