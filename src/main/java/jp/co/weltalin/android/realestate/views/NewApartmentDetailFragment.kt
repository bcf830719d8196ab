package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.View
import app.endpoints.PageScreen
import app.endpoints.PayPayPlan
import jp.co.weltalin.android.realestate.R

/**
 * New apartment detail screen. The sections are bound by EstateDetailFragment4 once the detail is
 * loaded; campaignType is the campaign the screen was opened for.
 */
class NewApartmentDetailFragment : EstateDetailFragment4() {
    var campaignType: PayPayPlan = PayPayPlan.NONE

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

    companion object {
        fun newInstance(): NewApartmentDetailFragment {
            val fragment = NewApartmentDetailFragment()
            fragment.layoutResId = R.layout.estate_details_main
            fragment.page = PageScreen.ESTATE_DETAIL
            return fragment
        }
    }
}
