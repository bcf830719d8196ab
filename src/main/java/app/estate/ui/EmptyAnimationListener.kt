/*
 * Animation listener whose start, repeat and end callbacks all do nothing; expandRoomList attaches
 * it to its slide-in animation.
 */
package app.estate.ui

import android.view.animation.Animation

class EmptyAnimationListener : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }

}
