package jp.co.weltalin.android.realestate.views

import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.endpoints.EstateType
import extensions.getResourceId
import extensions.getResourceString
import extensions.toPixels
import inquiry.EstateDetailViews
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing2.ApplicationForm
import app.listing2.PropertyListing
import model.splitConditionKeys
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.estate.ui.CompanyPagerAdapter
import app.util2.AnalyticsLogger
import app.util2.DeviceEnvironment
import app.util2.EstateTextFormatter
import app.util2.SearchConditionCodec
import util.StringUtils

open class EstateDetailFragment3(needOpenKuchikomi: Boolean = false) : BaseFragment(), EstateDetailListener, EstateDetailCallback, BaseFragment.BaseFragmentListener {
    private var addressView: View? = null
    private var favoriteState = false
    private var estateId: String? = null
    private var estateId2: String? = null
    private var articleId: String? = null
    private val openKuchikomi = needOpenKuchikomi

    protected lateinit var estate: PropertyListing
    private var favoriteButtons: MutableList<LinearLayout>? = mutableListOf()

    private fun showEstateConditions() {
        val activity = this.topActivity ?: return
        val resources = activity.resources
        val conditionLayout = view?.findViewById<View>(R.id.details_estate_condition_layout) as LinearLayout
        val (conditions, keys) = splitConditionKeys(estate, EstateType.USED_APARTMENT, { getResourceString(appContext, it) }, { getResourceId(appContext, it) })
        val allConditions = conditions + keys

        val valueLayout = view?.findViewById<View>(R.id.details_estate_condition_value) as LinearLayout
        valueLayout.removeAllViews()
        // The order of these labels, primary first and then general, sets the display order; a
        // condition with no label here is never shown.
        val displayConditions = PropertyCodes.run { (primaryConditionLabels.entries + generalConditionLabels.entries).map {
            resources.getString(it.value)
        } }
        // Keeps the display order of the conditions.
        val matchedDisplayed = displayConditions.filter { allConditions.contains(it) }

        var panelLayout: View? = null
        // Two conditions share one panel: each even index inflates a new panel and fills its left
        // cell, and the odd index after it fills the right cell. Five conditions give three
        // panels, and the last right cell is left untouched.
        for ((i, value) in matchedDisplayed.withIndex()) {
            if (i % 2 == 0) {
                panelLayout = activity.layoutInflater.inflate(R.layout.estate_details_condition_panel, null)
                valueLayout.addView(panelLayout)
            }
            val panelText: TextView? = when (i % 2) {
                0 -> panelLayout?.findViewById<View>(R.id.details_estate_condition_left) as? TextView
                1 -> panelLayout?.findViewById<View>(R.id.details_estate_condition_right) as? TextView
                else -> null
            }
            panelText?.visibility = View.VISIBLE
            panelText?.text = value
            panelText?.setBackgroundResource(R.drawable.background_detail_condition_panel_on)
        }
        // With no matching conditions, the whole condition section is hidden, not just the empty
        // value list.
        if (valueLayout.childCount == 0) {
            valueLayout.visibility = View.GONE
        }
        conditionLayout.visibility = if (valueLayout.visibility == View.GONE) View.GONE else View.VISIBLE

        val brochureButton = view?.findViewById<View>(R.id.details_request_article_condition) as LinearLayout
        brochureButton.setOnClickListener { onBrochureConditionClick(activity, this) }
        val reserveButton = view?.findViewById<View>(R.id.details_reserve_article_condition) as LinearLayout
        EstateDetailViews.setupReserveButton(reserveButton, estate.reserveCode, "condition",
                articleId, estateId, activity)
        // When the brochure button stands alone, its label is enlarged to 16 (converted by
        // toPixels).
        if (reserveButton.visibility == View.GONE) {
            val textView = brochureButton.findViewById<View>(R.id.details_request_button_text) as TextView
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(16F))
        }

