package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.telvavia.SortOrderDialog
import conditions.SearchCondition
import app.realestate.core.CrashReporter
import app.customlog.ViewLogParamList
import app.estate.ui2.NearCityDialog
import app.estate.ui2.StationSelectDialog2
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.estate.ui.EstateListAdapter5
import app.estate.ui.PropertyItem
import app.estate.ui.TreeItem
import inquiry.CustomViewDialog
import inquiry.EstateDetailViews
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.PushTopicManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.views.widget.OverScrollListView
import app.listing.ListViewListener
import org.json.JSONObject
import app.search3.KuchikomiScoreApiBatchService
import app.search3.ListingPagePresenter
import app.search3.SavedSearchConditionSaver
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.FileUtils
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import util.StringUtils
import java.util.Date

/**
 * 物件一覧画面
 */
class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {

    companion object {
        private val TAG = EstateListFragment::class.java.simpleName
    }

    /**
     * リスト追加モード
     */
    enum class AddMode {
        /**
         * 最初からロードする場合
         */
        ADD_FIRST,

        /**
         * 2ページ目以降から追加
         */
        ADD_AFTER_FIRST
    }

    private var nearCityDialog: NearCityDialog? = null
    private var stationSelectDialog: StationSelectDialog2? = null

    private lateinit var rootView: View

    private var estateListLoader: ListingPagePresenter? = null

    // ListView用のAdapter
    private var adapter: EstateListAdapter5? = null

    private lateinit var listView: OverScrollListView

    private var firstIndex: Int = 0
    private var lastChildTop: Int = 0
    private var lastChildHeight: Int = 0
    private var loadedCount = 0

    private var hasHeader: Boolean = false
    private var hasMore = true
    private var hasHeaderShown: Boolean = false

    private var adCount = 0
    private var currentPage2 = 0
    private var maxResultCount = 0

    private lateinit var bottomBar: LinearLayout

    private var saveIcon: ImageView? = null
    private var saveText: TextView? = null

    private var emptyView: View? = null

    private var countText: TextView? = null

    private lateinit var searchPanel: SortOrderDialog

    private var confirmDialog: AlertDialog? = null
    private var alertDialog: AlertDialog? = null

    private var estateInfoList: List<PropertyItem>? = null

    private var bannerEnabled = true

    private var cachedItems: List<PropertyItem>? = null

    private var addedCount = 0
    private var itemCount = 0

    /**
     * 物件追加モード
     */
    private var addMode = AddMode.ADD_FIRST

    private var commentPrList: List<PropertyItem> = ArrayList()

    private lateinit var currentTitle: String

    private var isRefreshing = false

    private var jsonData: JSONObject? = null

    private var estateById: Map<String, PropertyItem> = HashMap()

    private var isRefreshing2 = false

    private var dataHolder: CustomViewDialog? = null

    private var allLoaded = false

    private var lastUpdated: Date? = null

    private var firstLoad = false
    private var isPaused = false

    private var treeItems: List<TreeItem> = ArrayList()

    private var selectedLine = Line()

    private var crossBuySearch = false
    private var unreadSetUp = false

    private var cachedEstateById: Map<String, PropertyItem>? = null

    private var animationEnabled = true
    private var dateVisible = false

    private var keywords: List<String> = ArrayList()
    private var lastKeyword = ""

    private var selectedIds: List<Int> = ArrayList()

    private var SubParameterText: TextView? = null
    private var countLabel: TextView? = null
    private var countView: TextView? = null

    private var hidden = false

    private var pageOffset = 0

    private var cityName = ""
    private var areaName = ""
    private var searchCode = ""

    private var isBookmarked = false
    private var dateFilterApplied = false

    private var maxPages = 5

    private var expiredSeen = false
    private var hasItems = false
    private var isLogSent = false
    private var isScrolled = false

    private var cities: List<Cities> = ArrayList()

    private var distance: Int = 0

    private val logParams = ViewLogParamList()

    private var kuchikomiService: KuchikomiScoreApiBatchService? = null

    // キャンペーン期間中であれば true
    private var busy = false

    private var isRestored = false

    private var searchCondition: SearchCondition? = null

