/*
 * Drives the estate-detail map screen: it holds one estate's coordinates and listing, builds the
 * point annotation managers for the estate pin, route labels and nearby-estate pins, and wires the
 * screen's buttons to route search, nearby-estate search, external map apps and inquiry requests.
 * setEstate must run before updateMapPreview, because updateMapPreview reads kindCode,
 * estateLocation and showEstatePin to decide which managers and buttons to create. The route path
 * runs startLocationTracking → showRoute → showRouteDialog → searchRouteWithVia, and route labels
 * are drawn through naviAnnotationManager. Nearby-search results arrive in estateListCallback and
 * are kept in estateList for refreshAnnotations; tapping a pin opens showEstatePreview as a paging
 * overlay. Captions and a one-time tutorial explain the pins, and both use createCaptionAnimator
 * for their scale-and-fade transitions.
 */
package inquiry

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter

import app.search3.MapSearchApiService
import app.search3.NaviApiService
import app.search3.ReverseGeoCoderApiService
import com.facebook.drawee.view.SimpleDraweeView
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import app.search4.AppConfig
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SwipeDirection
import app.estate.ui2.CompareEstateDialog
import app.estate.ui.MapPreviewPagerAdapter
import app.estate.ui.MapPreviewPagerAdapter2
import app.estate.ui.PropertyItem
import app.estate.ui.RouteListAdapter
import app.extensions.pixels
import app.listing.ConditionListener
import app.mapbox.util.createPointAnnotationManager
import app.mapbox.util.getData
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getLatitude
import app.mapbox.util.getLongitude
import app.mapbox.util.setAttributionMarginsEach
import app.camera.CameraOptionsFactory
import app.camera.LatLngBounds
import com.mapbox.maps.CameraOptions
import app.camera.MarkerHelper
import app.listing2.CatalogState
import app.listing2.PropertyListing
import app.overlay.LocationProvider
import app.overlay.TutorialOverlay
import app.alert.json.TransitJsonParser
import app.util2.AppPrefs
import app.util2.AnalyticsLogger
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.FragmentNavigator
import app.util2.PermissionHelper
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.views.AbstractMapFragment
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateMapFragment
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager

import org.json.JSONException
import org.json.JSONObject

import java.util.Timer
import java.util.TimerTask

/**
 * Needs the hosting activity for dialogs, toasts and preferences, and the map fragment for the
 * map, its views, its mapMode and the shared pin maps (estatePinItems, estatePinSymbols) that
 * addEstatePin fills and showEstatePreview reads.
 */
class EstateMapPreview(val topActivity: TopActivity, val mapboxBaseFragment: AbstractMapFragment) {
    /**
     * Manager for the nearby-estate pins; updateMapPreview creates it only for the mode and kind
     * combinations that offer a nearby search, so it stays null otherwise and the `?.` calls on it
     * then do nothing.
     */
    private var annotationManager: PointAnnotationManager? = null
    /**
     * Holds the route station labels; it is emptied each time a route is picked from the dialog,
     * so only one route's labels show at once.
     */
    private var naviAnnotationManager: PointAnnotationManager? = null
    /**
     * Holds the estate marker and, after showRoute, the current-location marker; like
     * naviAnnotationManager it is created only when the estate has a location and its pin is
     * shown.
     */
    private var estateAnnotationManager: PointAnnotationManager? = null
    /**
     * Compared with EstateType codes to choose the buttons, captions and preview adapter;
     * updateMapPreview does nothing while it is null.
     */
    private var kindCode: String? = null
    /**
     * Stays null until setEstate receives a latitude and longitude that both parse as doubles;
     * route tracking, the crime label and the "own pin" skip depend on it.
     */
    private var estateLocation: Point? = null
    /**
     * First field of routeParams, the destination string sent to the route search.
     */
    private var startName: String? = null
    /**
     * Listing behind the request and detail buttons; its id is also used to drop the estate itself
     * from nearby-search results.
     */
    private var estateData: PropertyListing? = null
    /**
     * When true, updateMapPreview skips the initial caption and refreshAnnotations redraws pins
     * from estateList; when false, refreshAnnotations returns at once.
     */
    var refreshPending: Boolean = false
    /**
     * Key looked up in estatePinSymbols after a redraw so the preview of the previously chosen pin
     * can be reopened.
     */
    var selectedId: String? = null
    /**
     * Makes the search hint toast appear once per instance, shared by all three nearby-search
     * buttons.
     */
    private var tipShown: Boolean = false
    /**
     * At most one route dialog is kept; a new one cancels the old, and picking a route or pressing
     * cancel clears the reference.
     */
    private var routeDialog: AlertDialog? = null

    /**
     * Caption type used while the tutorial is pending; 0 matches none of the three pin states
     * below, so showCaption hides the caption then and leaves the space to the tutorial.
     */
    private val tutorialMode: Int = 0
    /**
     * Supplies childItems, propertyIds and names for the rental detail button in mode 4.
     */
    private var currentEstate: PropertyItem = PropertyItem()
    /**
     * When false, no estate marker, navi manager or navi button is created, and the captions use
     * the no-pin text.
     */
    private var showEstatePin = true

    /**
     * Preference key whose value is "true" once the tutorial's last step is dismissed; an empty
     * value means the tutorial is still due.
     */
    private val tutorialKey = "EstateDetailsMapFragment_key_estate_tutorial_init_showed"
    /**
     * Caption states read by showCaption; updateMapPreview picks one of them, or tutorialMode, at
     * first display.
     */
    private val noPinState = 1
    private val estatePinState = 2
    private val realtorPinState = 3

    fun getAnnotationManager(): PointAnnotationManager? {
        return this.annotationManager
    }

    /**
     * Stores the estate data that updateMapPreview later reads. If either coordinate is missing or
     * not numeric, estateLocation keeps whatever value it had before rather than being reset.
     */
    fun setEstate(latitude: String?, longitude: String?, showPin: Boolean, startName: String?, kindCode: String?, listing: PropertyListing?, item: PropertyItem) {
        this.kindCode = kindCode
        if (latitude?.toDoubleOrNull() != null && longitude?.toDoubleOrNull() != null) {
            this.estateLocation = MarkerHelper.parsePoint(latitude, longitude)
        }
        this.showEstatePin = showPin
        this.startName = startName
        this.estateData = listing
        this.currentEstate = item
    }

    /**
     * Origin string written by startLocationTracking as a label followed by longitude and
     * latitude, for example "<label>,139.7,35.6".
     */
    private var startLocation: String = ""
    /**
     * Destination string in the form name,longitude,latitude; longitude comes first, matching
     * startLocation.
     */
    private var routeParams: String = ""

    /**
     * Draws a text-only landmark view at a point through naviAnnotationManager, so it is cleared
     * together with the other route labels when another route is picked.
     */
    fun addPinLabel(pinLabel: String, beforeLatLng: Point) {
        val mapboxMap = mapboxBaseFragment.mapboxMap ?: return
        // Reuses the expandable landmark list layout as a label; the genre field is hidden so only
        // pinLabel shows.
        val view = LayoutInflater.from(this.topActivity).inflate(R.layout.search_map_pin_landmark_expandable_list, null as ViewGroup?)
        view.findViewById<View>(R.id.genreText).visibility = View.GONE
        (view.findViewById<View>(R.id.valueText) as TextView).text = pinLabel
        MarkerHelper.addViewMarker(mapboxMap, this.naviAnnotationManager, pinLabel, view, beforeLatLng)
    }