        val favoriteButton = view?.findViewById<View>(R.id.details_favorite_button_condition) as LinearLayout
        // The favorite button is offered only for status code "2".
        if (StringUtils.isEqual(estate.statusCode, "2")) {
            favoriteButton.visibility = View.VISIBLE
            updateFavoriteButton(favoriteButton)

            favoriteButton.setOnClickListener { onFavoriteConditionClick(activity, this) }
        } else {
            favoriteButton.visibility = View.GONE
        }
    }

    private fun updateFavoriteButton(favoriteButton: LinearLayout) {
        // Once favoriteButtons is null, or the fragment is detached, buttons are no longer
        // registered or refreshed.
        if (favoriteButtons == null || !this.isAttachedToActivity) return
        favoriteButtons!!.add(favoriteButton)
        val localArticle = dataManager?.getProjectStore()?.findByCrossId(estateId)
        // A stored article counts as a favorite only if its memo is non-empty; a null memo throws
        // here.
        if (localArticle != null && localArticle.memo!!.length > 0) {
            EstateDetailViews.showFavoriteEnabled(topActivity!!, this.resources, favoriteButton)
            favoriteState = true
        } else {
            EstateDetailViews.showFavoriteDisabled(topActivity!!, this.resources, favoriteButton)
            favoriteState = false
        }
    }

    private fun bindFooterButtons() {
        // All three optional footers start hidden, so at most the ones chosen below become
        // visible.
        val footer = view?.findViewById<View>(R.id.details_request_footer) as LinearLayout
        footer.setOnClickListener { onBrochureFooterClick(this) }
        val reserveFooter = view?.findViewById<View>(R.id.details_reserve_footer) as LinearLayout
        reserveFooter.visibility = View.GONE
        val phoneNumberFooter = view?.findViewById<View>(R.id.details_tel_footer) as LinearLayout
        phoneNumberFooter.visibility = View.GONE
        val favoriteFooter = view?.findViewById<View>(R.id.details_favorite_footer) as LinearLayout
        favoriteFooter.visibility = View.GONE
        // Status "2" shows the favorite footer; any other status tries the reserve footer and then
        // the phone footer.
        if (StringUtils.isEqual(estate.statusCode, "2")) {
            updateFavoriteButton(favoriteFooter)
            favoriteFooter.setOnClickListener { onFavoriteFooterClick(this) }
            favoriteFooter.visibility = View.VISIBLE
        } else {
            EstateDetailViews.setupReserveButton(reserveFooter, estate.reserveCode, "followup",
                    articleId, estateId, topActivity!!)
            if (reserveFooter.visibility == View.GONE) {
                // Without a reserve button the footer offers a phone call instead.
                val phoneNumber: String? = if (SearchConditionCodec.isNullOrEmptyList(estate.companies) || estate.companies.size <= 0) null else EstateTextFormatter.normalizeTel(estate.companies[0].tel)
                // Where a WebView is available, the phone footer is hidden even when a number
                // exists.
                if (DeviceEnvironment.isWebViewAvailable()) {
                    phoneNumberFooter.visibility = View.GONE
                } else if (StringUtils.countDigits(phoneNumber) > 0) {
                    phoneNumberFooter.setOnClickListener { view -> onCallFooterClick(this, phoneNumber, view) }
                    phoneNumberFooter.visibility = View.VISIBLE
                } else {
                    phoneNumberFooter.visibility = View.GONE
                }
            }
        }
    }


    private fun bindCompanySection(companyLayout: LinearLayout) {
        val activity = this.topActivity ?: return
        // Without companies the company section is hidden and no pager is built.
        if (estate.companies.size > 0) {
            val layoutInflater = activity.layoutInflater
            val companyPagerLayout = layoutInflater.inflate(R.layout.estate_details_nayose_company_pager, null)
            val titleView = view?.findViewById<View>(R.id.details_estate_company_title) as TextView
            titleView.text = NoticeTexts.companyNote + "(" + estate.companies.size + "社)"
            val companyPager = companyPagerLayout.findViewById<View>(R.id.details_estate_company_view) as ViewPager
            val companies = estate.companies
            val typeCode = estate.typeCode
            // Throws if intentManager is null.
            val intentManager = this.intentManager!!
            val buildingName = estate.buildingName
            val selectListener = object : CompanyPagerAdapter.CompanyListener {
                override fun onCompanySelected(company: ApplicationForm) {
                    setDetailData(company)
                }
            }
            companyPager.setAdapter(CompanyPagerAdapter(activity, companies, typeCode, intentManager, buildingName, this, selectListener))
            val companyCountView = companyPagerLayout.findViewById<View>(R.id.details_estate_company_count) as TextView
            // The counter is 1-based and wraps by the company count: item 7 with 3 companies shows
            // "2/3".
            companyCountView.text = StringUtils.formatNumber(companyPager.getCurrentItem() % estate.companies.size + 1) + "/" + StringUtils.formatNumber(estate.companies.size)
            // Starting far from 0 lets the pager move back from the first company. Since n * 50 is
            // a multiple of n it still shows company 1: with 3 companies the item becomes 150, and
            // 150 % 3 + 1 = 1.
            if (companyPager.getCurrentItem() == 0) {
                val n = estate.companies.size
                val targetN = n * 50
                companyPager.setCurrentItem(targetN)
            }
            // Arrows are shown only when there is more than one company to page through.
            if (estate.companies.size > 1) {
                val leftArrow = companyPagerLayout.findViewById<View>(R.id.details_estate_company_left_arrow) as ImageView
                val rightArrow = companyPagerLayout.findViewById<View>(R.id.details_estate_company_right_arrow) as ImageView
                leftArrow.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left_gray))
                // The left arrow is only made visible while the pager is not at item 0, since the
                // previous-click handler never goes below 0.
                if (companyPager.getCurrentItem() != 0) {
                    leftArrow.visibility = View.VISIBLE
                }
                rightArrow.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_right_gray))
                rightArrow.visibility = View.VISIBLE
                leftArrow.setOnClickListener { view -> onCompanyPrevClick(companyPager, this, companyLayout, view) }
                rightArrow.setOnClickListener { view -> onCompanyPagerNext(companyPager, this, companyLayout, view) }
            }
            companyPager.c(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Do nothing.
                }

                override fun P(value: Int) {
                    // The company view is refreshed only for value 2; all other values are
                    // ignored.
                    if (value == 2) {
                        updateCompanyPager(companyLayout, companyPager, estate.companies)
                    }
                }

                override fun R(value: Int) {
                    // Do nothing.
                }
            })
            companyLayout.addView(companyPagerLayout)
        } else {
            companyLayout.visibility = View.GONE
        }
    }

    companion object {
        fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3 {
            val fragment = EstateDetailFragment3(needOpenKuchikomi)
            return fragment
        }

        private fun onBrochureConditionClick(topActivity: TopActivity, detail: EstateDetailFragment3) {
            AnalyticsLogger.sendScreenLog(topActivity, detail.page, "brochure", "um", "0", detail.estate.typeCode)
            detail.refreshDetail()
        }

        private fun onFavoriteConditionClick(topActivity: TopActivity, detail: EstateDetailFragment3) {
            AnalyticsLogger.sendScreenLog(topActivity, detail.page, "favreg", "hd", "0", detail.articleId)
            // Toggles based on favoriteState, which holds the result of the last
            // updateFavoriteButton call.
            if (!detail.favoriteState) {
                detail.addToFavorites(null)
            } else {
                detail.removeFromFavorites()
            }
        }

        private fun onBrochureFooterClick(detail: EstateDetailFragment3) {
            AnalyticsLogger.sendScreenLog(detail.topActivity, detail.page, "brochure", "followup", "0", detail.estate.typeCode)
            detail.refreshDetail()
        }

        private fun onFavoriteFooterClick(detail: EstateDetailFragment3) {
            AnalyticsLogger.sendScreenLog(detail.topActivity, detail.page, "favreg", "followup", "0", detail.estate.typeCode)
            if (!detail.favoriteState) {
                detail.addToFavorites(null)
            } else {
                detail.removeFromFavorites()
            }
        }

        private fun onCallFooterClick(detail: EstateDetailFragment3, phoneNumber: String?, view: View) {
            AnalyticsLogger.sendScreenLog(detail.topActivity, detail.page, "call", "followup", "0", detail.estate.typeCode)
            EstateDetailViews.dialPhone(phoneNumber, detail.topActivity!!)
        }

        private fun onCompanyPrevClick(companyPager: ViewPager, detail: EstateDetailFragment3, companyLayout: LinearLayout, view: View) {
            // Never steps below item 0, but the company view is refreshed either way.
            if (companyPager.getCurrentItem() > 0) {
                companyPager.setCurrentItem(companyPager.getCurrentItem() - 1)
            }
            detail.updateCompanyPager(companyLayout, companyPager, detail.estate.companies)
        }

    }
}
