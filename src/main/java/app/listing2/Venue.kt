/*
 * Mutable venue record that starts disabled, with no map Point until one is set and empty texts.
 */
package app.listing2

import com.mapbox.geojson.Point

class Venue {
    var enabled: Boolean = false
    var location: Point? = null
    var name: String = ""
    var address: String = ""
    var phone: String = ""
}
