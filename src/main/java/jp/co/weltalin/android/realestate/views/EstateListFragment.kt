/*
 * Shows a paged list of property search results together with the controls around it: a
 * collapsible header with station or city navigation, sort, condition and save buttons, and a
 * button group for checked listings. Loading runs in a cycle. markLoadFinished raises hasHeader,
 * grows adCount and attaches the fragment to its ListingPagePresenter. addItems then receives a
 * batch with the total count, moves to the main thread, mixes in featured, comment-PR and
 * placeholder rows, numbers the listings, appends them to the adapter and clears hasHeader.
 * onScroll calls loadMoreIfNeeded near the end of the list to start the next round. Flags set by
 * the companion factories are read in onCreateView, so they must be set before the view is
 * created; changing the area, station or suggested kind replaces this fragment with a new one from
 * createSearchList.
 */
package jp.co.weltalin.android.realestate.views

import android.graphics.Typeface
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import app.alert.json.TransitJsonParser
import app.customlog.NavigationLogs
import app.customlog.ViewLogParamList
import app.endpoints.ApiType
import app.endpoints.DisplayMode
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.EstateInfoBase
import app.estate.ui.EstateItemViewHolder2
import app.estate.ui.EstateListAdapter5
import app.estate.ui.EstateListAdapter
import app.estate.ui.EstateListAdapter3
import app.estate.ui.EstateListAdapter4
import app.estate.ui.BuyEstateListAdapter
import app.estate.ui.NewApartListAdapter
import app.estate.ui.PropertyItem
import app.estate.ui.RentListAdapter
import app.estate.ui.RentalListAdapter
import app.estate.ui.TreeItem
import app.estate.ui.UsedApartmentAdapter
import app.estate.ui2.NearCityDialog
import app.estate.ui2.StationSelectDialog2
import app.estate.ui2.ViewAnimationHelper
import app.extensions.pixels
import app.helpers.NewArrivalHelper
import app.listing.ListViewListener
import app.listing.LoadStatus
import app.listing.ResultCallback
import app.listing.ResultListener
import app.listing2.ScoreBoard
import app.realestate.core.CrashReporter
import app.search3.ConditionSearchApi
import app.search3.KuchikomiScoreApiBatchService
import app.search3.ListingPagePresenter
import app.search3.NearByApiService
import app.search3.SavedSearchConditionSaver
import app.search3.SearchCacheWriter
import app.search3.StationCountApiService
import app.search4.AppConfig
import app.search4.PropertyCodes
import app.search4.SearchConditions
import app.tabs.getLifecycleOwner
import app.telvavia.SortOrderDialog
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.DeviceEnvironment
import app.util2.EstateShare
import app.util2.FavoriteHelper
import app.util2.FileUtils
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.managers.LoginManager
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import app.util2.StringUtils
import emergency.EmgPreferences
import emg4.EmgClient
import inquiry.CustomViewDialog
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import jp.co.weltalin.android.appnativeemg.appnativeemg.EmgViews
import jp.co.weltalin.android.customlog.CustomLogMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiClientHolder
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import jp.co.weltalin.android.realestate.managers.entity.Station
import jp.co.weltalin.android.realestate.views.widget.OverScrollListView
import kotlin.random.Random
import app.listing.NearByListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.listing2.SearchCondition

/**
 * Registered by onCreateView as the scroll listener of its own list. onScroll therefore both pages
 * in more results and keeps the header offset and section labels in step with the first visible
 * rows.
 */
class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {
    /**
     * Chooses how addItems merges featured items when the total count is above
     * AppConfig.spinnerDelay. ADD_FIRST puts the first two at the top once and then switches to
     * ADD_AFTER_FIRST, which adds the remaining featured items to later batches. onActivityResult
     * sets it back to ADD_FIRST for a re-sorted search.
     */
    enum class AddMode {
        ADD_FIRST, ADD_AFTER_FIRST
    }


    /**
     * Assigned by StationAreaCallback when the city area is tapped, so the dialog it shows stays
     * reachable from the fragment.
     */
    var nearCityDialog: NearCityDialog? = null

    private var stationSelectDialog: StationSelectDialog2? = null

    var rootView: View? = null
        private set


    /**
     * Created in onCreateView; markLoadFinished attaches this fragment to it each time a further
     * page is requested.
     */
    private var estateListLoader: ListingPagePresenter? = null

    /**
     * Replaced only by setupAdapter, which picks the adapter class from the article kind. With
     * reset false the new adapter takes over the old adapter's items list, so the rows survive a
     * display-mode switch.
     */
    var adapter: EstateListAdapter5? = null
        private set

    var listView: OverScrollListView? = null         // 物件リスト表示View


    /**
     * firstIndex, lastChildTop and lastChildHeight keep the first visible row, its top and its
     * height from the previous onScroll call, so the next call can turn the change into a pixel
     * distance for applyOffset. onActivityResult sets all three back to 0.
     */
    private var firstIndex: Int = 0

    private var lastChildTop: Int = 0

    private var lastChildHeight: Int = 0

    /**
     * Counts only the real listings appended by addItems. loadMoreIfNeeded keeps requesting pages
     * while this is below pageOffset, the total count. setupAdapter(true) resets it to 0.
     */
    var loadedCount = 0
        private set


    /**
     * Works as the request-in-flight flag. markLoadFinished returns early when it is set and
     * otherwise sets it; addItems, clearPendingRefresh and onDestroyView clear it. While it is
     * true, loadMoreIfNeeded, selectCity and onStationsSelected do nothing, so no second page
     * request or search change starts during a load.
     */
    private var hasHeader: Boolean = false

    /**
     * Becomes true when a count request started in onCreateView finds more than 0 results.
     * addItems inserts the isReserved and isOpen rows only while it is true, and onCreateView
     * skips those requests once it is set.
     */
    private var hasMore: Boolean = false

    /**
     * Set through setSearchRunning from createSearchList's isInitSort. While it is false,
     * hideTopTabArea removes the top tab area and shrinks the header to 24dp. While it is true,
     * onCreateView calls resetSearchActive on the IntentManager.
     */
    private var hasHeaderShown: Boolean = false

    /**
     * Grows by one page size in each markLoadFinished call, using the error page size while
     * isError is set, before the results arrive. addItems copies it to lastCount and passes it to
     * refreshAfterChange, and onDestroyView sets it back to lastCount.
     */
    private var adCount: Int = 0

    /**
     * Read and written only through currentPage and selectedPosition.
     */
    private var currentPage2: Int = 0

    private var maxResultCount = 0


    /**
     * A lateinit field assigned from R.id.save in onCreateView. updateSaveButton reads it, so that
     * method must not run before the view is built, or the read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomBar: LinearLayout


    /**
     * The icon and text of the bottom save button. updateSaveButton swaps their image and color
     * between the saved and unsaved looks.
     */
    private var saveIcon: ImageView? = null

    private var saveText: TextView? = null


    /**
     * The save button inside the no-results layout, bound by updateEmptyView. updateSaveButton
     * hides it when the total is 0 and the condition is already saved.
     */
    private var emptyView: View? = null


    /**
     * Header label that bindHeaderInfo fills with the visible row's dateText; getFirstLabel
     * returns it.
     */
    private var countText: TextView? = null


    /**
     * At most one sort dialog is kept: showSortDialog dismisses this one before it creates the
     * next.
     */
    private var searchPanel: SortOrderDialog? = null


    /**
     * onDestroyView closes and drops both dialogs. confirmDialog (the favorite limit notice) is
     * dismissed only while it is showing; alertDialog (the request limit notice) is cancelled.
     */
    private var confirmDialog: AlertDialog? = null

    private var alertDialog: AlertDialog? = null


    /**
     * Rows that addItems places before each new batch while isAnimationEnabled is false.
     * onCreateView starts it empty whenever it builds a new adapter.
     */
    var estateInfoList: List<PropertyItem>? = null

    /**
     * Starts from setHeaderVisible (createSearchList's safeConditions). onCreateView then keeps it
     * true only when the current condition passes isSearchConditionValid. It decides the header
     * heights, the condition button in the no-results layout, the suggestion banner and the
     * special rows in addItems.
     */
    private var bannerEnabled: Boolean = true


    /**
     * Featured items passed in through setNeighborItems. addItems merges them into batches and
     * sendFeaturedLog reports them. For kinds outside the featured-merge branch, addItems replaces
     * the list with an empty one after using it once.
     */
    private var cachedItems: MutableList<PropertyItem>? = null


    /**
     * Counts the featured items already placed by insertUpItems, addFeaturedItems and
     * appendFeaturedItems; once it reaches the featured list size, the latter two add nothing.
     * Example: 4 featured items, with 2 placed at the top and 2 more on the next batch, give 4, so
     * later batches get none.
     */
    private var addedCount = 0


    /**
     * Size of the featured list merged by the latest addItems call. While it is above 0, addItems
     * may mark one listing isSynced. onActivityResult resets it to 0.
     */
    var itemCount: Int = 0

    private var addMode: AddMode = AddMode.ADD_FIRST


    /**
     * Comment-PR items. addItems sorts them with ItemKeyComparator and inserts them into the
     * batch, and sendCommentPrLog reports them. markLoadFinished empties the list before each
     * request; favoriteItems exposes the same list so it can be filled.
     */
    private var commentPrList: MutableList<PropertyItem>? = ArrayList()


    /**
     * refreshAfterChange shows it as the first menu item only when it is not the empty string.
     */
    private var currentTitle = ""

    /**
     * True while a count request started in onCreateView is running. addItems postpones itself
     * while it is set, and the request's callback clears it.
     */
    private var isRetrying: Boolean = false


    private var jsonData: JSONObject? = null


    private var estateById: Map<String, PropertyItem> = HashMap()

    /**
     * Set through setPendingRefresh (createSearchList's isSaveAnimation). addItems runs
     * animateSavedFooter while it is true, and the adapter update of that same call clears it.
     */
    private var isRefreshing2: Boolean = false

    /**
     * Created in onCreateView with the fragment and its IntentManager. It loads the stored search
     * filter, adds a menu item for rental results in refreshAfterChange, and onDestroyView
     * dismisses its dialog.
     */
    var dataHolder: CustomViewDialog? = null
        private set


    /**
     * Set by assignListNumbers when a rental batch arrives empty while the total is above 0.
     * loadMoreIfNeeded then refreshes the list instead of requesting more.
     */
    private var allLoaded = false

    /**
     * When set, addItems compares each listing's date with it to flag newer rows and pin the first
     * older one. While it is null, that step is skipped.
     */
    var lastUpdated: Date? = null
        private set

    /**
     * Set through setFirstLoad (createSearchList's isFromSavedCondition) and cleared once a batch
     * has been added; isLoading returns it.
     */
    private var firstLoad: Boolean = false

    /**
     * True for a station search (list or map) with exactly one line-station that carries both a
     * line code and a station code. It selects the single-station header filled by
     * requestStationSelect and the 97dp no-results header.
     */
    private var isPaused: Boolean = false


    private var treeItems: List<TreeItem> = ArrayList()


    private var selectedLine = Line()

    /**
     * Set through setRefreshing (createSearchList's isCrossBuySearch) and returned by
     * isRefreshing. It is copied into the other criteria, the sort dialog, the region count
     * request and the fragments that selectCity and onStationsSelected create. While it is set,
     * fetchMigrationCount does nothing.
     */
    private var crossBuySearch: Boolean = false

    private var unreadSetUp = false


    private var cachedEstateById: Map<String, PropertyItem>? = null

    /**
     * Backing field of preserveScroll. addItems sets it to true when it adds a batch, and
     * onActivityResult sets it to false.
     */
    private var animationEnabled: Boolean = true

    /**
     * True only while the article kind's default sort order is selected (see updateSortText);
     * bindHeaderInfo shows the date line only then.
     */
    private var dateVisible = false


    /**
     * Exposed as stationNames; the getter returns this same list.
     */
    private var keywords: MutableList<String> = ArrayList()

    /**
     * lastKeyword, areaName and cityName hold the banner text, date text and note that
     * bindHeaderInfo last wrote, so a label is rewritten only when its value changes. onCreateView
     * clears all three so a new view gets its labels again.
     */
    private var lastKeyword = ""


    /**
     * Running end numbers of the numbered listings. Each entry is the last number given so far, so
     * the last element is how many rooms or listings have been numbered and the size is how many
     * listings were numbered. setupAdapter(true), onActivityResult and renumberList start a new
     * list.
     */
    private var selectedIds: MutableList<Int> = ArrayList()


    private var SubParameterText: TextView? = null

    private var countLabel: TextView? = null

    /**
     * The date line in the header. bindHeaderInfo fills and shows it, and onScroll hides it over
     * placeholder rows.
     */
    private var countView: TextView? = null


    /**
     * Set through setResetSort (createEmpty) and passed to ConditionsFragment as hidden.
     */
    private var hidden = false

    /**
     * Total result count of the search, taken from addItems' c. loadMoreIfNeeded compares loaded
     * rows with it, assignListNumbers prints it as the total, updateSaveButton treats 0 as no
     * results, and onKodawariClick sets it to 0 before leaving.
     */
    private var pageOffset: Int = 0


    private var cityName = ""

    private var areaName = ""


    /**
     * Token that links this fragment to intentManager.currentFragmentName. onCreateView reuses the
     * existing adapter only while the two still match; otherwise it stores a new time-based token
     * and starts a fresh list.
     */
    private var searchCode: String? = null

    /**
     * Whether the button group is showing for checked items, so that updateButtonGroup slides it
     * in only once per selection.
     */
    private var isBookmarked: Boolean = false

    /**
     * Set once addItems has found the boundary between newer and older listings; later batches
     * then skip date marking.
     */
    private var dateFilterApplied = false


    /**
     * Retry budget shared by every addItems call of this fragment; nothing refills it.
     */
    private var retriesLeft = 5


    /**
     * Records that some listing passed the lastUpdated check. Only after that does addItems pin
     * the first listing that fails it.
     */
    private var expiredSeen = false

    /**
     * onCreateView also sets it back to false when the adapter's first item has no lineTextValue,
     * which lets the suggestion count be requested again.
     */
    private var hasItems = false

    private var isLogSent = false

    private var isScrolled = false

    /**
     * Plain storage behind getCities and setCities.
     */
    private var cities: List<Cities> = ArrayList<Cities>()


    private var distance: Int = 0


    private val logParams = ViewLogParamList()


    private var kuchikomiService: KuchikomiScoreApiBatchService? = null

    /**
     * Set only by init while the campaign file marks the period as running; isBusy() returns it.
     */
    private var busy: Boolean = false


    private var isRestored = false


    private var searchCondition: SearchCondition? = null


