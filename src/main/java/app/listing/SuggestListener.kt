package app.listing

import app.estate.ui.LocationEntry

/** Places found by LocalSuggestApiService for a typed word. */
interface SuggestListener {
    fun onSuggestions(list: List<LocationEntry>?)
}
