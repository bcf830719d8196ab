package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.search4.SearchConditions
import inquiry.CustomViewDialog
import extensions.toPixels
import app.helpers.NewArrivalHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import jp.co.weltalin.android.realestate.views.widget.OverScrollListView
import app.estate.ui.EstateListAdapter5
import app.estate.ui.PropertyItem
import app.estate.ui.TreeItem
import app.listing2.ScoreBoard
import model.SearchCondition
import org.json.JSONException
import org.json.JSONObject
import app.alert.json.TransitJsonParser
import app.search3.ConditionSearchApi
import app.search3.ListingPagePresenter
import app.search3.SavedSearchConditionSaver
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import app.util2.AccessibilityHelper
import app.util2.DateUtils
import app.util2.DeviceEnvironment
import app.util2.FileUtils
import app.util2.SearchConditionCodec
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import util.StringUtils

// This file holds part of the EstateListFragment class: the building of its view,
// covering the campaign notice, the search setup, the list and the button wiring.
// Members used here but declared in other parts of the class:
//   private fun updateFragmentType()
//   private fun loadStationHistory()
//   private fun updateEmptyView(value: Int)
//   private fun updateSaveButton(value: Boolean)
//   private fun showCityPicker()
//   private fun bindStationArea()
//   private fun markLoadFinished()
//   private fun applyHeaderHeight(value: Int)
//   private fun hideTopTabArea()
//   private fun updateSortText()
//   private fun setupButtons()
//   private fun createClickListener(): View.OnClickListener
//   fun resetList(value: Boolean)
//   fun loadPage(value: Boolean = ...)
//   companion object: fun setLoading(fragment: EstateListFragment, value: Boolean)
//   companion object: fun setHasResults(fragment: EstateListFragment, value: Boolean)
//   companion object: private fun onTopTabAreaClicked(view: View)
class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {

    companion object {
        private val TAG = EstateListFragment::class.java.simpleName
    }

    enum class AddMode {
        ADD_FIRST,
        ADD_AFTER_FIRST,
    }
    private var hasMore: Boolean = false
    private var pageOffset = 0

    private var isRefreshing = false

    private var maxPages = 5
    private var adapter: EstateListAdapter5? = null
    private var listView: OverScrollListView? = null         // 物件リスト表示View
    private var rootView: View? = null

    private var needsResultCallback: SearchCondition? = null
    private lateinit var saveClickListener: View.OnClickListener
    private lateinit var conditionClickListener: View.OnClickListener
    private var estateListLoader: ListingPagePresenter? = null
    private var currentPage = 0
    private var lastScrollPosition = 0

    private var bannerEnabled = true
    private var isFirstLoad = true

    private var lastKeyword = ""
    private var areaName = ""
    private var cityName = ""

    private var countView: TextView? = null
    private var countText: TextView? = null
    private var nameText: TextView? = null

    private var crossBuySearch = false
    private var hasHeaderShown = false

    private var bottomBar: LinearLayout? = null
    private var saveIcon: ImageView? = null
    private var saveText: TextView? = null

    private var hasItems = false
    private var dateFilterApplied = false
    private var expiredSeen = false
    private var isPaused = false
    private var isReady = false
    private var dataHolder: CustomViewDialog? = null
    private var searchCode: String? = null
    private var estateInfoList: List<PropertyItem>? = null
    private var cachedItems: List<PropertyItem>? = null
    private var conditionJson: JSONObject? = null
    private var treeItems: List<TreeItem> = ArrayList()
    private var currentLine: Line = Line()
    private var sectionPositions: List<Int> = ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val top = topActivity ?: return null

        // Reads the campaign file as comma-separated fields with trailing empty fields dropped. A
        // missing file or fewer than four fields leaves the region code untouched.
        val content = FileUtils.readFileText(top, "campaign_contract.txt")
        val values = content?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        if ((values?.size ?: 0) >= 4) {
            val startDate = DateUtils.parseDate(values?.get(2) ?: "", "yyyy/MM/dd HH:mm:ss")
            // Fields 2 and 3 are parsed as start and end times in "yyyy/MM/dd HH:mm:ss". Any
            // non-zero result of the range comparison clears the region code.
            if (DateUtils.compareToRange(startDate, DateUtils.parseDate(values?.get(3) ?: "", "yyyy/MM/dd HH:mm:ss")) != 0) {
                SearchConditions.setRegionCode("")
            }
        }

        dataHolder = CustomViewDialog(top, intentManager, this)
        intentManager?.setSearchFilter(dataHolder?.loadSettings(top, intentManager?.getSearchFilter()) ?: ScoreBoard())
        intentManager?.otherCriteria?.crossBuySearch = crossBuySearch

