package jp.co.weltalin.android.realestate.views

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import config.AppConstants
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.search3.SavedSearchConditionSaver
import app.search3.StationCountApiService
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.widget.OverScrollListView
import app.estate.ui.TreeItem
import org.json.JSONObject
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper
import util.StringUtils

class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {
    private var rootView: View? = null
    private var listView: OverScrollListView? = null
    private var pageOffset: Int = 0
    private var bottomBar: LinearLayout? = null
    private var saveIcon: ImageView? = null
    private var saveText: TextView? = null
    private var emptyView: View? = null
    private var countLabel: TextView? = null
    private var conditionJson: JSONObject? = null
    private var isError = false

    private var isPaused = false
    private var isReady = false

    private var bannerEnabled = true
    private var animationEnabled = true

    private var selectedIds: List<Int> = ArrayList()

    private val saveClickListener: View.OnClickListener
    private val conditionClickListener: View.OnClickListener

    enum class AddMode {
        ADD_FIRST,
        ADD_AFTER_FIRST
    }

    @TargetApi(30)
    private fun requestStationSelect() {
        val c: TopActivity = getTopActivity() ?: return
        val b = getIntentManager() ?: return
        val stationApi = StationCountApiService(c, object : StationCountApiService.ResultListener {
            override fun onSuccess(api: String, groupList: List<TreeItem>, childList: List<List<TreeItem>>) {
                val view: View = listFragment.headerView ?: return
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
                // keeps whatever visibility it had.
                if (stationSelectDisabled) {
                    return
                }
                if (stationItems.isEmpty()) {
                    return
                }
                // Only the first line station's code is used below, so at least one must exist.
                if (b.lineStations!!.isEmpty()) {
                    return
                }
                val stationArea = view.findViewById<RelativeLayout>(R.id.select_station_area)
                stationArea.visibility = View.VISIBLE
                view.findViewById<View>(R.id.select_station_parent)?.visibility = View.VISIBLE

                val lineName = view.findViewById<View>(R.id.line_name) as TextView
                lineName.text = currentLine.name
                // A line code with no entry in lineColors falls back to the fixed grey.
                val colorCode = AppConstants.lineColors[currentLine.code] as String?
                val parseColor: Int = Color.parseColor(colorCode ?: "#A8A39D")
                lineName.setTextColor(parseColor)

                val previousStationName = view.findViewById<View>(R.id.previous_station) as TextView
                val nowStationName = view.findViewById<View>(R.id.now_station) as TextView
                val nextStationName = view.findViewById<View>(R.id.next_station) as TextView
                val windowWidth: Int
                // currentWindowMetrics exists only from API 30. Older versions read the size from
                // the default display instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    windowWidth = c.windowManager.currentWindowMetrics.bounds.width()
                } else {
                    val manager = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val size = Point()
                    manager.defaultDisplay.getSize(size)
                    windowWidth = size.x
                }

                // Each of the three station labels is capped at windowWidth / 3.5, so the three
                // together stay narrower than the window. For example, a 1080 px window gives 308
                // px each, 924 px in total.
                val selectStationLineMaxWidth: Int = (windowWidth / 3.5).toInt()
                previousStationName.maxWidth = selectStationLineMaxWidth
                nowStationName.maxWidth = selectStationLineMaxWidth
                nextStationName.maxWidth = selectStationLineMaxWidth
                val nextStationHolder = view.findViewById<View>(R.id.next_station_area) as RelativeLayout
                val previousStationHolder = view.findViewById<View>(R.id.previous_station_area) as RelativeLayout
                val stationCode: String? = b.lineStations?.getOrNull(0)?.station?.code

                // After the loop, index is the position of the first item whose summary equals
                // stationCode. When nothing matches, index ends at stationItems.size.
                var index = 0
                val stationIndex: Int = stationItems.size - 1
                for (item in stationItems) {
                    if (stationCode == item.summary) {
                        nowStationName.text = item.description
                        break
                    }
                    index++
                }

                // This only happens when no station matched. For example, with 5 items index ends
                // at 5, which is above stationIndex 4, so the area is hidden and the list's top
                // margin is adjusted instead.
                if (index > stationIndex) {
                    adjustListTopMargin(74)
                    stationArea.visibility = View.GONE
                    return
                }

                setupStationIndicator(view, index, 0, stationIndex, parseColor)
                // The list wraps around: the first station's previous is the last one and vice versa
                val previousStation: TreeItem
                // With a single station, index is both 0 and stationIndex, so the previous,
                // current and next labels all show that same item.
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

                // A subtitle equal to "0" gives that station the zero font colour. The current
                // station's flag is kept so that a later tap can restyle it when the selection
                // moves away.
                val isZeroPrev: Boolean = StringUtils.isEqual(previousStation.subtitle, "0")
                val isZeroNow: Boolean = StringUtils.isEqual(selectStation.subtitle, "0")
                val isZeroNext: Boolean = StringUtils.isEqual(nextStation.subtitle, "0")
                if (isZeroPrev) {
                    previousStationName.setTextColor(ContextCompat.getColor(c, R.color.custom_item_1_font_zero_color))
                    updateStationStyle(previousStationName, false, isZeroPrev)
                }

                // These handlers capture index and the three labels as they were when this
                // response arrived. Each tap selects relative to that index, not to the last tap.
                previousStationHolder.setOnClickListener {
                    if (isZeroNow) {
                        nowStationName.setTextColor(ContextCompat.getColor(c, R.color.list_tab_border_color))
                    }
                    previousStationName.setTextColor(ContextCompat.getColor(c, R.color.black))
                    updateStationStyle(nowStationName, false, true)
                    updateStationStyle(previousStationName, true, false)
                    selectStation(if (index == 0) stationItems[stationIndex] else stationItems[index - 1])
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
                    selectStation(if (index == stationIndex) stationItems[0] else stationItems[index + 1])
                }

                val lineNameArea: View = view.findViewById(R.id.line_name_area)
                // A tap on the right third selects the previous station, on the left third the next one
                lineNameArea.setOnTouchListener { v: View, event: MotionEvent ->
                    if (event.rawX > displayWidth / 3 * 2) {
                        if (isZeroNow) {
                            nowStationName.setTextColor(ContextCompat.getColor(c, R.color.list_tab_border_color))
                        }
                        previousStationName.setTextColor(ContextCompat.getColor(c, R.color.black))
                        updateStationStyle(nowStationName, false, true)
                        updateStationStyle(previousStationName, true, false)
                        selectStation(if (index == 0) stationItems[stationIndex] else stationItems[index - 1])
                    } else if (event.rawX < displayWidth / 3) {
                        if (isZeroNow) {
                            nowStationName.setTextColor(ContextCompat.getColor(c, R.color.list_tab_border_color))
                        }
                        nextStationName.setTextColor(ContextCompat.getColor(c, R.color.black))
                        updateStationStyle(nowStationName, false, true)
                        updateStationStyle(nextStationName, true, false)
                        selectStation(if (index == stationIndex) stationItems[0] else stationItems[index + 1])
                    }
                    v.performClick()
                    // Returning false leaves the touch unconsumed, so later handlers still receive
                    // the event.
                    false
                }
            }

            override fun onError(message: String?) {
                AnalyticsLogger.logDebug("### \u7269\u4ef6\u4e00\u89a7 \u99c5\u56de\u904aAPI\u5931\u6557 ", message)
            }
        })
        // With no line station, an empty line code is sent.
        val code: String = b.lineStations?.getOrNull(0)?.line?.code ?: ""
        stationApi.setLineCode(code)
        stationApi.setPrefecture(b.prefecture)
        stationApi.setSearchConditions(null, null, null, b.lineStations, "")
        stationApi.execute()
    }

    private fun refreshListLayout() {
        listView?.run {
            requestLayout()
        }
        sendFavoriteRequest()
    }

    /**
     * Everything below applies only to an empty result. A positive count leaves the views
     * untouched.
     */
    private fun updateEmptyView(count: Int) {
        val activity: TopActivity = getTopActivity() ?: return
        if (count > 0) {
            return
        }
        val view: View = rootView ?: return
        sendFavoriteRequest()
        view.findViewById<RelativeLayout>(R.id.group_contents).visibility = View.GONE
        view.findViewById<View>(R.id.section_area).visibility = View.GONE
        // Header height is 0 without the banner. It is 97 when paused, when there are several line
        // stations and the fragment is ready, or for an area search with exactly one city.
        // Otherwise it is 50.
        if (!bannerEnabled) {
            applyHeaderHeight(0)
        } else if (!isPaused) {
            // This assumes an intent manager with line stations is present whenever the banner is
            // shown and the fragment is not paused.
            val size: Int = getIntentManager()!!.lineStations!!.size
            if (size <= 1 || !isReady) {
                if (StringUtils.isEqual(getIntentManager()?.searchKind?.code, SearchKindType.SEARCH_AREA.code)) {
                    val cities = getIntentManager()?.cities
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
        SearchViewHelper.setupFooter(
            activity, view2, getScreenName(),
            delayMillis = 500L, isAnimated = true, isVisible = true
        )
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
        // The save button's state follows whether a saved search condition already exists.
        updateSaveButton(SavedSearchConditionSaver(activity).isSavedConditionExists())
        // The migration count is fetched only for the rental category.
        if (getIntentManager()?.articleKind?.code == EstateCategory.RENTAL.type) {
            fetchMigrationCount(true)
        }
    }

    private fun updateSaveButton(savedSearchConditionExists: Boolean) {
        val activity: TopActivity = getTopActivity() ?: return
        // The old image is recycled before a new resource is set on the icon.
        SearchViewHelper.recycleView(saveIcon)

        // On the first page with a saved condition, the empty-state save button is hidden
        // entirely. On other pages the bar stays visible but is clickable only while nothing is
        // saved.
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

    companion object Statics {
        private val TAG = EstateListFragment::class.java.simpleName

        @JvmStatic
        private fun onModeToggleClicked(
            fragment: EstateListFragment,
            topActivity: TopActivity,
            miniDrawable: BitmapDrawable,
            normalDrawable: BitmapDrawable,
            view: View
        ) {
            val listView: OverScrollListView = fragment.listView ?: return
            // With an empty list there is nothing to redraw, so the toggle does nothing.
            if (listView.count == 0) {
                return
            }

            // The mode is logged before the flag is flipped, so the log records the mode being
            // left.
            val mode: String = if (fragment.isError) "2" else "1"
            val searchKindCode: String? = fragment.getIntentManager()?.searchKind?.code
            AnalyticsLogger.sendScreenLog(
                topActivity,
                PageScreen.findBySearchKind(searchKindCode),
                "filtop",
                "mini",
                mode,
                fragment.getPageId()
            )
            // xor true flips the flag.
            fragment.isError = fragment.isError xor true
            val iconView: ImageView? = view.findViewById(R.id.icon_view)
            iconView?.setImageDrawable(if (!fragment.isError) normalDrawable else miniDrawable)

            // The first visible position is read before the adapter is reset and restored right
            // after, so the user stays at the same row in the new mode.
            val position: Int = fragment.getFirstVisibleIndex(listView)
            fragment.resetAdapter(false)
            listView.setSelectionFromTop(position, 0)
            fragment.reloadList()
            listView.resetHeaderMargin()
            // The options menu is rebuilt so that it reflects the new mode.
            topActivity.invalidateOptionsMenu()
        }
    }
}
