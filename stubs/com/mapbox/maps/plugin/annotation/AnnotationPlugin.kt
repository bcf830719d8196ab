// Stand-in for the Mapbox Maps SDK v10 annotation plugin (com.mapbox.maps.plugin.annotation).
// Holds the point annotation managers of one map view, draws their icons and finds the one tapped.
package com.mapbox.maps.plugin.annotation

import android.graphics.Canvas
import android.graphics.RectF
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

class AnnotationPlugin internal constructor(internal val mapView: MapView) {
    internal val managers = mutableListOf<PointAnnotationManager>()

    // Icons are centred on their point and moved by iconOffset (in dp); the higher sort key is on top.
    private fun iconBounds(annotation: PointAnnotation, map: MapboxMap, style: Style): RectF {
        val density = mapView.resources.displayMetrics.density
        val pixel = map.pixelForCoordinate(annotation.point)
        val bitmap = annotation.iconBitmap ?: annotation.iconImage?.let { style.images[it] }
        val w = bitmap?.width?.toFloat() ?: (24 * density)
        val h = bitmap?.height?.toFloat() ?: (24 * density)
        val x = pixel.x.toFloat() + (annotation.iconOffset?.getOrNull(0)?.toFloat() ?: 0f) * density - w / 2
        val y = pixel.y.toFloat() + (annotation.iconOffset?.getOrNull(1)?.toFloat() ?: 0f) * density - h / 2
        return RectF(x, y, x + w, y + h)
    }

    private fun ordered(): List<Pair<PointAnnotationManager, PointAnnotation>> =
        managers.flatMap { m -> m.annotations.map { m to it } }.sortedBy { it.second.symbolSortKey ?: 0.0 }

    internal fun drawAll(canvas: Canvas, map: MapboxMap, style: Style) {
        ordered().forEach { (_, annotation) ->
            val bitmap = annotation.iconBitmap ?: annotation.iconImage?.let { style.images[it] } ?: return@forEach
            val bounds = iconBounds(annotation, map, style)
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, null)
        }
    }

    internal fun dispatchClick(screen: ScreenCoordinate, map: MapboxMap, style: Style): Boolean {
        val hit = ordered().lastOrNull { (_, a) -> iconBounds(a, map, style).contains(screen.x.toFloat(), screen.y.toFloat()) }
            ?: return false
        return hit.first.clickListeners.toList().any { it.onAnnotationClick(hit.second) }
    }
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