        // A pending condition JSON is consumed once and cleared whether or not it parsed. On a
        // JSONException the page name is not updated from searchCode.
        conditionJson?.let {
            try {
                SearchConditionCodec.applyJsonToManager(it, top)
                intentManager!!.setPageName(searchCode!!)
            } catch (_: JSONException) {
            }
            conditionJson = null
        }
        // The changed flag is reset before updateFragmentType so that view setup does not count as
        // a user edit.
        intentManager!!.setCriteriaChanged(false)
        updateFragmentType()

        super.onCreateView(inflater, container, savedInstanceState)

        // This can only switch the banner from on to off. Once false, later view builds skip the
        // check and the banner stays off.
        if (bannerEnabled) {
            val got = SearchConditionCodec.buildCurrentSearchJson(top)
            val conditions = SearchConditionCodec.parseConditionsObject(got)
            bannerEnabled = SearchConditionUtil.isSearchConditionValid(conditions, intentManager)
        }
        rootView = inflater.inflate(R.layout.estate_list_main, container, false)
        NewArrivalHelper.markRead(top, needsResultCallback)

        estateListLoader = ListingPagePresenter(top)

        val density = top.resources.displayMetrics.density

        // リスト
        listView = rootView?.findViewById<View>(R.id.estate_list) as OverScrollListView
        listView?.setOnScrollListener(this)

        // bool is true only when this fragment's searchCode still matches the manager's page name.
        // Otherwise a new time-based code is issued, and at 252 the list is rebuilt from scratch.
        val t = searchCode
        val bool = t != null && StringUtils.isSameValue(t, (intentManager!!.getPageName()))
        if (!bool) {
            searchCode = DateUtils.currentTimeMillisString()
            intentManager!!.setPageName(searchCode!!)
        }

        // Runs only with a non-empty filter and no further pages pending, and only for new
        // apartments. The condition is assembled from the manager's current state before the async
        // search.
        if (SearchConditions.layoutFilter.length > 0 && !hasMore) {
            val code = intentManager?.articleKind?.code
            if (code == EstateCategory.NEW_APARTMENT.type) {
                val manager = intentManager
                val condition = SearchCondition().apply {
                    if (manager != null) {
                        setSearchKind(SearchKind().apply {
                            this.code = manager.searchKind?.code
                        })
                        setArticleKind(manager.articleKind ?: ArticleKind())
                        setPrefecture(Prefecture(manager.prefecture ?: Prefecture()))
                        setSaleOnly(manager.isSearchActive)
                        setCities(ArrayList((manager.cities ?: ArrayList())))
                        setLineStations(ArrayList((manager.lineStations ?: ArrayList())))
                        setCommutingTime(CommutingTime(manager.commutingTime ?: CommutingTime()))
                        setMemo(manager.keyword)
                        setConditionStrings(manager.selectedCodes as ArrayList<String>)
                        setOtherCriteria(manager.otherCriteria ?: OtherCriteria())
                    }
                }
                isRefreshing = true
                // The hit count is applied only on success, with a missing body counting as zero.
                // The loading flag is cleared on failure as well.
                ConditionSearchApi(top).search(condition, true, { response ->
                    if (response.isSuccess) {
                        val body = response.getResponse()
                        val results = body?.let { TransitJsonParser.parseTotalResults(it, ApiType.fromCode(condition.getArticleKind()?.code)) } ?: 0
                        setHasResults(this, results > 0)
                    }
                    setLoading(this, false)
                })
            }
        }

        // Same flow as the block above, for used apartments, new and used houses and land, and it
        // also passes the cross-buy flag.
        if (SearchConditions.pendingCondition.length > 0 && !hasMore) {
            val code = intentManager?.articleKind?.code
            if (code == EstateCategory.USED_APARTMENT.type || code == EstateCategory.NEW_HOUSE.type
                || code == EstateCategory.USED_HOUSE.type || code == EstateCategory.LAND.type) {
                val manager = intentManager
                val condition = SearchCondition().apply {
                    if (manager != null) {
                        setSearchKind(SearchKind().apply {
                            this.code = manager.searchKind?.code
                        })
                        setArticleKind(manager.articleKind ?: ArticleKind())
                        setPrefecture(Prefecture(manager.prefecture ?: Prefecture()))
                        setSaleOnly(manager.isSearchActive)
                        setCities(ArrayList((manager.cities ?: ArrayList())))
                        setLineStations(ArrayList((manager.lineStations ?: ArrayList())))
                        setCommutingTime(CommutingTime(manager.commutingTime ?: CommutingTime()))
                        setMemo(manager.keyword)
                        setConditionStrings(manager.selectedCodes as ArrayList<String>)
                        setOtherCriteria(manager.otherCriteria ?: OtherCriteria())
                    }
                }
                isRefreshing = true
                ConditionSearchApi(top).search(condition, true, { response ->
                    if (response.isSuccess) {
                        val body = response.getResponse()
                        val results = body?.let { TransitJsonParser.parseTotalResults(it, ApiType.fromCode(condition.getArticleKind()?.code)) } ?: 0
                        setHasResults(this, results > 0)
                    }
                    setLoading(this, false)
                }, crossBuySearch)
            }
        }

