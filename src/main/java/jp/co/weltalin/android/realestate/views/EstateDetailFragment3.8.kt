package jp.co.weltalin.android.realestate.views

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.search3.EstateCriteriaLabels
import app.search3.EstateDetailsApiService
import app.search3.StaticMapUrl
import com.facebook.drawee.view.SimpleDraweeView
import app.search4.AppConfig
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchField
import constants.ValuationTarget
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiManager.IntIntResult
import jp.co.weltalin.android.realestate.managers.ApiRequest
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.viewlog.ViewLogLinkBuilder
import app.listing2.ApplicationForm
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.listing2.PropertySummary
import app.listing2.SearchResultItem
import app.customlog.ViewLogParamList
import utils.AnalyticsTracker
import app.util2.ApiParamBuilder
import utils.EstateKeyBuilder
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import utils.TextUtil
import widgets.DetailRowFactory
import java.util.Date

/**
 * Detail screen for a used-apartment listing. Most members are populated only after onEstateLoaded
 * has stored a listing, and `estate` is unset until then.
 */
open class EstateDetailFragment3
constructor(
    private val openKuchikomi: Boolean = false
) : BaseFragment(),
    EstateDetailListener,
    EstateDetailCallback,
    BaseFragment.BaseFragmentListener {

    private var estateId: String? = null
    private var bid3: String? = null
    private var articleId: String? = null
    private var estateId2: String? = null
    private var detailData: ApplicationForm? = null
    private var addressView: View? = null
    private var nayoseKey: String? = null

    private lateinit var estate: PropertyListing
    private val favoriteItem = ViewLogParamList()

    private fun onMatchItemClick(activity: TopActivity, item5: List<PropertyDetail>, index: Int, view: View)
    {
        // When tryLock returns true, nothing happens: no transaction is scheduled and no log is
        // sent.
        if (FragmentNavigator.tryLock()) {
            return
        }

        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()

        // Only the element at index 1 is read, so item5 needs at least two entries.
        val price = item5[1].price
        val subtitle = item5[1].subtitle
        val title = item5[1].title
        val rent = item5[1].rent
        val newFragment = BaseFragment.newInstance(
            price,
            subtitle,
            title,
            rent
        )

        transaction.replace(R.id.container, newFragment)
        transaction.addToBackStack(null)
        activity.pendingFragmentManager.schedule(transaction)

        AnalyticsTracker.sendScreenLog(
            context,
            PageScreen.ESTATE_DETAIL,
            "d_sim",
            "img",
            (index * 2 + 2).toString(),
            title
        )
    }

    private fun addMatchItems(ll: LinearLayout?, offset: Int) {
        var i = offset
        // Visits keys offset to offset + pageItemCount - 1. Missing keys are skipped, and the loop
        // stops after the last key present in itemsByKind.
        while (i < offset + pageItemCount) {
            val item5 = itemsByKind[i]
            if (item5 != null) {
                val finalView = createRecentEstateItem(item5, i)
                if (finalView != null) {
                    ll?.addView(finalView)

                    // Only the first row of this page reports its position. The listener removes
                    // itself, so it fires once, after the row has been laid out and its top is
                    // known.
                    if (i == offset) {
                        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                finalView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                if (ll == null) {
                                    return
                                }

                                displayMode = finalView.top + ll.top
                                layoutPending = false
                            }
                        }
                        finalView.viewTreeObserver.addOnGlobalLayoutListener(listener)
                    }
                }

                // 次のデータがなければ終了
                if (i + 1 >= itemsByKind.size) {
                    return
                }
            }

            i++
        }
    }

    // 条件付きと通常の見出し生成
    private fun createMatchTitleView(
        labels: EstateCriteriaLabels?,
        title: String?,
        condition: Boolean
    ): View? {
        val activity = topActivity ?: return null

        val inflater = activity.layoutInflater
        val view5 = inflater.inflate(R.layout.estate_details_item_match_title, null)

        val titleView5 = view5.findViewById<TextView>(R.id.details_estate_match_title)
        titleView5?.text = title

        val titleView55 = view5.findViewById<TextView>(R.id.details_estate_match_title)
        titleView55?.setBackgroundColor(
            ContextCompat.getColor(
                activity,
                R.color.details_title_area_bg_color
            )
        )


        // The kind badge and criteria appear only when condition is true and labels exist.
        // Otherwise the kind, condition and border views are all hidden.
        if (condition && labels != null) {
            // 種別名と背景
            val kindView5 = view5.findViewById<TextView>(R.id.details_estate_match_kind_name)
            EstateTextFormatter.setBadge(activity, kindView5, estate.typeCode)

            // 検索条件
            val conditionView5 = view5.findViewById<TextView>(R.id.details_estate_match_condition)
            conditionView5.text = labels.buildCriteriaLabels()
        } else {
            view5.findViewById<View>(R.id.details_estate_match_kind).visibility = View.GONE
            view5.findViewById<TextView>(R.id.details_estate_match_condition).visibility =
                View.GONE

            // 線
            view5.findViewById<View>(R.id.details_estate_match_border).visibility = View.GONE
        }

        return view5
    }

    // 周辺新築の見出し
    private fun createNearbyTitleView(): View? {
        val activity = topActivity ?: return null

        val inflater = activity.layoutInflater
        val view5 = inflater.inflate(R.layout.estate_details_item_match_title, null)

        val titleView5 = view5?.findViewById<TextView>(R.id.details_estate_match_title)
        titleView5?.text = "近くにある新着の新築マンション"

        val titleView55 = view5?.findViewById<TextView>(R.id.details_estate_match_title)
        titleView55?.setBackgroundColor(
            ContextCompat.getColor(
                activity,
                R.color.details_title_area_bg_color
            )
        )

        // エリア
        val areaView5 = view5?.findViewById<View>(R.id.details_estate_match_geo) as TextView
        // An empty area name hides the view instead of showing a bare "の".
        if (TextUtil.length(estate.areaName) > 0) {
            areaView5.text = estate.areaName + "の"
            areaView5.visibility = View.VISIBLE
        } else {
            areaView5.visibility = View.GONE
        }

        // 種別名と背景
        val kindView5 = view5.findViewById<TextView>(R.id.details_estate_match_kind_name)
        EstateTextFormatter.setBadge(activity, kindView5, EstateCategory.NEW_APARTMENT.code)
        val lp = kindView5.layoutParams as ViewGroup.MarginLayoutParams
        // Only the left margin is cleared. The top, right and bottom margins are kept.
        lp.setMargins(0, lp.topMargin, lp.rightMargin, lp.bottomMargin)

        // 検索条件
        val conditionView5 =
            view5.findViewById<View>(R.id.details_estate_match_condition)
        conditionView5?.visibility = View.GONE

        return view5
    }

    private fun bindMadoriText( priceView: TextView, item5: PropertyDetail) {
        // 末尾2桁が一致する間取りを優先し、なければ先頭を使う
        var madoriCode = if (TextUtil.length(item5.price) > 2) {
            item5.price.substring(item5.price.length - 2)
        } else {
            "01"
        }

        val summary = item5.floorPlans.find {
            TextUtil.isSame(
                it.code,
                madoriCode
            )
        } ?: item5.floorPlans.firstOrNull()

        // With no floor plans at all, priceView keeps its current text.
        if (summary == null) {
            return
        }

        val price5Str = textOrDefault(summary.priceText, "未定")
        priceView.text = price5Str
    }

    private fun addMatchSection(data: MutableList<SearchResultItem>?, category: ValuationTarget) {
        if (!isAdded || data == null) {
            return
        }

        // 表示中の物件と同じものはリストから除外する。
        // 見つからず上限+1件あれば、上限位置の1件を除外する。
        val data2: SearchResultItem? = data.firstOrNull {
            if (TextUtil.isSame(estate.groupType, "2")) {
                TextUtil.isSame(it.bid, bid3)
            } else {
                TextUtil.isSame(it.nayoseKey, nayoseKey)
            }
        }

        if (data2 != null) {
            data.remove(data2)
        } else {
            // With no match, a list of resultLimit + 1 items is trimmed to resultLimit. For
            // example, with a limit of 10, eleven items lose index 10. Any other size is left as
            // it is.
            if (data.size == AppConfig.resultLimit + 1) {
                data.removeAt(AppConfig.resultLimit)
            }
        }

        // 空の場合、処理を中断
        if (data.size == 0) {
            return
        }

        var itemsByKind: HashMap<Int, MutableList<SearchResultItem>> = HashMap()
        var estatesHistoryItemsByKind: HashMap<Int, MutableList<SearchResultItem>> = HashMap()
        var nearbyItemsByKind: HashMap<Int, MutableList<SearchResultItem>> = HashMap()

        var currentIndex = 0

        // 2件ずつまとめる
        while (currentIndex < data.size) {
            val item5 = mutableListOf<SearchResultItem>()
            item5.add((data[currentIndex]))

            currentIndex++

            if (currentIndex < data.size) {
                item5.add((data[currentIndex]))
            } else {
                when (category) {
                    ValuationTarget.DETAILS_BUYBUY -> itemsByKind[itemsByKind.size] = item5
                    ValuationTarget.USED_APART_NAYOSE -> nearbyItemsByKind[nearbyItemsByKind.size] =
                        item5
                    ValuationTarget.DETAILS_BUYBUY_HISTORY -> estatesHistoryItemsByKind[estatesHistoryItemsByKind.size] =
                        item5
                    else -> {}
                }

                break
            }

            when (category) {
                ValuationTarget.DETAILS_BUYBUY -> itemsByKind[itemsByKind.size] = item5
                ValuationTarget.USED_APART_NAYOSE -> nearbyItemsByKind[nearbyItemsByKind.size] =
                    item5
                ValuationTarget.DETAILS_BUYBUY_HISTORY -> estatesHistoryItemsByKind[estatesHistoryItemsByKind.size] =
                    item5
                else -> {}
            }

            currentIndex++
        }

        when (category) {
            ValuationTarget.DETAILS_BUYBUY -> {
                val ll = rootView?.findViewById<LinearLayout>(R.id.details_estate_match)
                addGroupedViews(ll, itemsByKind)
                ll?.visibility = View.VISIBLE
            }
            ValuationTarget.USED_APART_NAYOSE -> {
                val ll = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_structure)
                addGroupedViews(ll, nearbyItemsByKind)
                ll?.visibility = View.VISIBLE
            }
            ValuationTarget.DETAILS_BUYBUY_HISTORY -> {
                val ll = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history)
                addGroupedViews(ll, estatesHistoryItemsByKind)
                ll?.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    // 条件を指定して一覧画面へ遷移
    private fun showListWithCondition(
        detail2: ApplicationForm?,
        current: HashMap<String, Set<String>>,
        api: String,
        inquiry: Boolean
    ) {
        val activity = topActivity ?: return
        // 指定があれば保持する
        detail2?.let {
            detailData = it
        }

        intentManager?.startDate = Date()

        var newApi = api
        // Inquiry mode appends the extra parameter with "&", so api is expected to already carry a
        // query string.
        if (inquiry) {
            newApi += "&" + AppConfig.inquiryParam
        }

        FragmentNavigator.replaceFragment(
            activity,
            LayoutType.create(
                current,
                newApi
            ),
            null,
            true
        )
    }

    override fun setEstateIds(xid: String, bid: String, kind: String, estateIdImg: String?) {
        estateId = xid
        bid3 = bid
        articleId = kind
        // A null image id is stored as an empty string. Earlier extra parameters are cleared, so
        // they don't carry over to the new listing.
        estateId2 = estateIdImg ?: ""

        extraParams?.clear()
        BaseFragment.bookmarkToDetail = false
    }

    override fun onResume() {
        val activity = topActivity ?: return

        intentManager?.setOriginUrl(bid3)
        pageId = articleId

        SearchViewHelper.showReviewDialogIfNeeded(
            activity,
            appContext,
            PageScreen.ESTATE_DETAIL,
            articleId
        ) { p ->
            favoriteItem.addAll(p)
        }

        // super.onResume runs after the review dialog check and before the favorite icon and map
        // refresh.
        super.onResume()

        if (page != null) {
            updateStaticMap()
        }

        showUsedApartmentNotice()

        // 静的地図
        val mapUri = Uri.parse(
            StaticMapUrl.buildUrl(
                estate.latitude,
                estate.longitude,
                activity
            )
        )

        val staticMap = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_static_map)

        staticMap?.setImageURI(mapUri, activity)
    }

    // Ignores callbacks after the fragment is detached and ignores a null listing, leaving earlier
    // state untouched.
    override fun onEstateLoaded(handle: EstateDetailsApiService, listing: PropertyListing?) {
        if (!isAdded) {
            return
        }

        if (listing == null) {
            return
        }

        estate = listing
        // Replaces, rather than merges, the params cleared in setEstateIds.
        extraParams = ApiParamBuilder.putCityCodes(bid3, listing)

        bindEstateDetails2()
    }

    override fun navigateToPage() {
        AnalyticsTracker.sendUltViewLog(
            topActivity,
            page,
            EstateCategory.USED_APARTMENT.code,
            tracker,
            ViewLogLinkBuilder.build(favoriteItem)
        )
    }

    open fun updateStaticMap() {
        // Without a data manager or signed-in account, the favorite icon and footer are left as
        // they are.
        val manager = dataManager ?: return
        val account = manager.account ?: return

        // お気に入りの状態に合ったアイコン表示&リスナー設定
        setUpFavoriteIcon(account.findFavorite(bid3), removeFavoriteListener, addFavoriteListener)

        setupFavoriteFooter()
    }

    override fun onFavoriteResult2(handle: ApiRequest, result: IntIntResult?) {
        if (!isAdded) {
            return
        }

        // Only a null result produces a visible reaction. Any non-null result is ignored here.
        if (result == null) {
            showEndedDialog()
        }
    }

    protected fun openMapPreview() {
        val activity = topActivity ?: return

        if (FragmentNavigator.tryLock()) {
            return
        }

        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()

        val mapFragment = FragmentRouter.newInstance()
        mapFragment.setUpMap(
            estate,
            estate.latitude,
            estate.longitude,
            estate.estateCode,
            estate.typeCode,
            estate.mapMode,
            PageScreen.MAP_PREVIEW,
            true
        )
        transaction.replace(R.id.container, mapFragment)
        transaction.addToBackStack(null)
        activity.pendingFragmentManager.schedule(transaction)
    }

    protected fun bindEstateDetails2() {
        addFragmentTracker(PropertySummary())

        tracker?.setFeatured(estate.featured)
        // 名寄せ物件とそれ以外でページ種別と計測用コードを分ける
        if (TextUtil.isSame(estate.groupType, "2")) {
            page = PageScreen.ESTATE_DETAIL_NAYOSE

            estate.relatedEstates.forEach {
                tracker?.itemCodes?.add(it.id)
            }
            // first() throws when relatedEstates is empty, so grouped listings must carry at least
            // one related estate.
            tracker?.setItemCode(
                EstateKeyBuilder.build(
                    EstateCategory.USED_APARTMENT.code,
                    estate.relatedEstates.first().id
                )
            )
        } else {
            page = PageScreen.ESTATE_DETAIL
            tracker?.setItemCode(estate.itemCode)
        }

        tracker?.setEstateNo(estate.estateNo)

        // These overwrite the ids set in setEstateIds. nayoseKey is what addMatchSection later
        // uses to exclude this listing.
        estateId2 = estate.estateCode
        nayoseKey = estate.nayoseKey

        val address = estate.address
        val field = EstateTextFormatter.formatAddress(address)

        // 所在地
        val activity = topActivity!!

        addressView = DetailRowFactory.createRow(
            activity,
            resources.getString(R.string.estate_details_address_full),
            field,
            SearchField.ADDRESS
        )

        // Order matters: the item code, favorite icon and ids are set before the header and
        // sections are bound.
        refreshHeader()

        tracker?.setBaseItemCode(this.estate.itemCode)

        updateStaticMap()

        applyEstateIds(estateId, bid3, articleId, estateId2)

        bindEstateHeader(articleId, estate)

        bindEstateType(estate, EstateType.USED_APARTMENT)

        setMapOverlay(estate) {
            updateItemState(null, true)
        }

        bindOverviewSection()

        setOnDetailsClick(estate, null, {
            updateItemState()
        }, {
            AnalyticsTracker.sendScreenLog(
                topActivity,
                page,
                "select",
                "favorite",
                "0",
                source
            )
            // お気に入り状態に応じて処理を分ける
            if (!isFavoriteState()) {
                handleItemClick(null)
            } else {
                refreshLayout()
            }
        })
        bindEstateSummary(estate)
        bindPriceSection()
        bindEstateImages(estate)
        bindLayoutSection()
        bindEquipmentSection()
        bindAccessSection()
        bindBuildingSection()
        bindEstateFeatures(estate)
        bindEstateFacilities(estate)
        bindEstateSurroundings(estate)
        bindEstateNotes(estate)
        bindCompanySection()
        bindRelatedLinks(bid3, articleId)
        bindInquirySection()

        (rootView?.findViewById<View>(R.id.details_used_apart) as RelativeLayout).visibility = View.VISIBLE

        // Posted so the scroll position is restored after the newly bound sections have been laid
        // out.
        detailsScrollView?.post {
            restoreScrollPosition()
        }

        bindSupportBanner()
        bindRenovationBanner()
        bindDownPaymentBanner()
        bindLoanBanner()
        bindCouponBanner()
    }

    companion object {
        fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3 {
            return EstateDetailFragment3(needOpenKuchikomi)
        }
    }
}
