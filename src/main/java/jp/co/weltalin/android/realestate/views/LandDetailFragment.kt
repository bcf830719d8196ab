/*
 * Shows a land property's detail: newInstance sets the layout and page, setEstateIds keeps the
 * ids, kind and name in the inherited fields, and onViewCreated starts loadEstate.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.View
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R

/**
 * Land detail screen. The sections are bound by EstateDetailFragment4 once the detail is loaded.
 */
class LandDetailFragment : EstateDetailFragment4() {
    override fun setEstateIds(xid: String, bid: String, kind: String, name: String) {
        estateXid = xid
        estateBid = bid
        this.kind = kind
        estateName = name
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called after super, so the base view setup is done before loading starts.
        loadEstate()
    }

    companion object {
        fun newInstance(): LandDetailFragment {
            val fragment = LandDetailFragment()
            fragment.layoutResId = R.layout.estate_details_main
            fragment.page = PageScreen.ESTATE_DETAIL
            return fragment
        }
    }
}
