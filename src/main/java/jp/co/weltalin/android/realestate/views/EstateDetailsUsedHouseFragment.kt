/*
 * Shows the detail screen for one used-house listing. setDetailParams stores the identifiers,
 * onCreateView requests the detail through EstateDetailApi, and onEstateDetailLoaded stores the
 * returned EstateDetail and runs setupLayout, which fills every section of the page from that one
 * object. The header, map, conditions, summary table, company cards and footer all read the shared
 * estate field. Favourite state lives in the favorite flag and in the list of favourite buttons,
 * which addFavorite and removeFavorite repaint together. Two RecommendApi calls load similar
 * listings and listings seen by other viewers, and these are laid out two per row. When an
 * existing view is reused, onCreateView and onResume refresh the title, recommendation layouts,
 * favourite state, loan text and static map instead of requesting the detail again.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.CompanyPagerAdapter
import adapters.RecommendItem
import analytics.TrackingConverter
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager
import api.EstateDetailApi
import api.GeocoderApi
import api.RecommendApi
import api.StaticMapApi
import callbacks.EstateDetailApiListener
import callbacks.GeocoderListener
import callbacks.RecommendListener
import com.facebook.drawee.view.SimpleDraweeView
import common.AccessibilityUtils
import common.AnalyticsUtils
import common.AppUtils
import common.CommonUtils
import common.ContentIdUtils
import app.util2.DateUtils
import common.DeviceUtils
import app.util2.EstateTextFormatter
import common.EventParamFormatter
import common.FavoriteUtils
import app.util2.FragmentNavigator
import app.util2.StringUtils
import app.search4.AppConfig
import config.CodeMaps
import config.Messages
import config.RemoteConfig
import constants.AggregationFlag
import constants.CloseStatus
import constants.EstateKind
import constants.HouseTypeIcon
import constants.KindCode
import constants.PageType
import constants.RecommendType
import entities.FavoriteRecord
import extensions.conditionCode
import extensions.conditionLabel
import extensions.dpToPx
import extensions.dpToPxInt
import geo.GeoUtils
import helpers.DetailsViewHelper
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiHandle
import jp.co.weltalin.android.realestate.managers.ApiManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.utils.accessibility.CustomImageView
import models.Company
import models.EstateDetail
import models.EstateSummary
import models.TrackingParam
import models.buildConditionLabels
import parts.CompanyPriceView
import parts.DetailRowView
import tracking.TrackingData
import java.util.Date
import kotlin.concurrent.thread

/**
 * Implements EstateDetailApiListener, so the request started in onCreateView reports back through
 * onEstateDetailLoaded, onError and onComplete on this same instance.
 */
open class EstateDetailsUsedHouseFragment : BaseDetailsFragment(), EstateDetailApiListener {
    /**
     * In-memory favourite flag. It is set by addFavorite, removeFavorite and setupFavoriteButton.
     * When the view is reused, onCreateView compares it with the database to notice changes made
     * on other screens.
     */
    private var favorite = false
    override val isFavorite: Boolean get() = favorite
    /**
     * Company to use for the next inquiry, set from the company pager or from openInquiry.
     * restoreInquiryCompany reads it, falls back to the first company when it is null, and then
     * clears it.
     */
    private var selectedCompany: Company? = null
    /**
     * Holds the xid given to setDetailParams. It is the key for favourite lookup, history and
     * removal, and it is passed to the reserve buttons and the report link.
     */
    protected var xit: String = ""
        private set
    /**
     * Holds the bid given to setDetailParams. When it is empty, onCreateView sends no detail
     * request. It is also the key that onCreateView and refreshFavoriteState look up in dbManager
     * favorites, and the id written into event parameters.
     */
    private var bid: String = ""
    /**
     * Holds the kind argument of setDetailParams. It is passed on as the kind for toolbar setup,
     * click tracking, favourite records, sharing and related links.
     */
    protected var spaceId: String = ""
        private set
    /**
     * Starts as the subKind argument and is replaced by the listing name in setupLayout. It
     * becomes the activity title on reuse and the name stored in a favourite record.
     */
    private var title: String = ""
    /**
     * Copied from the loaded listing so that showRecommends can remove the listing itself from
     * both recommendation lists.
     */
    private var propertyCode: String = ""
    /**
     * Every favourite button registered through setupFavoriteButton. addFavorite, removeFavorite
     * and onCreateView repaint all of them so the header, summary and footer buttons show the same
     * state. Both menu listeners act only while this list is non-null.
     */
    private var favoriteButtons: MutableList<LinearLayout>? = ArrayList()
    /**
     * The loaded listing. It is an empty EstateDetail until onEstateDetailLoaded replaces it, so
     * code that runs before the load, such as onResume, reads the empty object.
     */
    protected var estate: EstateDetail = EstateDetail()
        private set
    /**
     * Filled asynchronously by the AppUtils.loadTracking callback in onResume. sendTracking
     * converts it into the extra page-view values.
     */
    private val trackingData = TrackingData()
    /**
     * Menu click handler used while the listing is not a favourite. It passes the tapped view to
     * addFavorite, so an ImageButton also gets the bounce animation, and it sends a favreg click
     * event.
     */
    private val addFavoriteListener = View.OnClickListener { view ->
        if (favoriteButtons != null) {
            addFavorite(view)
            AnalyticsUtils.sendClick(topActivity, pageType, "favreg", "hd", "0", spaceId)
        }
    }
    /**
     * Handler used while the listing is a favourite. It sends the same favreg click values as the
     * add listener, so the event does not tell adding from removing.
     */
    private val removeFavoriteListener = View.OnClickListener {
        if (favoriteButtons != null) {
            removeFavorite()
            AnalyticsUtils.sendClick(topActivity, pageType, "favreg", "hd", "0", spaceId)
        }
    }

    /**
     * Stores the given company as selectedCompany. The pager listener in setupNayoseCompanies
     * calls it when a company is selected, and restoreInquiryCompany reads the value later.
     */
    fun setEstate(estate: Company?) {
        selectedCompany = estate
    }

    /**
     * BaseDetailsFragmentのメソッド
     */
    override fun setDetailParams(xid: String, bid: String, kind: String, subKind: String?) {
        xit = xid
        this.bid = bid
        spaceId = kind
        title = subKind ?: ""
        eventParams?.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        thread { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupToolbar reads spaceId, so the toolbar only gets the kind when setDetailParams ran
        // before creation. onResume makes the same call again.
        setupToolbar(spaceId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without topActivity no view is built and null is returned, so none of the setup below
        // runs.
        val activity = topActivity ?: return null
        setLayoutId(R.layout.estate_details_usedhouse_main)
        // Captured before super.onCreateView, so it records whether a view already existed from an
        // earlier creation rather than one made by this call.
        val hasView = rootView != null
        super.onCreateView(inflater, container, savedInstanceState)
        if (!hasView) {
            // With no bid there is nothing to request, and the layout is returned without data.
            if (bid.isNotEmpty()) {
                if (title.isNotEmpty()) {
                    activity.title = title
                }
                // If the detail API is disabled in AppConfig while maintenance is active, the
                // error screen is shown. Otherwise the request is sent and the result arrives in
                // onEstateDetailLoaded, or in onComplete on failure.
                if (!AppConfig.isDetailApiEnabled() && MaintenanceFragment.isMaintenance()) {
                    showError()
                } else {
                    EstateDetailApi(activity, this, spaceId).request(bid)
                }
            }
        } else {
            // Reuse path: the page was laid out earlier, so only the state that may have changed
            // while the fragment was away is refreshed.
            activity.title = title
            rootView?.findViewById<LinearLayout>(R.id.details_estate_match)?.let { restoreRecommendLayout(it) }
            rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history)?.let { restoreRecommendLayout(it) }

            // お気に入り状態が変わっていれば各ボタンを更新する
            val favorites = dbManager?.favorites
            // A null favourites store also takes this path, and the flag then falls back to false.
            // Example: the listing was removed from favourites on another screen, so favorite is
            // true but contains(bid) is false, and each registered button is switched off with the
            // menu given the add listener.
            if (favorites == null || favorite != favorites.contains(bid)) {
                favorite = dbManager?.favorites?.contains(bid) ?: false
                favoriteButtons?.forEach { button ->
                    if (favorite) {
                        DetailsViewHelper.setFavoriteOn(activity, resources, button)
                        updateFavoriteMenu(favorite, removeFavoriteListener)
                    } else {
                        DetailsViewHelper.setFavoriteOff(activity, resources, button)
                        updateFavoriteMenu(favorite, addListener = addFavoriteListener)
                    }
                }
            }

            // The loan section depends on monthlyPayment of the shared estate object, which
            // setupHeader hands to LoanSimulationFragment. A positive value shows the monthly
            // amount and offers to edit the settings. Zero or less hides the amount row and offers
            // a first calculation.
            val loanView = rootView?.findViewById<View>(R.id.details_loan_view)
            if (estate.monthlyPayment > 0) {
                loanView?.findViewById<View>(R.id.details_loan_price_view)?.visibility = View.VISIBLE
                loanView?.findViewById<TextView>(R.id.details_loan_price)?.text =
                    StringUtils.formatNumber(estate.monthlyPayment) + "円/月"
                loanView?.findViewById<TextView>(R.id.details_loan_btn_text)?.text = "設定値を修正する"
            } else {
                loanView?.findViewById<View>(R.id.details_loan_price_view)?.visibility = View.GONE
                loanView?.findViewById<TextView>(R.id.details_loan_btn_text)?.text = "月々のお支払いの目安を調べる"
            }
        }
        return rootView
    }

    override fun onResume() {
        val activity = topActivity ?: return
        // Records this listing's bid as lastBid in the intent manager before tracking is reloaded.
        intentManager?.lastBid = bid
        setupToolbar(spaceId)
        AppUtils.loadTracking(
            activity,
            searchCondition,
            PageType.ESTATE_DETAIL,
            spaceId
        ) {
            // The callback runs whenever loading finishes, so trackingData may still hold old
            // values when sendTracking is called.
            trackingData.update(it)
        }
        super.onResume()
        // pageType is set by setupLayout after the detail loads, so a resume before the first load
        // skips this refresh.
        if (pageType != null) {
            refreshFavoriteState()
        }
        // Runs on every resume, so returning from the inquiry screen can show the call dialog; see
        // restoreInquiryCompany.
        restoreInquiryCompany()

        // The static map is reloaded from the current coordinates, including any that geocoding
        // wrote into estate.
        val uri = Uri.parse(StaticMapApi.buildUrl(estate.latitude, estate.longitude, activity))
        rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_static_map)?.setImageURI(uri, activity)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the static map image after a configuration change, but only once a view exists.
        if (rootView != null) {
            refreshStaticMap()
        }
    }

