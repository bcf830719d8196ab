// Stand-in for the Mapbox Maps SDK v10 scale bar plugin.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.ScaleBarSettings

typealias ScaleBarPlugin = ScaleBarSettings

val MapView.scalebar: ScaleBarPlugin
    get() = scaleBarPlugin
