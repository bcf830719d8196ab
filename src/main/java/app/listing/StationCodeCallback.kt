package app.listing

/** The value StatsSearchRentalApiService found for the requested station ("" when none). */
fun interface StationCodeCallback {
    fun onResult(value: String)
}
