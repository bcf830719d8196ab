/*
 * Collects map points through a builder into a LatLngBounds whose point list forBounds turns into
 * a polygon ring. Points keep insertion order, and duplicates are kept.
 */
package app.camera

import com.mapbox.geojson.Point

class LatLngBounds private constructor(
    val points: List<Point>
) {
    class LatLngBoundsBuilder {
        private val points: MutableList<Point> = ArrayList()
        fun addPoint(latLng: Point): LatLngBoundsBuilder {
            points.add(latLng)
            return this
        }

        fun addPoints(latLngList: List<Point>): LatLngBoundsBuilder {
            points.addAll(latLngList)
            return this
        }

        /**
         * The bounds keep the builder's own list, so points added to the builder afterwards also
         * show up in the built bounds.
         */
        fun build(): LatLngBounds = LatLngBounds(points)
    }
}
