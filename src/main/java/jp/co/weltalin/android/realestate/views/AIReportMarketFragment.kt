/*
 * Shows the market tab of an AI report: it binds room-layout, line-rent and rent-trend modules
 * from statistics given at construction, builds anchor links for whichever modules are visible,
 * and turns taps into analytics logs plus navigation. onCreateView inflates and keeps rootView,
 * and onViewCreated then finds and binds the child views, so the lateinit view fields are usable
 * only after both have run. The fragment sets itself as listener on the anchor, line-rent and
 * room-layout modules, and acceptIndex, onStringValue and onIntValue handle their taps. Searches
 * build a rental SearchCondition, apply it through ConditionJsonParser and replace the screen with
 * a search list, while the inquiry button opens a data-request screen.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.telvavia.IndexCallback
import app.telvavia.IntCallback
import app.telvavia.IntListener
import app.telvavia.StringListener
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.InfoTab.RENT_MARKET
import app.endpoints.InfoTab.RENT_TRANSITION
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.listing2.AnchorLinkModuleObject
import app.listing2.SearchCondition
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import aireport.AIReportParams
import aireport.LineRentalValueObject
import aireport.AIReportSummaryContextValueObject
import aireport.RoomLayoutModuleObject
import aireport.StatsContext
import aireport.TransitionContextValueObject
import inquiry.InquiryUrlBuilder
import java.util.Date
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.Station
import jp.co.weltalin.android.realestate.views.widget.LockableNestedScrollView

/**
 * AIレポートの相場情報タブにあたるFragment。
 *
 * @param statsContext 沿線家賃相場・家賃推移・間取りの統計データ
 * @param propertySummaryContext 物件概要からの転送データ
 * @param aiReportParam 問い合わせに使うパラメータ
 */
