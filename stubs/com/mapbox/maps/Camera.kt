// Stand-in for the Mapbox Maps SDK v10 camera types (com.mapbox.maps), which no registry serves.
// Only the members the project calls.
package com.mapbox.maps

import com.mapbox.geojson.Point

class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

class ScreenCoordinate(val x: Double, val y: Double)

class CameraState(
    val center: Point,
    val padding: EdgeInsets,
    val zoom: Double,
    val bearing: Double,
    val pitch: Double
)

class CameraOptions private constructor(
    val center: Point?,
    val padding: EdgeInsets?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var padding: EdgeInsets? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun padding(padding: EdgeInsets?) = apply { this.padding = padding }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, padding, zoom, bearing, pitch)
    }
}

class CameraBoundsOptions private constructor(val minZoom: Double?, val maxZoom: Double?) {
    class Builder {
        private var minZoom: Double? = null
        private var maxZoom: Double? = null
        fun minZoom(zoom: Double?) = apply { minZoom = zoom }
        fun maxZoom(zoom: Double?) = apply { maxZoom = zoom }
        fun build() = CameraBoundsOptions(minZoom, maxZoom)
    }
}

enum class TileStoreUsageMode { DISABLED, READ_ONLY, READ_AND_UPDATE }

class ResourceOptions {
    class Builder {
        var tileStoreUsageMode: TileStoreUsageMode = TileStoreUsageMode.READ_AND_UPDATE
            private set
        fun tileStoreUsageMode(mode: TileStoreUsageMode) = apply { tileStoreUsageMode = mode }
    }
}

/** Keeps the resource options; there are no tiles to load. */
class ResourceOptionsManager private constructor(val accessToken: String) {
    val resourceOptions = ResourceOptions.Builder()

    fun update(block: ResourceOptions.Builder.() -> Unit) {
        resourceOptions.block()
    }

    companion object {
        private var default: ResourceOptionsManager? = null

        /**
         * The context goes unused here, while the SDK, given no token, looks one up in the app's
         * resources through it.
         */
        @JvmStatic
        fun getDefault(context: android.content.Context, defaultToken: String? = null): ResourceOptionsManager =
            default ?: ResourceOptionsManager(defaultToken ?: "").also { default = it }
    }
}
