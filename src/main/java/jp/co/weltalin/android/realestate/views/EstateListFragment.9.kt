package jp.co.weltalin.android.realestate.views

import android.annotation.TargetApi
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import app.estate.ui.EstateItemViewHolder2
import app.estate.ui.EstateListAdapter5
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.views.widget.OverScrollListView
import org.json.JSONObject
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.SearchConditionCodec
import utils.StringUtils

// This file shows part of the class EstateListFragment: city selection, configuration change
// handling and the list scroll callbacks. Members it uses that are declared in other parts:
// private fun bindHeaderInfo(holder: EstateItemViewHolder2)
// private fun loadMoreIfNeeded(view: AbsListView)
// fun setIntentBk(intentBk: JSONObject)
// companion object
class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {
    private var intentBk: JSONObject? = null
    private var loading = false
    private var listView: OverScrollListView? = null
    private var countView: TextView? = null
    private var adapter: EstateListAdapter5? = null
    private var isError = false
    private var firstIndex = 0
    private var animationEnabled = true
    private var lastChildTop = 0
    private var lastChildHeight = 0
    private var rootView: View? = null
    private var stickyHeaderHeight = 0
    private var hideCountViewEnabled = false
    private var crossBuySearch = false
    private var hasHeader = false
    
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        val activity = topActivity ?: return
        if (AccessibilityHelper.isEnabled(activity)) {
            // Only with accessibility on: the adapter is marked loading while the list moves and
            // cleared at idle.
            adapter?.setLoading(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        }
    }
    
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
        // The superclass is called even when the station views are not available.
        super.onConfigurationChanged(newConfig)
    }
    
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Scroll updates are skipped while the fragment's view is hidden; the view must already be
        // created, or this line throws.
        if (!rootView!!.isShown) {
            return
        }
        val adapter = adapter ?: return
        if (visibleItemCount > 0 && totalItemCount > 0) {
            // Loading starts within five rows of the end: with 40 items, 30 as the first visible
            // row and 6 visible, 40 <= 41 triggers it.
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
                    // When scrolling back up, the height of the row that just came into view
                    // stands in for the rows passed over.
                    if (previousFirstIndex > firstVisibleItem) {
                        lastChildHeight = -top + bottom
                    }
                    // Distance scrolled since the previous callback
                    val scrolled = (previousFirstIndex - firstVisibleItem) * (lastChildHeight + list.dividerHeight) + top - lastChildTop
                    listView!!.moveMargin(-scrolled)
                    firstIndex = firstVisibleItem
                    lastChildTop = top
                    lastChildHeight = -top + bottom
                    val secondChild = view.getChildAt(1)
                    if (secondChild != null) {
                        if (secondChild.tag is EstateItemViewHolder2) {
                            // Once the second row's top reaches the bottom of the sticky header,
                            // adjusted by the current margin, it supplies the header info instead
                            // of the first row.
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
                    // Because && binds tighter than ||, hideCountViewEnabled gates only isOpen; a
                    // favorite or reserved first item hides the count in any case. Each item is
                    // assumed to be a PropertyItem.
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
    
    fun selectCity(city: Cities) {
        if (hasHeader) return
        val activity = topActivity ?: return
        // The current search is saved before the resets below clear it.
        setIntentBk(SearchConditionCodec.buildCurrentSearchJson(activity))
        if (intentManager != null) {
            intentManager!!.initPrefecture()
        }
        if (intentManager != null) {
            intentManager!!.initCities()
        }
        if (intentManager != null) {
            intentManager!!.initAreaList()
        }
        if (intentManager != null) {
            val prive = Prefecture()
            // The first two digits of the city code are the prefecture code; a null code leaves it
            // null and passes an empty string for the name.
            prive.code = city.code?.substring(0, 2)
            prive.name = StringUtils.getPrefectureName(city.code?.substring(0, 2) ?: "")
            intentManager!!.setPrefecture(prive)
        }
        if (intentManager != null) {
            intentManager!!.cities?.add(city)
        }
        AnalyticsLogger.sendScreenLog(activity, page, "listarea", "area", "0", null)
        val createSearchList = createSearchList(true, false, false, isCrossBuySearch = crossBuySearch)
        // The new list carries over this list's error state and cross-buy mode.
        createSearchList.isError = isError
        FragmentNavigator.replaceFragment(activity, createSearchList, null, true)
    }
}
