/*
 * Shows a map of station pins that the user taps to toggle on or off, then hands the enabled
 * stations back to the calling fragment or on to condition and listing screens. Each pin's state
 * lives in mItemsById and its annotation in mMarkersById, both keyed by the concatenation of the
 * pin's name and address strings. refreshStationPins queries nearby locations for the current
 * camera and adds pins through handleStationTap. For rental pages, handleStationTap first fetches
 * a per-station figure and only then calls addStationPin. The room-layout dialog rewrites the
 * filter, stored as the space-joined code string mRoomText. When that string changes, all
 * annotations are dropped and rebuilt, and the stored enabled states carry over.
 */
package jp.co.weltalin.android.realestate.views

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import app.camera.CameraConfig
import app.camera.MarkerHelper
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.ZoomLevel
import app.estate.ui.ListingValue
import app.estate.ui.LocationEntry
import app.estate.ui.EstateReportDraft
import app.extensions.ResourceUtils
import app.listing.StationCodeCallback
import app.listing.PinLoadCallback
import app.listing.StationListListener
import app.listing2.Venue
import app.mapbox.util.createAnnotationManager
import app.mapbox.util.getCameraPosition
import app.mapbox.util.getData
import app.mapbox.util.getLatitude
import app.mapbox.util.setCameraPosition
import app.mapbox.util.setMaxZoom
import app.mapbox.util.setMinZoom
import app.search3.BaseApiServices
import app.search3.LipSearcherApiService
import app.search3.StationSelectSuggestApiService
import app.search3.StatsSearchRentalApiService
import app.util2.AnalyticsLogger
import app.util2.DeepLinkHandler
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import app.search4.AppConfig
import inquiry.EstateDetailViews
import inquiry.SearchBoxController

import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation

import java.util.Collections

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Station
import jp.co.weltalin.android.realestate.views.widget.IconTextView

class StationPinMapFragment : AbstractMapFragment() {
    /**
     * Venue state per pin, keyed by name followed by address. Entries outlive their annotations,
     * so a pin's enabled flag survives clearStationPins and is reused when the pin is re-added.
     */
    private val mItemsById: MutableMap<String, Venue>
    /**
     * Only keys that currently have an annotation on the map. A key found in mItemsById but
     * missing here is re-added at the end of each station load.
     */
    private val mMarkersById: MutableMap<String,PointAnnotation>
    private var mDialogRoom: AlertDialog? = null
    private var mAreaCodes: List<String>? = null
    private var mOtherCriteria: OtherCriteria? = null
    private var mCitys: List<Cities>? = null
    private var mLineStations: List<LineStations>? = null
    private var mKeyword: String = ""

    // 部屋数フラグ
    private val mRoomFlags: MutableList<String> = mutableListOf()

    // 部屋数タイトルリスト
    private val mRoomLabels: MutableList<String> = mutableListOf()

    /**
     * Cached layout options, loaded from SearchConditionUtil the first time updateRoomSelector
     * finds this null or empty.
     */
    private var mRoomList: List<ListingValue>? = null
    /**
     * Space-joined checked layout codes, for example "2 5", sent with every rental stats request.
     * The OK button compares against it to decide whether pins must be rebuilt.
     */
    private var mRoomText = ""
    /**
     * Added to the highest sort key among the annotations so a clicked pin is drawn above all
     * others.
     */
    private val mPinSort = 1.0
    private var mLimitStDialog: AlertDialog? = null
    private var mParent: View? = null
    /**
     * Location of the last clicked pin; refreshMapPins prefers it over centerPoint.
     */
    private var mSelectPoint: Point? = null
    /**
     * Read in onCreateView and whenever criteria are chosen, so setSquiggle must be called before
     * the view is created to affect the buttons. When true, mOtherCriteria is used instead of
     * intentManager's criteria.
     */
    private var isSquiggly = false
    /**
     * True until the one-time scale bar and UI setup has run after the first station response; any
     * of the three setup sites can clear it.
     */
    private var isMapMoved = true
    /**
     * One listener shared by the four bottom buttons; onButtonClick branches on the view id.
     */
    private val clickListener = View.OnClickListener { v -> onButtonClick(v) }

    companion object {
        fun newFragment(): StationPinMapFragment {
            return StationPinMapFragment()
        }
    }

    init {
        // Wrapped maps because API callbacks add entries while UI code reads and clears them.
        mItemsById = Collections.synchronizedMap(HashMap())
        mMarkersById = Collections.synchronizedMap(HashMap())
    }

