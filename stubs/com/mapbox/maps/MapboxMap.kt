// Stand-in for the Mapbox Maps SDK v10 MapboxMap (com.mapbox.maps), which no registry serves.
// No tiles are drawn: it keeps the camera and style state and converts between screen pixels and
// coordinates with Web-Mercator arithmetic (512 logical px per tile at zoom 0, like the SDK).
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.extension.style.StyleContract
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadedListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

class MapboxMap internal constructor(private val mapView: MapView) {
    private var center: Point = Point.fromLngLat(0.0, 0.0)
    private var zoom = 0.0
    private var bearing = 0.0
    private var pitch = 0.0
    private var padding = EdgeInsets(0.0, 0.0, 0.0, 0.0)
    private var minZoom = 0.0
    private var maxZoom = 22.0
    private var style: Style? = null
    private val cameraListeners = mutableListOf<OnCameraChangeListener>()
    private val loadedListeners = mutableListOf<OnMapLoadedListener>()
    internal val longClickListeners = mutableListOf<OnMapLongClickListener>()
    internal val cameraAnimations = CameraAnimationsPlugin(this)

    val cameraState: CameraState
        get() = CameraState(center, padding, zoom, bearing, pitch)

    /**
     * No style is fetched: the callback and the map-loaded listeners run for any URI, even one the
     * SDK would fail to load.
     */
    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        loadStyle(Style(styleUri), onStyleLoaded)
    }

    fun loadStyle(styleExtension: StyleContract.StyleExtension, onStyleLoaded: Style.OnStyleLoaded? = null) {
        val newStyle = Style(styleExtension.styleUri)
        styleExtension.sources.forEach { newStyle.sources[it.sourceId] = it }
        styleExtension.layers.forEach { newStyle.layers[it.layerId] = it }
        loadStyle(newStyle, onStyleLoaded)
    }

    // Loading is asynchronous in the SDK: the style becomes current on a later main-loop turn, once
    // the map view has its size.
    private fun loadStyle(newStyle: Style, onStyleLoaded: Style.OnStyleLoaded?) {
        style = null
        val deliver = Runnable {
            style = newStyle
            newStyle.isStyleLoaded = true
            onStyleLoaded?.onStyleLoaded(newStyle)
            loadedListeners.toList().forEach { it.onMapLoaded() }
            mapView.invalidate()
        }
        Handler(Looper.getMainLooper()).post {
            if (mapView.isLaidOut) {
                deliver.run()
            } else {
                mapView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                        v.removeOnLayoutChangeListener(this)
                        deliver.run()
                    }
                })
            }
        }
    }

    fun getStyle(): Style? = style

    /**
     * With no current style the callback is dropped, while the SDK calls it once the style has
     * loaded.
     */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) }
    }

    fun setCamera(cameraOptions: CameraOptions) {
        cameraOptions.center?.let { center = it }
        cameraOptions.zoom?.let { zoom = it.coerceIn(minZoom, maxZoom) }
        cameraOptions.bearing?.let { bearing = it }
        cameraOptions.pitch?.let { pitch = it }
        cameraOptions.padding?.let { padding = it }
        val now = System.currentTimeMillis()
        cameraListeners.toList().forEach { it.onCameraChanged(CameraChangedEventData(now, null)) }
        mapView.invalidate()
    }

    /** Only the fields given are changed, as in the SDK. */
    fun setBounds(options: CameraBoundsOptions) {
        options.minZoom?.let { minZoom = it }
        options.maxZoom?.let { maxZoom = it }
        if (zoom < minZoom || zoom > maxZoom) setCamera(CameraOptions.Builder().zoom(zoom).build())
    }

    private val density: Double
        get() = mapView.resources.displayMetrics.density.toDouble()

    private fun worldSize(z: Double) = 512.0 * Math.pow(2.0, z) * density

    private fun projectX(point: Point, size: Double) = (point.longitude() + 180.0) / 360.0 * size

    private fun projectY(point: Point, size: Double): Double {
        val lat = point.latitude().coerceIn(-85.051128, 85.051128) * PI / 180.0
        return (1.0 - ln(tan(PI / 4 + lat / 2)) / PI) / 2.0 * size
    }

    private fun unproject(x: Double, y: Double, size: Double): Point {
        val lng = x / size * 360.0 - 180.0
        val lat = (2 * atan(exp(PI * (1.0 - 2.0 * y / size))) - PI / 2) * 180.0 / PI
        return Point.fromLngLat(lng, lat)
    }

    private fun viewCenterX() = (mapView.width + padding.left - padding.right) / 2.0
    private fun viewCenterY() = (mapView.height + padding.top - padding.bottom) / 2.0

    /**
     * Bearing and pitch are kept but ignored in both conversions, unlike the SDK, whose projection
     * rotates and tilts the map.
     */
    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val size = worldSize(zoom)
        return ScreenCoordinate(
            projectX(coordinate, size) - projectX(center, size) + viewCenterX(),
            projectY(coordinate, size) - projectY(center, size) + viewCenterY()
        )
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val size = worldSize(zoom)
        return unproject(
            projectX(center, size) + pixel.x - viewCenterX(),
            projectY(center, size) + pixel.y - viewCenterY(),
            size
        )
    }

    /** Meters per logical pixel at the latitude for the given zoom. */
    fun getMetersPerPixelAtLatitude(latitude: Double, zoom: Double): Double =
        cos(latitude * PI / 180.0) * 2 * PI * 6378137.0 / (512.0 * Math.pow(2.0, zoom))

    fun getMetersPerPixelAtLatitude(latitude: Double): Double = getMetersPerPixelAtLatitude(latitude, zoom)

    /** The camera that shows the whole geometry inside the view less the padding. */
    fun cameraForGeometry(
        geometry: Geometry,
        padding: EdgeInsets = EdgeInsets(0.0, 0.0, 0.0, 0.0),
        bearing: Double? = null,
        pitch: Double? = null
    ): CameraOptions {
        // A given bearing or pitch is only copied into the result; the fit uses a flat, north-up
        // box, while the SDK fits the rotated, tilted view.
        val points = when (geometry) {
            is Point -> listOf(geometry)
            is LineString -> geometry.coordinates()
            is MultiPoint -> geometry.coordinates()
            is Polygon -> geometry.coordinates().flatten()
            else -> emptyList()
        }
        if (points.isEmpty()) return CameraOptions.Builder().build()
        val size = worldSize(0.0)
        val xs = points.map { projectX(it, size) }
        val ys = points.map { projectY(it, size) }
        val width = max(1.0, mapView.width - padding.left - padding.right)
        val height = max(1.0, mapView.height - padding.top - padding.bottom)
        val spanX = xs.max() - xs.min()
        val spanY = ys.max() - ys.min()
        val fitZoom = if (spanX == 0.0 && spanY == 0.0) maxZoom else log2(min(width / spanX, height / spanY))
        return CameraOptions.Builder()
            .center(unproject((xs.max() + xs.min()) / 2, (ys.max() + ys.min()) / 2, size))
            .zoom(fitZoom.coerceIn(minZoom, maxZoom))
            .bearing(bearing ?: this.bearing)
            .pitch(pitch ?: this.pitch)
            .build()
    }

    fun addOnCameraChangeListener(listener: OnCameraChangeListener) {
        cameraListeners.add(listener)
    }

    fun removeOnCameraChangeListener(listener: OnCameraChangeListener) {
        cameraListeners.remove(listener)
    }

    fun addOnMapLoadedListener(listener: OnMapLoadedListener) {
        loadedListeners.add(listener)
    }

    fun removeOnMapLoadedListener(listener: OnMapLoadedListener) {
        loadedListeners.remove(listener)
    }

    fun <T> cameraAnimationsPlugin(function: CameraAnimationsPlugin.() -> T): T = cameraAnimations.function()

    // Called by the map view when a drag pans the map.
    internal fun panBy(dx: Double, dy: Double) {
        setCamera(CameraOptions.Builder().center(coordinateForPixel(ScreenCoordinate(viewCenterX() - dx, viewCenterY() - dy))).build())
    }
}
