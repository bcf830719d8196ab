package jp.co.weltalin.android.realestate.views

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView
import app.endpoints.DisplayMode
import app.endpoints.EstateCategory
import app.estate.ui.EstateItemViewHolder2
import app.estate.ui.EstateListAdapter5
import app.estate.ui.PropertyItem
import app.estate.ui.TreeItem
import app.estate.ui2.StationSelectDialog2
import app.estate.ui2.ViewAnimationHelper
import app.search3.ListingPagePresenter
import app.search3.NearbyCityPicker
import app.tabs.getLifecycleOwner
import app.util2.AnalyticsLogger
import app.util2.DeviceEnvironment
import app.util2.DialogUtil
import app.util2.StringUtils
import app.search4.PropertyCodes
import emergency.EmgPreferences
import emg4.EmgClient
import inquiry.CustomViewDialog
import jp.co.weltalin.android.appnativeemg.appnativeemg.EmgViews
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.Line
import org.json.JSONObject
import kotlin.random.Random

class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {
    private var lastKeyword = ""
    private var areaName = ""
    private var cityName = ""
    private var currentLine = Line()
    private var currentTitle = ""
    private var checkedEstateMap: MutableMap<String, PropertyItem> = HashMap()
    var dataSource: StationSelectDialog2? = null
        private set
    var conditionJson: JSONObject? = null
        private set
    var adapter: EstateListAdapter5? = null
        private set
    var dataHolder: CustomViewDialog? = null
        private set
    private var cachedItems: List<PropertyItem>? = null
    private var estateListLoader: ListingPagePresenter? = null
    private var dateVisible = false
    private var countText: TextView? = null
    private var bannerTextView: TextView? = null
    var rootView: View? = null
        private set
    private var countView: TextView? = null
    var pageOffset = 0
    private var dateFilterApplied = false
    private var cityList: MutableList<TreeItem> = ArrayList()
    private var animationEnabled = true

    private fun refreshAfterChange(clearFooter: Boolean, itemCount: Int) {
        val topActivity = topActivity ?: return
        // With clearFooter the menu is only invalidated and the title is not set. reloadList still
        // runs in both cases, unless topActivity is null.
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
        // The extra menu item is added only for rental listings that have at least one item.
        if (itemCount != 0 && intentManager?.articleKind?.code == EstateCategory.RENTAL.type) {
            dataHolder?.addMenuItem()
        }

        reloadList()
    }

