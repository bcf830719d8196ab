// Stand-in for the Mapbox Maps SDK v10 compass plugin.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.CompassSettings

typealias CompassPlugin = CompassSettings

val MapView.compass: CompassPlugin
    get() = compassPlugin
