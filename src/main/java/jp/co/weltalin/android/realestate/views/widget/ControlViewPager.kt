/*
 * A ViewPager that, besides horizontal paging, lets a one-finger vertical drag move the
 * grandparent view (or the pager itself when there is none) and tells a SwipeListener about an up
 * or down swipe once the drag passes a sixth of the window height. onInterceptTouchEvent lets
 * ViewPager claim horizontal drags first. It tracks the vertical drag only when ViewPager declines
 * and a listener was set through setCallback. While tracking it returns false, so children keep
 * receiving the events. When parentClickEvent is set, onTouchEvent instead treats a short
 * one-finger touch as a tap and clicks the view three levels up. Both paths share isDragging, and
 * forceChildTouchEvent switches both off.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.endpoints.SwipeDirection
import ui.PhotoPagerAdapter

class ControlViewPager : ViewPager {

    // 縦のスワイプが開始されたかのフラグ
    private var isDragging = false

    // 縦スワイプ開始時のY座標
    private var dragStartY = 0f

    /**
     * Swipe threshold in pixels, filled lazily by getMaxMoveY; 0 means it is not known yet.
     */
    private var maxMoveDistance: Float = 0.0f

    private var swipeListener: SwipeListener? = null

    /**
     * Set once a swipe has been reported in the current gesture, so onSwipe fires at most once per
     * drag and the view then stops following the finger.
     */
    private var swipeTriggered = false

    /**
     * True after setCurrentItem, and reset to false on attach and in setAdapter; nothing in this
     * class reads it.
     */
    var setPosition: Boolean = false

    /**
     * Down position for tap detection in onTouchEvent, in view-local coordinates, unlike
     * dragStartY, which uses raw screen coordinates.
     */
    private var startX: Float = 0f

    private var startY: Float = 0f


    // trueの時はタッチイベントをインターセプトしない
    private var interceptDisabled: Boolean = false

    // trueの時はonTouchEvent,onInterceptTouchEventで即座にfalseを返し、子ビューにイベントを任せる
    var forceChildTouchEvent: Boolean = false

    /**
     * When true, onTouchEvent detects taps and forwards them as a click to the view three levels
     * up instead of doing plain paging.
     */
    var parentClickEvent: Boolean = false

    interface SwipeListener {
        fun onSwipe(direction: SwipeDirection)
    }

    /**
     * The view that vertical drags translate: the grandparent when both parent and grandparent
     * exist, otherwise this pager itself.
     */
    private val parentView: View
        get() = if (this.parent != null && this.parent.parent != null) this.parent.parent as View else this

    constructor (context: Context) : super(context) {}

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {}

    /**
     * Computed once and cached as a sixth of the window height. It stays 0 on API 30+ when the
     * adapter is not PhotoPagerAdapter or has no activity, so it is retried on the
     * next call.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun getMaxMoveY(): Float {
        if (this.maxMoveDistance == 0.0f) {
            if (Build.VERSION.SDK_INT >= 30 ) {
                if(adapter is PhotoPagerAdapter){
                    val activity = (adapter as PhotoPagerAdapter).getActivity()
                    if (activity != null) {
                        val windowManager = activity.windowManager
                        if (windowManager != null) {
                            val windowMetrics = windowManager?.currentWindowMetrics
                            if (windowMetrics != null) {
                                val bounds = windowMetrics.bounds
                                if (bounds != null) {
                                    // Integer division: a window 1920 px tall gives 320f.
                                    this.maxMoveDistance = (bounds.height() / 6).toFloat()
                                }
                            }
                        }
                    }
                }
            } else {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val disp = wm.getDefaultDisplay()
                val size = Point()
                disp.getSize(size)
                // Before API 30 the default display size is used with the same sixth, so a display
                // 2400 px tall gives 400f.
                this.maxMoveDistance = (size.y / 6).toFloat()
            }
        }
        return this.maxMoveDistance
    }

    /**
     * ACTION_UP only animates back when no swipe fired, so after a reported swipe the caller uses
     * this to remove the offset.
     */
    fun resetTranslation(){
        // スワイプによる移動をもとに戻す
        parentView.translationY = 0f
        isDragging = false
    }


    override fun onAttachedToWindow() {
        setPosition =  false
        super.onAttachedToWindow()

    }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (forceChildTouchEvent) {
            return false
        }
        if (!interceptDisabled) {
            try {

                val adapter = adapter
                if (adapter is PhotoPagerAdapter) {
                    // 拡大してる時は無視にする
                    val scale = adapter.getPhotoView()?.scale
                    // A null photo view or a null scale counts as not zoomed and falls through to
                    // normal handling.
                    if (scale != null) {
                        if (scale != 1.0f) {
                            return false
                        }
                    }
                }

                // Called before any vertical logic so ViewPager keeps its own drag state current;
                // when it claims a horizontal drag, vertical tracking is skipped for that event.
                val intercepted = super.onInterceptTouchEvent(ev)
                if (swipeListener == null || intercepted) {
                    // 水平方向の処理を優先し、縦方向の処理をしない。
                    parentView.translationY = 0f
                    return intercepted
                }

                // イベントを縦方向に絞る
                val action = ev.action
                val actionCode = action and MotionEvent.ACTION_MASK
                val fingerCount = ev.pointerCount
                when (actionCode) {
                    // Only a one-finger down starts tracking, and it clears the once-per-gesture
                    // swipe flag.
                    MotionEvent.ACTION_DOWN -> if (fingerCount == 1) {
                        dragStartY = ev.rawY
                        isDragging = true
                        swipeTriggered = false
                    }

                    MotionEvent.ACTION_MOVE -> if (isDragging) {
                        // A second finger cancels the drag and snaps the view back; tracking does
                        // not resume until the next down.
                        if (fingerCount > 1) {
                            parentView.translationY = 0f
                            isDragging = false
                        } else if (!swipeTriggered) {
                            // Example: threshold 320 and dragStartY 1000; rawY 660 gives -340,
                            // which is at most -320, so SWIPE_UP fires; rawY 1200 gives 200, so
                            // nothing fires and the view just moves 200 px down.
                            val maxY = getMaxMoveY()
                            // SwipeListener に通知
                            if (ev.rawY - dragStartY <= -maxY) {
                                swipeListener!!.onSwipe(SwipeDirection.SWIPE_UP)
                                swipeTriggered = true
                            } else if (ev.rawY - dragStartY >= maxY) {
                                swipeListener!!.onSwipe(SwipeDirection.SWIPE_DOWN)
                                swipeTriggered = true
                            }
                            // The translation follows the finger one to one, including on the move
                            // that fires the swipe; after that it is no longer updated.
                            parentView.translationY = ev.rawY - dragStartY
                        }
                    }

                    // Only an unfinished drag springs back; after a swipe fired, the offset stays
                    // until resetTranslation runs or a later event is claimed by ViewPager.
                    MotionEvent.ACTION_UP -> if (isDragging && !swipeTriggered) {
                        // 戻るアニメーション
                        val animation = TranslateAnimation(0, 0f,
                                0, 0f,
                                0, 0f,
                                0, -(ev.rawY - dragStartY)
                        )
                        // Type 0 is Animation.ABSOLUTE, so the view animates by minus its current
                        // offset, back to its rest position, over 100 ms; fillAfter holds that end
                        // frame until onAnimationEnd clears the animation and zeroes translationY,
                        // so the view does not jump back to the offset.
                        animation.duration = 100
                        animation.fillAfter = true
                        animation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {}
                            override fun onAnimationEnd(animation: Animation) {
                                parentView.animation = null
                                parentView.translationY = 0f
                            }

                            override fun onAnimationRepeat(animation: Animation) {}
                        })
                        parentView.startAnimation(animation)
                    }

                    else -> {}
                }
                // Returns the ViewPager result, which is false on this path, so children still
                // receive the move and up events.
                return intercepted
            } catch (e: IllegalArgumentException) {
                // An IllegalArgumentException from the calls above leaves the event unclaimed
                // instead of crashing.
                return false
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (forceChildTouchEvent) {
            return false
        } else if (!parentClickEvent) {
            return super.onTouchEvent(event)
        }

        // タップかどうかを判定する
        val action = event.action
        val actionCode = action and MotionEvent.ACTION_MASK
        val fingerCount = event.pointerCount
        when (actionCode) {
            MotionEvent.ACTION_DOWN -> if (fingerCount == 1) {
                isDragging = true
                startX = event.x
                startY = event.y
            } else {
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Tap slop is a 30 px square around the down point: a down at (100,200) then a
                // move to (125,190) keeps the tap, while a move to (140,200) cancels it.
                if (!(startX - 30f <= event.x && startX + 30f >= event.x
                                && startY - 30f <= event.y && startY + 30f >= event.y)) {
                    isDragging = false
                }
            }
            MotionEvent.ACTION_UP -> if (isDragging) {
                isDragging = false
                // タップ時は3階層上の親ビューのクリックを呼ぶ
                if(this.getParent() == null) {
                    return super.onTouchEvent(event)
                } else {
                    if(((this.getParent() as View).getParent() == null)) {
                        return super.onTouchEvent(event)
                    }else {
                        if(((this.getParent() as View).getParent() as View).getParent() == null) {
                            return super.onTouchEvent(event)
                        }else {
                            // Reached only when parent, grandparent and great-grandparent all
                            // exist; the click is forwarded and the up event is consumed without
                            // passing it to ViewPager.
                            val kcomiEditText = (((this.getParent() as View).getParent() as View).getParent() as View)
                            kcomiEditText.callOnClick()
                            return true
                        }
                    }
                }
            }
        }
        // Every other event still goes through ViewPager so paging keeps working, but its result
        // is ignored and true is returned so this view keeps receiving the gesture.
        super.onTouchEvent(event)
        return true

    }

    override fun setAdapter(adapter: PagerAdapter?) {
        setPosition =  false
        super.setAdapter(adapter)
    }

    /**
     * Without a listener, the vertical drag tracking in onInterceptTouchEvent is skipped entirely.
     */
    fun setCallback(callback: SwipeListener) {
        swipeListener = callback
    }

    override fun setCurrentItem(item: Int) {
        setPosition = true
        super.setCurrentItem(item)
    }
}
