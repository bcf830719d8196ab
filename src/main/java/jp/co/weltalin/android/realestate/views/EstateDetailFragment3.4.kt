package jp.co.weltalin.android.realestate.views

import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.search4.PropertyCodes
import app.endpoints.SearchField
import extensions.toPixels
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.util2.AnalyticsLogger
import app.util2.EstateTextFormatter
import util.StringUtils
import inquiry.EstateDetailViews
import java.util.HashMap
import jp.co.weltalin.android.realestate.R

/**
 * 物件詳細（物件個別ページ）
 */
open class EstateDetailFragment3 : BaseFragment(), EstateDetailListener,
        EstateDetailCallback, BaseFragment.BaseFragmentListener {

    private var articleId: String? = null
    private var estateId: String? = null


    private lateinit var estate: PropertyListing
    private val itemsByKind = HashMap<Int, MutableList<PropertyDetail>>()

    private var addressView: View? = null

    private fun buildDetailViews() {
        // The non-null cast throws if the root view or this header is missing, so buildDetailViews
        // requires both.
        val requestHeader = rootView?.findViewById<View>(R.id.details_request_header) as LinearLayout
        requestHeader.setOnClickListener {
            AnalyticsLogger.logClick(topActivity, screenName, "brochure", "top", "0", estate.itemId)
            openInquiry()
        }

        // Runs once, after the first layout pass, because the header's on-screen position is only
        // known once it has been laid out. Removing the listener at the end stops this from
        // repeating on every later layout.
        requestHeader.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Keeps the first measured position. A value already set above zero is never
                // overwritten here. location[1] is the header's Y coordinate on screen.
                if (scrollThreshold <= 0) {
                    val location = IntArray(2)
                    requestHeader.getLocationOnScreen(location)
                    scrollThreshold = location[1]
                }
                // Both visibility updates rely on scrollThreshold, so they run only after it has
                // been filled in.
                updateHeaderVisibility()
                updateJumpButtonVisibility()
                requestHeader.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        val reserveHeader = rootView?.findViewById<View>(R.id.details_reserve_header) as LinearLayout
        // Must run before the visibility check below, which reads the visibility this call leaves
        // on reserveHeader.
        EstateDetailViews.setupReserveButton(reserveHeader, estate.reservation, "top", articleId, estateId, topActivity!!)
        // When the reserve button is hidden, the request button text is set to 16f converted by
        // toPixels, applied as a pixel size.
        if (reserveHeader.visibility == View.GONE) {
            requestHeader.findViewById<TextView>(R.id.details_request_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f.toPixels)
        }

        // The loan section is hidden both when loanPrice is empty and when it is exactly "0".
        if (TextUtils.isEmpty(estate.loanPrice) || StringUtils.isSame(estate.loanPrice, "0")) {
            rootView?.findViewById<View>(R.id.details_loan_view)?.visibility = View.GONE
        } else {
            rootView?.findViewById<View>(R.id.details_loan_btn)?.setOnClickListener { onLoanClick(this@EstateDetailFragment3, it) }
            rootView?.findViewById<View>(R.id.details_loan_view)?.visibility = View.VISIBLE
        }

        val favoriteHeader = rootView?.findViewById<View>(R.id.details_favorite_button_header) as LinearLayout
        favoriteHeader.visibility = View.VISIBLE
        updateFavoriteButton(favoriteHeader)
        favoriteHeader.setOnClickListener { onFavoriteClick2(this@EstateDetailFragment3, it) }

        val container = rootView?.findViewById<View>(R.id.details_estate_head) as LinearLayout
        // Clears earlier rows so that calling this again rebuilds the list instead of appending
        // duplicates. If addressView was last attached here, this also detaches it so it can be
        // re-added below.
        container.removeAllViews()

        // Adds an image cell with the given weights. One is added before the first detail row,
        // between consecutive rows, and after the last row.
        fun addCellFactory(inflater: EstateDetailViews, horizonWeight: Int, verticalWeight: Int) {
            val imageCell = inflater.createImageView(horizonWeight, verticalWeight, topActivity!!)
            container.addView(imageCell)
        }

        var view: View?
        addCellFactory(EstateDetailViews, 100, 1)

        val price = EstateTextFormatter.formatValue(estate.price)
        val priceLabel = resources.getString(R.string.estate_details_price)
        view = EstateDetailViews.createDetailCell(topActivity!!, priceLabel, price, SearchField.PRICE)

        // The remark line is shown, wrapped by wrapInParens, only when priceRemark yields a
        // non-empty string. Otherwise it is hidden.
        val totalPrice = EstateTextFormatter.valueOrEmpty(estate.priceRemark)
        (view?.findViewById<View>(R.id.cell_value_remark) as TextView).apply {
            if (totalPrice.isNotEmpty()) {
                visibility = View.VISIBLE
                text = toStyledText(EstateTextFormatter.wrapInParens(totalPrice))
            } else {
                visibility = View.GONE
            }
        }
        container.addView(view)


        addCellFactory(EstateDetailViews, 100, 1)

        // Both branches show the same rows in a different order. When kind is "2", the order is
        // layout, area, floors, direction, address, access, build date. Otherwise it is build
        // date, access, address, floors, layout, area, with no direction row.
        if (StringUtils.isSame(estate.kind, "2")) {
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ resources.getString(R.string.estate_details_layout),
                /*value=*/ EstateTextFormatter.formatValue(estate.floorPlan),
                /*searchField =*/ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ resources.getString(R.string.estate_details_monopoly_area),
                /*value=*/ EstateTextFormatter.formatAddress(estate, true),
                /*searchField =*/ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ "階・\n建物階",
                /*value=*/ EstateTextFormatter.formatFloors(estate),
                /*searchField =*/ SearchField.NORMAL)
            container.addView(view)


            addCellFactory(EstateDetailViews, 100, 1)
            // A direction with no entry in compassDirections is formatted from an empty string.
            view = EstateDetailViews.createDetailCell(topActivity!!,
                    /*desc = */ "主要採光面",
                    /*value= */ EstateTextFormatter.formatValue(
                        if (PropertyCodes.compassDirections.containsKey(estate.direction))
                            PropertyCodes.compassDirections[estate.direction].toString()
                        else ""),
                    /*search = */ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            // addressView is one shared view. Only one branch runs per call, so it is added to the
            // container once.
            container.addView(addressView)

            addCellFactory(EstateDetailViews, 100, 1)
            // With no transports, the value falls back to "-" and the styled text to an empty
            // builder.
            view = EstateDetailViews.createDetailCell(
                topActivity!!,
                /*label = */ resources.getString(R.string.estate_details_access),
                /*value = */ if (estate.transports.size > 0) TextUtils.join("\n", estate.transports) else "-",
                /*field= */ SearchField.NORMAL,
                /*isUpperAligned = */ false,
                /*spannable = */ if (estate.transports.size > 0) EstateDetailViews.buildTransportText(topActivity, estate.transports) else SpannableStringBuilder())
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            view = EstateDetailViews.createDetailCell(topActivity!!,
                    /*desc = */ "築年月",
                    /*value= */ EstateTextFormatter.formatBuildingDate(estate),
                    /*search = */ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
        } else {
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ "築年月",
                /*value=*/ EstateTextFormatter.formatBuildingDate(estate),
                /*searchField =*/ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            view = EstateDetailViews.createDetailCell(
                topActivity!!,
                /*label = */ resources.getString(R.string.estate_details_access),
                /*value = */ if (estate.transports.size > 0) TextUtils.join("\n", estate.transports) else "-",
                /*field= */ SearchField.NORMAL,
                /*isUpperAligned = */ false,
                /*spannable = */ if (estate.transports.size > 0) EstateDetailViews.buildTransportText(topActivity, estate.transports) else SpannableStringBuilder())
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            container.addView(addressView)

            addCellFactory(EstateDetailViews, 100, 1)
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ "所在階・\n建物階",
                /*value=*/ EstateTextFormatter.formatFloors(estate),
                /*searchField =*/ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ resources.getString(R.string.estate_details_layout),
                /*value=*/ EstateTextFormatter.formatValue(estate.floorPlan),
                /*searchField =*/ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ resources.getString(R.string.estate_details_monopoly_area),
                /*value=*/ EstateTextFormatter.formatAddress(estate, true),
                /*searchField =*/ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
        }
    }

    // Moves the company pager one page forward and refreshes the company views
    private fun showNextCompany(companyPager: ViewPager, companyLayout: LinearLayout) {
        companyPager.currentItem = companyPager.currentItem + 1
        updateCompanyPager(companyLayout, companyPager, estate.companies)
    }

}