    /**
     * Order matters here: the annotation manager and click listener must exist before pins are
     * added. Seeded pins are added before the nearby search, so refreshStationPins' duplicate
     * checks see them.
     */
    override fun refreshEstateList() {
        val mapView = mapView ?: return
        val mapbox = mapboxMap ?: return
        val detailListView = listPanel
        detailListView?.updateNowLocationButton( false)
        // All four overlap and ignore flags are set so that crowded pins are still all drawn, not
        // dropped by collision placement.
        val mapAnnotationManager = createAnnotationManager(mapView)
        mapAnnotationManager.iconAllowOverlap = true
        mapAnnotationManager.textAllowOverlap = true
        mapAnnotationManager.textIgnorePlacement = true
        mapAnnotationManager.iconIgnorePlacement = true
        septenaryPinManager = mapAnnotationManager
        septenaryPinManager?.addClickListener(OnPointAnnotationClickListener { p -> onPinClicked(mapbox, p) })
        // Stations come either from the "linestations" argument JSON or from intentManager's list,
        // round-tripped through the same string form. Either way each one becomes an enabled pin.
        val list: List<LineStations> = if (arguments != null) {
            ConditionJsonParser.parseLineStationsString(arguments?.getString("linestations") ?: "")
        } else {
            ConditionJsonParser.parseLineStationsString(ConditionJsonParser.lineStationsToString(intentManager?.lineStations))
        }
        if (list.isNotEmpty()) {
            for (lineStation in list) {
                val station = lineStation.station
                if (station != null) {
                    // The station code is passed in the address slot, so the stations getter later
                    // reads it back out as st.code.
                    handleStationTap(station.point, station.name ?: "", station.code ?: "", true)
                }
            }
        }
        mParent?.findViewById<View>(R.id.buttonSearch)?.setOnClickListener { v -> onSearchClicked(v) }
        refreshStationPins()
    }

    override fun onPause() {
        super.onPause()
        topActivity?.setKeyListener(null)
        topActivity?.resetMenuItems()
        topActivity?.navigationDrawer?.setDrawerListener(null)
        estateListener?.removeFocusListener()
    }

    override fun refreshMapPins() {
        val activity = topActivity ?: return
        val mApiManager = intentManager ?: return
        val mapbox = mapboxMap ?: return
        // Zoom is clamped between two fixed ZoomLevel magnifications before the camera is set.
        mapbox.setMaxZoom(ZoomLevel.ZOOM_36.magnification)
        mapbox.setMinZoom(ZoomLevel.ZOOM_27.magnification)
        val mapPosition: Point
        // Camera target priority: the last clicked pin, then the resolved prefecture when there is
        // no centerPoint (code "13" if none resolves), then centerPoint.
        when {
            mSelectPoint != null -> mapPosition = mSelectPoint as Point
            centerPoint == null -> {
                // 都道府県の場所にcameraをセット
                val prefecture = DeepLinkHandler.resolvePrefecture(activity, mApiManager.realEstateManager)
                mapPosition = MarkerHelper.getPrefectureLocation(prefecture?.code ?: "13")
            }
            else -> mapPosition = centerPoint as Point
        }
        val config = CameraConfig.Builder()
                .withTarget(mapPosition)
                .withZoom(cameraZoom)
                .build()
        mapbox.setCameraPosition(config)
        DebugFragment.attachMapView(mapView)
        // Runs after the camera is set; it also fills mRoomText, which rental pin requests read.
        updateRoomSelector()
    }


    override fun onResume() {
        // pageId is set before super.onResume so anything the base class does on resume sees the
        // current article kind.
        pageId = intentManager?.articleKind?.code
        super.onResume()
        refreshActivityMenu()
        val activity = topActivity
        if (activity != null) {
            // The menu is refreshed again after the controller exists so its editTextParentView
            // can be installed as the menu item.
            estateListener = SearchBoxController(activity, this, isFromStation = true)
            refreshActivityMenu()
        }
    }

