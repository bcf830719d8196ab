// Stand-in for the Mapbox Maps SDK v10 style layers: each keeps its properties.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

abstract class Layer(val layerId: String) {
    var visibility: Visibility = Visibility.VISIBLE
        private set

    fun visibility(visibility: Visibility) = apply { this.visibility = visibility }
}

fun Style.getLayer(layerId: String): Layer? = layers[layerId]
