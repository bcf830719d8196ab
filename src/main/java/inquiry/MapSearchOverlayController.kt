/*
 * Runs the map search screen's overlay controls: the menu button and the buttons it holds, the
 * zoom bar, the manual search area, the settings row and dialog, and the nearby landmark pins.
 * Settings come from the "MapboxSetting" JSON entry when the object is built and are written back
 * by saveSettings. Setters only change fields, and the update* methods read those fields to show
 * or hide views in fragment.rootView. For landmarks, the selection dialog fills
 * nearLandMarkCheckSet, and loadNearLandMarks then searches around the camera target and draws
 * pins through annotationManager, which initAnnotationManager must create first. A camera listener
 * enables the refresh button once the map has moved.
 */
package inquiry

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.telvavia.SearchMapSettingDialog
import app.camera.CameraOptionsFactory
import app.camera.MarkerHelper
import app.endpoints.PageScreen
import app.endpoints.ZoomLevel
import app.estate.ui.LandmarkExpandableAdapter
import app.estate.ui.LocationEntry
import app.extensions.pixels
import app.listing.StationListListener
import app.mapbox.util.createAnnotationManager
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getCameraPosition
import app.mapbox.util.getLatitude
import app.search.AppConditionEntry
import app.search3.LipSearcherApiService
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.FileUtils
import app.util2.SearchViewHelper
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.AbstractMapFragment
import jp.co.weltalin.android.realestate.views.MapSearchFragment
import org.json.JSONObject

/**
 * Built from an activity and the map fragment it decorates. Almost every view lookup goes through
 * fragment.rootView with null-safe calls, so those updates do nothing until that root exists. The
 * application context must be an IntentManager, or the cast in the field below throws.
 */
