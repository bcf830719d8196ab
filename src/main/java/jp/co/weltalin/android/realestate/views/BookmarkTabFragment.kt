/*
 * Hosts the bookmark area's child tabs in a FragmentTabHost built from the FavoriteTab values,
 * restores the last selected tab and restyles tabs when the selection changes. onCreateView
 * creates one indicator view per tab, tagging it with the tab's tag so updateTabStyles can find it
 * again with findViewWithTag. Each tab change is logged to analytics and the new tag is stored on
 * the activity under the bookmark key, and that stored tag is what both screenTypeFromIntent and
 * the next onCreateView read back. The ignoreTabChanges flag is set in onCreateView and cleared in
 * onResume, so selections made while the view is still being built are neither logged nor stored.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TabHost
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTabHost

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

import app.search4.AppConfig
import app.endpoints.FavoriteTab
import app.endpoints.PageScreen
import logging.FirstLinkKeys
import logging.FourthLinkKeys
import logging.LogSection
import logging.SecondLinkKeys
import logging.ThirdLinkKeys
import app.search3.CompareListManager
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper

/**
 * Starts as true so no tab callback is acted on before the first onResume.
 */
class BookmarkTabFragment : TopChildFragment() {
    private var ignoreTabChanges = true

    init {
        // The page set here is cleared to null again in onCreateView and onResume.
        page = PageScreen.BOOKMARK_LIST
    }

    private fun highlightTab(tabView: View?, drawableId: Int) {
        // Both styling helpers return silently when the fragment has no activity or the tab view
        // was not found.
        val activity: TopActivity = topActivity ?: return
        val tab = tabView ?: return

        val textGroup = tab.findViewById<RelativeLayout>(R.id.tab_group_text)
        textGroup?.background = ContextCompat.getDrawable(activity, drawableId)

        val iconBottom = tab.findViewById<ImageView>(R.id.icon_bottom)
        // The unselected state uses INVISIBLE rather than GONE, so the bottom icon keeps its space
        // and tab heights stay equal.
        iconBottom?.visibility = View.VISIBLE
    }

    private fun unhighlightTab(tabView: View?, drawableId: Int) {
        val activity: TopActivity = topActivity ?: return
        val tab = tabView ?: return

        val textGroup = tab.findViewById<RelativeLayout>(R.id.tab_group_text)
        textGroup?.background = ContextCompat.getDrawable(activity, drawableId)

        val iconBottom = tab.findViewById<ImageView>(R.id.icon_bottom)
        iconBottom?.visibility = View.INVISIBLE
    }

    /**
     * Maps the tab tag stored under the bookmark key to a screen type; no history, no stored value
     * or an unknown tag all give NONE.
     */
    private val screenTypeFromIntent: PageScreen
        private get() {
            var action: String? = null
            if (intentManager?.historyTag != null) {
                action = intentManager?.historyTag!!
                    .get(AppConfig.BOOKMARK_TAG)
            }
            return when {
                action == AppConfig.bookmarkListTag -> {
                    PageScreen.BOOKMARK_LIST
                }
                action == AppConfig.bookmarkMapTag -> {
                    PageScreen.BOOKMARK_MAP
                }
                action == AppConfig.bookmarkCompareTag -> {
                    PageScreen.BOOKMARK_COMPARE_LIST
                }
                action == AppConfig.REQUEST_HISTORY_TAG -> {
                    PageScreen.REQUEST_HISTORY
                }
                else -> {
                    PageScreen.NONE
                }
            }
        }

    private fun onTabChanged(
        view: View,
        tabHost: FragmentTabHost,
        topActivity: TopActivity,
        tabTag: String?,
    ) {
        // Skips callbacks raised while the tab host is being set up in onCreateView.
        if (ignoreTabChanges) {
            return
        }
        val layout = view.findViewById<LinearLayout>(R.id.tab_layout)
        // Brings the tab bar back to its resting position in case it had been shifted vertically.
        layout?.translationY = 0f
        updateTabStyles(tabTag, FavoriteTab.values(), tabHost)
        if (tabTag == AppConfig.bookmarkListTag) {
            // Logging happens before putTabTag, so the screen type is the previously stored tab;
            // e.g. switching from the list tab to the map tab logs BOOKMARK_LIST with the second
            // link keys, then stores the map tag.
            AnalyticsLogger.sendScreenLog(
                topActivity,
                this.screenTypeFromIntent,
                LogSection.sec.key,
                FirstLinkKeys.link.key,
                FirstLinkKeys.pos.key,
                null
            )
            topActivity.putTabTag(
                AppConfig.BOOKMARK_TAG,
                AppConfig.bookmarkListTag
            )
        } else if (tabTag == AppConfig.bookmarkMapTag) {
            AnalyticsLogger.sendScreenLog(
                topActivity,
                this.screenTypeFromIntent,
                LogSection.sec.key,
                SecondLinkKeys.link.key,
                SecondLinkKeys.pos.key,
                null
            )
            topActivity.putTabTag(
                AppConfig.BOOKMARK_TAG,
                AppConfig.bookmarkMapTag
            )
        } else if (tabTag == AppConfig.bookmarkCompareTag) {
            // The compare tab is logged through CompareListManager rather than a screen log, and
            // the screen type is not passed.
            CompareListManager.logCompareListTap(
                topActivity,
                LogSection.sec.key,
                ThirdLinkKeys.link.key,
                ThirdLinkKeys.pos.key
            )
            topActivity.putTabTag(
                AppConfig.BOOKMARK_TAG,
                AppConfig.bookmarkCompareTag
            )
        } else {
            // Any tag other than the three bookmark tags is logged with the fourth link keys and
            // stored as the request history tag.
            AnalyticsLogger.sendScreenLog(
                topActivity,
                this.screenTypeFromIntent,
                LogSection.sec.key,
                FourthLinkKeys.link.key,
                FourthLinkKeys.pos.key
            )
            topActivity.putTabTag(
                AppConfig.BOOKMARK_TAG,
                AppConfig.REQUEST_HISTORY_TAG
            )
        }
    }