    /**
     * Marks the current location, frames both points, and then asks for route candidates from
     * `from` to `to`, which are the startLocation and routeParams strings.
     */
    fun showRoute(nowLatLng: Point, estateLatLng: Point, from: String, to: String) {
        val mapboxMap = mapboxBaseFragment.mapboxMap ?: return
        MarkerHelper.addResourceMarker(this.topActivity, mapboxMap, this.estateAnnotationManager, true, 2131231629, nowLatLng)
        // The bounds cover both points, and the padding of 30 keeps the two markers off the screen
        // edge.
        val boundsBuilder = LatLngBounds.LatLngBoundsBuilder()
        boundsBuilder.addPoint(nowLatLng)
        boundsBuilder.addPoint(estateLatLng)
        val bounds = boundsBuilder.build()
        mapboxMap.easeCameraTo(CameraOptionsFactory.forBounds(mapboxMap, bounds, 30.0))
        // Warns that transfer-station and exit positions may be inaccurate, before the route list
        // appears.
        SearchViewHelper.showToast(this.topActivity, "連絡駅地点や、到着駅の出口地点の位置は正確でない場合があります。ご注意ください。", Toast.LENGTH_SHORT)
        // A null response returns early, and a parse error or a failed request is dropped, so no
        // dialog appears in those cases.
        NaviApiService(this.topActivity).searchRouteList(object : ConditionListener {
            override fun onSuccess(jsonObject: JSONObject?) {
                try {
                    showRouteDialog(TransitJsonParser.parseRouteData(jsonObject ?: return))
                } catch (e: JSONException) {
                }
            }

            override fun onFailure(error: OkHttpCommonManager.Result?) {}
        }, from, to)
    }

    /**
     * Receives nearby-search results from every search button. It drops the current estate, saves
     * the rest for refreshAnnotations, clears the old pins and then draws the new ones.
     */
    private val estateListCallback = object : EstateListCallback {
        override fun onEstatesLoaded(estates: List<PropertyItem>) {
            // A result that arrives after the fragment left its activity is ignored, because the
            // views and annotations would no longer belong to a live screen.
            if (!mapboxBaseFragment.isAdded) {
                return
            }
            val list: MutableList<PropertyItem> = ArrayList()
            // Items whose key equals the listing id are the estate already marked by its own pin,
            // so they are left out.
            val estateId = estateData?.id
            for (propertyItem in estates) {
                if (propertyItem.key != estateId) {
                    list.add(propertyItem)
                }
            }
            // Stored before the empty check, so an empty result also clears what
            // refreshAnnotations would redraw.
            setEstateList(list)
            // Old pins are removed even when the result is empty, so the map never keeps pins from
            // the previous area.
            mapboxBaseFragment.estatePinItems.clear()
            mapboxBaseFragment.estatePinSymbols.clear()
            annotationManager?.deleteAll()
            // An empty list shows a hint to change the zoom and search again, and no pins are
            // added.
            if (list.isEmpty()) {
                SearchViewHelper.showToast(topActivity, "このエリアにお探しの物件は見当たりません。地図の縮尺を変えて再検索すると見つかりやすくなります。", Toast.LENGTH_LONG)
                return
            }
            // The favorite flag is set when the project store contains either the item's category
            // or its primaryAddress.
            for (propertyItem in list) {
                val favorite = mapboxBaseFragment.intentManager?.realEstateManager?.projectStore?.containsCrossId(propertyItem.category) == true ||
                        mapboxBaseFragment.intentManager?.realEstateManager?.projectStore?.containsCrossId(propertyItem.primaryAddress) == true
                propertyItem.isFavorite = favorite
            }
            // agentName and sellerMemo are used as the latitude and longitude strings; items
            // failing hasValidCoordinates get no pin.
            val validItems: MutableList<PropertyItem> = ArrayList()
            for (propertyItem in list) {
                if (MarkerHelper.hasValidCoordinates(propertyItem.agentName, propertyItem.sellerMemo)) {
                    validItems.add(propertyItem)
                }
            }
            // An item is skipped only when both strings equal the estate's coordinates as text.
            // For example, with the estate at 35.6, 139.7, an item at "35.6","139.8" is still
            // pinned, and one at "35.6","139.7" is not.
            for (propertyItem in validItems) {
                // Skip the pin sitting exactly on the estate itself
                if (propertyItem.agentName == estateLocation?.getLatitude()?.toString()) {
                    if (propertyItem.sellerMemo != estateLocation?.getLongitude()?.toString()) {
                        mapboxBaseFragment.addEstatePin(annotationManager, propertyItem)
                    }
                } else {
                    mapboxBaseFragment.addEstatePin(annotationManager, propertyItem)
                }
            }
        }
    }