class AIReportMarketFragment internal constructor(
        statsContext: StatsContext?,
        private val propertySummaryContext: AIReportSummaryContextValueObject?,
        private val aiReportParam: AIReportParams
) : TopChildFragment(), IntListener, IndexCallback, StringListener {

    /**
     * Line-rent and rent-trend data are read once from statsContext at construction; a null
     * statsContext leaves both null, and the modules are then bound with null.
     */
    private var lineRentData: LineRentalValueObject? = statsContext?.lnStatsContext
    private var rentTrendData: TransitionContextValueObject? = statsContext?.transitionContext
    private lateinit var scrollView: LockableNestedScrollView
    private lateinit var roomLayoutModuleView: AIReportRoomLayoutModuleView
    private lateinit var anchorLinkView: AIReportAnchorLinkModuleView
    /**
     * Combines the summary's firstStationName, geoName and price with the room-layout statistics;
     * onIntValue later reads firstStationName from it to choose between station and area search.
     */
    private var roomLayoutData = RoomLayoutModuleObject(
            propertySummaryContext?.firstStationName,
            propertySummaryContext?.geoName,
            propertySummaryContext?.price,
            statsContext?.roomLayoutStatsContext
    )

    /**
     * Anchor entries in display order, rebuilt by updateAnchorLinks; acceptIndex maps a tapped
     * index back to a module through this list.
     */
    private var anchorLinks: MutableList<AnchorLinkModuleObject> = ArrayList()
    private lateinit var lineRentModuleView: AIReportLineRentalModuleView
    private lateinit var rentTrendModuleView: AIReportRentTrendModuleView
    private lateinit var rootView: View
    /**
     * Receives the y offset of the module an anchor points to; it is set by
     * setAiReportScrollListener, and while it is null anchor taps only log.
     */
    private var scrollListener: IntCallback? = null
    private lateinit var inquiryView: View

    private fun updateAnchorLinks() {
        anchorLinks.clear()
        // Rent transition is added before rent market, and only for modules that are VISIBLE, so
        // indices shift: with the trend module hidden, index 0 is the rent market link.
        if (rentTrendModuleView.visibility == View.VISIBLE) {
            anchorLinks.add(AnchorLinkModuleObject(RENT_TRANSITION))
        }
        if (lineRentModuleView.visibility == View.VISIBLE) {
            anchorLinks.add(AnchorLinkModuleObject(RENT_MARKET))
        }
        anchorLinkView.showAnchorLinks(anchorLinks)
        anchorLinkView.setListener(this)
    }

    private fun bindLineRentModule(lineRentData: LineRentalValueObject?) {
        lineRentModuleView.showLines(lineRentData)
        lineRentModuleView.setListener(this)
    }

    private fun bindRoomLayoutModule(roomLayoutData: RoomLayoutModuleObject) {
        roomLayoutModuleView.bindRoomLayout(roomLayoutData)
        roomLayoutModuleView.setListener(this)
    }

    /**
     * Must run after onCreateView has set rootView, because several lookups go through rootView
     * rather than view.
     */
    private fun initViews(view: View) {
        scrollView = view.findViewById(R.id.market_scroll_view)
        // Scrolling is disabled on this tab's own scroll view; anchor taps only report a y offset
        // to scrollListener.
        scrollView.scrollingEnabled = false
        roomLayoutModuleView = view.findViewById(R.id.market_room_layout_view)
        anchorLinkView = view.findViewById(R.id.market_anchor_link_view)
        lineRentModuleView = rootView.findViewById(R.id.market_line_rent_price_market_view_module)
        rentTrendModuleView = rootView.findViewById(R.id.market_rent_trend_module_view)
        limitBottomView = rootView.findViewById(R.id.market_limit_bottom_view)
        inquiryView = view.findViewById(R.id.market_inquiry_button)
        inquiryView.setOnClickListener { onInquiryClick(it) }
        bindRoomLayoutModule(roomLayoutData)
        bindLineRentModule(lineRentData)
        rentTrendModuleView.bind(rentTrendData, propertySummaryContext)
        // Reads the modules' visibility, so it runs after they are bound.
        updateAnchorLinks()
    }

    private fun onInquiryClick(view: View) {
        AnalyticsLogger.sendScreenLog(context, page, "inquiry", "btn", "0", pageId)
        openInquiry()
    }

    /**
     * Stops without doing anything if the fragment has no context or top activity, or if any of
     * kind, bid, propertyId or crossId is null.
     */
    private fun openInquiry() {
        val context = this.context ?: return
        val activity = topActivity ?: return
        val kind = aiReportParam.kind ?: return
        val bid = aiReportParam.bid ?: return
        val propertyId = aiReportParam.propertyId ?: return
        val crossId = aiReportParam.crossId ?: return
        // The pair holds request params first and a page id second; that local pageId shadows the
        // fragment's pageId inside this method.
        val pair = InquiryUrlBuilder.buildPairUrl(kind, bid, propertyId, crossId, context)
        val params = pair.first
        val pageId = pair.second
        intentManager?.startDate = Date()
        val fragment = DataRequestFragment.create(params, pageId, "")
        // The rent ad id is attached under the property kind as a one-element set.
        fragment.extraIdMap[kind] = setOf(aiReportParam.rentAdId ?: "")
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }

    /**
     * Rental area search limited to the one city geoCode; an empty layoutCode adds no room-layout
     * filter.
     */
    private fun openAreaSearch(geoCode: String, layoutCode: String) {
        val activity = topActivity ?: return
        val condition = SearchCondition()
        condition.searchKind.code = SearchKindType.SEARCH_AREA.code
        condition.articleKind.code = EstateCategory.RENTAL.type
        intentManager?.searchKind = condition.searchKind

        val cities = Cities()
        cities.code = geoCode
        condition.cities = mutableListOf(cities)
        if (layoutCode.isNotEmpty()) {
            condition.otherCriteria.rl = mutableListOf(layoutCode)
        }
        ConditionJsonParser.applyConditions(condition, activity)
        FragmentNavigator.replaceFragment(
                activity,
                EstateListFragment.createSearchList(true), null, true)
    }

    private fun openLineSearch(lineCode: String) {
        val activity = topActivity ?: return
        // The line name comes from the first entry in lineRentData with the same code, or is empty
        // when no entry matches.
        val lineName = lineRentData?.lines?.firstOrNull { it.lineCode == lineCode }?.lineName ?: ""
        val condition = SearchCondition()
        condition.searchKind.code = SearchKindType.SEARCH_STATION.code
        condition.articleKind.code = EstateCategory.RENTAL.type

        val prefecture = Prefecture()
        prefecture.name = aiReportParam.prefecture
        condition.prefecture = prefecture

        val lineStations = LineStations()
        val line = Line()
        line.code = lineCode
        line.name = lineName
        lineStations.line = line
        condition.lineStations = mutableListOf(lineStations)

        ConditionJsonParser.applyConditions(condition, activity)
        FragmentNavigator.replaceFragment(
                activity,
                EstateListFragment.createSearchList(true), null, true)
    }

    /**
     * Rental station search for one station; a null or empty layoutCode adds no room-layout
     * filter.
     */
    private fun openStationSearch(stationCode: String, layoutCode: String?) {
        val activity = topActivity ?: return
        val condition = SearchCondition()
        condition.searchKind.code = SearchKindType.SEARCH_STATION.code
        condition.articleKind.code = EstateCategory.RENTAL.type
        intentManager?.searchKind = condition.searchKind

        val lineStations = LineStations()
        val station = Station()
        station.code = stationCode
        lineStations.station = station
        condition.lineStations = mutableListOf(lineStations)
        if (!layoutCode.isNullOrEmpty()) {
            condition.otherCriteria.rl = mutableListOf(layoutCode)
        }
        // 保存
        ConditionJsonParser.applyConditions(condition, activity)
        FragmentNavigator.replaceFragment(
                activity,
                EstateListFragment.createSearchList(true), null, true)
    }

    /**
     * index is a position in anchorLinks, so an out-of-range index or a link without a name is
     * ignored.
     */
    override fun acceptIndex(index: Int) {
        val link = anchorLinks.getOrNull(index) ?: return
        val name = link.linkName ?: return

        // Only the two known tabs get a log label, and an empty label skips the log.
        val p = when (name) {
            RENT_TRANSITION -> "p_mkt"
            RENT_MARKET -> "p_around"
            else -> ""
        }
        if (p.isNotEmpty()) {
            AnalyticsLogger.sendScreenLog(context, page, "link", p, "0", pageId)
        }
        val vitalView = when (name) {
            RENT_TRANSITION -> this.rentTrendModuleView
            RENT_MARKET -> this.lineRentModuleView
            else -> null
        }
        // Sends the target module's y truncated to Int, or 0 for an unknown link; for example, a
        // trend module at y 480.7 sends 480.
        scrollListener?.acceptInt(vitalView?.y?.toInt() ?: 0)
    }

    /**
     * Logs the 1-based position of the first line whose code matches, so codes A, B, C and a tap
     * on B logs "2"; an unmatched code skips the log but the line search still opens.
     */
    override fun onStringValue(lineCode: String) {
        val lineCodes = (lineRentData?.lines ?: emptyList()).mapIndexedNotNull { index, value ->
            if (value.lineCode == lineCode) index else null
        }.firstOrNull() ?: -1
        if (lineCodes >= 0) {
            AnalyticsLogger.sendScreenLog(context, page, "p_route", "_", "${lineCodes + 1}", pageId)
        }
        openLineSearch(lineCode)
    }

    /**
     * Found in initViews and null until then; other code can read it, but only this class can set
     * it.
     */
    var limitBottomView: View? = null
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView is the same object onCreateView returned, so it equals view here.
        initViews(rootView)
    }

    /**
     * index is 0-based and logged 1-based; an index outside roomLayoutObjects gives an empty
     * layoutCode, so the search runs without a room-layout filter. A non-empty first station name
     * chooses station search by firstStationCode, otherwise area search by geoCode.
     */
    override fun onIntValue(index: Int) {
        AnalyticsLogger.sendScreenLog(context, page, "p_number", "_", "${index + 1}", pageId)
        val layoutCode = roomLayoutData.roomLayoutObjects?.getOrNull(index)
                ?.roomLayoutCode?.toString() ?: ""
        if (!roomLayoutData.firstStationName.isNullOrEmpty()) {
            val stationCode = propertySummaryContext?.firstStationCode ?: ""
            openStationSearch(stationCode, layoutCode)
        } else {
            val geoCode = propertySummaryContext?.geoCode ?: ""
            openAreaSearch(geoCode, layoutCode)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching to container and kept in rootView, which initViews reads.
        rootView = inflater.inflate(R.layout.fragment_ai_report_market, container, false)
        return rootView
    }

    fun setAiReportScrollListener(aiReportScrollListener: IntCallback) {
        scrollListener = aiReportScrollListener
    }

    /**
     * page and pageId set here are the values passed to every analytics call in this fragment.
     */
    init {
        page = PageScreen.AI_REPORT_MARKET_INFO_TAB
        pageId = EstateType.RENTAL.code
    }
}
