/*
 * Shows the detail screen of one used apartment. setEstateIds must store the ids before the view
 * is created. With a non-empty bid, onCreateView sends the detail request, and onEstateLoaded
 * stores the listing in estate. bindEstateDetails2 then binds the header cells, overview,
 * condition panels, map, company section and footers, and starts four recommendation loads whose
 * callbacks fill hidden sections and reveal them. While the page scrolls, updateHeaderVisibility
 * shows at most one floating section header, slides the jump buttons and pages more new-apartment
 * rows into view. The favorite flag is mirrored on every button registered through
 * updateFavoriteButton, and addToFavorites and removeFromFavorites change it.
 */
package jp.co.weltalin.android.realestate.views

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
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
import app.camera.MarkerHelper
import app.customlog.ViewLogParamList
import app.endpoints.ClosingStatus
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.EstateVisitType
import app.endpoints.ListingCategory
import app.endpoints.PageScreen
import app.endpoints.SearchField
import app.endpoints.ToggleState
import app.estate.ui.CompanyPagerAdapter
import app.estate.ui2.CompanyCommentBinder
import app.estate.ui2.InfoRowBuilder
import app.listing.AddressListener
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing.EstateMatchListener
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.ApplicationForm
import app.listing2.Catalog
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.listing2.PropertySummary
import app.listing2.SearchResultItem
import app.search.Favorite
import app.search3.EstateCriteriaLabels
import app.search3.EstateDetailsApiService
import app.search3.GeoCoderAddressApiService
import app.search3.KuchikomiApiCombineService
import app.search3.NewApartDetailsService
import app.search3.StaticMapUrl
import app.search4.AppConfig
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.search4.SearchConditions
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.EstateShare
import app.util2.DateUtils
import app.util2.DeviceEnvironment
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.viewlog.ViewLogLinkBuilder
import com.facebook.drawee.view.SimpleDraweeView
import app.extensions.toPixels
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import inquiry.ReviewSection
import app.estate.ui.PropertyItem
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.utils.accessibility.CustomImageView
import kotlin.concurrent.thread
import app.listing2.splitConditionKeys
import app.util2.ApiParamBuilder

/**
 * 物件情報表示: the detail screen of a used apartment. Most members are filled only after
 * onEstateLoaded has stored a listing.
 */
