/*
 * A ScrollView whose touch handling can be switched off at runtime: setNonTouch stores a flag, and
 * both onTouchEvent and onInterceptTouchEvent AND the ScrollView result with its negation, so
 * while the flag is set neither method claims an event.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * タッチ不通化を切り替えられるScrollView
 */
class OriginalScrollView : ScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    internal var nonTouch = false

    /**
     * タッチ不通化の状態をセット
     */
    public fun setNonTouch(nonTouch: Boolean) {
        this.nonTouch = nonTouch
    }

    //以下 Override

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The superclass still handles every event it receives. Only the returned claim is forced
        // to false while nonTouch is set.
        return super.onTouchEvent(ev) && !this.nonTouch
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return super.onInterceptTouchEvent(ev) && !this.nonTouch
    }
}
