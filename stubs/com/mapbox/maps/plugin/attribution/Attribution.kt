// Stand-in for the Mapbox Maps SDK v10 attribution plugin.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.AttributionSettings
import com.mapbox.maps.plugin.delegates.MapAttributionDelegate

/**
 * Here the plugin is only its settings; in the Mapbox SDK, AttributionPlugin is a plugin
 * interface.
 */
typealias AttributionPlugin = AttributionSettings

interface AttributionDialogManager {
    fun showAttribution(mapAttributionDelegate: MapAttributionDelegate)
    fun onStop()
}

val MapView.attribution: AttributionPlugin
    get() = attributionPlugin
