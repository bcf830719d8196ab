package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.endpoints.PageScreen
import app.endpoints.PayPayPlan
import app.listing.DetailViewListener
import app.listing2.PropertyDetail
import app.listing2.SearchResultItem
import app.search3.EstateDetailsNewApartApiService
import app.util2.EstateMapper
import app.util2.EstateShare
import app.util2.FavoriteHelper
import app.util2.VideoPlayerController
import app.util2.toDetailItem
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import params.PlayerParams
import request.RequestParams
import jp.co.weltalin.android.realestate.R

/**
 * New apartment detail screen. The detail comes from the new-apartment API; its sections are bound
 * by EstateDetailFragment4, and its appeal videos play in place. campaignType is the campaign the
 * screen was opened for.
 */
class NewApartmentDetailFragment : EstateDetailFragment4(), DetailViewListener {
    var campaignType: PayPayPlan = PayPayPlan.NONE

    override fun setEstateIds(xid: String, bid: String, kind: String, name: String) {
        estateXid = xid
        estateBid = bid
        this.kind = kind
        estateName = name
    }

    private var loadedDetail: PropertyDetail? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view made again binds the kept detail and keeps its appeal players (the fullscreen player hands
        // its position back to them); the detail is requested once per instance.
        val kept = loadedDetail
        val listing = loadedEstate
        if (kept != null && listing != null) {
            bindEstate(listing)
            return
        }
        val activity = topActivity ?: return
        EstateDetailsNewApartApiService(activity, this).fetch(estateBid, estateXid, campaignType)
    }

    override fun onDetailLoaded(request: ApiRequest, detail: PropertyDetail, isMapAvailable: Boolean) {
        if (!isAdded) return
        loadedDetail = detail
        val items = ArrayList<SearchResultItem>()
        EstateMapper.appendConverted(listOf(detail), items)
        showEstate(EstateMapper.toDetailItem(items[0]))
        // The share text and the QR code of a new apartment are built from the detail itself.
        extraParams = EstateShare.buildNewApartmentInfoMap(estateBid, detail)
        bindQrCode(rootView)
        bindAppealVideos(detail)
    }

    override fun onDetailNotFound(request: ApiRequest, result: OkHttpCommonManager.Result?) {
        if (isAdded) showEndedDialog()
    }

    override fun onError(request: ApiRequest, result: OkHttpCommonManager.Result?) {
        if (isAdded) showEndedDialog()
    }

    /** One player for each appeal item that names a video (its content ids). */
    private fun bindAppealVideos(detail: PropertyDetail) {
        val activity = topActivity ?: return
        val container = rootView?.findViewById<LinearLayout>(R.id.details_appeal_videos) ?: return
        releasePlayers()
        container.removeAllViews()
        for (entry in detail.comments.flatMap { it.sections }.filter { it.suggestions.isNotEmpty() }) {
            val frame = FrameLayout(activity)
            container.addView(frame)
            setUpAppealItem(frame, activity, this, entry, PlayerParams())
        }
    }

    private fun releasePlayers() {
        appealPlayers.forEach { it.releasePlayer() }
        appealPlayers.clear()
    }

    /** The kept view's seek bars come back with the state saved when it was left; they show where the players are. */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        appealPlayers.forEach { it.syncSeekBar() }
    }

    override fun onDestroy() {
        releasePlayers()
        super.onDestroy()
    }

    /** The appeal video players (setUpAppealItem); one starting to play pauses the others. */
    private val appealPlayers: MutableList<VideoPlayerController> = ArrayList()

    fun getRecommendList(): MutableList<VideoPlayerController> = appealPlayers

    /** An appeal item's content id as the video-info request asks for it. */
    fun convertSuggestion(contentId: String): RequestParams = RequestParams(contentId)

    fun stopOtherPlayers(viewId: String) {
        appealPlayers.filter { it.getRequestParams().getVideoId() != viewId }.forEach { it.pausePlayer() }
    }

    fun getHasFavorite(): Boolean {
        val activity = topActivity ?: return false
        return FavoriteHelper.isFavorite(activity, loadedEstate?.crossId ?: return false)
    }

    fun favoriteButtonClicked(view: View?) {
        val activity = topActivity ?: return
        FavoriteHelper.addFromValueObject(activity, loadedEstate ?: return, null, false, false)
        updateFavoriteIcon()
    }

    fun showFavoriteRemoveDialog() {
        val activity = topActivity ?: return
        val listing = loadedEstate ?: return
        AlertDialog.Builder(activity)
            .setMessage("お気に入りから削除しますか？")
            .setPositiveButton("削除") { _, _ ->
                FavoriteHelper.removeByCrossId(activity, listing.crossId, listing.bid, kind)
                updateFavoriteIcon()
            }
            .setNegativeButton("キャンセル", null)
            .show()
    }

    companion object {
        fun newInstance(): NewApartmentDetailFragment {
            val fragment = NewApartmentDetailFragment()
            fragment.layoutResId = R.layout.estate_details_main
            fragment.page = PageScreen.ESTATE_DETAIL
            return fragment
        }
    }
}
