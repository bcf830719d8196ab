// Stand-in for the Mapbox Maps SDK v10 line layer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin

/**
 * Keeps five properties; the SDK's line layer has many more and also accepts expressions.
 */
class LineLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    var lineCap: LineCap? = null
    var lineJoin: LineJoin? = null
    var lineOpacity: Double? = null
    var lineWidth: Double? = null
    var lineColor: Int? = null

    fun lineCap(value: LineCap) = apply { lineCap = value }
    fun lineJoin(value: LineJoin) = apply { lineJoin = value }
    fun lineOpacity(value: Double) = apply { lineOpacity = value }
    fun lineWidth(value: Double) = apply { lineWidth = value }
    fun lineColor(value: Int) = apply { lineColor = value }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
    LineLayer(layerId, sourceId).apply(block)
