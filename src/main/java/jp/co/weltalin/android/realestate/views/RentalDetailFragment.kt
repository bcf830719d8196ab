/*
 * Shows a rental's detail. onViewCreated either binds a listing this instance already holds or
 * asks the rent API for the one ad or property named by estateBid, and posts the answer back to
 * the main thread for showEstate or the ended dialog. bindEstate extends the base binding with two
 * requests of its own, the building's other rooms and its reviews. Each service is kept in a field
 * so that a later bind or onDestroyView can cancel it. markContacted dials from a company card.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.RentAdsApiService
import app.customlog.ViewLogParamList
import app.endpoints.EstateCategory
import app.endpoints.ContentType
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.estate.ui.SameBuildingAdapter
import app.listing.LoadStatus
import app.listing.ResultCallback3
import app.listing.ResultListener
import app.listing2.ApplicationForm
import app.listing2.Catalog
import app.listing2.PropertyGroup
import app.listing2.PropertyListing
import app.search3.KuchikomiApiCombineService
import app.search3.SameBuildingPropertiesService
import app.util2.EstateTextFormatter
import app.util2.StringUtils
import inquiry.EstateDetailViews
import inquiry.ReviewSection
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * Rental detail screen. The sections are bound by EstateDetailFragment4 once the detail is loaded.
 */
class RentalDetailFragment : EstateDetailFragment4() {
    override fun setEstateIds(xid: String, bid: String, kind: String, name: String) {
        estateXid = xid
        estateBid = bid
        this.kind = kind
        estateName = name
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When this instance already holds a listing, the new view is bound from it and no second
        // request is made.
        val kept = loadedEstate
        if (kept != null) {
            bindEstate(kept)
            return
        }
        val activity = topActivity ?: return
        // A rental is an ad or a property of the rent API (RentalParser), not a buy listing. The
        // answer comes on a worker thread.
        val main = Handler(Looper.getMainLooper())
        // estateBid is sent as a one-element list, typed AD when StringUtils.isAdCode accepts it
        // and PROPERTY otherwise; both posted blocks check isAdded again, since the fragment can
        // be detached before the post runs.
        RentAdsApiService(activity, object : ResultCallback3<List<PropertyGroup>> {
            override fun onSuccess(items: List<PropertyGroup>?, total: Int?, rawJson: JSONObject?) {
                main.post {
                    if (!isAdded) return@post
                    // Only the first group of the answer is used; a null or empty answer gets the
                    // same ended dialog as an error.
                    val listing = items?.firstOrNull()
                    if (listing == null) showEndedDialog() else showEstate(listing)
                }
            }

            override fun onError(result: OkHttpCommonManager.Result?) {
                main.post { if (isAdded) showEndedDialog() }
            }
        }).fetchAds(listOf(estateBid), if (StringUtils.isAdCode(estateBid)) ContentType.AD else ContentType.PROPERTY, false)
    }

    /**
     * Held so that the next bindEstate or onDestroyView can cancel a request that is still
     * running.
     */
    private var sameBuildingService: SameBuildingPropertiesService? = null
    private var reviewService: KuchikomiApiCombineService? = null

    /** After the sections, the other rooms of the building as a carousel; a room opens its own detail. */
    override fun bindEstate(listing: PropertyListing) {
        super.bindEstate(listing)
        // A second bind, for example after the view is made again, cancels the earlier
        // same-building request before replacing it, so this field holds at most one service.
        sameBuildingService?.cancel()
        val service = SameBuildingPropertiesService(mContext)
        sameBuildingService = service
        // Asks for the rooms of the listing's one structureId and passes the listing's own
        // propertyId along with it.
        service.execute(listOf(listing.structureId), listing.propertyId, object : ResultListener<List<PropertyItem>> {
            override fun onResult(status: LoadStatus, result: List<PropertyItem>?) {
                // rootView is read first because the view may be gone when the answer arrives; on
                // failure or an empty answer the section is left as inflated.
                val root = rootView ?: return
                if (!isAdded || status != LoadStatus.SUCCESS || result.isNullOrEmpty()) return
                val list = root.findViewById<RecyclerView>(R.id.details_same_building_list)
                list.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                // The carousel scrolls horizontally, and taps on a room go to
                // OtherRoomClickListener, which is given this fragment.
                list.adapter = SameBuildingAdapter(mContext, result, OtherRoomClickListener(mContext, this@RentalDetailFragment))
                // The section is made visible only after its adapter is set, so it never shows
                // without rooms.
                root.findViewById<View>(R.id.details_same_building).visibility = View.VISIBLE
            }
        })
        // The building's reviews, loaded and shown as the used-flat screen does (EstateDetailFragment3.loadEstateDetails).
        // Their footer heart goes on only for a numeric ad id and keeps the room under its property id (ContentType.PROPERTY).
        val codes = listing.companies.map { it.code }
        // Any earlier review request is cancelled and replaced in the same way; codes lists each
        // company's code in listing order and goes both to the request and to
        // ReviewSection.preCat.
        reviewService?.cancel()
        reviewService = KuchikomiApiCombineService(mContext).also {
            it.execute(true, listing.structureId, codes, listener = object : ResultListener<Catalog> {
                override fun onResult(status: LoadStatus, result: Catalog?) {
                    // Only FAILURE stops here, so any other status goes on to preCat, possibly
                    // with a null result.
                    if (!isAdded || status == LoadStatus.FAILURE) return
                    // The section name falls back to buildingName when name is empty; the empty
                    // list and the no-op page-view callback are passed as they stand.
                    ReviewSection.preCat(topActivity, rootView, intentManager, page, result, null, ViewLogParamList(), EstateCategory.RENTAL,
                        listing.name.ifEmpty { listing.buildingName }, listing.structureId, codes, emptyList(), listing.propertyId,
                        listing.adId, estateXid, estateBid, sysCd = ContentType.PROPERTY, callbackPutPageView = {})
                }
            })
        }
    }

    /**
     * Cancels and drops both services before the base teardown, so the next bindEstate on a new
     * view starts with none held.
     */
    override fun onDestroyView() {
        sameBuildingService?.cancel()
        sameBuildingService = null
        reviewService?.cancel()
        reviewService = null
        super.onDestroyView()
    }

    /** A company card's call button (CompanyPagerAdapter): opens the dialer with that company's number. */
    fun markContacted(company: ApplicationForm) {
        val activity = topActivity ?: return
        EstateDetailViews.dialPhone(EstateTextFormatter.normalizeTel(company.zipCode), activity)
    }

    companion object {
        fun newInstance(): RentalDetailFragment {
            val fragment = RentalDetailFragment()
            fragment.layoutResId = R.layout.estate_details_main
            fragment.page = PageScreen.ESTATE_DETAIL
            return fragment
        }
    }
}