    /**
     * Only stores the values; they take effect on the next rental stats request made by
     * handleStationTap, and no reload is triggered here.
     */
    fun setSearchParams(areaCodes: List<String>?, otherCriteria: OtherCriteria?, citys: List<Cities>?, lineStations: List<LineStations>?, keyword: String) {
        this.mAreaCodes = areaCodes
        this.mOtherCriteria = otherCriteria
        this.mCitys = citys
        this.mLineStations = lineStations
        this.mKeyword = keyword
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Page state is set before super.onCreateView builds the layout.
        intentManager?.isSearchActive = true
        page = PageScreen.SELECT_MAP
        pageId = intentManager?.articleKind?.code
        mapMode = 3
        mParent = super.onCreateView(inflater, container, savedInstanceState)

        val parent = mParent
        if (parent != null) {
            // ボタンタッチイベント
            parent.findViewById<LinearLayout>(R.id.button_estate_list).setOnClickListener(clickListener)
            parent.findViewById<LinearLayout>(R.id.button_conditions_select).setOnClickListener(clickListener)
            parent.findViewById<LinearLayout>(R.id.buttonCancel).setOnClickListener(clickListener)
            parent.findViewById<LinearLayout>(R.id.buttonOk).setOnClickListener(clickListener)
            // Swaps the select button for the condition button; this only happens if
            // setSquiggle(true) ran before this point.
            if (isSquiggly) {
                val conditionButton = parent.findViewById<View>(R.id.button_condition)
                val selectButton = parent.findViewById<View>(R.id.button_select)
                conditionButton.visibility = View.VISIBLE
                selectButton.visibility = View.GONE
            }
        }
        return mParent
    }

    override fun onDestroyView() {
        // Open dialogs are dismissed before the view goes away, since a dialog still showing when
        // its window is destroyed leaks that window.
        if (mDialogRoom != null && mDialogRoom!!.isShowing) {
            mDialogRoom!!.dismiss()
        }
        if (mLimitStDialog != null && mLimitStDialog!!.isShowing) {
            mLimitStDialog!!.dismiss()
        }
        super.onDestroyView()
        // Both maps are emptied so a recreated view starts with no remembered pins or enabled
        // states.
        mItemsById.clear()
        mMarkersById.clear()
    }

    /**
     * The Venue is stored even when MarkerHelper returns no marker. Its key is then absent from
     * mMarkersById, so the next station load calls handleStationTap for it again. If createPinView
     * returns null (no activity), nothing is stored.
     */
    private fun addStationPin(point: Point, name: String, address: String, enable: Boolean, phone: String) {
        val mapbox = mapboxMap ?: return
        // Key is name then address, for example "A" and "123" give "A123"; callers build the same
        // key to detect duplicates.
        val key = "%s%s".format(name, address)
        val view = createPinView(name, enable, phone) ?: return
        val marker = MarkerHelper.addViewMarker(mapbox, septenaryPinManager, key, view, point)
        if (marker != null) mMarkersById[key] = marker
        val item = Venue()
        item.enabled = enable
        item.location = point
        item.name = name
        item.address = address
        item.phone = phone
        mItemsById[key] = item // Store for refresh later
    }

    /**
     * 駅ピンを追加する
     */
    private fun handleStationTap(point: Point?, stName: String, address: String, enable: Boolean) {
        val activity = topActivity ?: return
        if (point == null) return

        if (pageId == EstateCategory.RENTAL.type) {
            // One request per station, carrying the station's address value and the current
            // mRoomText. The stored search parameters are attached before it starts.
            val service = StatsSearchRentalApiService(activity, object : StationCodeCallback {
                override fun onResult(result: String) {
                    // For rental, the pin appears only when the response arrives. An empty result
                    // shows "-".
                    addStationPin(point, stName, address, enable, result.ifEmpty { null }?.let { StringUtils.formatStationName(it) } ?: "-")
                }
            }, address, mRoomText)
            service.setCriteria(mAreaCodes, mOtherCriteria, mCitys, mLineStations, mKeyword)
            service.startRequest()
        } else {
            addStationPin(point, stName, address, enable, "")
        }
    }

