/*
 * Shows the AI report for one property. When its view is created it tints the status bar and binds
 * views, then either rebinds a report kept from earlier or requests one by property id through
 * PropertyAddressSearchFacade, which answers through onReportLoaded or onError. A loaded report
 * becomes one or two child pages in a ViewPager2 linked to a TabLayout: market info always, and
 * surrounding services only when facilities exist. Child pages call acceptInt to scroll the outer
 * NestedScrollView to a point below the header and tab bar. onScrollChange stops downward
 * scrolling once the selected page's bottom limit view is visible, and onPause/onResume swap the
 * status bar color and hamburger state back and forth.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import app.telvavia.IntCallback
import app.telvavia.ReportTab
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.estate.ui.EstateFragmentAdapter
import app.listing.PropertyListener
import app.search3.PropertyAddressSearchFacade
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import aireport.AIReportParams
import aireport.AIReportValueObject
import aireport.SurroundingContext
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/**
 * reportParam comes in through the constructor, and its propertyId is what loadReport requests;
 * the same object is also handed on to the market page.
 */
class AiReportFragment(private val reportParam: AIReportParams) :
    TopChildFragment(),
    TabLayout.OnTabSelectedListener,
    PropertyListener<AIReportValueObject?>,
    IntCallback,
    NestedScrollView.OnScrollChangeListener {

    private lateinit var rootView: View
    /**
     * Null until onViewCreated first captures the window's color, so resetStatusBarColor does
     * nothing if called before then.
     */
    private var previousStatusBarColor: Int? = null
    private lateinit var tutorialImg: ImageView
    private lateinit var loadingView: ProgressBar
    private lateinit var scrollView: NestedScrollView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    /**
     * Cached bottom limit view of the selected page, looked up lazily on the first downward
     * scroll; onTabSelected clears it so the next lookup uses the newly selected page.
     */
    private var currentTabView: View? = null
    /**
     * Reused on every scroll event as the output buffer for getGlobalVisibleRect; only that call's
     * Boolean result is used.
     */
    private val visibleRect = Rect()

    /**
     * Survives view recreation, so onViewCreated can rebind without another request; a null result
     * from onReportLoaded stores null, so the next view creation requests again.
     */
    private var reportData: AIReportValueObject? = null
    private var errorDialog: AlertDialog? = null

    /**
     * page and pageId are the values passed to the analytics calls in this class.
     */
    init {
        page = PageScreen.AI_REPORT
        pageId = EstateType.RENTAL.code
    }

    companion object {
        fun newInstance(itemParam: AIReportParams): AiReportFragment {
            return AiReportFragment(itemParam)
        }
    }

    /**
     * Position 0 is the market tab and 1 the surroundings tab; any other position logs nothing but
     * is still made bold.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab == null) return
        when (tab.position) {
            0 -> AnalyticsLogger.sendScreenLog(context, PageScreen.AI_REPORT_MARKET_INFO_TAB, "tab", "mkt_price", "0", pageId)
            1 -> AnalyticsLogger.sendScreenLog(context, PageScreen.AI_REPORT_SURROUNDING_FACILITIES_TAB, "tab", "around", "0", pageId)
        }
        tab.customView?.findViewById<TextView>(R.id.text)?.typeface = Typeface.DEFAULT_BOLD
        currentTabView = null
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.customView?.findViewById<TextView>(R.id.text)?.typeface = Typeface.DEFAULT
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        tab?.customView?.findViewById<TextView>(R.id.text)?.typeface = Typeface.DEFAULT_BOLD
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_ai_report, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The current color is read before it is overwritten; reversing these steps would make
        // resetStatusBarColor restore the report color instead of the earlier one.
        context?.let { ctx ->
            topActivity?.window?.let { previousStatusBarColor = it.statusBarColor }
            topActivity?.window?.statusBarColor = ctx.getColor(R.color.EstateKind7_BGColor)
        }
        bindViews(rootView)
        val data = reportData
        if (data == null) {
            loadReport()
        } else {
            bindReportData(data)
        }
    }

    override fun onDestroyView() {
        // A dialog still on screen is dismissed so it does not outlive the view; clearing the
        // field lets showConnectionError store a fresh one later.
        errorDialog?.takeIf { it.isShowing }?.dismiss()
        errorDialog = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Re-applied here because onPause restores the previous color when the fragment is
        // covered.
        context?.let { ctx -> topActivity?.window?.statusBarColor = ctx.getColor(R.color.EstateKind7_BGColor) }
        val topActivity = this.topActivity ?: return
        topActivity.hideHamburger()
        topActivity.navigationDrawer?.closeDrawer()
    }

    private fun resetStatusBarColor() {
        val color = previousStatusBarColor ?: return
        topActivity?.window?.statusBarColor = color
    }

    override fun onPause() {
        super.onPause()
        resetStatusBarColor()
        val topActivity = this.topActivity ?: return
        topActivity.setupHamburgerClick()
        topActivity.dismissOverlay()
        topActivity.resetNonToolbarWindow(null)
    }

    private fun bindViews(view: View) {
        tabLayout = view.findViewById(R.id.ai_report_tab_layout)
        viewPager = view.findViewById(R.id.ai_report_view_pager)
        // Swiping is disabled, so pages change only through tab selection, which keeps the
        // tab-based lookups in onScrollChange in step with the visible page.
        viewPager.isUserInputEnabled = false
        scrollView = view.findViewById(R.id.ai_report_scroll_view)
        scrollView.setOnScrollChangeListener(this)
        tutorialImg = view.findViewById(R.id.ai_report_tutorial_img)
        tutorialImg.setOnClickListener {
            AnalyticsLogger.sendScreenLog(context, page, "guide", "_", "0", pageId)
            openGuide()
        }
        loadingView = view.findViewById(R.id.ai_report_loading)
        // Stays hidden until loadReport starts a request.
        loadingView.visibility = View.GONE
    }

    /**
     * Example: aroundFacilities is null or empty, so only the market page is built and the tab
     * layout is gone; acceptInt then adds only the header height.
     */
    private fun bindReportData(reportValueObject: AIReportValueObject) {
        val hasSurrounding = hasSurroundingItems(reportValueObject.surroundingContext)
        val tabs: List<ReportTab>
        val fragments: List<TopChildFragment>

        if (hasSurrounding) {
            tabLayout.visibility = View.VISIBLE
            tabs = listOf(ReportTab.MARKET_INFO, ReportTab.SERVICE_INFO)

            val marketFragment = AIReportMarketFragment(
                statsContext = reportValueObject.statsContext,
                propertySummaryContext = reportValueObject.propertySummaryContext,
                aiReportParam = reportParam
            )
            marketFragment.setAiReportScrollListener(this)

            val serviceFragment = AIReportServicesFragment(
                surroundingContext = reportValueObject.surroundingContext,
                summaryContextValueObject = reportValueObject.propertySummaryContext
            )
            serviceFragment.setScrollListener(this)

            fragments = listOf(marketFragment, serviceFragment)
        } else {
            tabLayout.visibility = View.GONE
            tabs = listOf(ReportTab.MARKET_INFO)

            val marketFragment = AIReportMarketFragment(
                statsContext = reportValueObject.statsContext,
                propertySummaryContext = reportValueObject.propertySummaryContext,
                aiReportParam = reportParam
            )
            marketFragment.setAiReportScrollListener(this)
            fragments = listOf(marketFragment)
        }

        val adapter = EstateFragmentAdapter(this)
        adapter.setFragments(fragments)
        viewPager.adapter = adapter

        // The mediator calls configureTab once per page, and index n of tabs labels index n of
        // fragments, so both lists must stay the same length and order.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            configureTab(tabs, tab, position)
        }.attach()
        tabLayout.addOnTabSelectedListener(this)
        viewPager.setCurrentItem(0, false)
    }

    private fun hasSurroundingItems(surroundingContext: SurroundingContext?): Boolean {
        val aroundFacilities = surroundingContext?.aroundFacilities
        // A null context, a null list and an empty list all count as having no surroundings.
        return if (aroundFacilities.isNullOrEmpty()) false else true
    }

    private fun configureTab(tabs: List<ReportTab>, tab: TabLayout.Tab, position: Int) {
        // Positions without a matching ReportTab keep the default tab view.
        val tabInfo = tabs.getOrNull(position) ?: return
        tab.setCustomView(R.layout.ai_report_tab_view)
        val customView = tab.customView
        if (customView != null) {
            customView.findViewById<TextView>(R.id.text).text = tabInfo.getLabel(requireContext())
            customView.findViewById<ImageView>(R.id.icon).setImageResource(tabInfo.iconRes)
        }
    }

    /**
     * If there is no context or propertyId, it returns without showing the spinner, sending a
     * request or showing an error.
     */
    private fun loadReport() {
        val context = context ?: return
        val propertyId = reportParam.propertyId ?: return
        loadingView.visibility = View.VISIBLE
        PropertyAddressSearchFacade(context, this).searchByPropertyId(propertyId)
    }

    private fun showConnectionError() {
        // The dialog is kept in errorDialog so onDestroyView can dismiss it; its only button runs
        // FragmentNavigator.executePending on the activity.
        errorDialog = AlertDialog.Builder(topActivity).apply {
            setTitle(" 通信エラー")
            setMessage("ネットワークの接続を確認し\nもう一度お試しください")
            setPositiveButton("閉じる") { _, _ ->
                topActivity?.let { FragmentNavigator.executePending(it) }
            }
        }.show()
    }

    override fun onReportLoaded(reportValueObject: AIReportValueObject?) {
        // The result can arrive after the fragment is detached, in which case nothing is stored or
        // shown.
        if (!isAdded()) return
        this.reportData = reportValueObject
        loadingView.visibility = View.GONE
        if (reportValueObject == null) {
            showConnectionError()
        } else {
            bindReportData(reportValueObject)
        }
    }

    override fun onError(result: OkHttpCommonManager.Result) {
        // The view check is needed because loadingView exists only after bindViews has run for the
        // current view.
        if (!isAdded() || view == null) return
        loadingView.visibility = View.GONE
        showConnectionError()
    }

    override fun acceptInt(i: Int) {
        val context = context ?: return
        // i is a position inside the page content, so the header (and the tab bar when shown) is
        // added. Example: header 200px, tabs 48px, i = 300 scrolls to 548 over 500 ms.
        var offset = context.resources.getDimensionPixelSize(R.dimen.ai_report_header_height)
        if (tabLayout.visibility == View.VISIBLE) {
            offset += context.resources.getDimensionPixelSize(R.dimen.ai_report_tab_layout_height)
        }
        scrollView.smoothScrollTo(0, offset + i, 500)
    }

    // Stops scrolling down once the selected tab's bottom limit view is on screen.
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Only downward movement (scrollY growing) is checked; scrolling up is never held back.
        if (scrollY - oldScrollY > 0) {
            if (currentTabView == null) {
                currentTabView = when (tabLayout.selectedTabPosition) {
                    0 -> {
                        // The casts assume the adapter set in bindReportData; position 1 exists
                        // only when surroundings were found, which is also when the tab layout is
                        // visible.
                        val adapter = viewPager.adapter as EstateFragmentAdapter
                        val marketFragment = adapter.getFragment(0) as AIReportMarketFragment
                        marketFragment.limitBottomView
                    }
                    1 -> {
                        val adapter = viewPager.adapter as EstateFragmentAdapter
                        val serviceFragment = adapter.getFragment(1) as AIReportServicesFragment
                        serviceFragment.serviceLimitBottomView
                    }
                    else -> null
                }
            }
            // Once the limit view has any visible part on screen, the scroll is sent back to the
            // previous position, undoing this step.
            if (currentTabView?.getGlobalVisibleRect(visibleRect) == true) {
                v.smoothScrollTo(0, oldScrollY)
            }
        }
    }

    /**
     * Analytics for the guide is sent by the click listener before this is called.
     */
    private fun openGuide() {
        val fragment = AiReportTutorialFragment.create()
        FragmentNavigator.replaceFragment(topActivity, fragment, null, true)
    }
}