    /**
     * Exactly one tab ends up highlighted when focusTagValue matches a tab's tag; a null or
     * unknown value leaves every tab unhighlighted.
     */
    private fun updateTabStyles(focusTagValue: String?, tabs: Array<FavoriteTab>, tabHost: FragmentTabHost) {
        for (tab in tabs) {
            val tagValue = tab.tag
            val tabHasFocus = tagValue == focusTagValue
            if (tabHasFocus) {
                highlightTab(
                    tabHost.findViewWithTag(tagValue),
                    tab.selectedDrawableId
                )
            } else if (!tabHasFocus) {
                unhighlightTab(
                    tabHost.findViewWithTag(tagValue),
                    tab.unSelectedDrawableId
                )
            }
        }
    }

    override fun onResume() {
        // Cleared before super.onResume so tab changes from this point on are logged and stored.
        ignoreTabChanges = false
        page = null
        super.onResume()
        if (topActivity != null) {
            // Restores the drawer toggle and hamburger click and accessibility on the activity
            // each time the fragment resumes.
            val drawer = topActivity!!.navigationDrawer
            if (drawer != null) {
                drawer.restoreDrawerToggle()
            }
            topActivity!!.setupHamburgerClick()
            topActivity!!.setHamburgerAccessibility(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached activity no view is created and null is returned.
        val activity: TopActivity = topActivity ?: return null
        // Set again here because the view can be rebuilt after an earlier onResume had cleared it.
        ignoreTabChanges = true
        page = null
        super.onCreateView(inflater, container, savedInstanceState)

        val topView = inflater.inflate(R.layout.bookmark_tab_top, container, false)
        // page was just set to null, so null is what setupBottomTabs receives.
        SearchViewHelper.setupBottomTabs(activity, topView, page, R.id.bottom_tab_favorite, 500L)
        val tabHost = topView.findViewById<FragmentTabHost?>(android.R.id.tabhost) as FragmentTabHost

        // Child fragments go into the R.id.content container through the child fragment manager;
        // the tab host creates tab.clazz when its tab is selected.
        tabHost.setup(activity, childFragmentManager, R.id.content)
        for (tab in FavoriteTab.values()) {
            val spec: TabHost.TabSpec = tabHost.newTabSpec(tab.tag)
            val item = inflater.inflate(tab.layoutId, tabHost.getTabWidget(), false) as LinearLayout
            val tabName = item.findViewById<TextView?>(R.id.tab_name)
            if (tabName != null) {
                tabName.text = tab.title
            }
            // This tag is what updateTabStyles later passes to findViewWithTag to locate the
            // indicator.
            item.tag = tab.tag
            spec.setIndicator(item)
            tabHost.addTab(spec, tab.clazz, null)
        }

        // The listener is attached after all tabs are added, so adding tabs does not call
        // onTabChanged.
        tabHost.setOnTabChangedListener { tabTag -> onTabChanged(topView, tabHost, activity, tabTag) }

        // set initial tab
        var initTagValue : String? = null
        // The initial tab is the one last stored by onTabChanged under the bookmark key, if any.
        if (intentManager?.historyTag != null) {
            initTagValue = intentManager?.historyTag?.get(AppConfig.BOOKMARK_TAG)
        }
        tabHost.setCurrentTabByTag(initTagValue)
        // Styles are applied here directly because onTabChanged ignores this selection while
        // ignoreTabChanges is true.
        if (initTagValue != null) {
            updateTabStyles(initTagValue, FavoriteTab.values(), tabHost)
        }

        return topView
    }

    companion object {
        /**
         * Returns a new instance with no arguments; the initial tab comes from the stored history,
         * not from a bundle.
         */
        fun create(): BookmarkTabFragment {
            return BookmarkTabFragment()
        }
    }
}
