/*
 * Shows a tabbed history screen in a FragmentTabHost, with one tab for each entry in tabs, plus
 * bottom tabs set up by SearchViewHelper. onCreateView builds an indicator view for each
 * SearchTab. It then selects the tab whose title is stored under HISTORY_TAG in the application's
 * historyTag map and styles the indicators so only the selected one shows its icon and selected
 * background. Later tab changes log an analytics event, restyle the indicators and store the new
 * title through putTabTag. The isFirstLoad flag, cleared in onResume, makes the change listener
 * ignore events until then.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTabHost
import app.search4.AppConfig
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import app.telvavia.SearchTab
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper

class HistoryTabFragment : TopChildFragment() {

    // Tab changes are ignored until the fragment has been resumed once
    private var isFirstLoad = true
    /**
     * The order here sets the tab order. Index i of the icon and text view lists in onCreateView
     * belongs to tabs[i].
     */
    private val tabs = listOf(SearchTab.HISTORY_LIST, SearchTab.RECENT_VIEW, SearchTab.RECOMMEND_VIEW)

    init {
        this.page = null
    }

    /**
     * Returns PageScreen.NONE when context is null, when the application context is not an
     * IntentManager, or when no tab title matches the stored value. The listener calls this before
     * putTabTag, so it reports the tab being left.
     */
    private fun getCurrentTabType(): PageScreen {
        val tabTitle = (context?.applicationContext as? IntentManager)?.historyTag
            ?.get(AppConfig.HISTORY_TAG)
        return tabs.firstOrNull { tabTitle == it.title }?.toListType() ?: PageScreen.NONE
    }

    private fun updateTabStyles(
        iconViews: List<ImageView>,
        tabTextViews: List<TextView>,
        activity: TopActivity,
        selectedTab: SearchTab
    ) {
        // Every indicator is first reset to unselected. The background depends on position: with
        // three tabs, index 0 gets the left corner, index 1 the centre and index 2 the right
        // corner.
        iconViews.forEach { it.visibility = View.INVISIBLE }
        tabTextViews.forEach { tabTextView ->
            val drawable = ContextCompat.getDrawable(
                activity,
                when (tabTextView) {
                    tabTextViews.first() -> R.drawable.background_tab_corner_left_unselected
                    tabTextViews.last() -> R.drawable.background_tab_corner_right_unselected
                    else -> R.drawable.background_tab_center_unselected
                }
            )
            tabTextView.background = drawable
        }

        // Both callers take selectedTab from tabs itself, so indexOfFirst finds a match here
        // rather than -1.
        val newSelectIndex = tabs.indexOfFirst { it.titleRes == selectedTab.titleRes }
        iconViews[newSelectIndex].visibility = View.VISIBLE
        val tabTextViewsSelected = tabTextViews[newSelectIndex]
        val selectedTabDrawable = ContextCompat.getDrawable(
            activity,
            when (tabTextViewsSelected) {
                tabTextViews.first() -> R.drawable.background_tab_corner_left_selected
                tabTextViews.last() -> R.drawable.background_tab_corner_right_selected
                else -> R.drawable.background_tab_center_selected
            }
        )
        tabTextViewsSelected.background = selectedTabDrawable
    }

    override fun onResume() {
        // Clearing the flag enables the tab-change listener from the first resume onward.
        isFirstLoad = false
        this.page = null
        super.onResume()

        this.topActivity?.let {
            it.navigationDrawer?.restoreDrawerToggle()
            it.setupHamburgerClick()
            it.setHamburgerAccessibility(true)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No view is created when the fragment is not attached to a TopActivity.
        val topActivity = this.topActivity ?: return null
        val resources = topActivity.resources
        this.page = null
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.history_tab_top, container, false)

        SearchViewHelper.setupBottomTabs(
            topActivity, view, page, R.id.bottom_tab_hist,
            500L
        )

        val tabHost = view.findViewById<FragmentTabHost>(android.R.id.tabhost)
        // setup must run before addTab. R.id.content is the container that holds each tab's
        // fragment.
        tabHost.setup(topActivity, childFragmentManager, R.id.content)

        val tabTextViews = arrayListOf<TextView>()
        val tabIconViews = arrayListOf<ImageView>()

        for (tab in tabs) {
            val tabView = inflater.inflate(R.layout.history_top_tabhost, tabHost.tabWidget, false) as LinearLayout
            val tabTitle = resources.getString(tab.titleRes)
            val tSpec: TabHost.TabSpec =
                tabHost.newTabSpec(tab.titleRes.toString())
            val tabTextView = tabView.findViewById<View>(R.id.tab_name) as TextView
            tabTextView.text = tabTitle
            tSpec.setIndicator(tabView)
            tabHost.addTab(tSpec, tab.getFragmentClass(), null)
            tabTextViews.add(tabTextView)
            val tabIconView = tabView.findViewById<ImageView>(R.id.icon_bottom)
            tabIconViews.add(tabIconView)
        }
        tabHost.setOnTabChangedListener { tabId ->
            if (isFirstLoad) return@setOnTabChangedListener
            val newSelectTab =
                tabs.firstOrNull {
                    tabId == it.title
                } ?: return@setOnTabChangedListener
            AnalyticsLogger.sendScreenLog(
                topActivity,
                getCurrentTabType(), newSelectTab.getTag(),
                newSelectTab.getSearchKey(), newSelectTab.getCode(), null
            )
            updateTabStyles(tabIconViews, tabTextViews, topActivity, newSelectTab)

            topActivity.putTabTag(AppConfig.HISTORY_TAG, newSelectTab.title)
        }

        val im = topActivity.applicationContext as IntentManager
        // The cast and the !! both throw if the application is not an IntentManager or historyTag
        // is null.
        tabHost.setCurrentTabByTag(im.historyTag!!.get(AppConfig.HISTORY_TAG))
        im.historyTag?.let { historyMap ->
            val savedTab = historyMap.get(AppConfig.HISTORY_TAG) ?: tabs.firstOrNull()?.titleRes.toString()
            val newSelectTab = tabs.firstOrNull { it.title == savedTab } ?: return@let
            updateTabStyles(
                tabIconViews,
                tabTextViews,
                topActivity,
                newSelectTab
            )
        }

        return view
    }

    companion object {
        fun create(): HistoryTabFragment {
            return HistoryTabFragment()
        }
    }

}
