// Stand-in for the Mapbox Maps SDK v10 style DSL (com.mapbox.maps.extension.style): a style URI
// with the sources and layers added to it.
package com.mapbox.maps.extension.style

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

interface StyleContract {
    interface StyleExtension {
        val styleUri: String
        val sources: List<Source>
        val layers: List<Layer>
    }
}

class StyleExtensionImpl private constructor(
    override val styleUri: String,
    override val sources: List<Source>,
    override val layers: List<Layer>
) : StyleContract.StyleExtension {
    /**
     * Takes only sources and unpositioned layers; the SDK's builder also takes images, light,
     * terrain and layers placed at a position.
     */
    class Builder(private val styleUri: String) {
        private val sources = mutableListOf<Source>()
        private val layers = mutableListOf<Layer>()

        operator fun Source.unaryPlus() {
            sources.add(this)
        }

        operator fun Layer.unaryPlus() {
            layers.add(this)
        }

        fun build(): StyleContract.StyleExtension = StyleExtensionImpl(styleUri, sources, layers)
    }
}

fun style(styleUri: String, block: StyleExtensionImpl.Builder.() -> Unit): StyleContract.StyleExtension =
    StyleExtensionImpl.Builder(styleUri).apply(block).build()
