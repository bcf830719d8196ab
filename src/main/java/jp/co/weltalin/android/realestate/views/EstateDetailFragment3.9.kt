package jp.co.weltalin.android.realestate.views

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.customlog.ViewLogParamList
import extensions.toPixels
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing2.ApplicationForm
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.search3.EstateDetailsApiService
import app.search3.KuchikomiApiCombineService
import app.search3.NewApartDetailsService
import app.search3.StaticMapUrl
import config.AppConfig
import util.StringUtils
import inquiry.EstateDetailViews
import inquiry.ReviewSection
import kotlin.concurrent.thread

/**
 * 物件情報表示
 */
open class EstateDetailFragment3 @JvmOverloads constructor(
    needOpenKuchikomi: Boolean = false
) : BaseFragment(), EstateDetailListener, EstateDetailCallback, BaseFragment.BaseFragmentListener {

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
    private var bid3 = ""
    private var articleId = ""
    private var estateId2 = ""
    private var nayoseKey = ""

    // お気に入りボタングループ
    private var favoriteButtons: MutableList<LinearLayout>? = ArrayList()

    // コントロール
    private var estate = PropertyListing()

    // コントロール
    private val layoutId = 10

    // マッチングアイテム
    private val itemsByKind: MutableMap<Int, List<PropertyDetail>> = HashMap()

    private var layoutPending = true

    private val favoriteItem = ViewLogParamList()

    // お気に入り追加ボタンのリスナー
    private val addFavoriteListener = View.OnClickListener { addToFavorites(it) }

    // お気に入り削除ボタンのリスナー
    private val removeFavoriteListener = View.OnClickListener { removeFromFavorites() }

    /**
     * 口コミ欄までスクロールする
     *
     * @param changed チェンジフラグ
     */
    override fun onChanged(changed: Boolean) {
        // Nothing scrolls when changed is false.
        if (!changed) {
            return
        }

        val v = rootView ?: return
        val scrollView = detailsScrollView ?: return

        val note = v.findViewById<View>(R.id.note_image)
        // The note is placed below the action bar, the listIndex offset and the jump button group,
        // so those bars don't cover it.
        val topMargin = (topActivity?.supportActionBar?.height ?: 0) + (intentManager?.listIndex ?: 0)
        val topMargin2 = topMargin + (jumpDetailsButtonGroup?.height ?: 0)
        ReviewSection.scrollToNote(scrollView, note, topMargin2)
    }

    /**
     * ヘッダーの表示
     */
    @TargetApi(30)
    override fun updateHeaderVisibility() {
        if (context == null)
            return

        val activity = topActivity ?: return

        super.updateHeaderVisibility()

        val v = rootView

        val structureOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match_structure)
        val structureCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_structure_float)
        // A float header shows while scrollTop lies between the section's top and a point 100dp
        // above its bottom. A hidden section gives a bound of 0, so its condition fails.
        val structureOpen = if (structureOpenView?.visibility == View.VISIBLE) structureOpenView.bottom - 100.toPixels() else 0

        val usedOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match)
        val usedCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_float)
        // This section ends its float range 180dp above its bottom, not 100dp.
        val usedOpen = if (usedOpenView?.visibility == View.VISIBLE) usedOpenView.bottom - 180.toPixels() else 0

        val historyOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match_history)
        val historyCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_history_float)
        val historyOpen = if (historyOpenView?.visibility == View.VISIBLE) historyOpenView.bottom - 100.toPixels() else 0

        val apartOpenView = v?.findViewById<LinearLayout>(R.id.details_estate_match_newapart)
        val apartCloseView = v?.findViewById<LinearLayout>(R.id.details_estate_match_newapart_float)
        val apartOpen = if (apartOpenView?.visibility == View.VISIBLE) apartOpenView.bottom - 100.toPixels() else 0

        // All float headers are hidden first, so at most one is visible after the chain below.
        structureCloseView?.visibility = View.GONE
        usedCloseView?.visibility = View.GONE
        historyCloseView?.visibility = View.GONE
        apartCloseView?.visibility = View.GONE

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

        if (!layoutPending) {
            // The section is revealed only when its child count, less one, equals the number of
            // stored rows.
            val ncount = (apartOpenView?.childCount ?: 0) - 1
            if (ncount == itemsByKind.size) {
                apartOpenView?.visibility = View.VISIBLE

                val screenHeight: Int
                // API 30 and above read the height from window metrics. Older versions fall back
                // to the default display size.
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

                // This runs once displayMode falls above the bottom edge of the visible area,
                // which is scrollTop plus the screen height.
                if (displayMode < scrollTop + screenHeight) {
                    // Setting the flag keeps this block from running again on later scroll
                    // callbacks.
                    layoutPending = true

                    // リフレッシュ条件
                    val count = apartOpenView?.childCount
                    // Rows are added from index count - 1 only when the section has at least one
                    // row and its row count differs from the stored rows.
                    if (apartOpenView != null && count != null && count - 1 > 0 && count - 1 != itemsByKind.size) {
                        addMatchItems(apartOpenView, count - 1)
                    }
                }
            }
        }

        // When this returns early, the jump button group is left where it is.
        if (!BaseFragment.isActive() && jumpDetailsButtonGroup?.visibility != View.VISIBLE) {
            return
        }

        // The jump buttons slide away only when no float header is shown and the scroll is past
        // the threshold. Otherwise they slide back in.
        if (structureCloseView?.visibility != View.VISIBLE
            && usedCloseView?.visibility != View.VISIBLE
            && historyCloseView?.visibility != View.VISIBLE
            && apartCloseView?.visibility != View.VISIBLE
            && getScrollThreshold() < scrollTop) {
            EstateDetailViews.slideAwayView(jumpDetailsButtonGroup, true, 0L)
        } else {
            EstateDetailViews.slideAwayView(jumpDetailsButtonGroup, false, 0L)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Loading runs on a separate thread so onAttach returns without waiting for it.
        thread {
            favoriteItem.load(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pageId = articleId
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // onLayoutChanged reads views from rootView, so it is skipped before the view exists.
        if (rootView != null)
            onLayoutChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = topActivity ?: return null
        val layoutId = R.layout.estate_details_usedapart_main

        setLayoutResId(layoutId)
        // This is read before super.onCreateView, so it tells a view that already existed from a
        // first creation.
        val viewSetted = rootView != null
        super.onCreateView(inflater, container, savedInstanceState)

        if (viewSetted) {
            activity.title = estate.title + " " + estate.layout

            val structureOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_structure)
            if(structureOpenView != null) updateRecentViewColors(structureOpenView)

            val usedOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match)
            if(usedOpenView != null) updateRecentViewColors(usedOpenView)

            val historyOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_history)
            if(historyOpenView != null) updateRecentViewColors(historyOpenView)

            val apartOpenView = rootView?.findViewById<LinearLayout>(R.id.details_estate_match_newapart)
            if(apartOpenView != null) updateRecentViewColors(apartOpenView)

            val dataManager = dataManager
            val projectStore = dataManager?.projectStore
            // The favorite state is read again only when the store is missing or disagrees with
            // the cached flag. A missing store leaves it false.
            if (dataManager == null || projectStore == null || favorite != projectStore.containsBid(bid3)) {
                val projectStore2 = dataManager?.projectStore

                favorite = projectStore2?.containsBid(bid3) ?: false
                favoriteButtons?.forEach {
                    if (favorite) {
                        EstateDetailViews.showFavoriteEnabled(activity, resources, it)
                        updateFavoriteButtons(favorite, removeFavoriteListener)
                    } else {
                        EstateDetailViews.showFavoriteDisabled(activity, resources, it)
                        updateFavoriteButtons(favorite, null, addFavoriteListener)
                    }
                }
            }

            val view = rootView?.findViewById<View>(R.id.details_loan_view)
            // A zero or negative loan hides the price row and shows the prompt text.
            if (estate.monthlyLoan > 0) {
                view?.findViewById<View>(R.id.details_loan_price_view)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.details_loan_price)?.text = StringUtils.formatNumber(estate.monthlyLoan) + "円/月"
                view?.findViewById<TextView>(R.id.details_loan_btn_text)?.text = "設定値を修正する"
            } else {
                view?.findViewById<View>(R.id.details_loan_price_view)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.details_loan_btn_text)?.text = "月々のお支払いの目安を調べる"
            }
        } else {
            // With an empty bid3, no detail request is made.
            if (bid3.isNotEmpty()) {
                if (estateId2.isNotEmpty()) {
                    activity.title = estateId2
                }

                // Details are loaded in release builds or when debug mode is off. Otherwise the
                // ended dialog is shown.
                if (AppConfig.isRelease() || !DebugFragment.isDebugMode()) {
                    EstateDetailsApiService(activity, this, articleId).loadDetail(bid3)
                } else {
                    showEndedDialog()
                }
            }
        }

        return rootView
    }

    /**
     * 地図画像を更新する
     */
    fun onLayoutChanged() {
        // A fragment that is not added has no activity to build the map URL from.
        if (!isAdded) {
            return
        }

        val imageView = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_static_map)
        if (imageView?.visibility != View.GONE) {
            val uri = Uri.parse(
                StaticMapUrl.buildUrl(
                    estate.latitude,
                    estate.longitude,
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
        loader = null
    }

    override fun addEstateMatches(handle: NewApartDetailsService, results: List<PropertyDetail>?) {
        if (!isAdded) {
            return
        }

        // Null or empty results leave the stored rows unchanged and skip the layout.
        results ?: return
        if (results.isEmpty())
            return

        // 表示用データ
        var i = 0
        // Results are packed two per row and each row is stored under the next free key, so later
        // calls append. Example: with 2 rows already stored, 5 results give rows 2 = [r0, r1], 3 =
        // [r2, r3] and 4 = [r4].
        while (i < results.size) {
            val data: MutableList<PropertyDetail> = ArrayList()
            data.add(results[i])
            if (i + 1 < results.size) {
                // The pre-increment takes the pair's second item; the ++i below then moves past
                // it.
                data.add(results[++i])
            }

            // アイテム追加(１列２個まで)
            itemsByKind[itemsByKind.size] = data
            ++i
        }

        val v = rootView
        // Rows are laid out again from index 0, including rows stored by earlier calls.
        addMatchItems(v?.findViewById(R.id.details_estate_match_newapart), 0)
    }

    fun setDetailData(data: ApplicationForm?) {
        detailData = data
    }

    override fun isTrackingEnabled(): Boolean {
        return favorite
    }

    override fun onFavoriteResult(handle: ApiRequest, result: OkHttpCommonManager.Result?): Boolean {
        var ret = false

        return ret
    }

    /**
     * 物件IDを取得する
     *
     * @return 物件ID
     */
    protected val estateId: String get() {
        return bid3
    }

    /**
     * 物件情報を取得する
     *
     * @return 物件情報
     */
    protected val estateInfo: PropertyListing get() {
        return estate
    }

    /**
     * ソースを取得する
     *
     * @return ソース名
     */
    protected val source: String get() {
        return articleId
    }

    /**
     * リファラーを取得する
     *
     * @return リファラー
     */
    protected val referrer: String get() {
        return referrerId
    }

    companion object {

        fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3 {
            return EstateDetailFragment3(needOpenKuchikomi)
        }
    }
}
