/*
 * Drives the contact footer of a property detail screen. bindEstate and bindDetail decide whether
 * the property has ended, setUp inflates the footer and wires its two buttons, and the two setters
 * supply the listeners that clicks go to. The ended flag, kind and listeners are read when a click
 * happens, so binding or setting them after setUp still takes effect.
 */
package inquiry

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.endpoints.PageScreen
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.TopChildFragment

/**
 * The contact footer of a property detail screen (R.id.details_tel_footer): the inquiry button and the
 * second button whose action the screen hands in. A property with no company left to contact (or sold)
 * has ended: its inquiry button reports that instead of starting the inquiry.
 */
class InquiryFooter(private val activity: TopActivity, private val context: Context) {
    interface OnEndedListener {
        fun onEnded()
    }

    interface OnInquiryListener {
        fun onRequestClick()
        fun onTelClick()
    }

    private var kind: String? = null
    private var ended = false
    private var endedListener: OnEndedListener? = null
    private var inquiryListener: OnInquiryListener? = null

    fun bindEstate(estate: PropertyListing) {
        kind = estate.typeCode
        // The property counts as ended when no company or sub-company has a name or a phone
        // number, and also when there are none at all. This line overwrites any sold flag set
        // earlier.
        ended = (estate.companies + estate.subCompanies).none { it.name.isNotEmpty() || it.telNum.isNotEmpty() }
    }

    fun bindDetail(detail: PropertyDetail) {
        // This only adds the sold case, so it has to run after bindEstate, which overwrites ended.
        ended = ended || detail.isSold
    }

    fun setUp(rootView: View?, fragment: TopChildFragment, page: PageScreen) {
        // With no view or no footer container, no footer is made.
        val container = rootView?.findViewById<ViewGroup>(R.id.details_tel_footer) ?: return
        // The container is emptied first, so calling setUp again does not stack a second footer.
        container.removeAllViews()
        val footer = LayoutInflater.from(context).inflate(R.layout.estate_details_inquiry_footer, container, true)
        footer.findViewById<View>(R.id.details_request_footer).setOnClickListener {
            // Taps that arrive after the fragment is detached do nothing.
            if (!fragment.isAdded) return@setOnClickListener
            // The click is logged before the ended check, so taps on an ended property are logged
            // too.
            AnalyticsLogger.sendClickLog(activity, page, "footer", "request", "0", kind)
            // If the matching listener is not set, the tap does nothing after logging.
            if (ended) endedListener?.onEnded() else inquiryListener?.onRequestClick()
        }
        footer.findViewById<View>(R.id.details_favorite_footer).setOnClickListener {
            if (fragment.isAdded) inquiryListener?.onTelClick()
        }
    }

    fun setOnEndedListener(listener: OnEndedListener) {
        endedListener = listener
    }

    fun setOnInquiryListener(listener: OnInquiryListener) {
        inquiryListener = listener
    }

    fun showMessage(message: String) {
        SearchViewHelper.showToast(context, message, Toast.LENGTH_LONG)
    }
}
