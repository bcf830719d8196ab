/*
 * Shows a used house's detail on top of EstateDetailFragment4: newInstance sets the shared detail
 * layout and page screen, setEstateIds copies the four ids into the base fields, and onViewCreated
 * calls loadEstate once the base view setup has run.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.View
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R

/**
 * Used house detail screen. The sections are bound by EstateDetailFragment4 once the detail is loaded.
 */
class UsedHouseDetailFragment : EstateDetailFragment4() {
    override fun setEstateIds(xid: String, bid: String, kind: String, name: String) {
        estateXid = xid
        estateBid = bid
        this.kind = kind
        estateName = name
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, with no check for a listing already loaded, so coming
        // back to the view loads again.
        loadEstate()
    }

    companion object {
        fun newInstance(): UsedHouseDetailFragment {
            val fragment = UsedHouseDetailFragment()
            fragment.layoutResId = R.layout.estate_details_main
            fragment.page = PageScreen.ESTATE_DETAIL
            return fragment
        }
    }
}
