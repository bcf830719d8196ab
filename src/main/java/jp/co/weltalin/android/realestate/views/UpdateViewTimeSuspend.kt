/*
 * Sets each item's historyCount through countHistory over the history records whose view time is
 * neither null nor zero. Then, on the main thread, it gives the adapter a mutable copy of the
 * items, refreshes it and dismisses its preview.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.PropertyItem
import app.extensions.launchMain
import jp.co.weltalin.android.realestate.managers.DatabaseManager

fun updateViewTime(
    detailHistoryStore: DatabaseManager.DetailHistoryStore,
    items: List<PropertyItem>,
    fragment: BookmarkListFragment
) {
    val list = detailHistoryStore.findAll().filter { (it.viewTime ?: 0) != 0 }
        .toList()
    for (item in items) {
        item.historyCount = fragment.countHistory(item, list)
    }
    launchMain {
        fragment.adapter?.estateList = items.toMutableList()
        fragment.adapter?.notifyDataSetChanged()

        fragment.adapter?.dismissPreview()
    }

}
