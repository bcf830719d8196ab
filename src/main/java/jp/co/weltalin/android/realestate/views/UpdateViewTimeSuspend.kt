package jp.co.weltalin.android.realestate.views

import app.estate.ui.PropertyItem
import extensions.launchMainImmediate
import jp.co.weltalin.android.realestate.managers.DatabaseManager

fun updateViewTime(
    detailHistoryStore: DatabaseManager.DetailHistoryStore,
    items: List<PropertyItem>,
    fragment: BookmarkListFragment
) {
    // Entries whose count is null or zero are dropped before counting.
    val list = detailHistoryStore.findAll().filter { (it.count ?: 0) != 0 }
        .toList()
    for (item in items) {
        item.historyCount = BookmarkListFragment.countHistoryStatic(fragment, item, list)
    }
    launchMainImmediate {
        // The adapter is looked up on each call, so a missing adapter skips each step.
        BookmarkListFragment.getAdapter(fragment)?.estateList = items
        BookmarkListFragment.getAdapter(fragment)?.notifyDataSetChanged()

        BookmarkListFragment.getAdapter(fragment)?.dismissPreview()
    }

}
