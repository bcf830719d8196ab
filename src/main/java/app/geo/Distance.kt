package app.geo

import android.location.Location
import com.mapbox.geojson.Point

/**
 * Distance in metres between two points on the WGS84 ellipsoid.
 */
fun distanceBetween(point1: Point, point2: Point): Double {
    val result = FloatArray(1)
    Location.distanceBetween(point1.latitude(), point1.longitude(), point2.latitude(), point2.longitude(), result)
    return result[0].toDouble()
}
