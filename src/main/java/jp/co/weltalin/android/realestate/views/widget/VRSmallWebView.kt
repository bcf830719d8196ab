/*
 * A WebView that stops its parent from intercepting touches once a press starts on it, so gestures
 * go to the web content instead of an enclosing scrolling container. The WebView's own
 * interception result is returned unchanged.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * 小さいプレビューのWebView
 */
class VRSmallWebView : WebView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context) : super(context)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            // A press beginning here makes the parent stop intercepting touches for this gesture.
            MotionEvent.ACTION_DOWN -> {
                // 親のビューのタッチイベントを無効化 & webviewのタッチイベントを有効化
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            // When ACTION_UP reaches this method, it lets the parent intercept again for later
            // gestures.
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