open class EstateDetailFragment3 @JvmOverloads constructor(
    needOpenKuchikomi: Boolean = false
) : EstateDetailFragment4(), EstateDetailListener, EstateDetailCallback, BaseFragment.BaseFragmentListener {

    // 表示モード
    private var displayMode: Int = 0

    // お気に入りステータス
    private var favorite: Boolean = false

    // ローダー
    private var loader: KuchikomiApiCombineService? = null

    // データ
    private var detailData: ApplicationForm? = null

    // 口コミフラグ
    private val openKuchikomi: Boolean = needOpenKuchikomi

    // その他
    private var referrerId = ""
    /**
     * Key of the listing. It is sent with the detail request, checked against projectStore for the
     * favorite state, copied to intentManager.originUrl, and compared with each recommendation's
     * buildingId when the listing's groupType is "2".
     */
    private var bid = ""
    /**
     * Holds the kind passed to setEstateIds. It becomes pageId, the value returned by source, the
     * kind stored with a favorite and the label in several analytics calls.
     */
    private var articleId = ""
    /**
     * Starts as the image id from setEstateIds and is used as the title before loading.
     * bindEstateDetails2 replaces it with estate.buildingId, and addToFavorites stores it as the
     * favorite's displayName.
     */
    private var estateId2 = ""
    /**
     * Filled from estate.aggregationId in bindEstateDetails2. addMatchSection uses it to drop the
     * current listing from a recommendation list when groupType is not "2".
     */
    private var nayoseKey = ""

    // お気に入りボタングループ
    private var favoriteButtons: MutableList<LinearLayout>? = ArrayList()

    // コントロール
    private var estate = PropertyListing()

    // コントロール
    private val layoutId = 10

    // マッチングアイテム
    private val itemsByKind: MutableMap<Int, List<PropertyDetail>> = HashMap()

    /**
     * Starts true, so updateHeaderVisibility does no paging until the layout listener in
     * addMatchItems records displayMode and sets this false. Setting it back to true before paging
     * stops a second page load until the next layout pass.
     */
    private var layoutPending = true

    /**
     * Filled in the background by fetchViewLogParams from onAttach and again from onResume. It is
     * later handed to ViewLogLinkBuilder in navigateToPage and to ReviewSection, so it can still
     * be empty if those run before the fetch ends.
     */
    private val favoriteItem = ViewLogParamList()

    // お気に入り追加ボタンのリスナー
    private val addFavoriteListener: View.OnClickListener =
        View.OnClickListener { view -> onAddFavoriteClick(this, view) }

    // お気に入り削除ボタンのリスナー
    private val removeFavoriteListener: View.OnClickListener =
        View.OnClickListener { view -> onRemoveFavoriteClick(this, view) }

    /**
     * 物件IDを取得する
     *
     * @return 物件ID
     */
    private var estateId: String? = null

    /**
     * 物件情報を取得する
     *
     * @return 物件情報
     */
    protected val estateInfo: PropertyListing get() {
        // Until onEstateLoaded runs, this is the empty PropertyListing created when the field was
        // set up, not null.
        return estate
    }

    /**
     * ソースを取得する
     *
     * @return ソース名
     */
    val source: String get() {
        // Gives back the kind stored by setEstateIds, and an empty string before that call.
        return articleId
    }

    /**
     * リファラーを取得する
     *
     * @return リファラー
     */
    val referrer: String get() {
        return referrerId
    }
    /**
     * Detail cell for the address, made in bindEstateDetails2. buildDetailViews places it in the
     * head table, and setupMap reads its cell_map child with a non-null assertion, so both must
     * run after bindEstateDetails2 has set it.
     */
    private var addressView: View? = null
    private var buttonMode = 0
    // Set once the address lookup has filled in the coordinates.
    private var isRestored = false

    /**
     * 口コミ欄までスクロールする
     *
     * @param changed チェンジフラグ
     */
    override fun onChanged(changed: Boolean) {
        // A false flag means there is nothing to scroll to.
        if (!changed) {
            return
        }

        // Without the root view or the scroll view there is nothing to move, so the call does
        // nothing.
        val v = rootView ?: return
        val scrollView = detailsScrollView ?: return

        val note = v.findViewById<View>(R.id.note_image)
        // The offset adds every overlay that covers the top of the page, so the note lands just
        // under them. For example, an action bar of 56, listIndex 0 and a jump-button group of 48
        // pass 104 to preScrollNote.
        val topMargin = (topActivity?.supportActionBar?.height ?: 0) + (intentManager?.listIndex ?: 0)
        val topMargin2 = topMargin + (jumpDetailsButtonGroup?.height ?: 0)
        ReviewSection.preScrollNote(scrollView, note, topMargin2)
    }

    /**
     * ヘッダーの表示
     */
    @TargetApi(30)
    override fun updateHeaderVisibility() {
        // The method can be reached from a layout listener after the fragment has lost its
        // context, so it returns early then.
        if (context == null)
            return

        // With no activity, super.updateHeaderVisibility is skipped as well.
        val activity = topActivity ?: return

        super.updateHeaderVisibility()

        val v = rootView

        val structureOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match_structure)
        val structureCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_structure_float)
        // Each open section's lower bound is its bottom minus a fixed allowance. If the structure
        // section runs from 800 to 1600 and 100.toPixels() is 300, its floating header shows while
        // scrollY is strictly between 800 and 1300. A hidden section gets 0, so its test fails.
        val structureOpen = if (structureOpenView?.visibility == View.VISIBLE) structureOpenView.bottom - 100.toPixels() else 0

        val usedOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match)
        val usedCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_float)
        // The similar-listing section uses a larger allowance of 180.toPixels(), so its floating
        // header disappears further above the section's end than the other three.
        val usedOpen = if (usedOpenView?.visibility == View.VISIBLE) usedOpenView.bottom - 180.toPixels() else 0

        val historyOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match_history)
        val historyCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_history_float)
        val historyOpen = if (historyOpenView?.visibility == View.VISIBLE) historyOpenView.bottom - 100.toPixels() else 0

        val apartOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match_newapart)
        val apartCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_newapart_float)
        val apartOpen = if (apartOpenView?.visibility == View.VISIBLE) apartOpenView.bottom - 100.toPixels() else 0

        // All four floating headers are hidden first, so only the single branch chosen below can
        // turn one back on.
        structureCloseView?.visibility = View.GONE
        usedCloseView?.visibility = View.GONE
        historyCloseView?.visibility = View.GONE
        apartCloseView?.visibility = View.GONE

        // This scroll offset is compared with the section bounds and with scrollThreshold below,
        // and 0 is used when there is no scroll view.
        val scrollTop = detailsScrollView?.scrollY ?: 0

        // スクロール位置にかかっている欄のフロートヘッダーを一つだけ表示する
        if (structureOpenView?.visibility == View.VISIBLE && structureOpenView.top < scrollTop && structureOpen > scrollTop) {
            structureCloseView?.visibility = View.VISIBLE
        } else if (usedOpenView?.visibility == View.VISIBLE && usedOpenView.top < scrollTop && usedOpen > scrollTop) {
            usedCloseView?.visibility = View.VISIBLE
        } else if (historyOpenView?.visibility == View.VISIBLE && historyOpenView.top < scrollTop && historyOpen > scrollTop) {
            historyCloseView?.visibility = View.VISIBLE
        } else if (apartOpenView?.visibility == View.VISIBLE && apartOpenView.top < scrollTop && apartOpen > scrollTop) {
            apartCloseView?.visibility = View.VISIBLE
        }

        // The paging check for the new-apartment section runs only after addMatchItems has
        // recorded where the first row of its latest page sits.
        if (!layoutPending) {
            // The section is revealed once its child count, less one, shows at least one stored
            // row.
            val ncount = (apartOpenView?.childCount ?: 0) - 1
            if (ncount > 0) {
                apartOpenView?.visibility = View.VISIBLE

                // From API 30 the window height comes from WindowMetrics bounds. Older versions
                // read the size of the default display, which is why the method carries
                // @TargetApi(30).
                val screenHeight: Int
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val rect = activity.windowManager.currentWindowMetrics.bounds
                    screenHeight = rect.height()
                } else {
                    val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = windowManager.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    screenHeight = size.y
                }

                // displayMode is the y position of the first row of the last added page. Paging
                // starts once that row is above the bottom of the viewport. With displayMode 3000,
                // scrollY 1400 and a screen height of 1800, 3000 < 3200, so the next page is
                // loaded.
                if (displayMode < scrollTop + screenHeight) {
                    layoutPending = true

                    // リフレッシュ条件
                    val count = apartOpenView?.childCount
                    // childCount - 1 is the number of rows already shown and becomes the next
                    // offset. For a title plus 2 rows and 5 stored entries,
                    // addMatchItems(apartOpenView, 2) runs. When the row count equals
                    // itemsByKind.size, nothing is added and layoutPending stays true, so paging
                    // stops.
                    if (apartOpenView != null && count != null && count - 1 > 0 && count - 1 != itemsByKind.size) {
                        addMatchItems(apartOpenView, count - 1)
                    }
                }
            }
        }

        // The jump-button group is only animated when the screen was opened from a bookmark or the
        // group is already visible.
        if (!isBookmarkToDetail && jumpDetailsButtonGroup?.visibility != View.VISIBLE) {
            return
        }

        // The jump buttons slide away only when no floating header is shown and the page has
        // scrolled past scrollThreshold, which buildDetailViews records from the request header's
        // screen position. In every other case they slide back in.
        if (structureCloseView?.visibility != View.VISIBLE
            && usedCloseView?.visibility != View.VISIBLE
            && historyCloseView?.visibility != View.VISIBLE
            && apartCloseView?.visibility != View.VISIBLE
            && scrollThreshold < scrollTop) {
            EstateDetailViews.slideAwayView(jumpDetailsButtonGroup, true, 0L)
        } else {
            EstateDetailViews.slideAwayView(jumpDetailsButtonGroup, false, 0L)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The view-log parameters are fetched off the main thread here, with no activity passed.
        // onResume repeats the fetch with the activity, and both callbacks write into
        // favoriteItem.
        thread {
            SearchViewHelper.fetchViewLogParams(null, context, PageScreen.ESTATE_DETAIL) { favoriteItem.update(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // pageId takes whatever setEstateIds stored in articleId. onResume assigns it again.
        pageId = articleId
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The static map image is requested again only when a root view already exists.
        if (rootView != null)
            onLayoutChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without the hosting activity, no view is created and null is returned.
        val activity = topActivity ?: return null
        val layoutId = R.layout.estate_details_usedapart_main

        // The layout id is assigned before super.onCreateView runs.
        layoutResId = layoutId
        // Checked before super.onCreateView so it reflects a root view kept from an earlier
        // creation. When such a view exists, the first branch only refreshes state. Otherwise the
        // second branch starts the detail request.
        val hadView = rootView != null
        super.onCreateView(inflater, container, savedInstanceState)

        if (hadView) {
            // The title joins the listing name and room layout label with a space, both from the
            // listing bound earlier.
            activity.title = estate.name + " " + estate.roomLayoutLabel

            val structureOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_structure)
            // Each match section found in the layout is passed to updateReadMarks. Sections that
            // are absent are skipped.
            if(structureOpenView != null) updateReadMarks(structureOpenView)

            val usedOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match)
            if(usedOpenView != null) updateReadMarks(usedOpenView)

            val historyOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history)
            if(historyOpenView != null) updateReadMarks(historyOpenView)

            val apartOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_newapart)
            if(apartOpenView != null) updateReadMarks(apartOpenView)

            val dataManager = this.dataManager
            val projectStore = dataManager?.projectStore
            // The favorite state is read again when the store cannot be reached or when it
            // disagrees with the cached flag. If dataManager is null, favorite becomes false.
            if (dataManager == null || projectStore == null || favorite != projectStore.containsBid(bid)) {
                val projectStore2 = dataManager?.projectStore

                favorite = projectStore2?.containsBid(bid) ?: false
                // setUpFavoriteIcon sits inside the loop, so it runs once per registered button
                // with the same arguments.
                favoriteButtons?.forEach {
                    if (favorite) {
                        EstateDetailViews.showFavoriteEnabled(activity, resources, it)
                        setUpFavoriteIcon(favorite, removeFavoriteListener)
                    } else {
                        EstateDetailViews.showFavoriteDisabled(activity, resources, it)
                        setUpFavoriteIcon(favorite, null, addFavoriteListener)
                    }
                }
            }

            val view = rootView?.findViewById<View>(R.id.details_loan_view)
            // A positive monthlyLoan shows its formatted amount with "円/月" and changes the button
            // text to a correction prompt. Otherwise the amount row is hidden and the button
            // offers to look up a monthly estimate.
            if (estate.monthlyLoan > 0) {
                view?.findViewById<View>(R.id.details_loan_price_view)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.details_loan_price)?.text = StringUtils.formatNumber(estate.monthlyLoan) + "円/月"
                view?.findViewById<TextView>(R.id.details_loan_btn_text)?.text = "設定値を修正する"
            } else {
                view?.findViewById<View>(R.id.details_loan_price_view)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.details_loan_btn_text)?.text = "月々のお支払いの目安を調べる"
            }
        } else {
            // With an empty bid, no detail request is made.
            if (bid.isNotEmpty()) {
                // A non-empty image id is shown as the title until the listing arrives.
                if (estateId2.isNotEmpty()) {
                    activity.title = estateId2
                }

                // The request is made with this fragment as the listener, so a result reaches
                // onEstateLoaded, which binds the screen.
                if (AppConfig.isRelease() || !DebugFragment.isDebugMode()) {
                    EstateDetailsApiService(activity, this, articleId).loadDetail(bid)
                } else {
                    showEndedDialog()
                }
            }
        }

        // On the first creation this is the view inflated by super.onCreateView. The detail
        // request above fills it in later.
        return rootView
    }

    /**
     * 地図画像を更新する
     */
    fun onLayoutChanged() {
        // Also reached from onConfigurationChanged, so it does nothing while the fragment is not
        // added.
        if (!isAdded) {
            return
        }

        val imageView = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_static_map)
        // The map is refreshed unless the image view is GONE. setupMap hides it when the
        // coordinates are invalid. A missing view still builds the URI, and setImageURI is then
        // skipped by the safe call.
        if (imageView?.visibility != View.GONE) {
            val uri = Uri.parse(
                StaticMapUrl.buildUrl(
                    estate.lat,
                    estate.lon,
                    topActivity!!
                )
            )
            imageView?.setImageURI(uri, topActivity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // ローダー
        loader?.cancel()
        // The review loader is cancelled so its callback does not bind into a destroyed view. It
        // is cleared to null so loadEstateDetails starts a new one.
        loader = null
    }

    override fun onDetailsLoaded(service: NewApartDetailsService, results: List<PropertyDetail>?) {
        // Results arriving after the fragment was removed are dropped.
        if (!isAdded) {
            return
        }

        // A null or empty result leaves the new-apartment section hidden, as setupNewApartMatch
        // left it.
        results ?: return
        if (results.isEmpty())
            return

        // 表示用データ
        var i = 0
        // Results are grouped two per row, with keys continuing from the current map size. Five
        // results in an empty map give 0:[r0,r1], 1:[r2,r3] and 2:[r4].
        while (i < results.size) {
            val data: MutableList<PropertyDetail> = ArrayList()
            data.add(results[i])
            if (i + 1 < results.size) {
                // The pre-increment consumes the second item, and the ++i at the end of the loop
                // moves past it.
                data.add(results[++i])
            }

            // アイテム追加(１列２個まで)
            itemsByKind[itemsByKind.size] = data
            ++i
        }

        val v = rootView
        // Only the first page, from offset 0, is added here. Later pages are added by
        // updateHeaderVisibility as the user scrolls.
        addMatchItems(v?.findViewById(R.id.details_estate_match_newapart), 0)
    }

    fun setDetailData(data: ApplicationForm?) {
        // The form stored here is used by showUsedApartmentNotice before it falls back to the
        // first agent company, and that method clears it again. The company pager and
        // showListWithCondition also write it.
        detailData = data
    }

    override fun isTrackingEnabled(): Boolean {
        // Returns the cached favorite flag, so it follows the last add, remove or
        // updateFavoriteButton call.
        return favorite
    }

    fun onFavoriteResult(handle: ApiRequest, result: OkHttpCommonManager.Result?): Boolean {
        var ret = false

        return ret
    }

    /**
     * Returns without doing anything while the fragment has no context. The same map given to
     * buildDetailUrl is then passed on to showListWithCondition together with the URL.
     */
    private fun startInquiry(form: ApplicationForm? = null, enabled: Boolean = false) {
        val context = context ?: return
        val hashMap = HashMap<String, Set<String>>()
        val url = InquiryUrlBuilder.buildDetailUrl(estate, hashMap, context)
        // enabled is true only for the online-area callback from bindEstateDetails2. In that case
        // showListWithCondition appends AppConfig.inquiryParam to the URL.
        showListWithCondition(form, hashMap, url, enabled)
    }

    private fun setupHistoryMatch() {
        // Without an activity, no history section is prepared and no request is sent.
        val activity = topActivity ?: return
        // Load errors and property-item results are ignored. Only the estate list is used.
        val apiService: EstateCriteriaLabels =
                EstateCriteriaLabels(activity, object : EstateMatchListener {
                    override fun onError(result: OkHttpCommonManager.Result?) {}

                    override fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {
                        // A null list skips addMatchSection, so nothing here makes the section
                        // visible after it is hidden below.
                        if (list == null) return

                        addMatchSection(list, ListingCategory.DETAILS_BUYBUY_HISTORY)
                    }

                    override fun onPropertyItems(list: List<PropertyItem>?, bid: String) {

                    }

                }, estate, ListingCategory.DETAILS_BUYBUY_HISTORY)

        val layout = view?.findViewById(R.id.details_estate_match_history) as LinearLayout
        // The section stays hidden until addMatchSection has real rows to add.
        layout.visibility = View.GONE
        // The title is added as the first child, so the rows that follow come after it.
        layout.addView(createMatchTitleView(null, "この物件を見た人が見ている物件", false))

        // The floating copy gets the same title and no click listener. It is only toggled by
        // updateHeaderVisibility.
        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_history_float)

        propertyview?.addView(createMatchTitleView(null, "この物件を見た人が見ている物件", false))
        propertyview?.setOnClickListener(null)

        // The request starts after both title views are in place, so the callback only appends
        // rows.
        apiService.loadRecommendations()

    }


    private fun setupNewApartMatch() {
        // The request input is built from the listing shown: the new-apartment type code as title,
        // plus the listing's memo and name.
        val prop = PropertyDetail().apply {
            title = EstateType.NEW_APARTMENT.code
            memo = estate.memo
            caption = estate.name
        }
        val layout = view?.findViewById(R.id.details_estate_match_newapart) as LinearLayout
        // Hidden until onDetailsLoaded adds rows. updateHeaderVisibility reveals it once
        // childCount - 1 is positive.
        layout.visibility = View.GONE
        // This fragment is the callback, so the results arrive in onDetailsLoaded.
        val service = NewApartDetailsService(requireContext(), this@EstateDetailFragment3, prop, false, ListingCategory.NEW_APART)
        // Exactly one title child is added. updateHeaderVisibility subtracts one from childCount
        // to count rows, so it depends on this.
        layout.addView(createNearbyTitleView())

        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_newapart_float)

        propertyview?.addView(createNearbyTitleView())
        propertyview?.setOnClickListener(null)

        // Started last, after the title views exist.
        service.fetch()
    }

    private fun setupSameBuildingMatch() {
        // Same setup as the history section, but for other listings in the same building. A null
        // list leaves the section hidden.
        val activity = topActivity ?: return
        val apiService: EstateCriteriaLabels =
                EstateCriteriaLabels(activity, object : EstateMatchListener {
                    override fun onError(result: OkHttpCommonManager.Result?) {}

                    override fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {
                        if (list == null) return

                        addMatchSection(list, ListingCategory.USED_APART_NAYOSE)
                    }

                    override fun onPropertyItems(list: List<PropertyItem>?, bid: String) {

                    }

                }, estate, ListingCategory.USED_APART_NAYOSE)

        val layout = view?.findViewById(R.id.details_estate_match_structure) as LinearLayout
        // Hidden until addMatchSection adds rows for USED_APART_NAYOSE.
        layout.visibility = View.GONE
        layout.addView(createMatchTitleView(null, "同じマンションの他の物件", false))

        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_structure_float)

        propertyview?.addView(createMatchTitleView(null, "同じマンションの他の物件", false))
        propertyview?.setOnClickListener(null)

        // The same-building request starts only after the section and its floating copy have their
        // titles.
        apiService.loadRecommendations()
    }

    private fun setupSimilarMatch() {
        // Without an activity, the similar-listing section is not prepared.
        val activity = topActivity ?: return
        val apiService: EstateCriteriaLabels =
                EstateCriteriaLabels(activity, object : EstateMatchListener {
                    override fun onError(result: OkHttpCommonManager.Result?) {}

                    override fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {
                        // Only the first item of each entry's addGroupData is kept, and it takes
                        // the entry's groupId and group. Entries with empty addGroupData are
                        // dropped, so entries holding 2, 0 and 1 group items give a list of 2.
                        val theList = ArrayList<SearchResultItem>()
                        list?.forEach {
                            if (it.addGroupData.isNotEmpty()) {
                                // 先頭の物件にグループ側の値を引き継いで一覧に加える
                                it.addGroupData[0].apply {
                                    groupId = it.groupId
                                    group = it.group
                                }
                                theList.add(it.addGroupData[0])
                            }
                        }


                        // An empty list still goes through, and addMatchSection returns early on
                        // size 0, so the section stays hidden.
                        addMatchSection(theList, ListingCategory.DETAILS_BUYBUY)
                    }

                    override fun onPropertyItems(list: List<PropertyItem>?, bid: String) {

                    }

                }, estate, ListingCategory.DETAILS_BUYBUY)

        val layout = view?.findViewById(R.id.details_estate_match) as LinearLayout
        layout.visibility = View.GONE
        // This is the only section title built with labels and condition true, so it alone shows
        // the kind badge and the search-criteria text.
        layout.addView(createMatchTitleView(apiService, "特徴が似ている物件", true))

        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_float)
        propertyview?.addView(createMatchTitleView(apiService,"特徴が似ている物件" , true))
        propertyview?.setOnClickListener(null)
        apiService.loadRecommendations()
    }

    private fun onMatchItemClick(activity: TopActivity, pair: List<PropertyDetail>, index: Int, view: View)
    {
        // When tryLock reports true, the click is dropped and no transaction starts.
        if (FragmentNavigator.tryLock()) {
            return
        }

        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()

        // Only the element at index 1 is read, so pair needs at least two entries.
        val price = pair[1].price
        val subtitle = pair[1].subtitle
        val title = pair[1].title
        val rent = pair[1].rent
        // The new detail fragment is built from the second entry's price, subtitle, title and
        // rent.
        val newFragment = EstateDetailFragment4.newInstance(
            price,
            subtitle,
            title,
            rent
        )

        transaction.replace(R.id.container, newFragment)
        transaction.addToBackStack(null)
        // The transaction is committed through the activity's pending fragment manager, not
        // directly.
        activity.getPendingFragmentManager().commitTransaction(transaction)

        // The logged position is index * 2 + 2, the 1-based position of the right-hand item. Row 1
        // logs "4".
        AnalyticsLogger.sendScreenLog(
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
        // Visits keys offset to offset + AppConfig.getListPageSize() - 1. Missing keys are skipped, and the loop
        // stops after the last key present in itemsByKind.
        while (i < offset + AppConfig.getListPageSize()) {
            val pair = itemsByKind[i]
            if (pair != null) {
                // A null view means no activity. No row is added, and the loop moves on to the
                // next key.
                val finalView = createRecentEstateItem(pair, i)
                if (finalView != null) {
                    ll?.addView(finalView)

                    // Only the first row of each page registers a listener, so displayMode marks
                    // where the newest page starts.
                    if (i == offset) {
                        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // The listener removes itself first, so it fires once, on the
                                // first layout after the row is added.
                                finalView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                if (ll == null) {
                                    return
                                }

                                // The row's top inside ll plus ll's own top gives the row's
                                // position measured from ll's parent. updateHeaderVisibility
                                // compares this with scrollY plus the screen height.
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
        // Returns null when the activity is gone, so the caller adds no title.
        val activity = topActivity ?: return null

        val inflater = activity.layoutInflater
        // Inflated with no parent. The caller adds it to a section or its floating copy.
        val view = inflater.inflate(R.layout.estate_details_item_match_title, null)

        val titleView = view.findViewById<TextView>(R.id.details_estate_match_title)
        titleView?.text = title

        titleView?.setBackgroundColor(
            ContextCompat.getColor(
                activity,
                R.color.details_title_area_bg_color
            )
        )


        // When condition is set and labels are given, the badge for the listing's type code and
        // the criteria text are shown. Otherwise the kind badge, the criteria text and the border
        // line are all hidden.
        if (condition && labels != null) {
            // 種別名と背景
            val kindView = view.findViewById<TextView>(R.id.details_estate_match_kind_name)
            EstateTextFormatter.setBadge(activity, kindView, estate.typeCode)

            // 検索条件
            val conditionView = view.findViewById<TextView>(R.id.details_estate_match_condition)
            conditionView.text = labels.buildCriteriaLabels()
        } else {
            view.findViewById<View>(R.id.details_estate_match_kind).visibility = View.GONE
            view.findViewById<TextView>(R.id.details_estate_match_condition).visibility =
                View.GONE

            // 線
            view.findViewById<View>(R.id.details_estate_match_border).visibility = View.GONE
        }

        return view
    }

    // 周辺新築の見出し
    private fun createNearbyTitleView(): View? {
        val activity = topActivity ?: return null

        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.estate_details_item_match_title, null)

        val titleView = view?.findViewById<TextView>(R.id.details_estate_match_title)
        // The fixed title shared by the new-apartment section and its floating copy.
        titleView?.text = "近くにある新着の新築マンション"

        titleView?.setBackgroundColor(
            ContextCompat.getColor(
                activity,
                R.color.details_title_area_bg_color
            )
        )

        // エリア
        val areaView = view?.findViewById<View>(R.id.details_estate_match_geo) as TextView
        // A non-empty city is shown as a prefix, so "X" becomes "Xの". Without a city the area text
        // is hidden.
        if (StringUtils.lengthOf(estate.city) > 0) {
            areaView.text = estate.city + "の"
            areaView.visibility = View.VISIBLE
        } else {
            areaView.visibility = View.GONE
        }

        // 種別名と背景
        val kindView = view.findViewById<TextView>(R.id.details_estate_match_kind_name)
        // The badge always shows the new-apartment category, whatever the current listing's type.
        EstateTextFormatter.setBadge(activity, kindView, EstateCategory.NEW_APARTMENT.code)
        val lp = kindView.layoutParams as ViewGroup.MarginLayoutParams
        // Only the left margin is reset to 0. The top, right and bottom margins keep their layout
        // values.
        lp.setMargins(0, lp.topMargin, lp.rightMargin, lp.bottomMargin)

        // 検索条件
        val conditionView =
            view.findViewById<View>(R.id.details_estate_match_condition)
        // The search-criteria line is not used in the nearby title.
        conditionView?.visibility = View.GONE

        return view
    }

    private fun bindMadoriText( priceView: TextView, detail: PropertyDetail) {
        // 末尾2桁が一致する間取りを優先し、なければ先頭を使う
        var madoriCode = if (StringUtils.lengthOf(detail.estateId) > 2) {
            detail.estateId.substring(detail.estateId.length - 2)
        } else {
            "01"
        }

        // The code is matched against each floor's title. When none match, the first floor is
        // used.
        val summary = detail.floors.find {
            StringUtils.isSame(
                it.title,
                madoriCode
            )
        } ?: detail.floors.firstOrNull()

        // With no floors, the text keeps whatever the inflated layout holds.
        if (summary == null) {
            return
        }

        // The chosen floor's address text is shown, or "未定" when blank2Default treats it as blank.
        priceView.text = blank2Default(summary.address, "未定")
    }

    private fun addMatchSection(data: MutableList<SearchResultItem>?, category: ListingCategory) {
        // Results that arrive after the fragment has left, or a null list, are ignored.
        if (!isAdded || data == null) {
            return
        }

        // 表示中の物件と同じものはリストから除外する。
        // 見つからず上限+1件あれば、上限位置の1件を除外する。
        val data2: SearchResultItem? = data.firstOrNull {
            // Listings whose groupType is "2" are matched by buildingId against bid, and others by
            // aggregationId against nayoseKey. With resultLimit 10, an 11-item list and no match,
            // the item at index 10 is removed, leaving 10.
            if (StringUtils.isSame(estate.groupType, "2")) {
                StringUtils.isSame(it.buildingId, bid)
            } else {
                StringUtils.isSame(it.aggregationId, nayoseKey)
            }
        }

        if (data2 != null) {
            data.remove(data2)
        } else {
            if (data.size == AppConfig.resultLimit + 1) {
                data.removeAt(AppConfig.resultLimit)
            }
        }

        // 空の場合、処理を中断
        if (data.size == 0) {
            return
        }

        // A new map is made for each call, so keys start at 0. Only the map that belongs to
        // category is filled.
        var itemsByKind: HashMap<Int, MutableList<SearchResultItem>> = HashMap()
        var estatesHistoryItemsByKind: HashMap<Int, MutableList<SearchResultItem>> = HashMap()
        var nearbyItemsByKind: HashMap<Int, MutableList<SearchResultItem>> = HashMap()

        var currentIndex = 0

        // 2件ずつまとめる
        while (currentIndex < data.size) {
            val pair = mutableListOf<SearchResultItem>()
            pair.add((data[currentIndex]))

            currentIndex++

            if (currentIndex < data.size) {
                pair.add((data[currentIndex]))
            } else {
                when (category) {
                    ListingCategory.DETAILS_BUYBUY -> itemsByKind[itemsByKind.size] = pair
                    ListingCategory.USED_APART_NAYOSE -> nearbyItemsByKind[nearbyItemsByKind.size] =
                        pair
                    ListingCategory.DETAILS_BUYBUY_HISTORY -> estatesHistoryItemsByKind[estatesHistoryItemsByKind.size] =
                        pair
                    else -> {}
                }

                break
            }

            when (category) {
                ListingCategory.DETAILS_BUYBUY -> itemsByKind[itemsByKind.size] = pair
                ListingCategory.USED_APART_NAYOSE -> nearbyItemsByKind[nearbyItemsByKind.size] =
                    pair
                ListingCategory.DETAILS_BUYBUY_HISTORY -> estatesHistoryItemsByKind[estatesHistoryItemsByKind.size] =
                    pair
                else -> {}
            }

            // The second increment moves past the item just added as the second element of the
            // pair.
            currentIndex++
        }

        // The rows are added in key order to the section for the category, which is then made
        // visible. Categories other than these three add nothing.
        when (category) {
            ListingCategory.DETAILS_BUYBUY -> {
                val ll = rootView?.findViewById<LinearLayout>(R.id.details_estate_match)
                addGroupedViews(ll, itemsByKind)
                ll?.visibility = View.VISIBLE
            }
            ListingCategory.USED_APART_NAYOSE -> {
                val ll = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_structure)
                addGroupedViews(ll, nearbyItemsByKind)
                ll?.visibility = View.VISIBLE
            }
            ListingCategory.DETAILS_BUYBUY_HISTORY -> {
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
        // Without an activity, nothing is stored and no screen change happens.
        val activity = topActivity ?: return
        // 指定があれば保持する
        detail2?.let {
            detailData = it
        }

        // showUsedApartmentNotice later reads this start time to decide whether to show the agent
        // dialog, and then clears it.
        intentManager?.startDate = Date()

        var newApi = api
        // For inquiry requests the configured parameter is appended with "&", so the URL must
        // already carry a query part for this to stay valid.
        if (inquiry) {
            newApi += "&" + AppConfig.inquiryParam
        }

        // The list screen is built from the condition map filled by the URL builder and the final
        // URL.
        FragmentNavigator.replaceFragment(
            activity,
            DataRequestFragment.create(
                current,
                newApi
            ),
            null,
            true
        )
    }

    override fun setEstateIds(xid: String, bid: String, kind: String, estateIdImg: String) {
        // Must run before onCreateView, because an empty bid stops the detail request there.
        estateId = xid
        this.bid = bid
        articleId = kind
        this.kind = kind
        estateId2 = estateIdImg ?: ""

        // Reset to an empty map so onResume adds no share item until onEstateLoaded rebuilds it.
        extraParams = HashMap()
        // Clears the shared flag that updateHeaderVisibility checks before animating the jump
        // buttons.
        EstateDetailFragment4.isBookmarkToDetail = false
    }

    override fun onResume() {
        val activity = topActivity ?: return

        // originUrl is set to the listing key each time the screen resumes.
        intentManager?.originUrl = bid
        pageId = articleId

        SearchViewHelper.fetchViewLogParams(
            activity,
            context,
            PageScreen.ESTATE_DETAIL
        ) { p ->
            favoriteItem.update(p)
        }

        // super.onResume runs after the view-log parameters are requested and before the favorite
        // icon and map refresh.
        super.onResume()

        // Despite its name, updateStaticMap sets the favorite icon and the footer buttons. The map
        // image is loaded further down. It is skipped while page is null.
        if (page != null) {
            updateStaticMap()
        }
        // super.onResume resets the toolbar; a flat bound before (coming back) puts its share item back.
        if (!extraParams.isNullOrEmpty()) {
            addShareMenuItem()
        }

        // Runs on every resume, and the dialog depends on the dates saved by
        // showListWithCondition.
        showUsedApartmentNotice()

        // 静的地図
        val mapUri = Uri.parse(
            StaticMapUrl.buildUrl(
                estate.lat,
                estate.lon,
                activity
            )
        )

        val staticMap = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_static_map)

        staticMap?.setImageURI(mapUri, activity)
    }

    override fun onEstateLoaded(handle: EstateDetailsApiService, listing: PropertyListing?) {
        // Results for a fragment that is no longer added are dropped.
        if (!isAdded) {
            return
        }

        // A null listing keeps the previous data and binds nothing.
        if (listing == null) {
            return
        }

        estate = listing
        // The share parameters are rebuilt before binding, and bindEstateDetails2 ends with
        // addShareMenuItem, which uses them.
        extraParams = EstateShare.buildUsedApartmentInfoMap(bid, listing)

        bindEstateDetails2()
    }

    override fun navigateToPage() {
        // Sends the page-view log with the page type, the tracker built in bindEstateDetails2 and
        // links from favoriteItem. loadEstateDetails calls it when the review load fails, and
        // ReviewSection calls it back otherwise.
        AnalyticsLogger.sendUltViewLog(
            topActivity,
            page,
            EstateCategory.USED_APARTMENT.code,
            tracker,
            ViewLogLinkBuilder.buildLinks(favoriteItem)
        )
    }

    open fun updateStaticMap() {
        // Without dataManager or its projectStore, neither the icon nor the footer is bound.
        val manager = dataManager ?: return
        val account = manager.projectStore ?: return

        // お気に入りの状態に合ったアイコン表示&リスナー設定
        setUpFavoriteIcon(account.containsBid(bid), removeFavoriteListener, addFavoriteListener)

        // Footer visibility depends on saleStatusCode, so this must run after the listing is
        // stored.
        bindFooterButtons()
    }

    fun onFavoriteResult2(handle: ApiRequest, result: OkHttpCommonManager.Result?) {
        // Results for a fragment that is no longer added are ignored.
        if (!isAdded) {
            return
        }

        // Only a null result shows the ended dialog. Any other result does nothing here.
        if (result == null) {
            showEndedDialog()
        }
    }

    protected fun openMapPreview() {
        val activity = topActivity ?: return

        // A held navigation lock drops the request.
        if (FragmentNavigator.tryLock()) {
            return
        }

        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()

        val mapFragment = EstateMapFragment.create()
        // The map screen receives the whole listing plus its coordinates, building id, type code
        // and whether mapMode is set.
        mapFragment.setMapParams(
            estate,
            estate.lat,
            estate.lon,
            estate.buildingId,
            estate.typeCode,
            StringUtils.isFlagSet(estate.mapMode),
            PageScreen.MAP_PREVIEW,
            true
        )
        transaction.replace(R.id.container, mapFragment)
        transaction.addToBackStack(null)
        // Added to the back stack and committed through the pending fragment manager, like the
        // other detail transitions.
        activity.getPendingFragmentManager().commitTransaction(transaction)
    }

    protected fun bindEstateDetails2() {
        // A new tracker is made for each load, so values from an earlier listing are not carried
        // over.
        tracker = PropertySummary()

        tracker?.featured = StringUtils.isFlagSet(estate.featured)
        // 名寄せ物件とそれ以外でページ種別と計測用コードを分ける
        if (StringUtils.isSame(estate.groupType, "2")) {
            page = PageScreen.ESTATE_DETAIL_NAYOSE

            // Every related estate becomes a tracker tag. The tracker's city is trimmed from the
            // first related estate, so this branch expects at least one.
            estate.relatedEstates.forEach {
                tracker?.tags?.add(it)
            }
            tracker?.city = ApiParamBuilder.trimEstateId(
                    EstateCategory.USED_APARTMENT.code,
                    estate.relatedEstates.first()
                )
        } else {
            page = PageScreen.ESTATE_DETAIL
            tracker?.city = estate.itemCode
        }

        tracker?.room = estate.estateNo

        // Both values come from the loaded listing. addToFavorites uses estateId2 and
        // addMatchSection uses nayoseKey.
        estateId2 = estate.buildingId
        nayoseKey = estate.aggregationId

        // orFallback may give null, and that becomes an empty string for the address cell.
        val field = EstateTextFormatter.orFallback(estate.locationLabel) ?: ""

        // 所在地
        val activity = topActivity!!

        // Built before bindEstateDetails and buildDetailViews, which place it in the head table,
        // and before setupMap, which reads its map cell.
        addressView = EstateDetailViews.createDetailCell(
            activity,
            resources.getString(R.string.estate_details_address_full),
            field,
            SearchField.ADDRESS
        )

        bindEstateDetails()

        tracker?.ward = this.estate.itemCode

        updateStaticMap()

        // Records this listing with the ids passed to setEstateIds and the building id just set.
        saveRecentEstate(estateId ?: "", bid, articleId, estateId2)

        loadFavoriteCount(articleId, estate)

        bindContractCampaign(estate, EstateType.USED_APARTMENT)

        // The online-area action starts an inquiry with the extra inquiry parameter.
        updateOnlineArea(estate) {
            startInquiry(null, true)
        }

        buildOverviewSections()

        // The footer's brochure action opens a plain inquiry. Its favorite action logs the click
        // and toggles using the cached favorite flag.
        setUpContactFooter(estate, null, {
            startInquiry()
        }, {
            AnalyticsLogger.sendScreenLog(
                topActivity,
                page,
                "select",
                "favorite",
                "0",
                source
            )
            // お気に入り状態に応じて処理を分ける
            if (!favorite) {
                addToFavorites(null)
            } else {
                removeFromFavorites()
            }
        })
        // These binders run in a fixed order. buildDetailViews registers the layout listener that
        // sets scrollThreshold, and setupMap needs addressView from above.
        bindPriceAndArea(estate)
        buildDetailViews()
        bindImagePagers(estate)
        showEstateConditions()
        bindRecommendationPoint()
        setupMap()
        loadEstateDetails()
        bindVisitInfo(estate)
        bindIndustryInfo(estate)
        bindInvestInfo(estate)
        bindOtherInfoPager(estate)
        bindCompanySection()
        bindJumpButtons(bid, articleId)
        // Adds the share item now that extraParams has been rebuilt for this listing.
        addShareMenuItem()

        (rootView?.findViewById<View>(R.id.details_used_apart) as RelativeLayout).visibility = View.VISIBLE

        // Posted so the saved scroll position is applied after the new content has been laid out.
        detailsScrollView?.post {
            restoreScrollPosition(this)
        }

        // The recommendation requests start last, once the sections and their titles exist, so
        // each callback only appends rows.
        setupSimilarMatch()
        setupSameBuildingMatch()
        setupHistoryMatch()
        setupNewApartMatch()
        loadEmgViews()
    }

    private fun addToFavorites(ignoredView: View?) {
        val activity = topActivity ?: return
        val res = activity.resources
        // Without dataManager or projectStore, nothing is saved and the flag stays as it was.
        dataManager?.let { dataManager ->
            dataManager.projectStore?.let { favoriteTable ->
                if (favoriteTable.isFull()) {
                    AlertDialog.Builder(activity).apply {
                        setTitle("お気に入り登録")
                        setMessage(NoticeTexts.favoriteLimit)
                        setPositiveButton("閉じる") { d, _ -> d.dismiss() }
                        secondaryDialog = show()
                    }
                    return
                }
                // The favorite flag is set only when no saved-search record exists for this
                // estateId and articleId.
                this@EstateDetailFragment3.dataManager?.savedSearchStore?.let { savedSearchTable ->
                    if (!savedSearchTable.exists(estateId, articleId)) {
                        FavoriteHelper.setFavoriteFlag(activity, estateId, articleId, true)
                    }
                }
                val item = Favorite().apply {
                    crossId = this@EstateDetailFragment3.estateId
                    bid = this@EstateDetailFragment3.bid
                    kind = this@EstateDetailFragment3.articleId
                    displayName = this@EstateDetailFragment3.estateId2
                    name = estate.name
                    closingStatus = ClosingStatus.NOT_CLOSED.code
                    registeredDate = DateUtils.currentTimeMillisString()
                    // dealType "2" stores the toggle as ON. Any other value stores OFF.
                    if (estate.dealType == "2") {
                        toggleState = ToggleState.ON.code
                    } else {
                        toggleState = ToggleState.OFF.code
                    }
                    // In any other mode, searchKeywords and searchConditions keep the defaults from
                    // Favorite().
                    if (EstateDetailFragment4.isFromHistory) {
                        searchKeywords = FavoriteHelper.getFavoriteText(activity, this@EstateDetailFragment3.estateId, true)
                        searchConditions = FavoriteHelper.getFavoriteText(activity, this@EstateDetailFragment3.estateId, false)
                    } else if (EstateDetailFragment4.isFromList || EstateDetailFragment4.isFromNayose) {
                        searchKeywords = SearchViewHelper.buildSearchKeywordsText(activity)
                        searchConditions = ConditionJsonParser.buildCurrentSearchJson(activity).toString()
                    }
                }
                // favorite is set to true right after the save call, and is not checked against
                // the save's result.
                FavoriteHelper.saveAndSync(activity, item)
                favorite = true

                // Every registered favorite button plays the favorite animation.
                favoriteButtons?.forEach { button ->
                    EstateDetailViews.animateFavoriteIcon(activity, res, button)
                }
                // A view is passed only from onAddFavoriteClick. If it is an ImageButton, it gets
                // a heart icon and a bounce that scales from 1.5 to 1.0 around its center over 800
                // ms, and its own click listener is removed.
                if (null != ignoredView) {
                    val icon = SearchViewHelper.createIconDrawable(activity, R.string.icon_heart, R.color.fav_on, textSize = 24f, size = 42f)
                    when (ignoredView) {
                        is ImageButton -> ignoredView.apply {
                            setImageDrawable(icon)

                            val animation = ScaleAnimation(
                                1.5f, 1.0f, 1.5f, 1.0f,
                                (width / 2).toFloat(), (height / 2).toFloat()
                            ).apply {
                                duration = 800
                                fillAfter = true
                                interpolator = BounceInterpolator()
                            }
                            startAnimation(animation)
                            setOnClickListener(null)
                        }
                    }
                }
                // The icon is switched so the next tap goes to removeFavoriteListener.
                setUpFavoriteIcon(favorite, removeFavoriteListener)

                SearchViewHelper.updateReviewCounter(activity)
            }
        }
    }

    private fun bindRecommendationPoint() {
        // The recommendation area is hidden when dealType is "2" or the sales point is blank.
        // Otherwise the formatted sales point is shown.
        if (StringUtils.isSameValue(estate.dealType, "2") ||
            estate.salesPoint.isNullOrBlank()
        ) {
            (rootView?.findViewById<View>(R.id.details_estate_recommendation_point_area) as LinearLayout).visibility = View.GONE
        } else {
            (rootView?.findViewById<View>(R.id.details_estate_recommendation_point_value) as TextView).text =
                StringUtils.formatRecommendationPoint(estate.salesPoint)
        }
    }

    private fun bindEstateDetails() {
        val name = rootView?.findViewById<View>(R.id.details_estate_name) as TextView
        var estate_name = estate.name
        // A non-empty building suffix is added after a space, and the result is used for both the
        // name view and the screen title.
        if (!TextUtils.isEmpty(estate.buildingSuffix)) {
            estate_name += " " + estate.buildingSuffix
        }
        name.text = estate_name
        topActivity?.setTitle(estate_name)

        run {
            // The PR label follows the shared isPR flag, not any field of the listing.
            val prText = rootView?.findViewById<View>(R.id.details_estate_pr) as TextView?
            prText?.visibility = if (EstateDetailFragment4.isPR) View.VISIBLE else View.GONE
        }

        val newDate = rootView?.findViewById<View>(R.id.details_estate_icon_date) as CustomImageView
        // The price-updated icon has priority. If the price was not updated, an invalid type hides
        // the icon, and a valid type shows the new icon.
        val newDateVisibility = if (estate.isPriceUpdated) {
            newDate.apply {
                setImageResource(R.drawable.realestate_sp_icon_priceupdate_nt)
                contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_update_price)
            }
            View.VISIBLE
        } else if (!estate.isTypeValid()) {
            View.GONE
        } else {
            newDate.apply {
                setImageResource(R.drawable.realestate_sp_icon_new_nt)
                contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_new)
            }
            View.VISIBLE
        }
        val forinvestmentx = rootView?.findViewById<View>(R.id.details_estate_forinvestmentx) as CustomImageView
        forinvestmentx.contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_investment)
        val attentionInvestment = rootView?.findViewById<View>(R.id.etails_usedapart_attention_investment) as TextView
        // The investment icon and the caution text share one visibility, and the text is set only
        // when the listing is for investment.
        val forinvestmentxVisibility = if (estate.isInvestment) {
            attentionInvestment.text = NoticeTexts.investCaution()
            View.VISIBLE
        } else View.GONE
        val estateIndustry = rootView?.findViewById<View>(R.id.details_estate_icon_industry) as CustomImageView
        estateIndustry.contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_industry)
        val estateIndustryVisibility = if (estate.hasIndustry) {
            View.VISIBLE
        } else View.GONE
        val estateHouse = rootView?.findViewById<View>(R.id.details_estate_icon_house) as CustomImageView
        // A visit type is looked up only when propertyKind is "2". A code that fromCode does not
        // resolve hides the house icon.
        val type = let {
            if (StringUtils.isSameValue(estate.propertyKind, "2")) EstateVisitType.fromCode(estate.visitTypeCode)
            else null
        }
        val houseVisibility = type?.let {
            estateHouse.apply {
                setImageResource(it.iconRes)
                contentDescription = topActivity?.getString(it.contentDescriptionRes)
            }
            View.VISIBLE
        } ?: View.GONE
        newDate.visibility = newDateVisibility
        forinvestmentx.visibility = forinvestmentxVisibility
        attentionInvestment.visibility = forinvestmentxVisibility
        estateIndustry.visibility = estateIndustryVisibility
        estateHouse.visibility = houseVisibility

        // saleStatusCode "1" counts as a visible contract mark, although no view is shown directly
        // from this value. It only feeds the decisions below.
        val contractVisibility = let {
            if (estate.saleStatusCode == "1") {
                View.VISIBLE
            } else View.GONE
        }

        // The icon row is shown as soon as at least one mark is visible.
        val icon = rootView?.findViewById<View>(R.id.details_estate_icon) as ViewGroup
        // The mark area is shown as soon as at least one mark is visible
        val anyMarkVisible = newDateVisibility == View.VISIBLE ||
                forinvestmentxVisibility == View.VISIBLE ||
                estateIndustryVisibility == View.VISIBLE ||
                houseVisibility == View.VISIBLE ||
                contractVisibility == View.VISIBLE
        icon.visibility = if (anyMarkVisible) View.VISIBLE else View.GONE

        // The contract image is placed only when SearchConditions.textH is non-empty, because it
        // is parsed as the image URI.
        if (SearchConditions.textH.isNotEmpty()) {

            // When all five marks are visible, the contract image goes into the top area. If only
            // some are visible and the contract mark is one of them, it goes below the other icons
            // at a fixed aspect ratio.
            if (newDateVisibility == View.VISIBLE &&
                forinvestmentxVisibility == View.VISIBLE &&
                estateIndustryVisibility == View.VISIBLE &&
                houseVisibility == View.VISIBLE &&
                contractVisibility == View.VISIBLE
            ) {

                val estateContract = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_icon_contract_top_ver_4)

                estateContract?.setImageURI(Uri.parse(SearchConditions.textH), topActivity)

                val estateContractArea = rootView
                        ?.findViewById<LinearLayout>(R.id.details_estate_icon_contract_top_ver_4_area)

                estateContractArea?.visibility = View.VISIBLE

            } else if (anyMarkVisible) {

                if (contractVisibility == View.VISIBLE) {
                    val estateContract_bot = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_icon_contract_under_ver_4)

                    if (estateContract_bot != null) {
                        estateContract_bot.apply {
                            setImageURI(Uri.parse(SearchConditions.textH), topActivity)
                            contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_contract)
                            setAspectRatio(5.090909f)
                            visibility = View.VISIBLE
                            accessibilityDelegate = AccessibilityHelper.getNonClickableDelegate()
                        }
                    }
                }
                // The icon row is already visible in this branch. Setting it again does not change
                // what is shown.
                icon.visibility = View.VISIBLE

            }
        }


    }

    private fun removeFromFavorites() {
        val activity = topActivity ?: return
        val res = activity.resources
        // The favorite is removed by estateId, the same id used when adding it.
        FavoriteHelper.removeByCrossId(activity, estateId)
        favorite = false

        favoriteButtons?.forEach { button ->
            EstateDetailViews.showFavoriteDisabled(activity, res, button)
        }
        // The icon is switched so the next tap goes to addFavoriteListener.
        setUpFavoriteIcon(isFavorite = favorite, addListener = addFavoriteListener)
    }

    private fun showUsedApartmentNotice() {
        // Without an intentManager, no notice is considered.
        intentManager ?: return

        val startDate = intentManager!!.startDate
        val endDate = intentManager!!.endDate
        val estate = estate
        // The form is the one stored by setDetailData, or else the first agent company. Without
        // either, the method returns before clearing the dates.
        val form = detailData ?: estate.agentCompanies.takeIf { it.isNotEmpty() }?.get(0) ?: return
        // The dates and the stored form are cleared before the check, so a dialog is considered at
        // most once for each saved inquiry.
        intentManager!!.startDate = null
        intentManager!!.endDate = null
        detailData = null
        if (EstateDetailFragment4.shouldShowCallDialog(topActivity, startDate != null && endDate != null)
            || isMakeReminderCallDialog(startDate, endDate, form.bank, form.branch, form.owner)
        ) {
            // Relies on page, which bindEstateDetails2 assigns when the listing is bound.
            createAgentDialog(page!!, EstateType.USED_APARTMENT, form.name, form.telNum, form.phone, false)
        }
    }

    private fun addGroupedViews(container: LinearLayout?, itemList: Map<Int, List<SearchResultItem>>) {
        // The map keys are sorted before iterating, because a HashMap gives no order. This way
        // rows appear in the order they were paired.
        for ((key, value) in itemList.toSortedMap()) {
            createSimilarEstateItem(value, key)?.let { container?.addView(it) }
        }
    }

    private fun setupMap() {

        val ta = topActivity ?: return
        // addressView must already have been built by bindEstateDetails2.
        var mapCell = addressView!!.findViewById(R.id.cell_map) as LinearLayout
        val mapView = rootView?.findViewById(R.id.details_estate_static_map) as SimpleDraweeView?
        if (!MarkerHelper.hasValidCoordinates(estate.lat, estate.lon)) {
            if (isRestored) {
                return
            }
            mapCell.setVisibility(View.GONE)
            mapView?.setVisibility(View.GONE)
            // No valid coordinates yet: look them up from the address, then redo the layout
            val helper = GeoCoderAddressApiService(ta, object : AddressListener {

                // Valid coordinates from the lookup are written into the listing, and setupMap
                // runs again, this time taking the valid branch. Invalid results leave the map
                // hidden.
                override fun onAddressFound(resultLat: String, resultLon: String) {

                    if (!isAdded) {
                        return
                    }
                    if (MarkerHelper.hasValidCoordinates(resultLat, resultLon)) {
                        estate.lat = resultLat
                        estate.lon = resultLon
                        isRestored = true
                        estate.coordinatesResolved = false
                        setupMap()
                    }
                }

                // Geocoding errors are not handled, so the map stays hidden.
                override fun onError(request: ApiRequest, result: OkHttpCommonManager.Result?): Boolean {

                    return false
                }
            })
            helper.searchAddress(estate.address)
            return
        }
        // With valid coordinates, the map cell and image are shown, the pin follows isPinVisible,
        // and the cell, the image and the neighboring-maps button all open the map preview.
        mapCell.setVisibility(View.VISIBLE)
        val fragment: EstateDetailFragment3 = this
        mapCell.setOnClickListener { v -> onMapIconClick(ta, fragment, v) }

        mapView?.setVisibility(View.VISIBLE)
        var urlBuilder = StaticMapUrl.factory
        val url: String = urlBuilder.buildUrl(estate.lat, estate.lon, ta)
        val url2 = Uri.parse(url)
        mapView?.setImageURI(url2, ta)
        val mapPin = rootView?.findViewById<View>(R.id.details_estate_static_map_pin)
        if (estate.isPinVisible) {
            mapPin?.setVisibility(View.VISIBLE)
        } else {
            mapPin?.setVisibility(View.GONE)
        }
        mapView?.setOnClickListener{ v -> onMapLinkClick(ta, fragment, v)}

        val mapButton = rootView?.findViewById(R.id.details_estate_neighboring_maps_button) as LinearLayout
        mapButton.setOnClickListener{ v -> onMapButtonClick(ta, fragment, v)}
        val mapButtonIcon = mapButton.findViewById(R.id.details_request_button_icon) as ImageView
        mapButtonIcon.setVisibility(View.VISIBLE)
    }

    private fun onLoanClick(fragment: EstateDetailFragment3, loan: View) {

        // Logs the tap with the fragment's page and articleId, then opens the loan calculator with
        // the current listing.
        AnalyticsLogger.sendScreenLog(fragment.topActivity, fragment.page, "loan", "button", "0", fragment.articleId)
        val loanCalculator = LoanCalculatorFragment.create()
        loanCalculator.setPurchaseInfo(fragment.estate)
        FragmentNavigator.replaceFragment(fragment.topActivity, loanCalculator, null, true)
    }

    private fun onCompanyAddressClick(ta: TopActivity, com: ApplicationForm, fragment: EstateDetailFragment3, address: View) {

        // Tapping the company address area opens the inquiry form with the company's reference and
        // name.
        SearchViewHelper.showInquiryForm(ta, com.reference, com.name, fragment.articleId)
    }

    private fun onFavoriteClick(fragment: EstateDetailFragment3, favoriteButton: View) {

        // Header favorite tap, logged as "hd". It toggles using the cached favorite flag.
        AnalyticsLogger.sendScreenLog(fragment.topActivity, fragment.page, "favreg", "hd", "0", fragment.articleId)
        if (!fragment.favorite) {
            fragment.addToFavorites(null)
        } else {
            fragment.removeFromFavorites()
        }
    }

    private fun addCompanyViews(companies: LinearLayout) {

        val ta = topActivity
        if (ta == null) {
            return
        }
        val inflater: LayoutInflater = ta.getLayoutInflater()
        // One company block is inflated for each agent company, in list order.
        for (com in estate.agentCompanies) {
            var view: View = inflater.inflate(R.layout.estate_details_usedapart_company, null)
            view.findViewById<View>(R.id.local_visit_icon).setVisibility(if (com.isOpenKengakukai) View.VISIBLE else View.GONE)
            (rootView?.findViewById(R.id.details_estate_company_title) as TextView).setText(NoticeTexts.getCompanyNote())
            (view.findViewById(R.id.estate_details_company_name) as TextView).setText(blank2Default(com.name))
            (view.findViewById(R.id.estate_details_company_price) as TextView).setText(blank2Default(com.street))
            // The binder takes the company's district and the listing's staff comment.
            var noteBinder = CompanyCommentBinder(view)
            noteBinder.bind(com.district, estate.staffComment)
            (view.findViewById(R.id.estate_details_company_address) as TextView).setText(blank2Default(com.reference))
            val mapLayout = view.findViewById(R.id.estate_details_company_address_map) as LinearLayout
            var fragment: EstateDetailFragment3 = this
            mapLayout.setOnClickListener {onCompanyAddressClick(ta, com, fragment, it) }
            (view.findViewById(R.id.details_estate_company_address_full_remark) as TextView).setText(NoticeTexts.getMapPinNote())
            // Access tags are joined one per line. Null tags go to blank2Default as null.
            val tags = com.tags
            if (tags != null) {
                (view.findViewById(R.id.estate_details_company_access) as TextView).setText(blank2Default(TextUtils.join("\n", tags)))
            } else {
                (view.findViewById(R.id.estate_details_company_access) as TextView).setText(blank2Default(null))
            }
            (view.findViewById(R.id.estate_details_company_staff) as TextView).setText(blank2Default(com.building))
            (view.findViewById(R.id.estate_details_company_inside_building_no) as TextView).setText(blank2Default(com.birthDate))
            (view.findViewById(R.id.estate_details_company_information_open) as TextView).setText(EstateTextFormatter.formatDateOr(estate.informationOpen, "-"))
            (view.findViewById(R.id.estate_details_company_information_update) as TextView).setText(EstateTextFormatter.formatDateOr(estate.informationUpdate, "-"))
            (view.findViewById(R.id.estate_details_company_next_update) as TextView).setText(EstateTextFormatter.formatDateOr(estate.nextUpdate, "随時"))
            (view.findViewById(R.id.estate_details_company_type) as TextView).setText(blank2Default(com.summary))
            (view.findViewById(R.id.estate_details_company_license) as TextView).setText(blank2Default(com.memo))
            (view.findViewById(R.id.estate_details_company_realestate_organization) as TextView).setText(blank2Default(com.region))

            val brochureRequest = view.findViewById(R.id.estate_details_company_request) as LinearLayout
            var fragment2: EstateDetailFragment3 = this
            brochureRequest.setOnClickListener{ v -> onBrochureClick(ta, fragment2, com, v) }

            val reserveButtonView = view.findViewById(R.id.details_company_reserve) as LinearLayout
            var toolbox = EstateDetailViews
            // Each company block has its own reserve button, tagged "bottom".
            toolbox.setupReserveButton(reserveButtonView, estate.reserveUrl, "bottom", articleId.orEmpty(), estateId.orEmpty(), ta)
            (reserveButtonView.findViewById(R.id.details_reserve_button_text) as TextView?)?.setText("見学予約する(無料)")
            // When the reserve button stays hidden, the brochure button text is enlarged to 16 to
            // fill the space.
            if (reserveButtonView.visibility == View.GONE) {
                val v = brochureRequest.findViewById(R.id.details_request_button_text) as TextView
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(16.0f))
            }
            val telLayout = view.findViewById(R.id.estate_details_company_request_tel) as LinearLayout
            val tabletTelLayout = view.findViewById(R.id.estate_details_tablet_telnum_area) as LinearLayout
            val normalizedTel = EstateTextFormatter.normalizeTel(com.telNum)
            // When isWebViewAvailable is true, the call button is hidden and the number is shown
            // as text if it normalizes to something non-empty. Otherwise a call button appears
            // only for a non-empty number.
            if (DeviceEnvironment.isWebViewAvailable()) {
                telLayout.visibility = View.GONE
                if (!TextUtils.isEmpty(normalizedTel)) {
                    tabletTelLayout.visibility = View.VISIBLE
                    (view.findViewById(R.id.estate_details_tablet_telnum) as TextView).text = EstateTextFormatter.appendTelSuffix(com.telNum)
                }
            } else {
                if (normalizedTel.length > 0) {
                    val callButton = telLayout.findViewById(R.id.details_tel_button_text) as TextView
                    callButton.text = EstateTextFormatter.appendTelSuffix(com.telNum)
                    var fragment3: EstateDetailFragment3 = this
                    telLayout.setOnClickListener {onCompanyCallClick(ta, fragment3, normalizedTel, it)}
                    telLayout.visibility = View.VISIBLE
                } else {
                    telLayout.visibility = View.GONE
                }
            }
            (view.findViewById(R.id.estate_details_company_caution_business_hours) as TextView).text = blank2Default(com.account)
            (view.findViewById(R.id.estate_details_company_caution_regular_holiday) as TextView).text = blank2Default(com.owner)
            (view.findViewById(R.id.estate_details_company_caution_tel) as TextView).text = EstateTextFormatter.formatTelDisplay(normalizedTel)
            // The IP phone note appears only when parseCount(phone) is positive.
            if (StringUtils.parseCount(com.phone) > 0) {
                val cautionIpTel = view.findViewById(R.id.estate_details_company_caution_iptel) as TextView
                cautionIpTel.text = NoticeTexts.getTipHeaderTel() + com.phone
                cautionIpTel.visibility = View.VISIBLE
            }
            // A spacer of 20 goes before every company block except the first.
            if (companies.childCount > 0) {
                companies.addView(toolbox.createSpace(0, 20, ta))
            }
            companies.addView(view)
        }
    }

    private fun onBrochureClick(ta: TopActivity, fragment: EstateDetailFragment3, com: ApplicationForm, brochureRequest: View) {

        // Passing the company means startInquiry stores it through showListWithCondition as the
        // form for the later notice.
        AnalyticsLogger.sendScreenLog(ta, fragment.page, "brochure", "bottom", "0", estate.typeCode)
        fragment.startInquiry(com)
    }

    private fun onCompanyCallClick(ta: TopActivity, fragment: EstateDetailFragment3, tel: String, call: View) {

        AnalyticsLogger.sendScreenLog(ta, fragment.page, "call", "top", "0", estate.typeCode)
        EstateDetailViews.dialPhone(tel, ta)
    }

    private fun loadEstateDetails() {

        // Without a context or a root view, no review load is started.
        val context = getContext()
        if (context == null) {
            return
        }
        val root = rootView
        if (root == null) {
            return
        }
        // Company codes are collected in order: primary, then main, then secondary companies.
        val codes = ArrayList<String>()
        codes.addAll(estate.primaryCompanies.map { it.code })
        codes.addAll(estate.companies.map { it.code })
        codes.addAll(estate.secondaryCompanies.map { it.code })
        // Each call cancels the stored loader and replaces it with a new service; onReload calls
        // this method again.
        loader?.cancel()
        loader = KuchikomiApiCombineService(context)
        loader?.execute(false, estate.buildingId, codes, listener = object : ResultListener<Catalog> {
            override fun onResult(status: LoadStatus, catalog: Catalog?) {

                // A failed load only sends the page-view log. A successful load binds the review
                // section and has it call navigateToPage through callbackPutPageView, so the log
                // is sent on both paths.
                if (status == LoadStatus.FAILURE) {
                    navigateToPage()
                } else {
                    ReviewSection.preCat(topActivity, root, intentManager, page, catalog, tracker, favoriteItem, EstateCategory.USED_APARTMENT,
                        estate.name, estate.buildingId, codes, emptyList(),
                        estate.agentName, estate.contactName,
                        estateId ?: "", bid, isViewIntroduce = openKuchikomi,
                        valueCallback2 = this@EstateDetailFragment3, callbackPutPageView = { navigateToPage() })
                }
            }
        })
    }

    private fun buildDetailViews() {
        val requestHeader = rootView?.findViewById<View>(R.id.details_request_header) as LinearLayout
        // The top request header logs a click and starts a plain inquiry.
        requestHeader.setOnClickListener {
            AnalyticsLogger.logClick(topActivity, page, "brochure", "top", "0", estate.itemId)
            startInquiry()
        }

        // After the first layout, scrollThreshold is taken once from the header's screen y, and
        // only while it is still 0 or less. The header and jump-button states are then updated,
        // and the listener removes itself.
        requestHeader.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (scrollThreshold <= 0) {
                    val location = IntArray(2)
                    requestHeader.getLocationOnScreen(location)
                    scrollThreshold = location[1]
                }
                updateHeaderVisibility()
                updateJumpButtonVisibility()
                requestHeader.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        val reserveHeader = rootView?.findViewById<View>(R.id.details_reserve_header) as LinearLayout
        // Reserve button at the top, tagged "top". When it is hidden, the brochure text is
        // enlarged below.
        EstateDetailViews.setupReserveButton(reserveHeader, estate.reservation, "top", articleId.orEmpty(), estateId.orEmpty(), topActivity!!)
        if (reserveHeader.visibility == View.GONE) {
            requestHeader.findViewById<TextView>(R.id.details_request_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f.toPixels())
        }

        // The loan row is hidden when loanPrice is empty or "0". Otherwise its button opens the
        // loan calculator.
        if (TextUtils.isEmpty(estate.loanPrice) || StringUtils.isSame(estate.loanPrice, "0")) {
            rootView?.findViewById<View>(R.id.details_loan_view)?.visibility = View.GONE
        } else {
            rootView?.findViewById<View>(R.id.details_loan_btn)?.setOnClickListener { onLoanClick(this@EstateDetailFragment3, it) }
            rootView?.findViewById<View>(R.id.details_loan_view)?.visibility = View.VISIBLE
        }

        // Registering the header favorite button here keeps it in step with later favorite
        // changes.
        val favoriteHeader = rootView?.findViewById<View>(R.id.details_favorite_button_header) as LinearLayout
        favoriteHeader.visibility = View.VISIBLE
        updateFavoriteButton(favoriteHeader)
        favoriteHeader.setOnClickListener { onFavoriteClick(this@EstateDetailFragment3, it) }

        val container = rootView?.findViewById<View>(R.id.details_estate_head) as LinearLayout
        // Cleared first so binding again does not duplicate the cells.
        container.removeAllViews()

        // Adds a separator image cell, 100 by 1, after each detail cell.
        fun addCellFactory(inflater: EstateDetailViews, horizonWeight: Int, verticalWeight: Int) {
            val imageCell = inflater.createImageView(horizonWeight, verticalWeight, topActivity!!)
            container.addView(imageCell)
        }

        var view: View?
        addCellFactory(EstateDetailViews, 100, 1)

        // The price cell shows the formatted price label. A non-empty price remark is added in
        // parentheses, and an empty one hides the remark view.
        val price = StringUtils.formatValue(estate.priceLabel)
        val priceLabel = resources.getString(R.string.estate_details_price)
        view = EstateDetailViews.createDetailCell(topActivity!!, priceLabel, price, SearchField.PRICE)

        val totalPrice = EstateTextFormatter.valueOrEmpty(estate.priceRemark)
        (view?.findViewById<View>(R.id.cell_value_remark) as TextView).apply {
            if (totalPrice.isNotEmpty()) {
                visibility = View.VISIBLE
                text = EstateTextFormatter.wrapInParens(totalPrice)
            } else {
                visibility = View.GONE
            }
        }
        container.addView(view)


        addCellFactory(EstateDetailViews, 100, 1)

        // typeCode "2" lists layout, area, floors, lighting, address, access and building date.
        // Any other type lists building date, access, address, floors, layout and area, without
        // the lighting row.
        if (StringUtils.isSame(estate.typeCode, "2")) {
            view = EstateDetailViews.createDetailCell(topActivity!!,
                /*desc= */ resources.getString(R.string.estate_details_layout),
                /*value=*/ StringUtils.formatValue(estate.roomLayoutLabel),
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
            // The direction code is looked up in the compass map, and a missing code gives an
            // empty value.
            view = EstateDetailViews.createDetailCell(topActivity!!,
                    /*desc = */ "主要採光面",
                    /*value= */ StringUtils.formatValue(
                        if (PropertyCodes.getCompassDirections().containsKey(estate.direction))
                            PropertyCodes.getCompassDirections()[estate.direction].toString()
                        else ""),
                    /*search = */ SearchField.NORMAL)
            container.addView(view)

            addCellFactory(EstateDetailViews, 100, 1)
            container.addView(addressView)

            addCellFactory(EstateDetailViews, 100, 1)
            // With transports, the cell joins them one per line and adds the spannable from
            // buildTransportText. With none, it shows "-" and an empty spannable.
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
                /*value=*/ StringUtils.formatValue(estate.roomLayoutLabel),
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
        // No upper bound is checked, because the pager starts in the middle of its range in
        // bindCompanySection.
        companyPager.currentItem = companyPager.currentItem + 1
        updateCompanyPager(companyLayout, companyPager, estate.companies)
    }

    private fun showEstateConditions() {
        val activity = this.topActivity ?: return
        val resources = activity.resources
        val conditionLayout = view?.findViewById<View>(R.id.details_estate_condition_layout) as LinearLayout
        // Condition keys are resolved to strings. getIdentifier returns 0 for an unknown name, and
        // that is mapped to null.
        val (conditions, keys) = estate.splitConditionKeys(EstateType.USED_APARTMENT, { resources.getString(it) }, { resources.getIdentifier(it, "string", activity.packageName).takeIf { id -> id != 0 } })
        val allConditions = conditions + keys

        val valueLayout = view?.findViewById<View>(R.id.details_estate_condition_value) as LinearLayout
        valueLayout.removeAllViews()
        // The display order is all primary labels followed by all general labels, and only matched
        // ones are kept, in that order.
        val displayConditions = PropertyCodes.run { (getPrimaryConditionLabels().entries + getGeneralConditionLabels().entries).map {
            resources.getString(it.value)
        } }
        // Keeps the display order of the conditions.
        val matchedDisplayed = displayConditions.filter { allConditions.contains(it) }

        var panelLayout: View? = null
        // Two conditions fit in each panel. An even index inflates a new panel and fills its left
        // side, and an odd index fills the right. Three matches give [a,b] and [c, empty right].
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
        // With no conditions, both the value list and the whole condition area are hidden.
        if (valueLayout.childCount == 0) {
            valueLayout.visibility = View.GONE
        }
        conditionLayout.visibility = if (valueLayout.visibility == View.GONE) View.GONE else View.VISIBLE

        val brochureButton = view?.findViewById<View>(R.id.details_request_article_condition) as LinearLayout
        brochureButton.setOnClickListener { onBrochureConditionClick(activity, this) }
        val reserveButton = view?.findViewById<View>(R.id.details_reserve_article_condition) as LinearLayout
        // Reserve button in the condition area, tagged "condition". When it is hidden, the
        // brochure text is enlarged.
        EstateDetailViews.setupReserveButton(reserveButton, estate.reserveCode, "condition",
                articleId.orEmpty(), estateId.orEmpty(), activity)
        if (reserveButton.visibility == View.GONE) {
            val textView = brochureButton.findViewById<View>(R.id.details_request_button_text) as TextView
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(16F))
        }

        val favoriteButton = view?.findViewById<View>(R.id.details_favorite_button_condition) as LinearLayout
        // The condition-area favorite button appears only when saleStatusCode is "2".
        if (StringUtils.isEqual(estate.saleStatusCode, "2")) {
            favoriteButton.visibility = View.VISIBLE
            updateFavoriteButton(favoriteButton)

            favoriteButton.setOnClickListener { onFavoriteConditionClick(activity, this) }
        } else {
            favoriteButton.visibility = View.GONE
        }
    }

    private fun updateFavoriteButton(favoriteButton: LinearLayout) {
        // Does nothing when favoriteButtons is null or the fragment is not added.
        if (favoriteButtons == null || !this.isAdded) return
        // The button is kept so later favorite changes update it too. The same button is added
        // again on each call.
        favoriteButtons!!.add(favoriteButton)
        // The listing counts as a favorite when a stored entry for estateId has a non-empty bid.
        // The shared favorite flag is overwritten with that result on every call.
        val localArticle = dataManager?.projectStore?.findByCrossId(estateId)
        if (localArticle != null && localArticle.bid!!.length > 0) {
            EstateDetailViews.showFavoriteEnabled(topActivity!!, this.resources, favoriteButton)
            favorite = true
        } else {
            EstateDetailViews.showFavoriteDisabled(topActivity!!, this.resources, favoriteButton)
            favorite = false
        }
    }

    private fun bindFooterButtons() {
        // Every footer button is hidden first. Then one branch decides which of them come back.
        val footer = view?.findViewById<View>(R.id.details_request_footer) as LinearLayout
        footer.setOnClickListener { onBrochureFooterClick(this) }
        val reserveFooter = view?.findViewById<View>(R.id.details_reserve_footer) as LinearLayout
        reserveFooter.visibility = View.GONE
        val phoneNumberFooter = view?.findViewById<View>(R.id.details_tel_footer) as LinearLayout
        phoneNumberFooter.visibility = View.GONE
        val favoriteFooter = view?.findViewById<View>(R.id.details_favorite_footer) as LinearLayout
        favoriteFooter.visibility = View.GONE
        // saleStatusCode "2" shows only the favorite footer. Any other value tries the reserve
        // button, tagged "followup".
        if (StringUtils.isEqual(estate.saleStatusCode, "2")) {
            updateFavoriteButton(favoriteFooter)
            favoriteFooter.setOnClickListener { onFavoriteFooterClick(this) }
            favoriteFooter.visibility = View.VISIBLE
        } else {
            EstateDetailViews.setupReserveButton(reserveFooter, estate.reserveCode, "followup",
                    articleId.orEmpty(), estateId.orEmpty(), topActivity!!)
            if (reserveFooter.visibility == View.GONE) {
                // Without a reserve button the footer offers a phone call instead.
                val phoneNumber: String? = if (ConditionJsonParser.isNullOrEmptyList(estate.companies) || estate.companies.size <= 0) null else EstateTextFormatter.normalizeTel(estate.companies[0].telNum)
                // When isWebViewAvailable is true, the call footer stays hidden. Otherwise it
                // appears only when the number contains digits.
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
        // With no companies, the whole company layout is hidden.
        if (estate.companies.size > 0) {
            val layoutInflater = activity.layoutInflater
            val companyPagerLayout = layoutInflater.inflate(R.layout.estate_details_nayose_company_pager, null)
            val titleView = view?.findViewById<View>(R.id.details_estate_company_title) as TextView
            // The title appends the company count, so 3 companies give "(3社)".
            titleView.text = NoticeTexts.getCompanyNote() + "(" + estate.companies.size + "社)"
            val companyPager = companyPagerLayout.findViewById<View>(R.id.details_estate_company_view) as ViewPager
            val companies = estate.companies
            val typeCode = estate.typeCode
            val intentManager = this.intentManager!!
            val buildingName = estate.name
            val selectListener = object : CompanyPagerAdapter.CompanyListener {
                override fun onCompanySelected(company: ApplicationForm?) {
                    setDetailData(company)
                }
            }
            // Selecting a company in the adapter stores it through setDetailData for the later
            // notice.
            companyPager.setAdapter(CompanyPagerAdapter(activity, companies, typeCode, intentManager, buildingName, this, selectListener))
            val companyCountView = companyPagerLayout.findViewById<View>(R.id.details_estate_company_count) as TextView
            // The count is worked out before the jump below, from currentItem % size + 1. At item
            // 0 with 3 companies it reads "1/3".
            companyCountView.text = StringUtils.formatNumber(companyPager.getCurrentItem() % estate.companies.size + 1) + "/" + StringUtils.formatNumber(estate.companies.size)
            // The pager jumps to size * 50. For 3 companies that is item 150, and 150 % 3 = 0
            // keeps the first company while leaving room to page both ways.
            if (companyPager.getCurrentItem() == 0) {
                val n = estate.companies.size
                val targetN = n * 50
                companyPager.setCurrentItem(targetN)
            }
            // The arrows are shown only for more than one company. The left arrow appears once the
            // current item is no longer 0.
            if (estate.companies.size > 1) {
                val leftArrow = companyPagerLayout.findViewById<View>(R.id.details_estate_company_left_arrow) as ImageView
                val rightArrow = companyPagerLayout.findViewById<View>(R.id.details_estate_company_right_arrow) as ImageView
                leftArrow.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left_gray))
                if (companyPager.getCurrentItem() != 0) {
                    leftArrow.visibility = View.VISIBLE
                }
                rightArrow.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_right_gray))
                rightArrow.visibility = View.VISIBLE
                leftArrow.setOnClickListener { view -> onCompanyPrevClick(companyPager, this, companyLayout, view) }
                rightArrow.setOnClickListener { view -> showNextCompany(companyPager, companyLayout) }
            }
            companyPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Do nothing.
                }

                // State 2 is ViewPager.SCROLL_STATE_SETTLING, so the company views are refreshed
                // as a swipe settles.
                override fun onPageScrollStateChanged(value: Int) {
                    if (value == 2) {
                        updateCompanyPager(companyLayout, companyPager, estate.companies)
                    }
                }

                override fun onPageSelected(value: Int) {
                    // Do nothing.
                }
            })
            companyLayout.addView(companyPagerLayout)
        } else {
            companyLayout.visibility = View.GONE
        }
    }

    /**
     * 物件詳細オーバービューの各項目と、資料請求・予約・お気に入りボタンを表示する。
     */
    private fun buildOverviewSections() {
        // 物件詳細オーバービューのコンテナを取得
        val container = rootView?.findViewById<View>(R.id.details_estate_overview) as LinearLayout
        // Cleared first so binding again does not duplicate rows.
        container.removeAllViews()
        val viewFactory = EstateDetailViews
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //主要採光面の表示
        val codeMasters = PropertyCodes
        // The value is looked up in getRoomCountCategories() by structureCode, with an empty
        // string when absent, and passed through formatYen for the row labeled 主要採光面.
        val lightingCode = if (codeMasters.getRoomCountCategories().containsKey(estate.structureCode)) codeMasters.getRoomCountCategories()[estate.structureCode].toString() else ""
        val textFormatter = EstateTextFormatter
        val lightingText = textFormatter.formatYen(lightingCode)
        val defaultType = SearchField.NORMAL
        container.addView(viewFactory.createDetailCell(topActivity!!, "主要採光面", lightingText, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //棟番号表示
        val stringUtils = StringUtils
        val blockText = blank2Default(stringUtils.joinValues(estate.allBlockLabel, estate.allBlockNum))
        container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_all_block), blockText, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //建物状況表示
        val buildingStatus = blank2Default(codeMasters.getBuildStatuses()[estate.buildingStateDiv]?.toString())
        container.addView(viewFactory.createDetailCell(topActivity!!, "建物状況", buildingStatus, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //建物現況表示
        val occupancyStatus = blank2Default(codeMasters.getOccupancyStatuses()[estate.occupancyCode].toString())
        container.addView(viewFactory.createDetailCell(topActivity!!, "建物現況", occupancyStatus, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //入居可能時期表示
        val movableInText = blank2Default(textFormatter.formatLabelWithRemark(estate.roomsCode, estate.roomsRemark))
        container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_movable_into), movableInText, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //その他費用を表示
        val otherCosts = textFormatter.formatOtherCosts(estate.otherCostItem)
        // The other-costs row is added only when parseIntOrZero gives a positive number for the
        // formatted text.
        if (stringUtils.parseIntOrZero(otherCosts) > 0) {
            container.addView(viewFactory.createDetailCell(topActivity!!, "その他費用", blank2Default(otherCosts), defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //用途地域表示
        val usageZone = blank2Default(estate.usageZone)
        container.addView(viewFactory.createDetailCell(topActivity!!, "用途地域", usageZone, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //土地権利表示
        val landRight = blank2Default(estate.siteRightsFormLabel)
        container.addView(viewFactory.createDetailCell(topActivity!!, "土地権利形態", landRight, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //管理人の有無を表示
        val managerText = codeMasters.getWorkShifts()[estate.caretakerDiv]
        val managerLabel = blank2Default(managerText.toString())
        container.addView(viewFactory.createDetailCell(topActivity!!, "管理人", managerLabel, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //管理形態に関する表示
        val manageForm = blank2Default(textFormatter.getFacingLabel(estate.manageFormDiv))
        container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_manage_form), manageForm, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //コードが"2"の場合は管理組合を表示
        if (stringUtils.isEqual(estate.manageUnionFlg, "2")) {
            val coordination = blank2Default(textFormatter.getTrafficLabel(estate.manageUnionFlg))
            container.addView(viewFactory.createDetailCell(topActivity!!, "管理組合", coordination, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //管理会社の名称を表示
        val manageCompany = blank2Default(estate.manageCompanyName)
        // Optional rows, such as the manager company, builder, lease, renovation, history, quake
        // check and inspection, are skipped when their text is empty or "-".
        if (manageCompany.isNotEmpty() && manageCompany != "-") {
            container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_manage_company), manageCompany, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //駐車場表示
        val parking = blank2Default(textFormatter.formatCodeWithRemark(estate.mansionParkingDiv, estate.parkingRemark))
        container.addView(viewFactory.createDetailCell(topActivity!!, "駐車場・\n車庫", parking, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //構造・工法に関する表示
        val structure = blank2Default(estate.structure)
        container.addView(viewFactory.createDetailCell(topActivity!!, "構造・\n工法", structure, defaultType))
        container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        //施工会社の名称を表示
        val constructCompany = blank2Default(estate.constructCompanyName)
        if (constructCompany.isNotEmpty() && constructCompany != "-") {
            container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_construct_company), constructCompany, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //借地に関する項目表示
        val land = blank2Default(textFormatter.formatLeaseTerms(estate.landCode, estate.landArea, estate.landUse, estate.landRemark, estate.landNote))
        if (land.isNotEmpty() && land != "-") {
            container.addView(viewFactory.createDetailCell(topActivity!!, "借地", land, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //リフォーム履歴を表示
        val reform = blank2Default(textFormatter.joinPeriodInfo(estate.reformDate, estate.reformPeriod, estate.reformRemark))
        if (reform.isNotEmpty() && reform != "-") {
            container.addView(viewFactory.createDetailCell(topActivity!!, "リフォーム履歴", reform, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //住宅履歴情報を表示
        val residenceHistory = blank2Default(codeMasters.getBuildingPermitNotes()[estate.housingHistoryDiv]?.toString())
        if (residenceHistory.isNotEmpty() && residenceHistory != "-") {
            container.addView(viewFactory.createDetailCell(topActivity!!, "住宅履歴情報", residenceHistory, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //耐震診断を表示
        val earthquake = blank2Default(textFormatter.formatCodeWithPeriod(estate.quakeproofPeriodDiv, estate.quakeproofPeriod))
        if (earthquake.isNotEmpty() && earthquake != "-") {
            container.addView(viewFactory.createDetailCell(topActivity!!, "耐震診断", earthquake, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        //建物検査を表示
        val inspection = blank2Default(textFormatter.formatNumPeriodRemark(estate.buildingTestPeriodDiv, estate.buildingTestPeriod, estate.buildingTestRemark))
        if (inspection.isNotEmpty() && inspection != "-") {
            container.addView(viewFactory.createDetailCell(topActivity!!, "建物検査", inspection, defaultType))
            container.addView(viewFactory.createImageView(100, 1, topActivity!!))
        }
        // 備考項目を表示
        val remarksContainer = rootView?.findViewById<LinearLayout>(R.id.details_estate_remark_table)
        // Each remark pair becomes a row. The first gets borders on both sides and the rest only a
        // bottom border, so rows stack without doubled lines.
        val fields = textFormatter.buildOtherRemarks(estate.workDetails)
        // コンテナから一旦全てのViewを削除
        remarksContainer?.removeAllViews()
        for ((index, pair) in fields.withIndex()) {
            val (labelText, valueText) = pair
            val activity = topActivity
            // Rows are skipped once the activity is gone.
            if (activity != null) {
                val border = if (index == 0) InfoRowBuilder.BorderStyle.BOTH else InfoRowBuilder.BorderStyle.BOTTOM
                // 項目セルを生成してコンテナに追加
                val view = InfoRowBuilder(activity, labelText, valueText, border).createView()
                if (view != null && remarksContainer != null) {
                    remarksContainer.addView(view)
                }
            }
        }
        //ボタン表示処理
        val requestButton = rootView?.findViewById<View>(R.id.details_request_article_summary) as LinearLayout
        val reserveButton = rootView?.findViewById<View>(R.id.details_reserve_article_summary) as LinearLayout
        val favoriteButton = rootView?.findViewById<View>(R.id.details_favorite_button_article_summary) as LinearLayout
        requestButton.visibility = View.VISIBLE
        requestButton.setOnClickListener { onBrochureClick(it) }
        reserveButton.visibility = View.VISIBLE
        // Reserve button in the summary area, tagged "middle". When it is hidden, the brochure
        // text is enlarged.
        viewFactory.setupReserveButton(reserveButton, estate.reserveCode, "middle", articleId.orEmpty(), estateId.orEmpty(), topActivity!!)
        // 予約ボタンの表示が無い場合は資料請求ボタンのテキストサイズを大きくする
        if (reserveButton.visibility == View.GONE) {
            requestButton.findViewById<TextView>(R.id.details_request_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f.toPixels())
        }
        favoriteButton.visibility = View.VISIBLE
        // The summary and bottom favorite buttons are both registered, so every favorite change
        // updates them.
        updateFavoriteButton(favoriteButton)
        favoriteButton.setOnClickListener { onFavoriteClick(it) }
        bindQrCode(rootView)
        bindShareButton(rootView)
        //画面下部のお気に入りボタン
        val favoriteFab = rootView?.findViewById<View>(R.id.details_favorite_button_under) as LinearLayout
        updateFavoriteButton(favoriteFab)
        favoriteFab.setOnClickListener { onFavoriteBottomClick(it) }
    }

    /** 資料請求ボタンをタップした時に呼ばれる。 */
    private fun onBrochureClick(v: View) {
        // Summary brochure tap, logged as "middle" with the type code. It starts a plain inquiry.
        AnalyticsLogger.sendScreenLog(topActivity, page, "brochure", "middle", "0", estate.typeCode)
        startInquiry()
    }

    /** お気に入りボタンをタップした時に呼ばれる。 */
    private fun onFavoriteClick(v: View) {
        // Summary favorite tap, logged as "fd". It toggles using the cached flag.
        AnalyticsLogger.sendScreenLog(topActivity, page, "favreg", "fd", "0", articleId)
        if (!favorite) {
            addToFavorites(null)
        } else {
            removeFromFavorites()
        }
    }

    /** 画面下部のお気に入りボタンをタップした時に呼ばれる。 */
    private fun onFavoriteBottomClick(v: View) {
        // Bottom favorite tap, logged as "bottom". It toggles the same way.
        AnalyticsLogger.sendScreenLog(topActivity, page, "favreg", "bottom", "0", articleId)
        if (!favorite) {
            addToFavorites(null)
        } else {
            removeFromFavorites()
        }
    }

    /**
     * 会社情報欄と通報フォーム、注意書きを表示する。
     */
    private fun bindCompanySection() {
        val activity = topActivity ?: return

        val container = rootView?.findViewById<View>(R.id.details_estate_company) as LinearLayout
        container.removeAllViews()
        // 通報フォームを設定
        val textViewReport = rootView?.findViewById<View>(R.id.details_vio_report_form) as TextView
        // managementFlag "2" uses the paged company view with no padding and hides the report
        // form. Other values list each agent company with 20 padding and show the report link as
        // clickable HTML.
        if (StringUtils.isEqual(estate.managementFlag, "2")) {
            container.setPadding(0, 0, 0, 0)
            bindCompanySection(container)
            textViewReport.visibility = View.GONE
        } else {
            val padding = 20.toPixels()
            container.setPadding(padding, padding, padding, padding)
            addCompanyViews(container)
            textViewReport.setLinkTextColor(ContextCompat.getColor(activity, R.color.link_color))
            textViewReport.movementMethod = LinkMovementMethod.getInstance()
            textViewReport.text = HtmlCompat.fromHtml(buildInquiryReportLink(estateId ?: "", false), HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        // 注意書きを設定
        val caution = rootView?.findViewById<View>(R.id.details_caution_text) as TextView
        // The tax note is set in every case, whichever company view was chosen.
        caution.text = NoticeTexts.taxNote
    }

    private fun createSimilarEstateItem(listItem: List<SearchResultItem>, indexKey: Int): View?
    {
        // Returns null when the activity is gone, and addGroupedViews then adds nothing.
        val topActivity = this.topActivity ?: return null
        val container = topActivity.layoutInflater.inflate(R.layout.estate_details_item_match, null)

        // 左側の処理
        val leftImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image1)
        // The first image's thirdValue is used when it is non-empty. Otherwise the bundled
        // no_image drawable is shown.
        if (listItem.get(0).images.isNotEmpty() && StringUtils.length(listItem.get(0).images.get(0).thirdValue) > 0)
        {
            leftImage.setImageURI(Uri.parse(listItem.get(0).images.get(0).thirdValue), topActivity)
        }
        else
        {
            leftImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
        }

        val leftName = container.findViewById<TextView>(R.id.details_estate_recent_name1)
        leftName.text = listItem.get(0).name

        val leftPrice = container.findViewById<TextView>(R.id.details_estate_recent_price1)
        leftPrice.text = listItem.get(0).priceLabel

        val leftNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest1)
        // Items with transports show buildFloorText. Items without show "-".
        if(listItem.get(0).transports.isNotEmpty())
        {
            leftNearest.text = buildFloorText(listItem.get(0))
        }
        else
        {
            leftNearest.text = "-"
        }

        val leftLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_left)
        // Opens the left item's detail unless the navigation lock is held. The logged position is
        // indexKey * 2 + 1, so row 2 logs "5".
        leftLabel.setOnClickListener {
            if (FragmentNavigator.tryLock())
            {
                return@setOnClickListener
            }
            val ft = topActivity.supportFragmentManager.beginTransaction()
            val crossId = listItem.get(0).crossId
            val kind = listItem.get(0).kind
            val estateId = listItem.get(0).buildingId
            val name = listItem.get(0).name
            val selectedfragment = EstateDetailFragment4.newInstance(crossId, estateId, kind, name)

            ft.replace(R.id.container, selectedfragment)
            ft.addToBackStack(null)
            topActivity.getPendingFragmentManager().commitTransaction(ft)

            AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 1).toString(), estateId)
        }

        val leftIcon = container.findViewById<ImageView>(R.id.new_read_icon1)
        val lmanager = dataManager
        val lstore = lmanager?.recentListingStore
        // An item found in recentListingStore by crossId gets the read background and icon. Items
        // not found hide the icon.
        val leftRecent = lmanager?.let { if (lstore == null) null else lstore.findByCrossId(listItem.getOrNull(0)?.crossId) }
        if(leftRecent == null)
        {
            leftIcon.visibility = View.GONE
        }
        else
        {
            leftLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
            leftIcon.visibility = View.VISIBLE
        }
        // The icon's tag holds the crossId, or an empty string.
        leftIcon.tag = listItem.getOrNull(0)?.crossId ?: ""

        // 右側の処理
        if (listItem.size > 1)
        {
            val rightImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image2)
            if (listItem.get(1).images.isNotEmpty() && StringUtils.length(listItem.get(1).images.get(0).thirdValue) > 0) {
                rightImage.setImageURI(Uri.parse(listItem.get(1).images.get(0).thirdValue), topActivity)
            } else {
                rightImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
            }

            val rightName = container.findViewById<TextView>(R.id.details_estate_recent_name2)
            rightName.text = listItem.get(1).name

            val rightPrice = container.findViewById<TextView>(R.id.details_estate_recent_price2)
            rightPrice.text = listItem.get(1).priceLabel

            val rightNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest2)
            if(listItem.get(1).transports.isNotEmpty())
            {
                rightNearest.text = buildFloorText(listItem.get(1))
            }
            else
            {
                rightNearest.text = "-"
            }

            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            rightLabel.setOnClickListener {
                if (FragmentNavigator.tryLock())
                {
                    return@setOnClickListener
                }
                val ft = topActivity.supportFragmentManager.beginTransaction()
                val crossId = listItem.get(1).crossId
                val kind = listItem.get(1).kind
                val estateId = listItem.get(1).buildingId
                val name = listItem.get(1).name
                val selectedfragment = EstateDetailFragment4.newInstance(crossId, estateId, kind, name)

                ft.replace(R.id.container, selectedfragment)
                ft.addToBackStack(null)
                topActivity.getPendingFragmentManager().commitTransaction(ft)

                AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 2).toString(), estateId)
            }

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            val rmanager = dataManager
            val rstore = rmanager?.recentListingStore
            val rightRecent = rmanager?.let { if (rstore == null) null else rstore.findByCrossId(listItem.getOrNull(1)?.crossId) }
            if(rightRecent == null)
            {
                rightIcon.visibility = View.GONE
            }
            else
            {
                rightLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
                rightIcon.visibility = View.VISIBLE
            }
            rightIcon.tag = listItem.getOrNull(1)?.crossId ?: ""
        }
        else
        {
            // 右側にデータがない場合
            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            rightLabel.visibility = View.INVISIBLE

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            rightIcon.tag = ""
        }

        return container
    }

    private fun createRecentEstateItem(listItem: List<PropertyDetail>, indexKey: Int): View?
    {
        val topActivity = this.topActivity ?: return null
        val container = topActivity.layoutInflater.inflate(R.layout.estate_details_item_match, null)

        // 左側の処理
        val leftLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_left)
        // Rows for new apartments are fixed at a height of 290.toPixels(). The right cell gets the
        // same height below.
        val recentLeftLabelLayoutParams = leftLabel.layoutParams
        recentLeftLabelLayoutParams.height = 290.toPixels()
        leftLabel.layoutParams = recentLeftLabelLayoutParams

        val leftImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image1)
        // These images are plain URL strings. An empty first entry falls back to no_image.
        if (listItem.get(0).images.isNotEmpty() && StringUtils.length(listItem.get(0).images.get(0)) > 0) {
            leftImage.setImageURI(Uri.parse(listItem.get(0).images.get(0)), topActivity)
        } else {
            leftImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
        }

        val leftName = container.findViewById<TextView>(R.id.details_estate_recent_name1)
        leftName.text = listItem.get(0).buildingName

        val leftPrice = container.findViewById<TextView>(R.id.details_estate_recent_price1)
        // The price slot shows the chosen floor's text via bindMadoriText, not a price field.
        bindMadoriText(leftPrice, listItem.get(0))

        val leftNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest1)
        // The first tag is shown, or "-" when there are no tags.
        if(listItem.get(0).tags.isNotEmpty())
        {
            leftNearest.text = listItem.get(0).tags.get(0)
        }
        else
        {
            leftNearest.text = "-"
        }

        val leftMovable = container.findViewById<TextView>(R.id.details_estate_recent_movable1)
        // The move-in date is shown, or "未定" when blank.
        leftMovable.text = blank2Default(listItem.get(0).moveInDate, "未定")
        leftMovable.visibility = View.VISIBLE

        leftLabel.setOnClickListener {
            if (FragmentNavigator.tryLock())
            {
                return@setOnClickListener
            }
            val ft = topActivity.supportFragmentManager.beginTransaction()
            // The navigation arguments map estateId to crossId, title to kind and subtitle to
            // estateId. The logged position is indexKey * 2 + 1.
            val crossId = listItem.get(0).estateId
            val kind = listItem.get(0).title
            val estateId = listItem.get(0).subtitle
            val name = listItem.get(0).buildingName
            val selectedfragment = EstateDetailFragment4.newInstance(crossId, estateId, kind, name)
            ft.replace(R.id.container, selectedfragment)
            ft.addToBackStack(null)
            topActivity.getPendingFragmentManager().commitTransaction(ft)

            AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 1).toString(), estateId)
        }

        val leftIcon = container.findViewById<ImageView>(R.id.new_read_icon1)
        val lmanager = dataManager
        val lstore = lmanager?.recentListingStore
        // The read mark is found by estateId in recentListingStore, the same value stored in the
        // icon's tag.
        val leftRecent = lmanager?.let { if (lstore == null) null else lstore.findByCrossId(listItem.get(0).estateId) }
        if(leftRecent == null)
        {
            leftIcon.visibility = View.GONE
        }
        else
        {
            leftLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
            leftIcon.visibility = View.VISIBLE
        }
        leftIcon.tag = listItem.get(0).estateId

        // 右側の処理
        if (listItem.size > 1)
        {
            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            val recentRightLabelLayoutParams = rightLabel.layoutParams
            recentRightLabelLayoutParams.height = 290.toPixels()
            rightLabel.layoutParams = recentRightLabelLayoutParams

            val rightImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image2)
            if (listItem.get(1).images.isNotEmpty() && StringUtils.length(listItem.get(1).images.get(0)) > 0) {
                rightImage.setImageURI(Uri.parse(listItem.get(1).images.get(0)), topActivity)
            } else {
                rightImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
            }

            val rightName = container.findViewById<TextView>(R.id.details_estate_recent_name2)
            rightName.text = listItem.get(1).buildingName

            val rightPrice = container.findViewById<TextView>(R.id.details_estate_recent_price2)
            bindMadoriText(rightPrice, listItem.get(1))

            val rightNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest2)
            if(listItem.get(1).tags.isNotEmpty())
            {
                rightNearest.text = listItem.get(1).tags.get(0)
            }
            else
            {
                rightNearest.text = "-"
            }

            val rightMovable = container.findViewById<TextView>(R.id.details_estate_recent_movable2)
            rightMovable.text = blank2Default(listItem.get(1).moveInDate, "未定")
            rightMovable.visibility = View.VISIBLE

            rightLabel.setOnClickListener {
                if (FragmentNavigator.tryLock())
                {
                    return@setOnClickListener
                }
                val ft = topActivity.supportFragmentManager.beginTransaction()
                val crossId = listItem.get(1).estateId
                val kind = listItem.get(1).title
                val estateId = listItem.get(1).subtitle
                val name = listItem.get(1).buildingName
                val selectedfragment = EstateDetailFragment4.newInstance(crossId, estateId, kind, name)
                ft.replace(R.id.container, selectedfragment)
                ft.addToBackStack(null)
                topActivity.getPendingFragmentManager().commitTransaction(ft)

                AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 2).toString(), estateId)
            }

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            val rmanager = dataManager
            val rstore = rmanager?.recentListingStore
            val rightRecent = rmanager?.let { if (rstore == null) null else rstore.findByCrossId(listItem.get(1).estateId) }
            if(rightRecent == null)
            {
                rightIcon.visibility = View.GONE
            }
            else
            {
                rightLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
                rightIcon.visibility = View.VISIBLE
            }
            rightIcon.tag = listItem.get(1).estateId
        }
        else
        {
            // 右側にデータがない場合
            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            // The right cell is kept INVISIBLE so the single left item keeps its width.
            rightLabel.visibility = View.INVISIBLE

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            rightIcon.tag = 400.toPixels()
        }

        return container
    }

    companion object {
        /**
         * Creates the fragment instance.
         */
        fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3 = EstateDetailFragment3(needOpenKuchikomi)

        private val TAG: String = EstateDetailFragment3::class.java.simpleName

        private fun restoreScrollPosition(fragment: EstateDetailFragment3) {
            // Scrolls the detail view back to savedScrollY. bindEstateDetails2 posts this so it
            // runs after layout.
            fragment.detailsScrollView?.scrollTo(0, fragment.savedScrollY)
        }

        private fun onMapLinkClick(topActivity: TopActivity, fragment: EstateDetailFragment3, ignoredView: View?) {
            // The map image tap is logged with "_" and opens the map preview. The icon handler
            // below does the same.
            AnalyticsLogger.sendScreenLog(
                topActivity,
                fragment.page,
                "map",
                "_",
                "0",
                fragment.estate.typeCode
            )
            fragment.openMapPreview()
        }

        private fun onMapIconClick(topActivity: TopActivity, fragment: EstateDetailFragment3, ignoredView: View?) {
            AnalyticsLogger.sendScreenLog(
                topActivity,
                fragment.page,
                "map",
                "_",
                "0",
                fragment.estate.typeCode
            )
            fragment.openMapPreview()
        }

        private fun onRemoveFavoriteClick(fragment: EstateDetailFragment3, ignoredView: View?) {
            // The clicked view is not needed for removal. The log uses the header label "hd".
            if (fragment.favoriteButtons != null) {
                fragment.removeFromFavorites()
                AnalyticsLogger.sendScreenLog(
                    fragment.topActivity,
                    fragment.page,
                    "favreg",
                    "hd",
                    "0",
                    fragment.articleId
                )
            }
        }

        private fun onAddFavoriteClick(fragment: EstateDetailFragment3, ignoredView: View?) {
            if (fragment.favoriteButtons != null) {
                // The clicked view is passed on, so an ImageButton gets the heart icon and bounce
                // in addToFavorites.
                fragment.addToFavorites(ignoredView)
                AnalyticsLogger.sendScreenLog(
                    fragment.topActivity,
                    fragment.page,
                    "favreg",
                    "hd",
                    "0",
                    fragment.articleId
                )
            }
        }

        private fun onMapButtonClick(topActivity: TopActivity, fragment: EstateDetailFragment3, ignoredView: View?) {
            // The neighboring-maps button is logged as "btn" and opens the same map preview.
            AnalyticsLogger.sendScreenLog(
                topActivity,
                fragment.page,
                "map",
                "btn",
                "0",
                fragment.estate.typeCode
            )
            fragment.openMapPreview()
        }

        private fun onBrochureConditionClick(topActivity: TopActivity, detail: EstateDetailFragment3) {
            // Condition-area brochure tap, logged as "um". It starts a plain inquiry.
            AnalyticsLogger.sendScreenLog(topActivity, detail.page, "brochure", "um", "0", detail.estate.typeCode)
            detail.startInquiry()
        }

        private fun onFavoriteConditionClick(topActivity: TopActivity, detail: EstateDetailFragment3) {
            AnalyticsLogger.sendScreenLog(topActivity, detail.page, "favreg", "hd", "0", detail.articleId)
            // Toggles based on favorite, which holds the result of the last
            // updateFavoriteButton call.
            if (!detail.favorite) {
                detail.addToFavorites(null)
            } else {
                detail.removeFromFavorites()
            }
        }

        private fun onBrochureFooterClick(detail: EstateDetailFragment3) {
            // Footer brochure tap, logged as "followup" with the type code.
            AnalyticsLogger.sendScreenLog(detail.topActivity, detail.page, "brochure", "followup", "0", detail.estate.typeCode)
            detail.startInquiry()
        }

        private fun onFavoriteFooterClick(detail: EstateDetailFragment3) {
            // Footer favorite tap. It toggles using the cached favorite flag.
            AnalyticsLogger.sendScreenLog(detail.topActivity, detail.page, "favreg", "followup", "0", detail.estate.typeCode)
            if (!detail.favorite) {
                detail.addToFavorites(null)
            } else {
                detail.removeFromFavorites()
            }
        }

        private fun onCallFooterClick(detail: EstateDetailFragment3, phoneNumber: String?, view: View) {
            // Dials the number taken from the first company in bindFooterButtons.
            AnalyticsLogger.sendScreenLog(detail.topActivity, detail.page, "call", "followup", "0", detail.estate.typeCode)
            EstateDetailViews.dialPhone(phoneNumber, detail.topActivity!!)
        }

        private fun onCompanyPrevClick(companyPager: ViewPager, detail: EstateDetailFragment3, companyLayout: LinearLayout, view: View) {
            // The pager does not step below item 0, and the company views are refreshed either
            // way.
            if (companyPager.getCurrentItem() > 0) {
                companyPager.setCurrentItem(companyPager.getCurrentItem() - 1)
            }
            detail.updateCompanyPager(companyLayout, companyPager, detail.estate.companies)
        }
    }
}