class MapSearchOverlayController(
    topActivity: TopActivity,
    mapboxBaseFragment: AbstractMapFragment
) {

    private val activity: TopActivity = topActivity
    private val fragment: AbstractMapFragment = mapboxBaseFragment
    private val intentManager: IntentManager =
        topActivity.applicationContext as IntentManager

    /**
     * These defaults stay in force whenever init cannot read the saved JSON. mapStyle,
     * pinLoadCount, automove, autoListVisible and matomePin are only stored, exposed and saved in
     * this class.
     */
    private var mapStyle: String = mapboxBaseFragment.normalStyle
    private var pinLoadCount: Int = 20
    private var locationVisible: Boolean = true
    private var nearLandMarkVisible: Boolean = true
    private var manualSearch: Boolean = true
    private var zoomBarVisible: Boolean = true
    private var myPointVisible: Boolean = true
    private var automove: Boolean = true
    private var autoListVisible: Boolean = true
    private var matomePin: Boolean = true
    /**
     * Not persisted, so the menu starts closed. Only the menu button or setMenuOpened changes it.
     * The my point and landmark buttons show only while it is true, and so does the location
     * button when animate is true.
     */
    private var menuOpened: Boolean = false

    /**
     * Selected landmark keys, which are passed to the search as genre codes. This set is also the
     * default argument of loadNearLandMarks, and getNearLandMarkCheckSet returns this same
     * instance.
     */
    private val nearLandMarkCheckSet: HashSet<String> = HashSet()
    private var nearLandMarkAdapter: LandmarkExpandableAdapter? = null
    /**
     * Camera target at the last landmark load; updateRefreshButton compares the current target
     * against it.
     */
    private var lastPoint: com.mapbox.geojson.Point? = null
    private var mapSettingDialog: SearchMapSettingDialog? = null
    private var settingView: View? = null

    private var annotationManager: PointAnnotationManager? = null

    /**
     * Added by loadNearLandMarks and removed by updateRefreshButton as soon as the refresh button
     * becomes enabled, so each load waits for one camera move.
     */
    private val cameraChangeListener = OnCameraChangeListener {
        updateRefreshButton(
            fragment.mapboxMap?.getCameraPosition()?.target
        )
    }

    fun getSettingView() : View {
        // Returns settingView when it has been set; otherwise a new row is inflated on this call.
        val cached = settingView
        if (cached != null) {
            return cached
        }
        val view = activity.layoutInflater.inflate(R.layout.menu_item_with_icon, null)
        val iconView = view.findViewById<ImageView>(R.id.icon_view)
        val textView = view.findViewById<TextView>(R.id.text_view)
        iconView.setImageDrawable(
            SearchViewHelper.createIconDrawable(
                activity, R.string.icon_setting,
                R.color.white, 32.0f
            )
        )
        textView.setText("設定")
        EstateDetailViews.disableForDelay(view, 500L)
        view.setOnClickListener { clickedView ->
            EstateDetailViews.disableForDelay(clickedView, 2000L)
            AnalyticsLogger.sendScreenLog(
                activity, PageScreen.MAP_SEARCH,
                "h_navi", "mu_oprt",
                "0", null
            )
            // The dialog is created once and reused across clicks; setMapSettingDialog can replace
            // or clear it.
            if (mapSettingDialog == null) {
                mapSettingDialog =
                    SearchMapSettingDialog(this, fragment)
            }
            val dialog: Fragment? = mapSettingDialog
            // Returning while the dialog is already added keeps one instance from being shown
            // twice. A pending refresh on the fragment also blocks opening.
            if (dialog != null && dialog.isAdded) {
                return@setOnClickListener
            }
            if (fragment.pendingRefresh) {
                return@setOnClickListener
            }
            // Showing is handed to the activity's pending fragment manager rather than done
            // immediately, under the tag given here.
            activity.getPendingFragmentManager()
                .showDialogDeferred(mapSettingDialog, "MapSettingDialogFragment")
        }
        return view
    }

    init {
        val cityStore = intentManager.realEstateManager?.cityStore
        val entry = cityStore?.getByKey("MapboxSetting")
        try {
            // A missing entry fails to parse, so every field keeps its default. Keys are read in
            // order, and the first missing or mistyped key aborts the rest: fields above it keep
            // their parsed values and fields below keep their defaults. These keys must match the
            // ones saveSettings writes.
            val json = entry?.value1 ?: ""
            val jsonObject = JSONObject(json)
            mapStyle = jsonObject.getString("MapStyle")
            pinLoadCount = jsonObject.getInt("PinLoadCount")
            locationVisible = jsonObject.getBoolean("LocationVisibleFlg")
            nearLandMarkVisible = jsonObject.getBoolean("NearLandMarkVisibleFlg")
            manualSearch = jsonObject.getBoolean("ManualSearchFlg")
            zoomBarVisible = jsonObject.getBoolean("ZoombarVisibleFlg")
            myPointVisible = jsonObject.getBoolean("MyPointVisibleFlg")
            automove = jsonObject.getBoolean("AutomoveFlg")
            autoListVisible = jsonObject.getBoolean("AutoListVisibleFlg")
            matomePin = jsonObject.getBoolean("MatomePinFlg")
        } catch (e: Exception) {
        }
    }

    fun getMapSettingDialog() : SearchMapSettingDialog?{
        return mapSettingDialog
    }

    fun loadNearLandMarks(nearLandMarkCheckSet : HashSet<String> = this.nearLandMarkCheckSet){
        // Existing pins are cleared first, so an empty selection leaves the map without landmark
        // pins.
        annotationManager?.deleteAll()
        if (nearLandMarkCheckSet.isEmpty()) {
            return
        }
        // Needs a map view, a map and a camera target. If any is missing, the method stops after
        // the clear without searching.
        val mapView = fragment.mapView ?: return
        val mapboxMap = fragment.mapboxMap ?: return
        val target = fragment.mapboxMap?.getCameraPosition()?.target ?: return
        // Meters per screen pixel at the target's latitude, combined below with the view width to
        // get the search range.
        val meterPerDp = mapboxMap.getMetersPerPixelAtLatitude(target.getLatitude())
        // Setting lastPoint before updateRefreshButton makes the button start disabled, because
        // the target equals lastPoint. The camera listener then enables it once the map moves.
        lastPoint = target
        updateRefreshButton(target)
        fragment.mapboxMap?.addOnCameraChangeListener(cameraChangeListener)
        // The range is the visible map width in meters. For example, a 1080-pixel-wide view at 2.5
        // meters per pixel gives (1080 * 2.5).toInt() = 2700.
        val range = (mapView.width * meterPerDp).toInt()
        val searcher =
            LipSearcherApiService(activity, isAreaSearchParser = true)
        searcher.setListener(object : StationListListener {
            override fun onStationsLoaded(items: List<LocationEntry>?) {
                // Null results add nothing, and the earlier pins stay deleted.
                if (items == null) {
                    return
                }
                SearchViewHelper.showToast(activity, "周辺施設情報を表示中の縮尺に応じて最大30件取得します", Toast.LENGTH_LONG)
                // Results arrive on a worker thread because of the callback type set below, so
                // pins are added on the main looper.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    for (entry in items) {
                        addLandMarkPin(entry)
                    }
                }
            }
        })
        searcher.setCallBackTypeOf(OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD)
        searcher.searchByGenreCodes(nearLandMarkCheckSet, target, range)
    }

    fun updateNearLandMarkVisibility(visible: Boolean = this.nearLandMarkVisible) {
        // Landmark controls show only when the option is on and the menu is open. Any other case
        // hides them and drops the selection along with its pins.
        if (visible && menuOpened) {
            var dialog: AlertDialog?
            nearLandMarkAdapter = LandmarkExpandableAdapter(activity)
            // Shared by the open, save and cancel handlers below, so opening again first cancels
            // any dialog still held here.
            dialog = null
            fragment.rootView?.findViewById<View>(R.id.nearLandMarkRefreshButtonArea)
                ?.let { refreshButtonArea ->
                    refreshButtonArea.visibility = View.VISIBLE
                    refreshButtonArea.setOnClickListener {
                        // Reloads around the current camera target with the saved selection.
                        loadNearLandMarks(nearLandMarkCheckSet)
                    }
                    updateRefreshButton(fragment.mapboxMap?.getCameraPosition()?.target)
                }

            fragment.rootView?.findViewById<View>(R.id.nearLandMarkButtonArea)?.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener {

                    // Clicks are ignored until initAnnotationManager has created the manager that
                    // pins are drawn with.
                    if (annotationManager == null) {
                        return@setOnClickListener
                    }

                    AnalyticsLogger.sendScreenLog(
                        activity,
                        fragment.page,
                        "map",
                        "facility",
                        "0",
                        intentManager.searchKind?.code
                    )

                    val inflater =
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                    dialog?.cancel()
                    // The dialog is registered with the login session manager and shown before its
                    // window content is set.
                    dialog = AlertDialog.Builder(activity).create()
                    dialog?.let { created ->
                        activity.loginSessionManager.addDialog(created)
                    }
                    dialog?.show()
                    val window = dialog?.getWindow()
                    val contentView = inflater.inflate(R.layout.search_map_near_landmark_dialog_expandable_list, null)
                    val listView =
                        contentView.findViewById<ExpandableListView>(R.id.list_item_near_landmark)
                    listView.setAdapter(nearLandMarkAdapter)
                    nearLandMarkAdapter?.setDialogView(contentView)
                    // Preselects the stored keys, syncs the child checks, then expands each group
                    // index that getFullyCheckedGroupIndices returns.
                    nearLandMarkAdapter?.setSelectedKeys(nearLandMarkCheckSet)
                    nearLandMarkAdapter?.syncChildCheckStates()

                    for (groupIndex in nearLandMarkAdapter!!.getFullyCheckedGroupIndices()) {
                        listView.expandGroup(groupIndex.toInt())
                    }
                    val backgroundView =
                        contentView.findViewById<View>(R.id.reset_confirm_dialog_background)

                    // While the reset confirmation is shown, back only closes that confirmation
                    dialog!!.setOnKeyListener { _, keyCode, _ ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && backgroundView.visibility == View.VISIBLE) {
                            nearLandMarkAdapter!!.dismissResetConfirm()
                            true
                        } else {
                            false
                        }
                    }

                    // The custom layout replaces the dialog window's content, and the save and
                    // cancel buttons are looked up in that window.
                    window!!.setContentView(contentView)

                    // 保存
                    window.findViewById<View>(R.id.saveButton).setOnClickListener {
                        AnalyticsLogger.sendScreenLog(
                            activity,
                            fragment.page,
                            "set_btn",
                            "display",
                            "0",
                            intentManager.searchKind?.code
                        )
                        // The set is replaced, not merged, so it becomes exactly the adapter's
                        // selection. It is then saved through FileUtils and the pins are reloaded;
                        // an empty selection just clears them.
                        nearLandMarkCheckSet.clear()
                        nearLandMarkCheckSet.addAll(nearLandMarkAdapter!!.getSelectedKeys())
                        FileUtils.saveLandmarks(activity, nearLandMarkCheckSet)
                        loadNearLandMarks(nearLandMarkCheckSet)
                        dialog?.dismiss()
                        dialog = null
                    }
                    // キャンセル
                    window.findViewById<View>(R.id.cancelButton)
                        .setOnClickListener {
                            AnalyticsLogger.sendScreenLog(
                                activity,
                                fragment.page,
                                "set_btn",
                                "cancel",
                                "0",
                                intentManager.searchKind?.code
                            )
                            // Cancel leaves nearLandMarkCheckSet unchanged; the next open passes
                            // the saved set to setSelectedKeys again.
                            dialog?.dismiss()
                            dialog = null
                        }
                }
            }
        } else {
            fragment.rootView?.findViewById<View>(R.id.nearLandMarkButtonArea)?.setVisibility(View.GONE)
            fragment.rootView?.findViewById<View>(R.id.nearLandMarkRefreshButtonArea)
                ?.setVisibility(View.GONE)
            // Only the in-memory selection and the pins are cleared here; FileUtils is not called.
            if (nearLandMarkCheckSet.size > 0) {
                nearLandMarkCheckSet.clear()
                annotationManager?.deleteAll()
            }
        }
    }

    fun updateRefreshButton(currentPoint: com.mapbox.geojson.Point?) {
        // The button is enabled only when a selection exists and the given target differs from
        // lastPoint. A null current point with lastPoint set also counts as different.
        if (!nearLandMarkCheckSet.isEmpty() && lastPoint != currentPoint) {
            fragment.rootView?.findViewById<View>(R.id.nearLandMarkRefreshButton)?.setEnabled(true)
            // Removing the listener once the button is enabled stops further checks until the next
            // loadNearLandMarks adds it again.
            fragment.mapboxMap?.removeOnCameraChangeListener(cameraChangeListener)
        } else {
            fragment.rootView?.findViewById<View>(R.id.nearLandMarkRefreshButton)?.setEnabled(false)
        }
    }

    /**
     * With ignore set, only the menu and its three buttons are refreshed; the zoom bar and the
     * manual search area keep their current state.
     */
    fun updateManualSearchVisibility(ignore: Boolean = false) {
        updateMenuVisibility()
        updateNearLandMarkVisibility(nearLandMarkVisible)
        updateNowLocationButton()
        updateMyPointButton(myPointVisible)
        if (ignore) {
            return
        }
        updateZoomBar()
        if (manualSearch) {
            fragment.rootView?.findViewById<View>(R.id.manual_load_estate_area)?.setVisibility(View.VISIBLE)
            fragment.rootView?.findViewById<View>(R.id.manual_load_estate_area)
                ?.setOnClickListener { fragment.onLocationUpdated() }
        } else {
            fragment.rootView?.findViewById<View>(R.id.manual_load_estate_area)?.setVisibility(View.GONE)
        }
    }

    fun updateMenuVisibility() {
        // The menu button appears when at least one of the three options it holds is enabled.
        if (locationVisible || nearLandMarkVisible || myPointVisible) {
            fragment.rootView?.findViewById<View>(R.id.menuButtonArea)?.setVisibility(View.VISIBLE)
            updateMenuButton()
            fragment.rootView?.findViewById<View>(R.id.menuButtonArea)
                ?.setOnClickListener {
                    // Logged before the toggle, so "1" marks an open and "2" marks a close.
                    val subScreen: String = if (!menuOpened) {
                        "1"
                    } else {
                        "2"
                    }
                    val page =
                        if (fragment is MapSearchFragment) PageScreen.MAP_SEARCH else PageScreen.BOOKMARK_MAP
                    AnalyticsLogger.sendScreenLog(
                        activity,
                        page,
                        "map",
                        "menu",
                        subScreen,
                        null
                    )
                    // Toggling and then re-rendering is what shows or hides the three buttons.
                    menuOpened = !menuOpened
                    updateMenuButton()
                }
        } else {
            fragment.rootView?.findViewById<View>(R.id.menuButtonArea)?.setVisibility(View.GONE)
        }
    }

    /**
     * Also re-renders the three buttons the menu holds. A menuOpened change made through
     * setMenuOpened shows on screen only after updateMenuVisibility or
     * updateManualSearchVisibility runs.
     */
    private fun updateMenuButton() {
        updateNowLocationButton()
        updateNearLandMarkVisibility(nearLandMarkVisible)
        updateMyPointButton(myPointVisible)
        if (menuOpened) {
            fragment.rootView?.findViewById<ImageView>(R.id.menuButton)?.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.icon_arrow_up_white_details, null))
            val textView = fragment.rootView?.findViewById<TextView>(R.id.menuButtonText)
            textView?.setText("閉じる")
        } else {
            fragment.rootView?.findViewById<ImageView>(R.id.menuButton)?.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.icon_menu_item_toolbar_list, null))
            val textView = fragment.rootView?.findViewById<TextView>(R.id.menuButtonText)
            textView?.setText("メニュー")
        }
    }

    /**
     * With animate true (the default), the button also needs the menu to be open. With false, it
     * shows whenever locationVisible is set, regardless of menuOpened.
     */
    fun updateNowLocationButton(animate: Boolean = true) {
        fragment.rootView?.findViewById<View>(R.id.nowLocationButtonArea)?.let {
            it.visibility =
                if (animate) {
                    if (locationVisible && menuOpened) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                } else {
                    if (locationVisible) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            it.setOnClickListener {
                AnalyticsLogger.sendScreenLog(
                    activity,
                    fragment.page,
                    "map",
                    "current",
                    "0",
                    intentManager.searchKind?.code
                )
                fragment.checkLocationPermission(true)
            }
        }
    }

    private fun updateMyPointButton(visible: Boolean = this.myPointVisible) {
        // Same rule as the landmark controls: the option must be enabled and the menu open.
        if (visible && menuOpened) {
            fragment.rootView?.findViewById<View>(R.id.myPointButtonArea)?.setVisibility(View.VISIBLE)
            fragment.rootView?.findViewById<View>(R.id.myPointButtonArea)
                ?.setOnClickListener {
                    // Does nothing when the fragment has no overlay.
                    val overlay = fragment.mapOverlay
                    overlay?.moveToMyPoints()
                }
        } else {
            fragment.rootView?.findViewById<View>(R.id.myPointButtonArea)?.setVisibility(View.GONE)
        }
    }

    /**
     * Listeners are rebound on every call that shows the bar, which installs a new ZoomBarListener
     * and resets its pressed state. The apply flag only changes the top margin.
     */
    fun updateZoomBar(visible: Boolean = this.zoomBarVisible, apply: Boolean = false, adjust: Int = 8) {
        if (visible) {
            fragment.rootView?.findViewById<View>(R.id.search_map_zoomBarArea)?.setVisibility(View.VISIBLE)
            fragment.rootView?.findViewById<View>(R.id.search_map_zoomIn)
                ?.setOnClickListener {
                    AnalyticsLogger.sendScreenLog(
                        activity,
                        fragment.page,
                        "map_z_bt",
                        "_",
                        "1",
                        intentManager.searchKind?.code
                    )
                    changeZoom(true)
                }
            fragment.rootView?.findViewById<View>(R.id.search_map_zoomOut)
                ?.setOnClickListener {
                    AnalyticsLogger.sendScreenLog(
                        activity,
                        fragment.page,
                        "map_z_bt",
                        "_",
                        "2",
                        intentManager.searchKind?.code
                    )
                    changeZoom(false)
                }
            fragment.rootView?.findViewById<SeekBar>(R.id.search_map_zoomBar)?.let { bar ->
                bindZoomBar(bar)
            }
            if (apply) {
                val area =
                    fragment.rootView?.findViewById<RelativeLayout>(R.id.search_map_zoomBarArea)
                // When apply is true, the zoom bar area must exist and have RelativeLayout
                // parameters for this cast to succeed.
                val params = area?.getLayoutParams() as RelativeLayout.LayoutParams
                // The default adjust of 8 gives 160.pixels; any other value gives 90.pixels.
                val pixels =
                    if (adjust == 8) 160.pixels else 90.pixels
                params.topMargin = pixels
            }
        } else {
            fragment.rootView?.findViewById<View>(R.id.search_map_zoomBarArea)?.setVisibility(View.GONE)
        }
    }

    private fun bindZoomBar(bar: SeekBar) {
        // By argument order these become ZoomBarListener(majorProgress = 10, countOne = 6,
        // countTwo = 3). So the bar rests at 10, a far drag steps 6 levels and a near drag steps
        // 3.
        val zoombarProgress = 10
        val minorProgress = 3
        val majorProgress = 6
        bar.setOnSeekBarChangeListener(
            ZoomBarListener(
                zoombarProgress,
                majorProgress,
                minorProgress
            )
        )
    }

    fun addLandMarkPin(item: LocationEntry) {
        // title carries the "latitude,longitude" text, so an empty title means no position and no
        // pin.
        if (TextUtils.isEmpty(item.title)) {
            return
        }
        val map = fragment.mapboxMap ?: return
        // Example: "10.5,20.25" gives latitude "10.5" and longitude "20.25", which parsePoint
        // receives in longitude, latitude order. Trailing empty parts are dropped first.
        val coords = item.title!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val latitude = coords[0]
        val longitude = coords[1]
        val point = MarkerHelper.parsePoint(longitude, latitude)
        val title = item.label
        val desc = item.caption

        // Pin colors come from the current adapter, looked up by item.detail. With no adapter or
        // no match, the default balloon and needle drawables are used.
        val paint = nearLandMarkAdapter?.findPinBackgroundByKey(item.detail) ?: LandmarkExpandableAdapter.MapPinDrawables(
            ContextCompat.getDrawable(activity, R.drawable.background_balloon_search_map_pin_landmark_default),
            ContextCompat.getDrawable(activity, R.drawable.background_needle_search_map_pin_landmark)
        )

        fun inflateMarkerView(): View {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.search_map_pin_landmark_expandable_list, null)
            val textArea = view.findViewById<View>(R.id.textArea)
            textArea.background = paint.balloon
            val needleArea = view.findViewById<View>(R.id.needleArea)
            needleArea.background = paint.needle
            val genre = view.findViewById<TextView>(R.id.genreText)
            // An empty caption hides the genre line; the label always fills the value text.
            if (TextUtils.isEmpty(desc)) {
                genre.visibility = View.GONE
            } else {
                genre.text = desc
            }
            val text = view.findViewById<TextView>(R.id.valueText)
            text.text = title
            return view
        }
        // The key passed is the label and caption concatenated directly.
        MarkerHelper.addViewMarker(
            map,
            annotationManager,
            title + desc,
            inflateMarkerView(),
            point
        )
    }

    fun initAnnotationManager(mapView : MapView) {
        // The overlap and ignore-placement flags make every pin draw even when icons or texts
        // collide. This must run before pins are added or the landmark dialog can open.
        annotationManager = createAnnotationManager(mapView).apply {
                iconAllowOverlap = true
                textAllowOverlap = true
                textIgnorePlacement = true
                iconIgnorePlacement = true
            }
    }

    fun saveSettings() {
        // Writes the same keys that init reads, and any exception drops the save without notice.
        // The entry goes to fragment.dataManager's cityStore, while init reads from
        // intentManager.realEstateManager's cityStore.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("MapStyle", mapStyle)
            jsonObject.put("PinLoadCount", pinLoadCount)
            jsonObject.put("LocationVisibleFlg", locationVisible)
            jsonObject.put("NearLandMarkVisibleFlg", nearLandMarkVisible)
            jsonObject.put("ManualSearchFlg", manualSearch)
            jsonObject.put("ZoombarVisibleFlg", zoomBarVisible)
            jsonObject.put("MyPointVisibleFlg", myPointVisible)
            jsonObject.put("AutomoveFlg", automove)
            jsonObject.put("AutoListVisibleFlg", autoListVisible)
            jsonObject.put("MatomePinFlg", matomePin)
            val entry = AppConditionEntry()
            entry.key = "MapboxSetting"
            entry.value1 = jsonObject.toString()
            entry.value2 = ""
            entry.value3 = ""
            entry.createDate = DateUtils.currentTimeMillisString()
            fragment.dataManager?.cityStore?.insert(entry)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * A snap-back zoom control. Dragging the bar away from majorProgress and releasing zooms by a
     * step count chosen by how far it went, then the bar returns to majorProgress.
     */
    inner class ZoomBarListener(private val majorProgress: Int, private val countOne: Int, private val countTwo: Int) :
        SeekBar.OnSeekBarChangeListener {
        /**
         * Set once per drag when the pressed drawable is applied, so later progress events return
         * early until release clears it.
         */
        private var zoomPressed: Boolean = false

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (zoomPressed) {
                return
            }
            // At the rest position the pressed look is not applied.
            if (seekBar.getProgress() == majorProgress) {
                return
            }
            val mapboxMap = fragment.mapboxMap ?: return
            val currentZoom = mapboxMap.getCameraPosition()?.zoom ?: return
            // Above majorProgress means zoom out, which is blocked at or below ZOOM_0's
            // magnification. Below means zoom in, which is blocked at or above ZOOM_66's.
            if (seekBar.getProgress() > majorProgress && currentZoom <= ZoomLevel.ZOOM_0.magnification) {
                return
            } else if (seekBar.getProgress() < majorProgress && currentZoom >= ZoomLevel.ZOOM_66.magnification) {
                return
            }
            seekBar.setProgressDrawable(ResourcesCompat.getDrawable(activity.resources, R.drawable.zoom_progress_press, null))
            zoomPressed = true
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // With majorProgress 10 from bindZoomBar: releasing at 19 zooms out 6 levels and at 12
            // zooms out 3; releasing at 1 zooms in 6 and at 5 zooms in 3; releasing at 10 does
            // nothing.
            if (seekBar.getProgress() > majorProgress) {
                AnalyticsLogger.sendScreenLog(
                    activity,
                    fragment.page,
                    "map_z_sk",
                    "_",
                    "2",
                    intentManager.searchKind?.code
                )
                changeZoom(false, if (seekBar.getProgress() >= 18) countOne else countTwo)
            } else if (seekBar.getProgress() < majorProgress) {
                AnalyticsLogger.sendScreenLog(
                    activity,
                    fragment.page,
                    "map_z_sk",
                    "_",
                    "1",
                    intentManager.searchKind?.code
                )
                changeZoom(true, if (seekBar.getProgress() <= 2) countOne else countTwo)
            }
            // Snapping back runs on every release. Because zoomPressed is still true at this
            // point, the progress event this causes returns early instead of reapplying the
            // pressed drawable.
            seekBar.setProgress(majorProgress)
            seekBar.setProgressDrawable(ResourcesCompat.getDrawable(activity.resources, R.drawable.zoom_progress_no_press, null))
            zoomPressed = false
        }
    }

    private fun changeZoom(plus: Boolean, amount: Int = 3) {
        // Steps by ZoomLevel levels, not raw zoom. The current zoom maps to a level, amount is
        // added or subtracted, and ofProgress gives the target; a null anywhere leaves the camera
        // unchanged. Example: level 20 zooming out by 3 asks for level 17.
        val mapboxMap = fragment.mapboxMap ?: return
        val currentZoom = mapboxMap.getCameraPosition()?.zoom ?: return
        val zoomLevel = ZoomLevel.ofMagnification(currentZoom) ?: return
        val nextZoomLevel =
            if (plus) {
                ZoomLevel.ofProgress(zoomLevel.level + amount)
            } else {
                ZoomLevel.ofProgress(zoomLevel.level - amount)
            }
        if (nextZoomLevel != null) {
            fragment.mapboxMap?.easeCameraTo(CameraOptionsFactory.forZoom(nextZoomLevel.magnification))
            val bar = fragment.rootView?.findViewById<SeekBar>(R.id.search_map_zoomBar) ?: return
            // Rebinding installs a fresh ZoomBarListener, which discards the old one's pressed
            // state.
            bar.setOnSeekBarChangeListener(null)
            bindZoomBar(bar)
        }
    }

    fun isNearLandMarkVisible() : Boolean{
        return nearLandMarkVisible
    }

    /**
     * Setters in this class change only the stored value. Views follow on the next update* call
     * and the store on the next saveSettings.
     */
    fun setNearLandMarkVisible(flag : Boolean){
        this.nearLandMarkVisible = flag
    }

    fun getMapStyle() : String{
        return mapStyle
    }

    fun setMapStyle(style : String){
        this.mapStyle = style
    }

    fun setPinLoadCount(count : Int){
        this.pinLoadCount = count
    }

    fun getIntentManager(): IntentManager {
        return intentManager
    }

    fun isManualSearch(): Boolean {
        return manualSearch
    }

    fun setAutoListVisible(visible: Boolean) {
        this.autoListVisible = visible
    }

    fun setAutomove(automove: Boolean) {
        this.automove = automove
    }

    fun setLocationVisible(visible: Boolean) {
        this.locationVisible = visible
    }

    fun setManualSearch(manualSearch: Boolean) {
        this.manualSearch = manualSearch
    }

    fun setMapSettingDialog(dialog: SearchMapSettingDialog?) {
        this.mapSettingDialog = dialog
    }

    fun setMatomePin(matomePin: Boolean) {
        this.matomePin = matomePin
    }

    fun setMenuOpened(flag: Boolean) {
        this.menuOpened = flag
    }

    fun isMenuOpened(): Boolean{
        return menuOpened
    }

    fun setMyPointVisible(visible: Boolean) {
        this.myPointVisible = visible
    }

    /**
     * Returns the live set, so changes made by callers affect the next loadNearLandMarks call that
     * uses the default argument.
     */
    fun getNearLandMarkCheckSet(): HashSet<String>{
        return nearLandMarkCheckSet
    }

    fun getPinLoadCount(): Int{
        return pinLoadCount
    }

    fun setZoomBarVisible(zoomBarVisible: Boolean) {
        this.zoomBarVisible = zoomBarVisible
    }

    fun isMyPointVisible(): Boolean {
        return myPointVisible
    }

    fun isZoomBarVisible(): Boolean {
        return zoomBarVisible
    }

    fun isAutomove(): Boolean {
        return automove
    }

    fun isAutoListVisible(): Boolean {
        return autoListVisible
    }

    fun isLocationVisible(): Boolean {
        return locationVisible
    }

    fun isMatomePin(): Boolean {
        return matomePin
    }
}