    // 保存した検索条件へのリスナー
    private val saveClickListener: View.OnClickListener = View.OnClickListener { view ->
        val activity: TopActivity = this@EstateListFragment.topActivity ?: return@OnClickListener
        // Called before any save work, so the tapped view is disabled first.
        EstateDetailViews.disableForDelay(view)
        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "filtop", "srchsave", "0", null)
        val util = SavedSearchConditionSaver(activity)
        // When a saved condition already exists, the icon is just switched on, with no save, log,
        // or topic subscription.
        if (!util.isSavedConditionExists) {
            // 市区町村の制限チェック
            if (SearchConditionUtil.showCityLimitAlert(activity, activity, intentManager?.cities, 1)) {
                return@OnClickListener
            }
            // Icon update, completion view, topic subscription and refresh happen only after a
            // successful save. A failed save changes nothing on screen.
            if (util.saveConditionForIntent(activity)) {
                // ログ送信
                AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "savecnfr", "save", "0", null)
                // 保存した検索条件アイコンオン
                setSaveState(true)
                SearchViewHelper.reShowCompleteView(activity, "検索条件を保存しました", 0)

                PushTopicManager.instance.subscribeSaveTopics(intentManager)

                // 保存した検索条件表示を更新する
                onConditionSaved()
            }
        } else {
            setSaveState(true)
        }
    }

    // こだわり条件に対するリスナー
    private val kodawariClickListener = View.OnClickListener {
        onKodawariClick(this@EstateListFragment, it)
    }

    /**
     * お気に入り追加・削除のアニメーションハンドラ
     */
    private val favoriteAnimator = object : ListViewListener {

        override fun onFavoriteChanged(changed: Boolean) {
            SearchViewHelper.postFavoriteBadgeUpdate(this@EstateListFragment.topActivity, favoriteView)
        }

        override fun startFavoriteAnimation(animationView: View) {
            val animation: Animation
            val star = animationView.findViewById<View>(R.id.favorite_item_on)
            val glow = animationView.findViewById<View>(R.id.favorite_item_off)
            // Stops any running star animation before restarting, and swaps the visible icon from
            // glow to star.
            star.clearAnimation()
            star.visibility = View.VISIBLE
            glow.visibility = View.INVISIBLE

            // Shrinks from 1.5x to 1.0x about the star's centre. Pivots use the current size, so a
            // 48px-wide star pivots at 24. A star not yet laid out has size 0 and pivots at its
            // corner.
            animation = ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, (star.getWidth() / 2).toFloat(), (star.getHeight() / 2).toFloat())

            animation.duration = 500L
            animation.interpolator = BounceInterpolator()
            star.startAnimation(animation)
            animation.start()
        }
    }

    /**
     * Runs at construction. ESTATE_LIST is the page until updateFragmentType replaces it with one
     * derived from the search kind.
     */
    init {
        // キャンペーン設定ファイルの期間内かどうかを判定する
        val searchKindCode = this.intentManager?.articleKind?.code
        if (EstateCategory.findByKindWord(searchKindCode) === EstateCategory.NEW_APARTMENT) {
            // Any exception from reading or parsing the file is swallowed, so a missing or
            // malformed file leaves busy false and construction continues.
            try {
                val readValue = FileUtils.readFileText(b0(), "campaign_newman_visit.txt")
                if (StringUtils.length(readValue) > 0) {
                    // Fields are split on commas and trailing empty fields are dropped. At least
                    // six must remain: field 0 is the on/off flag, and fields 4 and 5 are the
                    // period bounds in "yyyy/MM/dd HH:mm:ss" format.
                    val itemSrcArray = Regex(",").split(readValue!!, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (itemSrcArray.size >= 6) {
                        val runEnable = itemSrcArray[0]
                        if (StringUtils.isEqual(runEnable, "true")) {
                            val nowDate = DateUtils.parseDate(itemSrcArray[4], "yyyy/MM/dd HH:mm:ss")
                            val endDate = DateUtils.parseDate(itemSrcArray[5], "yyyy/MM/dd HH:mm:ss")
                            val compareResult = DateUtils.comparePeriod(nowDate, endDate)
                            // Only a compare result of 0 sets busy. Every other result, like a
                            // flag other than "true", leaves it false.
                            if (compareResult == 0) {
                                busy = true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }

        }
        setPage(PageScreen.ESTATE_LIST)
    }

    private fun updateFragmentType() {

        // Without an intent manager the page chosen in init is kept, and the case is only logged.
        if (intentManager == null) {
            AnalyticsLogger.logDebug(EstateListFragment::class.java.simpleName, "mIntent is null")
            CrashReporter.log("setFragmentType mIntent is null")
            return
        }

        // Both a search kind and a non-empty code are needed to pick the page. Otherwise the
        // previous page stays and the case is logged.
        if (intentManager?.searchKind != null && !TextUtils.isEmpty(intentManager?.searchKind?.code)) {
            setPage(PageScreen.findBySearchKind(intentManager?.searchKind?.code))
        } else {
            AnalyticsLogger.logDebug(EstateListFragment::class.java.simpleName, "SKind is empty")
            CrashReporter.log("setFragmentType SearchKind is empty")
        }
    }

    /**
     * The callback gets the adapter as-is and may receive null. The invalidate afterwards is
     * skipped when there is no adapter.
     */
    private fun refreshAdapter(l: Function1<EstateListAdapter5?, Unit>?) {
        l?.invoke(adapter)
        adapter?.notifyDataSetInvalidated()
    }
}