    private fun initEmgViews() {
        val context = i0() ?: return
        val rootView = rootView
        val emgViews = rootView?.findViewById<EmgViews>(R.id.emgViews)
        // In debug mode a random dummy asset is fed to EmgClient before observing, so the observer
        // below receives that JSON.
        if (AppConfig.isDebugMode()) {
            val names = AppConfig.emgDummyFiles()
            if (!names.isEmpty()) {
                val name = names.random(Random)
                val input = resources.assets.open(name)
                val jsonResponse = input.bufferedReader().readText()
                EmgClient.instance.loadDummyJson(jsonResponse)
                DialogUtil.showToast(
                    context,
                    name,
                    0,
                )
            }
        }
        try {
            // Without a lifecycle owner nothing is observed.
            val lifecycleOwner = getLifecycleOwner(this) ?: return
            EmgClient.instance.data.observe(
                lifecycleOwner
            ) { emergencyData ->
                emgViews?.a(emergencyData)
                // In debug mode EmgPreferences is reset on every emission, so each emergency
                // notice shows again.
                if (AppConfig.isDebugMode()) {
                    EmgPreferences(context).reset()
                }
            }
        } catch (e: Exception) {
            if (AppConfig.isDebugMode()) {
                DialogUtil.showToast(
                    b0(),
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
        val leftColorNext = view.findViewById<View>(R.id.next_color_left)
        val rightColorNext = view.findViewById<View>(R.id.next_color_right)
        val leftColorNow = view.findViewById<View>(R.id.now_color_left)
        val rightColorNow = view.findViewById<View>(R.id.now_color_right)
        val leftColorPrevious = view.findViewById<View>(R.id.previous_color_left)
        val rightColorPrevious = view.findViewById<View>(R.id.previous_color_right)
        // These named lines, or a cityList of exactly two entries, get every segment coloured. The
        // final else branch does the same.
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

    private fun showCityPicker() {
        val topActivity = topActivity ?: return
        val rootView = rootView ?: return
        val intentManager = intentManager ?: return
        val picker = NearbyCityPicker(
            topActivity,
            DisplayMode.MODE1,
            NearbyCitiesCallback(topActivity, intentManager, this, rootView),
        )
        // The picker always gets a one-element list; with no city selected that element is an
        // empty string.
        val cityId = intentManager.cities?.firstOrNull()?.code ?: ""
        val cityIds = listOf(cityId)
        val category = EstateCategory.findByKindWord(intentManager.articleKind?.code)
        picker.show(category, cityIds)
    }

    private fun bindStationArea() {
        val topActivity = topActivity ?: return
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
        val lineColors = PropertyCodes.lineColors()
        val highlightLine = intentManager
            ?.lineStations?.getOrNull(0)?.line?.code
        // A line code that is missing from lineColors, or absent altogether, falls back to the
        // fixed grey.
        lineText.setTextColor(Color.parseColor(lineColors[highlightLine] ?: "#A8A39D"))
        stationParent.setOnClickListener { openStationPicker(topActivity, this, topActivity, it) }
    }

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
        // Counts the cities before the first expanded one. For example, [closed, closed, expanded]
        // gives 2; with no expanded city it equals cityList.size.
        val initialExpandCount = fragment.cityList
            .takeWhile { !isExpanded(it) }
            .size
        fragment.intentManager?.let { intentManager ->
            val stationDialog = StationSelectDialog2(
                topActivity,
                intentManager,
                fragment.cityList,
                initialExpandCount,
                fragment,
            )
            fragment.dataSource = stationDialog
            stationDialog.show()
        }
    }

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
                // "window" is the value of Context.WINDOW_SERVICE.
                val windowManager = context?.getSystemService("window") as? WindowManager
                    ?: return 540
                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                size.x
            }
            val isPortrait =
                topActivity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
            // Landscape, or a device where the WebView is available, gives half the width;
            // portrait otherwise gives the full width. For example, 1080 in landscape gives 540.
            // The early returns above skip this step, so they return 0 or 540 as is.
            return if (!isPortrait || DeviceEnvironment.instance.isWebViewAvailable()) screenWidth / 2 else screenWidth
        }

    private fun showFavoriteToast() {
        val topActivity = topActivity ?: return
        val messages = ArrayList<String>()
        messages.add("お気に入りに登録しました")
        if (messages.size > 0) {
            // Messages are joined with newlines into a single toast.
            val join = TextUtils.join("\n", messages)
            DialogUtil.showToast(topActivity, join, 1)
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
        var shiftedIndex = prIndex
        var index = 0
        for (item in mListItemsOp) {
            // Labels follow the position in mListItemsOp: the two top items get up1 and up2, the
            // next two get ft1 and ft2, and any further items get "_".
            val siteCodeText = when (index) {
                0 -> "up1"
                1 -> "up2"
                2 -> "ft1"
                3 -> "ft2"
                else -> "_"
            }
            item.setSiteCodeText(siteCodeText)
            // Items 0 and 1 go to positions 0 and 1 at the top; later items are appended, because
            // lastIndex + 1 equals the current size. An empty target list still works, since
            // adding at index 0 of an empty list is allowed.
            estateInfoListItem.add(
                if (index < 2) index else estateInfoListItem.lastIndex + 1,
                item,
            )
            // Only the two top items shift prIndex. For example, prIndex 5 with three items
            // returns 7, and prIndex 5 with one item returns 6.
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
        // On the first page (pageOffset 0) the footer is left as it is.
        if (pageOffset == 0) return

        if (checkedEstateMap.isEmpty()) {
            val animHelper = ViewAnimationHelper()
            val footerView = rootView!!.findViewById<View>(R.id.anim_footer_saved_outer)
            animHelper.setFadeAnimation(
                footerView,
                1500,
                1500,
                1f,
                0f,
                object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        listView!!.resetOverScroll()
                        footerView.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // INVISIBLE rather than GONE keeps the footer's space in the layout after
                        // the fade.
                        footerView.visibility = View.INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                },
            )
            animHelper.start()
        }
    }

    /**
     * Builds one list entry per room of each plain item; stops without change once more than 10 entries are built.
     */
    private fun buildFlatList() {
        // When no intentManager is set, the application context is used if it is an IntentManager;
        // if it is not, the method does nothing.
        val intentManager = intentManager ?: run {
            val appContext = i0()?.applicationContext
            appContext as? IntentManager
        } ?: return
        val articleKind = intentManager.articleKind?.code
        val adapter = adapter ?: return
        val mItems = adapter.items
        if (mItems.isEmpty()) return
        val mListItems = ArrayList<PropertyItem>()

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
                // An item with no rooms goes into the list as itself rather than being expanded.
                if (rooms.isEmpty()) {
                    mListItems.add(propertyItem)
                } else {
                    for (room in rooms) {
                        val topItem = PropertyItem()
                        topItem.setRoomId(room.roomId)
                        topItem.setRent(room.rent)
                        topItem.setRentText(room.rentText)
                        topItem.setRentRange(room.rentRange)
                        // For rental listings, the rent set just above is replaced: the rent range
                        // is used when the room has more than one price, otherwise the rent text.
                        // Other categories keep the plain rent and rent text.
                        if (EstateCategory.RENTAL.type == articleKind) {
                            if (room.priceList.size > 1) {
                                val rentRange = room.rentRange
                                topItem.setRent(rentRange)
                                topItem.setRentText(rentRange)
                            } else {
                                val rentText = room.rentText
                                topItem.setRent(rentText)
                                topItem.setRentText(rentText)
                            }
                        }
                        val hasPath = !room.imagePath.isNullOrEmpty()
                        // A room with no image of its own shows the image of its parent item.
                        if (!hasPath) {
                            topItem.setImagePath(propertyItem.imagePath)
                        } else {
                            topItem.setImagePath(room.imagePath)
                        }
                        topItem.setLayout(room.layout)
                        topItem.setArea(room.area)
                        topItem.setFloor(room.floor)
                        topItem.setManagementFee(room.managementFee)
                        topItem.setDeposit(room.deposit)
                        topItem.setKeyMoney(room.keyMoney)
                        topItem.setMoveInDate(room.moveInDate)
                        topItem.setRoomType(room.roomType)
                        topItem.setFloorPlanPath(room.floorPlanPath)
                        topItem.setDirection(room.direction)
                        topItem.setRoomUrl(room.roomUrl)
                        mListItems.add(topItem)
                    }
                }
                // This check runs after each plain item has been expanded, so once more than 10
                // entries exist the method returns without calling runOnAdapter and every entry
                // built so far is dropped. An item with many rooms can trigger this on its own.
                if (mListItems.size > 10) return
            }
        }

        if (mListItems.isEmpty()) return

        runOnAdapter(adapter, AddSectionItems(mListItems, this))
    }

    /** Shows the header texts and the date line of the given item. */
    private fun bindHeaderInfo(view: EstateItemViewHolder2) {
        val bannerType = view.bannerText
        val date = view.dateText
        val date2 = view.noteText
        // lastKeyword, areaName and cityName hold the last text written to each view, so a view is
        // written only when the value changes.
        if (bannerType != null && lastKeyword != bannerType) {
            bannerTextView?.text = bannerType
            lastKeyword = bannerType
        }
        if (date != null && areaName != date) {
            countText?.text = date
            areaName = date
        }
        var coutShow = false
        // countView shows only when dates are enabled and the item has a non-empty note; in every
        // other case it is hidden.
        if (dateVisible && !(date2.isNullOrEmpty())) {
            if (cityName != date2) {
                // The label depends on the category: rental, new apartment, or anything else.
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
        adapter?.items?.let {
            vi.o_2.E(it, ItemCheckPredicate.instance)
        }
        // The footer item is appended after the filter has run, so the filter never sees it.
        if (adapter?.isDetailed == true) {
            adapter?.items?.let {
                val last = PropertyItem()
                last.setFooterItem(true)
                it.add(last)
            }
        }
    }

}
