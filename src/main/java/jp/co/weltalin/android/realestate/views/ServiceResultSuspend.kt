/*
 * Applies a fetched list of property items to the bookmark fragment. It dismisses loading and
 * refills the adapter through applyGroups. When cancelClick is set, it also refreshes the bars,
 * clears the search state and shows either the empty state or the content with its scroll
 * restored. It then notifies the login listener, posts a favorite badge update and hides the retry
 * button. A null result returns before anything changes, and a missing adapter returns once
 * loading is dismissed.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.ImageView
import app.estate.ui.PropertyItem
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

suspend fun serviceResult(
    result: List<PropertyItem>?, fragment: BookmarkListFragment, activity: TopActivity
) {
    result ?: return
    fragment.dismissLoading()
    val adapter = BookmarkListFragment.getAdapter(fragment)
    adapter ?: return
    BookmarkListFragment.loadPropertyAdsStatic(fragment)

    // Clears the existing list in place, or creates an empty one when it is null, before
    // applyGroups runs.
    adapter.estateList?.clear() ?: run {
        adapter.estateList = ArrayList()
    }
    BookmarkListFragment.applyGroups(fragment, result, true)
    fragment.kindCounts?.let {
        adapter.kindCountMap = it
    }

    if (fragment.cancelClick) {
        adapter.notifyDataSetChanged()
        BookmarkListFragment.refreshButtonBar(fragment)
        BookmarkListFragment.adjustTabLayoutStatic(fragment)
        BookmarkListFragment.refreshAfterLoginStatic(fragment)
        // 種別、ソート順初期化
        BookmarkListFragment.clearSearch(fragment)
        fragment.hideDialog()
        // 該当するリストが無い場合
        if (adapter.estateList.isNullOrEmpty()) {
            BookmarkListFragment.showEmptyStateStatic(fragment)
            BookmarkListFragment.dismissProgressStatic(fragment)
            adapter.notifyDataSetInvalidated()
        } else {
            fragment.showContent()
            BookmarkListFragment.restoreScrollStatic(fragment)

            BookmarkListFragment.updateSortLabelStatic(fragment, activity)
            // indexの対応も行う
            var index = 0
            adapter.estateList?.forEach {
                // The position is kept as the saved order, so three items get 0, 1, 2.
                it.savedOrder = index++
            }
        }
    }
    fragment.loginListener?.onComplete()

    SearchViewHelper.instance.postFavoriteBadgeUpdate(
        activity, activity.findViewById(R.id.top_container)
    )
    val root = BookmarkListFragment.getRootView(fragment)
    root?.findViewById<ImageView>(R.id.retry_button)?.let {
        it.visibility = View.GONE
    }
}
