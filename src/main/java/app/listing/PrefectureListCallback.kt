package app.listing

import app.estate.ui.ListItemInfo

/** The region and prefecture rows of PrefecturesApiService. */
interface PrefectureListCallback {
    fun onLoaded(items: List<ListItemInfo>?)
}
