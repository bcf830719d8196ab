/*
 * Slides a view in by animating its bottom or top margin from a start value to the margin it
 * already has. The start value is given by the caller or hides all but one pixel of the view. The
 * MarginLayoutParams read at the start are the state shared between animateMargin and the update
 * listener: each frame, updateMargin writes the animated value into them and assigns them back to
 * the view.
 */
package app.util2

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

object MarginAnimator {
	private var DIRECTION_BOTTOM = 1
	private var DIRECTION_HORIZONTAL = 2
	private var DIRECTION_TOP = 3
	private var DIRECTION_END = 4


	private fun updateMargin(
		direction: Int,
		params: ViewGroup.MarginLayoutParams?,
		toolViewContainer: View,
		valueAnimator: ValueAnimator
	) {
		// Reassigning layoutParams is what makes the view lay out again each frame. Directions
		// other than bottom and top leave the margins untouched but still reassign the params.
		val `val` = valueAnimator.animatedValue as Int
		if (direction == DIRECTION_BOTTOM) {
			params?.bottomMargin = `val`
		} else if (direction == DIRECTION_TOP) {
			params?.topMargin = `val`
		}
		toolViewContainer.layoutParams = params
	}

	/**
	 * アニメーション処理を行う
	 * @param view アニメーション対象のView
	 * @param visibility 表示状態。VISIBLEの場合のみアニメーションする
	 * @param duration 正方向でアニメーションするのに要する時間
	 * @param direction どの方向にアニメーションさせるか
	 * @param stMargin 開始時のマージン。nullの場合はViewの高さから算出する
	 */
	fun animateMargin(
		view: View,
		visibility: Int,
		duration: Long = 1000L,
		direction: Int = DIRECTION_BOTTOM,
		stMargin: Int? = null
	) {
		val params = view.layoutParams as? ViewGroup.MarginLayoutParams
		// Any other visibility returns without changing the view, so this call never hides it.
		if (visibility == View.VISIBLE) {
			try {
				// Measuring with UNSPECIFIED specs gives the view's natural height even while it
				// is not shown.
				view.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
				)
				// A measured height of 120 gives a start of -119, which then animates to the
				// current margin, for example bottomMargin 16, over duration.
				val initMargin = stMargin ?: (-view.measuredHeight + 1)
				val endMargin = if (direction == DIRECTION_BOTTOM) {
					params?.bottomMargin ?: 0
				} else if (direction == DIRECTION_TOP) {
					params?.topMargin ?: 0
				} else if (direction == DIRECTION_HORIZONTAL) {
					0
				} else 0
				if (direction == DIRECTION_BOTTOM) {
					params?.bottomMargin = initMargin
				} else if (direction == DIRECTION_TOP) {
					params?.topMargin = initMargin
				} else if (direction == DIRECTION_HORIZONTAL) {
					// 横方向はマージンを変更しない
				}
				view.layoutParams = params
				view.visibility = visibility
				val animator =
					ValueAnimator.ofInt(initMargin, endMargin)
				animator.duration = duration
				animator.addUpdateListener { valueAnimator: ValueAnimator ->
					updateMargin(
						direction,
						params,
						view,
						valueAnimator
					)
				}
				animator.start()
			} catch (e: java.lang.Exception) {
				// On any exception the view is shown at once with bottomMargin 0, whatever the
				// direction.
				params?.bottomMargin = 0
				view.layoutParams = params
				view.visibility = View.VISIBLE
			}
		}
	}
}
