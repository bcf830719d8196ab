// Stand-in for the Mapbox Maps SDK v10 Style (com.mapbox.maps), which no registry serves.
// Keeps the style URI, the images added for annotations and the sources and layers of a style DSL.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor(val styleURI: String) {
    var isStyleLoaded = false
        internal set
    internal val images = HashMap<String, Bitmap>()
    internal val sources = LinkedHashMap<String, Source>()
    internal val layers = LinkedHashMap<String, Layer>()

    fun addImage(imageId: String, image: Bitmap) {
        images[imageId] = image
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
