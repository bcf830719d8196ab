/*
 * Handles the two edge events of an image slider: the first page opens the estate's inquiry form,
 * and the last page adds or removes the favorite. Each handler first sends a screen log with the
 * fragment's page and kind.
 */
package jp.co.weltalin.android.realestate.views

import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import inquiry.ImageSlider.OnEdgeListener
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.realestate.TopActivity

/**
 * inquiry付け替え用の処理を実装します。
 */
internal class InquiryFavoriteListener(
    private val activity: TopActivity,
    private val fragment: NewApartmentDetailFragment
) : OnEdgeListener {
    override fun onFirstPageReached() {
        AnalyticsLogger.sendScreenLog(activity, fragment.page, "select", "inquiry", "0", fragment.kind)
        // The inquiry form of this property opens, as from the detail's request header.
        val listing = fragment.loadedEstate ?: return
        // This empty map goes both to the URL builder and to DataRequestFragment, so any ids the
        // builder puts in it reach the new screen.
        val ids = HashMap<String, Set<String>>()
        val url = InquiryUrlBuilder.buildDetailUrl(listing, ids, activity)
        FragmentNavigator.replaceFragment(activity, DataRequestFragment.create(ids, url), null, true)
    }

    override fun onLastPageReached() {
        AnalyticsLogger.sendScreenLog(activity, fragment.page, "select", "favorite", "0", fragment.kind)
        // Not yet a favorite: add it through the same path as the favorite button. Otherwise ask
        // before removing it.
        if (!fragment.getHasFavorite()) {
            fragment.favoriteButtonClicked(null)
        } else {
            fragment.showFavoriteRemoveDialog()
        }
    }
}
