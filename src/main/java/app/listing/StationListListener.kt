package app.listing

import app.estate.ui.LocationEntry

/** The places LipGeoCoderApiService found for an address or station name. */
fun interface StationListListener {
    fun onStationsLoaded(list: List<LocationEntry>?)
}