    /**
     * Turns the parsed route catalog into one station list per route and shows them in a dialog.
     * Choosing a route draws its station labels and asks for the route again with the chosen
     * stations as via points.
     */
    private fun showRouteDialog(catalog: CatalogState) {
        if (catalog.entries.isEmpty()) {
            SearchViewHelper.showToast(this.topActivity, "ルート情報を取得できませんでした。", Toast.LENGTH_SHORT)
            return
        }
        // Cancels any dialog still open so that only one route list exists.
        routeDialog?.cancel()
        val inflater = topActivity.getSystemService("layout_inflater") as LayoutInflater
        routeDialog = AlertDialog.Builder(this.topActivity).create()
        // Registered with the session manager, which keeps the dialog together with the activity's
        // other dialogs.
        routeDialog?.let { topActivity.loginSessionManager.register(it) }
        // The window's content view is replaced further down with the route list layout, after the
        // dialog is shown.
        routeDialog!!.show()
        val window = routeDialog!!.window
        val viewInflate = inflater.inflate(R.layout.navi_route_list, null as ViewGroup?)
        val listView = viewInflate.findViewById<View>(R.id.navi_route_list_item) as ListView
        val routes: MutableList<List<Map<String, String>>> = ArrayList()
        // Each entry is one route; a station code repeated across its groups is added only once,
        // at its first group.
        for ((_, keywordBannerSet) in catalog.entries) {
            val stations: MutableList<Map<String, String>> = ArrayList()
            val seenCodes: MutableSet<String> = HashSet()
            for (itemGroup in keywordBannerSet.banners) {
                for (code in itemGroup.items) {
                    if (seenCodes.contains(code)) {
                        continue
                    }
                    seenCodes.add(code)
                    // Codes missing from catalog.grouped are skipped; the rest get the group's
                    // label stored under RailName, which is later used in the pin labels.
                    if (catalog.grouped.containsKey(code)) {
                        val station = catalog.grouped[code] as MutableMap<String, String>?
                        station?.put("RailName", itemGroup.label)
                        stations.add(station!!)
                    }
                }
            }
            routes.add(stations)
        }
        val routeListAdapter = RouteListAdapter(this.topActivity, routes)
        listView.adapter = routeListAdapter
        // On selection the previous route's labels are cleared, and the chosen route is walked in
        // order to build station labels and a list of station codes.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val stationCodes: MutableList<String> = ArrayList()
            naviAnnotationManager?.deleteAll()
            val route = routeListAdapter.getItem(position) as List<Map<String, String>>
            val routeNames: MutableList<String> = ArrayList()
            val stationNames: MutableList<String> = ArrayList()
            var previousName: String? = null
            var previousPoint: Point? = null
            for (station in route) {
                var name = station["Name"]
                val stationCode = station["StationCode"]
                // A row with a StationCode is a station. It adds a label at the previous station's
                // point naming the segment from that station to this one, with the rail name on
                // its own line when present.
                if (!TextUtils.isEmpty(stationCode)) {
                    stationCodes.add(stationCode!!)
                    stationNames.add(name!!)
                    routeNames.add(name)
                    // Appends the station suffix so that labels read uniformly whether or not the
                    // name already ends with it.
                    if (!name.endsWith("駅")) {
                        name = name + "駅"
                    }
                    if (!TextUtils.isEmpty(previousName) && previousPoint != null) {
                        val railPrefix = if (!TextUtils.isEmpty(station["RailName"])) station["RailName"] + "\n" else ""
                        addPinLabel(railPrefix + previousName + "-" + name, previousPoint)
                    }
                    // Missing coordinates become empty strings; the point parsed from them is used
                    // for the next segment label.
                    val lat = station["lat"] ?: ""
                    val lon = station["lon"] ?: ""
                    previousPoint = MarkerHelper.parsePoint(lat, lon)
                    previousName = name
                    continue
                }
                // A row without StationCode is a transfer segment. SecTime in seconds becomes
                // minutes by whole division plus one, so 330 s gives 5 + 1 = 6 and 0 or missing
                // gives 1.
                val minutes = StringUtils.toIntOrDefault(station["SecTime"], 0) / 60 + 1
                val type = station["Type"]
                // Type "128" segments get a label with the minute count; every other type gets the
                // generic "other transport" label.
                if (!TextUtils.isEmpty(type) && StringUtils.isEqual(type, "128")) {
                    routeNames.add("徒歩(" + minutes + "分)")
                } else {
                    routeNames.add("その他の交通機関利用")
                }
            }
            // The last station gets an alighting label at its own point, since no following
            // station adds one.
            if (!TextUtils.isEmpty(previousName) && previousPoint != null) {
                addPinLabel("降車 " + previousName, previousPoint)
            }
            // The transit-app link is shown only when the route has at least one station name; it
            // opens with the first and last station names as from and to.
            if (mapboxBaseFragment.rootView != null && !ConditionJsonParser.isNullOrEmptyList(stationNames)) {
                val rootView = mapboxBaseFragment.rootView!!
                val transitLabel = rootView.findViewById<View>(R.id.ytrainLabel)
                transitLabel.visibility = View.VISIBLE
                val simpleDraweeView = rootView.findViewById<View>(R.id.ytrainImg) as SimpleDraweeView
                simpleDraweeView.setImageURI(Uri.parse("https://icons.example/c/icon/s/bsc/2.0/transit80.png"), topActivity)
                transitLabel.setOnClickListener {
                    val url = "ytransit://conditions?from=" + stationNames[0] + "&to=" + stationNames[stationNames.size - 1]
                    val intent = Intent()
                    intent.action = "android.intent.action.VIEW"
                    intent.data = Uri.parse(url)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setPackage("jp.co.weltalin.android.apps.transit")
                    // If no activity handles the VIEW intent, an install dialog is shown instead;
                    // accepting it opens the app's store page.
                    try {
                        topActivity.startActivity(intent)
                    } catch (e: Exception) {
                        val builder = AlertDialog.Builder(topActivity)
                        builder.setTitle("対象のアプリがありません")
                        builder.setMessage("アプリをインストールしてください。")
                        builder.setPositiveButton("インストールする") { _, _ ->
                            topActivity.startActivity(
                                Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=jp.co.weltalin.android.apps.transit"))
                            )
                        }
                        builder.setNegativeButton("キャンセル") { _, _ -> }
                        val alertDialog = builder.show()
                        topActivity.loginSessionManager.register(alertDialog)
                    }
                }
            }
            // Uses the intermediate stations as via points. For codes [A,B,C,D] this gives
            // subList(1,3) = "B,C"; with one or two codes the range is empty and via is "". It is
            // null only when there are no codes.
            val via = if (!ConditionJsonParser.isNullOrEmptyList(stationCodes)) {
                TextUtils.join(",", stationCodes.subList(minOf(1, stationCodes.size - 1), stationCodes.size - 1))
            } else {
                null
            }
            // The result goes to MapStyleLoader with this instance, and the dialog closes at once
            // without waiting for that response.
            NaviApiService(this.topActivity).searchRouteWithVia(MapStyleLoader(this), startLocation, routeParams, via)
            routeDialog?.dismiss()
            routeDialog = null
        }
        // Setting the content on the window after show() replaces the dialog's default layout with
        // the route list.
        window?.setContentView(viewInflate)
        val cancelButton = window?.findViewById<View>(R.id.cancelButton)
        cancelButton?.setOnClickListener {
            routeDialog?.dismiss()
            routeDialog = null
        }
    }

    /**
     * Needs an estate location and returns otherwise. It builds the destination string and then
     * starts a route on each location update the provider delivers.
     */
    fun startLocationTracking() {
        val location = this.estateLocation ?: return
        routeParams = startName + "," + location.getLongitude() + "," + location.getLatitude()
        LocationProvider(this.topActivity).requestLocation(object : LocationListener {
            override fun onLocationChanged(current: Location) {
                val latLng = MarkerHelper.createPoint(current.latitude, current.longitude)
                // The current position is stored as the origin string before showRoute, because
                // showRoute reads it back through getStartLocation.
                setStartLocation("開始地点," + current.longitude + "," + current.latitude)
                showRoute(latLng, location, getStartLocation(), getRouteParams())
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        })
    }

    /**
     * Centers on the estate, or on the configured default location when there is none, at the far
     * zoom level, and then resets the bearing so north points up.
     */
    fun moveCameraToEstate() {
        val mapboxMap = mapboxBaseFragment.mapboxMap ?: return
        if (estateLocation != null) {
            val builder = CameraOptions.Builder()
            mapboxMap.setCamera(builder.center(estateLocation!!).zoom(AppConfig.zoomLevelFar).build())
        } else {
            val builder = CameraOptions.Builder()
            mapboxMap.setCamera(builder.center(AppConfig.defaultLocation).zoom(AppConfig.zoomLevelFar).build())
        }
        AbstractMapFragment.resetBearing(mapboxBaseFragment.mapView)
    }

    /**
     * Redraws the nearby-estate pins from the stored list when a refresh is pending, with the same
     * favorite, coordinate and own-estate rules as the search callback. It then reopens the
     * preview of selectedId if that pin exists again.
     */
    fun refreshAnnotations() {
        if (!refreshPending) {
            return
        }
        // Only the fragment's pin maps are cleared here; the annotation manager is not emptied
        // first.
        mapboxBaseFragment.estatePinSymbols.clear()
        mapboxBaseFragment.estatePinItems.clear()
        for (propertyItem in estateList) {
            val favorite = mapboxBaseFragment.intentManager?.realEstateManager?.projectStore?.containsCrossId(propertyItem.category) == true ||
                    mapboxBaseFragment.intentManager?.realEstateManager?.projectStore?.containsCrossId(propertyItem.primaryAddress) == true
            propertyItem.isFavorite = favorite
        }
        val validItems: MutableList<PropertyItem> = ArrayList()
        for (propertyItem in estateList) {
            if (MarkerHelper.hasValidCoordinates(propertyItem.agentName, propertyItem.sellerMemo)) {
                validItems.add(propertyItem)
            }
        }
        for (propertyItem in validItems) {
            if (propertyItem.agentName == estateLocation?.getLatitude()?.toString()) {
                if (propertyItem.sellerMemo != estateLocation?.getLongitude()?.toString()) {
                    mapboxBaseFragment.addEstatePin(annotationManager, propertyItem)
                }
            } else {
                mapboxBaseFragment.addEstatePin(annotationManager, propertyItem)
            }
        }
        // A null selectedId or a pin that is no longer present ends the refresh without opening a
        // preview.
        val annotation = mapboxBaseFragment.estatePinSymbols[selectedId] as PointAnnotation? ?: return
        showEstatePreview(annotation)
    }

    /**
     * Shrinks and fades out the caption and then sets it to GONE, but only while it is visible and
     * not already animating.
     */
    fun hideCaption() {
        val rootView = mapboxBaseFragment.rootView
        val caption = rootView?.findViewById<View>(R.id.captionLayout) ?: return
        // A running animation stores itself in the view's tag, so a second hide request does not
        // start a competing animation.
        if (caption.visibility == View.VISIBLE && caption.tag !is Animator) {
            createCaptionAnimator(
                false,
                mapboxBaseFragment.captionFadeDuration,
                caption,
                { caption.visibility = View.VISIBLE },
                { },
                { caption.visibility = View.GONE }
            ).start()
        }
    }

    /**
     * Builds, but does not start, an animator that scales and fades the view together: 0.1 → 1.0
     * when showing, 1.0 → 0.1 when hiding. The callers' lambdas run at start, on each frame and at
     * the end.
     */
    fun createCaptionAnimator(
        show: Boolean,
        duration: Long = 400L,
        view: View,
        animationStart: (Animator) -> Unit,
        animationUpdate: (Animator) -> Unit,
        animationEnd: (Animator) -> Unit
    ): ValueAnimator {
        val from: Float
        val to: Float
        if (show) {
            from = 0.1f
            to = 1.0f
        } else {
            to = 0.1f
            from = 1.0f
        }
        return ValueAnimator.ofFloat(from, to).also { animator ->
            animator.duration = duration
            // Scale and alpha follow each animated value; a value that is not a Float is skipped,
            // and the update callback is skipped with it.
            animator.addUpdateListener { animation ->
                val value = animation.animatedValue as? Float
                if (value != null) {
                    view.scaleX = value
                    view.scaleY = value
                    view.alpha = value
                    animationUpdate(animation)
                }
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // The tag marks a running caption animation
                    view.tag = animation
                    // The start values are set before the first frame and the view is made
                    // visible, so a view that was GONE appears from the small, faint state.
                    view.scaleX = from
                    view.scaleY = from
                    view.alpha = from
                    view.visibility = View.VISIBLE
                    animationStart(animation)
                }

                // Clears the running-animation mark and fixes the final values in place; callers
                // that hide set visibility in animationEnd.
                override fun onAnimationEnd(animation: Animator) {
                    view.tag = null
                    view.scaleX = to
                    view.scaleY = to
                    view.alpha = to
                    animationEnd(animation)
                }
            })
        }
    }

    /**
     * Replaces the list that refreshAnnotations redraws; the search callback calls it with the
     * filtered results.
     */
    fun setEstateList(list: List<PropertyItem>) {
        this.estateList = list
    }

    private var estateList: List<PropertyItem> = ArrayList()

    fun setStartLocation(startLocation: String) {
        this.startLocation = startLocation
    }

    fun getStartLocation(): String {
        return startLocation
    }

    fun getTutorialKey(): String {
        return tutorialKey
    }

    fun getEstateLocation(): Point? {
        return estateLocation
    }

    fun getRouteParams(): String {
        return routeParams
    }

    /**
     * Opens a full-screen pager over all current nearby-estate pins, starting at the tapped one.
     * The pin's data must carry an "id", and the intent and real-estate managers must exist,
     * otherwise nothing opens.
     */
    fun showEstatePreview(symbol: PointAnnotation) {
        val id = symbol.getData()?.asJsonObject?.get("id")?.asString ?: return
        val intentManager = mapboxBaseFragment.intentManager ?: return
        val realEstateManager = intentManager.realEstateManager ?: return
        val containerView = (topActivity.getSystemService("layout_inflater") as LayoutInflater).inflate(R.layout.map_preview_estate_dialog, null as ViewGroup?)
        containerView.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.image_viewer_background_color))
        val itemMap: HashMap<Int, PropertyItem> = HashMap()
        // Each pin gets its position in estatePinItems' value order as sortOrder, and itemMap maps
        // that position to the item for the adapter.
        for ((index, propertyItem) in mapboxBaseFragment.estatePinItems.values.toList().withIndex()) {
            propertyItem.sortOrder = index
            itemMap[index] = propertyItem
        }
        // A tapped id missing from estatePinItems starts at position 0.
        val sortOrder = mapboxBaseFragment.estatePinItems[id]?.sortOrder ?: 0
        val controlViewPager = containerView.findViewById<View>(R.id.details_estate_image_view) as ControlViewPager
        // MapPreviewPagerAdapter is used only for rental listings while mapVisible is false; the
        // cast to EstateMapFragment is evaluated only for rental, because the first test
        // short-circuits.
        val adapter: PagerAdapter = if (!StringUtils.isEqual(kindCode, EstateType.RENTAL.code)
            || (mapboxBaseFragment as EstateMapFragment).mapVisible
        ) {
            MapPreviewPagerAdapter2(topActivity, itemMap, this, realEstateManager.recentListingStore)
        } else {
            MapPreviewPagerAdapter(topActivity, itemMap, this, realEstateManager.recentListingStore)
        }
        controlViewPager.adapter = adapter
        // Starts far from zero so that paging left has room. For 4 pins and sortOrder 2 the start
        // page is 4*50+2 = 202.
        controlViewPager.currentItem = itemMap.size * 50 + sortOrder
        (containerView.findViewById<View>(R.id.preview_header_count) as TextView).text =
            (sortOrder + 1).toString() + " / " + StringUtils.formatCount(itemMap.size)
        containerView.findViewById<View>(R.id.preview_header_close)
        // Tapping the background closes the overlay.
        containerView.setOnClickListener {
            topActivity.dismissOverlay()
        }
        // Arrows appear only when there is more than one pin; the right arrow is the left image
        // mirrored horizontally.
        if (itemMap.size > 1) {
            val leftArrow = containerView.findViewById<View>(R.id.list_image_left_arrow) as ImageView
            val rightArrow = containerView.findViewById<View>(R.id.list_image_right_arrow) as ImageView
            val decodeResource = BitmapFactory.decodeResource(topActivity.resources, R.drawable.img_arrow_left)
            leftArrow.setImageBitmap(decodeResource)
            leftArrow.visibility = View.VISIBLE
            val matrix = Matrix()
            matrix.preScale(-1.0f, 1.0f)
            rightArrow.setImageBitmap(Bitmap.createBitmap(decodeResource, 0, 0, decodeResource.width, decodeResource.height, matrix, false))
            rightArrow.visibility = View.VISIBLE
            leftArrow.setOnClickListener {
                // The left arrow stops at page 0, while the right arrow has no upper check.
                if (controlViewPager.currentItem > 0) {
                    controlViewPager.currentItem = controlViewPager.currentItem - 1
                }
                EstateDetailViews.updateImagePreview(controlViewPager, itemMap.size, 2, containerView)
            }
            rightArrow.setOnClickListener {
                controlViewPager.currentItem = controlViewPager.currentItem + 1
                EstateDetailViews.updateImagePreview(controlViewPager, itemMap.size, 2, containerView)
            }
        }
        controlViewPager.addOnPageChangeListener(PagerPageSelectedListener(controlViewPager, itemMap, containerView))
        // A swipe gesture slides the preview root out in the swipe's direction.
        controlViewPager.setCallback(object : ControlViewPager.SwipeListener {
            override fun onSwipe(controlViewPagerCallBack: SwipeDirection) {
                SearchViewHelper.slideOutPager(topActivity, controlViewPagerCallBack, R.id.preview_root_view)
            }
        })
        // Shown as an overlay on the activity with -1 for width and height and no offset.
        topActivity.showTopOverlay(containerView, -1, -1, 0, 0)
    }

    /**
     * Shows the caption text for a pin state and hides it after captionDisplayDelay. From half a
     * second after the call, any camera change hides it earlier.
     */
    fun showCaption(captionType: Int) {
        val rootView = mapboxBaseFragment.rootView ?: return
        val viewGroup = rootView.findViewById<View>(R.id.captionLayout) as ViewGroup
        viewGroup.visibility = View.VISIBLE
        val textView = viewGroup.findViewById<View>(R.id.warning) as TextView
        val resources = topActivity.resources
        if (topActivity.resources == null) {
            viewGroup.visibility = View.GONE
            textView.text = ""
            return
        }
        // Only states 1–3 have text; any other value, such as tutorialMode 0, hides the caption
        // and clears its text.
        if (captionType == noPinState) {
            textView.text = resources.getString(R.string.estate_details_mappreview_annotation_no_pin)
        } else if (captionType == estatePinState) {
            textView.text = resources.getString(R.string.estate_details_mappreview_annotation_estate)
        } else if (captionType == realtorPinState) {
            textView.text = resources.getString(R.string.estate_details_mappreview_annotation_realtor)
        } else {
            viewGroup.visibility = View.GONE
            textView.text = ""
        }
        // The Timer fires on its own daemon thread, so hideCaption is posted back through the
        // Handler of the thread that called showCaption; the timer cancels itself after its one
        // run.
        val handler = Handler()
        val timer = Timer(true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                handler.post { hideCaption() }
            }
        }, mapboxBaseFragment.captionDisplayDelay)
        // Removing before adding keeps a single camera listener when showCaption runs more than
        // once. The 500 ms delay keeps camera moves made while the screen is being set up from
        // hiding the caption at once.
        handler.postDelayed({
            mapboxBaseFragment.mapboxMap?.removeOnCameraChangeListener(cameraListener)
            mapboxBaseFragment.mapboxMap?.addOnCameraChangeListener(cameraListener)
        }, 500L)
    }

    /**
     * Any camera change calls hideCaption, which does nothing unless the caption is visible and
     * not already animating.
     */
    private val cameraListener = OnCameraChangeListener { hideCaption() }

    /**
     * Shows the one-time tutorial in map modes 4 and 5 while the stored flag is empty. It has one
     * caption step, plus a landmark step when the landmark button area is visible.
     */
    fun showTutorial() {
        if (mapboxBaseFragment.mapMode != 5 && mapboxBaseFragment.mapMode != 4) {
            return
        }
        if (!shouldShowTutorial(this.topActivity)) {
            return
        }
        val rootView = mapboxBaseFragment.rootView ?: return
        val resources = this.topActivity.resources ?: return
        val density = resources.displayMetrics.density
        val inflater = LayoutInflater.from(this.topActivity)
        val rect = Rect()
        this.topActivity.findViewById<View>(R.id.container).getGlobalVisibleRect(rect)
        // Converts the container's visible pixel size to dp with rounding; for example, 1080 px at
        // density 2.625 gives 411.4 + 0.5 → 411.
        val width = (rect.width() / density + 0.5f).toInt()
        val height = (rect.height() / density + 0.5f).toInt()
        val activity = this.topActivity
        val tutorialInfo = TutorialOverlay.TutorialInfo()
        tutorialInfo.customView = null
        tutorialInfo.defaultDesign = true
        tutorialInfo.drawerLocked = false
        val steps: MutableList<TutorialOverlay.TutorialInfo.Step> = ArrayList()
        val estateStep = TutorialOverlay.TutorialInfo.Step()
        val viewInflate = inflater.inflate(R.layout.estate_details_mapview_tutorial_caption, null as ViewGroup?, false)
        (viewInflate.findViewById<View>(R.id.warning) as TextView).text = resources.getString(
            if (showEstatePin) R.string.estate_details_mappreview_annotation_estate
            else R.string.estate_details_mappreview_annotation_no_pin
        )
        val caption = viewInflate.findViewById<View>(R.id.captionLayout)
        estateStep.contentView = viewInflate
        val stepLayout = TutorialOverlay.TutorialInfo.StepLayout()
        stepLayout.width = width
        stepLayout.height = height
        stepLayout.offsetX = 0
        stepLayout.offsetY = 64
        stepLayout.rules = intArrayOf(12, 14)
        estateStep.layoutStyle = stepLayout
        estateStep.placeholder = null
        estateStep.actionListener = (object : TutorialOverlay.TutorialInfo.OnStepActionListener {
            override fun onStepAction(view: View?, target: View?, overlay: TutorialOverlay?, step: TutorialOverlay.TutorialInfo.Step) {
                if (overlay == null) {
                    return
                }
                // When the step starts, the overlay is attached and laid out at the animation's
                // start, and its transition ends when the caption has grown to full size.
                createCaptionAnimator(
                    true,
                    view = caption,
                    animationStart = { overlay.attach(); overlay.addBackground(view, step); overlay.layoutDialog(view, target, step) },
                    animationUpdate = { },
                    animationEnd = { overlay.endTransition() }
                ).start()
            }
        })
        estateStep.dismissListener = (object : TutorialOverlay.TutorialInfo.OnFinishListener {
            override fun onFinish(view: View?, overlay: TutorialOverlay?) {
                // Dismissal shrinks the caption and advances the overlay only after the shrink
                // finishes.
                createCaptionAnimator(
                    false,
                    view = caption,
                    animationStart = { },
                    animationUpdate = { },
                    animationEnd = { overlay?.advance() }
                ).start()
                // With no landmark step, this is the last step, so the completion flag is written here.
                if (steps.size == 1) {
                    val edit = AppPrefs.getPreferences(topActivity).edit()
                    edit.putString(getTutorialKey(), "true")
                    edit.apply()
                }
            }
        })
        steps.add(estateStep)
        // The landmark step is added only when its button is on screen when the tutorial is built.
        if (rootView.findViewById<View>(R.id.nearLandMarkButtonArea).visibility == View.VISIBLE) {
            val landmarkStep = TutorialOverlay.TutorialInfo.Step()
            val landmarkView = inflater.inflate(R.layout.landmark_caption, null as ViewGroup?, false)
            val landmarkCaption = landmarkView.findViewById<View>(R.id.captionLayout)
            landmarkStep.contentView = landmarkView
            val landmarkLayout = TutorialOverlay.TutorialInfo.StepLayout()
            landmarkLayout.width = width
            landmarkLayout.height = height
            landmarkLayout.offsetX = 0
            landmarkLayout.offsetY = 64
            landmarkLayout.rules = intArrayOf(12, 14)
            landmarkStep.layoutStyle = landmarkLayout
            landmarkStep.placeholder = null
            landmarkStep.actionListener = (object : TutorialOverlay.TutorialInfo.OnStepActionListener {
                override fun onStepAction(view: View?, target: View?, overlay: TutorialOverlay?, step: TutorialOverlay.TutorialInfo.Step) {
                    // The landmark caption grows only after the first step's caption has shrunk,
                    // so the two captions never animate at the same time.
                    if (view != null && overlay != null && step != null) {
                        val stepAnimator = createCaptionAnimator(
                            true,
                            view = landmarkCaption,
                            animationStart = { overlay.attach(); overlay.addBackground(view, step); overlay.layoutDialog(view, target, step) },
                            animationUpdate = { },
                            animationEnd = { overlay.endTransition() }
                        )
                        // Hide the previous step's caption first, if it is still there
                        val previousCaption = steps[0].contentView?.findViewById<View>(R.id.captionLayout)
                        // Without a first-step caption view, the landmark caption starts at once.
                        if (previousCaption == null) {
                            stepAnimator.start()
                        } else {
                            createCaptionAnimator(
                                false,
                                view = previousCaption,
                                animationStart = { },
                                animationUpdate = { },
                                animationEnd = { stepAnimator.start() }
                            ).start()
                        }
                    }
                }
            })
            landmarkStep.dismissListener = (object : TutorialOverlay.TutorialInfo.OnFinishListener {
                override fun onFinish(view: View?, overlay: TutorialOverlay?) {
                    createCaptionAnimator(
                        false,
                        view = landmarkCaption,
                        animationStart = { },
                        animationUpdate = { },
                        animationEnd = { overlay?.advance() }
                    ).start()
                    // The completion flag is written when the landmark step, the last step, is
                    // dismissed.
                    val edit = AppPrefs.getPreferences(topActivity).edit()
                    edit.putString(getTutorialKey(), "true")
                    edit.apply()
                }
            })
            steps.add(landmarkStep)
        }
        // The steps list is handed over complete; the dismiss listeners keep a reference to the
        // same list.
        tutorialInfo.steps = steps
        activity.showPopup(tutorialInfo)
    }

    /**
     * Sets up the map screen for the current estate and map mode. It needs map, map view, root
     * view and kindCode, and does nothing if any is missing. Each block below turns on its own set
     * of managers, labels and buttons.
     */
    fun updateMapPreview() {
        val mapboxMap = mapboxBaseFragment.mapboxMap ?: return
        val mapView = mapboxBaseFragment.mapView ?: return
        val rootView = mapboxBaseFragment.rootView ?: return
        val kindCode = this.kindCode ?: return
        // Rental and used-apartment kinds publish an ArticleKind with their category label to the
        // intent manager; other kinds leave it untouched.
        if (StringUtils.isEqual(kindCode, EstateType.RENTAL.code) || StringUtils.isEqual(kindCode, EstateType.USED_APARTMENT.code)) {
            val articleKind = ArticleKind()
            articleKind.code = kindCode
            articleKind.name = EstateCategory.fromCode(kindCode)?.textLabel
            mapboxBaseFragment.intentManager?.articleKind = articleKind
        }
        // Only with a known location and a visible pin are the estate manager, the navi manager
        // and the navi button set up. Without them, addPinLabel and showRoute have no managers to
        // draw into.
        if (this.estateLocation != null && this.showEstatePin) {
            val pointAnnotationManager = mapView.createPointAnnotationManager()
            // Overlap and placement rules are all relaxed, so the estate marker and route markers
            // are drawn even where they collide with map labels.
            pointAnnotationManager.iconAllowOverlap = true
            pointAnnotationManager.textAllowOverlap = true
            pointAnnotationManager.textIgnorePlacement = true
            pointAnnotationManager.iconIgnorePlacement = true
            this.estateAnnotationManager = pointAnnotationManager
            MarkerHelper.addResourceMarker(this.topActivity, mapboxMap, pointAnnotationManager, true, 2131231637, this.estateLocation!!)
            val naviManager = mapView.createPointAnnotationManager()
            naviManager.iconAllowOverlap = true
            naviManager.textAllowOverlap = true
            naviManager.textIgnorePlacement = true
            naviManager.iconIgnorePlacement = true
            this.naviAnnotationManager = naviManager
            val naviButtonArea = rootView.findViewById<View?>(R.id.naviButtonArea)
            if (naviButtonArea != null) {
                naviButtonArea.visibility = View.VISIBLE
                naviButtonArea.setOnClickListener {
                    // The button is disabled for a second to absorb repeated taps. The toast
                    // wording depends on whether mapMode is 6.
                    EstateDetailViews.disableForDelay(it, 1000L)
                    val text: CharSequence = topActivity.getText(
                        if (mapboxBaseFragment.mapMode != 6) R.string.estate_details_mappreview_navi_estate
                        else R.string.estate_details_mappreview_navi_realtor
                    )
                    SearchViewHelper.showToast(topActivity, text.toString(), Toast.LENGTH_SHORT)
                    // Without fine-location permission, tracking waits for the permission result
                    // through PermissionResultCallback; with it, tracking starts now.
                    if (!PermissionHelper.hasActivityPermission(topActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                        topActivity.setPermissionCallback(PermissionResultCallback(this))
                        PermissionHelper.requestLocationPermission(topActivity)
                    } else {
                        startLocationTracking()
                    }
                }
            }
        }
        // Mode 5 used-apartment screens get a clickable nearby-pin manager and a search button
        // that looks for estates within the visible bounds.
        if (mapboxBaseFragment is EstateMapFragment && mapboxBaseFragment.mapMode == 5
            && StringUtils.isEqual(kindCode, EstateType.USED_APARTMENT.code)
        ) {
            val pinManager = mapView.createPointAnnotationManager()
            pinManager.iconAllowOverlap = true
            pinManager.textAllowOverlap = true
            pinManager.textIgnorePlacement = true
            pinManager.iconIgnorePlacement = true
            this.annotationManager = pinManager
            // Returning true marks the click as handled by this listener.
            pinManager.addClickListener(OnPointAnnotationClickListener { symbol ->
                showEstatePreview(symbol)
                true
            })
            val searchButtonArea = rootView.findViewById<View?>(R.id.estateSearchButtonArea)
            if (searchButtonArea != null) {
                searchButtonArea.visibility = View.VISIBLE
            }
            if (searchButtonArea != null) {
                searchButtonArea.setOnClickListener {
                    AnalyticsLogger.sendScreenLog(topActivity, PageScreen.MAP_PREVIEW, "detailmap", "near_estate", "3", kindCode)
                    EstateDetailViews.disableForDelay(searchButtonArea)
                    if (!tipShown) {
                        SearchViewHelper.showToast(topActivity, "付近の物件を地図上に表示します", Toast.LENGTH_LONG)
                        tipShown = true
                    }
                    val searchService = MapSearchApiService(topActivity)
                    // Errors from this search are not shown to the user; results and emptiness are
                    // reported by estateListCallback alone.
                    searchService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                    searchService.resultListener = estateListCallback
                    searchService.search(mapboxBaseFragment.visibleBounds)
                }
            }
        }
        // The first caption is shown once per fragment, because locationRequested stays set
        // afterwards, and it is skipped during a refresh.
        if (!refreshPending && !mapboxBaseFragment.locationRequested) {
            // Outside modes 4 and 5, the realtor text is used when a pin is shown and the no-pin
            // text otherwise. In modes 4 and 5, a pending tutorial gives tutorialMode, which hides
            // the caption; otherwise the estate text or the no-pin text is used.
            val captionType = if (mapboxBaseFragment.mapMode != 5 && mapboxBaseFragment.mapMode != 4) {
                if (estateLocation == null) noPinState else if (!showEstatePin) noPinState else realtorPinState
            } else if (shouldShowTutorial(topActivity)) {
                tutorialMode
            } else {
                if (estateLocation != null && showEstatePin) estatePinState else noPinState
            }
            showCaption(captionType)
            mapboxBaseFragment.locationRequested = true
        }
        // The crime-map label is hidden in mode 4 and shown in mode 5 when the estate has a
        // location; in other modes it is left as the layout has it.
        val crimeLabel = rootView.findViewById<View>(R.id.ymapCrimeLabel)
        if (mapboxBaseFragment.mapMode == 4) {
            crimeLabel.visibility = View.GONE
        } else if (estateLocation != null && mapboxBaseFragment.mapMode == 5) {
            val crimeImage = rootView.findViewById<View>(R.id.ymapCrimeImg) as SimpleDraweeView
            crimeImage.setImageURI(Uri.parse("https://icons.example/c/icon/s/bsc/2.0/maps80.png"), topActivity)
            crimeLabel.visibility = View.VISIBLE
            crimeLabel.setOnClickListener {
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.MAP_PREVIEW, "detailmap", "ymapcrime", "0", kindCode)
                // Opens the external map app in its crime mode at the estate's coordinates, at
                // zoom 17.
                val url = "yjmap://mode/?modetype=crime&lat=" + estateLocation!!.getLatitude() + "&lon=" + estateLocation!!.getLongitude() + "&zoom=17"
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                intent.data = Uri.parse(url)
                intent.setPackage("jp.co.weltalin.android.apps.map")
                try {
                    val packageManager = topActivity.packageManager
                    var isSupportedVersion = false
                    // Finds the target package among the installed applications; its absence means
                    // not installed, and a versionCode below 296 means too old for this link.
                    val installedApplications = packageManager.getInstalledApplications(0)
                    var isInstalled = true
                    try {
                        var mapPackage: PackageInfo? = null
                        for (applicationInfo in installedApplications) {
                            val packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 128)
                            if (StringUtils.isEqual(packageInfo.packageName, "jp.co.weltalin.android.apps.map")) {
                                mapPackage = packageInfo
                                break
                            }
                        }
                        if (mapPackage == null) {
                            isInstalled = false
                        } else if (mapPackage.versionCode >= 296) {
                            isSupportedVersion = true
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        // A package that vanishes during the scan counts as supported, so the
                        // intent is still tried.
                        isSupportedVersion = true
                    }
                    // Installed and new enough starts the app; not installed offers an install
                    // dialog; installed but older offers an update dialog.
                    if (isSupportedVersion && isInstalled) {
                        mapboxBaseFragment.startActivity(intent)
                    } else if (!isInstalled) {
                        val builder = AlertDialog.Builder(topActivity)
                        builder.setTitle("対象のアプリがありません")
                        builder.setMessage("Atlas Goアプリをインストールしてください。")
                        builder.setPositiveButton("インストールする") { _, _ ->
                            mapboxBaseFragment.startActivity(
                                Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=jp.co.weltalin.android.apps.map"))
                            )
                        }
                        builder.setNegativeButton("キャンセル") { _, _ -> }
                        val alertDialog = builder.show()
                        topActivity.loginSessionManager.register(alertDialog)
                    } else {
                        val builder = AlertDialog.Builder(topActivity)
                        builder.setMessage("Atlas Goアプリを更新してください。")
                        builder.setPositiveButton("アップデートする") { _, _ ->
                            mapboxBaseFragment.startActivity(
                                Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=jp.co.weltalin.android.apps.map"))
                            )
                        }
                        builder.setNegativeButton("キャンセル") { _, _ -> }
                        val alertDialog = builder.show()
                        topActivity.loginSessionManager.register(alertDialog)
                    }
                } catch (e: Exception) {
                    val builder = AlertDialog.Builder(topActivity)
                    builder.setTitle("対象のアプリがありません")
                    builder.setMessage("Atlas Goアプリをインストールしてください。")
                    builder.setPositiveButton("インストールする") { _, _ ->
                        mapboxBaseFragment.startActivity(
                            Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=jp.co.weltalin.android.apps.map"))
                        )
                    }
                    builder.setNegativeButton("キャンセル") { _, _ -> }
                    val alertDialog = builder.show()
                    topActivity.loginSessionManager.register(alertDialog)
                }
            }
        }
        // Rental listings in mode 4 get the detail button instead of the request button; in mode 5
        // they get the nearby-news button.
        if (StringUtils.isEqual(kindCode, EstateType.RENTAL.code)) {
            if (mapboxBaseFragment.mapMode == 4) {
                rootView.findViewById<View>(R.id.button_area).visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.button_request).visibility = View.GONE
                val detailButton = rootView.findViewById<View>(R.id.button_detail)
                detailButton.visibility = View.VISIBLE
                // More than one room opens a comparison dialog of all rooms, exactly one room
                // opens the estate detail screen, and zero rooms makes the button do nothing.
                val hasRooms = currentEstate.childItems.size > 1
                if (hasRooms) {
                    (rootView.findViewById<View>(R.id.button_detail_text) as TextView).text = "部屋情報を見る"
                }
                detailButton.setOnClickListener {
                    val intentManager = mapboxBaseFragment.intentManager ?: return@setOnClickListener
                    val realEstateManager = intentManager.realEstateManager ?: return@setOnClickListener
                    EstateDetailViews.disableForDelay(it, 2000L)
                    AnalyticsLogger.sendScreenLog(topActivity, PageScreen.MAP_PREVIEW, "detailmap", "detail", "0", kindCode)
                    if (hasRooms) {
                        val rooms = ArrayList<PropertyItem>()
                        for (roomDetail in currentEstate.childItems) {
                            rooms.add(EstateMapper.toEstateInfoFromGroup(roomDetail))
                        }
                        val compareDialog = CompareEstateDialog(topActivity, topActivity, rooms, realEstateManager.recentListingStore)
                        compareDialog.show()
                        topActivity.loginSessionManager.register(compareDialog)
                    } else if (currentEstate.childItems.size == 1) {
                        // The detail title is primaryLabel when the estate groups several property
                        // ids, and fallbackName otherwise, with "" when the chosen one is null.
                        val name = if (currentEstate.propertyIds.size > 1) {
                            currentEstate.primaryLabel ?: ""
                        } else {
                            currentEstate.fallbackName ?: ""
                        }
                        val fragment = EstateDetailFragment4.newInstance(
                            estateData?.articleId ?: "",
                            estateData?.id ?: "",
                            estateData?.typeCode ?: "",
                            name,
                            false,
                            false,
                            true,
                            AnalyticsLogger.DisplayMode.MAP
                        )
                        val fragmentManager = topActivity.supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        val transaction = fragmentTransaction.replace(R.id.container, fragment)
                        // Added to the back stack, so Back returns to this map; committed through
                        // the pending manager rather than directly.
                        transaction.addToBackStack(null)
                        topActivity.getPendingFragmentManager().commitTransaction(transaction)
                    }
                }
            } else if (mapboxBaseFragment.mapMode == 5) {
                setupNewsButton(this.topActivity, rootView)
            }
        }
        // The request button appears in mode 5 for any kind except new apartments, and only when
        // listing data exists, since building the request URL needs it.
        if (mapboxBaseFragment.mapMode == 5 && !StringUtils.isEqual(kindCode, EstateType.NEW_APARTMENT.code) && this.estateData != null) {
            val buttonArea = rootView.findViewById<View>(R.id.button_area) as LinearLayout
            val requestButton = rootView.findViewById<View>(R.id.button_request)
            buttonArea.visibility = View.VISIBLE
            requestButton.setOnClickListener {
                // Closes an open navigation drawer before leaving for the request screen.
                if (topActivity.navigationDrawer?.isDrawerOpen() == true) {
                    topActivity.navigationDrawer?.closeDrawer()
                }
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.MAP_PREVIEW, "detailmap", "request", "0", kindCode)
                // The URL builder fills the conditions map, and the same map is then passed to the
                // request fragment.
                val conditions = HashMap<String, Set<String>>()
                val requestUrl = InquiryUrlBuilder.buildDetailUrl(estateData!!, conditions, topActivity)
                FragmentNavigator.replaceFragment(topActivity, DataRequestFragment.create(conditions, requestUrl), null, true)
            }
        }
        // Rental screens in modes 4 and 5 replace the single search and external-app labels with
        // separate rental and used-apartment search buttons. The attribution margins are set to 8
        // dp on three sides and 140 dp on one.
        if (mapboxBaseFragment is EstateMapFragment && StringUtils.isEqual(kindCode, EstateType.RENTAL.code)
            && (mapboxBaseFragment.mapMode == 4 || mapboxBaseFragment.mapMode == 5)
        ) {
            rootView.findViewById<View>(R.id.estateSearchButtonArea).visibility = View.GONE
            rootView.findViewById<View>(R.id.y_search_news_near_here).visibility = View.GONE
            rootView.findViewById<View>(R.id.ymapCrimeLabel).visibility = View.GONE
            rootView.findViewById<View>(R.id.search_button_area).visibility = View.VISIBLE
            val margin = 8.pixels
            mapView.setAttributionMarginsEach(margin, margin, 140.pixels, margin)
            // Replaces any annotationManager made by the used-apartment block; that block needs
            // used-apartment kind, so the two never both run for one kind.
            val pinManager = mapView.createPointAnnotationManager()
            pinManager.iconAllowOverlap = true
            pinManager.textAllowOverlap = true
            pinManager.textIgnorePlacement = true
            pinManager.iconIgnorePlacement = true
            this.annotationManager = pinManager
            pinManager.addClickListener(OnPointAnnotationClickListener { symbol ->
                showEstatePreview(symbol)
                true
            })
            rootView.findViewById<View>(R.id.button_search_rent).setOnClickListener {
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.MAP_PREVIEW, "detailmap", "near_estate", "8", kindCode)
                EstateDetailViews.disableForDelay(it)
                if (!tipShown) {
                    SearchViewHelper.showToast(topActivity, "付近の賃貸物件を地図上に表示します", Toast.LENGTH_LONG)
                    tipShown = true
                }
                val searchService = MapSearchApiService(topActivity)
                searchService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                (mapboxBaseFragment as EstateMapFragment).mapVisible = false
                searchService.resultListener = estateListCallback
                searchService.search(mapboxBaseFragment.visibleBounds)
            }
            rootView.findViewById<View>(R.id.button_search_used_apart).setOnClickListener {
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.MAP_PREVIEW, "detailmap", "near_estate", "9", kindCode)
                EstateDetailViews.disableForDelay(it)
                if (!tipShown) {
                    SearchViewHelper.showToast(topActivity, "付近の中古マンションを地図上に表示します", Toast.LENGTH_LONG)
                    tipShown = true
                }
                val searchService = MapSearchApiService(topActivity)
                searchService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                (mapboxBaseFragment as EstateMapFragment).mapVisible = true
                searchService.usedMode = true
                searchService.resultListener = estateListCallback
                searchService.search(mapboxBaseFragment.visibleBounds)
            }
        }
    }

    /**
     * Shows the nearby-news button when the layout has it. A tap reverse-geocodes the current
     * camera center and passes the address to SearchAddressAction.
     */
    private fun setupNewsButton(activity: TopActivity, rootView: View) {
        val view = rootView.findViewById<View?>(R.id.y_search_news_near_here)
        if (view != null) {
            view.visibility = View.VISIBLE
            view.setOnClickListener {
                // Does nothing when the map or camera center is not available at tap time.
                val mapboxMap = mapboxBaseFragment.mapboxMap ?: return@setOnClickListener
                val center = mapboxMap.cameraState?.center ?: return@setOnClickListener
                val latitude = center.getLatitude()
                val longitude = center.getLongitude()
                val geocoder = ReverseGeoCoderApiService(activity)
                geocoder.setLocation(latitude, longitude)
                geocoder.setAddressCallback(SearchAddressAction(activity))
            }
            (rootView.findViewById<View>(R.id.y_search_news_near_here_img) as SimpleDraweeView)
                .setImageURI(Uri.parse("https://icons.example/c/icon/s/bsc/2.0/search80.png"), activity)
        }
    }

    // True while the tutorial has not been completed yet
    fun shouldShowTutorial(context: Context): Boolean {
        // An unset key reads as "", so the tutorial is due until the dismiss listeners store
        // "true".
        val shown: CharSequence? = AppPrefs.getPreferences(context).getString(tutorialKey, "")
        return shown != null && shown.isEmpty()
    }

    /**
     * Implemented by estateListCallback and assigned to each MapSearchApiService as its
     * resultListener.
     */
    interface EstateListCallback {
        fun onEstatesLoaded(estates: List<PropertyItem>)
    }
}
