// Stand-in for the Mapbox Maps SDK v10 ornament plugins (compass, attribution, logo, scale bar):
// they keep their settings; the stand-in map view draws no ornaments.
@file:JvmName("Plugins")
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable
import com.mapbox.maps.plugin.attribution.AttributionDialogManager

open class OrnamentSettings {
    var enabled = true
    var marginLeft = 0f
    var marginTop = 0f
    var marginRight = 0f
    var marginBottom = 0f
}

class CompassSettings : OrnamentSettings() {
    var position = 0
    var image: Drawable? = null
    var fadeWhenFacingNorth = true
}

class AttributionSettings : OrnamentSettings() {
    var dialogManager: AttributionDialogManager? = null

    fun setCustomAttributionDialogManager(manager: AttributionDialogManager) {
        dialogManager = manager
    }

    fun updateSettings(block: AttributionSettings.() -> Unit) = block()
}

class ScaleBarSettings : OrnamentSettings() {
    var height = 2f
    var borderWidth = 1f
    var textBarMargin = 8f
    var textColor = 0

    fun updateSettings(block: ScaleBarSettings.() -> Unit) = block()
}
