package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.View
import app.endpoints.PageScreen
import app.listing2.ApplicationForm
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
