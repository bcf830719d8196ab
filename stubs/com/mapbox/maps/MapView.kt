// Stand-in for the Mapbox Maps SDK v10 MapView (com.mapbox.maps), which no registry serves.
// A plain view: no tiles are rendered. It draws the annotations' icons at their Web-Mercator
// positions, pans on drag and hands taps to the annotation and map click listeners.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.logo.LogoPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import kotlin.math.abs

open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val mapboxMap = MapboxMap(this)
    internal val annotationPlugin = AnnotationPlugin(this)
    internal val compassPlugin = CompassPlugin()
    internal val attributionPlugin = AttributionPlugin()
    internal val logoPlugin = LogoPlugin()
    internal val scaleBarPlugin = ScaleBarPlugin()
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(0xEE, 0xEC, 0xE6))
    }

    fun getMapboxMap(): MapboxMap = mapboxMap

    // Like the SDK's surface-backed view, it takes the space its parent offers, also for wrap_content.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    /**
     * These lifecycle calls do nothing here, while the SDK's map view starts, stops and frees its
     * renderer in them.
     */
    fun onStart() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val style = mapboxMap.getStyle() ?: return
        annotationPlugin.drawAll(canvas, mapboxMap, style)
    }

    /**
     * Only a one-finger drag pans, with no pinch zoom or rotation as in the SDK, and a long click
     * is reported only when the finger lifts, not while it is still held.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val slop = 8 * resources.displayMetrics.density
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.x - downX) > slop || abs(event.y - downY) > slop) dragging = true
                if (dragging) {
                    mapboxMap.panBy((event.x - lastX).toDouble(), (event.y - lastY).toDouble())
                    lastX = event.x; lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (!dragging) {
                val screen = ScreenCoordinate(event.x.toDouble(), event.y.toDouble())
                val style = mapboxMap.getStyle()
                if (event.eventTime - event.downTime >= 500) {
                    val point = mapboxMap.coordinateForPixel(screen)
                    mapboxMap.longClickListeners.toList().any { it.onMapLongClick(point) }
                } else if (style != null) {
                    annotationPlugin.dispatchClick(screen, mapboxMap, style)
                }
            }
        }
        return true
    }
}
