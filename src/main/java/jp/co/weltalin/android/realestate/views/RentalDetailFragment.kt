package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.estate.ui.SameBuildingAdapter
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.ApplicationForm
import app.listing2.PropertyListing
import app.search3.SameBuildingPropertiesService
import app.util2.EstateTextFormatter
import inquiry.EstateDetailViews
import jp.co.weltalin.android.realestate.R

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
        loadEstate()
    }

    private var sameBuildingService: SameBuildingPropertiesService? = null

    /** After the sections, the other rooms of the building as a carousel; a room opens its own detail. */
    override fun bindEstate(listing: PropertyListing) {
        super.bindEstate(listing)
        sameBuildingService?.cancel()
        val service = SameBuildingPropertiesService(mContext)
        sameBuildingService = service
        service.execute(listOf(listing.structureId), listing.propertyId, object : ResultListener<List<PropertyItem>> {
            override fun onResult(status: LoadStatus, result: List<PropertyItem>?) {
                val root = rootView ?: return
                if (!isAdded || status != LoadStatus.SUCCESS || result.isNullOrEmpty()) return
                val list = root.findViewById<RecyclerView>(R.id.details_same_building_list)
                list.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                list.adapter = SameBuildingAdapter(mContext, result, OtherRoomClickListener(mContext, this@RentalDetailFragment))
                root.findViewById<View>(R.id.details_same_building).visibility = View.VISIBLE
            }
        })
    }

    override fun onDestroyView() {
        sameBuildingService?.cancel()
        sameBuildingService = null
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
