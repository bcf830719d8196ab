package jp.co.weltalin.android.realestate.views

import app.estate.ui.PropertyItem

/**
 * Passes the list straight to applyHistoriesStatic on the calling thread.
 */
fun bookMarkSuccess(fragment: BookmarkListFragment, list: List<PropertyItem>) {
    BookmarkListFragment.applyHistoriesStatic(fragment, list)
}