    /**
     * Cancel returns before the station-limit check, so it works even when too many stations are
     * enabled. Every other button is blocked while the limit is exceeded.
     */
    private fun onButtonClick(view: View) {
        val activity = topActivity ?: return
        val id = view.id
        if (id == R.id.buttonCancel) {
            // The pending navigation runs only when tryLock returns false.
            if (!FragmentNavigator.tryLock()) {
                FragmentNavigator.executePending(activity)
            }
            return
        }
        val lineStations = stations
        if (exceedsStationLimit(lineStations)) {
            return
        }
        // Before leaving for the conditions or list screen, intentManager's cities and line
        // stations are reset and replaced by the currently enabled stations.
        if (id == R.id.button_conditions_select || id == R.id.button_estate_list) {
            intentManager?.initCities()
            intentManager?.initLineStations()
            intentManager?.lineStations = stations
        }
        if (id == R.id.buttonOk) {
            if (!FragmentNavigator.tryLock()) {
                // The enabled stations go back to the target fragment as a string under
                // "retlinestations", in the same format refreshEstateList parses.
                val str = ConditionJsonParser.lineStationsToString(lineStations)
                val target = this.targetFragment
                if (target != null) {
                    val data = Intent()
                    data.putExtra("retlinestations", str)
                    target.onActivityResult(this.targetRequestCode, Activity.RESULT_OK, data)
                }
                FragmentNavigator.executePending(activity)
            }
        } else if (id == R.id.button_conditions_select) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SELECT_MAP, "f_navi", "kodawari", "0", null)
            val fragment = ConditionsFragment.newFragment()
            val tr = activity.supportFragmentManager.beginTransaction()
            tr.replace(R.id.container, fragment)
            tr.addToBackStack(null)
            activity.getPendingFragmentManager().commitTransaction(tr)
        } else if (id == R.id.button_estate_list) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SELECT_MAP, "f_navi", "dete", "0", pageId)
            val fragment = EstateListFragment.createSearchList()
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, fragment)
            transaction.addToBackStack(null)
            activity.getPendingFragmentManager().commitTransaction(transaction)
        }
    }

    /**
     * Returns true (block) when there is no activity or when more stations than
     * AppConfig.getMaxStationCount() have a non-empty code. With a limit of 20 and 21 coded
     * stations, the dialog shows a count of 21 and the caller stops.
     */
    private fun exceedsStationLimit(lineStations: ArrayList<LineStations>): Boolean {
        val activity = topActivity ?: return true
        val count = run {
            var c = 0
            for (line in lineStations) {
                // Entries whose code is null or empty are not counted toward the limit.
                if (line.station?.code?.isNotEmpty() == true) {
                    c++
                }
            }
            c
        }
        if (count > AppConfig.getMaxStationCount()) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("")
            builder.setMessage("選択できる駅数は最大20件です\n現在の選択数\n　駅数：" + count + "件")
            builder.setPositiveButton("閉じる") { _, _ -> }
            mLimitStDialog = builder.show()
            return true
        }
        return false
    }

    /**
     * Builds a new list on each read from the enabled entries of mItemsById. The name becomes the
     * station name, the address value becomes the code and the location becomes the point,
     * reversing how refreshEstateList seeded them.
     */
    private val stations: ArrayList<LineStations>
        get() {
            val lineStations = ArrayList<LineStations>()
            for (venue in mItemsById) {
                if (venue.value.enabled) {
                    val station = LineStations()
                    val st = Station()
                    st.name = venue.value.name
                    st.code = venue.value.address
                    st.point = venue.value.location
                    station.station = st
                    lineStations.add(station)
                }
            }
            return lineStations
        }

    /**
     * Enabled pins get the selected background, bold text, the check-mark icon and the selected
     * text color. Disabled pins use the unselected versions and set no icon text. An empty
     * meanPrice hides the stats line.
     */
    private fun createPinView(stName: String, enable: Boolean, meanPrice: String): View? {
        val activity = topActivity ?: return null
        // Holds a color resource id, not a color; it is resolved through ResourceUtils.getColor
        // below.
        var textColor = 0
        val view = LayoutInflater.from(activity).inflate(R.layout.area_station_select_map_pin, null)
        val checkIcon = if (enable) activity.resources.getString(R.string.icon_check_mark) else null
        val pinBackground: Drawable?
        val typeface: Int
        if (enable) {
            pinBackground = ContextCompat.getDrawable(activity, R.drawable.background_selected_map_pin)
            typeface = Typeface.BOLD
            textColor = R.color.area_station_select_pin_text_color
        } else {
            pinBackground = ContextCompat.getDrawable(activity, R.drawable.background_un_selected_map_pin)
            typeface = Typeface.NORMAL
            textColor = R.color.area_station_default_pin_text_color
        }
        val textArea = view.findViewById<LinearLayout>(R.id.textArea)
        if (pinBackground != null) {
            textArea.background = pinBackground
        }
        val iconText = view.findViewById<IconTextView>(R.id.iconText)
        if (!checkIcon.isNullOrEmpty()) {
            iconText.text = StringUtils.formatIcon(checkIcon)
        }
        // The icon view is made visible in both states; for disabled pins only its color is set
        // here.
        iconText.visibility = View.VISIBLE
        iconText.setTextColor(ResourceUtils.getColor(activity, textColor))
        val valueText = view.findViewById<TextView>(R.id.valueText)
        valueText.text = stName
        valueText.setTypeface(null, typeface)
        valueText.setTextColor(ResourceUtils.getColor(activity, textColor))
        val statText = view.findViewById<TextView>(R.id.statsText)
        if (meanPrice.isEmpty()) {
            statText.visibility = View.GONE
        } else {
            statText.text = meanPrice
            statText.setTypeface(null, typeface)
        }
        statText.setTextColor(ResourceUtils.getColor(activity, textColor))
        return view
    }

    /**
     * The room selector is hidden first and shown again only on rental pages, so other article
     * kinds never show it and keep mRoomText unchanged.
     */
    private fun updateRoomSelector() {
        val activity = topActivity ?: return
        val code = intentManager?.articleKind?.code ?: return
        val type = EstateCategory.fromCode(code)?.type
        val labelLayout = rootView?.findViewById<LinearLayout>(R.id.select_roomlayout_stats) ?: return
        labelLayout.visibility = View.GONE
        if (type == EstateCategory.RENTAL.type) {
            // Falls back to the "間取り" search items when the cache is null or empty, then caches
            // the result.
            val items = when {
                mRoomList?.isEmpty() != false -> SearchConditionUtil.getSearchItemsByKey(code, "間取り")
                else -> mRoomList!!
            }
            mRoomList = items
            val txtTrainCount = labelLayout.findViewById<TextView>(R.id.room_layout_text)
            val otherCriteria = if (isSquiggly) mOtherCriteria else intentManager?.otherCriteria
            // With saved room codes, the label lists the matching titles and mRoomText holds their
            // codes joined by spaces. With none, mRoomText is empty and no room filter is sent with
            // price requests.
            if (!ConditionJsonParser.isNullOrEmptyList((otherCriteria?.rl))) {
                val titles = ArrayList<String>()
                val keys = ArrayList<String>()
                // Titles and codes are collected in the order of items, not of the saved list. If
                // the saved list holds "5" and "2" and items run 1..14, the label lists 2's title
                // before 5's and mRoomText becomes "2 5".
                for (room in items) {
                    val rl = otherCriteria?.rl
                    if (rl != null && rl.contains(room.code)) {
                        titles.add(room.label ?: "")
                        keys.add(room.code ?: "")
                    }
                }
                setRoomCountText(txtTrainCount, TextUtils.join(", ", titles))
                mRoomText = TextUtils.join(" ", keys)
            } else {
                setRoomCountText(txtTrainCount, "間取り未指定")
                mRoomText = ""
            }
            val selectLabel = labelLayout.findViewById<TextView>(R.id.room_layout_select_btn_text)
            selectLabel.text = "間取りを選択"
            val selectButton = labelLayout.findViewById<LinearLayout>(R.id.room_layout_select_btn)
            selectButton.setOnClickListener { v -> showRoomDialog(activity, "間取りを選択", txtTrainCount, v) }
            labelLayout.visibility = View.VISIBLE
        }
    }

    /**
     * The checked state is rebuilt from the saved criteria each time the dialog opens. Only the OK
     * button writes it back; cancel drops the edits.
     */
    private fun showRoomDialog(activity: TopActivity, label: String, txtTrainCount: TextView, v: View) {
        // Temporarily disables the tapped button via EstateDetailViews.disableForDelay.
        EstateDetailViews.disableForDelay(v)
        AnalyticsLogger.sendScreenLog(activity, page, "btn", "madori", "0", null)
        val parent = activity.layoutInflater.inflate(R.layout.conditions_select_dialog_checkbox_layout, null)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(label)
        builder.setView(parent)
        mDialogRoom = builder.show()
        // Dialog height is 70% of the screen; on a 2000 px tall display it becomes 1400 px.
        // Attributes are changed only after show(), when the window exists.
        val height = (activity.resources.displayMetrics.heightPixels * 0.7).toInt()
        val windowParams = if(mDialogRoom!=null && mDialogRoom!!.window != null) mDialogRoom!!.window!!.getAttributes() else null
        windowParams?.height = height
        if(mDialogRoom?.window!=null) {
            mDialogRoom?.window?.setAttributes(windowParams)
        }
        // The listener is set on the dialog already shown; both the Cancel button (via cancel())
        // and back-dismissal clear mDialogRoom.
        mDialogRoom?.setOnCancelListener {
            mDialogRoom?.dismiss()
            mDialogRoom = null
        }

        // チェックボックス設定
        mRoomFlags.clear()
        mRoomLabels.clear()
        // Codes "1" to "14" are assigned in row order, two boxes per row.
        setupCheckBox(parent, "1", R.id.check1_1, R.id.check1_1_text, R.id.check1_1_icon)
        setupCheckBox(parent, "2", R.id.check1_2, R.id.check1_2_text, R.id.check1_2_icon)
        setupCheckBox(parent, "3", R.id.check2_1, R.id.check2_1_text, R.id.check2_1_icon)
        setupCheckBox(parent, "4", R.id.check2_2, R.id.check2_2_text, R.id.check2_2_icon)
        setupCheckBox(parent, "5", R.id.check3_1, R.id.check3_1_text, R.id.check3_1_icon)
        setupCheckBox(parent, "6", R.id.check3_2, R.id.check3_2_text, R.id.check3_2_icon)
        setupCheckBox(parent, "7", R.id.check4_1, R.id.check4_1_text, R.id.check4_1_icon)
        setupCheckBox(parent, "8", R.id.check4_2, R.id.check4_2_text, R.id.check4_2_icon)
        setupCheckBox(parent, "9", R.id.check5_1, R.id.check5_1_text, R.id.check5_1_icon)
        setupCheckBox(parent, "10", R.id.check5_2, R.id.check5_2_text, R.id.check5_2_icon)
        setupCheckBox(parent, "11", R.id.check6_1, R.id.check6_1_text, R.id.check6_1_icon)
        setupCheckBox(parent, "12", R.id.check6_2, R.id.check6_2_text, R.id.check6_2_icon)
        setupCheckBox(parent, "13", R.id.check7_1, R.id.check7_1_text, R.id.check7_1_icon)
        setupCheckBox(parent, "14", R.id.check7_2, R.id.check7_2_text, R.id.check7_2_icon)
        parent.findViewById<View>(R.id.buttonCancel).setOnClickListener { if (mDialogRoom!=null) mDialogRoom!!.cancel() }
        // The chosen codes replace the criteria list in place. Pins are rebuilt only when the
        // joined codes differ from mRoomText; for example, going from "2 5" to "2" clears every
        // annotation and refetches.
        parent.findViewById<View>(R.id.buttonOk).setOnClickListener {
            val otherCriteria = if (isSquiggly) mOtherCriteria else intentManager?.otherCriteria
            if (otherCriteria != null) {
                otherCriteria.rl?.clear()
                otherCriteria.rl?.addAll(mRoomFlags)
                if (mRoomText != TextUtils.join(" ", mRoomFlags)) {
                    mRoomText = TextUtils.join(" ", mRoomFlags)
                    clearStationPins()
                    refreshStationPins()
                }
            }
            // The label shows the titles in the order they were checked, or "間取り未指定" when none
            // remain.
            if (!ConditionJsonParser.isNullOrEmptyList(mRoomLabels)) {
                setRoomCountText(txtTrainCount, TextUtils.join(", ", mRoomLabels))
            } else {
                setRoomCountText(txtTrainCount, "間取り未指定")
            }
            mDialogRoom?.dismiss()
            mDialogRoom = null
        }
    }

    /**
     * Wraps the title in colored bold markup ahead of the fixed suffix and renders it with
     * HtmlCompat in compact mode.
     */
    private fun setRoomCountText(textView: TextView, patternTitle: String) {
        val html = "<FONT COLOR=\"#008252\"><B>$patternTitle</B></FONT>の家賃相場を表示中"
        textView.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    /**
     * The text view's tag holds the code and the layout's tag holds a Boolean checked state;
     * onCheckBoxClick reads both. Boxes that start checked are added to mRoomFlags and
     * mRoomLabels, so pressing OK without changes keeps the previous selection.
     */
    private fun setupCheckBox(view: View, code: String, layoutResource: Int, textResource: Int, iconResource: Int) {
        val context = context ?: return
        val layout = view.findViewById<View>(layoutResource)
        val textView = view.findViewById<TextView>(textResource)
        textView.tag = code
        val iconView = view.findViewById<IconTextView>(iconResource)
        val check = context.resources.getString(R.string.icon_check_box)
        iconView.text = StringUtils.formatIcon(check)
        // mOtherCriteria is consulted first whenever it is non-null, whatever isSquiggly is.
        val rl = mOtherCriteria?.rl ?: intentManager?.otherCriteria?.rl
        val isContain = rl != null && rl.contains(code)
        updateCheckBoxStyle(isContain, iconView, textView)
        if (isContain) {
            mRoomFlags.add(code)
            mRoomLabels.add(textView.text.toString())
        }
        layout.tag = isContain
        layout.setOnClickListener { v -> onCheckBoxClick(iconView, textView, v) }
    }

    /**
     * A missing or non-Boolean tag counts as unchecked, so the first click checks the box. Removal
     * takes the first entry equal to the code and the first equal to the label text.
     */
    private fun onCheckBoxClick(icon: IconTextView, label: TextView, v: View?) {
        var isCheck = false
        val tag = v?.tag
        if (tag is Boolean) {
            isCheck = tag
        }
        updateCheckBoxStyle(!isCheck, icon, label)
        v?.tag = !isCheck
        val code = label.tag
        if (code is String) {
            if (!isCheck) {
                mRoomFlags.add(code)
                mRoomLabels.add(label.text.toString())
            } else {
                mRoomFlags.remove(code)
                mRoomLabels.remove(label.text.toString())
            }
        }
    }

    /**
     * The icon text is reset on every call; only the colors and the label's weight differ between
     * states. Nothing happens without an activity or when a view is null.
     */
    private fun updateCheckBoxStyle(checked: Boolean, icon: IconTextView?, label: TextView?) {
        val activity = topActivity ?: return
        if (icon == null || label == null) return
        val check = activity.resources.getString(R.string.icon_check_box)
        icon.text = StringUtils.formatIcon(check)
        if (checked) {
            icon.setTextColor(ContextCompat.getColor(activity, R.color.expand_check_box_on_color))
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            label.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_bold))
        } else {
            icon.setTextColor(ContextCompat.getColor(activity, R.color.expand_check_box_off_color))
            label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            label.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_normal))
        }
    }

    /**
     * Must be called before onCreateView for the button swap; it also chooses which criteria the
     * room selector reads and writes.
     */
    fun setSquiggle(squiggly: Boolean) {
        isSquiggly = squiggly
    }

    /**
     * Only annotations and marker keys are dropped; mItemsById is kept, so the next
     * refreshStationPins re-adds every stored pin with its enabled flag.
     */
    private fun clearStationPins() {
        septenaryPinManager?.deleteAll()
        mMarkersById.clear()
    }

    /**
     * Queries locations around the camera target with a span equal to the map view's width in
     * meters. At 2.5 m per pixel and 1080 px wide that is 2700.
     */
    private fun refreshStationPins() {
        val activity = topActivity ?: return
        val mapView = mapView ?: return
        val mapbox = mapboxMap ?: return

        val areaDegrees = mapbox.getCameraPosition().target
        val pixel = (mapbox.getMetersPerPixelAtLatitude(areaDegrees.getLatitude()) * mapView.width).toInt()
        val service = LipSearcherApiService(activity, true, true, true)
        service.setListener(object : StationListListener {
            override fun onStationsLoaded(list: List<LocationEntry>?) {
                // A null or empty response returns before the one-time map setup and before stored
                // pins are re-added.
                if (list.isNullOrEmpty()) return
                for (entry in list) {
                    // An entry without coordinates is skipped, after the one-time map setup
                    // runs.
                    if (entry.title.isNullOrEmpty()) {
                        // 初回のみ地図の設定を行う
                        if (isMapMoved) {
                            setupScaleBar()
                            setupMapUiSetting()
                            isMapMoved = false
                        }
                        continue
                    }
                    // Any other code is skipped.
                    if (entry.code != "1") continue
                    if (!entry.name.isNullOrEmpty()) {
                        val coordinates = entry.title
                        if (coordinates != null) {
                            // The title is split on commas, and the second part is passed to
                            // parsePoint before the first.
                            val area = Regex(",").split(coordinates, 0).dropLastWhile { it.isEmpty() }
                            val title = entry.title ?: continue
                            val name = entry.name ?: continue
                            val key = "%s%s".format(title, name)
                            // このIDがすでにマーカーとして地図内に存在していれば何もしない
                            if (mMarkersById.containsKey(key)) continue
                            val first = area.getOrNull(0) ?: continue
                            val second = area.getOrNull(1) ?: continue
                            val point = MarkerHelper.parsePoint(second, first)
                            // A station seen before keeps its stored enabled state; a new one
                            // starts disabled.
                            handleStationTap(point, title, name, mItemsById[key]?.enabled ?: false)
                        }
                        continue
                    }
                    // 駅名検索
                    val title = entry.title ?: continue
                    // The search text is the part before the first "(", with "駅" removed. If it
                    // contains "ケ", a "ヶ" variant is appended after a space, so "霞ケ関駅(x)" becomes
                    // "霞ケ関 霞ヶ関".
                    val st = Regex("\\(").split(title, 0).dropLastWhile { it.isEmpty() }
                    var address = st.firstOrNull() ?: continue
                    address = Regex("駅").replace(address, "")
                    if (address.contains("ケ")) {
                        address = address + " " + Regex("ケ").replace(address, "ヶ")
                    }
                    val search = StationSelectSuggestApiService(activity)
                    // The entry rides on the request so the callback can read and update it.
                    search.data = entry
                    search.setListener(object : PinLoadCallback {
                        override fun onLoaded(handle: BaseApiServices, decode: List<EstateReportDraft>?) {
                            val data = handle.data as? LocationEntry ?: return
                            // Once data.name has been filled by an earlier response, later
                            // responses for the same entry are ignored.
                            if (data.name?.isNotEmpty() == true) return
                            if (decode.isNullOrEmpty()) return
                            for (item in decode) {
                                // data.name is written on every iteration, so the key uses the
                                // current item's title. Iteration continues past items whose key
                                // already has a marker; the first item that reaches the coordinate
                                // step ends the loop via break.
                                data.name = item.title
                                val label = item.label ?: ""
                                val name = data.name ?: ""
                                // このIDがすでにマーカーとして地図内に存在していれば何もしない
                                val key = "%s%s".format(label, name)
                                if (mMarkersById.containsKey(key)) continue
                                val coordinates = data.title
                                if (coordinates != null) {
                                    val area = Regex(",").split(coordinates, 0).dropLastWhile { it.isEmpty() }
                                    val first = area.getOrNull(0)
                                    val second = area.getOrNull(1)
                                    if (first != null && second != null) {
                                        val point = MarkerHelper.parsePoint(second, first)
                                        handleStationTap(point, label, name, mItemsById[key]?.enabled ?: false)
                                    }
                                }
                                break
                            }
                            // 初回のみ地図の設定を行う
                            if (isMapMoved) {
                                setupScaleBar()
                                setupMapUiSetting()
                                isMapMoved = false
                            }
                        }
                    })
                    search.searchStations(address, entry.note)
                }
                // 初回のみ地図の設定を行う
                if (isMapMoved) {
                    setupScaleBar()
                    setupMapUiSetting()
                    isMapMoved = false
                }
                // マーカーが地図上にない駅を再度追加する
                val toRemove: MutableList<Venue> = ArrayList()
                // Stored pins without a marker are collected first and re-added in a second pass,
                // since handleStationTap may write into mItemsById synchronously.
                for (item in mItemsById.entries) {
                    if (!mMarkersById.containsKey(item.key)) {
                        toRemove.add(item.value)
                    }
                }
                for (item in toRemove) {
                    handleStationTap(item.location, item.name, item.address, item.enabled)
                }
            }
        })
        service.searchNearby(areaDegrees, pixel)
    }

    /**
     * Each location update reloads pins for the current camera; duplicate keys are skipped, so
     * existing pins stay.
     */
    override fun onLocationUpdated() {
        refreshStationPins()
    }

    private fun refreshActivityMenu() {
        val activity = this.topActivity
        activity?.setMenuItemOne(null, null, null, estateListener?.editTextParentView)
        val act = topActivity
        act?.invalidateOptionsMenu()
        act?.setupSearchHamburger()
    }

    /**
     * The annotation's "image_name" data value is used as the mItemsById key; an annotation
     * without it, or with an unknown key, is ignored and false is returned. Returning true marks
     * the click as handled.
     */
    private fun onPinClicked(mapbox: MapboxMap, symbol: PointAnnotation): Boolean {
        // verify we have the correct marker
        val data = symbol.getData()
        val markerId = data?.asJsonObject?.get("image_name")?.asString ?: return false
        val item = mItemsById[markerId] ?: return false
        // 他の駅マーカーのソートキーの最大値をみる。
        val annotations = septenaryPinManager?.annotations
        if (annotations != null) {
            // 選択された場合、ソートキーを最大にすれば、最前面に移動する
            symbol.symbolSortKey = annotations.maxOf { it.symbolSortKey ?: defaultSortKey() } + mPinSort
        }
        // toggle state
        item.enabled = !item.enabled
        // The icon is regenerated with the toggled state, so the background, check mark and bold
        // text follow the new enabled value.
        val view = createPinView(item.name, item.enabled, item.phone)
        if (view != null) {
            MarkerHelper.updateMarkerIcon(symbol, mapbox, septenaryPinManager, "%s%s".format(item.name, item.address), view)
        }
        // refreshMapPins centers the camera on this point in preference to centerPoint.
        mSelectPoint = item.location
        return true
    }

    /**
     * Clears the search box text, then reloads nearby stations for wherever the camera now is.
     */
    private fun onSearchClicked(view: View) {
        estateListener?.clearText()
        refreshStationPins()
    }

}
