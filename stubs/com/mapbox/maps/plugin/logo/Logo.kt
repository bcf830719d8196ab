// Stand-in for the Mapbox Maps SDK v10 logo plugin.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentSettings

typealias LogoPlugin = OrnamentSettings

val MapView.logo: LogoPlugin
    get() = logoPlugin
