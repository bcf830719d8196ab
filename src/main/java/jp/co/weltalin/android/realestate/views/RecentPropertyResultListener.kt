/*
 * Filters the received properties to those whose enabled state is false and keeps the first four.
 * If none remain, it hides the section and logs a page view without a count. Otherwise it fills in
 * names and launches the display coroutine on the main dispatcher.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.PropertyItem
import app.listing.FavoriteResultListener
import app.search.ApiItem
import app.util2.FavoriteHelper
import app.extensions.launchMain
import jp.co.weltalin.android.realestate.TopActivity

/**
 * Receives the recently viewed properties and shows up to four of them
 * on the search style screen.
 *
 */
class RecentPropertyResultListener(
    private val fragment: SearchStyleSelectFragment,
    private val activity: TopActivity,
) : FavoriteResultListener {
    override fun onFavoritesResult(albumData: List<PropertyItem>?, dataset: List<ApiItem>?) {
        // For example, six items with two enabled leave four disabled ones, and all four are kept.
        var recentList = albumData
            ?.filter { !it.isEnabledState }
            ?.take(4)
        if (albumData == null || recentList.isNullOrEmpty()) {
            fragment.hideRecentProperty()
            fragment.putPageViewSearchStyleSelect()
            return
        }
        // Names are filled in before the coroutine starts, so the list it submits already carries
        // them.
        FavoriteHelper.fillNames(fragment.context, recentList)
        launchMain {
            recentPropertyDisplayCoroutine(
                fragment,
                albumData,
                activity,
                recentList,
            )
        }
    }
}
