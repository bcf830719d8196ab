/*
 * Builds Mapbox CameraOptions for common camera moves: center only, zoom only, center with edge
 * padding, or a camera fitted around a LatLngBounds. Every helper except forBounds sets only the
 * fields it names and leaves the rest of the options unset.
 */
package app.camera

import app.mapbox.util.createEdgeInsets
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapboxMap

class CameraOptionsFactory {
    companion object CameraOptionsHelper {
        fun forCenter(latLng: Point): CameraOptions {
            return CameraOptions.Builder().center(latLng).build()
        }

        fun forBounds(mapboxMap: MapboxMap, bounds: LatLngBounds, padding: Double): CameraOptions {
            // The bounds' points, in insertion order, become the single ring of a polygon, and
            // cameraForGeometry works out options that fit that shape inside insets made from the
            // one padding value.
            val ring = Polygon.fromLngLats(listOf(bounds.points))
            return mapboxMap.cameraForGeometry(ring, createEdgeInsets(padding))
        }

        fun forCenterPadding(
            latLng: Point,
            top: Double = 0.0,
            left: Double = 0.0,
            bottom: Double = 0.0,
            right: Double = 0.0
        ): CameraOptions {
            // EdgeInsets takes top, left, bottom, right, the same order as this method's
            // parameters.
            return CameraOptions.Builder()
                .center(latLng)
                .padding(
                    EdgeInsets(top, left, bottom, right)
                ).build()
        }

        fun forZoom(zoom: Double): CameraOptions {
            return CameraOptions.Builder().zoom(zoom).build()
        }
    }
}
