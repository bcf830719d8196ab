/*
 * A HorizontalScrollView that can refuse to intercept or consume touches through nonTouch, and
 * that allows up to 500 px of horizontal over-scroll.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class OriginalHorizontalScrollView : HorizontalScrollView {

    internal var nonTouch: Boolean = false

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    fun setNonTouch(nonTouch: Boolean) {
        this.nonTouch = nonTouch
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev)
    }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Here and in onTouchEvent, the superclass runs before the flag is checked, so it still
        // processes the event; nonTouch only forces the returned value to false.
        return super.onInterceptTouchEvent(ev) && !nonTouch
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return super.onTouchEvent(ev) && !nonTouch
    }

    // 横方向のオーバースクロール量を固定値にする
    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {

        // Pixels; this replaces the maxOverScrollX that the base class supplies, while vertical
        // over-scroll is passed through unchanged.
        val customX = 500
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, customX, maxOverScrollY, isTouchEvent)
    }
}
