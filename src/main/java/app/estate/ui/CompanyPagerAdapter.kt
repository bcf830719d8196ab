/*
 * Supplies the pages of a ViewPager with one card per entry in companies, each card filled from an
 * ApplicationForm when instantiateItem inflates the layout. With two or more companies the page
 * count is multiplied and positions wrap back onto the list, so the user can keep swiping in
 * either direction. The kind code, read through EstateCategory, decides whether the rental or the
 * buy variant of each section is shown. Each card's click listeners first send an AnalyticsLogger
 * screen log and then open a fragment, the inquiry form or the dialer. Each page object is the
 * inflated view itself, and isViewFromObject and destroyItem rely on that.
 */
package app.estate.ui

import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.PagerAdapter

import com.facebook.drawee.view.SimpleDraweeView

import java.util.Date
import java.util.HashMap

import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.extensions.toPixels
import app.listing2.ApplicationForm
import app.listing2.PropertyListing
import app.search4.AppConfig
import app.search4.NoticeTexts
import app.search4.SearchConditions
import app.util2.AnalyticsLogger
import app.util2.ApiParamBuilder
import app.util2.DeviceEnvironment
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils

import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.RentalDetailFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateMapFragment
import jp.co.weltalin.android.realestate.views.TopChildFragment

class CompanyPagerAdapter(
    private val activity: TopActivity,
    private val companies: List<ApplicationForm>,
    private val kind: String,
    private val mIntent: IntentManager,
    private val buildingName: String,
    private val fragment: TopChildFragment,
    private val mListener: CompanyListener? = null
) : PagerAdapter() {

    /**
     * Called from a card's request button with that card's form. It runs after mIntent.startDate
     * is set and before DataRequestFragment is shown.
     */
    interface CompanyListener {
        fun onCompanySelected(appForm: ApplicationForm?)
    }

    /**
     * Only used when there are at least two companies. For example, 3 companies give 3 * 50 * 2 =
     * 300 pages, and every page maps back onto one of the 3 forms.
     */
    private val maxPageCount = companies.size * 50 * 2
    private val fragmentClass: Class<*> = fragment.javaClass

    /**
     * Two or more companies give the looping count. An empty list still gives one page, which
     * instantiateItem returns blank. A single company gives exactly one page, with no looping.
     */
    override fun getCount(): Int {
        return if (companies.size >= 2) {
            maxPageCount
        } else if (companies.isEmpty()) {
            1
        } else {
            companies.size
        }
    }

    /**
     * Holds because instantiateItem returns the inflated view as the page key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun startUpdate(container: ViewGroup) {
        super.startUpdate(container)
    }

    /**
     * Builds a fresh card view for each call, fills it from one form, adds it to the container and
     * returns it as the page key. Most fields go through formatOrDash, so missing values show a
     * uniform placeholder.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val cataloguePager = LayoutInflater.from(activity)
            .inflate(R.layout.estate_details_nayose_companies, container, false)
        // Parsed once per page; the click listeners below parse kind again, which gives the same
        // category.
        val mType = EstateCategory.fromCode(kind)

        if (companies.isEmpty()) {
            return cataloguePager
        }

        // The pager loops over the companies, so map the page position back to a list index
        val index = if (companies.size > 1) {
            // This works out to position % size. With 3 companies: position 0 gives i=1 and index
            // 0; position 2 gives i=0 and index 2; position 3 gives i=1 and index 0 again.
            val i = (position + 1) % companies.size
            if (i == 0) companies.size - 1 else i - 1
        } else {
            position
        }
        // The index is captured by the listeners below, and it is the source of the 1-based
        // position sent in rental analytics logs.
        val appForm = companies[index]
        val contractIconAreaImage = cataloguePager.findViewById<SimpleDraweeView>(R.id.contract_icon_area_drawer_view)
        // The contract icon appears only when period is "1", SearchConditions.textH is non-empty
        // and the intent's article kind is one of the four listed categories. In every other case
        // the view keeps its layout visibility.
        if (appForm.period == "1" && SearchConditions.textH.isNotEmpty()) {
            when (mIntent.articleKind?.code) {
                EstateCategory.USED_APARTMENT.type,
                EstateCategory.NEW_HOUSE.type,
                EstateCategory.USED_HOUSE.type -> {
                    contractIconAreaImage.setImageURI(
                        Uri.parse(SearchConditions.textH),
                        activity
                    )
                    contractIconAreaImage.setAspectRatio(5.090909f)
                    contractIconAreaImage.visibility = View.VISIBLE
                }
                EstateCategory.LAND.type -> {
                    contractIconAreaImage.setImageURI(
                        Uri.parse(SearchConditions.textH),
                        activity
                    )
                    contractIconAreaImage.setAspectRatio(5.090909f)
                    contractIconAreaImage.visibility = View.VISIBLE
                }
            }
        }
        // The buy online icon is shown if photos contains either configured screen code; nothing
        // here hides it otherwise.
        if (appForm.photos.contains(AppConfig.screenCodeS0401) ||
            appForm.photos.contains(AppConfig.secondaryScreenCode)
        ) {
            cataloguePager.findViewById<View>(R.id.online_icon_buy).visibility = View.VISIBLE
        }

        val localVisitIcon = cataloguePager.findViewById<View>(R.id.local_visit_icon)
        // Set in both directions, so each card reflects its own form's isOpenKengakukai flag.
        localVisitIcon.visibility = if (appForm.isOpenKengakukai) View.VISIBLE else View.GONE

        val estateDetailsAgencyName = cataloguePager.findViewById<TextView>(R.id.estate_details_company_name)
        // The company name label is filled from the form's address field.
        estateDetailsAgencyName.text = formatOrDash(appForm.address)

        // Hidden first so that it becomes visible only when some key in rooms equals "co", "pv" or
        // "in". The loop stops at the first match. Safe calls leave both steps as no-ops if the
        // layout lacks this view.
        cataloguePager.findViewById<View>(R.id.online_icon)?.visibility = View.GONE
        for (map in appForm.rooms) {
            if (StringUtils.isSame(map.key, "co") ||
                StringUtils.isSame(map.key, "pv") ||
                StringUtils.isSame(map.key, "in")
            ) {
                cataloguePager.findViewById<View>(R.id.online_icon)?.visibility = View.VISIBLE
                break
            }
        }
        val estateDetailsCompanyPrice = cataloguePager.findViewById<TextView>(R.id.estate_details_company_price)
        // For rentals the plain price view is replaced by the management view. That view shows
        // street enlarged and coloured, then floor after a slash, and the price title is changed
        // to fixed text.
        if (mType == EstateCategory.RENTAL) {
            estateDetailsCompanyPrice.visibility = View.GONE
            val estateDetailsCompanyPriceManagement = cataloguePager.findViewById<TextView>(R.id.estate_details_company_price_management)
            estateDetailsCompanyPriceManagement.visibility = View.VISIBLE
            estateDetailsCompanyPriceManagement.text = HtmlCompat.fromHtml("<font color=\"#F75632\"><BIG><BIG><B>" + formatOrDash(appForm.street) + "</B></BIG></BIG></font> / " + formatOrDash(appForm.floor), HtmlCompat.FROM_HTML_MODE_COMPACT)
            cataloguePager.findViewById<TextView>(R.id.estate_details_company_price_title).text = "この物件の賃料"
        } else {
            // Non-rental cards show street as the price.
            estateDetailsCompanyPrice.text = formatOrDash(appForm.street)
        }

        // Rentals hide the comment block and instead show one line built from kind, price and
        // area, in that order, each after a bold label.
        if (mType == EstateCategory.RENTAL) {
            val estateDetailsCompanyRentalView = cataloguePager.findViewById<LinearLayout>(R.id.estate_details_company_comment_view)
            estateDetailsCompanyRentalView.visibility = View.GONE
            val estateDetailsCompanyComment = cataloguePager.findViewById<TextView>(R.id.estate_details_company_rental_view)
            estateDetailsCompanyComment.visibility = View.VISIBLE
            estateDetailsCompanyComment.text = HtmlCompat.fromHtml("<B>敷金</B>：" + formatOrDash(appForm.kind) + "　<B>礼金</B>：" + formatOrDash(appForm.price) + "　<B>保証金</B>：" + formatOrDash(appForm.area), HtmlCompat.FROM_HTML_MODE_COMPACT)

        } else {
            val estateDetailsCompanyComment = cataloguePager.findViewById<TextView>(R.id.estate_details_company_comment)
            estateDetailsCompanyComment.text = formatOrDash(appForm.room)
            // The check reads back the text just set. A room value that formats to "-" hides both
            // the comment block and its border line.
            if (StringUtils.isSame(estateDetailsCompanyComment.text.toString(), "-")) {
                val estateDetailsCompanyCommentView = cataloguePager.findViewById<LinearLayout>(R.id.estate_details_company_comment_view)
                estateDetailsCompanyCommentView.visibility = View.GONE
                cataloguePager.findViewById<View>(R.id.estate_details_company_border).visibility = View.GONE
            }
        }
        cataloguePager.findViewById<TextView>(R.id.estate_details_company_address).text = formatOrDash(appForm.reference)
        // If both note and status are non-empty, they are passed as latitude and longitude to
        // showMapPreview. Otherwise the inquiry form opens with reference and address.
        cataloguePager.findViewById<LinearLayout>(R.id.estate_details_company_address_map).setOnClickListener { view ->
            run {
                if (StringUtils.lengthOf(appForm.note) > 0 && StringUtils.lengthOf(appForm.status) > 0) {
                    showMapPreview(
                        appForm.note,
                        appForm.status,
                        appForm.address, true
                    )
                } else {
                    SearchViewHelper.showInquiryForm(
                        activity, appForm.reference, appForm.address,
                        kind
                    )
                }
            }
        }
        // Uses the first tag. A null or empty tags list falls back to an empty string before
        // formatting.
        cataloguePager.findViewById<TextView>(R.id.estate_details_company_access).text = formatOrDash(appForm.tags?.firstOrNull() ?: "")
        cataloguePager.findViewById<TextView>(R.id.estate_details_company_caution_business_hours).text = formatOrDash(appForm.account)
        cataloguePager.findViewById<TextView>(R.id.estate_details_company_caution_regular_holiday).text = formatOrDash(appForm.owner)
        // Used only for the rental phone button text, further down.
        val toPixelsSmallText = 14.0f.toPixels()

        // The request button's container depends on category: rentals hide the buy button and use
        // estate_details_company_request, and others hide the rental button and use
        // estate_details_company_request_buy. The text view is then looked up inside whichever was
        // chosen.
        val requestPortal: View
        if (mType == EstateCategory.RENTAL) {
            cataloguePager.findViewById<View>(R.id.estate_details_company_buy_button).visibility = View.GONE
            requestPortal = cataloguePager.findViewById(R.id.estate_details_company_request)
        } else {
            cataloguePager.findViewById<View>(R.id.estate_details_company_rental_button).visibility = View.GONE
            requestPortal = cataloguePager.findViewById(R.id.estate_details_company_request_buy)
        }
        val detailsRequestButtonText = requestPortal.findViewById<TextView>(R.id.details_request_button_text)
        // This 16-unit size stands unless a non-rental card has no visible reserve button, in
        // which case it is enlarged to 18 further down.
        detailsRequestButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f.toPixels())
        if (mType == EstateCategory.RENTAL) {
            detailsRequestButtonText.text = activity.resources.getString(R.string.estate_details_button_data_request8)
        }

        // Logs the tap, builds the request URL and opens DataRequestFragment on the back stack.
        // Rentals log the 1-based card position, while other kinds always log "0".
        requestPortal.setOnClickListener { view ->
            run {
                if (EstateCategory.fromCode(kind) == EstateCategory.RENTAL) {
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL_NAYOSE, "inquiry", "oth_crp", (index + 1).toString(), kind)
                } else {
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL_NAYOSE, "brochure", "company", "0", kind)
                }
                // The same map instance goes to buildSearchUrl and to DataRequestFragment.create,
                // so any entries the builder adds reach the fragment.
                val conditions = HashMap<String, Set<String>>()
                val url = if (EstateCategory.fromCode(kind) == EstateCategory.RENTAL) {
                    // Rentals identify the estate by fee; other kinds use title. Each is passed
                    // both trimmed through trimEstateId and raw.
                    InquiryUrlBuilder.buildSearchUrl(kind, ApiParamBuilder.trimEstateId(kind, appForm.fee), appForm.fee, conditions)
                } else {
                    InquiryUrlBuilder.buildSearchUrl(kind, ApiParamBuilder.trimEstateId(kind, appForm.title), appForm.title, conditions)
                }
                // The timestamp is stored on the shared IntentManager before the listener callback
                // and the fragment swap.
                mIntent.startDate = Date()
                mListener?.onCompanySelected(appForm)
                FragmentNavigator.replaceFragment(activity, DataRequestFragment.create(conditions, url), null, true)
            }
        }

        val estateDetailsCompanyRequestTel = cataloguePager.findViewById<View>(R.id.estate_details_company_request_tel)
        val estateDetailsCompanyTelBuy = cataloguePager.findViewById<View>(R.id.estate_details_company_tel_buy)
        val estateDetailsCompanyRequestTablet = cataloguePager.findViewById<View>(R.id.estate_details_company_request_tablet)

        // The form's zipCode field is normalized here and used as the phone number for display and
        // for dialing.
        val normalizeTel = EstateTextFormatter.normalizeTel(appForm.zipCode)

        // When no WebView is available, the phone buttons are used and the tablet block is hidden.
        // An empty normalized number hides both phone buttons.
        if (!DeviceEnvironment.isWebViewAvailable()) {
            estateDetailsCompanyRequestTablet.visibility = View.GONE
            if (normalizeTel.isNotEmpty()) {
                if (mType == EstateCategory.RENTAL) {
                    val detailsTelButtonText = cataloguePager.findViewById<TextView>(R.id.details_tel_button_text)
                    detailsTelButtonText.text = appForm.zipCode
                    // The raw zipCode is shown, not the normalized value.
                    detailsTelButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixelsSmallText)
                    estateDetailsCompanyRequestTel.setOnClickListener {
                        run {
                            EstateDetailViews.disableForDelay(estateDetailsCompanyRequestTel)
                            // Rental taps log the card's 1-based position. The only action after
                            // logging is markContacted, and it runs only when the host fragment is
                            // a RentalDetailFragment.
                            AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL_NAYOSE, "call", "oth_crp", (index + 1).toString(), kind)
                            // Only a RentalDetailFragment host opens the dialer; for any
                            // other host the tap just logs.
                            val f = fragment
                            (f as? RentalDetailFragment)?.markContacted(appForm)
                        }
                    }
                    val estateDetailsTelButtonRequest = cataloguePager.findViewById<LinearLayout>(R.id.details_tel_button_request)
                    // Rental cards swap the generic request label for the nayose label and show
                    // the rental phone button instead of the buy one.
                    estateDetailsTelButtonRequest.visibility = View.GONE
                    val estateDetailsTelButtonRequestNayose = cataloguePager.findViewById<TextView>(R.id.details_tel_button_request_nayose)
                    estateDetailsTelButtonRequestNayose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f.toPixels())
                    estateDetailsTelButtonRequestNayose.visibility = View.VISIBLE
                    estateDetailsCompanyRequestTel.visibility = View.VISIBLE
                    estateDetailsCompanyTelBuy.visibility = View.GONE
                } else {
                    val icon = estateDetailsCompanyTelBuy.findViewById<ImageView>(R.id.estate_details_company_tel_buy_phone)
                    icon.setImageDrawable(ResourcesCompat.getDrawable(activity.resources, 2131231646, null))
                    val number = estateDetailsCompanyTelBuy.findViewById<TextView>(R.id.estate_details_company_tel_buy_num)
                    val free = estateDetailsCompanyTelBuy.findViewById<TextView>(R.id.estate_details_company_tel_buy_free)
                    // The raw zipCode is shown underlined, while dialing uses the normalized
                    // number.
                    number.text = HtmlCompat.fromHtml("<u>" + appForm.zipCode + "</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)
                    // The free label is shown only when hasAreaPrefix accepts the normalized
                    // number.
                    free.visibility = if (EstateTextFormatter.hasAreaPrefix(normalizeTel)) View.VISIBLE else View.GONE

                    number.setOnClickListener {
                        run {
                            EstateDetailViews.disableForDelay(number)
                            AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL_NAYOSE, "call", "company", "0", kind)
                            // ACTION_DIAL opens a dialer with the number filled in. If no activity
                            // can handle it, startActivity throws and the catch shows a toast
                            // instead.
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$normalizeTel"))
                            try {
                                activity.startActivity(intent)
                            } catch (e: Exception) {
                                SearchViewHelper.showToast(activity, "電話番号を扱えるアプリがありません", Toast.LENGTH_SHORT)
                            }
                        }
                    }
                    estateDetailsCompanyRequestTel.visibility = View.GONE
                    estateDetailsCompanyTelBuy.visibility = View.VISIBLE
                }
            } else {
                estateDetailsCompanyRequestTel.visibility = View.GONE
                estateDetailsCompanyTelBuy.visibility = View.GONE
            }
        } else {
            // When a WebView is available, neither phone button is shown. The number appears as
            // text in the tablet block, with "-" when normalization gave an empty string.
            estateDetailsCompanyRequestTel.visibility = View.GONE
            estateDetailsCompanyTelBuy.visibility = View.GONE
            val sb = StringBuilder()
            sb.append("電話番号：")
            sb.append(if (normalizeTel.isNotEmpty()) appForm.zipCode else "-")
            cataloguePager.findViewById<TextView>(R.id.estate_details_company_request_tablet_tel).text = sb.toString()
        }

        if (mType != EstateCategory.RENTAL) {
            val estateDetailsCompanyReserveBuy = cataloguePager.findViewById<LinearLayout>(R.id.estate_details_company_reserve_buy)
            // setupReserveButton decides the reserve button's visibility, and that result is read
            // right after. The order of the two steps matters.
            EstateDetailViews.setupReserveButton(estateDetailsCompanyReserveBuy, appForm.year, "company", kind, appForm.title, activity)

            if (estateDetailsCompanyReserveBuy.visibility == View.VISIBLE) {
                val detailsReserveTextView = estateDetailsCompanyReserveBuy.findViewById<TextView>(R.id.details_reserve_button_text)
                detailsReserveTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f.toPixels())
                detailsReserveTextView.text = "見学予約する(無料)"
            } else {
                // With no reserve button, the request button text grows from the earlier 16 to 18.
                detailsRequestButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.0f.toPixels())
            }
        }

        // Opens EstateDetailFragment4 for this card on the back stack. It returns early when
        // FragmentNavigator.tryLock() returns true, so repeated taps can be ignored.
        cataloguePager.findViewById<LinearLayout>(R.id.estate_details_company_details_button).setOnClickListener { view ->
            run {
                if (FragmentNavigator.tryLock()) return@run
                if (EstateCategory.fromCode(kind) == EstateCategory.RENTAL) {
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL_NAYOSE, "oth_crp", "dtl_see", (index + 1).toString(), kind)
                } else {
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL_NAYOSE, "company", "dtl_see", "0", kind)
                }
                fragment.refreshDrawerState()
                val fragmentManager = activity.supportFragmentManager
                // Rentals pass fee as both identifiers; other kinds pass title and the
                // trimEstateId form of title. buildingName is the value given to the adapter,
                // shared by every card.
                val replace = fragmentManager.beginTransaction().replace(R.id.container, EstateDetailFragment4.newInstance(
                    if (EstateCategory.fromCode(kind) == EstateCategory.RENTAL) appForm.fee else appForm.title,
                    if (EstateCategory.fromCode(kind) == EstateCategory.RENTAL) appForm.fee else ApiParamBuilder.trimEstateId(kind, appForm.title), kind, buildingName, false, false, false, AnalyticsLogger.DisplayMode.NONE, true)
                )
                replace.addToBackStack(null)
                // The transaction is committed through the activity's pending fragment manager,
                // not committed directly.
                activity.getPendingFragmentManager().commitTransaction(replace)
            }
        }
        cataloguePager.findViewById<TextView>(R.id.estate_details_company_caution_tel).text = EstateTextFormatter.formatTelDisplay(normalizeTel)
        // The IP phone line is shown only when phone is non-empty, prefixed with the tip header
        // text.
        if (StringUtils.lengthOf(appForm.phone) > 0) {
            cataloguePager.findViewById<TextView>(R.id.estate_details_company_caution_iptel).text = NoticeTexts.getTipHeaderTel() + appForm.phone
            cataloguePager.findViewById<TextView>(R.id.estate_details_company_caution_iptel).visibility = View.VISIBLE
        }
        // The view must be added before it is returned, since destroyItem later removes this same
        // object from the container.
        container.addView(cataloguePager)
        return cataloguePager
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because instantiateItem returns the view itself.
        container.removeView(obj as View)
    }

    /**
     * Shows EstateMapFragment for the given coordinates and address on the back stack. Like the
     * details button, it does nothing when tryLock() returns true. The map gets a new, empty
     * PropertyListing, together with kind and the company preview screen.
     */
    protected fun showMapPreview(lat: String, lon: String, addressName: String, isLatLon: Boolean) {
        if (FragmentNavigator.tryLock()) return
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val mapFragment = EstateMapFragment.create()
        mapFragment.setMapParams(PropertyListing(), lat, lon, addressName, kind, isLatLon, PageScreen.MAP_COMPANY_PREVIEW, false)
        val replace = fragmentTransaction.replace(R.id.container, mapFragment)
        replace.addToBackStack(null)
        activity.getPendingFragmentManager().commitTransaction(replace)
    }

    /**
     * Every displayed field goes through this same pair of calls, so blank values look the same on
     * every card. The room check in instantiateItem compares against the "-" this produces.
     */
    private fun formatOrDash(value: String?): String = StringUtils.dashIfBlank(EstateTextFormatter.valueOrEmpty(value))
}
