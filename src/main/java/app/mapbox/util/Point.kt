/*
 * Helpers for geographic points. createPoint takes latitude first and reorders the arguments for
 * fromLngLat.
 */
package app.mapbox.util

import app.geo.distanceBetween
import com.mapbox.geojson.Point

fun Point.distanceTo(point2: Point): Double {
    return distanceBetween(this, point2)
}

fun Point.getLatitude(): Double {
    return latitude()
}

fun Point.getLongitude(): Double {
    return longitude()
}

fun createZeroPoint(): Point {
    return Point.fromLngLat(0.0, 0.0)
}

/**
 * fromLngLat expects longitude first, so createPoint(35.0, 139.0) gives longitude 139 and latitude
 * 35.
 */
fun createPoint(latitude: Double, longitude: Double): Point {
    return Point.fromLngLat(longitude, latitude)
}