        if (hasHeaderShown) {
            intentManager?.setSearchModeAll()
        }
        // A missing adapter or a reissued page code starts with empty lists. Otherwise the
        // existing adapter is reattached, so rows and sort text survive a view rebuild.
        if (adapter == null || !bool) {
            resetList(true)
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
        sort.setOnClickListener(createClickListener())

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
        rootView?.findViewById<RelativeLayout?>(R.id.top_tab_area_root)?.setOnClickListener { v -> onTopTabAreaClicked(v) }
        // The listener is attached but the area starts disabled until something else enables it.
        rootView?.findViewById<RelativeLayout?>(R.id.top_tab_area_root)?.isEnabled = false

        val headerView = rootView!!.findViewById<View>(R.id.group_header) as RelativeLayout
        val footerView = rootView!!.findViewById<View>(R.id.group_footer) as RelativeLayout

        // loadingView
        SearchViewHelper.showLoadingView(top, rootView, page, null, 2000L, true)

        // Converts dp to px, rounding to the nearest pixel. At density 2.0, 50 dp gives 50*2+0.5 =
        // 100.5, which becomes 100 px. At density 1.5 it gives 75.5, which becomes 75 px.
        val headerHeight = if (!bannerEnabled) 0 else (50 * density + 0.5f).toInt()
        // The footer is 84 dp when WebView is available, else 54 dp. At density 3.0 that is 252 or
        // 162 px.
        val footerHeight = ((if (DeviceEnvironment.isWebViewAvailable) 84 else 54) * density + 0.5f).toInt()

        listView?.setupViews(headerView, footerView, headerHeight, footerHeight)

        val kindCode = intentManager?.articleKind?.code
        // Falls back to a fixed colour when the article kind code matches no category.
        val color = EstateCategory.findByType(kindCode)?.bgColor ?: R.color.EstateKind7_BGColor
        headerView.setBackgroundColor(ContextCompat.getColor(top, color))

        // hasItems is only ever cleared here, never set. It is cleared when the first row has no
        // line text or the adapter holds no rows.
        adapter?.getItems()?.let { items ->
            val lineText = items.firstOrNull()?.lineTextValue
            if (lineText.isNullOrEmpty()) {
                hasItems = false
            }
        }

        setupButtons()

        loadPage()

        val lineStationsList = intentManager?.lineStations ?: ArrayList()

        val is_type = SearchKindType.SEARCH_STATION.matchesSearchKind(intentManager?.searchKind)
        val is_mode = SearchKindType.SEARCH_STATION_MAP.matchesSearchKind(intentManager?.searchKind)

        // The local isPaused is true only for station searches with exactly one entry carrying
        // both a line code and a station code.
        val isPaused = (is_type || is_mode)
                       && lineStationsList.size == 1
                       && lineStationsList.firstOrNull()?.line?.code?.isNotEmpty() == true
                       && lineStationsList.firstOrNull()?.station?.code?.isNotEmpty() == true

        this.isPaused = isPaused
        // isReady is recomputed only for station searches with entries and no single complete
        // station. In every other case it keeps its earlier value.
        if (is_type || is_mode) {
            if (lineStationsList.isNotEmpty() && !isPaused) {
                isReady = true
                val code = lineStationsList.getOrNull(0)?.line?.code
                for (stationInfo in lineStationsList) {
                    // A single entry with an empty station code counts as ready exactly when its
                    // line code is non-empty.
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

        // All header changes depend on the banner. A city search with one city can apply the 121
        // height after a station branch already did.
        if (bannerEnabled) {
            if (isPaused) {
                applyHeaderHeight(121)
                val current = lineStationsList.getOrNull(0)?.line ?: Line()
                currentLine = current
                loadStationHistory()
            } else if (lineStationsList.size > 1 && isReady) {
                applyHeaderHeight(121)
                val current = lineStationsList.getOrNull(0)?.line ?: Line()
                currentLine = current
                bindStationArea()
                loadStationHistory()
            }

            val searchKindCode = intentManager?.searchKind?.code
            val idx = intentManager?.searchKind?.code
            var special = false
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

        // The pixel offset is 71 dp when a single complete station is set or several ready
        // stations share one line, and 24 dp otherwise. This holds even when the banner is off.
        currentPage = if (!isPaused && (lineStationsList.size <= 1 || !isReady)) 24.toPixels() else 71.toPixels()

        // These texts are cleared on every view build so that section labels from a previous
        // search are not reused.
        lastKeyword = ""
        areaName = ""
        cityName = ""

        val delegate = AccessibilityHelper.PassThroughAccessibilityDelegate()
        listView?.setAccessibilityDelegate(delegate)

        return rootView
    }

}
