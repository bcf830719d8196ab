package jp.co.weltalin.android.realestate.views

import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.search3.GeoCoderAddressApiService
import app.search3.KuchikomiApiCombineService
import app.search3.StaticMapUrl
import app.estate.ui2.CompanyCommentBinder
import com.facebook.drawee.view.SimpleDraweeView
import app.search4.NoticeTexts
import app.endpoints.EstateCategory
import extensions.toPixels
import app.camera.MarkerHelper
import inquiry.EstateDetailViews
import inquiry.ReviewSection
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.listing.AddressListener
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.ApplicationForm
import app.listing2.Catalog
import app.listing2.PropertyListing
import app.util2.AnalyticsLogger
import app.util2.DeviceEnvironment
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import utils.NumberUtils
import app.util2.SearchViewHelper

/**
 * Detail screen that fills in the map, the company cards and the review section for one property;
 * reviews are requested under EstateCategory.USED_APARTMENT.
 */
class EstateDetailFragment3(needOpenKuchikomi: Boolean = false) : BaseFragment(), EstateDetailListener, EstateDetailCallback,
    BaseFragment.BaseFragmentListener {

    private var favorite: Boolean = false
    private var loader: KuchikomiApiCombineService? = null
    private var addressView: View? = null

    private var estateId: String? = null
    private var articleId: String? = null
    private var estateId2: String? = null
    private lateinit var estate: PropertyListing
    private val fixedValue: Int

    private fun setupMap() {

        val ta = getTopActivity() ?: return
        // Non-null assertion: addressView must be set before setupMap runs, or this throws.
        var mapCell = addressView!!.findViewById(R.id.cell_map) as LinearLayout
        val mapView = getRootView()?.findViewById(R.id.details_estate_static_map) as SimpleDraweeView?
        if (!MarkerHelper.hasValidCoordinates(estate.latitude, estate.longitude)) {
            // When the restored flag is set and the coordinates are still invalid, return without
            // hiding anything or starting another address lookup.
            if (getRestored()) {
                return
            }
            // Hide the map cell and image while the lookup runs, so a map is never drawn from
            // invalid coordinates.
            mapCell.setVisibility(View.GONE)
            mapView?.setVisibility(View.GONE)
            // No valid coordinates yet: look them up from the address, then redo the layout
            val helper = GeoCoderAddressApiService(ta, object : AddressListener {

                override fun onAddressFound(resultLat: String, resultLon: String) {

                    // The lookup can finish after the fragment is detached; in that case drop the
                    // result rather than touching the estate or the layout.
                    if (!isAttached()) {
                        return
                    }
                    // Only a valid pair is stored. An invalid result leaves the map hidden and the
                    // restored flag unchanged.
                    if (MarkerHelper.hasValidCoordinates(resultLat, resultLon)) {
                        getEstate().latitude = resultLat
                        getEstate().longitude = resultLon
                        setRestored(true)
                        getEstate().setCoordinatesResolved(false)
                        // Redo the layout so setupMap runs again, this time with valid
                        // coordinates.
                        scheduleLayoutUpdate(this@EstateDetailFragment3)
                    }
                }

                // A lookup error changes nothing, so the map stays hidden.
                override fun onError(request: ApiRequest, result: OkHttpCommonManager.Result?): Boolean {

                    return false
                }
            })
            helper.searchAddress(estate.addressText)
            // Stop here: the rest of the setup needs valid coordinates.
            return
        }
        mapCell.setVisibility(View.VISIBLE)
        val fragment: EstateDetailFragment3 = this
        mapCell.setOnClickListener { v -> onMapIconClick(ta, fragment, v) }

        mapView?.setVisibility(View.VISIBLE)
        var urlBuilder = StaticMapUrl.factory
        // The static map image URL comes from the current coordinates and is loaded into the
        // Fresco view.
        val url: String = urlBuilder.buildUrl(estate.latitude, estate.longitude, ta)
        val url2 = Uri.parse(url)
        mapView?.setImageURI(url2, ta)
        val mapPin = getRootView()?.findViewById<View>(R.id.details_estate_static_map_pin)
        // The pin overlay is shown only when the estate asks for it.
        if (estate.isPinVisible) {
            mapPin?.setVisibility(View.VISIBLE)
        } else {
            mapPin?.setVisibility(View.GONE)
        }
        mapView?.setOnClickListener{ v -> onMapLinkClick(ta, fragment, v)}

        // Cast to a non-null type: the root view must exist and contain this button, or the cast
        // throws.
        val mapButton = getRootView()?.findViewById(R.id.details_estate_neighboring_maps_button) as LinearLayout
        mapButton.setOnClickListener{ v -> onMapButtonClick(ta, fragment, v)}
        val mapButtonIcon = mapButton.findViewById(R.id.details_request_button_icon) as ImageView
        mapButtonIcon.setVisibility(View.VISIBLE)
    }

    private fun onLoanClick(fragment: EstateDetailFragment3, loan: View) {

        AnalyticsLogger.sendScreenLog(fragment.getTopActivity(), fragment.getPage(), "loan", "button", "0", fragment.articleId)
        val loanCalculator = LoanCalculatorFragment.FACTORY.create()
        loanCalculator.setPurchaseInfo(fragment.estate)
        FragmentNavigator.replaceFragment(fragment.getTopActivity(), loanCalculator, null, true)
    }

    private fun onCompanyAddressClick(ta: TopActivity, com: ApplicationForm, fragment: EstateDetailFragment3, address: View) {

        SearchViewHelper.showInquiryForm(ta, com.reference, com.address, fragment.articleId)
    }

    private fun onFavoriteClick(fragment: EstateDetailFragment3, favoriteButton: View) {

        AnalyticsLogger.sendScreenLog(fragment.getTopActivity(), fragment.getPage(), "favreg", "hd", "0", fragment.articleId)
        if (!fragment.favorite) {
            fragment.addToFavorites(null)
        } else {
            fragment.removeFromFavorites()
        }
    }

    private fun addCompanyViews(companies: LinearLayout) {

        val ta = getTopActivity()
        if (ta == null) {
            return
        }
        val inflater: LayoutInflater = ta.getLayoutInflater()
        for (com in estate.companies) {
            // Inflated with no parent, so layout params from the card's root are not applied; the
            // card is attached later with addView.
            var view: View = inflater.inflate(R.layout.estate_details_usedapart_company, null)
            view.findViewById<View>(R.id.local_visit_icon).setVisibility(if (com.isOpenKengakukai) View.VISIBLE else View.GONE)
            (getRootView()?.findViewById(R.id.details_estate_company_title) as TextView).setText(NoticeTexts.getCompanyNote())
            (view.findViewById(R.id.estate_details_company_name) as TextView).setText(valueOrDash(com.address))
            (view.findViewById(R.id.estate_details_company_price) as TextView).setText(valueOrDash(com.street))
            var noteBinder = CompanyCommentBinder(view)
            noteBinder.bind(com.district, estate.commentNote)
            (view.findViewById(R.id.estate_details_company_address) as TextView).setText(valueOrDash(com.reference))
            val mapLayout = view.findViewById(R.id.estate_details_company_address_map) as LinearLayout
            var fragment: EstateDetailFragment3 = this
            mapLayout.setOnClickListener {onCompanyAddressClick(ta, com, fragment, it) }
            (view.findViewById(R.id.details_estate_company_address_full_remark) as TextView).setText(NoticeTexts.getMapPinNote())
            // Tags are joined one per line. A null list shows the dash placeholder.
            val tags = com.tags
            if (tags != null) {
                (view.findViewById(R.id.estate_details_company_access) as TextView).setText(valueOrDash(TextUtils.join("\n", tags)))
            } else {
                (view.findViewById(R.id.estate_details_company_access) as TextView).setText(valueOrDash(null))
            }
            (view.findViewById(R.id.estate_details_company_staff) as TextView).setText(valueOrDash(com.building))
            (view.findViewById(R.id.estate_details_company_inside_building_no) as TextView).setText(valueOrDash(com.birthDate))
            (view.findViewById(R.id.estate_details_company_information_open) as TextView).setText(EstateTextFormatter.formatDateOr(estate.openedAt, "-"))
            (view.findViewById(R.id.estate_details_company_information_update) as TextView).setText(EstateTextFormatter.formatDateOr(estate.updatedDate, "-"))
            (view.findViewById(R.id.estate_details_company_next_update) as TextView).setText(EstateTextFormatter.formatDateOr(estate.nextUpdateDate, "随時"))
            (view.findViewById(R.id.estate_details_company_type) as TextView).setText(valueOrDash(com.summary))
            (view.findViewById(R.id.estate_details_company_license) as TextView).setText(valueOrDash(com.memo))
            (view.findViewById(R.id.estate_details_company_realestate_organization) as TextView).setText(valueOrDash(com.region))

            // Each company card gets its own brochure button, bound to that company.
            val brochureRequest = view.findViewById(R.id.estate_details_company_request) as LinearLayout
            var fragment2: EstateDetailFragment3 = this
            brochureRequest.setOnClickListener{ v -> onBrochureClick(ta, fragment2, com, v) }

            val reserveButtonView = view.findViewById(R.id.details_company_reserve) as LinearLayout
            var toolbox = EstateDetailViews
            // Every card uses the same estate reserveUrl. setupReserveButton decides whether the
            // reserve button is visible.
            toolbox.setupReserveButton(reserveButtonView, estate.reserveUrl, "bottom", articleId, estateId, ta)
            (reserveButtonView.findViewById(R.id.details_reserve_button_text) as TextView?)?.setText("見学予約する(無料)")
            // If the reserve button was hidden, the brochure label is enlarged. 16 is converted
            // with toPixels and applied as raw pixels, so it is not scaled a second time.
            if (reserveButtonView.visibility == View.GONE) {
                val v = brochureRequest.findViewById(R.id.details_request_button_text) as TextView
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(16.0f))
            }
            val telLayout = view.findViewById(R.id.estate_details_company_request_tel) as LinearLayout
            val tabletTelLayout = view.findViewById(R.id.estate_details_tablet_telnum_area) as LinearLayout
            // Normalized once and used for the empty checks, the dial action and the caution text,
            // so all three always agree.
            val normalizedTel = EstateTextFormatter.normalizeTel(com.zipCode)
            // With a WebView available, the number appears as plain text in the tablet area and
            // the call button is hidden. Otherwise a tappable call button appears, but only for a
            // non-empty number.
            if (DeviceEnvironment.isWebViewAvailable) {
                telLayout.visibility = View.GONE
                if (!TextUtils.isEmpty(normalizedTel)) {
                    tabletTelLayout.visibility = View.VISIBLE
                    (view.findViewById(R.id.estate_details_tablet_telnum) as TextView).text = EstateTextFormatter.appendTelSuffix(com.zipCode)
                }
            } else {
                if (normalizedTel.length > 0) {
                    val callButton = telLayout.findViewById(R.id.details_tel_button_text) as TextView
                    callButton.text = EstateTextFormatter.appendTelSuffix(com.zipCode)
                    var fragment3: EstateDetailFragment3 = this
                    telLayout.setOnClickListener {onCompanyCallClick(ta, fragment3, normalizedTel, it)}
                    telLayout.visibility = View.VISIBLE
                } else {
                    telLayout.visibility = View.GONE
                }
            }
            (view.findViewById(R.id.estate_details_company_caution_business_hours) as TextView).text = valueOrDash(com.account)
            (view.findViewById(R.id.estate_details_company_caution_regular_holiday) as TextView).text = valueOrDash(com.owner)
            (view.findViewById(R.id.estate_details_company_caution_tel) as TextView).text = EstateTextFormatter.formatTelDisplay(normalizedTel)
            // The IP phone line is shown only when parseCount gives a positive value; otherwise it
            // keeps its layout default.
            if (NumberUtils.parseCount(com.phone) > 0) {
                val cautionIpTel = view.findViewById(R.id.estate_details_company_caution_iptel) as TextView
                cautionIpTel.text = NoticeTexts.getTipHeaderTel() + com.phone
                cautionIpTel.visibility = View.VISIBLE
            }
            // A 20-unit spacer goes before a card only when the container already holds a view, so
            // a card added to an empty container has no spacer above it.
            if (companies.childCount > 0) {
                companies.addView(toolbox.createSpace(0, 20, ta))
            }
            companies.addView(view)
        }
    }

    private fun onBrochureClick(ta: TopActivity, fragment: EstateDetailFragment3, com: ApplicationForm, brochureRequest: View) {

        AnalyticsLogger.sendScreenLog(ta, fragment.getPage(), "brochure", "bottom", "0", estate.typeCode)
        fragment.showCompany(com)
    }

    private fun onCompanyCallClick(ta: TopActivity, fragment: EstateDetailFragment3, tel: String, call: View) {

        AnalyticsLogger.sendScreenLog(ta, fragment.getPage(), "call", "top", "0", estate.typeCode)
        EstateDetailViews.dialPhone(tel, ta)
    }

    private fun loadEstateDetails() {

        val context = getContext()
        if (context == null) {
            return
        }
        val root = getRootView()
        if (root == null) {
            return
        }
        // Codes are gathered in a fixed order: primary companies, then companies, then secondary
        // companies. Duplicates are kept. The same list goes to the loader and to the review
        // section.
        val codes = ArrayList<String>()
        val tempList: List<ApplicationForm> = estate.primaryCompanies
        codes.addAll(tempList.map { it.code })
        val tempList2: List<ApplicationForm> = estate.companies
        codes.addAll(tempList2.map { it.code })
        val tempList3: List<ApplicationForm> = estate.secondaryCompanies
        codes.addAll(tempList3.map { it.code })
        // Each call makes a new service and replaces the stored loader; onReload calls this method
        // again.
        loader = KuchikomiApiCombineService(context)
        loader?.execute(false, estate.estateCode, codes, listener = object : ResultListener<Catalog> {
            override fun onResult(status: LoadStatus, catalog: Catalog?) {

                // Only FAILURE navigates away. Every other status opens the review section, even
                // when catalog is null.
                if (status == LoadStatus.FAILURE) {
                    navigateToPage()
                } else {
                    val activity = getTopActivity()
                    val intentManager = getIntentManager()
                    val page = getPage()
                    val reviewCompanion = ReviewSection
                    val catalog2 = catalog
                    var fragment3 = this@EstateDetailFragment3
                    reviewCompanion.openReviewSection(activity, root, intentManager, page, catalog2, fragment3.getTracker(), fragment3.getScrollTracker(fragment3), EstateCategory.USED_APARTMENT,
                        fragment3.getEstate().agencyName, fragment3.getEstate().estateCode, codes, emptyList(),
                        fragment3.getEstate().agentName, fragment3.getEstate().contactName,
                        fragment3.getReferrer(), fragment3.getEstateId(), fragment3.isKuchikomiOpen(fragment3),
                        listener = fragment3, onReload = { fragment3.loadEstateDetails() })
                }
            }
        })
    }

    /**
     * Passes needOpenKuchikomi straight to the constructor, with false as the default.
     */
    companion object Factory {
        fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3 {
            return EstateDetailFragment3(needOpenKuchikomi)
        }
    }
}
