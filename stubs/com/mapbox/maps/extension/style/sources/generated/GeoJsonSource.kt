// Stand-in for the Mapbox Maps SDK v10 GeoJSON source: keeps its feature collection.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

/**
 * The collection is only kept; none of its geometry is drawn.
 */
class GeoJsonSource private constructor(sourceId: String, val featureCollection: FeatureCollection?) : Source(sourceId) {
    class Builder(private val sourceId: String) {
        private var featureCollection: FeatureCollection? = null
        fun featureCollection(value: FeatureCollection) = apply { featureCollection = value }
        fun build() = GeoJsonSource(sourceId, featureCollection)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit): GeoJsonSource =
    GeoJsonSource.Builder(id).apply(block).build()
