/*
 * Extension helpers on the map view that hide built-in ornaments, create point annotation managers
 * and position the attribution.
 */
package app.mapbox.util

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar

/**
 * Hides compass, logo, attribution and scale bar together; setLogoEnabled can turn the logo back
 * on afterwards.
 */
fun MapView.disableUiControls() {
    compass.enabled = false
    logo.enabled = false
    attribution.enabled = false
    scalebar.enabled = false
}

fun MapView.createPointAnnotationManager(): PointAnnotationManager {
    return annotations.createPointAnnotationManager()
}

/**
 * Uses one value for every side, so 8 gives margins of 8f on top, left, bottom and right.
 */
fun MapView.setAttributionMargins(margin: Int) {
    setAttributionMarginsEach(margin, margin, margin, margin)
}

/**
 * Sides left out default to 0, and all four values are converted to floats inside a single
 * settings update.
 */
fun MapView.setAttributionMarginsEach(top: Int = 0, left: Int = 0, bottom: Int = 0, right: Int = 0) {
    attribution.updateSettings {
        marginTop = top.toFloat()
        marginLeft = left.toFloat()
        marginBottom = bottom.toFloat()
        marginRight = right.toFloat()
    }
}

fun MapView.setLogoEnabled(value: Boolean) {
    logo.enabled = value
}
