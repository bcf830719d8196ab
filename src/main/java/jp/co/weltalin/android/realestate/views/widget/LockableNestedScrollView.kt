/*
 * A NestedScrollView whose scrolling can be switched off through scrollingEnabled.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

class LockableNestedScrollView : NestedScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // スクロール可能かどうかのフラグ
    var scrollingEnabled = true

    // スクロール不可の時はタッチイベントを処理しない
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Short-circuit order means the superclass is not called at all when scrolling is
        // disabled, so it tracks no gesture and children get every event.
        return scrollingEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollingEnabled && super.onTouchEvent(ev)
    }
}
