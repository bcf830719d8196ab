/*
 * Extension helpers on the map that put camera animation, pixel-to-coordinate conversion, zoom
 * limits and style loading behind short calls. They also convert between the app's CameraConfig
 * and the map's own camera types.
 */
package app.mapbox.util

import android.graphics.PointF
import app.camera.CallbackAnimatorListener
import app.camera.CameraConfig
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.easeTo

fun MapboxMap.cancelCameraAnimations() {
    cameraAnimationsPlugin {
        cancelAllAnimators()
    }
}

/**
 * Builds animation options from an optional listener and a duration, 300 ms unless one is given,
 * then eases the camera toward cameraOptions.
 */
fun MapboxMap.easeCameraTo(cameraOptions: CameraOptions, animatorListener: CallbackAnimatorListener? = null, duration: Long = 300L) {
    val animationOptionsBuilder = MapAnimationOptions.Builder()
    if (animatorListener != null) {
        animationOptionsBuilder.animatorListener(animatorListener)
    }
    animationOptionsBuilder.duration(duration)
    val animationOptions = animationOptionsBuilder.build()
    easeTo(cameraOptions, animationOptions)
}

/**
 * Converts a screen pixel to a geographic point by widening the float x and y to doubles.
 */
fun MapboxMap.screenToCoordinate(position: PointF): Point {
    return coordinateForPixel(ScreenCoordinate(position.x.toDouble(), position.y.toDouble()))
}

/**
 * Maps the current camera state to the app's CameraConfig; setCameraPosition goes the other way
 * through toCameraOptions.
 */
fun MapboxMap.getCameraPosition() = CameraConfig.fromCameraState(cameraState)

fun MapboxMap.getStyle(): Style? {
    return getStyle()
}

fun Style.getStyleUri(): String {
    return styleURI
}

fun MapboxMap.setCameraPosition(value: CameraConfig) = setCamera(value.toCameraOptions())

/**
 * The bounds set here carry only a maximum zoom; no minimum is given in the same call.
 */
fun MapboxMap.setMaxZoom(zoom: Double) {
    val cameraBounds = CameraBoundsOptions.Builder()
        .maxZoom(zoom)
        .build()
    setBounds(cameraBounds)
}

/**
 * Same shape as setMaxZoom, but the bounds carry only a minimum zoom.
 */
fun MapboxMap.setMinZoom(zoom: Double) {
    val cameraBounds = CameraBoundsOptions.Builder()
        .minZoom(zoom)
        .build()
    setBounds(cameraBounds)
}

/**
 * style is passed on as a style URI string.
 */
fun MapboxMap.loadStyle(style: String, onStyleLoaded: Style.OnStyleLoaded) {
    return loadStyleUri(style, onStyleLoaded)
}
