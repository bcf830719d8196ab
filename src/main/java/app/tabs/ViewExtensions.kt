/*
 * View extensions for reading and writing layout size and margins, plus a bouncing scale
 * animation.
 */
package app.tabs

import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation

var View.layoutWidth: Int
    get() = this.layoutParams.width
    set(value) {
        // Reassigning layoutParams, not only mutating them, makes the view request a new layout.
        this.layoutParams = this.layoutParams.apply { this.width = value }
    }

var View.layoutHeight: Int
    get() = this.layoutParams.height
    set(value) {
        this.layoutParams = this.layoutParams.apply { this.height = value }
    }

var View.layoutMarginBottom: Int
    get() = marginParams?.bottomMargin ?: 0
    set(value) {
        // When the params are not MarginLayoutParams the setters do nothing and the getter reads
        // 0.
        marginParams?.apply {
            bottomMargin = value
            layoutParams = this
        }
    }

fun View.setLayoutMarginTop(value: Int) {
    marginParams?.apply {
        topMargin = value
        layoutParams = this
    }
}

fun View.setLayoutMarginStart(value: Int) {
    marginParams?.apply {
        marginStart = value
        layoutParams = this
    }
}

fun View.setLayoutMarginRight(value: Int) {
    marginParams?.apply {
        rightMargin = value
        layoutParams = this
    }
}

private val View.marginParams: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

fun View.createScaleAnimation(): ScaleAnimation {
    // Shrinks from 1.5x to normal size about the view's centre, taken from its size when created,
    // over 500 ms with a bouncing finish.
    val scaleAnimation = ScaleAnimation(
        1.5f,
        1.0f,
        1.5f,
        1.0f,
        (width / 2).toFloat(),
        (height / 2).toFloat()
    )
    scaleAnimation.duration = 500
    scaleAnimation.interpolator = BounceInterpolator()
    return scaleAnimation
}
