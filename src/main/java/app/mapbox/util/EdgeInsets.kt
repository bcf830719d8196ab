/*
 * Builds insets with the same padding on top, left, bottom and right.
 */
package app.mapbox.util

import com.mapbox.maps.EdgeInsets

fun createEdgeInsets(padding: Double): EdgeInsets {
    return EdgeInsets(padding, padding, padding, padding)
}