    protected fun setupLayout() {
        // A new TrackingParam is built for every load. pageType is chosen here before sendAppLog,
        // sendTracking and the click events below, all of which read it.
        trackingParam = TrackingParam()
        trackingParam?.categoryName = estate.categoryName
        // aggregationFlag "2" marks an aggregated listing everywhere in this class. Here it
        // selects the aggregated page type, adds every company id to the tracking parameters, and
        // builds the content id from the used-house kind code and the first company's id.
        if (StringUtils.isEqual(estate.aggregationFlag, "2")) {
            pageType = PageType.ESTATE_DETAIL_NAYOSE
            for (c in estate.companies) {
                trackingParam?.companyIds?.add(c.companyId)
            }
            trackingParam?.contentId =
                ContentIdUtils.buildContentId(KindCode.USED_HOUSE.code, estate.companies.first().companyId)
        } else {
            pageType = PageType.ESTATE_DETAIL
            trackingParam?.contentId = estate.contentId
        }
        trackingParam?.areaCode = estate.areaCode
        // title and propertyCode now come from the loaded listing. title is used in share setup
        // and favourite records, and propertyCode filters the recommendations.
        title = estate.estateName
        propertyCode = estate.propertyCode
        // レイアウト系メソッド
        sendAppLog()
        sendTracking()
        refreshFavoriteState()
        setupShare(xit, bid, spaceId, title)
        setEstateKind(spaceId, estate)
        setupPaymentSimulation(estate, EstateKind.USED_HOUSE)
        // The inquiry callback passes fromSimilar=true, so openInquiry adds AppConfig.inquiryQuery
        // to the URL.
        setupInquiry(estate) { request(null, true) }
        setupMap()
        // The first lambda opens the inquiry with default arguments. The second sends a favourite
        // click and toggles the favourite according to the favorite flag.
        setupActionBar(
            estate,
            null,
            { request() },
            {
                AnalyticsUtils.sendClick(
                    topActivity, pageType, "select",
                    "favorite", "0", spaceId
                )
                if (!favorite) addFavorite(null)
                else removeFavorite()
            }
        )
        // Sections are filled in page order. setupHeader and setupSummary register favourite
        // buttons, and setupFooter registers one too for aggregated listings.
        setupImages(estate)
        setupTitle()
        setupGallery(estate)
        setupHeader()
        setupRecommendPoint()
        setupConditions()
        setupSummary()
        setupEstateInfo(estate)
        setupAdInfo(estate)
        setupSurroundings(estate)
        setupNotice(estate)
        setupCompanyArea()
        setupBanner(rootView)
        setupShareButtons(rootView)
        setupRelatedLinks(bid, spaceId)
        setupFooter()
        // The main content becomes visible only after every section is filled.
        rootView!!.findViewById<RelativeLayout>(R.id.details_used_house).visibility = View.VISIBLE
        // Posting delays the scroll until after layout, so the saved scrollPosition applies to
        // content that has been measured.
        scrollView?.post { scrollView?.scrollTo(0, scrollPosition) }
        // Recommendations are requested last. Each one adds its title at once and its rows when
        // the response arrives.
        loadSimilarRecommends()
        loadHistoryRecommends()
    }

    override fun onEstateDetailLoaded(handle: EstateDetailApi, estate: EstateDetail?) {
        // Detached fragments and null details are ignored here. Showing an error for a null API
        // result is left to onComplete.
        if (isAdded && estate != null) {
            this.estate = estate
            // eventParams are filled from the new listing before the layout is built.
            setupEventParams(estate)
            // 取得データを表示する
            setupLayout()
        }
    }

