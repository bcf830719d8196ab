package jp.co.weltalin.android.realestate.views

import app.estate.ui.PropertyItem

/**
 * Passes the list straight to applyHistories on the calling thread.
 */
fun bookMarkSuccess(fragment: BookmarkListFragment, list: List<PropertyItem>) {
    fragment.applyHistories(list)
}
