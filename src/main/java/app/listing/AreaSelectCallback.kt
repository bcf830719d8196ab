package app.listing

/**
 * An area or station picked in the map's jump and condition dialogs: a city code, or a city code
 * and a station name. The host moves the map there.
 */
interface AreaSelectCallback {
    fun onAreaSelected(code: String?)
    fun onStationSelected(code: String?, name: String?)
}
