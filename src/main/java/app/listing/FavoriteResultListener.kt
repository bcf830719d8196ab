package app.listing

import app.estate.ui.PropertyItem
import app.search.ApiItem

/** The listings found for the stored items, in stored order, with the stored items themselves. */
interface FavoriteResultListener {
    fun onFavoritesResult(estates: List<PropertyItem>?, infos: List<ApiItem>?)
}