    /**************************************************
     *
     *         レイアウト系メソッド
     *
     */
    private fun setupHeader() {
        // Fills the top summary block: price, price remark, age, land and building area, layout,
        // address and access. Each value goes through EstateTextFormatter.valueOrHyphen, or a dash
        // fallback, so empty fields still get text.
        rootView!!.findViewById<TextView>(R.id.details_estate_head_price_value).text =
            EstateTextFormatter.valueOrHyphen(estate.price)

        //    価格備考
        val priceRemark = EstateTextFormatter.formatPriceRemark(estate.priceRemark)
        // The remark row keeps its layout visibility unless formatting produced text.
        if (priceRemark.isNotEmpty()) {
            rootView!!.findViewById<TextView>(R.id.details_estate_head_price_remark_value)
                .also {
                    it.visibility = View.VISIBLE
                    it.text = orDash(EstateTextFormatter.decoratePriceRemark(priceRemark))
                }
        }

        //    築年
        val yearsold: String = EstateTextFormatter.yearsOld(estate)
        rootView!!.findViewById<TextView>(R.id.details_estate_head_yearsold_value).text =
            EstateTextFormatter.valueOrHyphen(yearsold)

        // 土地面積
        val tsuboObj = EstateTextFormatter.landArea(
            estate.landArea,
            estate.landAreaTsubo,
            estate.landAreaMeasurement,
            estate.landAreaRemark
        )
        rootView!!.findViewById<TextView>(R.id.details_estate_head_land_area_value).text =
            EstateTextFormatter.valueOrHyphen(tsuboObj)

        // 建物面積
        val m2_tsubo = EstateTextFormatter.buildingArea(estate.buildingArea, estate.buildingAreaTsubo)
        rootView!!.findViewById<TextView>(R.id.details_estate_head_building_area_value).text =
            EstateTextFormatter.valueOrHyphen(m2_tsubo)

        // 間取り
        rootView!!.findViewById<TextView>(R.id.details_estate_head_roomlayout_value).text =
            EstateTextFormatter.valueOrHyphen(estate.roomLayout)

        // 所在地
        rootView!!.findViewById<TextView>(R.id.details_estate_head_address_full_value).text =
            EstateTextFormatter.valueOrHyphen(estate.address)

        // アクセス
        val transportsView = rootView!!.findViewById<TextView>(R.id.details_estate_head_transport_value)
        // Transport text is built with links, so LinkMovementMethod is set to make them tappable.
        // With no transports a single dash is shown.
        if (estate.transports.size > 0) {
            transportsView.text = DetailsViewHelper.buildTransportsText(topActivity, estate.transports, false)
            transportsView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            transportsView.text = "-"
        }

        // リクエストヘッダ
        val requestHeader = rootView!!.findViewById<LinearLayout>(R.id.details_request_header)
        requestHeader.setOnClickListener {
            AnalyticsUtils.sendClick(topActivity, pageType, "brochure", "top", "0", estate.kindCode)
            request()
        }
        //requestHeaderの位置
        requestHeader.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (headerPosition <= 0) {
                    val intArray = IntArray(2)
                    requestHeader.getLocationOnScreen(intArray)
                    headerPosition = intArray[1]
                }
                updateFloatingViews()
                showFooterViews()
                requestHeader.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        //反響ヘッダ
        val reserveHeader = rootView!!.findViewById<LinearLayout>(R.id.details_reserve_header)
        // setupReserveButton decides whether the reserve button shows. When it is hidden, the
        // request button has the row to itself and its label is set to 16dp converted to pixels.
        DetailsViewHelper.setupReserveButton(reserveHeader, estate.reserveInfo, "top", spaceId, xit, topActivity!!)
        if (reserveHeader.visibility == View.GONE) {
            requestHeader.findViewById<TextView>(R.id.details_request_button_text)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16f))
        }

        //    ローン計算
        if (!TextUtils.isEmpty(estate.loanBasePrice) && !StringUtils.isEqual(estate.loanBasePrice, "0")) {
            rootView?.findViewById<View>(R.id.details_loan_btn)?.setOnClickListener {
                AnalyticsUtils.sendClick(topActivity, pageType, "loan", "button", "0", spaceId)
                val fragment = LoanSimulationFragment.newInstance()
                fragment.setEstate(estate)
                FragmentNavigator.replaceFragment(topActivity, fragment, null, true)
            }
            rootView?.findViewById<View>(R.id.details_loan_view)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<View>(R.id.details_loan_view)?.visibility = View.GONE
        }

        //お気に入りボタン
        val favoriteButton = rootView!!.findViewById<LinearLayout>(R.id.details_favorite_button_header)
        // Registers the header button in favoriteButtons and sets its on or off look. The click
        // then toggles the favourite from the shared flag.
        setupFavoriteButton(favoriteButton)
        favoriteButton.setOnClickListener {
            AnalyticsUtils.sendClick(topActivity, pageType, "favreg", "mid", "0", spaceId)
            if (!favorite) addFavorite(null) else removeFavorite()
        }
    }

    /**
     * 地図関連
     */
    private fun setupMap() {
        // Shows the map area when the coordinates are valid. Otherwise it geocodes the address and
        // calls itself again with the result.
        val activity = topActivity ?: return
        val aroundMap = rootView!!.findViewById<LinearLayout>(R.id.details_estate_head_address_map)
        val staticMap = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_static_map)
        if (!GeoUtils.isValid(estate.latitude, estate.longitude)) {
            // isGeocoded stops a second lookup. If geocoding already ran and the coordinates are
            // still invalid, the method returns and leaves the views as they are.
            if (isGeocoded) {
                return
            }
            // The map views are hidden while the lookup runs, so an address that cannot be located
            // leaves no map on the page.
            aroundMap.visibility = View.GONE
            staticMap?.visibility = View.GONE
            // 住所から緯度経度を取得して地図を表示し直す
            GeocoderApi(
                activity,
                object : GeocoderListener {
                    override fun onLocated(lat: String, lon: String) {
                        // A late callback after detach is ignored. Valid results are written into
                        // estate, so the static map, onResume and the map preview use them, and
                        // isGeocoded is set before the recursive setupMap takes the
                        // valid-coordinate path.
                        if (!isAdded) return
                        if (GeoUtils.isValid(lat, lon)) {
                            estate.latitude = lat
                            estate.longitude = lon
                            isGeocoded = true
                            estate.showPin = false
                            setupMap()
                        }
                    }

                    override fun onError(handle: ApiHandle, result: ApiManager.ApiResult?): Boolean {
                        return false
                    }
                }
            ).request(estate.address)
            return
        }
        // With valid coordinates the pin choice comes from DetailsViewHelper.shouldShowPin. The
        // around-map row, static map and neighbouring-maps button all open the same preview and
        // differ only in their click label.
        estate.showPin = DetailsViewHelper.shouldShowPin(estate)
        aroundMap.visibility = View.VISIBLE
        aroundMap.setOnClickListener {
            AnalyticsUtils.sendClick(activity, pageType, "map", "_", "0", estate.kindCode)
            openMapPreview()
        }
        staticMap?.visibility = View.VISIBLE
        val uri = Uri.parse(StaticMapApi.buildUrl(estate.latitude, estate.longitude, activity))
        staticMap?.setImageURI(uri, activity)

        val pin = rootView?.findViewById<View>(R.id.details_estate_static_map_pin)
        if (estate.showPin) {
            pin?.visibility = View.VISIBLE
        } else {
            pin?.visibility = View.GONE
        }
        staticMap?.setOnClickListener {
            AnalyticsUtils.sendClick(activity, pageType, "map", "_", "0", estate.kindCode)
            openMapPreview()
        }
        val neighboringMaps =
            rootView!!.findViewById<LinearLayout>(R.id.details_estate_neighboring_maps_button)
        neighboringMaps.setOnClickListener {
            AnalyticsUtils.sendClick(activity, pageType, "map", "btn", "0", estate.kindCode)
            openMapPreview()
        }
        neighboringMaps.findViewById<ImageView>(R.id.details_request_button_icon).visibility =
            View.VISIBLE
    }

    /**
     * おすすめポイント
     */
    private fun setupRecommendPoint() {
        // The recommendation text is hidden for aggregated listings and when the value counts as
        // empty. Otherwise it is converted for display.
        if (StringUtils.isEqual(estate.aggregationFlag, "2")
            || EstateTextFormatter.isEmptyValue(estate.recommendationPoint)
        ) {
            rootView!!.findViewById<LinearLayout>(R.id.details_estate_recommendation_point_area).visibility =
                View.GONE
        } else {
            rootView!!.findViewById<TextView>(R.id.details_estate_recommendation_point_value).text =
                StringUtils.toDisplayText(estate.recommendationPoint)
        }
    }

    /**
     * 物件名・物件種別
     */
    private fun setupTitle() {
        // Sets the name and the badges below it. Each badge's visibility is worked out first and
        // applied together, so the container and the contract image can be decided from the
        // combined state.
        rootView!!.findViewById<TextView>(R.id.details_estate_name).text = estate.estateName
        topActivity?.title = estate.estateName
        rootView?.findViewById<TextView>(R.id.details_estate_pr)?.visibility =
            if (BaseDetailsFragment.isPrVisible()) View.VISIBLE else View.GONE
        val iconDate = rootView!!.findViewById<CustomImageView>(R.id.details_estate_icon_date)
        var dateVisibility = View.GONE
        // Price-updated takes precedence over new. When both flags are set, only the price-update
        // icon is shown.
        if (estate.isPriceUpdated) {
            iconDate.setImageResource(R.drawable.realestate_sp_icon_priceupdate_nt)
            iconDate.contentDescription =
                topActivity?.getString(R.string.content_description_estate_details_icon_update_price)
            dateVisibility = View.VISIBLE
        } else if (estate.isNew) {
            iconDate.setImageResource(R.drawable.realestate_sp_icon_new_nt)
            iconDate.contentDescription =
                topActivity?.getString(R.string.content_description_estate_details_icon_new)
            dateVisibility = View.VISIBLE
        }
        val forInvestment = rootView!!.findViewById<CustomImageView>(R.id.details_estate_forinvestmentx)
        forInvestment.contentDescription =
            topActivity?.getString(R.string.content_description_estate_details_icon_investment)
        val forInvestment_text = rootView!!.findViewById<TextView>(R.id.etails_usedhouse_attention_investment)

        var forInvestmentVisibility = View.GONE
        // The investment notice text is set only for investment listings, and it shares its
        // visibility with the investment icon.
        if (estate.isForInvestment) {
            forInvestment_text.text = Messages.investmentAttention()
            forInvestmentVisibility = View.VISIBLE
        }

        val industry = rootView!!.findViewById<CustomImageView>(R.id.details_estate_icon_industry)
        industry.contentDescription =
            topActivity?.getString(R.string.content_description_estate_details_icon_industry)
        val industryVisibility = if (estate.isIndustry) View.VISIBLE else View.GONE

        // 家タイプの画像
        val kind = rootView!!.findViewById<CustomImageView>(R.id.details_estate_icon_house)
        var kindVisibility = View.GONE

        // A house-type icon shows only when houseTypeFlag is "2" and HouseTypeIcon.fromCode finds
        // an entry for houseTypeCode. The entry supplies both the drawable and the accessibility
        // text.
        val iconKind = if (StringUtils.isEqual(estate.houseTypeFlag, "2"))
            HouseTypeIcon.fromCode(estate.houseTypeCode) else null
        if (iconKind != null) {
            kind.setImageResource(iconKind.drawableRes)
            kind.contentDescription = topActivity?.getString(iconKind.descriptionRes)
            kindVisibility = View.VISIBLE
        }

        iconDate.visibility = dateVisibility
        forInvestment.visibility = forInvestmentVisibility
        forInvestment_text.visibility = forInvestmentVisibility
        industry.visibility = industryVisibility
        kind.visibility = kindVisibility

        // A contractFlag of "1" counts toward the container's visibility even though no view is
        // set from this flag alone.
        val contractVisibility = if (estate.contractFlag == "1") View.VISIBLE else View.GONE
        val contract = rootView!!.findViewById<ViewGroup>(R.id.details_estate_icon)
        // The badge container shows if any one of the five states is visible. The branches below
        // may set it again.
        contract.visibility = if (dateVisibility == View.VISIBLE
            || forInvestmentVisibility == View.VISIBLE
            || industryVisibility == View.VISIBLE
            || kindVisibility == View.VISIBLE
            || contractVisibility == View.VISIBLE
        ) View.VISIBLE else View.GONE
        // 契約済みアイコン
        val contractIconUrl = RemoteConfig.contractIconUrl()

        // The contract image is loaded from a remote URL. When RemoteConfig gives no URL, no
        // contract image is placed.
        if (contractIconUrl.isNotEmpty()) {
            // When all five states are visible, the contract image goes in its own area above.
            // Example: price updated, investment, industry, a house-type icon and contractFlag "1"
            // all set.
            if (dateVisibility == View.VISIBLE
                && forInvestmentVisibility == View.VISIBLE
                && industryVisibility == View.VISIBLE
                && kindVisibility == View.VISIBLE
                && contractVisibility == View.VISIBLE
            ) { // すべて表示の場合 上に表示
                val contractIcon =
                    rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_icon_contract_top_ver_4)
                contractIcon?.setImageURI(Uri.parse(contractIconUrl), context)
                contractIcon?.contentDescription =
                    topActivity?.getString(R.string.content_description_estate_details_icon_contract)
                contractIcon?.accessibilityDelegate = AccessibilityUtils.createDelegate()
                rootView?.findViewById<LinearLayout>(R.id.details_estate_icon_contract_top_ver_4_area)
                    ?.visibility = View.VISIBLE
            } else if (dateVisibility == View.VISIBLE
                || forInvestmentVisibility == View.VISIBLE
                || industryVisibility == View.VISIBLE
                || kindVisibility == View.VISIBLE
                || contractVisibility == View.VISIBLE
            ) { // いずれかを表示する場合 下部に表示
                // When only some states are visible, the contract image goes in the lower row, and
                // only if contractFlag is "1". The fixed aspectRatio makes the view's height
                // follow its width for the remote image.
                if (contractVisibility == View.VISIBLE) {
                    val contractIcon =
                        rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_icon_contract_under_ver_4)
                    if (contractIcon != null) {
                        contractIcon.setImageURI(Uri.parse(contractIconUrl), context)
                        contractIcon.visibility = View.VISIBLE
                        contractIcon.contentDescription =
                            topActivity?.getString(R.string.content_description_estate_details_icon_contract)
                        contractIcon.aspectRatio = 5.090909f
                        contractIcon.accessibilityDelegate = AccessibilityUtils.createDelegate()
                    }
                }
                contract.visibility = View.VISIBLE
            }
        }
    }

    /**
     * おすすめ物件群や履歴から見た物件のタイトル
     */
    private fun createRecommendTitle(api: RecommendApi?, title: String?, isSimilar: Boolean): View? {
        // Inflates the title block of a recommendation list. The similar list, which has an API
        // handler, gets the listing's kind label and the handler's condition text. Otherwise the
        // kind, condition and border views are hidden. Both the in-list title and the floating
        // copy are built here.
        val activity = topActivity ?: return null
        val view = activity.layoutInflater.inflate(R.layout.estate_details_item_match_title, null)

        view.findViewById<TextView>(R.id.details_estate_match_title)?.text = title
        view.findViewById<TextView>(R.id.details_estate_match_title)?.setBackgroundColor(
            ContextCompat.getColor(activity, R.color.details_title_area_bg_color)
        )

        if (isSimilar && api != null) {
            val matchKind = view.findViewById<TextView>(R.id.details_estate_match_kind_name)
            // 物件種別の文字を設定
            EstateTextFormatter.setKindLabel(activity, matchKind, estate.kindCode)

            view.findViewById<TextView>(R.id.details_estate_match_condition).text =
                api.conditionText()
        } else {
            view.findViewById<View>(R.id.details_estate_match_kind).visibility = View.GONE
            view.findViewById<TextView>(R.id.details_estate_match_condition).visibility =
                View.GONE
            view.findViewById<View>(R.id.details_estate_match_border).visibility = View.GONE
        }

        return view
    }

    /**
     * 同条件物件(おすすめ)・物件履歴一覧で表示される物件一覧
     */
    private fun showRecommends(
        spots: MutableList<EstateSummary>?,
        listId: RecommendType
    ) {
        // Responses that arrive after detach are dropped, as are null lists.
        if (!isAdded) return
        if (spots == null) return

        // 表示中の物件は一覧から除く
        val m = spots.find { s: EstateSummary ->
            StringUtils.isEqual(s.propertyCode, propertyCode)
        }
        if (m == null) {
            if (spots.size == AppConfig.recommendCount() + 1) {
                spots.removeAt(AppConfig.recommendCount())
            }
        } else {
            spots.remove(m)
        }

        // When no other listing remains, nothing is added and the container stays hidden.
        if (spots.size == 0) return

        // Listings are grouped two per row, keyed 0, 1, 2 by insertion order. An odd count leaves
        // a last row with one item. Example: five listings give 0:[a,b], 1:[c,d], 2:[e]. Only the
        // map for listId is filled.
        val pairSpots = HashMap<Int, List<EstateSummary>>()
        val pairSpotsH = HashMap<Int, List<EstateSummary>>()
        for (i in 0 until spots.size step 2) {
            val s = ArrayList<EstateSummary>()
            s.add(spots[i])
            if ((i + 1) < spots.size) {
                s.add(spots[i + 1])
            }
            when (listId) {
                RecommendType.DETAILS_BUYBUY -> pairSpots[pairSpots.size] = s
                RecommendType.DETAILS_BUYBUY_HISTORY -> pairSpotsH[pairSpotsH.size] = s
                else -> {}
            }
        }

        // Rows go into the container whose title loadSimilarRecommends or loadHistoryRecommends
        // added earlier, and only then is the container made visible.
        when (listId) {
            RecommendType.DETAILS_BUYBUY -> {
                val layout1 = rootView?.findViewById<LinearLayout>(R.id.details_estate_match)
                addRecommendRows(layout1, pairSpots)
                layout1?.visibility = View.VISIBLE
            }
            RecommendType.DETAILS_BUYBUY_HISTORY -> {
                val layout2 = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history)
                addRecommendRows(layout2, pairSpotsH)
                layout2?.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * 同条件物件一覧・物件閲覧履歴一覧に物件枠を追加する
     */
    private fun addRecommendRows(layout: LinearLayout?, spotsPair: Map<Int, List<EstateSummary>>) {
        // toSortedMap orders the rows by key because HashMap iteration order is unspecified. The
        // key also becomes the row index used to number click positions.
        for ((key, value) in spotsPair.toSortedMap()) {
            val view = createRecommendRow(value, key)
            if (view != null && layout != null) {
                layout.addView(view)
            }
        }
    }

    /**
     * 同条件物件一覧・物件閲覧履歴一覧につける物件枠を作成する
     */
    private fun createRecommendRow(spotsPair: List<EstateSummary>, i: Int): View? {
        // Builds one row with one or two listings. The index i numbers the click events: the left
        // item sends i*2+1 and the right item i*2+2, so row 2 reports positions 5 and 6.
        val activity = topActivity ?: return null
        val item = activity.layoutInflater.inflate(R.layout.estate_details_item_match, null)

        // １つ目の物件
        //    画像
        val imageView1 = item.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image1)
        // Falls back to the bundled no-image drawable when the listing has no images or an empty
        // first URL. The second item follows the same rule.
        if (spotsPair[0].images.isNotEmpty() && StringUtils.length(spotsPair[0].images[0].url) > 0) {
            imageView1.setImageURI(Uri.parse(spotsPair[0].images[0].url), activity)
        } else {
            imageView1.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, getActivity()), activity)
        }
        //    物件名
        val field1 = item.findViewById<TextView>(R.id.details_estate_recent_name1)
        field1.text = spotsPair[0].name

        //    価格
        val field2 = item.findViewById<TextView>(R.id.details_estate_recent_price1)
        field2.text = spotsPair[0].priceText

        //    最寄駅
        val field3 = item.findViewById<TextView>(R.id.details_estate_recent_nearest1)
        // An item with no transports shows a dash in place of the nearest-station text.
        if (spotsPair[0].transports.isNotEmpty()) {
            field3.text = transportText(spotsPair[0])
        } else {
            field3.text = "-"
        }

        // アクションリスナーを設定
        val leftLayout = item.findViewById<LinearLayout>(R.id.details_estate_recent_left)
        leftLayout.setOnClickListener {
            openRecommend(activity, spotsPair[0])
            AnalyticsUtils.sendClick(
                getActivity(), PageType.ESTATE_DETAIL, "d_sim", "img",
                (i * 2 + 1).toString(), spotsPair[0].kind
            )
        }

        // 閲覧済みアイコン
        val readIcon1 = item.findViewById<ImageView>(R.id.new_read_icon1)
        // Items already in the browsing history get the read background colour and the read icon.
        // The icon is tagged with the item's xid.
        val readRecord = dbManager?.browsingHistories?.find(spotsPair.getOrNull(0)?.xid)
        if (readRecord != null) {
            leftLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_recent_bg_color_read))
            readIcon1.visibility = View.VISIBLE
        } else {
            readIcon1.visibility = View.GONE
        }
        readIcon1.tag = spotsPair[0].xid

        // 2つ目の物件
        if (spotsPair.size > 1) {
            // 画像
            val imageView2 = item.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image2)
            if (spotsPair[1].images.isNotEmpty() && StringUtils.length(spotsPair[1].images[0].url) > 0) {
                imageView2.setImageURI(Uri.parse(spotsPair[1].images[0].url), activity)
            } else {
                imageView2.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, getActivity()), activity)
            }
            //    物件名
            val field5 = item.findViewById<TextView>(R.id.details_estate_recent_name2)
            field5.text = spotsPair[1].name

            //    価格
            val field6 = item.findViewById<TextView>(R.id.details_estate_recent_price2)
            field6.text = spotsPair[1].priceText

            //    最寄駅
            val field7 = item.findViewById<TextView>(R.id.details_estate_recent_nearest2)
            if (spotsPair[1].transports.isNotEmpty()) {
                field7.text = transportText(spotsPair[1])
            } else {
                field7.text = "-"
            }

            // アクションリスナーを設定
            val rightLayout: LinearLayout = item.findViewById(R.id.details_estate_recent_right)
            rightLayout.setOnClickListener {
                openRecommend(activity, spotsPair[1])
                AnalyticsUtils.sendClick(
                    getActivity(), PageType.ESTATE_DETAIL, "d_sim", "img",
                    (i * 2 + 2).toString()
                )
            }

            // 閲覧済みアイコン
            val readIcon2 = item.findViewById<ImageView>(R.id.new_read_icon2)
            val readRecord2 = dbManager?.browsingHistories?.find(spotsPair[1].xid)
            if (readRecord2 != null) {
                rightLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_recent_bg_color_read))
                readIcon2.visibility = View.VISIBLE
            } else {
                readIcon2.visibility = View.GONE
            }
            readIcon2.tag = spotsPair[1].xid
        } else {
            // With a single listing, the right half is made INVISIBLE, which keeps its space in
            // the layout, and the right read icon's tag is set to an empty string.
            val printLeft = item.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            printLeft.visibility = View.INVISIBLE
            val readIcon2 = item.findViewById<ImageView>(R.id.new_read_icon2)
            readIcon2.tag = ""
        }

        return item
    }

    // 選択した物件の詳細画面へ遷移する
    private fun openRecommend(activity: TopActivity, spot: EstateSummary) {
        // Does nothing while FragmentNavigator reports busy. Otherwise a new detail fragment for
        // the chosen listing replaces the container, is added to the back stack, and is committed
        // through the activity's pending fragment manager.
        if (FragmentNavigator.isBusy()) {
            return
        }
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val oriFragment = BaseDetailsFragment.newInstance(spot.xid, spot.bid, spot.kind, spot.name)
        val transaction = fragmentTransaction.replace(R.id.container, oriFragment)
        transaction.addToBackStack(null)
        activity.getPendingFragmentManager().commitTransaction(transaction)
    }

    private fun loadHistoryRecommends() {
        // Requests listings viewed by people who viewed this one. The title goes into the hidden
        // container and its floating copy at once, and rows arrive later through showRecommends.
        // The ranking and error callbacks do nothing, so on failure the container stays hidden.
        val activity = topActivity ?: return
        val listener = object : RecommendListener {
            override fun onRecommendLoaded(spots: MutableList<EstateSummary>?, origBid: String) {
                if (spots == null) return
                showRecommends(spots, RecommendType.DETAILS_BUYBUY_HISTORY)
            }

            override fun onRankingLoaded(items: List<RecommendItem>?, origBid: String) {
            }

            override fun onError(result: ApiManager.ApiResult?) {
            }
        }
        val handler = RecommendApi(activity, listener, estate, RecommendType.DETAILS_BUYBUY_HISTORY)
        val layout = rootView!!.findViewById<LinearLayout>(R.id.details_estate_match_history)
        layout.visibility = View.GONE
        layout.addView(createRecommendTitle(null, "この物件を見た人が見ている物件", false))
        val layout_float = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history_float)
        layout_float?.addView(createRecommendTitle(null, "この物件を見た人が見ている物件", false))
        layout_float?.setOnClickListener(null)
        handler.request()
    }

    private fun loadSimilarRecommends() {
        val activity = topActivity ?: return
        val listener = object : RecommendListener {
            // Each similar result is reduced to its first sub-item, which takes the parent's name
            // and transports for display; results with no sub-items are skipped. data is always a
            // new list, so showRecommends gets an empty list rather than null when spots is null.
            override fun onRecommendLoaded(spots: MutableList<EstateSummary>?, origBid: String) {
                val data = ArrayList<EstateSummary>()
                spots?.forEach { spot ->
                    if (spot.subItems.isNotEmpty()) {
                        val s = spot.subItems[0]
                        s.name = spot.name
                        s.transports = spot.transports
                        data.add(spot.subItems[0])
                    }
                }
                showRecommends(data, RecommendType.DETAILS_BUYBUY)
            }

            override fun onRankingLoaded(items: List<RecommendItem>?, origBid: String) {
            }

            override fun onError(result: ApiManager.ApiResult?) {
            }
        }
        // The handler goes to createRecommendTitle so the title can show its condition text before
        // the response arrives.
        val handler = RecommendApi(activity, listener, estate, RecommendType.DETAILS_BUYBUY)
        val layout = rootView!!.findViewById<LinearLayout>(R.id.details_estate_match)
        layout.visibility = View.GONE
        layout.addView(createRecommendTitle(handler, "特徴が似ている物件", true))
        val layout_float = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_float)
        layout_float?.addView(createRecommendTitle(handler, "特徴が似ている物件", true))
        layout_float?.setOnClickListener(null)
        handler.request()
    }

    // イベント送信用のパラメータを設定
    private fun setupEventParams(estate: EstateDetail?) {
        // Writes display values into the shared eventParams map, and does nothing when the map is
        // null. Missing values become a dash or an empty string. isAggregation is added only for
        // aggregated listings, and both URL id entries use bid.
        if (estate == null) {
            return
        }
        val params: MutableMap<String, String> = eventParams ?: return
        val fullAddress: String = orDash(estate.address)
        params["estateName"] = buildEstateName(estate.estateName, fullAddress)
        val price = EventParamFormatter.price(estate.price, estate.priceRemark)
        params["price"] = price ?: ""
        params["roomLayout"] = orDash(estate.roomLayout)
        params["buildingArea"] =
            orDash(EstateTextFormatter.buildingArea(estate.buildingArea, estate.buildingAreaTsubo))
        params["age"] = orDash(EstateTextFormatter.yearsOld(estate))
        val transports = EventParamFormatter.transports(estate.transports)
        params["transports"] = transports ?: ""
        params["location"] = fullAddress
        if ("2" == estate.aggregationFlag) {
            params["isAggregation"] = "1"
        }
        params["appUrlId"] = bid
        params["pcUrlId"] = bid
    }

    // 物件概要
    private fun setupSummary() {
        // Fills the property summary table. The building item gets a null value when it formats to
        // a dash, so DetailRowView receives null rather than the dash.
        rootView!!.findViewById<LinearLayout>(R.id.details_building_item).also {
            val value: String? = orDash(estate.buildingItem).let { item ->
                if (item == "-") null else item
            }
            DetailRowView(
                requireActivity(),
                context?.getString(R.string.estate_building_item),
                value, DetailRowView.Border.BOTTOM
            ).addTo(it)
        }
        // Dwelling units and occupied area get a value only for unit-type listings. Otherwise, or
        // when the value is a dash, null is passed to DetailRowView.
        rootView!!.findViewById<LinearLayout>(R.id.details_dwelling_units).also {
            val value: String? = orDash(estate.dwellingUnits).let { units ->
                if (estate.isUnitType) units else null
            }
            DetailRowView(
                requireActivity(),
                context?.getString(R.string.estate_dwelling_units),
                if (value == "-") null else value,
                DetailRowView.Border.BOTTOM
            ).addTo(it)
        }
        rootView!!.findViewById<LinearLayout>(R.id.details_occupied_area).also {
            val tmp = EstateTextFormatter.occupiedArea(estate, true)
            val value: String? = tmp.let { area ->
                if (estate.isUnitType) area else null
            }
            DetailRowView(
                requireActivity(), context?.getString(R.string.estate_occupied_area),
                if (value == "-") null else value, DetailRowView.Border.BOTTOM
            ).addTo(it)
        }
        rootView!!.findViewById<TextView>(R.id.details_estate_room_layout_value).also {
            // Code fields are looked up in CodeMaps maps. A code with no entry gives null, which
            // goes through orDash before display.
            it.text = orDash(CodeMaps.roomLayoutTypes()[estate.roomLayoutType])
        }
        rootView!!.findViewById<TextView>(R.id.details_estate_building_condition_value).also {
            it.text = orDash(CodeMaps.buildingConditions()[estate.buildingCondition])
        }
        rootView!!.findViewById<TextView>(R.id.details_estate_movableInto_value).also {
            val tmp = EstateTextFormatter.movableInto(estate.movableIntoDate, estate.movableIntoType)
            it.text = orDash(tmp)
        }
        // その他費用は設定されていれば表示
        val otherCost = EstateTextFormatter.otherCost(estate.otherCost)

        // The other-cost row and its border are hidden when formatting returns an empty string.
        if (StringUtils.length(otherCost) > 0) {
            rootView!!.findViewById<TextView>(R.id.details_estate_other_cost_value).also {
                it.text = orDash(otherCost)
            }
        } else {
            rootView!!.findViewById<LinearLayout>(R.id.details_estate_other_cost_area).visibility =
                View.GONE
            rootView!!.findViewById<ImageView>(R.id.details_estate_other_cost_border).visibility =
                View.GONE
        }
        //私道面積
        rootView!!.findViewById<TextView>(R.id.details_estate_way_area_value).also {
            it.text = orDash(estate.wayArea)
        }
        //借地権
        rootView!!.findViewById<TextView>(R.id.details_estate_site_rights_value).also {
            it.text = orDash(estate.siteRights)
        }
        rootView!!.findViewById<TextView>(R.id.details_estate_head_floor_value).also {
            it.text = estate.floorText
        }
        //私道負担
        rootView!!.findViewById<TextView>(R.id.details_estate_private_road_value).also {
            it.text = orDash(estate.privateRoad)
        }
        //接道
        rootView!!.findViewById<TextView>(R.id.details_estate_head_connected_road_value).also {
            it.text = EstateTextFormatter.valueOrHyphen(EstateTextFormatter.connectedRoad(estate))
        }
        //建物規模
        rootView!!.findViewById<TextView>(R.id.details_estate_building_capacity_value).also {
            it.text = orDash(estate.buildingCapacity)
        }
        //駐車場
        rootView!!.findViewById<TextView>(R.id.details_estate_house_parking_value).also {
            val tmp = EstateTextFormatter.parking(estate.parkingType, estate.parkingPrice)
            it.text = orDash(tmp)
        }
        // 工法
        rootView!!.findViewById<TextView>(R.id.details_estate_construction_method_value).also {
            it.text = orDash(estate.constructionMethod)
        }
        //施工会社
        rootView!!.findViewById<TextView>(R.id.details_estate_construct_company_value).also {
            val tmp = orDash(estate.constructCompany)
            // Optional rows such as the constructor, lease, reform history, housing history, quake
            // resistance and building inspection follow one rule. An empty result or a dash hides
            // the value, its area and its border; any other text is shown.
            if (!(tmp.isEmpty() || ("-" == tmp))) {
                it.text = orDash(estate.constructCompany)
            } else {
                rootView?.findViewById<View>(R.id.details_estate_construct_company_border)?.visibility =
                    View.GONE
                rootView?.findViewById<View>(R.id.details_estate_construct_company_area)?.visibility =
                    View.GONE
                it.visibility = View.GONE
            }
        }
        rootView!!.findViewById<TextView>(R.id.details_estate_lease_value).also {
            val tmp = EstateTextFormatter.lease(
                estate.leaseType,
                estate.leasePeriod,
                estate.leaseRent,
                estate.leaseDeposit,
                estate.leaseRemark
            )
            if (!(tmp.isEmpty() || ("-" == tmp))) {
                it.text = orDash(tmp)
            } else {
                rootView?.findViewById<View>(R.id.details_estate_lease_border)?.visibility =
                    View.GONE
                rootView?.findViewById<View>(R.id.details_estate_lease_area)?.visibility =
                    View.GONE
                it.visibility = View.GONE
            }
        }
        //リフォーム履歴
        rootView!!.findViewById<TextView>(R.id.details_estate_reform_history_value).also {
            val tmp = EstateTextFormatter.reformHistory(
                estate.reformDate,
                estate.reformPart,
                estate.reformRemark
            )
            if (!(tmp.isEmpty() || ("-" == tmp))) {
                it.text = orDash(tmp)
            } else {
                rootView?.findViewById<View>(R.id.details_estate_reform_history_border)?.visibility =
                    View.GONE
                rootView?.findViewById<View>(R.id.details_estate_reform_history_area)?.visibility =
                    View.GONE
                it.visibility = View.GONE
            }
        }
        //住宅履歴情報
        rootView!!.findViewById<TextView>(R.id.details_estate_housing_history_value).also {
            val tmp = orDash(CodeMaps.housingHistories()[estate.housingHistoryCode])
            if (!(tmp.isEmpty() || ("-" == tmp))) {
                it.text = orDash(CodeMaps.housingHistories()[estate.housingHistoryCode])
            } else {
                rootView?.findViewById<View>(R.id.details_estate_housing_history_border)?.visibility =
                    View.GONE
                rootView?.findViewById<View>(R.id.details_estate_housing_history_area)?.visibility =
                    View.GONE
                it.visibility = View.GONE
            }
        }
        //耐震基準
        rootView!!.findViewById<TextView>(R.id.details_estate_quakeproof_value).also {
            val tmp = EstateTextFormatter.quakeproof(
                estate.quakeproofType,
                estate.quakeproofRemark
            )
            // quakeproof and buildingTest may return null, so these checks use isNullOrEmpty and
            // set the text without orDash.
            if (!(tmp.isNullOrEmpty() || ("-" == tmp))) {
                it.text = tmp
            } else {
                rootView?.findViewById<View>(R.id.details_estate_quakeproof_border)?.visibility =
                    View.GONE
                rootView?.findViewById<View>(R.id.details_estate_quakeproof_area)?.visibility =
                    View.GONE
                it.visibility = View.GONE
            }
        }
        //建物検査
        rootView!!.findViewById<TextView>(R.id.details_estate_building_test_value).also {
            val tmp = EstateTextFormatter.buildingTest(
                estate.buildingTestType,
                estate.buildingTestDate,
                estate.buildingTestRemark
            )
            if (!(tmp.isNullOrEmpty() || ("-" == tmp))) {
                it.text = tmp
            } else {
                rootView?.findViewById<View>(R.id.details_estate_building_test_border)?.visibility =
                    View.GONE
                rootView?.findViewById<View>(R.id.details_estate_building_test_area)?.visibility =
                    View.GONE
                it.visibility = View.GONE
            }
        }
        //備考
        val parent = rootView?.findViewById<LinearLayout>(R.id.details_estate_remark_table)
        // Remarks are parsed into label and value pairs and the table is rebuilt from empty. Only
        // index 0 gets borders on both sides, which closes the table at the top. index still
        // advances when topActivity is missing.
        val remarks = EstateTextFormatter.parseRemarks(estate.remarks)
        parent?.removeAllViews()
        var index = 0
        for ((item, value) in remarks) {
            val a = topActivity
            if (a != null) {
                val position: DetailRowView.Border =
                    if (index == 0) DetailRowView.Border.BOTH else DetailRowView.Border.BOTTOM
                val view = DetailRowView(a, item, value, position).create()
                if (view != null && parent != null)
                    parent.addView(view)
            }
            index++
        }

        // The mid-page request, reserve and favourite buttons follow the header's pattern with
        // their own click labels. The request label is enlarged when the reserve button is hidden.
        val request = rootView!!.findViewById<LinearLayout>(R.id.details_request_article_summary).also {
            it.setOnClickListener {
                AnalyticsUtils.sendClick(topActivity, pageType, "brochure", "middle", "0", estate.kindCode)
                request()
            }
        }
        val reserve = rootView!!.findViewById<LinearLayout>(R.id.details_reserve_article_summary)
        DetailsViewHelper.setupReserveButton(reserve, estate.reserveInfo, "middle", spaceId, xit, topActivity!!)
        if (reserve.visibility == View.GONE) {
            request.findViewById<TextView>(R.id.details_request_button_text)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16f))
        }
        rootView!!.findViewById<LinearLayout>(R.id.details_favorite_button_article_summary).also {
            setupFavoriteButton(it)
            it.setOnClickListener {
                AnalyticsUtils.sendClick(topActivity, pageType, "favreg", "fd", "0", spaceId)
                if (!favorite) addFavorite(null) else removeFavorite()
            }
        }
    }

    /**
     * お問い合わせ関連
     */
    private fun setupCompanyArea() {
        // Rebuilds the company section from empty. Aggregated listings get the company pager with
        // no padding and no report link. Other listings get 20dp padding, one card per company and
        // an HTML report link with clickable links.
        val activity = topActivity ?: return
        val layout = rootView!!.findViewById<LinearLayout>(R.id.details_estate_company)
        layout.removeAllViews()
        layout.visibility = View.VISIBLE

        val vioReport = rootView!!.findViewById<TextView>(R.id.details_vio_report_form)
        if (StringUtils.isEqual(estate.aggregationFlag, "2")) {
            layout.setPadding(0, 0, 0, 0)
            setupNayoseCompanies(layout)
            vioReport.visibility = View.GONE
        } else {
            val padding = dpToPxInt(20)
            layout.setPadding(padding, padding, padding, padding)
            setupCompanies(layout)
            vioReport.setLinkTextColor(
                ContextCompat.getColor(activity, R.color.link_color)
            )
            vioReport.movementMethod = LinkMovementMethod.getInstance()
            vioReport.text = HtmlCompat.fromHtml(buildReportHtml(xit, false), 63)
            vioReport.visibility = View.VISIBLE
        }
        rootView!!.findViewById<TextView>(R.id.details_caution_text).text = Messages.cautionText()
    }

    // 名寄せ物件の会社をページャで表示する
    private fun setupNayoseCompanies(container: LinearLayout) {
        // Shows the companies of an aggregated listing in a ViewPager. The adapter reports the
        // selected company back through setEstate. The title adds the count, for example "(3社)"
        // for three companies. With no companies the container is hidden.
        val activity = topActivity ?: return
        if (estate.companies.size > 0) {
            val layoutInflater: LayoutInflater = activity.layoutInflater
            val view = layoutInflater.inflate(R.layout.estate_details_nayose_company_pager, null)
            rootView!!.findViewById<TextView>(R.id.details_estate_company_title).also {
                it.text = (Messages.companyTitle() + "(" + estate.companies.size + "社)")
            }
            val pager = view.findViewById<ViewPager>(R.id.details_estate_company_view)
            val estateCompanyListener =
                object : CompanyPagerAdapter.CompanyListener {
                    override fun onCompanySelected(company: Company) {
                        setEstate(company)
                    }
                }

            val adaptor = CompanyPagerAdapter(
                activity,
                estate.companies,
                estate.kindCode,
                intentManager!!,
                estate.estateName,
                this,
                estateCompanyListener
            )
            pager.adapter = adaptor
            // ページャの現在位置表示
            val countText = view.findViewById<TextView>(R.id.details_estate_company_count)
            // The count label maps a pager position to a company by modulo: position p is company
            // p % size + 1. With 3 companies, position 0 shows "1/3".
            countText.text =
                StringUtils.formatNumber(pager.currentItem % estate.companies.size + 1) + "/" +
                        StringUtils.formatNumber(estate.companies.size)

            // A pager at position 0 is moved to size*50. With 3 companies it starts at 150, which
            // maps to the first company by the same modulo.
            if (pager.currentItem == 0) {
                pager.currentItem = estate.companies.size * 50
            }

            // Arrows appear only when there is more than one company. The left arrow shows only
            // when the position is not 0. A left click stops at 0 and a right click adds one, and
            // both then call updateCompanyPage with the container and the company list.
            if (estate.companies.size > 1) {
                // 矢印表示設定
                val left = view.findViewById<ImageView>(R.id.details_estate_company_left_arrow)
                val right = view.findViewById<ImageView>(R.id.details_estate_company_right_arrow)
                left.setImageBitmap(
                    BitmapFactory.decodeResource(
                        activity.resources,
                        R.drawable.img_arrow_left_gray
                    )
                )
                // 表示位置が先頭の場合左矢印は表示しない
                if (pager.currentItem != 0) left.visibility = View.VISIBLE
                right.setImageBitmap(
                    BitmapFactory.decodeResource(
                        activity.resources,
                        R.drawable.img_arrow_right_gray
                    )
                )
                right.visibility = View.VISIBLE
                left.setOnClickListener {
                    // 左矢印
                    if (pager.currentItem > 0) {
                        pager.currentItem = pager.currentItem - 1
                    }
                    updateCompanyPage(container, pager, estate.companies)
                }
                right.setOnClickListener {
                    // 右矢印
                    pager.currentItem = pager.currentItem + 1
                    updateCompanyPage(container, pager, estate.companies)
                }
            }
            // Swipes call updateCompanyPage once the pager starts settling, as the arrow clicks
            // do.
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        updateCompanyPage(container, pager, estate.companies)
                    }
                }

                override fun onPageSelected(position: Int) {
                }
            })
            container.addView(view)
        } else {
            container.visibility = View.GONE
        }
    }

    // 会社ごとのお問い合わせ情報を表示する
    private fun setupCompanies(layout: LinearLayout) {
        // Adds one card per company. The shared section title gets the same text on every pass.
        // The dates come from the listing, not the company, so every card shows the same open,
        // update and next-update dates, and the next update shows 随時 when the date is missing.
        val activity = topActivity ?: return
        for (company in estate.companies) {
            val companyView = activity.layoutInflater.inflate(R.layout.estate_details_usedhouse_company, null)
            companyView.findViewById<View>(R.id.local_visit_icon).visibility =
                if (company.hasLocalVisit) View.VISIBLE else View.GONE

            rootView!!.findViewById<TextView>(R.id.details_estate_company_title).also {
                it.text = Messages.companyTitle()
            }

            companyView.findViewById<TextView>(R.id.estate_details_company_name).also {
                it.text = orDash(company.name)
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_price).also {
                it.text = orDash(company.priceText)
            }
            // CompanyPriceView binds the company's price breakdown using the listing's priceType.
            CompanyPriceView(companyView).bind(company.priceDetail, estate.priceType)
            companyView.findViewById<TextView>(R.id.estate_details_company_address).also {
                it.text = orDash(company.address)
            }
            companyView.findViewById<LinearLayout>(R.id.estate_details_company_address_map).also {
                it.setOnClickListener {
                    AppUtils.openCompanyMap(activity, company.address, company.name, spaceId)
                }
            }
            companyView.findViewById<TextView>(R.id.details_estate_company_address_full_remark).also {
                it.text = Messages.addressRemark()
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_access).also {
                // Access lines are joined with newlines. A null list goes through orDash instead.
                val accesses = company.accesses
                it.text = orDash(
                    if (accesses != null) TextUtils.join("\n", accesses) else null
                )
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_staff).also {
                it.text = orDash(company.staff)
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_inside_building_no).also {
                it.text = orDash(company.insideBuildingNo)
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_information_open).also {
                it.text = EstateTextFormatter.formatDate(estate.informationOpenDate, "-")
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_information_update).also {
                it.text = EstateTextFormatter.formatDate(estate.informationUpdateDate, "-")
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_next_update).also {
                it.text = EstateTextFormatter.formatDate(estate.nextUpdateDate, "随時")
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_type).also {
                it.text = orDash(company.companyType)
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_license).also {
                it.text = orDash(company.license)
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_realestate_organization).also {
                it.text = orDash(company.organization)
            }
            // 資料請求
            val requestView = companyView.findViewById<LinearLayout>(R.id.estate_details_company_request)
            // Each card's request button passes its own company, so openInquiry records it as
            // selectedCompany.
            requestView.setOnClickListener {
                AnalyticsUtils.sendClick(activity, pageType, "brochure", "bottom", "0", estate.kindCode)
                request(company)
            }

            val reserve = companyView.findViewById<LinearLayout>(R.id.details_company_reserve)
            DetailsViewHelper.setupReserveButton(reserve, estate.reserveInfo, "bottom", spaceId, xit, activity)
            // The card's reserve label is replaced with fixed text after setupReserveButton runs.
            // The request label is enlarged only when the reserve button is hidden.
            reserve.findViewById<TextView>(R.id.details_reserve_button_text)?.text = "見学予約する(無料)"
            if (reserve.visibility == View.GONE) {
                requestView.findViewById<TextView>(R.id.details_request_button_text)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16f))
            }

            val tel = companyView.findViewById<LinearLayout>(R.id.estate_details_company_request_tel)
            val telNum = companyView.findViewById<LinearLayout>(R.id.estate_details_tablet_telnum_area)
            // On tablets the call button is hidden and the number is shown as text when present.
            // On other devices the button dials the normalized number. With no number the button
            // is hidden. The caution text uses the normalized number in every case.
            val telValue = EstateTextFormatter.normalizeTel(company.tel)
            if (DeviceUtils.isTablet()) {
                tel.visibility = View.GONE
                if (!TextUtils.isEmpty(telValue)) {
                    telNum.visibility = View.VISIBLE
                    companyView.findViewById<TextView>(R.id.estate_details_tablet_telnum).also {
                        it.text = EstateTextFormatter.formatTel(company.tel)
                    }
                }
            } else if (telValue.isNotEmpty()) {
                // タブレット以外の表示
                tel.findViewById<TextView>(R.id.details_tel_button_text).also {
                    it.text = EstateTextFormatter.formatTel(company.tel)
                }
                tel.setOnClickListener {
                    AnalyticsUtils.sendClick(activity, pageType, "call", "top", "0", estate.kindCode)
                    DetailsViewHelper.callPhone(telValue, activity)
                }
                tel.visibility = View.VISIBLE
            } else {
                tel.visibility = View.GONE
            }

            companyView.findViewById<TextView>(R.id.estate_details_company_caution_business_hours).also {
                it.text = orDash(company.businessHours)
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_caution_regular_holiday).also {
                it.text = orDash(company.regularHoliday)
            }
            companyView.findViewById<TextView>(R.id.estate_details_company_caution_tel).also {
                it.text = EstateTextFormatter.telCaution(telValue)
            }

            // The IP phone line is shown only when ipTel is non-empty, prefixed with
            // Messages.ipTelPrefix.
            if (StringUtils.length(company.ipTel) > 0) {
                companyView.findViewById<TextView>(R.id.estate_details_company_caution_iptel)
                    .also {
                        it.text = Messages.ipTelPrefix() + company.ipTel
                        it.visibility = View.VISIBLE
                    }
            }
            // A spacer goes before every card except the first, so cards are separated with no gap
            // above the first.
            if (layout.childCount > 0) {
                layout.addView(DetailsViewHelper.createSpace(0, 20, activity))
            }

            layout.addView(companyView)
        }
    }

    private fun setupConditions() {
        // Shows the listing's feature and equipment conditions as a two-column grid.
        // buildConditionLabels returns a pair, and both of its lists are merged into the set of
        // labels to match.
        val activity = topActivity ?: return
        val res = activity.resources
        // 物件条件セット
        rootView!!.findViewById<LinearLayout>(R.id.details_estate_condition_layout).also {
            val lb = buildConditionLabels(
                estate, EstateKind.USED_HOUSE,
                { i: Int -> conditionLabel(searchCondition, i) }
            ) { s: String ->
                conditionCode(searchCondition, s)
            }
            val labels = lb.first + lb.second
            val layout = rootView!!.findViewById<LinearLayout>(R.id.details_estate_condition_value)
            layout.removeAllViews()

            // Display order comes from CodeMaps: feature conditions first, then equipment
            // conditions, each resolved to its string resource. A condition is drawn only if its
            // text is among the listing's labels, so labels with no CodeMaps entry are never
            // drawn.
            val conditions = (CodeMaps.featureConditions().entries + CodeMaps.equipmentConditions().entries)
                .map { entry -> res.getString(entry.value) }

            val drawConditions: MutableList<String> = ArrayList()
            for (condition in conditions) {
                if (labels.contains(condition)) {
                    drawConditions.add(condition)
                }
            }

            var parent: View? = null
            // Each even index inflates a new panel and fills its left cell, and each odd index
            // fills the right cell of the same panel. Example: three conditions give two panels,
            // the second with only its left cell set.
            for (i in drawConditions.indices) {
                val condition = drawConditions[i]
                val remain = i % 2
                if (remain == 0) {
                    parent = activity.layoutInflater.inflate(
                        R.layout.estate_details_condition_panel,
                        null
                    )
                    layout.addView(parent)
                }

                var leftRight: TextView? = null
                if (remain == 0) {
                    leftRight = parent?.findViewById<View>(R.id.details_estate_condition_left) as? TextView
                } else if (remain == 1) {
                    leftRight = parent?.findViewById<View>(R.id.details_estate_condition_right) as? TextView
                }

                leftRight?.visibility = View.VISIBLE
                leftRight?.text = condition
                leftRight?.setBackgroundResource(R.drawable.background_detail_condition_panel_on)
            }
            // With no conditions the value layout is hidden, and through the last line of this
            // block so is the whole condition section.
            if (layout.childCount == 0) {
                layout.visibility = View.GONE
            }

            val request =
                rootView!!.findViewById<LinearLayout>(R.id.details_request_article_condition).also { view ->
                    view.setOnClickListener {
                        AnalyticsUtils.sendClick(activity, pageType, "brochure", "um", "0", estate.kindCode)
                        request()
                    }
                }
            val reserve =
                rootView!!.findViewById<LinearLayout>(R.id.details_reserve_article_condition)
            DetailsViewHelper.setupReserveButton(reserve, estate.reserveInfo, "condition", spaceId, xit, activity)
            if (reserve.visibility == View.GONE) {
                request.findViewById<TextView>(
                    R.id.details_request_button_text
                ).setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16f))
            }
            it.visibility = if (layout.visibility == View.GONE) View.GONE else View.VISIBLE
        }
    }

    private fun openInquiry(
        company: Company?,
        params: HashMap<String, Set<String>>,
        url: String,
        fromSimilar: Boolean
    ) {
        // Records the company for restoreInquiryCompany and stamps inquiryStartDate, which that
        // method reads on resume. For inquiries from the similar section, AppConfig.inquiryQuery
        // is joined to the URL with '&'.
        val activity = topActivity ?: return
        if (company != null) {
            selectedCompany = company
        }
        intentManager?.inquiryStartDate = Date()
        val inquiryUrl = if (fromSimilar) url + "&" + AppConfig.inquiryQuery() else url
        FragmentNavigator.replaceFragment(activity, InquiryFragment.newInstance(params, inquiryUrl), null, true)
    }

    /**
     * InquiryUrlBuilder receives the params map along with the estate, and the same map then goes
     * to InquiryFragment. By default there is no company and fromSimilar is false. Returns without
     * opening anything when there is no context.
     */
    private fun request(company: Company? = null, fromSimilar: Boolean = false) {
        val ctx = context ?: return
        val params = HashMap<String, Set<String>>()
        openInquiry(company, params, InquiryUrlBuilder.build(estate, params, ctx), fromSimilar)
    }

    override fun sendTracking() {
        // Sends the page view with the pageType and trackingParam from setupLayout and the values
        // currently held in trackingData.
        AnalyticsUtils.sendPageView(
            topActivity,
            pageType, KindCode.USED_HOUSE.code, trackingParam,
            TrackingConverter.toMap(trackingData)
        )
    }

    /**
     * FooterMenu関連処理
     */

    // footerの表示設定・クリックイベント設定
    private fun setupFooter() {
        // リクエストFooter
        val requestFooter = rootView!!.findViewById<LinearLayout>(R.id.details_request_footer)
        // The request footer is always wired. The reserve, phone and favourite footers start
        // hidden. Aggregated listings show only the favourite footer. Others let
        // setupReserveButton decide the reserve footer, and only when it stays hidden is a phone
        // footer offered, on non-tablets only.
        requestFooter.setOnClickListener {
            AnalyticsUtils.sendClick(topActivity, pageType, "brochure", "followup", "0", estate.kindCode)
            request()
        }
        // 反響Footer
        val reserveFooter = rootView!!.findViewById<LinearLayout>(R.id.details_reserve_footer)
        reserveFooter.visibility = View.GONE
        // 電話Footer
        val telFooter = rootView!!.findViewById<LinearLayout>(R.id.details_tel_footer)
        telFooter.visibility = View.GONE
        // お気に入りFooter
        val favoriteFooter = rootView!!.findViewById<LinearLayout>(R.id.details_favorite_footer)
        favoriteFooter.visibility = View.GONE

        if (StringUtils.isEqual(estate.aggregationFlag, "2")) {
            setupFavoriteButton(favoriteFooter)
            favoriteFooter.setOnClickListener {
                AnalyticsUtils.sendClick(topActivity, pageType, "favreg", "followup", "0", estate.kindCode)
                if (!favorite) addFavorite(null) else removeFavorite()
            }
            favoriteFooter.visibility = View.VISIBLE
        } else {
            DetailsViewHelper.setupReserveButton(reserveFooter, estate.reserveInfo, "followup", spaceId, xit, topActivity!!)

            if (reserveFooter.visibility == View.GONE) {
                // その場合は電話番号を設定する
                var tel: String? = null
                // The number comes from the first company. An empty list leaves tel null, and
                // StringUtils.length then gives the hidden branch.
                if (!CommonUtils.isEmpty(estate.companies) && (estate.companies.size > 0)) {
                    tel = EstateTextFormatter.normalizeTel(estate.companies[0].tel)
                }

                if (DeviceUtils.isTablet()) {
                    telFooter.visibility = View.GONE
                } else if (StringUtils.length(tel) > 0) {
                    // 電話番号があれば表示する
                    val finalTel: String? = tel
                    telFooter.setOnClickListener {
                        AnalyticsUtils.sendClick(topActivity, pageType, "call", "followup", "0", estate.kindCode)
                        DetailsViewHelper.callPhone(finalTel, topActivity!!)
                    }
                    telFooter.visibility = View.VISIBLE
                } else {
                    telFooter.visibility = View.GONE
                }
            }
        }
    }

    override fun onError(handle: ApiHandle, result: ApiManager.ApiResult?): Boolean {
        return false
    }

    override fun onComplete(handle: ApiHandle, result: ApiManager.ApiResult?) {
        if (!isAdded) return
        // A null result from the detail request shows the error screen, unless the fragment is
        // detached.
        if (result == null) {
            showError()
        }
    }

    override fun updateFloatingViews() {
        // Shows a floating copy of a list title while that list is scrolled through. For the
        // similar list, its top must be above scrollY and its bottom minus 180dp below it.
        // Example: the list spans 2000 to 2800 px and 180dp is 540 px, so the copy shows for
        // scrollY between 2000 and 2260. The history list uses 100dp.
        super.updateFloatingViews()
        val match = rootView?.findViewById<LinearLayout>(R.id.details_estate_match)
        val matchFloat = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_float)
        val matchBottom =
            if (match != null && match.visibility == View.VISIBLE) match.bottom - dpToPxInt(180) else 0
        val history = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history)
        val historyFloat = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history_float)
        val historyBottom =
            if (history != null && history.visibility == View.VISIBLE) history.bottom - dpToPxInt(100) else 0
        matchFloat?.visibility = View.GONE
        historyFloat?.visibility = View.GONE
        // スクロール位置に合わせて一覧のタイトルを浮かせて表示する
        if (match != null && match.visibility == View.VISIBLE
            && match.top < (scrollView?.scrollY ?: 0)
            && matchBottom > (scrollView?.scrollY ?: 0)
        ) {
            matchFloat?.visibility = View.VISIBLE
        } else if (history != null && history.visibility == View.VISIBLE
            && history.top < (scrollView?.scrollY ?: 0)
            && historyBottom > (scrollView?.scrollY ?: 0)
        ) {
            historyFloat?.visibility = View.VISIBLE
        }
        // Unless the footer is fixed, a missing or non-visible footer ends the method here.
        if (!BaseDetailsFragment.isFooterFixed()) {
            val footer = footerView
            if (footer == null || footer.visibility != View.VISIBLE) {
                return
            }
        }
        // showFooter gets true when no floating title is visible and the scroll offset is past
        // headerPosition from setupHeader. In every other case it gets false.
        if (matchFloat?.visibility != View.VISIBLE && historyFloat?.visibility != View.VISIBLE) {
            if (headerPosition < (scrollView?.scrollY ?: 0)) {
                DetailsViewHelper.showFooter(footerView, true, 0L)
                return
            }
        }
        DetailsViewHelper.showFooter(footerView, false, 0L)
    }

    open fun refreshFavoriteState() {
        // Reads the favourite state from the database by bid and hands both listeners to
        // setFavoriteMenu, which chooses between them, then updates the menu. A missing store
        // counts as not registered.
        val registered = dbManager?.favorites?.contains(bid) ?: false
        setFavoriteMenu(registered, removeFavoriteListener, addFavoriteListener)
        updateMenu()
    }

    protected fun openMapPreview() {
        // Opens MapPreviewFragment with the estate's current coordinates, including geocoded ones,
        // and its showPin choice. It is added to the back stack and does nothing while
        // FragmentNavigator is busy.
        val activity = topActivity ?: return
        if (FragmentNavigator.isBusy()) {
            return
        }
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = MapPreviewFragment.newInstance()
        fragment.setup(
            estate,
            estate.latitude,
            estate.longitude,
            estate.estateName,
            estate.kindCode,
            estate.showPin,
            PageType.MAP_PREVIEW,
            true
        )
        val transaction = fragmentTransaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        activity.getPendingFragmentManager().commitTransaction(transaction)
    }

    fun refreshStaticMap() {
        // Reloads the static map unless the view is GONE. setupMap hides it when the coordinates
        // are invalid.
        if (!isAdded) return
        val staticMap = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_static_map)
        if (staticMap?.visibility != View.GONE) {
            val uri = Uri.parse(StaticMapApi.buildUrl(estate.latitude, estate.longitude, topActivity!!))
            staticMap?.setImageURI(uri, topActivity)
        }
    }

    private fun restoreInquiryCompany() {
        // Runs on every resume. If no company is selected and the listing has none, it returns and
        // the stored dates are kept. Otherwise the dates and selectedCompany are cleared before
        // the check, so one inquiry can lead to at most one dialog.
        if (intentManager == null) return
        val startDate = intentManager!!.inquiryStartDate
        val endDate = intentManager!!.inquiryEndDate

        // 選択中の会社がなければ先頭の会社を使う
        var company = selectedCompany
        if (company == null) {
            company = if (estate.companies.isNotEmpty()) estate.companies[0] else null
        }
        if (company == null) {
            return
        }

        intentManager!!.inquiryStartDate = null
        intentManager!!.inquiryEndDate = null
        selectedCompany = null
        // The call dialog shows when shouldShowCallDialog allows it, or when the inquiry period
        // falls within the company's reception hours and regular holiday rules.
        if (BaseDetailsFragment.shouldShowCallDialog(topActivity, startDate != null && endDate != null) ||
            isWithinReception(
                startDate,
                endDate, company.receptionStart, company.receptionEnd, company.regularHoliday
            )
        ) {
            showCallDialog(
                pageType!!, EstateKind.USED_HOUSE,
                company.name,
                company.tel, company.ipTel, false
            )
        }
    }

    private fun addFavorite(view: View?) {
        // When the favourite store is full, only a dialog is shown. Otherwise a favourite-history
        // entry is added if there is none for xit and spaceId, and a record keyed by xit is saved
        // with bid, kind, name, open status and the current time. Every registered button then
        // turns on with an animation.
        val activity = topActivity ?: return
        val resources = activity.resources
        val favorites = dbManager?.favorites ?: return
        if (favorites.isLimitReached()) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("お気に入り登録")
            builder.setMessage(Messages.favoriteLimitMessage())
            builder.setPositiveButton("閉じる") { _, _ -> }
            registerDialog(builder.show())
            return
        }
        if (dbManager?.favoriteHistories?.contains(xit, spaceId) == false) {
            FavoriteUtils.addHistory(activity, xit, spaceId, true)
        }
        val record = FavoriteRecord()
        record.xid = xit
        record.bid = bid
        record.kind = spaceId
        record.name = title
        record.closeStatus = CloseStatus.NOT_CLOSED.value
        record.registeredAt = DateUtils.now()
        // The aggregation field is ON only for aggregationFlag "2".
        if (estate.aggregationFlag == "2") {
            record.aggregation = AggregationFlag.ON.value
        } else {
            record.aggregation = AggregationFlag.OFF.value
        }
        // The device fields depend on the running app variant. The primary app stores two URLs
        // built from xit, the sub and partner apps store device info and the advertising id, and
        // any other variant leaves them unset.
        if (BaseDetailsFragment.isPrimaryApp()) {
            record.deviceInfo = FavoriteUtils.buildUrl(activity, xit, true)
            record.deviceId = FavoriteUtils.buildUrl(activity, xit, false)
        } else if (BaseDetailsFragment.isSubApp() || BaseDetailsFragment.isPartnerApp()) {
            record.deviceInfo = AppUtils.deviceInfo(activity)
            record.deviceId = CommonUtils.getAdvertisingId(activity).toString()
        }
        FavoriteUtils.add(activity, record)
        favorite = true
        favoriteButtons?.forEach {
            DetailsViewHelper.animateFavoriteOn(activity, resources, it)
        }
        // A tapped ImageButton gets the on drawable, a bounce scale from 1.5 to 1.0 around its
        // centre over 800 ms, and loses its click listener. Other views get no animation here.
        if (view != null) {
            val drawable = AppUtils.getDrawable(activity, R.color.fav_on)
            if (view is ImageButton) {
                view.setImageDrawable(drawable)
                val animation = ScaleAnimation(
                    1.5f, 1.0f, 1.5f, 1.0f,
                    (view.width / 2).toFloat(), (view.height / 2).toFloat()
                )
                animation.duration = 800L
                animation.fillAfter = true
                animation.interpolator = BounceInterpolator()
                view.startAnimation(animation)
                view.setOnClickListener(null)
            }
        }
        // After saving, the menu switches to the remove listener.
        updateFavoriteMenu(favorite, removeFavoriteListener)
    }

    private fun removeFavorite() {
        // Removes the favourite by xit, turns every registered button off and switches the menu
        // back to the add listener. Removal has no limit check and adds no history entry.
        val activity = topActivity ?: return
        val resources = activity.resources
        FavoriteUtils.remove(activity, xit)
        favorite = false
        favoriteButtons?.forEach {
            DetailsViewHelper.setFavoriteOff(activity, resources, it)
        }
        updateFavoriteMenu(favorite, addListener = addFavoriteListener)
    }

    private fun setupFavoriteButton(favoriteMenu: LinearLayout) {
        // Registers the button and sets its look from the store entry for xit: on when the entry
        // has a non-empty createdAt, otherwise off. It also overwrites the shared favorite flag.
        // Nothing happens when the fragment is detached or the list is null.
        if (favoriteButtons != null && isAdded) {
            favoriteButtons!!.add(favoriteMenu)
            val info = dbManager?.favorites?.find(xit)
            if (info != null) {
                val createdAt: CharSequence = info.createdAt!!
                if (createdAt.isNotEmpty()) {
                    DetailsViewHelper.setFavoriteOn(topActivity, resources, favoriteMenu)
                    favorite = true
                    return
                }
            }
            DetailsViewHelper.setFavoriteOff(topActivity, resources, favoriteMenu)
            favorite = false
        }
    }

    companion object {
        private val TAG5: String = EstateDetailsUsedHouseFragment::class.java.simpleName

        /**
         * Creates the fragment with no identifiers. setDetailParams must be called before it is
         * shown, or no detail is requested.
         */
        fun newInstance(): EstateDetailsUsedHouseFragment {
            return EstateDetailsUsedHouseFragment()
        }
    }
}
