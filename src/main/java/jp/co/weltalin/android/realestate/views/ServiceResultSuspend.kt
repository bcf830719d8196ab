package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.ImageView
import app.estate.ui.PropertyItem
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

suspend fun serviceResult(
    result: List<PropertyItem>?, fragment: BookMarkListFragment, activity: TopActivity
) {
    // A null result returns before dismissLoading, so the loading indicator stays.
    result ?: return
    fragment.dismissLoading()
    val adapter = BookMarkListFragment.getAdapter(fragment)
    adapter ?: return
    BookMarkListFragment.loadPropertyAdsStatic(fragment)

    // Reuses the existing list when present, otherwise creates one, so estateList is non-null and
    // empty before applyGroups.
    adapter.estateList?.clear() ?: run {
        adapter.estateList = ArrayList()
    }
    BookMarkListFragment.applyGroups(fragment, result, true)
    fragment.kindCounts?.let {
        adapter.kindCountMap = it
    }

    // The view refresh runs only when cancelClick is set; login completion, badge update and
    // retry-button hiding always run.
    if (fragment.cancelClick) {
        adapter.notifyDataSetChanged()
        BookMarkListFragment.refreshButtonBar(fragment)
        BookMarkListFragment.adjustTabLayoutStatic(fragment)
        BookMarkListFragment.refreshAfterLoginStatic(fragment)
        // 種別、ソート順初期化
        BookMarkListFragment.clearSearch(fragment)
        fragment.hideDialog()
        // 該当するリストが無い場合
        if (adapter.estateList.isNullOrEmpty()) {
            BookMarkListFragment.showEmptyStateStatic(fragment)
            BookMarkListFragment.dismissProgressStatic(fragment)
            adapter.notifyDataSetInvalidated()
        } else {
            fragment.showContent()
            BookMarkListFragment.restoreScrollStatic(fragment)

            BookMarkListFragment.updateSortLabelStatic(fragment, activity)
            // indexの対応も行う
            var index = 0
            adapter.estateList?.forEach {
                // statusCode is overwritten with the position: three items get 0, 1, 2.
                it.statusCode = index++
            }
        }
    }
    fragment.loginListener?.onComplete()

    SearchViewHelper.instance.postFavoriteBadgeUpdate(
        activity, activity.findViewById(R.id.top_container)
    )
    val root = BookMarkListFragment.getRootView(fragment)
    root?.findViewById<ImageView>(R.id.retry_button)?.let {
        it.visibility = View.GONE
    }
}
