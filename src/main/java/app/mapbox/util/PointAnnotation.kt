/*
 * Helpers around point annotations: creating a manager from a map view, reading an annotation's
 * position and setting the position on annotation options.
 */
package app.mapbox.util

import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager

/**
 * Gives the same result as MapView.createPointAnnotationManager, but as a plain function that
 * takes the view.
 */
fun createAnnotationManager(mapView: MapView): PointAnnotationManager {
    return mapView.annotations.createPointAnnotationManager()
}

fun PointAnnotation.getData(): JsonElement? {
    return getData()
}

fun PointAnnotation.getPoint(): Point {
    return point
}

fun PointAnnotation.setData(value: JsonElement?) {
    setData(value)
}

/**
 * Returns the options that withPoint returns, so calls can keep chaining.
 */
fun PointAnnotationOptions.withLatLng(latLng: Point): PointAnnotationOptions {
    return withPoint(latLng)
}
