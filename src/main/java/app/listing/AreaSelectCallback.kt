package app.listing

/**
 * An area or station picked in the map's jump and condition dialogs. Each host takes the picks
 * its dialog makes; the others do nothing.
 */
interface AreaSelectCallback {
    fun onAreaSelected(code: String?) {}
    fun onAreaSelectedWithName(code: String, name: String) {}
    fun onStationSelected(code: String?, name: String?) {}
    fun selectArea(code: String?, name: String?) {}
    fun onSearchByStation(keyword: String) {}
    fun onSearchByName(keyword: String, stationName: String) {}
}
