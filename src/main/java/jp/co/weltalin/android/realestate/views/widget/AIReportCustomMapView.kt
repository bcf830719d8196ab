package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.mapbox.maps.MapView

/**
 * The route map inside the scrolling AI report: while a finger is on the map, the enclosing scroll
 * view does not take the gesture, so drags pan the map.
 */
class AIReportCustomMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MapView(context, attrs) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val pressed = ev.actionMasked != MotionEvent.ACTION_UP && ev.actionMasked != MotionEvent.ACTION_CANCEL
        parent?.requestDisallowInterceptTouchEvent(pressed)
        return super.dispatchTouchEvent(ev)
    }
}