    // 保存した検索条件へのリスナー
    private val saveClickListener: View.OnClickListener = View.OnClickListener { view ->
        val activity: TopActivity = this@EstateListFragment.topActivity ?: return@OnClickListener
        EstateDetailViews.disableForDelay(view)
        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "filtop", "srchsave", "0", null)
        val util = SavedSearchConditionSaver(activity)
        // Only an unsaved condition is saved. It must first pass the city limit check and then
        // saveConditionForIntent; when saving returns false, nothing else happens. For a condition
        // that is already saved, only the button state is refreshed.
        if (!util.isSavedConditionExists()) {
            // 市区町村の制限チェック
            if (SearchConditionUtil.showCityLimitAlert(activity, activity, intentManager?.cities, 1)) {
                return@OnClickListener
            }
            if (util.saveConditionForIntent(activity)) {
                // ログ送信
                AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "savecnfr", "save", "0", null)
                // 保存した検索条件アイコンオン
                updateSaveButton(true)
                SearchViewHelper.showToast(activity, "検索条件を保存しました", Toast.LENGTH_SHORT)

                // After a successful save, the push topics for the condition are subscribed; this
                // is skipped when the manager instance is null.
                EstatePushManager.instance?.subscribeSaveTopics(intentManager)

                // 保存した検索条件表示を更新する
                SearchViewHelper.refreshSavedBadge(rootView)
            }
        } else {
            updateSaveButton(true)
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

        // Runs for both values of changed, so the favorite badge is refreshed after adding and
        // after removing.
        override fun onFavoriteChanged(changed: Boolean) {
            SearchViewHelper.postFavoriteBadgeUpdate(this@EstateListFragment.topActivity, rootView)
        }

        // Shows the filled star, hides the empty one and plays a 500 ms bounce that shrinks the
        // star from 1.5 times its size to its normal size.
        override fun startFavoriteAnimation(animationView: View) {
            val animation: Animation
            val star = animationView.findViewById<View>(R.id.favorite_item_on)
            val glow = animationView.findViewById<View>(R.id.favorite_item_off)
            star.clearAnimation()
            star.visibility = View.VISIBLE
            glow.visibility = View.INVISIBLE

            // The pivot is given in pixels, as half the star's current width and height, so the
            // star scales around its center. A star that has not been laid out yet has width 0 and
            // scales from its corner.
            animation = ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, (star.getWidth() / 2).toFloat(), (star.getHeight() / 2).toFloat())

            animation.duration = 500L
            animation.interpolator = BounceInterpolator()
            star.startAnimation(animation)
            animation.start()
        }
    }


    /**
     * Runs at construction, before onCreateView. For new apartment searches it reads
     * campaign_newman_visit.txt. The file must have at least six comma-separated fields with the
     * first equal to "true"; fields 4 and 5 are parsed as dates, and busy becomes true only when
     * comparePeriod returns 0. Any exception leaves busy false. page starts as ESTATE_LIST until
     * updateFragmentType replaces it.
     */
    init {
        // キャンペーン設定ファイルの期間内かどうかを判定する
        val searchKindCode = IntentManager.getInstance()?.articleKind?.code
        if (EstateCategory.findByKindWord(searchKindCode) === EstateCategory.NEW_APARTMENT) {
            try {
                val readValue = FileUtils.readFileText(IntentManager.getInstance(), "campaign_newman_visit.txt")
                if (StringUtils.length(readValue) > 0) {
                    // Splits on commas and drops trailing empty fields; for example
                    // "true,a,b,c,d,e," yields six fields.
                    val itemSrcArray = Regex(",").split(readValue!!, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (itemSrcArray.size >= 6) {
                        val runEnable = itemSrcArray[0]
                        if (StringUtils.isEqual(runEnable, "true")) {
                            val nowDate = DateUtils.parseDate(itemSrcArray[4], "yyyy/MM/dd HH:mm:ss")
                            val endDate = DateUtils.parseDate(itemSrcArray[5], "yyyy/MM/dd HH:mm:ss")
                            val compareResult = DateUtils.comparePeriod(nowDate, endDate)
                            if (compareResult == 0) {
                                busy = true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }

        }
        this.page = PageScreen.ESTATE_LIST
    }


    /**
     * Derives page from the search kind code. With no IntentManager or an empty code, it logs and
     * records a message and keeps the current page. Called from onResume and onCreateView.
     */
    private fun updateFragmentType() {

        if (intentManager == null) {
            AnalyticsLogger.logDebug(EstateListFragment::class.java.simpleName, "mIntent is null")
            CrashReporter.recordMessage("setFragmentType mIntent is null")
            return
        }

        if (intentManager?.searchKind != null && !TextUtils.isEmpty(intentManager?.searchKind?.code)) {
            this.page = PageScreen.findBySearchKind(intentManager?.searchKind?.code)
        } else {
            AnalyticsLogger.logDebug(EstateListFragment::class.java.simpleName, "SKind is empty")
            CrashReporter.recordMessage("setFragmentType SearchKind is empty")
        }
    }


    /**
     * Runs the given change, then calls notifyDataSetInvalidated rather than notifyDataSetChanged.
     */
    private fun refreshAdapter(l: Function1<EstateListAdapter5?, Unit>?) {
        l?.invoke(adapter)
        adapter?.notifyDataSetInvalidated()
    }

    /**
     * onCreateView applies it to the IntentManager and then clears it, so it takes effect for the
     * first view only. A JSONException while applying it is ignored.
     */
    var conditionJson: JSONObject? = null
        private set

    /**
     * Flipped by onModeToggleClicked. markLoadFinished uses it to pick the page size,
     * toggleListIcon and onModeToggleClicked use it to pick the icon, and selectCity copies it
     * into the next fragment.
     */
    private var isError: Boolean = false

    /**
     * Set in onCreateView for station searches with several line-stations that all carry a station
     * code and the same line code as the first. With more than one line-station, it selects the
     * 121dp header with bindStationArea; updateEmptyView also uses it to choose 97dp.
     */
    private var isReady: Boolean = false

    // 条件ボタン: こだわり条件と同じく条件画面を開く
    private val conditionClickListener = View.OnClickListener { onKodawariClick(this@EstateListFragment, it) }


    /**
     * Asks StationCountApiService for the stations of the first line-station's line. The result is
     * flattened into stationItems. For the single-station header (isPaused), the code then shows
     * the line name in its color and the previous, current and next stations, wrapping at the
     * ends. Taps on a neighbour or on the line area move to that station through showStation.
     * Without an activity or IntentManager, no request is made.
     */
    @TargetApi(30)
    private fun requestStationSelect() {
        val c: TopActivity = topActivity ?: return
        val b = intentManager ?: return
        val stationApi = StationCountApiService(c, object : StationCountApiService.ResultListener {
            override fun onLineCountsReady(api: String, groupList: List<TreeItem>, childList: List<List<TreeItem>>) {
                val view: View = rootView?.findViewById(R.id.group_header) ?: return
                // Cleared on each result so a repeated response does not duplicate stations;
                // openStationPicker reads this same list.
                stationItems.clear()
                for (children in childList) {
                    if (children.size > 0) {
                        for (item in children) {
                            if (item.summary == null) {
                                // Items without a code are groups; their children are the stations
                                for (child in item.children!!) {
                                    stationItems.add(child)
                                }
                                continue
                            }
                            stationItems.add(item)
                        }
                    }
                }
                // These early returns come before the station area is made visible, so the area
                // keeps whatever visibility it had. With several stations (not isPaused) the line
                // header of bindStationArea stands instead, and only stationItems is filled.
                if (!isViewReady() || !isPaused) {
                    return
                }
                if (stationItems.isEmpty()) {
                    return
                }
                // lineStations must not be null here; an empty list returns before the area is
                // shown.
                if (b.lineStations!!.isEmpty()) {
                    return
                }
                val stationArea = view.findViewById<RelativeLayout>(R.id.select_station_area)
                stationArea.visibility = View.VISIBLE
                view.findViewById<View>(R.id.select_station_parent)?.visibility = View.VISIBLE

                val lineName = view.findViewById<View>(R.id.line_name) as TextView
                lineName.text = currentLine.name
                // Looks the line code up in the rail color table; an unknown code falls back to
                // the fixed default color this header uses.
                val colorCode = PropertyCodes.getRailLineColors()[currentLine.code]
                val parseColor: Int = Color.parseColor(colorCode ?: "#A8A39D")
                lineName.setTextColor(parseColor)

                val previousStationName = view.findViewById<View>(R.id.previous_station) as TextView
                val nowStationName = view.findViewById<View>(R.id.now_station) as TextView
                val nextStationName = view.findViewById<View>(R.id.next_station) as TextView
                val windowWidth: Int
                if (Build.VERSION.SDK_INT >= 30) {
                    windowWidth = c.windowManager.currentWindowMetrics.bounds.width()
                } else {
                    val manager = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val size = Point()
                    manager.defaultDisplay.getSize(size)
                    windowWidth = size.x
                }

                // Each of the three station labels is limited to the window width divided by 3.5;
                // a 1080px window gives 308px.
                val selectStationLineMaxWidth: Int = (windowWidth / 3.5).toInt()
                previousStationName.maxWidth = selectStationLineMaxWidth
                nowStationName.maxWidth = selectStationLineMaxWidth
                nextStationName.maxWidth = selectStationLineMaxWidth
                val nextStationHolder = view.findViewById<View>(R.id.next_station_area) as RelativeLayout
                val previousStationHolder = view.findViewById<View>(R.id.previous_station_area) as RelativeLayout
                // The station of the current search; its position in stationItems becomes the
                // centre of the header.
                val stationCode: String? = b.lineStations?.getOrNull(0)?.station?.code

                // index stops at the first matching station, or reaches stationItems.size when
                // none matches. Example: with five stations and no match, index is 5, which is
                // above stationIndex 4, so the header shrinks to 74dp and the area is hidden.
                var index = 0
                val stationIndex: Int = stationItems.size - 1
                for (item in stationItems) {
                    if (stationCode == item.summary) {
                        nowStationName.text = item.description
                        break
                    }
                    index++
                }

                if (index > stationIndex) {
                    applyHeaderHeight(74)
                    stationArea.visibility = View.GONE
                    return
                }

                // highlightFrom is the first index and lineEnd the last, so updateLineColors can
                // tell the first, second, second-to-last and last stations apart.
                updateLineColors(view, index, 0, stationIndex, parseColor)
                // The list wraps around: the first station's previous is the last one and vice versa
                val previousStation: TreeItem
                if (index == 0) {
                    previousStation = stationItems[stationIndex]
                    previousStationName.text = stationItems[stationIndex].description
                } else {
                    previousStation = stationItems[index - 1]
                    previousStationName.text = stationItems[index - 1].description
                }
                val selectStation: TreeItem = stationItems[index]
                val nextStation: TreeItem
                if (index == stationIndex) {
                    nextStation = stationItems[0]
                    nextStationName.text = stationItems[0].description
                } else {
                    nextStation = stationItems[index + 1]
                    nextStationName.text = stationItems[index + 1].description
                }

                // A subtitle of "0" draws that neighbour in the zero color and keeps it non-bold.
                // isZeroNow only changes how the current name is restyled when the user leaves it.
                val isZeroPrev: Boolean = StringUtils.isEqual(previousStation.subtitle, "0")
                val isZeroNow: Boolean = StringUtils.isEqual(selectStation.subtitle, "0")
                val isZeroNext: Boolean = StringUtils.isEqual(nextStation.subtitle, "0")
                if (isZeroPrev) {
                    previousStationName.setTextColor(ContextCompat.getColor(c, R.color.custom_item_1_font_zero_color))
                    updateStationStyle(previousStationName, false, isZeroPrev)
                }

                // A tap on a neighbour restyles the labels at once and then searches for that
                // station through showStation, which replaces this fragment. The lambda captures
                // index, so it refers to the station found above.
                previousStationHolder.setOnClickListener {
                    if (isZeroNow) {
                        nowStationName.setTextColor(ContextCompat.getColor(c, R.color.list_tab_border_color))
                    }
                    previousStationName.setTextColor(ContextCompat.getColor(c, R.color.black))
                    updateStationStyle(nowStationName, false, true)
                    updateStationStyle(previousStationName, true, false)
                    showStation(if (index == 0) stationItems[stationIndex] else stationItems[index - 1])
                }

                updateStationStyle(nowStationName, true, false)
                if (StringUtils.isEqual(nextStation.subtitle, "0")) {
                    nextStationName.setTextColor(ContextCompat.getColor(c, R.color.custom_item_1_font_zero_color))
                    updateStationStyle(nextStationName, false, isZeroNext)
                }

                nextStationHolder.setOnClickListener {
                    if (isZeroNow) {
                        nowStationName.setTextColor(ContextCompat.getColor(c, R.color.list_tab_border_color))
                    }
                    nextStationName.setTextColor(ContextCompat.getColor(c, R.color.black))
                    updateStationStyle(nowStationName, false, true)
                    updateStationStyle(nextStationName, true, false)
                    showStation(if (index == stationIndex) stationItems[0] else stationItems[index + 1])
                }

                val lineNameArea: View = view.findViewById(R.id.line_name_area)
                // A tap on the right third selects the previous station, on the left third the next one
                lineNameArea.setOnTouchListener { v: View, event: MotionEvent ->
                    if (event.rawX > windowWidth / 3 * 2) {
                        if (isZeroNow) {
                            nowStationName.setTextColor(ContextCompat.getColor(c, R.color.list_tab_border_color))
                        }
                        previousStationName.setTextColor(ContextCompat.getColor(c, R.color.black))
                        updateStationStyle(nowStationName, false, true)
                        updateStationStyle(previousStationName, true, false)
                        showStation(if (index == 0) stationItems[stationIndex] else stationItems[index - 1])
                    } else if (event.rawX < windowWidth / 3) {
                        if (isZeroNow) {
                            nowStationName.setTextColor(ContextCompat.getColor(c, R.color.list_tab_border_color))
                        }
                        nextStationName.setTextColor(ContextCompat.getColor(c, R.color.black))
                        updateStationStyle(nowStationName, false, true)
                        updateStationStyle(nextStationName, true, false)
                        showStation(if (index == stationIndex) stationItems[0] else stationItems[index + 1])
                    }
                    // performClick keeps accessibility click handling, and returning false leaves
                    // the event to the view.
                    v.performClick()
                    false
                }
            }

            override fun onError(message: String?) {
                AnalyticsLogger.logDebug("### \u7269\u4ef6\u4e00\u89a7 \u99c5\u56de\u904aAPI\u5931\u6557 ", message)
            }
        })
        // The line code comes from the first line-station, or is the empty string when there is
        // none. The station list itself is sent as the search condition.
        val code: String = b.lineStations?.getOrNull(0)?.line?.code ?: ""
        stationApi.setLineCode(code)
        stationApi.setPrefecture(b.prefecture)
        stationApi.setSearchConditions(null, null, null, b.lineStations, "")
        stationApi.requestSearch()
    }


    /**
     * Requests a new layout of the list, then rebuilds the footer row through sortEstates.
     */
    private fun refreshListLayout() {
        listView?.run {
            requestLayout()
        }
        sortEstates()
    }


    /**
     * Does nothing unless count is 0. It then hides the list contents and the section bar, picks
     * the header height, and shows the no-results layout with the emergency views and bottom tabs.
     * It also wires the condition and save buttons there, and rental searches ask for the
     * suggestion count as a banner. Header heights: 0 without the banner, 97 for a single station,
     * several stations on one line, or an area search with exactly one city, and 50 otherwise.
     */
    private fun updateEmptyView(count: Int) {
        val activity: TopActivity = topActivity ?: return
        if (count > 0) {
            return
        }
        val view: View = rootView ?: return
        sortEstates()
        view.findViewById<RelativeLayout>(R.id.group_contents).visibility = View.GONE
        view.findViewById<View>(R.id.section_area).visibility = View.GONE
        if (!bannerEnabled) {
            applyHeaderHeight(0)
        } else if (!isPaused) {
            // Throws if the IntentManager or its lineStations are null.
            val size: Int = intentManager!!.lineStations!!.size
            if (size <= 1 || !isReady) {
                if (StringUtils.isEqual(intentManager?.searchKind?.code, SearchKindType.SEARCH_AREA.code)) {
                    val cities = intentManager?.cities
                    if (cities != null && cities.size == 1) {
                        applyHeaderHeight(97)
                    } else {
                        applyHeaderHeight(50)
                    }
                } else {
                    applyHeaderHeight(50)
                }
            } else {
                applyHeaderHeight(97)
            }
        } else {
            applyHeaderHeight(97)
        }

        view.findViewById<RelativeLayout>(R.id.nothing).visibility = View.VISIBLE
        initEmgViews()
        val view2: View = view.findViewById(R.id.group_footer_nothing_area)
        topActivity?.let { SearchViewHelper.setupBottomTabs(it, view2, page, R.id.bottom_tab_top, 500L) }
        val view3: View = view.findViewById(R.id.button_conditions_select)
        if (bannerEnabled) {
            view3.setOnClickListener(conditionClickListener)
            view3.visibility = View.VISIBLE
        } else {
            view3.visibility = View.GONE
        }

        emptyView = view.findViewById(R.id.button_conditions_save)
        countLabel = view.findViewById(R.id.button_conditions_save_text)
        emptyView?.setOnClickListener(saveClickListener)
        updateSaveButton(SavedSearchConditionSaver(activity).isSavedConditionExists())
        // Only rental searches with no hits ask for the suggestion count here; passing true shows
        // it as the banner rather than as a list row.
        if (intentManager?.articleKind?.code == EstateCategory.RENTAL.type) {
            fetchMigrationCount(true)
        }
    }


    /**
     * With no results and a saved condition, the no-results save button is hidden and the bottom
     * bar made unclickable. Otherwise the bar is clickable and highlighted only while the
     * condition is unsaved. recycleView runs on the icon before the new image is set.
     */
    private fun updateSaveButton(savedSearchConditionExists: Boolean) {
        val activity: TopActivity = topActivity ?: return
        SearchViewHelper.recycleView(saveIcon)

        if (pageOffset == 0 && savedSearchConditionExists) {
            bottomBar?.isClickable = false
            saveIcon?.setImageResource(R.drawable.icon_estate_list_conditions_save_already)
            saveText?.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button_gray))
            emptyView?.visibility = View.GONE
        } else {
            bottomBar?.isClickable = !savedSearchConditionExists
            saveIcon?.setImageResource(
                if (!savedSearchConditionExists) R.drawable.icon_estate_list_conditions_save
                else R.drawable.icon_estate_list_conditions_save_already
            )
            saveText?.setTextColor(
                ContextCompat.getColor(
                    activity,
                    if (!savedSearchConditionExists) R.color.save_condition_button_highlight
                    else R.color.save_condition_button_gray
                )
            )
        }
    }


	/**
	 * Builds the condition for a suggested kind from the current IntentManager. New apartment
	 * becomes used apartment, used apartment becomes rental, rental becomes a sale kind chosen
	 * from its kind list, and new house becomes used house. Any other kind keeps only the shared
	 * fields and gets no articleKind. Floor plan codes (rl) and feature codes are translated
	 * through the tables below, and codes missing from a table are dropped. Throws if prefecture,
	 * commutingTime, cities or lineStations are null.
	 */
	private fun buildSearchCondition(): SearchCondition {

		val sc = SearchCondition()

		// 物件種別
		val searchKind = SearchKind()
		searchKind.code = intentManager?.searchKind?.code
		sc.searchKind = searchKind

		// 都道府県
		sc.prefecture = Prefecture(intentManager?.prefecture!!)
		sc.isSaleOnly = intentManager!!.isSearchActive
		sc.cities = ArrayList<Cities>(intentManager!!.cities!!)
		sc.lineStations = ArrayList(intentManager!!.lineStations!!)

		// 通勤時間
		sc.commutingTime = CommutingTime(intentManager?.commutingTime!!)

		// キーワード
		sc.memo = intentManager?.keyword ?: ""

		if (EstateCategory.NEW_APARTMENT.type == intentManager!!.articleKind?.code) {
			// 新築マンション -> 中古マンション
			val articleKind = ArticleKind()
			articleKind.code = EstateCategory.USED_APARTMENT.type
			articleKind.name = EstateCategory.USED_APARTMENT.textLabel
			sc.articleKind = articleKind

			val otherCriteria = OtherCriteria()
			otherCriteria.pFrom = intentManager!!.otherCriteria?.pFrom
			otherCriteria.pTo = intentManager!!.otherCriteria?.pTo
			otherCriteria.maFrom = intentManager!!.otherCriteria?.maFrom
			otherCriteria.maTo = intentManager!!.otherCriteria?.maTo

			// Each floor plan code becomes one or two target codes. For example, ["2","4"] becomes
			// ["2","3","6","7"]; codes above "5" are dropped.
			val rl = ArrayList<String>()
			for (code in intentManager!!.otherCriteria?.rl!!) {
				when (code) {
					"1" -> rl.add("1")
					"2" -> {
						rl.add("2")
						rl.add("3")
					}
					"3" -> {
						rl.add("4")
						rl.add("5")
					}
					"4" -> {
						rl.add("6")
						rl.add("7")
					}
					"5" -> {
						rl.add("8")
						rl.add("9")
					}
				}
			}
			otherCriteria.rl = rl
			otherCriteria.minStTime = intentManager!!.otherCriteria?.minStTime
			otherCriteria.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			sc.otherCriteria = otherCriteria

			// Feature codes are translated one to one; a selected code missing from this table is
			// dropped.
			val conditionStrings = ArrayList<String>()
			for (code in intentManager!!.selectedCodes!!) {
				when (code) {
					"14001" -> conditionStrings.add("A0202")
					"03002" -> conditionStrings.add("A0204")
					"03003" -> conditionStrings.add("A0205")
					"14006" -> conditionStrings.add("B0301")
					"14009" -> conditionStrings.add("B0302")
					"11005" -> conditionStrings.add("A0402")
					"12004" -> conditionStrings.add("B0601")
					"12003" -> conditionStrings.add("B0602")
					"13009" -> conditionStrings.add("B0102")
					"14030" -> conditionStrings.add("B0801")
					"11004" -> conditionStrings.add("A0501")
					"14037" -> conditionStrings.add("A0502")
					"14041" -> conditionStrings.add("A0401")
				}
			}
			sc.conditionStrings = conditionStrings
		} else if (EstateCategory.USED_APARTMENT.type == intentManager!!.articleKind?.code) {
			val articleKind = ArticleKind()
			articleKind.code = EstateCategory.RENTAL.type
			articleKind.name = EstateCategory.RENTAL.textLabel
			sc.articleKind = articleKind

			val otherCriteria = OtherCriteria()
			// This throws if maFrom or maTo is null. Unlike the other branches, the values pass
			// through roundUpMaxValue.
			otherCriteria.maFrom = roundUpMaxValue(intentManager!!.otherCriteria?.maFrom!!)
			otherCriteria.maTo = roundUpMaxValue(intentManager!!.otherCriteria?.maTo!!)

			// Example: ["2","3","7"] becomes ["2","3","4","10"]; codes above "9" are dropped.
			val rl = ArrayList<String>()
			for (code in intentManager!!.otherCriteria?.rl!!) {
				when (code) {
					"1" -> rl.add("1")
					"2" -> {
						rl.add("2")
						rl.add("3")
					}
					"3" -> rl.add("4")
					"4" -> {
						rl.add("5")
						rl.add("6")
					}
					"5" -> rl.add("7")
					"6" -> {
						rl.add("8")
						rl.add("9")
					}
					"7" -> rl.add("10")
					"8" -> {
						rl.add("11")
						rl.add("12")
					}
					"9" -> {
						rl.add("13")
						rl.add("14")
					}
				}
			}
			otherCriteria.rl = rl
			otherCriteria.minStTime = intentManager!!.otherCriteria?.minStTime
			otherCriteria.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			sc.otherCriteria = otherCriteria

			val conditionStrings = ArrayList<String>()
			// Feature codes are mapped to the target kind's short codes; codes not listed are
			// dropped.
			for (code in intentManager!!.selectedCodes!!) {
				when (code) {
					"A0401" -> conditionStrings.add("db")
					"A0403" -> conditionStrings.add("bc")
					"A0404" -> conditionStrings.add("ts")
					"A0408" -> conditionStrings.add("al")
					"B0101" -> conditionStrings.add("rm")
					"B0102" -> conditionStrings.add("nt")
					"B0103" -> conditionStrings.add("sf")
					"B0106" -> conditionStrings.add("tf")
					"B0301" -> conditionStrings.add("fh")
					"B0311" -> conditionStrings.add("mp")
					"B0701" -> conditionStrings.add("rb")
					"B0702" -> conditionStrings.add("tg")
					"B0801" -> conditionStrings.add("wc")
					"C0102" -> conditionStrings.add("it")
					"D0109" -> conditionStrings.add("cr")
					"A0501" -> conditionStrings.add("pe")
					"A0502" -> conditionStrings.add("mn")
				}
			}
			sc.conditionStrings = conditionStrings
		} else if (EstateCategory.RENTAL.type == intentManager!!.articleKind?.code) {
			val articleKind = ArticleKind()

			val otherCriteria = intentManager?.otherCriteria
			// The kind list decides the target. Without "1" or "3" and not empty, it is a house
			// kind: new house when "2" is present and age is "1", used house when "2" is present
			// otherwise, and no articleKind at all when "2" is absent. A list containing "1" or
			// "3", or an empty list, gives used apartment.
			val Kind = otherCriteria?.kind ?: ArrayList<String>()
			if (!Kind.contains("1") && !Kind.contains("3") && !Kind.isEmpty()) {
				if (Kind.contains("2") && otherCriteria?.age == "1") {
					// 新築戸建て
					articleKind.code = EstateCategory.NEW_HOUSE.type
					articleKind.name = EstateCategory.NEW_HOUSE.textLabel
					sc.articleKind = articleKind
				} else if (Kind.contains("2")) {
					articleKind.code = EstateCategory.USED_HOUSE.type
					articleKind.name = EstateCategory.USED_HOUSE.textLabel
					sc.articleKind = articleKind
				}
			} else {
				articleKind.code = EstateCategory.USED_APARTMENT.type
				articleKind.name = EstateCategory.USED_APARTMENT.textLabel
				sc.articleKind = articleKind
			}

			val otherCriteria2 = OtherCriteria()

			// 単位と価格レンジのリスト
			val unitParRoom = 240 // 賃料(下限)に掛ける係数
			// Filled by equal below with the lower and upper price options, in the order the
			// options list them; non-digit values and "0" are skipped.
			val rentListFrom = ArrayList<Int?>()
			val rentListTo = ArrayList<Int?>()

			// 価格
			val equal = { category: String ->
				val searchItems = SearchConditionUtil.getSearchItemsForKind(category)
				for (searchItem in searchItems) {
					if (StringUtils.matches(searchItem.key, "価格")) {
						for (conditionGroup in searchItem.value) {
							if (StringUtils.matches(conditionGroup.name, "3")) {
								conditionGroup.children[0].items.filter { TextUtils.isDigitsOnly(it.value) }.filter { it.value != "0" }.mapTo(rentListFrom) { it.value?.let { value -> Integer.parseInt(value) } }
								conditionGroup.children[1].items.filter { TextUtils.isDigitsOnly(it.value) }.filter { it.value != "0" }.mapTo(rentListTo) { it.value?.let { value -> Integer.parseInt(value) } }
								break
							}
						}
					}
				}
			}
			// Area bounds go to baFrom/baTo for a house target and to maFrom/maTo otherwise, using
			// the same kind test as above.
			if (!Kind.contains("1") && !Kind.contains("3") && !Kind.isEmpty()) {
				otherCriteria2.baFrom = intentManager!!.otherCriteria?.maFrom
				otherCriteria2.baTo = intentManager!!.otherCriteria?.maTo
			} else {
				otherCriteria2.maFrom = intentManager!!.otherCriteria?.maFrom
				otherCriteria2.maTo = intentManager!!.otherCriteria?.maTo
			}

			// A LinkedHashSet keeps the first-seen order and merges codes that map to the same
			// target. For example, ["2","3","5"] gives ["2","4"].
			val rl = LinkedHashSet<String>()
			intentManager!!.otherCriteria?.rl?.forEach { rlLarge->
				when (rlLarge) {
					"1" -> rl.add("1")
					"2" -> rl.add("2")
					"3" -> rl.add("2")
					"4" -> rl.add("3")
					"5" -> rl.add("4")
					"6" -> rl.add("4")
					"7" -> rl.add("5")
					"8" -> rl.add("6")
					"9" -> rl.add("6")
					"10" -> rl.add("7")
					"11" -> rl.add("8")
					"12" -> rl.add("8")
					"13" -> rl.add("9")
					"14" -> rl.add("9")
				}
			}

			// 築年数
			otherCriteria2.age = intentManager!!.otherCriteria?.age
			// Only the value "1" is replaced, by "3"; every other value, including null, is copied
			// as it is.
			otherCriteria2.minStTime = if (intentManager!!.otherCriteria?.minStTime == "1") "3" else intentManager!!.otherCriteria?.minStTime
			otherCriteria2.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			otherCriteria2.rentFlg = "0"

			val conditions = ArrayList<String>()
			// The free query is matched with contains, so the word anywhere in it adds the feature
			// code.
			var moreEquipments = intentManager!!.otherCriteria?.query?.contains("リノベーション") ?: false
			if(moreEquipments) {
				conditions.add("B0202") // リノベーション
			}
			intentManager!!.selectedCodes?.forEach { code ->
				when (code) {
					"ck" -> conditions.add("B0602")
					"bc" -> conditions.add("A0403")
					"ts" -> conditions.add("A0404")
					"al" -> conditions.add("A0408")
					"wc" -> conditions.add("B0801")
					"rb" -> conditions.add("B0701")
					"pe" -> conditions.add("A0501")
					"ev" -> conditions.add("A0405")
					"rm" -> conditions.add("B0108")
					"it" -> conditions.add("C0102")
					"mp" -> conditions.add("B0311")
					"fh" -> conditions.add("B0301")
					"bf" -> conditions.add("B0403")
					"nt" -> conditions.add("B0109")
					"sf" -> conditions.add("B0103")
					"tf" -> conditions.add("B0106")
					"bd" -> conditions.add("B0901")
					"cr" -> conditions.add("D0109")
					"db" -> conditions.add("A0401")
				}
			}

			if (Kind.contains("1") || Kind.contains("3") || Kind.isEmpty()) {
				if (intentManager!!.selectedCodes?.contains("ma")==true) {
					conditions.add("B0105")
				}
			}

			// 価格の選択肢を読む物件種別
			val priceCategory = if (!Kind.contains("1") && !Kind.contains("3") && !Kind.isEmpty()) {
				// Mirrors the articleKind choice above, except that a house kind list without "2"
				// reads the used apartment price options while articleKind stays unset.
				if (Kind.contains("2") && intentManager?.otherCriteria?.age == "1") {
					EstateCategory.NEW_HOUSE.type
				} else if (Kind.contains("2")) EstateCategory.USED_HOUSE.type
				else EstateCategory.USED_APARTMENT.type
			} else {
				EstateCategory.USED_APARTMENT.type
			}
			// equal reads the price options of priceCategory. Within the price group named "3",
			// child 0 holds the lower bounds and child 1 the upper bounds, and both lists are
			// appended to.
			equal(priceCategory)

			// 賃料から価格の下限・上限を求める
			if (intentManager?.otherCriteria?.rentFrom?.isNotEmpty() == true) {
				// An empty or missing rentFrom leaves pFrom unset. Example: with options [1000,
				// 2000, 3000] and rentFrom "10", the value is 10 × 240 = 2400, and findLast picks
				// 2000, the last option not above it.
				val listRentFrom = intentManager?.otherCriteria?.rentFrom?.let { Integer.parseInt(it) * unitParRoom } ?: 0
				val priceFrom = rentListFrom.findLast { it != null && listRentFrom >= it }?.toString()
				otherCriteria2.pFrom = if (!StringUtils.isValid(priceFrom)) "" else priceFrom
			}
			if (intentManager?.otherCriteria?.rentTo?.isNotEmpty() == true) {
				// The upper bound uses a factor of 480. Example: with options [3000, 5000, 8000]
				// and rentTo "10", the value is 4800, and find picks 5000, the first option not
				// below it. When no option qualifies, find returns null.
				val listRentTo = intentManager?.otherCriteria?.rentTo?.let { Integer.parseInt(it) * 480 } ?: 0
				val priceTo = rentListTo.find { it != null && listRentTo <= it }?.toString()
				otherCriteria2.pTo = if (StringUtils.isValid(priceTo)) priceTo else ""
			}

			otherCriteria2.rl = ArrayList(rl)
			sc.otherCriteria = otherCriteria2
			sc.conditionStrings = conditions
		} else if (EstateCategory.NEW_HOUSE.type == intentManager!!.articleKind?.code) {
			// 新築戸建て -> 中古戸建て
			val articleKind = ArticleKind()

			articleKind.code = EstateCategory.USED_HOUSE.type
			articleKind.name = EstateCategory.USED_HOUSE.textLabel
			sc.articleKind = articleKind

			val otherCriteria = OtherCriteria()
			otherCriteria.pFrom = intentManager!!.otherCriteria?.pFrom
			otherCriteria.pTo = intentManager!!.otherCriteria?.pTo
			otherCriteria.baFrom = intentManager!!.otherCriteria?.baFrom
			otherCriteria.baTo = intentManager!!.otherCriteria?.baTo
			otherCriteria.laFrom = intentManager!!.otherCriteria?.laFrom
			otherCriteria.laTo = intentManager!!.otherCriteria?.laTo
			otherCriteria.rl = ArrayList(intentManager!!.otherCriteria?.rl!!)
			otherCriteria.minStTime = intentManager!!.otherCriteria?.minStTime
			otherCriteria.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			sc.otherCriteria = otherCriteria

			val conditionStrings = ArrayList<String>()
			for (code in intentManager!!.selectedCodes!!) {
				// Copies every feature code unchanged except A0207 and D0111.
				if (StringUtils.matches(code, "A0207") || StringUtils.matches(code, "D0111")) continue
				conditionStrings.add(code)
			}
			sc.conditionStrings = conditionStrings
		}
		return sc
	}

    /**
     * Line of the first line-station, set by onCreateView for station headers. It names and colors
     * the header, selects the all-colored case in updateLineColors, and is given to every station
     * that onStationsSelected builds.
     */
    private var currentLine: Line = Line()


    /**
     * Checked listings, by key. Each time the selection is cleared, a new map is assigned rather
     * than the old one emptied. updateButtonGroup shows the request/favorite/cancel group while
     * the map is not empty.
     */
    var checkedEstateMap: MutableMap<String, PropertyItem> = HashMap()
        private set

    /**
     * The station dialog opened by openStationPicker, kept so that onDestroyView can dismiss it
     * while it is showing.
     */
    var dataSource: StationSelectDialog2? = null
        private set

    private var bannerTextView: TextView? = null

    private var cityList: MutableList<TreeItem> = ArrayList()


    /**
     * With clearFooter true, it only rebuilds the options menu. Otherwise, for a non-zero count
     * and a non-empty currentTitle, it first sets that title as menu item one. Rental results with
     * a count also get dataHolder's menu item, and the method ends by posting an adapter refresh.
     * onResume passes totalCount and addItems passes adCount.
     */
    private fun refreshAfterChange(clearFooter: Boolean, itemCount: Int) {
        val topActivity = this.topActivity ?: return
        if (clearFooter) {
            topActivity.invalidateOptionsMenu()
        } else if (itemCount != 0) {
            if (!StringUtils.isSame(
                    currentTitle,
                    ""
                )
            ) {
                topActivity.setMenuItemOne(currentTitle, null, null, null)
                topActivity.invalidateOptionsMenu()
            }
        }
        if (itemCount != 0 && intentManager?.articleKind?.code == EstateCategory.RENTAL.type) {
            dataHolder?.addMenuItem()
        }

        refreshAdapter()
    }


    /**
     * Binds the emergency views of the no-results layout to EmgClient.data through the fragment's
     * lifecycle owner. In debug mode it first feeds EmgClient a random dummy JSON asset, toasts
     * the file name, and clears EmgPreferences on each emission. Without a context or lifecycle
     * owner it returns. Exceptions while observing are caught and shown as a toast in debug mode
     * only.
     */
    private fun initEmgViews() {
        val context = context ?: return
        val rootView = rootView
        val emgViews = rootView?.findViewById<EmgViews>(R.id.emgViews)
        if (AppConfig.isDebugMode()) {
            val names = DebugFragment.helper.devEmgFileNames
            if (!names.isEmpty()) {
                val name = names.random(Random)
                val input = resources.assets.open(name)
                // use closes the reader after the whole asset has been read.
                val jsonResponse = input.bufferedReader().use { it.readText() }
                EmgClient.loadDummyJson(jsonResponse)
                SearchViewHelper.showToast(
                    context,
                    name,
                    0,
                )
            }
        }
        try {
            val lifecycleOwner = getLifecycleOwner(this) ?: return
            EmgClient.data.observe(
                lifecycleOwner
            ) { emergencyData ->
                emgViews?.bind(emergencyData)
                if (AppConfig.isDebugMode()) {
                    EmgPreferences(context).clear()
                }
            }
        } catch (e: Exception) {
            if (AppConfig.isDebugMode()) {
                SearchViewHelper.showToast(
                    requireContext(),
                    "一覧でのEMGクラッシュを拾いました",
                    0,
                )
            }
        }
    }


    /**
     * 沿線ラインの直近駅色付け
     */
    private fun updateLineColors(
        view: View,
        stationIndex: Int,
        highlightFrom: Int,
        lineEnd: Int,
        lineColor: Int
    ) {
        // Paints the left and right segments of the previous, current and next station markers.
        // The named lines and a two-entry cityList color all six. Otherwise checks run in order:
        // second-to-last leaves next-left plain; last leaves next-right and now-left plain; first
        // leaves now-right and previous-left plain; second leaves previous-right plain; any other
        // colors all six. Plain segments keep their earlier background. Example: with two stations
        // lineEnd is 1, so index 0 matches lineEnd - 1 first.
        val leftColorNext = view.findViewById<View>(R.id.next_color_left)
        val rightColorNext = view.findViewById<View>(R.id.next_color_right)
        val leftColorNow = view.findViewById<View>(R.id.now_color_left)
        val rightColorNow = view.findViewById<View>(R.id.now_color_right)
        val leftColorPrevious = view.findViewById<View>(R.id.previous_color_left)
        val rightColorPrevious = view.findViewById<View>(R.id.previous_color_right)
        val shouldColorAll =
            currentLine.name == "札幌市電" || currentLine.name == "ディズニーリゾートライン" || currentLine.name == "山手線" || currentLine.name == "名古屋市営地下鉄名城線" || currentLine.name == "大阪環状線" || cityList.size == 2
        if (shouldColorAll) {
            leftColorNext.setBackgroundColor(lineColor)
            rightColorNext.setBackgroundColor(lineColor)
            leftColorNow.setBackgroundColor(lineColor)
            rightColorNow.setBackgroundColor(lineColor)
            leftColorPrevious.setBackgroundColor(lineColor)
            rightColorPrevious.setBackgroundColor(lineColor)
        } else if (stationIndex == lineEnd - 1) {
            rightColorNext.setBackgroundColor(lineColor)
            leftColorNow.setBackgroundColor(lineColor)
            rightColorNow.setBackgroundColor(lineColor)
            leftColorPrevious.setBackgroundColor(lineColor)
            rightColorPrevious.setBackgroundColor(lineColor)
        } else if (stationIndex == lineEnd) {
            leftColorNext.setBackgroundColor(lineColor)
            rightColorNow.setBackgroundColor(lineColor)
            leftColorPrevious.setBackgroundColor(lineColor)
            rightColorPrevious.setBackgroundColor(lineColor)
        } else if (stationIndex == highlightFrom) {
            leftColorNext.setBackgroundColor(lineColor)
            rightColorNext.setBackgroundColor(lineColor)
            leftColorNow.setBackgroundColor(lineColor)
            rightColorPrevious.setBackgroundColor(lineColor)
        } else if (stationIndex == highlightFrom + 1) {
            leftColorNext.setBackgroundColor(lineColor)
            rightColorNext.setBackgroundColor(lineColor)
            leftColorNow.setBackgroundColor(lineColor)
            rightColorNow.setBackgroundColor(lineColor)
            leftColorPrevious.setBackgroundColor(lineColor)
        } else {
            leftColorNext.setBackgroundColor(lineColor)
            rightColorNext.setBackgroundColor(lineColor)
            leftColorNow.setBackgroundColor(lineColor)
            rightColorNow.setBackgroundColor(lineColor)
            leftColorPrevious.setBackgroundColor(lineColor)
            rightColorPrevious.setBackgroundColor(lineColor)
        }
    }


    /**
     * Starts the two-step nearby city lookup for the first selected city, using the empty code
     * when none is selected. NearbyCitiesCallback receives the first result and requests the
     * second step, whose callback fills the city area of the header. Returns without a request
     * when the activity, view or IntentManager is missing.
     */
    private fun showCityPicker() {
        val topActivity = this.topActivity ?: return
        val rootView = rootView ?: return
        val intentManager = intentManager ?: return
        val picker = NearByApiService(
            topActivity,
            DisplayMode.MODE1,
            NearbyCitiesCallback(topActivity, intentManager, this, rootView),
        )
        val cityId = intentManager.cities?.firstOrNull()?.code ?: ""
        val cityIds = listOf(cityId)
        val category = EstateCategory.findByKindWord(intentManager.articleKind?.code)
        picker.requestCities(category, cityIds)
    }


    /**
     * Fills the multi-station header with the first line-station's line name in its rail color
     * (the default color for an unknown code) and a tap that opens the station picker. rootView
     * must exist, since it is read with !!.
     */
    private fun bindStationArea() {
        val topActivity = this.topActivity ?: return
        val rootView = this.rootView!!
        val stationParent =
            rootView.findViewById<LinearLayout>(R.id.select_station_area_type_2)
        stationParent.visibility = View.VISIBLE
        this.rootView?.findViewById<View>(R.id.select_station_parent)?.visibility =
            View.VISIBLE
        val lineText = this.rootView!!.findViewById<TextView>(R.id.select_station_area_line_text)
        val recentLineName =
            intentManager?.lineStations?.getOrNull(0)?.line?.name
        lineText.text = recentLineName
        val lineColors = PropertyCodes.getRailLineColors()
        val highlightLine = intentManager
            ?.lineStations?.getOrNull(0)?.line?.code
        lineText.setTextColor(Color.parseColor(lineColors[highlightLine] ?: "#A8A39D"))
        stationParent.setOnClickListener { openStationPicker(topActivity, this, topActivity, it) }
    }


    /**
     * Logs the tap and opens StationSelectDialog2 over stationItems, storing it in dataSource so
     * that onDestroyView can dismiss it. Nothing opens when the IntentManager is null.
     * bindStationArea passes the same activity as context and topActivity.
     */
    private fun openStationPicker(
        context: TopActivity,
        fragment: EstateListFragment,
        topActivity: TopActivity,
        v: View
    ) {
        AnalyticsLogger.sendScreenLog(
            context,
            fragment.page,
            "list_station",
            "line",
            "0",
            null,
        )
        fun isExpanded(city: TreeItem): Boolean = city.isExpanded
        // Counts the stations before the first expanded one. For example, [closed, closed, expanded]
        // gives 2; with no expanded station it equals stationItems.size.
        val initialExpandCount = fragment.stationItems
            .takeWhile { !isExpanded(it) }
            .size
        fragment.intentManager?.let { intentManager ->
            val stationDialog = StationSelectDialog2(
                topActivity,
                intentManager,
                fragment.stationItems,
                initialExpandCount,
                fragment,
            )
            fragment.dataSource = stationDialog
            stationDialog.show()
        }
    }


    /**
     * Uses the window width on API 30 and later and the display width before that, halved in
     * landscape or when DeviceEnvironment reports WebView as available. Returns 0 when a step on
     * API 30 is missing, and 540 when the window service cannot be obtained. Example: a 1080px
     * portrait window gives 1080 without WebView and 540 with it.
     */
    @get:TargetApi(30)
    private val halfScreenWidth: Int
        get() {
            // API 30 and later read the window bounds, older versions the default display size
            val screenWidth = if (Build.VERSION.SDK_INT >= 30) {
                val activity = topActivity ?: return 0
                val windowManager = activity.windowManager ?: return 0
                val metrics =
                    windowManager.currentWindowMetrics ?: return 0
                val bounds = metrics.bounds ?: return 0
                bounds.width()
            } else {
                val context: Context? = topActivity
                val windowManager = context?.getSystemService("window") as? WindowManager
                    ?: return 540
                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                size.x
            }
            val isPortrait =
                topActivity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
            return if (!isPortrait || DeviceEnvironment.isWebViewAvailable()) screenWidth / 2 else screenWidth
        }


    private fun showFavoriteToast() {
        val topActivity = this.topActivity ?: return
        val messages = ArrayList<String>()
        messages.add("お気に入りに登録しました")
        if (messages.size > 0) {
            val join = TextUtils.join("\n", messages)
            SearchViewHelper.showToast(topActivity, join, Toast.LENGTH_LONG)
        }
    }


    /**
     * Puts the first two items at the top of the list and appends the rest.
     * Returns prIndex raised by the number of items put at the top.
     */
    private fun insertPromoItems(
        estateInfoListItem: MutableList<PropertyItem>,
        mListItemsOp: List<PropertyItem>,
        prIndex: Int
    ): Int {
        // Items 0 and 1 go to positions 0 and 1 and get "up1" and "up2"; later items are appended
        // with "ft1", "ft2" and then "_". Example: prIndex 0 with five items returns 2, which
        // addItems uses as the position for the comment-PR list, right after the two top items.
        var shiftedIndex = prIndex
        var index = 0
        for (item in mListItemsOp) {
            val siteCodeText = when (index) {
                0 -> "up1"
                1 -> "up2"
                2 -> "ft1"
                3 -> "ft2"
                else -> "_"
            }
            item.siteCodeText = siteCodeText
            estateInfoListItem.add(
                if (index < 2) index else estateInfoListItem.lastIndex + 1,
                item,
            )
            if (index < 2) {
                shiftedIndex++
            }
            index++
        }
        return shiftedIndex
    }


    /**
     * Fades out the saved footer while paging and no item is checked.
     */
    private fun animateSavedFooter() {
        // Skipped when the total is 0 or when items are checked. Fades anim_footer_saved_outer
        // from fully visible to invisible, passing 1500 for both timing values where
        // startFooterAnimation passes 700 first. The footer offset is reset when the fade starts,
        // and the view ends invisible.
        if (pageOffset == 0) return

        if (checkedEstateMap.isEmpty()) {
            val animHelper = ViewAnimationHelper()
            val footerView = rootView!!.findViewById<View>(R.id.anim_footer_saved_outer)
            animHelper.addFadeAnimation(
                footerView,
                1500,
                1500,
                1f,
                0f,
                object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        listView!!.resetFooterOffset()
                        footerView.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        footerView.visibility = View.INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                },
            )
            animHelper.startAll()
        }
    }


    /**
     * Builds one list entry per room of each plain item; stops without change once more than 10 entries are built.
     */
    private fun buildFlatList() {
        // Falls back to the application context when that is an IntentManager; without either,
        // nothing is built.
        val intentManager = intentManager ?: run {
            val appContext = context?.applicationContext
            appContext as? IntentManager
        } ?: return
        val articleKind = intentManager.articleKind?.code
        val adapter = adapter ?: return
        val mItems = adapter.items
        if (mItems.isEmpty()) return
        val mListItems = ArrayList<PropertyItem>()

        // Only listings with none of these flags take part; any listing that has one of them is
        // skipped entirely.
        for (propertyItem in mItems) {
            if (!propertyItem.isPendingState
                && !propertyItem.hasComment()
                && !propertyItem.isSelectedState
                && !propertyItem.isEnabledState
                && !propertyItem.isFavorite
                && !propertyItem.isOpen
                && !propertyItem.isReserved
            ) {
                val rooms = propertyItem.items
                if (rooms.isEmpty()) {
                    mListItems.add(propertyItem)
                } else {
                    for (room in rooms) {
                        val topItem = PropertyItem()
                        topItem.roomId = room.roomId
                        topItem.rent = room.rent
                        topItem.rentText = room.rentText
                        topItem.rentRange = room.rentRange
                        // For rentals, a room with more than one price uses its price range for
                        // both rent fields; otherwise its rent text fills both.
                        if (EstateCategory.RENTAL.type == articleKind) {
                            if (room.priceList.size > 1) {
                                val rentRange = room.rentRange
                                topItem.rent = rentRange
                                topItem.rentText = rentRange
                            } else {
                                val rentText = room.rentText
                                topItem.rent = rentText
                                topItem.rentText = rentText
                            }
                        }
                        val hasPath = !room.imagePath.isNullOrEmpty()
                        if (!hasPath) {
                            topItem.imagePath = propertyItem.imagePath
                        } else {
                            topItem.imagePath = room.imagePath
                        }
                        topItem.layout = room.layout
                        topItem.area = room.area
                        topItem.floor = room.floor
                        topItem.managementFee = room.managementFee
                        topItem.deposit = room.deposit
                        topItem.keyMoney = room.keyMoney
                        topItem.moveInDate = room.moveInDate
                        topItem.roomType = room.roomType
                        topItem.floorPlanPath = room.floorPlanPath
                        topItem.direction = room.direction
                        topItem.roomUrl = room.roomUrl
                        mListItems.add(topItem)
                    }
                }
                // Checked after each listing, so the limit applies to whole listings. Three
                // listings with four rooms each stop after the third at 12 entries, and the method
                // returns before anything reaches the adapter.
                if (mListItems.size > 10) return
            }
        }

        if (mListItems.isEmpty()) return

        // All entries go into one section item appended to the adapter, and then the adapter is
        // notified.
        runOnAdapter(adapter, AddSectionItems(mListItems, this))
    }


    /** Shows the header texts and the date line of the given item. */
    private fun bindHeaderInfo(view: EstateItemViewHolder2) {
        // Each label is written only when its value differs from the cached one. The date line
        // appears only for the default sort with a non-empty note, and its prefix depends on the
        // kind: rental, new apartment, or any other.
        val bannerType = view.bannerText
        val date = view.dateText
        val date2 = view.noteText
        if (bannerType != null && lastKeyword != bannerType) {
            bannerTextView?.text = bannerType
            lastKeyword = bannerType
        }
        if (date != null && areaName != date) {
            countText?.text = date
            areaName = date
        }
        var coutShow = false
        if (dateVisible && !(date2.isNullOrEmpty())) {
            if (cityName != date2) {
                val dateValueLabel = when (intentManager?.articleKind?.code) {
                    EstateCategory.RENTAL.type -> "情報公開日"
                    EstateCategory.NEW_APARTMENT.type -> "情報更新日"
                    else -> "掲載開始日"
                }
                countView?.text = " $dateValueLabel：$date2"
                cityName = date2
            }
            countView?.visibility = View.VISIBLE
            coutShow = true
        }
        if (!coutShow) {
            countView?.visibility = View.GONE
        }
    }


    /** Runs the item filter over the adapter's list and, when isDetailed, appends a footer item. */
    private fun sortEstates() {
        // The predicate matches footer rows only, so this removes any footer and then adds one
        // fresh footer at the end when the adapter is detailed. Repeated calls therefore leave at
        // most one footer, placed last.
        adapter?.items?.let {
            it.removeAll(ItemCheckPredicate.instance)
        }
        if (adapter?.isDetailed() == true) {
            adapter?.items?.let {
                val last = PropertyItem()
                last.footerItem = true
                it.add(last)
            }
        }
    }



    /**
     * Set once the page view log has been sent, by refreshAfterLoad, or by sendReviewLogs for
     * rental and used apartment. Until then, addItems posts refreshAfterLoad with each batch.
     */
    private var headerAdded = false


    //review 保存用
    private val favoriteManager = ViewLogParamList()


    /**
     * Tells the user that the favorite table is full; FavoriteClickListener opens it when it stops
     * early. The message comes from EstateType for rental or used apartment, and the dialog is
     * kept in confirmDialog for onDestroyView.
     */
    private fun showFavoriteSummaryDialog(isRental: Boolean) {

        val activity = topActivity ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("まとめてお気に入り登録")
        val unsaved = listOf(
                if (isRental) EstateType.RENTAL.message else EstateType.USED_APARTMENT.message)
        val message = TextUtils.join("\n", unsaved)
        builder.setMessage(message)
        builder.setPositiveButton("閉じる") { di, _ ->
            di.dismiss()
        }
        confirmDialog = builder.show()

    }


    /**
     * 並び替えダイアログ表示
     */
    private fun showSortDialog(finalFragment: EstateListFragment, view: View) {
        // The dialog gets the article kind and the cross-buy flag, targets this fragment with
        // request code 100, and is shown through the deferred fragment manager. The chosen order
        // comes back through onActivityResult, where resultCode is the sort index.
        AnalyticsLogger.sendScreenLog(
                topActivity
                , PageScreen.findBySearchKind((context?.applicationContext as? IntentManager)?.searchKind?.code)
                , "filtop"
                , "sort"
                , "0"
                , null)
        val categoryBundle = Bundle()
        categoryBundle.putString("kind", intentManager?.articleKind?.code)
        searchPanel?.dismiss()
        val panel = SortOrderDialog()
        searchPanel = panel
        panel.setTargetFragment(finalFragment, 100)
        searchPanel?.arguments = categoryBundle
        searchPanel?.crossBuyEnabled = crossBuySearch
        topActivity?.getPendingFragmentManager()?.showDialogDeferred(searchPanel, "my_dialog")
    }


    /**
     * 3件目以降の物件をリストの先頭から挿入する
     */
    private fun addFeaturedItems(list: MutableList<PropertyItem>, list1: List<PropertyItem>) {
        // Skips the first two featured items, which insertUpItems places, and inserts the rest at
        // the top of the batch in order: item 2 at position 0, item 3 at 1, labelled "ft1", "ft2",
        // and later ones "_". Nothing is added once addedCount has reached the list size.
        if (addedCount >= list1.size) return

        for ((i, item) in list1.withIndex()) {
            if (i < 2) continue
            val bk = when (i) {
                2 -> "ft1"
                3 -> "ft2"
                else -> "_"
            }
            item.prPosition = bk
            list.add(i - 2, item)
            addedCount++
        }
    }


    /**
     * 賃貸または中古マンションかどうかを返す
     */
    private fun isRentalOrUsedApartment(): Boolean {
        // refreshAfterLoad uses this to decide whether the page view log waits for sendReviewLogs.
        return intentManager?.articleKind?.code.let {
            it == EstateCategory.RENTAL.code || it == EstateCategory.USED_APARTMENT.code
        }
    }


    /**
     * 3件目以降の物件をリストの末尾に追加する
     */
    private fun appendFeaturedItems(list: MutableList<PropertyItem>, list1: List<PropertyItem>) {
        // Same as addFeaturedItems, except that the items from index 2 on are appended after the
        // batch. addItems uses this variant when comment-PR items take the top of the batch.
        if (addedCount >= list1.size) return

        for ((i, item) in list1.withIndex()) {
            if (i < 2) continue
            val bk = when (i) {
                2 -> "ft1"
                3 -> "ft2"
                else -> "_"
            }
            item.prPosition = bk
            list.add(item)
            addedCount++
        }
    }


    /**
     * Called by onScroll near the end of the list. It does nothing while a request is out
     * (hasHeader) or while the list has no rows. With fewer listings loaded than the total, it
     * requests the next page. For rental and used apartment, where one listing can hold several
     * rooms, it first compares the running number with the total and stops on a match or when
     * allLoaded is set. Example: a total of 120 and a last selectedIds entry of 120 stop loading
     * even if only 40 listings were loaded.
     */
    private fun loadMoreIfNeeded(view: AbsListView?) {
        if (hasHeader) return
        if (view?.getChildAt(0) == null) {
            return
        }
        if (loadedCount < this.pageOffset) {
            //次の物件情報読み込み

            if (StringUtils.isEqual(intentManager?.articleKind?.code, EstateCategory.RENTAL.code) ||
                    StringUtils.isEqual(intentManager?.articleKind?.code, EstateCategory.USED_APARTMENT.code)) {
                if (!ConditionJsonParser.isNullOrEmptyList(selectedIds)) {
                    if (selectedIds[selectedIds.size - 1] == this.pageOffset) {
                        sortEstates()
                        refreshAdapter()
                        return
                    } else if (allLoaded) {
                        sortEstates()
                        refreshAdapter()
                        return
                    }
                } else if (allLoaded) {
                    sortEstates()
                    refreshAdapter()
                    return
                }
            }

            // Raised before the request; onActivityResult clears it.
            loadingMore = true

            markLoadFinished()
        } else if (!reachedEnd) {
            // Everything is loaded: the list is refreshed once. The list calls onScroll after every
            // layout, so without the guard each refresh would lay it out and refresh it again.
            reachedEnd = true
            sortEstates()
            refreshAdapter()
        }
    }


    /**
     * addedCountが2件になるまで物件を先頭から挿入し、更新したPR開始位置を返す
     */
    private fun insertUpItems(estateInfoListItem: MutableList<PropertyItem>, mListItemsOp: List<PropertyItem>, prIndex: Int): Int {
        // The limit is tested before each item. Starting from addedCount 0, three featured items
        // put items 0 and 1 at positions 0 and 1 and return prIndex + 2; a later batch, with
        // addedCount already at 2, gets nothing.
        var index = prIndex
        for ((i, item) in mListItemsOp.withIndex()) {
            if (addedCount == 2 || addedCount == mListItemsOp.size) {
                break
            }

            val bk = when (i) {
                0 -> "up1"
                1 -> "up2"
                else -> "_"
            }

            item.prPosition = bk
            estateInfoListItem.add(i, item)
            addedCount++
            if (i < 2) {
                index++
            }
        }
        return index
    }


    /**
     * Asks how many results the suggested kind from buildSearchCondition has, then shows that
     * number. Returns at once when the adapter has no items or the search is cross-buy. A positive
     * count, or 0 for rentals, produces a row item. With showAsBanner, the count must be positive
     * and fills the migration banner, whose button switches to that search; otherwise the item is
     * posted to the end of the list. A failed response does nothing.
     */
    private fun fetchMigrationCount(showAsBanner: Boolean) {
        val hostActivity = topActivity ?: return
        if (adapter?.items?.isNullOrEmpty() != false) {
            return
        }

        if (crossBuySearch) {
            return
        }

        // hasItems keeps the request to one per fragment unless showAsBanner forces a refresh.
        if (bannerEnabled && (!hasItems || showAsBanner)) {
            hasItems = true
            val migrationCallback = object : ResultCallback<Int?> {
                override fun onSuccess(cnt: Int?) {
                    val currentAdapter = this@EstateListFragment.adapter ?: return
                    val adCount = cnt ?: 0
                    val isRental = EstateCategory.RENTAL.code == this@EstateListFragment.intentManager?.articleKind?.code
                    val adItem = (if (adCount > 0) {
                        PropertyItem().apply { lineTextValue = adCount.toString(); similarCount = adCount.toString() }
                    } else if (isRental) {
                        PropertyItem().apply { lineTextValue = "0"; similarCount = "0" }
                    } else {
                        null
                    }) ?: return
                    if (showAsBanner) {
                        if (adCount <= 0) return
                        val root = rootView
                        val migrationLayout: LinearLayout? = root?.findViewById(R.id.estate_list_regional_migration)
                        if (migrationLayout == null) return
                        migrationLayout.let {
                            it.visibility = View.VISIBLE
                            val criteria = this@EstateListFragment.intentManager?.otherCriteria
                            val kindList = criteria?.kind ?: ArrayList()
                            // The banner names the kind that the rental kind list maps to, using
                            // the same rules as buildSearchCondition.
                            val estateTypeLabel = if (kindList.contains("1") ||
                                    kindList.contains("3") || kindList.isEmpty()) {
                                EstateCategory.USED_APARTMENT.label
                            } else if (kindList.contains("2") && intentManager?.otherCriteria?.age == "1") {
                                EstateCategory.NEW_HOUSE.label
                            } else if (kindList.contains("2")) {
                                EstateCategory.USED_HOUSE.label
                            } else {
                                return
                            }
                            val countTextView: TextView = it.findViewById(R.id.estate_list_regional_migration_kind_text)
                            countTextView.text = HtmlCompat.fromHtml(
                                    "似た条件の<font color=\"#008D81\"><BIG><B>$estateTypeLabel</B></BIG></font>が、<font color=\"#F14922\"><BIG><B>${adCount}件</B></BIG></font>あります",
                                    HtmlCompat.FROM_HTML_MODE_COMPACT
                            )
                            val migrationButton: LinearLayout = it.findViewById(R.id.estate_list_regional_migration_kind_button)
                            //クリックイベント
                            migrationButton.setOnClickListener {
                                AnalyticsLogger.sendScreenLog(
                                        activity,
                                        PageScreen.findBySearchKind(intentManager?.searchKind?.code),
                                        "est_other",
                                        "likezero",
                                        "0",
                                        null
                                )
                                // Keeps the current condition JSON, overwrites the IntentManager
                                // with the suggested condition, and opens a fresh list fragment
                                // for it.
                                setIntentBk(ConditionJsonParser.buildCurrentSearchJson(hostActivity, true))
                                ConditionJsonParser.applyConditions(buildSearchCondition(), hostActivity)
                                FragmentNavigator.replaceFragment(hostActivity, createSearchList(), null, true)
                            }
                        }
                    } else {
                        // When showAsBanner is false, the result is appended as a list row instead of shown
                        // in the banner.
                        postAdapterUpdate(currentAdapter) { it.items.add(adItem) }
                    }
                }

                override fun onFailure() {
                }
            }
            // The count of the suggested kind (buildSearchCondition) for the same area and conditions.
            val condition = buildSearchCondition()
            ConditionSearchApi(hostActivity).search(condition, false, { response ->
                if (response.isSuccess) {
                    migrationCallback.onSuccess(response.response?.let { TransitJsonParser.parseTotalResults(it, ApiType.fromCode(condition.articleKind?.code)) })
                } else {
                    migrationCallback.onFailure()
                }
            })
        }
    }


    /**
     * Sends the page view log now, unless the kind is rental or used apartment; for those, the log
     * waits for sendReviewLogs.
     */
    private fun refreshAfterLoad() {
        if (!this.isRentalOrUsedApartment()) {
            navigateToPage()
            headerAdded = true
        }
        refreshNavigation()
        // refreshNavigation clears the toolbar's items; they are set again as onResume does.
        refreshAfterChange(false, totalCount)
    }


    /**
     * Gives each numbered listing a start number, an end number and a countLabel. Rentals count
     * the rooms in roomCountText, used apartments their room list, and other kinds 1; web link,
     * deposit, feature, subsidy and ad rows get no number. Example, with a total of 120: a first
     * rental listing with 3 rooms gets "1棟目 (1～3件/120件)", and a next one with 1 room gets "2棟目
     * (4件/120件)". Other kinds get "end/total件", such as "5/120件".
     */
    private fun assignListNumbers(list: List<PropertyItem>) {
        if (StringUtils.isEqual(intentManager?.articleKind?.code, EstateCategory.RENTAL.code) && pageOffset > 0) {
            if (list.isEmpty()) {
                allLoaded = true
            }
        }

        val adCount1 = StringUtils.formatNumber(pageOffset)
        var code = intentManager?.articleKind?.code
        if (null == code) {
            code = ""
        }
        for (item in list) {
            var n = 0
            if (code == EstateCategory.RENTAL.code) {
                n = StringUtils.parseInt(item.roomCountText)
            } else if (code == EstateCategory.USED_APARTMENT.code && item.rooms.size > 0) {
                n = item.rooms.size
            } else {
                n = 1
            }
            if (!item.isWebLinkItem) {
                if (item.isDepositItem) continue
                if (item.isFeatureItem) continue
                if (item.isSubsidyItem) continue
                if (item.isAdItem) continue
                val num = if (ConditionJsonParser.isNullOrEmptyList(selectedIds)) {
                    item.startNumber = 1
                    item.endNumber = n
                    selectedIds.add(n)
                    "1"
                } else {
                    item.startNumber = selectedIds[selectedIds.size - 1]
                    val start = (item.startNumber + 1).toString()
                    val toNumber = selectedIds[selectedIds.size - 1] + n
                    item.endNumber = toNumber
                    selectedIds.add(toNumber)
                    start
                }
                if (code != EstateCategory.USED_APARTMENT.code && code != EstateCategory.RENTAL.code) {
                    item.countLabel = "${item.endNumber}/${adCount1}件"
                } else {
                    val count: String = if (num == item.endNumber.toString()) {
                        item.endNumber.toString()
                    } else {
                        "$num～${item.endNumber}"
                    }
                    item.countLabel = "${selectedIds.size}棟目 (${count}件/${adCount1}件)"
                }
            }
        }
    }


    // 次の物件を読み込む
    private fun markLoadFinished() {
        // Returns while a request is out, so addItems or onActivityResult must clear hasHeader
        // before the next page can be requested. Each call empties the comment-PR list, attaches
        // to the presenter, and then grows adCount by one page.
        if (hasHeader) return

        commentPrList?.clear()
        hasHeader = true
        estateListLoader?.attachView(this)

        if (isError) {
            adCount += AppConfig.AppSettings.pageSizeOnError()
        } else adCount += AppConfig.AppSettings.pageSize()
    }


    /**
     * Rebuilds the review log parameters from the listings marked isReviewed: rental rows by
     * rvd_id, and used apartment rows by their first room id, or the empty string when there is
     * none. Other kinds add nothing. It then sends the page view log with these parameters and
     * sets headerAdded.
     */
    private fun sendReviewLogs(list: List<PropertyItem>, category: EstateCategory?) {
        favoriteManager.clear()
        when (category) {
            EstateCategory.RENTAL -> {
                for (info in list) {
                    if (info.isReviewed) {
                        val map = CustomLogMap()
                        map["rvd_id"] = info.rvdId
                        favoriteManager.add("est_list", "review", "0", map)
                    }
                }
            }
            EstateCategory.USED_APARTMENT -> {
                for (info in list) {
                    if (info.isReviewed) {
                        val room_id = info.rooms.firstOrNull()?.roomId ?: ""
                        favoriteManager.add("est_list", "review", room_id)
                    }
                }
            }
            else -> {
            }
        }

        navigateToPage()
        headerAdded = true

    }


    /**
     * CommentPR物件表示ログを送信
     */
    private fun sendCommentPrLog() {
        // Sends one view log for the comment-PR items sorted by cid, each carrying cid, bid, agid
        // and an empty type; group comes from the last item in that order. The request expects no
        // body and runs on a worker thread; a JSON error drops the log.
        val prList = commentPrList?.sortedBy { it.cid } ?: return
        if (ConditionJsonParser.isNullOrEmptyList(prList)) return

        try {
            val locations = JSONArray()
            var iaga = ""
            for (info in prList) {
                val json = JSONObject()
                json.put("cid", info.cid)
                json.put("bid", info.bid)
                json.put("agid", info.agid)
                json.put("type", "")
                locations.put(json)
                iaga = info.groupId.toString()
            }
            val value = locations.toString()
            val url = "https://estate.example/used/proxy/writelog/?log_div=app_commentpr_pv&" +
                    "log_value=$value&group=$iaga"

            val param = OkHttpCommonManager.RequestParam()
            param.url = url
            param.requestName = "CommentPR物件表示ログ"
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_WORKER_THREAD
            param.listener = TaggedCallback(ApiClientHolder.getTag())
            ApiClientHolder.sendRequest(param)

        } catch (ignored: JSONException) {
        }
    }


    /**
     * Draws a rectangle with a 3px border, filled with the selected tab color or white, with the
     * border color chosen by z1.
     */
    private fun setTabBackground(view: View, z: Boolean, z1: Boolean) {
        val activity = topActivity ?: return
        val shape = GradientDrawable().apply {
            setColor(ContextCompat.getColor(activity, if (z) R.color.tab_selected_color else R.color.white))
            setStroke(3, ContextCompat.getColor(activity, if (z1) R.color.list_tab_border_color else R.color.black))
        }
        view.background = shape
    }


    /**
     * PR物件表示ログを送信
     */
    private fun sendFeaturedLog() {
        // Sends the same log format for the featured items in cachedItems, without type; bk comes
        // from the last item. Nothing is sent for a null or empty list.
        if (ConditionJsonParser.isNullOrEmptyList(cachedItems)) return

        try {
            val locations = JSONArray()
            var bk = ""
            for (info in cachedItems!!) {
                val json = JSONObject()
                json.put("cid", info.cid)
                json.put("bid", info.bid)
                json.put("agid", info.agid)
                locations.put(json)
                bk = info.bk!!
            }
            val value = locations.toString()
            val url = "https://estate.example/used/proxy/writelog/?log_div=app_featured_pv&log_value=$value&bk=$bk"

            val param = OkHttpCommonManager.RequestParam()
            param.url = url
            param.requestName = "PR物件表示ログ"
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_WORKER_THREAD
            param.listener = TaggedCallback(ApiClientHolder.getTag())
            ApiClientHolder.sendRequest(param)

        } catch (ignored: JSONException) {
        }

    }


    private var messageTextView: TextView? = null






    /**
     * Total count from the latest batch. saveSearchState stores it on pause, toggleListIcon
     * requires it to be above 0, and onResume passes it to refreshAfterChange.
     */
    private var totalCount = 0

    /**
     * adCount when the latest batch arrived. It is lowered to loadedCount when adCount had passed
     * the total and fewer listings than the total were loaded, and onDestroyView restores adCount
     * from it.
     */
    private var lastCount: Int = 0


    private var pageCount = 0


    private var isLoading = false


    private var fromSavedCondition = false


    /**
     * onKodawariClick returns early while this is true; it is a separate value from busy.
     */
    private var isBusy = false


    private var initialized = false


    /**
     * The KuchikomiScoreApiBatchService run started by showRequestDialog. A new run cancels the
     * previous one, and onDestroyView cancels it in non-release builds.
     */
    private var mapState: KuchikomiScoreApiBatchService? = null


    private var headerTextView: TextView? = null


    /**
     * The current search condition JSON, captured by setIntentBk before the search is changed or
     * left.
     */
    private var condition: JSONObject? = null


    private var scrolled = false


    private var isRevisit = false

    /**
     * Backing value of isSortEnabled. onKodawariClick sets it to true and passes it to
     * ConditionsFragment.
     */
    private var isFirstPage: Boolean = true


    /**
     * Applies the same pixel height to the list's top padding and to the header's height. The
     * header's layout params object is also assigned to the dummy view, so both views share it.
     * Does nothing before the view exists, or when the header params are not margin params.
     */
    fun applyHeaderHeight(heightDp: Int) {
        if (!isViewReady()) {
            return
        }
        val list = listView ?: return
        val view = rootView ?: return
        val pixels = heightDp.pixels
        list.setPadding(0, pixels, 0, list.paddingBottom)

        //first header
        val group = view.findViewById<RelativeLayout>(R.id.group_header)
        val params = group.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            params.height = pixels
            group.layoutParams = params

            //dummy
            view.findViewById<RelativeLayout>(R.id.dummy)?.layoutParams = params
        }
    }


    /**
     * 選択中の駅名は太字、それ以外は通常の書体で表示する
     */
    private fun updateStationStyle(stationName: TextView, selected: Boolean, isZero: Boolean) {
        stationName.setTypeface(null, if (selected && !isZero) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Searching for a single station opens a new list fragment for it through onStationsSelected.
     */
    private fun showStation(station: TreeItem) {
        onStationsSelected(listOf(station))
    }


    /**
     * Only while hasHeaderShown is false: hides the top tab area, shrinks the header to 24dp and
     * sets the list's maxMinusMargin to 0.
     */
    private fun hideTopTabArea() {
        if (!this.hasHeaderShown) {
            rootView?.findViewById<View>(R.id.top_tab_area)?.visibility = View.GONE
            applyHeaderHeight(24)
            listView?.maxMinusMargin = 0
        }
    }


    /**
     * searchMode is read as an index into the kind's sort labels; an index out of range leaves the
     * label unchanged. The date line flag is recomputed on every call.
     */
    private fun updateSortText() {
        val manager = intentManager ?: return
        val view = rootView ?: return
        val sortPosition = StringUtils.parseInt(manager.searchMode)
        val text = SearchConditionUtil.getSortDisplayArray(
                resources,
                manager.articleKind?.code ?: "")?.getOrNull(sortPosition)
        text?.let {
            (view.findViewById<View>(R.id.sortText) as TextView).text = it.toString()
        }

        // 物件種別の既定の並び順が選ばれているか
        this.dateVisible = false
        val kind = intentManager?.articleKind?.code
        val type = EstateType.findByCode(kind)
        if (type != null && intentManager?.searchMode == SearchConditionUtil.getDefaultSortIndex(topActivity, type)) {
            this.dateVisible = true
        }
    }


    /**
     * Opens the condition screen. It keeps the current condition JSON, sets the total to 0 and
     * isFirstPage to true, logs the tap, and replaces this fragment with ConditionsFragment. Does
     * nothing while isBusy is set or when there is no activity.
     */
    private fun onKodawariClick(fragment: EstateListFragment, view: View) {
        if (fragment.isBusy) {
            return
        }
        val activity = fragment.topActivity ?: return

        fragment.isFirstPage = true

        fragment.setIntentBk(ConditionJsonParser.buildCurrentSearchJson(activity, true))
        fragment.pageOffset = 0

        AnalyticsLogger.sendClickLog(activity,
                PageScreen.findBySearchKind(fragment.intentManager?.searchKind?.code),
                "filtop",
                "kodawari",
                "0",
                null)
        FragmentNavigator.replaceFragment(activity,
                ConditionsFragment.newInstance(fragment.isFirstPage,
                        fragment.fromSavedCondition,
                        hidden = fragment.hidden),
                "cs",
                true)
    }


    /**
     * Wires the request, favorite and cancel buttons of the checked-items group. The IntentManager
     * falls back to the application context, and the database to the IntentManager's own; without
     * either one, no button is wired.
     */
    private fun setupButtons() {
        val fragment = this

        val view = rootView ?: return
        val activity = topActivity ?: return
        val manager = intentManager ?: activity.applicationContext as? IntentManager
        ?: return

        val databaseManager = dataManager ?: manager.realEstateManager ?: return


        // リクエストボタン
        view.findViewById<View>(R.id.button_request).setOnClickListener(object : View.OnClickListener {

            // Set for the length of the click handler, so that a nested call returns early;
            // cleared after the navigation.
            private var requestedLock: Boolean = false

            override fun onClick(v: View) {
                if (isViewReady() && !requestedLock) {
                    requestedLock = true
                    AnalyticsLogger.sendClickLog(activity,
                            PageScreen.ESTATE_LIST,
                            "bdrec",
                            "_",
                            "0",
                            null)

                    // The same map goes to buildListUrl and to DataRequestFragment.create.
                    val destinations = mutableMapOf<String, MutableSet<String>>()
                    val pickup = mutableMapOf<String, PropertyItem>()

                    // For rentals, each checked item is passed on as a new item holding only its
                    // kindName and the key as name and subtitle; other kinds pass the checked
                    // items themselves.
                    if (manager.articleKind?.code == EstateCategory.RENTAL.type) {
                        fragment.checkedEstateMap.forEach {
                            val info = PropertyItem()
                            info.layout = it.value.kindName
                            info.name = it.key
                            info.subtitle = it.key
                            pickup[it.key] = info
                        }
                    } else {
                        pickup.putAll(fragment.checkedEstateMap)
                    }

                    val url = InquiryUrlBuilder.buildListUrl(activity,
                            pickup,
                            destinations)

                    FragmentNavigator.replaceFragment(activity,
                            DataRequestFragment.create(destinations, url),
                            null,
                            true)
                    requestedLock = false
                }
            }
        })

        // お気に入りボタン
        databaseManager.let { database ->
            view.findViewById<View>(R.id.button_favorite).run {
                visibility = View.VISIBLE
                setOnClickListener(FavoriteClickListener(activity, database, manager, fragment, view))
            }
        }

        // キャンセルボタン
        view.findViewById<View>(R.id.button_cancel).setOnClickListener { onCancelClick(activity, fragment, it) }
    }


    /**
     * Removes the excluded placeholder rows added by AddEmptyItemIfNone. Called from onResume;
     * does nothing when there are none.
     */
    private fun updateFragmentNavigationItems() {
        val adapter = adapter ?: return
        val items = adapter.items
        if (items.isEmpty()) {
            return
        }
        val newItems = ArrayList<PropertyItem>()
        items.forEach {
            if (it.isExcluded) {
                newItems.add(it)
            }
        }
        if (newItems.isEmpty()) {
            return
        }
        runOnAdapter(adapter, RemoveItemsAction(newItems))
    }


    /**
     * Unchecks everything by assigning a new map, then redraws the rows and hides the button
     * group.
     */
    private fun onCancelClick(topActivity: TopActivity, fragment: EstateListFragment, view: View) {
        AnalyticsLogger.sendClickLog(topActivity,
                PageScreen.ESTATE_LIST,
                "bdrec",
                "cancel",
                "0")
        fragment.checkedEstateMap = HashMap()

        fragment.adapter?.notifyDataSetChanged()
        fragment.updateButtonGroup()
        SearchViewHelper.showToast(topActivity, "物件のチェックをオフにしました", Toast.LENGTH_SHORT)
    }


    /**
     * Starts a KuchikomiScoreApiBatchService run for a batch, but only when the adapter is
     * detailed. A new run cancels the one in progress. On success the adapter is notified and
     * sendReviewLogs sends the page view log; other statuses do nothing.
     */
    private fun showRequestDialog(list: List<PropertyItem>) {
        val context = context ?: return
        val adapter = adapter
        if (adapter == null || !adapter.isDetailed()) {
            return
        }
        val c = EstateCategory.findByKindWord(intentManager?.articleKind?.code)
        val listener = object : ResultListener<List<PropertyItem>> {
            override fun onResult(status: LoadStatus, result: List<PropertyItem>?) {
                when (status) {
                    LoadStatus.SUCCESS -> {
                        runOnAdapter(adapter ?: return)
                        sendReviewLogs(list, c)
                    }
                    else -> {

                    }
                }
            }
        }
        mapState?.cancel()
        val service = KuchikomiScoreApiBatchService(context)
        service.execute(c == EstateCategory.RENTAL, list, listener)
        mapState = service
    }


    /**
     * On pause, stores the total count in the search cache, subscribes the push topics for the
     * current search and deletes the current condition. Any exception is recorded instead of
     * thrown.
     */
    private fun saveSearchState() {
        val activity = topActivity ?: return
        try {
            SearchCacheWriter(activity).saveSearchResult(totalCount.toString())
            EstatePushManager.instance?.subscribeSearchTopics(intentManager)
            SavedSearchConditionSaver(activity).deleteCurrentCondition()
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
    }


    /**
     * The search state is saved on every pause, and the IntentManager's progress dialog is
     * dismissed.
     */
    override fun onPause() {
        super.onPause()
        saveSearchState()
        intentManager?.progressDialog?.dismiss()
    }


    fun setIntentBk(intentBk: JSONObject) {
        this.condition = intentBk
    }


    /**
     * Runs the action and notifies the adapter on the calling thread; postAdapterUpdate and
     * postCurrentAdapterUpdate reach it through the main looper.
     */
    private fun runOnAdapter(adapter: EstateListAdapter5, action: ((EstateListAdapter5) -> Unit)? = null) {
        action?.invoke(adapter)
        adapter.notifyDataSetChanged()
    }


    fun openShareDialog() {
        val activity = topActivity ?: return
        val text = SearchViewHelper.describeSearchCondition(activity, buildSearchCondition(), "\n")
        startActivity(EstateShare.createShareIntent(activity, text, "検索条件"))
    }


    /**
     * pageId, page and view-log suppression are set before super.onResume. Afterwards the menu is
     * rebuilt for totalCount and the excluded placeholder rows are removed.
     */
    override fun onResume() {
        pageId = this.intentManager?.articleKind?.code
        updateFragmentType()
        setPvSuppressed(true)

        super.onResume()
        refreshAfterChange(false, totalCount)
        updateFragmentNavigationItems()
    }


    // 賃貸のときだけ表示切替メニューを出す
    fun toggleListIcon(hide: Boolean) {
        // Does nothing without results or for kinds other than rental; hide clears menu item
        // three. Both icons must be BitmapDrawable, or the menu item is not set. The icon shows
        // the compact drawable while isError is set.
        val activity = topActivity ?: return
        val resources = activity.resources
        if (totalCount == 0) {
            return
        }
        if (intentManager?.articleKind?.code != EstateCategory.RENTAL.type) {
            return
        }
        if (hide) {
            activity.setMenuItemThree(null, null, null, null)
            activity.invalidateOptionsMenu()
            return
        }
        val miniDrawable = ResourcesCompat.getDrawable(resources,
                R.drawable.icon_menu_item_list_simple_white, null) as? BitmapDrawable ?: return
        val normalDrawable = ResourcesCompat.getDrawable(resources,
                R.drawable.icon_menu_item_list_normal_white, null) as? BitmapDrawable ?: return
        val menuView = activity.layoutInflater.inflate(R.layout.menu_item_with_icon_42dp, null)
        menuView.findViewById<ImageView>(R.id.icon_view)?.let {
            it.setImageDrawable(if (isError) miniDrawable else normalDrawable)
            it.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
        menuView.findViewById<TextView>(R.id.text_view)?.text = "表示切替"
        menuView.setOnClickListener { onModeToggleClicked(this, activity, miniDrawable, normalDrawable, it) }
        activity.setMenuItemThree(null, null, null, menuView)
        activity.invalidateOptionsMenu()
    }


    /**
     * Treats the first row as gone once less than half of it is visible. Example: for a 200px
     * first row, a bottom at 80 gives the next position, and a bottom at 120 gives
     * firstVisiblePosition. onModeToggleClicked uses this to keep the position when it rebuilds
     * the adapter.
     */
    fun getFirstVisibleIndex(listView: ListView): Int {
        return if ((listView.childCount > 1) && (listView.childCount > (listView.firstVisiblePosition + 1))) {
            // 先頭の子が半分以上隠れているかチェックする
            val childView = listView.getChildAt(0)

            val isScrollViewPages = (childView != null) && (childView.height > 0) && (childView.bottom > 0) && (childView.bottom < (childView.height / 2))

            if (isScrollViewPages) {
                listView.firstVisiblePosition + 1
            } else {
                listView.firstVisiblePosition
            }
        } else {
            listView.firstVisiblePosition
        }
    }


    /**
     * Sends the page view log with the review parameters, but only for a logged-in user; an empty
     * pageId is sent as null.
     */
    override fun navigateToPage() {
        val activity = topActivity ?: return
        val currentPage = page ?: return
        if (!LoginManager.isLoggedIn()) {
            return
        }
        val id = pageId
        AnalyticsLogger.sendUltViewLog(activity,
                currentPage,
                if (id != null && id.isNotEmpty()) id else null,
                tracker,
                AnalyticsLogger.toCustomLogMaps(favoriteManager))
    }


    /**
     * リクエスト選択数の上限を超えていないかチェックする
     * @return 選択できる場合はtrue
     */
    fun checkMaxSelection(): Boolean {
        // Call before one more item is checked. It returns false and shows the limit alert when
        // the checked count has already reached the limit. The loop sets the limit for every
        // entry, so the entry visited last decides it: the rental limit when its kind is rental,
        // the default limit otherwise. An empty map returns true at once.
        val activity = topActivity ?: return false

        if (ConditionJsonParser.isNullOrEmptyMap(checkedEstateMap)) return true

        var max_request_count = AppConfig.RequestLimit.defaultMax()
        //対象の上限数を設定する
        checkedEstateMap.forEach {
            max_request_count = when (EstateCategory.findByType(it.value.kindName)) {
                EstateCategory.RENTAL -> AppConfig.RequestLimit.rentalMax()
                else -> AppConfig.RequestLimit.defaultMax()
            }
        }
        if (checkedEstateMap.size >= max_request_count) {
            val alertDialogBuilder = AlertDialog.Builder(activity)

            // アラートダイアログの設定
            val maxRequestCountAlertMessage = String.format(Locale.getDefault(), activity.resources.getString(R.string.list_alert_request_check_max_format), max_request_count)
            alertDialogBuilder.setMessage(maxRequestCountAlertMessage)
            alertDialogBuilder.setPositiveButton("閉じる") { dialog, which ->
                dialog.dismiss()
            }
            // アラートダイアログの生成
            this.alertDialog = alertDialogBuilder.show()
            return false
        }
        return true
    }


    /**
     * Fades anim_footer out, but only while nothing is checked. When the fade starts, the footer
     * offset is reset and the view is shown; afterwards it is invisible.
     */
    fun startFooterAnimation() {

        if (checkedEstateMap.isNotEmpty()) return
        val vs = ViewAnimationHelper()
        val root = rootView!!
        val footerView = root.findViewById<View>(R.id.anim_footer)
        val listener = object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
                // FooterView表示
                listView!!.resetFooterOffset()
                footerView.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // FooterView非表示
                footerView.visibility = View.INVISIBLE
            }
        }
        vs.addFadeAnimation(footerView, 700, 1500, 1f, 0f, listener)
        vs.startAll()
    }


    /**
     * Receives the sort dialog's result, with resultCode as the new sort index. The counters are
     * reset first. If the kind has sort labels, the index is stored, the list, checks and
     * numbering are cleared, and a new page is requested. Throws if the IntentManager or its
     * article kind code is null; without an adapter, it returns after updating the sort label.
     */
    override fun onActivityResult(position: Int, resultCode: Int, intent: Intent?) {
        totalCount = 0
        loadedCount = 0
        lastCount = 0
        pageCount = 0
        this.isFirstPage = true
        this.pageOffset = 0
        this.isLoading = false
        val titles = SearchConditionUtil.getSortDisplayArray(resources, intentManager!!.articleKind?.code!!)
        if (titles != null && titles.isNotEmpty()) {
            intentManager!!.searchMode = resultCode.toString()
            updateSortText()
            this.firstIndex = 0
            this.lastChildTop = 0
            this.lastChildHeight = 0
            val adapter = this.adapter ?: return
            this.loadingMore = false
            this.checkedEstateMap = HashMap()
            this.updateButtonGroup()
            selectedIds = ArrayList()
            runOnAdapter(adapter, ClearItemsAction())
            this.animationEnabled = false
            // Cleared before markLoadFinished runs; otherwise that method's in-flight check would
            // stop the new request.
            this.hasHeader = false
            this.hideTopTabArea()

            this.cachedItems?.clear()
            this.commentPrList?.clear()
            this.itemCount = 0
            this.addMode = AddMode.ADD_FIRST
            markLoadFinished()
        } else {
            AnalyticsLogger.debugLog(EstateListFragment::class.java.simpleName,
                    "position=$resultCode params not found")
        }
    }

    private var textView: TextView? = null

    private var loadingMore = false

    /** The group key of the last section added to the list (AddSectionItems). */
    var groupKey: String? = null

    private var scrollRestored = false


    private var favoriteListener: SearchCondition? = null


    /**
     * Takes a batch b of listings and the total count c. It merges the featured and comment-PR
     * items, inserts the placeholder rows, marks one synced listing, numbers the batch and flags
     * rows by date. Finally it appends the batch to the adapter and updates counts, buttons and
     * the menu. b is changed in place.
     */
    @Throws(InterruptedException::class)
    fun addItems(b: MutableList<PropertyItem>?, c: Int) {
        // Called on the network thread, also while onCreateView still runs: taken over by the main
        // thread, after the view is made.
        if (Looper.myLooper() != Looper.getMainLooper()) { Handler(Looper.getMainLooper()).post { addItems(b, c) }; return }
        if (!isViewReady() || b == null) return
        val adapter = adapter ?: return
        // While another refresh is running, this retries itself 100 ms later on the main looper. Each wait uses
        // up one of retriesLeft, and once that reaches 0 isRetrying is forced off so the retries
        // stop. With the initial 5 this is at most about 500 ms of waiting. retriesLeft is not
        // restored here, so later calls get fewer retries.
        if (isRetrying) {
            retriesLeft--
            if (retriesLeft <= 0) isRetrying = false
            Handler(Looper.getMainLooper()).postDelayed({ addItems(b, c) }, 100)
            return
        }

        // Clearing hasHeader lets the next page be requested; pageOffset takes the new total and
        // lastCount the current adCount.
        hasHeader = false
        reachedEnd = false
        pageOffset = c
        lastCount = adCount
        // featuredItems is the same list as cachedItems when one exists, not a copy.
        val featuredItems = cachedItems ?: ArrayList()
        val list = commentPrList?.sortedWith(ItemKeyComparator()) ?: ArrayList()

        // Posted with every batch until the page view log has been sent.
        if (!headerAdded) {
            Handler(Looper.getMainLooper()).post {
                refreshAfterLoad()
            }
        }

        if (isRefreshing2) {
            animateSavedFooter()
        }

        // For these four kinds, when featured or comment-PR items are present, the merge depends
        // on the total. At or below AppConfig.spinnerDelay, all featured items go in at once.
        // Above it, the first batch takes the top two and later batches take the rest.
        if ((intentManager?.articleKind?.code == EstateCategory.NEW_HOUSE.type
                    || intentManager?.articleKind?.code == EstateCategory.LAND.type
                    || intentManager?.articleKind?.code == EstateCategory.USED_APARTMENT.type
                    || intentManager?.articleKind?.code == EstateCategory.USED_HOUSE.type) &&
            (featuredItems.isNotEmpty() || list.isNotEmpty())
        ) {
            if (c <= AppConfig.spinnerDelay) {
                // insertPromoItems returns the position after the top featured items, so the
                // comment-PR list lands right behind them. Example: 3 featured and 2 comment-PR
                // items give featured 0, featured 1, PR, PR, the rest of b, then featured 2.
                b.addAll(insertPromoItems(b, featuredItems, 0), list)
                sendCommentPrLog()
                itemCount = featuredItems.size
                sendFeaturedLog()
            } else {
                when (addMode) {
                    AddMode.ADD_FIRST -> {
                        b.addAll(insertUpItems(b, featuredItems, 0), list)
                        sendCommentPrLog()
                        itemCount = featuredItems.size
                        sendFeaturedLog()
                        addMode = AddMode.ADD_AFTER_FIRST
                    }

                    AddMode.ADD_AFTER_FIRST -> {
                        // For later batches with comment-PR items, those go first and the
                        // remaining featured items are appended; without them, the remaining
                        // featured items are inserted at the top. Nothing happens when cachedItems
                        // is null or empty.
                        if (!cachedItems.isNullOrEmpty()) {
                            if (list.isNotEmpty()) {
                                b.addAll(0, list)
                                sendCommentPrLog()
                                appendFeaturedItems(b, featuredItems)
                            } else {
                                addFeaturedItems(b, featuredItems)
                            }
                        }
                    }
                }
            }
        } else {
            // Other kinds take at most four featured items, once. Items 0 and 1 go to the top as
            // "up1" and "up2", items 2 and 3 to the end as "ft1" and "ft2", and the rest are
            // dropped; cachedItems is then replaced with an empty list. Comment-PR items are not
            // merged here.
            if (!cachedItems.isNullOrEmpty()) {
                val size = featuredItems.size
                val topEnd = if (size > 2) 2 else size
                for (k in 0 until topEnd) featuredItems.getOrNull(k)?.let {
                    it.siteCodeText = if (k == 0) "up1" else "up2"
                    b.add(k, it)
                }
                val tailEnd = if (size > 4) 4 else size
                for (k in 2 until tailEnd) featuredItems.getOrNull(k)?.let {
                    it.siteCodeText = if (k == 2) "ft1" else "ft2"
                    b.add(it)
                }
                itemCount = size
                sendFeaturedLog()
                cachedItems = ArrayList()
            }
        }

        // The emergency-notice row (isFavorite, the adapters' EMG row) leads the batch only if no item already in the adapter reports
        // isFavorite.
        val hasFavorite = adapter.items.any { it.isFavorite }
        if (!hasFavorite) {
            val propertyItem: PropertyItem = PropertyItem()
            propertyItem.isFavorite = true
            b.add(0, propertyItem)
        }

        // The reserved row goes to index 1, behind the emergency row, and only when the adapter
        // has none yet. The debug branch runs only outside release builds.
        if (intentManager?.articleKind?.code == EstateCategory.NEW_APARTMENT.type && hasMore && bannerEnabled && SearchConditions.textI.isNotEmpty()) {
            val hasMember = adapter.items.any { it.isReserved }
            if (!hasMember) {
                val propertyItem: PropertyItem = PropertyItem()
                propertyItem.isReserved = true
                b.add(1, propertyItem)
            }
        } else if (!AppConfig.isRelease && DebugFragment.helper.isPromoForced()) {
            val propertyItem: PropertyItem = PropertyItem()
            propertyItem.isReserved = true
            b.add(1, propertyItem)
        }

        // Also inserted at index 1, after the reserved row, so a batch that gets all three rows
        // starts with emergency, open, reserved.
        if ((intentManager?.articleKind?.code == EstateCategory.USED_APARTMENT.type
                    || intentManager?.articleKind?.code == EstateCategory.NEW_HOUSE.type
                    || intentManager?.articleKind?.code == EstateCategory.USED_HOUSE.type
                    || intentManager?.articleKind?.code == EstateCategory.LAND.type) &&
            hasMore && bannerEnabled && SearchConditions.regionCode.isNotEmpty()
        ) {
            val hasCheckinOnly = adapter.items.any { it.isOpen }
            if (!hasCheckinOnly) {
                val propertyItem = PropertyItem()
                propertyItem.isOpen = true
                b.add(1, propertyItem)
            }
        }

        // Marks the first listing of the batch that is neither pending nor a placeholder row as
        // synced, once per list, when the activity enables the link flag for the kind.
        if (itemCount > 0) {
            val hasMember = adapter.items.any { it.isSynced }
            if (!hasMember) {
                val flag1 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.NEW_HOUSE.type) &&
                        (this.topActivity?.isLoggedInFlag == true))
                val flag2 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.USED_HOUSE.type) &&
                        (this.topActivity?.isUsedHousePrLinkEnabled == true))
                val flag3 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.USED_APARTMENT.type) &&
                        (this.topActivity?.isUsedMansionPrLinkEnabled == true))
                val flag4 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.LAND.type) &&
                        (this.topActivity?.isLandPrLinkEnabled == true))
                if (flag1 || flag2 || flag3 || flag4) {
                    val listingIndex = b.indexOfFirst {
                        !(it.isPendingState || it.isFavorite || it.isOpen || it.isReserved)
                    }
                    if (listingIndex >= 0) b[listingIndex].isSynced = true
                }
            }
        }

        // Numbering runs on the batch before date marking and before the batch is added to the
        // adapter.
        assignListNumbers(b)

        // Date marking, skipped once dateFilterApplied is set. New houses test each child's
        // rentText as ISO 8601 and flag the children that pass; used apartments test sourceName
        // and other kinds detailUrl, both as yyyyMMdd. A passing row sets expiredSeen, and the
        // first failing row ends the loop and is pinned if expiredSeen is set. Example: pass,
        // pass, fail pins the third row and sets the flag. For used apartments and other kinds, a
        // failing row without expiredSeen breaks without setting the flag, so the next batch is
        // tested again.
        lastUpdated?.let { lu ->
            if (!dateFilterApplied) {
                for (i in b) {
                    if (!(i.isPendingState || i.hasComment() || i.isSelectedState || i.isFavorite || i.isOpen || i.isReserved)) {
                        when (EstateCategory.findByKindWord(intentManager?.articleKind?.code)) {
                            EstateCategory.NEW_HOUSE -> {
                                var found = false
                                for (j in i.items) {
                                    val pd = DateUtils.parseIso8601(j.rentText!!)
                                    if (DateUtils.compareDates(lu, pd) <= 0) {
                                        j.isFavorite = true
                                        expiredSeen = true
                                        found = true
                                    } else {
                                        j.isFavorite = false
                                    }
                                }
                                if (!found) {
                                    if (expiredSeen) i.pinned = true
                                    dateFilterApplied = true
                                    break
                                }
                            }

                            EstateCategory.USED_APARTMENT -> {
                                val view = i.sourceName
                                if (view != null) {
                                    val pd = DateUtils.parseDate(view, "yyyyMMdd")
                                    if (DateUtils.compareDates(lu, pd) <= 0) {
                                        i.isClosedState = true
                                        expiredSeen = true
                                    } else {
                                        i.isClosedState = false
                                        if (expiredSeen) {
                                            i.pinned = true
                                            dateFilterApplied = true
                                        }
                                        break
                                    }
                                }
                            }

                            else -> {
                                val d = i.detailUrl
                                if (d != null) {
                                    val pd = DateUtils.parseDate(d, "yyyyMMdd")
                                    if (DateUtils.compareDates(lu, pd) <= 0) {
                                        expiredSeen = true
                                    } else {
                                        if (expiredSeen) {
                                            i.pinned = true
                                            dateFilterApplied = true
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The adapter update runs its body only with a context and an attached view; otherwise it
        // returns early, and runOnAdapter still notifies.
        runOnAdapter(adapter) { ad ->
            val context = this.context ?: return@runOnAdapter
            if (!isViewReady()) return@runOnAdapter
            if (!isAnimationEnabled) {
                val estateInfoList = estateInfoList
                if (!estateInfoList.isNullOrEmpty()) {
                    ad.items.addAll(0, estateInfoList!!)
                }
            }
            preserveScroll = true
            ad.items.addAll(b)
            // loadedCount counts only real listings, excluding placeholder, excluded, pending and
            // comment rows; pageOffset holds the total.
            for (i in b) {
                if (!i.isFavorite && !i.isOpen && !i.isReserved && !i.isExcluded && !i.isPendingState && !i.hasComment()) loadedCount++
            }
            // Example: a lastCount of 40, a total of 30 and 25 loaded listings set lastCount to
            // 25.
            if (lastCount > c && loadedCount < c) {
                lastCount = loadedCount
            }
            isRefreshing2 = false
            firstLoad = false
            totalCount = c
            val saver = SavedSearchConditionSaver(context)
            updateSaveButton(saver.isSavedConditionExists())
            refreshAfterChange(true, adCount)
            updateSortText()
            // A total of 10 or fewer scrolls back to the top and hides the top tab area.
            if (c <= 10) {
                listView?.setSelection(0)
                hideTopTabArea()
            }
        }
        // Runs after the adapter update, so the scores are requested for the batch as it was
        // added.
        showRequestDialog(b)
    }

    private var intentBk: JSONObject? = null

    private var loading = false

    private var stickyHeaderHeight = 0

    private var hideCountViewEnabled = false

    
    /**
     * Only while touch exploration is on: the adapter is told it is loading while the list moves,
     * and not loading once it is idle.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        val activity = topActivity ?: return
        if (AccessibilityHelper.isTouchExplorationActive(activity)) {
            adapter?.setLoading(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        }
    }

    
    /**
     * Reapplies the width limit of the three station labels for the new window width, using the
     * same width / 3.5 as requestStationSelect.
     */
    @TargetApi(30)
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (rootView != null && topActivity != null) {
            val previousStation = rootView!!.findViewById<View>(R.id.previous_station) as TextView
            val nowStation = rootView!!.findViewById<View>(R.id.now_station) as TextView
            val nextStation = rootView!!.findViewById<View>(R.id.next_station) as TextView
            val activity = topActivity ?: return
            val width = if (Build.VERSION.SDK_INT >= 30) {
                activity.windowManager.currentWindowMetrics.bounds.width()
            } else {
                val manager = activity.getSystemService("window") as WindowManager
                val point = Point()
                manager.defaultDisplay.getSize(point)
                point.x
            }
            // Each station label may take at most a fraction of the screen width
            val maxWidth = (width / 3.5).toInt()
            previousStation.maxWidth = maxWidth
            nowStation.maxWidth = maxWidth
            nextStation.maxWidth = maxWidth
        }
        super.onConfigurationChanged(newConfig)
    }

    
    /**
     * Returns while the root view is not shown. Within five rows of the end, it calls
     * loadMoreIfNeeded. For the estate list it also moves the header by the scrolled distance and
     * refreshes the header labels from the row under the header.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (!rootView!!.isShown) {
            return
        }
        val adapter = adapter ?: return
        if (visibleItemCount > 0 && totalItemCount > 0) {
            // Example: with 50 rows, the first visible at 40 and 6 rows visible, 50 ≤ 40 + 6 + 5,
            // so loading is considered.
            if (adapter.count <= visibleItemCount + firstVisibleItem + 5) {
                loadMoreIfNeeded(view)
            }
            if (view.childCount > 0 && view.id == R.id.estate_list) {
                val firstChild = view.getChildAt(0)
                if (firstChild != null) {
                    val top = firstChild.top
                    val bottom = firstChild.bottom
                    val list = view as ListView
                    val previousFirstIndex = firstIndex
                    // When the first index went down while scrolling up, the height of the new
                    // first row stands in for the row that appeared.
                    if (previousFirstIndex > firstVisibleItem) {
                        lastChildHeight = -top + bottom
                    }
                    // Distance scrolled since the previous callback
                    val scrolled = (previousFirstIndex - firstVisibleItem) * (lastChildHeight + list.dividerHeight) + top - lastChildTop
                    // Example: the same first row with its top moving from -20 to -50 gives -30,
                    // so applyOffset receives 30.
                    listView!!.applyOffset(-scrolled)
                    firstIndex = firstVisibleItem
                    lastChildTop = top
                    lastChildHeight = -top + bottom
                    val secondChild = view.getChildAt(1)
                    if (secondChild != null) {
                        // The second row is used once its top reaches stickyHeaderHeight plus
                        // maxMinusMargin minus the list's current nowMargin; otherwise the first
                        // row is used.
                        if (secondChild.tag is EstateItemViewHolder2) {
                            val threshold = stickyHeaderHeight + (listView?.maxMinusMargin ?: 0) - (listView?.nowMargin ?: 0)
                            val holder = if (secondChild.top <= threshold) {
                                secondChild.tag as? EstateItemViewHolder2
                            } else {
                                firstChild.tag as? EstateItemViewHolder2
                            }
                            if (holder != null) {
                                bindHeaderInfo(holder)
                            }
                        }
                    } else if (firstChild.tag is EstateItemViewHolder2) {
                        bindHeaderInfo(firstChild.tag as EstateItemViewHolder2)
                    }
                    val marginView = listView
                    // Hides the date line when the list margin is 0 and the first visible row is
                    // an emergency or reserved row, or an open row while hideCountViewEnabled is
                    // set.
                    if ((marginView != null && marginView.nowMargin == 0) && (hideCountViewEnabled
                                && (adapter.items[firstVisibleItem] as PropertyItem).isOpen
                                || (adapter.items[firstVisibleItem] as PropertyItem).isFavorite
                                || (adapter.items[firstVisibleItem] as PropertyItem).isReserved)) {
                        countView?.visibility = View.GONE
                    }
                }
            }
        }
    }

    
    /**
     * Switches the search to one city and is ignored while a page is loading. It keeps the current
     * condition JSON and resets prefectures, cities and areas. It then sets the prefecture from
     * the first two characters of the city code ("12345" gives "12"), adds the city, and opens a
     * new list fragment.
     */
    fun selectCity(city: Cities) {
        if (hasHeader) return
        val activity = topActivity ?: return
        setIntentBk(ConditionJsonParser.buildCurrentSearchJson(activity))
        if (intentManager != null) {
            intentManager!!.initPrefectures()
        }
        if (intentManager != null) {
            intentManager!!.initCities()
        }
        if (intentManager != null) {
            intentManager!!.initAreaList()
        }
        if (intentManager != null) {
            val prive = Prefecture()
            prive.code = city.code?.substring(0, 2)
            prive.name = StringUtils.getPrefectureName(city.code?.substring(0, 2) ?: "")
            intentManager!!.prefecture = prive
        }
        if (intentManager != null) {
            intentManager!!.cities?.add(city)
        }
        AnalyticsLogger.sendScreenLog(activity, page, "listarea", "area", "0", null)
        val createSearchList = createSearchList(true, false, false, isCrossBuySearch = crossBuySearch)
        createSearchList.isError = isError
        FragmentNavigator.replaceFragment(activity, createSearchList, null, true)
    }


    /**
     * The saved condition given to createFromConditions; onCreateView passes it to
     * markReadNewArrival.
     */
    private var needsResultCallback: SearchCondition? = null

    private var headerTopOffset = 0

    private var lastScrollPosition = 0

    private var isFirstLoad = true

    private var nameText: TextView? = null

    private var sectionPositions: List<Int> = ArrayList()



    /**
     * Prepares the conditions and then builds the view. Before inflating, it applies the campaign
     * file, the stored filter, any pending conditionJson and the page type. After inflating, it
     * reuses or recreates the adapter, starts count requests for the special rows, wires the
     * buttons, and picks the header for station or city searches. Returns null without an
     * activity.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val top = topActivity ?: return null

        // campaign_contract.txt needs at least four fields. When DateUtils.compareToRange on the
        // dates in fields 2 and 3 returns a non-zero value, regionCode is emptied, which turns off
        // the open rows in addItems and the region count request below.
        val content = FileUtils.readFileText(top, "campaign_contract.txt")
        val values = content?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        if ((values?.size ?: 0) >= 4) {
            val startDate = DateUtils.parseDate(values?.get(2) ?: "", "yyyy/MM/dd HH:mm:ss")
            if (DateUtils.compareToRange(startDate, DateUtils.parseDate(values?.get(3) ?: "", "yyyy/MM/dd HH:mm:ss")) != 0) {
                SearchConditions.regionCode = ""
            }
        }

        dataHolder = CustomViewDialog(top, intentManager, this)
        intentManager?.searchFilter = dataHolder?.loadSettings(top, intentManager?.searchFilter) ?: ScoreBoard()
        intentManager?.otherCriteria?.isCrossBuySearch = crossBuySearch

        conditionJson?.let {
            try {
                ConditionJsonParser.applyJsonToManager(it, top)
                intentManager!!.currentFragmentName = searchCode
            } catch (_: JSONException) {
            }
            conditionJson = null
        }
        intentManager!!.isCriteriaChanged = false
        updateFragmentType()

        // Called after the IntentManager has been updated and before this class inflates its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState)

        // A condition that fails isSearchConditionValid turns bannerEnabled and the header
        // features off.
        if (bannerEnabled) {
            val got = ConditionJsonParser.buildCurrentSearchJson(top)
            val conditions = ConditionJsonParser.parseConditionsObject(got)
            bannerEnabled = SearchConditionUtil.isSearchConditionValid(conditions, intentManager)
        }
        rootView = inflater.inflate(R.layout.estate_list_main, container, false)
        NewArrivalHelper.markReadNewArrival(top, needsResultCallback)

        estateListLoader = ListingPagePresenter(top)

        val density = top.resources.displayMetrics.density

        // リスト
        listView = rootView?.findViewById<View>(R.id.estate_list) as OverScrollListView
        listView?.setOnScrollListener(this)

        // bool is true when this fragment's token still matches the IntentManager's; it decides
        // below between reusing the adapter and starting a fresh list.
        val t = searchCode
        val bool = t != null && StringUtils.isSameValue(t, (intentManager!!.currentFragmentName))
        if (!bool) {
            searchCode = DateUtils.currentTimeMillisString()
            intentManager!!.currentFragmentName = searchCode
        }

        // Counts the results that the reserved row needs. isRetrying holds addItems back until the
        // answer arrives, and hasMore records whether there are any.
        if (SearchConditions.textI.length > 0 && !hasMore) {
            val code = intentManager?.articleKind?.code
            if (code == EstateCategory.NEW_APARTMENT.type) {
                val manager = intentManager
                val condition = SearchCondition().apply {
                    if (manager != null) {
                        searchKind = SearchKind().apply {
                            this.code = manager.searchKind?.code
                        }
                        articleKind = manager.articleKind ?: ArticleKind()
                        prefecture = Prefecture(manager.prefecture ?: Prefecture())
                        saleOnly = manager.isSearchActive
                        cities = ArrayList((manager.cities ?: ArrayList()))
                        lineStations = ArrayList((manager.lineStations ?: ArrayList()))
                        commutingTime = CommutingTime(manager.commutingTime ?: CommutingTime())
                        memo = manager.keyword
                        conditionStrings = manager.selectedCodes as ArrayList<String>
                        otherCriteria = manager.otherCriteria ?: OtherCriteria()
                    }
                }
                isRetrying = true
                ConditionSearchApi(top).search(condition, true, { response ->
                    if (response.isSuccess) {
                        val body = response.response
                        val results = body?.let { TransitJsonParser.parseTotalResults(it, ApiType.fromCode(condition.articleKind?.code)) } ?: 0
                        hasMore = results > 0
                    }
                    isRetrying = false
                })
            }
        }

        // Does the same for the open row and the sale kinds, also passing crossBuySearch. The two
        // sets of kinds do not overlap, so at most one of the two requests runs.
        if (SearchConditions.regionCode.length > 0 && !hasMore) {
            val code = intentManager?.articleKind?.code
            if (code == EstateCategory.USED_APARTMENT.type || code == EstateCategory.NEW_HOUSE.type
                || code == EstateCategory.USED_HOUSE.type || code == EstateCategory.LAND.type) {
                val manager = intentManager
                val condition = SearchCondition().apply {
                    if (manager != null) {
                        searchKind = SearchKind().apply {
                            this.code = manager.searchKind?.code
                        }
                        articleKind = manager.articleKind ?: ArticleKind()
                        prefecture = Prefecture(manager.prefecture ?: Prefecture())
                        saleOnly = manager.isSearchActive
                        cities = ArrayList((manager.cities ?: ArrayList()))
                        lineStations = ArrayList((manager.lineStations ?: ArrayList()))
                        commutingTime = CommutingTime(manager.commutingTime ?: CommutingTime())
                        memo = manager.keyword
                        conditionStrings = manager.selectedCodes as ArrayList<String>
                        otherCriteria = manager.otherCriteria ?: OtherCriteria()
                    }
                }
                isRetrying = true
                ConditionSearchApi(top).search(condition, true, { response ->
                    if (response.isSuccess) {
                        val body = response.response
                        val results = body?.let { TransitJsonParser.parseTotalResults(it, ApiType.fromCode(condition.articleKind?.code)) } ?: 0
                        hasMore = results > 0
                    }
                    isRetrying = false
                }, crossBuySearch)
            }
        }

        if (hasHeaderShown) {
            intentManager?.resetSearchActive()
        }
        // A new adapter starts an empty list and requests the first page. A reused adapter is
        // reattached, and only the sort label and the no-results layout are refreshed.
        if (adapter == null || !bool) {
            setupAdapter(true)
            estateInfoList = ArrayList<PropertyItem>()
            cachedItems = ArrayList<PropertyItem>()

            hideTopTabArea()
            markLoadFinished()
        } else {
            listView?.adapter = adapter
            updateSortText()
            hideTopTabArea()
            updateEmptyView(pageOffset)
        }

        val sort = rootView!!.findViewById<View>(R.id.sort) as LinearLayout
        sort.visibility = View.VISIBLE
        sort.setOnClickListener(createSortClickListener())

        val v = rootView!!.findViewById<View>(R.id.condition) as LinearLayout
        v.setOnClickListener(conditionClickListener)

        // 保存
        bottomBar = rootView!!.findViewById<View>(R.id.save) as LinearLayout
        bottomBar?.setOnClickListener(saveClickListener)
        saveIcon = rootView!!.findViewById<View>(R.id.saveIcon) as ImageView
        saveText = rootView!!.findViewById<View>(R.id.saveContent) as TextView
        if (SavedSearchConditionSaver(top).isSavedConditionExists()) {
            updateSaveButton(true)
        } else {
            updateSaveButton(false)
        }

        // リスト 上部
        rootView?.findViewById<RelativeLayout?>(R.id.top_tab_area_root)?.setOnClickListener(kodawariClickListener)
        rootView?.findViewById<RelativeLayout?>(R.id.top_tab_area_root)?.isEnabled = false

        val headerView = rootView!!.findViewById<View>(R.id.group_header) as RelativeLayout
        val footerView = rootView!!.findViewById<View>(R.id.group_footer) as RelativeLayout

        // loadingView
        SearchViewHelper.setupBottomTabs(top, rootView, page, R.id.bottom_tab_top, 2000L)

        // Header and footer heights in pixels, rounded to the nearest pixel: at density 2.625, the
        // 50dp header is 131px.
        val headerHeight = if (!bannerEnabled) 0 else (50 * density + 0.5f).toInt()
        val footerHeight = ((if (DeviceEnvironment.isWebViewAvailable()) 84 else 54) * density + 0.5f).toInt()

        listView?.setupViews(headerView, footerView, headerHeight, footerHeight)

        val kindCode = intentManager?.articleKind?.code
        val color = EstateCategory.findByType(kindCode)?.bgColor ?: R.color.EstateKind7_BGColor
        headerView.setBackgroundColor(ContextCompat.getColor(top, color))

        // A first row without lineTextValue clears hasItems, so fetchMigrationCount can run again.
        adapter?.items?.let { items ->
            val lineText = items.firstOrNull()?.lineTextValue
            if (lineText.isNullOrEmpty()) {
                hasItems = false
            }
        }

        setupButtons()

        updateButtonGroup()

        val lineStationsList = intentManager?.lineStations ?: ArrayList()

        val is_type = SearchKindType.SEARCH_STATION.matchesSearchKind(intentManager?.searchKind)
        val is_mode = SearchKindType.SEARCH_STATION_MAP.matchesSearchKind(intentManager?.searchKind)

        val isPaused = (is_type || is_mode)
                       && lineStationsList.size == 1
                       && lineStationsList.firstOrNull()?.line?.code?.isNotEmpty() == true
                       && lineStationsList.firstOrNull()?.station?.code?.isNotEmpty() == true

        this.isPaused = isPaused
        // With several line-stations, isReady stays true only if each one has a station code and
        // the first line's code. A single entry with an empty station code instead makes isReady
        // depend on whether its line code is present.
        if (is_type || is_mode) {
            if (lineStationsList.isNotEmpty() && !isPaused) {
                isReady = true
                val code = lineStationsList.getOrNull(0)?.line?.code
                for (stationInfo in lineStationsList) {
                    if (lineStationsList.size == 1 && stationInfo.station?.code?.isEmpty() ?: false) {
                        isReady = lineStationsList.firstOrNull()?.line?.code?.isEmpty() == false
                        break
                    }
                    if (stationInfo.station!!.code == null) {
                        isReady = false
                        break
                    }
                    // Every station must carry a line code equal to the first line's code
                    if (stationInfo.line?.code.isNullOrEmpty() || !StringUtils.isSameValue(stationInfo.line?.code, code)) {
                        isReady = false
                        break
                    }
                }
            }
        }

        // A single station gets the 121dp header with its neighbours. Several stations on one line
        // get 121dp with the line picker, and the station list is loaded for that picker as well.
        if (bannerEnabled) {
            if (isPaused) {
                applyHeaderHeight(121)
                val current = lineStationsList.getOrNull(0)?.line ?: Line()
                currentLine = current
                requestStationSelect()
            } else if (lineStationsList.size > 1 && isReady) {
                applyHeaderHeight(121)
                val current = lineStationsList.getOrNull(0)?.line ?: Line()
                currentLine = current
                bindStationArea()
                requestStationSelect()
            }

            val searchKindCode = intentManager?.searchKind?.code
            val idx = intentManager?.searchKind?.code
            var special = false
            // special is true for an area search or a detail condition search; with exactly one
            // city, those get the 121dp header and the nearby city lookup.
            special = StringUtils.isSameValue(searchKindCode, SearchKindType.SEARCH_AREA.code)
            special = special || StringUtils.isSameValue(idx, SearchKindType.SEARCH_DETAIL_CONDITION.code)

            val citiesOne = (intentManager?.cities?.size ?: 0) == 1
            if (citiesOne && special) {
                applyHeaderHeight(121)
                showCityPicker()
            }
        }

        // リスト上部
        countText = rootView?.findViewById<TextView?>(R.id.section_count_label)
        nameText = rootView?.findViewById<TextView?>(R.id.section_name_label)
        countView = rootView?.findViewById<TextView?>(R.id.section_date_label)
        rootView?.findViewById<View?>(R.id.section_area)?.setOnClickListener(null)

        // 24dp for headers without a station area, 71dp otherwise.
        headerTopOffset = if (!isPaused && (lineStationsList.size <= 1 || !isReady)) 24.pixels else 71.pixels

        lastKeyword = ""
        areaName = ""
        cityName = ""

        val delegate = AccessibilityHelper.PassThroughAccessibilityDelegate()
        listView?.setAccessibilityDelegate(delegate)

        return rootView
    }


    // ========================================
    // フィールド
    // ========================================
    private var sortAdapter: NearCityDialog? = null


    private var topPosition: Int = 0

    private var topOffset: Int = 0

    private var reachedEnd: Boolean = false

    private var countTextView: TextView? = null


    private var isError2: Boolean = false

    private var cachedEstateMap: Map<String, PropertyItem>? = null

    private var stationItems: MutableList<TreeItem> = ArrayList()







    fun setFirstLoad(firstLoad: Boolean) {
        this.firstLoad = firstLoad
    }


    /**
     * Set through setContractExists from createSearchList's isExistContract.
     */
    private var contractExists = false

    fun setContractExists(exists: Boolean) {
        this.contractExists = exists
    }


    fun setSearchRunning(shown: Boolean) {
        this.hasHeaderShown = shown
    }


    /**
     * isError2 selects EstateListAdapter3 for rental searches without an active filter, and
     * onStationsSelected copies it into the fragment it opens.
     */
    fun setMapMode(mapMode: Boolean) {
        this.isError2 = mapMode
    }


    fun setHeaderVisible(visible: Boolean) {
        this.bannerEnabled = visible
    }


    /**
     * Stored in isFirstPage.
     */
    var isSortEnabled: Boolean
        get() = isFirstPage
        set(value) {
            isFirstPage = value
        }


    fun setPendingRefresh(pending: Boolean) {
        this.isRefreshing2 = pending
    }


    /**
     * Stores a mutable copy, so addItems can change the featured list without changing the
     * caller's list.
     */
    fun setNeighborItems(items: List<PropertyItem>?) {
        this.cachedItems = items?.toMutableList()
    }


    var preserveScroll: Boolean
        get() = animationEnabled
        set(value) {
            animationEnabled = value
        }


    var selectedItems: MutableMap<String, PropertyItem>
        get() = checkedEstateMap
        set(value) {
            checkedEstateMap = value
        }




    fun isHeaderVisible(): Boolean = bannerEnabled


    val stationNames: MutableList<String>
        get() = keywords


    val isMapMode: Boolean
        get() = isError2


    fun isBusy(): Boolean = busy


    val currentPage: Int
        get() = currentPage2


    fun getCities(): List<Cities> = cities

    fun setCities(list: List<Cities>) {
        cities = list
    }


    val favoriteItems: MutableList<PropertyItem>?
        get() = commentPrList







    // ========================================
    // lifecycle
    // ========================================

    override fun onDestroy() {
        // Empties the four analytics codes, the same reset that createSearchList performs when
        // isOpFlg is false.
        super.onDestroy()
        AnalyticsLogger.setEstateCode("")
        AnalyticsLogger.setSortCode("")
        AnalyticsLogger.setListingCode("")
        AnalyticsLogger.setRankCode("")
    }


    /**
     * Replaces the line-stations with the chosen stations, all on currentLine, taking codes from
     * summary and names from description. It then logs and opens a new list fragment with the same
     * cross-buy and map-mode flags. Ignored while a page is loading.
     */
    fun onStationsSelected(stationList: List<TreeItem>) {
        if (this.hasHeader) return

        val activity = topActivity ?: return

        val clObj = ConditionJsonParser.buildCurrentSearchJson(activity)
        this.setIntentBk(clObj)

        this.intentManager?.initLineStations()

        for (item in stationList) {
            val stations = LineStations()
            val line = Line()
            val station = Station()
            line.code = currentLine.code
            line.name = currentLine.name
            stations.line = line
            station.code = item.summary
            station.name = item.description
            stations.station = station
            this.intentManager?.lineStations?.add(stations)
        }
        AnalyticsLogger.sendScreenLog(activity, page, "list_station", "station", "0", null)
        val fragment = createSearchList(true, false, false, isCrossBuySearch = this.crossBuySearch)
        fragment.isError2 = this.isError2
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }


    // ========================================
    // UI状態の更新
    // ========================================

    fun setupAdapter(reset: Boolean) {
        // Builds the adapter for the article kind. Rentals use RentalListAdapter with an active
        // filter, EstateListAdapter3 in map mode and RentListAdapter otherwise. An unknown kind
        // leaves everything unchanged. With reset, the selection, numbering and counters start
        // over with an empty list; without it, the new adapter takes the old adapter's list, and
        // the method returns when there is no old adapter.
        val activity = topActivity ?: return
        val code = this.intentManager?.articleKind?.code
        val newAdapter: EstateListAdapter5 = when (code) {
            EstateCategory.RENTAL.type -> {
                if (this.intentManager?.searchFilter?.active == true) {
                    RentalListAdapter(activity, this, favoriteAnimator)
                } else if (this.isError2) {
                    EstateListAdapter3(activity, this, favoriteAnimator)
                } else {
                    RentListAdapter(activity, this, favoriteAnimator)
                }
            }
            EstateCategory.USED_APARTMENT.type -> UsedApartmentAdapter(activity, this, favoriteAnimator)
            EstateCategory.USED_HOUSE.type -> BuyEstateListAdapter(activity, this, favoriteAnimator)
            EstateCategory.NEW_HOUSE.type -> EstateListAdapter4(activity, this, favoriteAnimator)
            EstateCategory.LAND.type -> EstateListAdapter(activity, this, favoriteAnimator)
            EstateCategory.NEW_APARTMENT.type -> NewApartListAdapter(
                activity,
                this,
                favoriteAnimator,
                this.intentManager?.otherCriteria?.isFid ?: false
            )
            else -> return
        }
        if (reset) {
            checkedEstateMap = HashMap()
            selectedIds = ArrayList()
            topPosition = 0
            topOffset = 0
            adCount = 0
            loadedCount = 0
            lastCount = 0
            reachedEnd = false
            newAdapter.items = ArrayList()
        } else {
            val current = this.adapter ?: return
            newAdapter.items = current.items
        }
        this.adapter = newAdapter
        listView!!.adapter = this.adapter
    }


    /** Drops the checked items and updates the button group to match. */
    fun reset() {
        // FavoriteClickListener calls this after adding the checked items.
        checkedEstateMap = HashMap()
        updateButtonGroup()
    }


    /**
     * Shows the checked-items group in place of the footer while anything is checked. The slide-in
     * runs once per selection, because a selection with isBookmarked already set only resets the
     * visibilities; the slide-out runs each time nothing is checked. Does nothing before the
     * fragment is added.
     */
    fun updateButtonGroup(animate: Boolean = true) {
        if (!isAdded) return

        val hasSelection = !ConditionJsonParser.isNullOrEmptyMap(this.checkedEstateMap)
        val first = this.rootView!!.findViewById<View>(R.id.button_group)

        if (hasSelection && isBookmarked) {
            first.visibility = View.VISIBLE
            this.rootView?.findViewById<View?>(R.id.group_footer)?.visibility = View.GONE
            return
        }
        if (hasSelection) {
            EstateDetailViews.slideView(first, true, animate)
            isBookmarked = true
            first.visibility = View.VISIBLE
            this.rootView?.findViewById<View?>(R.id.group_footer)?.visibility = View.GONE
        } else {
            EstateDetailViews.slideView(first, false, animate)
            isBookmarked = false
            this.rootView?.findViewById<View?>(R.id.group_footer)?.visibility = View.VISIBLE
        }
    }


    // ========================================
    // onDestroyView
    // ========================================

    override fun onDestroyView() {
        // Closes the city and station dialogs and the confirm dialog while they are showing, and
        // cancels the limit alert. It then clears hasHeader and restores adCount from lastCount,
        // so a recreated view can request pages again. Non-release builds also store the IDs of
        // the listed items and cancel the KuchikomiScoreApiBatchService run; a debug setting adds
        // every listed item to favorites.
        if (this.sortAdapter != null) {
            var _dlg: Dialog? = this.sortAdapter
            if (_dlg != null) {
                if (!_dlg.isShowing()) {
                    _dlg = null
                }
                if (_dlg != null) {
                    _dlg.dismiss()
                }
            }
        }
        this.sortAdapter = null

        if (this.dataSource != null) {
            var _dlg: Dialog? = this.dataSource
            if (_dlg != null) {
                if (!_dlg.isShowing()) {
                    _dlg = null
                }
                if (_dlg != null) {
                    _dlg.dismiss()
                }
            }
        }
        this.dataSource = null
        this.dataHolder?.dismissDialog()
        this.alertDialog?.cancel()
        this.alertDialog = null

        if (this.confirmDialog != null) {
            var _dlg: Dialog? = this.confirmDialog
            if (_dlg != null) {
                if (!_dlg.isShowing()) {
                    _dlg = null
                }
                if (_dlg != null) {
                    _dlg.dismiss()
                }
            }
        }
        this.confirmDialog = null
        super.onDestroyView()
        this.hasHeader = false
        this.adCount = this.lastCount

        // リリース版以外: 一覧に表示した物件のIDを保存する
        if (!AppConfig.isRelease) {
            val idList = ArrayList<String>()
            val items = this.adapter?.items
            if (items != null) {
                for (item in items) {
                    if (!item.isFavorite && !item.isOpen && !item.isReserved) {
                        // Each listed item gives one or more keys, and duplicates are skipped.
                        // Rental rooms use the child's rentalKeyword and the child's displayKey;
                        // other kinds use the child's subtitle and the parent's displayKey. The
                        // placeholder text stands in when the first part is null.
                        var key = "(ID\u306a\u3057)"
                        if (item.items.isNotEmpty()) {
                            for (child in item.items) {
                                val addressValue: String = if (this.intentManager?.articleKind?.code == EstateCategory.RENTAL.type) {
                                    child.rentalKeyword ?: "(ID\u306a\u3057)"
                                } else {
                                    child.subtitle ?: "(ID\u306a\u3057)"
                                }
                                val mapCodeValue = if (this.intentManager?.articleKind?.code == EstateCategory.RENTAL.type) {
                                    child.displayKey
                                } else {
                                    item.displayKey
                                }
                                key = addressValue + "," + mapCodeValue
                                if (!idList.contains(key)) {
                                    idList.add(key)
                                }
                            }
                        } else {
                            if (this.intentManager?.articleKind?.code == EstateCategory.RENTAL.type) {
                                val rentalKey = item.rentalKeyword
                                if (rentalKey != null) {
                                    key = rentalKey
                                }
                            } else {
                                key = item.subtitle + "," + item.displayKey
                            }
                            if (!idList.contains(key)) {
                                idList.add(key)
                            }
                        }
                    }
                }
            }
            FileUtils.saveBidList(context, idList)
            this.mapState?.cancel()
            this.mapState = null
        }

        // デバッグ設定が有効なら、一覧の物件をすべてお気に入りに登録する
        if (!AppConfig.isRelease && DebugFragment.helper.isEnabled) {
            val context = context
            if (context != null) {
                val items = this.adapter?.items
                if (items != null) {
                    for (item in items) {
                        if (!item.isFavorite && !item.isOpen && !item.isReserved) {
                            // Stops at the first item that finds the favorite table full, after a
                            // toast; the final toast is shown in either case.
                            if (this.dataManager?.projectStore?.isFull() == true) {
                                SearchViewHelper.showToast(context, "\u6700\u5927\u4ef6\u6570\u306b\u9054\u3057\u307e\u3057\u305f", Toast.LENGTH_SHORT)
                                break
                            }
                            if (item.items.isNotEmpty()) {
                                for (child in item.items) {
                                    if (!child.isSelected) {
                                        child.isSelected = true
                                        FavoriteHelper.addFromGroup(context, child)
                                    }
                                }
                            } else if (!item.isSelected) {
                                item.isSelected = true
                                FavoriteHelper.addFromGroup(context, item)
                            }
                        }
                    }
                }
            }
            SearchViewHelper.showToast(context, "\u4e00\u89a7\u3067\u8868\u793a\u3057\u305f\u7269\u4ef6\u3092\u304a\u6c17\u306b\u5165\u308a\u767b\u9332\u3057\u307e\u3057\u305f", Toast.LENGTH_SHORT)
        }
    }


    // ========================================
    // 内部ヘルパー
    // ========================================

    fun renumberList(estateInfoListItem: List<PropertyItem>) {
        // Restarts the numbering at 1 for the given list.
        selectedIds = ArrayList()
        assignListNumbers(estateInfoListItem)
    }


    /**
     * Reads adapter again when the posted block runs, so the update goes to whichever adapter is
     * current at that time; does nothing when there is no adapter now.
     */
    fun postCurrentAdapterUpdate(action: ((EstateListAdapter5) -> Unit)? = null) {
        if (this.adapter == null) return
        val fragment = this
        Handler(Looper.getMainLooper()).post { fragment.adapter?.let { runOnAdapter(it, action) } }
    }


    /**
     * Keeps the adapter it was given, unlike postCurrentAdapterUpdate.
     */
    private fun postAdapterUpdate(target: EstateListAdapter5?, action: ((EstateListAdapter5) -> Unit)? = null) {
        if (target == null) return
        Handler(Looper.getMainLooper()).post { runOnAdapter(target, action) }
    }


    // 値を選択肢の区切りに切り上げる
    private fun roundUpMaxValue(ma: String): String {
        // Example: "130" becomes "150", "100" stays "100", and any value not listed passes through
        // unchanged.
        return when (ma) {
            "65" -> "70"
            "75" -> "80"
            "85" -> "90"
            "95" -> "100"
            "105", "110", "115" -> "120"
            "125", "130", "135", "140", "145" -> "150"
            "155", "160", "165", "170", "175", "180", "185", "190", "195" -> "200"
            else -> ma
        }
    }


    private fun currentFragment(): EstateListFragment = this


    private fun createSortClickListener(): View.OnClickListener {
        val fragment = this
        return View.OnClickListener { view -> showSortDialog(fragment, view) }
    }


    /**
     * Requires the fragment to be attached and to have a view; callbacks check this before
     * touching views.
     */
    private fun isViewReady(): Boolean = isAdded && view != null

    /**
     * Posts the notification to the main looper, so callbacks on other threads can call it.
     */
    fun refreshAdapter() {
        postAdapterUpdate(this.adapter) { it.notifyDataSetChanged() }
    }

    private var TextView: TextView? = null

    var isAnimationEnabled = true


    fun setResetSort(resetSort: Boolean) {
        this.hidden = resetSort
    }

    fun isLoading() = firstLoad

    val isRefreshing: Boolean
        get() = crossBuySearch

    fun setRefreshing(refreshing: Boolean) {
        this.crossBuySearch = refreshing
    }

    fun clearPendingRefresh() {
        this.hasHeader = false
    }

    var selectedPosition: Int
        get() = currentPage2
        set(value) {
            currentPage2 = value
        }


    fun getFirstLabel(): TextView? {
        return countText
    }


    fun getSecondLabel(): TextView? {
        return TextView
    }

    /**
     * Empties the adapter's list; onActivityResult uses it before reloading.
     */
    class ClearItemsAction : (EstateListAdapter5) -> Unit {
        
        override fun invoke(adapter: EstateListAdapter5) {
            adapter.items.clear()
        }
    }


    /**
     * Adds one excluded placeholder row, or none if one is already there;
     * updateFragmentNavigationItems removes such rows on resume.
     */
    class AddEmptyItemIfNone : (EstateListAdapter5) -> Unit {
        
        override fun invoke(adapter: EstateListAdapter5) {
            val items = adapter.items
            if (items.any { it.isExcluded }) {
                return
            }

            val emptyItem = PropertyItem()
            emptyItem.isExcluded = true
            items.add(emptyItem)
        }
    }


    class ItemKeyOrderComparator : Comparator<PropertyItem> {
        override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
            return compareValues(o1.commentType.value, o2.commentType.value)
        }
    }


    /**
     * Sorts the comment-PR items by commentType.value, lowest first, before addItems inserts them.
     */
    class ItemKeyComparator : Comparator<PropertyItem> {
        override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
            return compareValues(o1.commentType.value, o2.commentType.value)
        }
    }


    /**
     * Adds the checked items to favorites. Rentals copy only layout, station, update time and
     * address under the key; other kinds use the items as they are. Adding stops when the favorite
     * table is full, and keys already in it are skipped. The selection is then cleared, the limit
     * dialog shown if the table filled up, the list refreshed and the badge updated.
     */
    class FavoriteClickListener(
        /**
         * Activity
         */
        private val topActivity: TopActivity,
        /**
         * Manager
         */
        private val managers: DatabaseManager,
        private val intentManager: IntentManager,
        private val estateListFragment: EstateListFragment,
        private val parentView: View
    ) : View.OnClickListener {
        /**
         * sending turns away a click that arrives while the previous one is still being handled.
         */
        override fun onClick(v: View?) {
            if (this.sending) {
                return
            }
            this.sending = true

            AnalyticsLogger.sendScreenLog(
                this.topActivity, PageScreen.ESTATE_LIST,
                "bdrec", "bdfav",
                "0",
                null
            )

            val itemMap: MutableMap<String, PropertyItem> =
                mutableMapOf<String, PropertyItem>()

            val isSeparate =
                intentManager.articleKind?.code == EstateCategory.RENTAL.kindWord
            // 賃貸の場合は必要な項目のみコピー
            if (isSeparate) {
                estateListFragment.selectedItems.forEach { (key, value) ->
                    val newItem = PropertyItem()
                    newItem.layout = value.layout
                    newItem.name = key
                    newItem.subtitle = key
                    newItem.station = value.station
                    newItem.updatedAt = value.updatedAt
                    newItem.address = value.address
                    itemMap[key] = newItem
                }
            } else {
                itemMap.putAll(estateListFragment.selectedItems)
            }

            var full = false

            val cache: DatabaseManager.FavoriteTable = managers.projectStore
            val isRentalSearch: Boolean =
                intentManager.articleKind?.code == EstateCategory.RENTAL.kindWord
            for ((key, value) in itemMap) {
                if (cache.isFull()) {
                    full = true
                    break  // 一覧を部分的に追加した場合もあり
                }

                if (!cache.containsCrossId(key)) {
                    FavoriteHelper.addFromItemWithFlags(topActivity, value, false)
                }
            }

            estateListFragment.reset()

            // 上限を超えた場合
            if (full) {
                estateListFragment.showFavoriteSummaryDialog(isRentalSearch)
            }

            // 一覧更新
            estateListFragment.refreshAdapter()

            // 連続クリック防止
            this.sending = false

            SearchViewHelper.postFavoriteBadgeUpdate(this.topActivity, this.parentView)
        }

        /**
         * 送信中フラグ
         */
        private var sending = false
    }


    /**
     * After a successful request, redraws the save button from whether a condition is saved.
     */
    class ReloadOnChangeCallback(
        private val estateListFragment: EstateListFragment,
        str: String
    ) : OkHttpCommonManager.BaseListener(str) {
        override fun onSuccess(result: OkHttpCommonManager.Result?) {
            super.onSuccess(result)
            estateListFragment.updateSaveButton(SavedSearchConditionSaver(estateListFragment.requireContext()).isSavedConditionExists())
        }
    }


    /**
     * A listener with a tag and no handling of its own, used for the log requests whose answer is
     * ignored.
     */
    class TaggedCallback(str: String) : OkHttpCommonManager.BaseListener(str)


    /**
     * The shared instance that sortEstates uses.
     */
    private class ItemCheckPredicate : Function1<PropertyItem, Boolean> {
        override fun invoke(item: PropertyItem): Boolean {
            // Matches the footer item only (sortEstates appends a new one after the filter).
            return item.footerItem
        }

        constructor()

        companion object {
            val instance = ItemCheckPredicate()
        }
    }


    /**
     * Removes each given item once, taking the first equal element in the adapter's list.
     */
    private class RemoveItemsAction(private val removeItems: List<PropertyItem>) :

        Function1<EstateListAdapter5, Unit> {
        override fun invoke(adapter: EstateListAdapter5) {
            for (i in removeItems.indices) {
                adapter.items.remove(removeItems[i])
            }
        }
    }


    private class AddSectionItems(
        private val sectionItems: List<PropertyItem>,
        private val estateListFragment: EstateListFragment
    ) : Function1<EstateListAdapter5, Unit> {
        /**
         * Wraps the entries into one new section item appended to the list and indexes them by
         * name. With duplicate names the later entry wins, and unnamed entries appear only in
         * children. The fragment's groupKey is then taken from the new item.
         */
        override fun invoke(adapter: EstateListAdapter5) {
            val items = adapter.items

            val item: PropertyItem = PropertyItem()
            val thisItems = sectionItems
            item.children = thisItems
            // 名前のある項目のみキーで引けるようにする
            val childrenByKey: MutableMap<String, PropertyItem> = LinkedHashMap()
            for (child in thisItems) {
                val key = child.name
                if (key != null) {
                    childrenByKey[key] = child
                }
            }
            item.childrenByKey = childrenByKey

            estateListFragment.groupKey = item.groupKey

            items.add(item)
        }
    }


    /**
     * Appends one item to the adapter's list.
     */
    private class AddItemAction(private val item: PropertyItem) :

        Function1<EstateListAdapter5, Unit> {
        override fun invoke(adapter: EstateListAdapter5) {
            adapter.items.add(item)
        }
    }


    /**
     * Near by地区取得コールバック
     */
    class NearbyCitiesCallback(
        topActivity: TopActivity,
        intentManager: IntentManager,
        estateListFragment: EstateListFragment,
        parentView: View
    ) : NearByListener {
        /**
         * Second step of the nearby city lookup. A non-empty result shows the station navigation
         * and the city area, with the first city's name in the link color; a tap there opens
         * NearCityDialog over the result. An empty result or an error shrinks the header to 74dp
         * and hides the navigation.
         */
        class StationAreaCallback(
            private val estateListFragment: EstateListFragment,
            private val parentView: View,
            private val intentManager: IntentManager,
            private val topActivity: TopActivity
        ) : NearByListener {
            override fun onResult(nearCities: List<Cities>) {
                // An empty result is handled the same way as onError: placeholder set and
                // station navigation hidden.
                if (nearCities.isEmpty()) {
                    this.estateListFragment.applyHeaderHeight(74)

                    // 駅検索へのナビを非表示
                    parentView.findViewById<View?>(R.id.select_station_parent)
                        ?.setVisibility(View.GONE)

                    return
                }

                // 駅検索へのナビを表示
                parentView.findViewById<View?>(R.id.select_station_parent)
                    ?.setVisibility(View.VISIBLE)


                // 市区名表示
                val cityArea = parentView.findViewById<View>(R.id.select_city_area)
                cityArea.setVisibility(View.VISIBLE)
                val cityNameText = parentView.findViewById<TextView>(
                    R.id.select_city_area_line_text
                )
                val nameStr: String? =
                    intentManager.cities?.firstOrNull()?.name
                cityNameText.setText(nameStr)
                parentView.findViewById<TextView>(R.id.select_city_area_line_text)
                    .setTextColor(
                        ContextCompat.getColor(
                            this.topActivity,
                            R.color.link_color
                        )
                    )


                cityArea.setOnClickListener {
                    AnalyticsLogger.sendScreenLog(
                        this.estateListFragment.requireActivity(),
                        PageScreen.findBySearchKind(intentManager.searchKind?.code),
                        "listarea", "area_tap", "0", null
                    )

                    val nearCityDialog = NearCityDialog(
                        this.topActivity, intentManager,
                        nearCities, this.estateListFragment
                    )
                    nearCityDialog.show()
                    estateListFragment.nearCityDialog = nearCityDialog
                }
            }

            override fun onError(result: OkHttpCommonManager.Result?) {
                this.estateListFragment.applyHeaderHeight(74)

                // 駅検索へのナビを非表示
                parentView.findViewById<View?>(R.id.select_station_parent)
                    ?.setVisibility(View.GONE)
            }
        }

        /**
         * First step of the lookup. It asks NearByApiService again, in MODE2, for the returned
         * cities that have a code, caches the full list, and passes the answer to
         * StationAreaCallback. Example: three cities, one of them with a null code, request two
         * codes. An error here also shrinks the header and hides the navigation.
         */
        override fun onResult(nearCities: List<Cities>) {
            val nearByApiService = NearByApiService(
                this.topActivity,
                DisplayMode.MODE2,
                StationAreaCallback(
                    this.estateListFragment,
                    this.parentView,
                    this.intentManager,
                    this.topActivity
                )
            )


            // コードのある市区のみ対象
            val strings: MutableList<String> = mutableListOf<String>()

            nearCities.forEach { cities ->
                if (StringUtils.length(cities.code) > 0) {
                    val code: String = cities.code!!
                    strings.add(code)
                }
            }

            nearByApiService.setCachedCities(nearCities)
            nearByApiService.requestCities(
                EstateCategory.findByKindWord(
                    intentManager.articleKind?.code
                ),
                strings
            )
        }

        override fun onError(result: OkHttpCommonManager.Result?) {
            this.estateListFragment.applyHeaderHeight(74)

            // 駅検索へのナビを非表示
            parentView.findViewById<View?>(R.id.select_station_parent)
                ?.setVisibility(View.GONE)
        }

        /**
         * Activity
         */
        private val topActivity: TopActivity

        /**
         * 条件が入ったインテント
         */
        private val intentManager: IntentManager

        private val estateListFragment: EstateListFragment

        private var parentView: View


        /**
         * Constructor
         */
        init {
            this.topActivity = topActivity
            this.intentManager = intentManager

            this.parentView = parentView

            this.estateListFragment = estateListFragment
        }
    }

    companion object {
        private val TAG = EstateListFragment::class.java.simpleName


        /**
         * Switches the list display mode of a non-empty list. It logs the mode before the switch
         * ("2" when isError was set), flips isError and the icon, rebuilds the adapter over the
         * same items, jumps back to the row found by getFirstVisibleIndex, and refreshes the
         * header margin and the menu.
         */
        @JvmStatic
        private fun onModeToggleClicked(
            fragment: EstateListFragment,
            topActivity: TopActivity,
            miniDrawable: BitmapDrawable,
            normalDrawable: BitmapDrawable,
            view: View
        ) {
            val listView: OverScrollListView = fragment.listView ?: return
            if (listView.count == 0) {
                return
            }

            val mode: String = if (fragment.isError) "2" else "1"
            val searchKindCode: String? = fragment.intentManager?.searchKind?.code
            AnalyticsLogger.sendScreenLog(
                topActivity,
                PageScreen.findBySearchKind(searchKindCode),
                "filtop",
                "mini",
                mode,
                fragment.pageId
            )
            fragment.isError = fragment.isError xor true
            val iconView: ImageView? = view.findViewById(R.id.icon_view)
            iconView?.setImageDrawable(if (!fragment.isError) normalDrawable else miniDrawable)

            val position: Int = fragment.getFirstVisibleIndex(listView)
            fragment.setupAdapter(false)
            listView.setSelectionFromTop(position, 0)
            fragment.refreshAdapter()
            listView.resetHeaderMargin()
            topActivity.invalidateOptionsMenu()
        }


        /**
         * 検索リスト
         */
        fun createSearchList(
            isOpFlg: Boolean = true,
            isExistContract: Boolean = false,
            isFromSavedCondition: Boolean = false,
            safeConditions: Boolean = true,
            isCrossBuySearch: Boolean = false,
            isInitSort: Boolean = false,
            isSaveAnimation: Boolean = false
        ): EstateListFragment {
            // Each argument sets one flag before the fragment is shown: isOpFlg sets
            // isSortEnabled, isExistContract sets contractExists, isFromSavedCondition sets
            // firstLoad, safeConditions sets bannerEnabled, isCrossBuySearch sets crossBuySearch,
            // isInitSort sets hasHeaderShown, and isSaveAnimation sets isRefreshing2. With isOpFlg
            // false, the analytics codes are emptied first.
            if (!isOpFlg) {
                // Clear the stored codes
                AnalyticsLogger.let {
                    it.setEstateCode("")
                    it.setSortCode("")
                    it.setListingCode("")
                    it.setRankCode("")
                }
            }
            return EstateListFragment().apply {
                isSortEnabled = isOpFlg
                setContractExists(isExistContract)
                setFirstLoad(isFromSavedCondition)
                setHeaderVisible(safeConditions)
                setRefreshing(isCrossBuySearch)
                setSearchRunning(isInitSort)
                setPendingRefresh(isSaveAnimation)
            }
        }


        fun createEmpty(): EstateListFragment =
            createSearchList().apply {
                // Uses the default arguments and sets hidden, which reaches the condition screen.
                setResetSort(true)
            }


        /**
         * 保存されている検索条件からの検索
         */
        fun createFromConditions(isCrossBuySearch: Boolean, searchConditionsValueObject: SearchCondition): EstateListFragment =
            createSearchList(
                isFromSavedCondition = true,
                isCrossBuySearch = isCrossBuySearch
            ).apply {
                // Opens as a first load and keeps the saved condition for markReadNewArrival.
                needsResultCallback = searchConditionsValueObject
            }

    }
}
