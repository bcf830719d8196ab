/*
 * Holds a fixed camera position for a Mapbox map: target, padding, zoom, bearing and pitch. It is
 * built either field by field through Builder or copied from a live CameraState, and
 * toCameraOptions hands it to the map. Builder starts from createZeroPoint(),
 * createEdgeInsets(0.0), zoom 0 and zero bearing and pitch, and with* calls override single fields
 * before build.
 */
package app.camera

import app.mapbox.util.createEdgeInsets
import app.mapbox.util.createZeroPoint
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.EdgeInsets

class CameraConfig private constructor(
    val target: Point,
    private val padding: EdgeInsets,
    val zoom: Double?,
    private val bearing: Double,
    private val pitch: Double
) {
    data class Builder(
        private var target: Point = createZeroPoint(),
        private var padding: EdgeInsets = createEdgeInsets(0.0),
        private var zoom: Double? = 0.0,
        private var bearing: Double = 0.0,
        private var pitch: Double = 0.0,
    ) {

        /**
         * Copies all five fields from the state, so a config built without further with* calls
         * reproduces the current camera.
         */
        constructor(cameraState: CameraState) : this(
            cameraState.center,
            cameraState.padding,
            cameraState.zoom,
            cameraState.bearing,
            cameraState.pitch
        )

        fun withBearing(bearing: Double) = apply {
            this.bearing = bearing
        }

        fun build(): CameraConfig = CameraConfig(target, padding, zoom, bearing, pitch)

        /**
         * A null point leaves the previous target in place rather than clearing it.
         */
        fun withTarget(latLng: Point?): Builder = apply {
            latLng?.let {
                target = latLng
            }
        }

        /**
         * Unlike withTarget, null is stored as given, and toCameraOptions then forwards it as
         * zoom(null).
         */
        fun withZoom(zoom: Double?): Builder = apply {
            this.zoom = zoom
        }
    }

    fun toCameraOptions(): CameraOptions = CameraOptions.Builder()
        .center(target)
        .zoom(zoom)
        .padding(padding)
        .pitch(pitch)
        .bearing(bearing)
        .build()

    companion object CameraConfigFactory {
        fun fromCameraState(cameraState: CameraState): CameraConfig =
            Builder(cameraState).build()
    }
}
