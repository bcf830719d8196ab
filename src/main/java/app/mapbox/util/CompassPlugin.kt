/*
 * Sets all four compass margins in one call by writing each property directly.
 */
package app.mapbox.util

import com.mapbox.maps.plugin.compass.CompassPlugin

fun CompassPlugin.setCompassMargins(top: Float, left: Float, bottom: Float, right: Float) {
    marginTop = top
    marginLeft = left
    marginBottom = bottom
    marginRight = right
}
