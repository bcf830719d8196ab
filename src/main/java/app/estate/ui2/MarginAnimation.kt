/*
 * Animates one margin of a view by linearly interpolating between two values set with setMargins,
 * on the edge chosen with setEdge, which is the bottom by default.
 */
package app.estate.ui2

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class MarginAnimation(private val view: View) : Animation() {
    private var startMargin: Int = 0
    private var endMargin: Int = 0
    private var edge: Int = bottomEdge

    override fun applyTransformation(
        interpolatedTime: Float,
        t: Transformation
    ) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // For example, start 0 and end 100 at interpolated time 0.25 give 25, truncated by toInt.
        val value = startMargin + (endMargin - startMargin) * interpolatedTime
        when (edge) {
            topEdge -> params.topMargin = value.toInt()
            rightEdge -> params.rightMargin = value.toInt()
            leftEdge -> params.leftMargin = value.toInt()
            else -> {
                params.bottomMargin = value.toInt()
            }
        }
        // Reassigning layoutParams makes the view lay out again with the new margin on each frame.
        view.layoutParams = params
    }

    fun setMargins(startMargin: Int, endMargin: Int) {
        this.startMargin = startMargin
        this.endMargin = endMargin
    }

    fun setEdge(edge: Int) {
        this.edge = edge
    }

    companion object {
        val topEdge: Int
             = 1
        private val rightEdge: Int
             = 2
        private val bottomEdge: Int
             = 3
        private val leftEdge: Int
         = 4
    }
}
