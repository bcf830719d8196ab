/*
 * Shows bookmarked listings as pins on a Mapbox map, with a swipeable pager of item cards that
 * slides up from the bottom when a pin is selected. Stored favorites are merged into PropertyItem
 * objects and filtered into mapItems. Items without usable coordinates are resolved through a
 * geocoder before all pins are drawn. Selection state (selectedEstateId, selectedAnnotation,
 * pagerOpen) is shared between pin taps, pager swipes and camera changes. pagerOpen is set during
 * the fragment's own camera animations so that those moves do not clear the selection, while any
 * other camera change hides the pager and restores the pin's normal icon.
 */
package jp.co.weltalin.android.realestate.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener

import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import com.mapbox.maps.plugin.gestures.addOnMapLongClickListener

import app.estate.ui2.MarginAnimation
import app.camera.CallbackAnimatorListener
import app.camera.CameraConfig
import app.camera.CameraOptionsFactory
import app.camera.MarkerHelper
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.estate.ui.EstateMapPagerAdapter
import app.estate.ui.PropertyItem
import inquiry.MyPointController
import app.listing.GeoCoderCallback
import app.search4.AppConfig
import app.mapbox.util.createAnnotationManager
import app.mapbox.util.createPoint
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getData
import app.mapbox.util.getStyle
import app.mapbox.util.setCameraPosition
import app.search3.GeoCoderApiService
import app.search3.ListEntityMerger
import app.util2.AnalyticsLogger
import app.util2.StringUtils

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager

/**
 * Layout, pin managers, selection fields and the pin maps estatePinItems/estatePinSymbols come
 * from AbstractMapFragment. This class fills them from bookmarks and keeps them in step with the
 * pager.
 */
class BookmarkMapFragment : AbstractMapFragment() {
    private var mapPager: ViewPager? = null
    private var fragmentView: View? = null
    /**
     * Every merged bookmark item from the last successful ListEntityMerger result. If a later
     * merge fails, this keeps its older contents and is rebuilt from them.
     */
    private val allItems: MutableList<PropertyItem> = ArrayList()
    /**
     * Items that get a pin and a pager page, in pager order. It is refilled from allItems on each
     * build, with geocoded items appended last.
     */
    private val mapItems: MutableList<PropertyItem> = ArrayList()
    /**
     * Sort key given to the next selected pin. Each selection increments it, so the newest
     * selection has the largest key; it is kept between 4 and 100 by the reset in selectMarker.
     */
    private var nextSortKey = 4.0
    /**
     * True while the pager area is slid into view (bottom margin animated to 0).
     */
    private var itemAreaVisible = false
    /**
     * Set when a build of mapItems has been started. The one-shot layout listener in
     * refreshEstateList waits for it, then clears it.
     */
    private var dataLoaded = false
    /**
     * Distance in pixels that the pager area is pushed below the screen when hidden. It is
     * computed once per fragment instance, because onDestroyView does not reset it.
     */
    private var itemAreaOffset = 0
    /**
     * Blocks selectMarker for 500 ms after each call, so a tap and a pager settle arriving
     * together do not run the selection twice.
     */
    private var markerGuard = false
    /**
     * Value of intentManager.userId when results were last requested. onResume reloads only when
     * the current value differs.
     */
    private var lastSearchKey: String? = null
    /**
     * Pager page saved when the view is destroyed. -1 means there is nothing to restore.
     */
    private var restoredPageIndex = -1
    /**
     * The camera listener currently registered on the map. It is kept so the next marker update
     * can remove it before adding a new one, leaving one listener at a time.
     */
    private var cameraChangeListener: OnCameraChangeListener? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val page = PageScreen.BOOKMARK_MAP
        this.page = page
        mapMode = 1
        fragmentView = super.onCreateView(inflater, container, savedInstanceState)
        val store = dataManager?.projectStore
        // With no stored favorites the map is never set up, and the empty layout is shown instead.
        if ((store?.count() ?: 0) == 0) {
            showEmptyState()
        } else {
            if (fragmentView != null) {
                fragmentView!!.findViewById<View>(R.id.bookmark_tab_map_view)?.visibility = View.VISIBLE
            }
            // Only the first inflated layout is measured, before any MarginAnimation has changed
            // the margin. Example: a bottom margin of -300 px at density 2.0 gives -(-150) + 0.5 =
            // 150.5 dp, times 2 = 301 px.
            if (itemAreaOffset == 0) {
                val itemAreaView = fragmentView!!.findViewById<View>(R.id.map_pager_area) as ViewGroup
                val params = itemAreaView.layoutParams as MarginLayoutParams
                val scale = resources.displayMetrics.density
                itemAreaOffset = ((-(params.bottomMargin / scale) + 0.5f) * scale).toInt()
            }
        }
        return fragmentView
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (fragmentView != null) {
            updatePreviewPadding()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The current page is stored before the views are released, so updateMapMarkers on the
        // next view can reopen it.
        restoredPageIndex = if (mapPager != null) mapPager!!.currentItem else -1
        rootView = null
        fragmentView = null
        mapPager = null
    }

    override fun onResume() {
        super.onResume()
        // A changed userId means the stored favorites may differ, so the list is rebuilt. An
        // unchanged one keeps the current pins.
        val previousRegion = lastSearchKey
        val currentRegion = intentManager?.userId
        if (previousRegion != currentRegion) {
            refreshSearchResults()
        }
    }

    override fun refreshEstateList() {
        // The map view, the map and the activity are all needed. If any is missing, or there are
        // no favorites, nothing is set up.
        val innerMapView = mapView ?: return
        val map = mapboxMap ?: return
        val activity = topActivity ?: return
        val store = dataManager?.projectStore
        if ((store?.count() ?: 0) == 0) {
            return
        }
        // A new pin manager is created on each call. Overlap and ignore-placement are enabled so
        // collision detection never hides a bookmark pin or its label.
        val annotationManager = createAnnotationManager(innerMapView)
        annotationManager.iconAllowOverlap = true
        annotationManager.textAllowOverlap = true
        annotationManager.textIgnorePlacement = true
        annotationManager.iconIgnorePlacement = true
        septenaryPinManager = annotationManager
        val pinManager = septenaryPinManager
        if (pinManager != null) {
            // Tapping a bookmark pin selects it through selectMarker. The true returned by
            // onMarkerClick consumes the tap.
            pinManager.addClickListener(OnPointAnnotationClickListener { symbol: PointAnnotation ->
                onMarkerClick(this@BookmarkMapFragment, symbol)
            })
        }
        // Requires septenaryPinManager, which is why it runs only after the manager above is
        // assigned.
        refreshSearchResults()
        val listener: OnGlobalLayoutListener = object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // This runs on every layout pass until a build has started. After that it sets the
                // scale bar and UI for the all-private case, then removes itself so it runs once.
                if (dataLoaded) {
                    var isAllPrivate = true
                    // isAllPrivate stays true only if no item in mapItems is public; an empty
                    // mapItems also counts as all private.
                    for (item in mapItems) {
                        if (item.isPublic) {
                            isAllPrivate = false
                            break
                        }
                    }
                    setupScaleBar(isAllPrivate)
                    setupMapUiSetting(isAllPrivate)
                    setMargin(itemAreaVisible)
                    setMargin(itemAreaVisible)
                    dataLoaded = false
                    innerMapView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        }
        innerMapView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        val panel = listPanel
        panel?.updateManualSearchVisibility(true)
        val panelAgain = listPanel
        panelAgain?.initAnnotationManager(innerMapView)
        // A separate MyPointController holds its own annotation manager for user-set points. Taps
        // on those points open its point options, and a long press on the map opens its set-point
        // dialog.
        mapOverlay = MyPointController(activity, this)
        val overlay = mapOverlay
        overlay?.setupAnnotationManager()
        val overlayManager = mapOverlay?.getAnnotationManager()
        if (overlayManager != null) {
            overlayManager.addClickListener(OnPointAnnotationClickListener { symbol: PointAnnotation ->
                onFavoriteMarkerClick(this@BookmarkMapFragment, symbol)
            })
        }
        // onMapLongClick returns false, so the long press is not consumed and other long-click
        // listeners still receive it.
        map.addOnMapLongClickListener { point: Point -> onMapLongClick(this@BookmarkMapFragment, point) }
    }

    override fun refreshMapPins() {
        val view = rootView
        // Without a root view containing a LinearLayout mapArea, neither the camera nor the layout
        // is touched.
        val mapArea = view?.findViewById<View>(R.id.mapArea) as? LinearLayout ?: return
        // The last saved camera is restored if there is one; otherwise the map is centered on
        // AppConfig.defaultLocation.
        if (lastCameraState != null) {
            val map = mapboxMap
            if (map != null) {
                map.setCameraPosition(lastCameraState!!)
            }
        } else {
            val map = mapboxMap
            if (map != null) {
                map.setCameraPosition(CameraConfig.Builder()
                        .withTarget(AppConfig.defaultLocation)
                        .build()
                )
            }
        }
        DebugFragment.attachMapView(mapView)
        // mapArea stays hidden until its first layout, when its top margin is set to the tab
        // spacing dimension; only then is it shown.
        mapArea.visibility = View.GONE
        val areaListener: OnGlobalLayoutListener = object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The fragment may have been detached before layout; reading resources while not
                // added would throw.
                if (!isAdded) {
                    return
                }
                val topOffset = resources.getDimension(R.dimen.favorite_tab_button_to_content_spacing).toInt()
                val params = mapArea.layoutParams as MarginLayoutParams
                params.setMargins(params.leftMargin, topOffset, params.rightMargin, params.bottomMargin)
                mapArea.layoutParams = params
                mapArea.visibility = View.VISIBLE
                mapArea.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        mapArea.viewTreeObserver.addOnGlobalLayoutListener(areaListener)
    }

    private fun refreshSearchResults() {
        // Nothing is loaded until refreshEstateList has created the pin manager and the map style
        // is available.
        septenaryPinManager ?: return
        val map = mapboxMap
        if (map == null || map.getStyle() == null) {
            return
        }
        val activity = topActivity ?: return
        val store = dataManager?.projectStore ?: return
        // Recorded before loading starts, so onResume treats this userId as handled even while the
        // merge is still running.
        lastSearchKey = intentManager?.userId
        val favorites = store.all
        if (favorites.isEmpty()) {
            showEmptyState()
            return
        }
        // Favorites are merged asynchronously. On success allItems is replaced; on failure the
        // previous allItems are rebuilt into pins as they are.
        val merger = ListEntityMerger(activity, object : ListEntityMerger.Callback {
            override fun onSuccess(result: List<PropertyItem>) {
                allItems.clear()
                allItems.addAll(result)
                buildBookmarkItems()
            }

            override fun onFailure() {
                buildBookmarkItems()
            }
        }, null, null)
        merger.refreshList(favorites)
    }

    private fun buildBookmarkItems() {
        val activity = topActivity ?: return
        val deferredForCoordinates: MutableList<PropertyItem> = ArrayList()
        mapItems.clear()
        for (item in allItems) {
            // Because && binds tighter than ||, an item is skipped if isEnabledState is true, or
            // if it is a NEW_APARTMENT that is not a special deal.
            if (item.isEnabledState || EstateType.fromCode(item.estateCode) == EstateType.NEW_APARTMENT && !item.isSpecialDeal) {
                continue
            }
            item.isHidden = false
            // Used houses, LAND items whose displayText is "2" or "3", and items without valid
            // coordinates are sent to the geocoder. Only the remaining items get pins right away.
            when {
                StringUtils.isEqual(EstateCategory.USED_HOUSE.type, item.estateCode) -> {
                    deferredForCoordinates.add(item)
                }
                item.estateCode in EstateCategory.LAND.kindWords &&
                        (StringUtils.isEqual(item.displayText, "2") || StringUtils.isEqual(item.displayText, "3")) -> {
                    deferredForCoordinates.add(item)
                }
                !MarkerHelper.hasValidCoordinates(item.agentName, item.sellerMemo) -> {
                    deferredForCoordinates.add(item)
                }
                else -> {
                    // For rental PROPERTY items the rent is copied into both rentText and
                    // priceText, so the pin and the card show the rent as the price.
                    if (StringUtils.isEqual(EstateCategory.RENTAL.type, item.estateCode) &&
                        item.contentType == ContentType.PROPERTY) {
                        item.rentText = item.rent
                        item.priceText = item.rent
                    }
                    mapItems.add(item)
                }
            }
        }
        if (!AppConfig.isRelease) {
            for (item in deferredForCoordinates) {
                item.subCategoryText = item.owner?.replace("0", "")
            }
        }
        // The geocoder results, or on failure the unresolved items, are appended to mapItems, and
        // the markers are drawn afterward.
        if (deferredForCoordinates.isNotEmpty()) {
            val geoCoder = GeoCoderApiService(activity, object : GeoCoderCallback {
                override fun onFailure() {
                    // On failure the deferred items are added without geocoded coordinates.
                    // labelVisible is then set on every map item that has both agentName and
                    // sellerMemo.
                    mapItems.addAll(deferredForCoordinates)
                    for (item in mapItems) {
                        val hasAgent = !item.agentName.isNullOrEmpty()
                        val hasMemo = !item.sellerMemo.isNullOrEmpty()
                        item.labelVisible = hasAgent && hasMemo || hasAgent && hasMemo && StringUtils.isEqual(item.displayText, "1")
                    }
                    updateMapMarkers()
                }

                // Geocoded items always get labelVisible = false before they are appended.
                override fun onSuccess(results: List<PropertyItem>, index: Int) {
                    for (coded in results) {
                        coded.labelVisible = false
                    }
                    mapItems.addAll(results)
                    updateMapMarkers()
                }
            })
            geoCoder.setItems(deferredForCoordinates)
            geoCoder.searchGeoCoder()
        } else {
            // Posted to the main looper rather than called directly, so the drawing runs after
            // this method returns and dataLoaded is already true.
            Handler(Looper.getMainLooper()).post { updateMapMarkers() }
        }
        // Set right after starting either path, before any markers are drawn. The layout listener
        // therefore may run while geocoding is still pending.
        dataLoaded = true
    }

    private fun updateMapMarkers() {
        // Geocoder and merger callbacks can arrive after the fragment is detached; in that case
        // nothing is drawn.
        if (!isAdded) {
            return
        }
        if (mapItems.isEmpty()) {
            showEmptyState()
            return
        }
        // The map container is shown again here because showEmptyState may have hidden it earlier.
        val mapContainer = if (fragmentView != null) fragmentView!!.findViewById<View>(R.id.bookmark_tab_map_view) else null
        mapContainer?.visibility = View.VISIBLE
        val pinManager = septenaryPinManager ?: return
        val map = mapboxMap ?: return
        topActivity ?: return
        // All existing pins and both pin maps are cleared first, so repeated builds do not leave
        // duplicate pins.
        estatePinItems.clear()
        estatePinSymbols.clear()
        pinManager.deleteAll()
        for (item in mapItems) {
            // A selection that survives a rebuild is attached to the newly created symbol for the
            // same category.
            val isSelectedOnMap = item.category == selectedEstateId
            val symbol = addEstatePin(pinManager, item)
            if (isSelectedOnMap) {
                selectedAnnotation = symbol
                selectedPinManager = pinManager
            }
        }
        // The pager is rebuilt after the pins exist, because its settle handler looks up symbols
        // in estatePinSymbols.
        setupPager()
        cameraChangeListener?.let { map.removeOnCameraChangeListener(it) }
        val cameraListener = OnCameraChangeListener { data: CameraChangedEventData ->
            onCameraChangedSelection(this@BookmarkMapFragment, map, pinManager, data)
        }
        map.addOnCameraChangeListener(cameraListener)
        cameraChangeListener = cameraListener
        // A page index saved in onDestroyView reopens that page once. Otherwise the markers for
        // all items are shown.
        if (restoredPageIndex != -1) {
            showPage(restoredPageIndex, 500L)
            restoredPageIndex = -1
        } else {
            MarkerHelper.addItemMarkers(map, mapItems)
        }
    }

    /**
     * Replaces the map with the empty-state layout. Because mapArea's children are removed, later
     * calls cannot show the old map contents.
     */
    private fun showEmptyState() {
        val activity = topActivity ?: return
        val root = fragmentView ?: return
        root.findViewById<View>(R.id.bookmark_tab_map_view)?.visibility = View.GONE
        val mapArea = root.findViewById<View>(R.id.mapArea) as LinearLayout
        mapArea.visibility = View.GONE
        mapArea.removeAllViews()
        val emptyLayout = root.findViewById<ScrollView>(R.id.nothing)
        // The empty layout gets the same top spacing as mapArea in refreshMapPins. It is made
        // visible only after its first layout pass.
        val emptyListener: OnGlobalLayoutListener = object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val topOffset = resources.getDimension(R.dimen.favorite_tab_button_to_content_spacing).toInt()
                val params = emptyLayout.layoutParams as MarginLayoutParams
                params.setMargins(params.leftMargin, topOffset, params.rightMargin, params.bottomMargin)
                emptyLayout.layoutParams = params
                emptyLayout.visibility = View.VISIBLE
                emptyLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        emptyLayout.viewTreeObserver.addOnGlobalLayoutListener(emptyListener)

        val imageView = root.findViewById<View>(R.id.nothingMainImage) as ImageView
        imageView.setImageResource(R.drawable.img_bookmark_map_nothing)
        val searchButton = emptyLayout.findViewById<LinearLayout>(R.id.search_from_favorite_button)
        // The search button in the empty state calls openSearchFromEmpty.
        searchButton.setOnClickListener { view: View -> openSearchFromEmpty(activity, view) }
    }

    private fun setupPager() {
        val activity = topActivity ?: return
        val root = fragmentView ?: return
        val pagerItems: MutableList<PropertyItem> = ArrayList()
        var index = 0
        for (item in mapItems) {
            // Each item's tagLine is set to its position in the pager.
            item.tagLine = index
            pagerItems.add(item)
            index++
        }
        val adapter = EstateMapPagerAdapter(activity, pagerItems, this)
        val pager = root.findViewById<View>(R.id.map_pager) as ViewPager
        pager.adapter = adapter
        // A 1 px page margin, with padding not clipped, lets neighboring cards show inside the
        // pager padding.
        pager.pageMargin = 1
        pager.setClipToPadding(false)
        // Earlier listeners are cleared first; otherwise each rebuild would add another settle
        // handler.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                // The page is handled only when a swipe starts settling. The item is found by
                // matching tagLine to the pager's current index.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    val current = root.findViewById<View>(R.id.map_pager) as ViewPager
                    val page = mapItems.firstOrNull { it.tagLine == current.currentItem }
                    if (page != null) {
                        // Only non-public items move the camera here. For every item that has a
                        // symbol, selectMarker then eases the camera to the pin.
                        if (!page.isPublic) {
                            val agentName = page.agentName
                            val sellerMemo = page.sellerMemo
                            // agentName and sellerMemo are parsed as doubles and passed to
                            // createPoint. If either is empty, the geocoder resolves them first.
                            if (agentName.isNullOrEmpty() || sellerMemo.isNullOrEmpty()) {
                                // Resolve the coordinates first, then move the camera to them
                                val geoCoder = GeoCoderApiService(activity, object : GeoCoderCallback {
                                    override fun onFailure() {}
                                    override fun onSuccess(results: List<PropertyItem>, index: Int) {
                                        val resolvedAgent = results.first().agentName
                                        val resolvedSeller = results.first().sellerMemo
                                        // The resolved values are stored on the page item, so a
                                        // later swipe to the same page goes straight to the else
                                        // branch.
                                        page.agentName = resolvedAgent
                                        page.sellerMemo = resolvedSeller
                                        if (!resolvedAgent.isNullOrEmpty() && !resolvedSeller.isNullOrEmpty()) {
                                            // pagerOpen stays true until the animation completes,
                                            // so onCameraChangedSelection ignores the camera moves
                                            // it causes.
                                            pagerOpen = true
                                            val map = mapboxMap
                                            if (map != null) {
                                                val options = CameraOptionsFactory
                                                    .forCenter(createPoint(resolvedAgent.toDouble(), resolvedSeller.toDouble()))
                                                map.easeCameraTo(options, CallbackAnimatorListener(onAnimationCompleted = { pagerOpen = false }))
                                            }
                                        }
                                    }
                                })
                                geoCoder.setItems(listOf(page))
                                geoCoder.searchGeoCoder()
                            } else {
                                pagerOpen = true
                                val map = mapboxMap
                                if (map != null) {
                                    val options = CameraOptionsFactory
                                        .forCenter(createPoint(agentName.toDouble(), sellerMemo.toDouble()))
                                    map.easeCameraTo(options, CallbackAnimatorListener(onAnimationCompleted = { pagerOpen = false }))
                                }
                            }
                        }
                        // The pin maps are keyed by item.category, the same id that selectMarker
                        // reads back from the symbol's data.
                        val symbol = estatePinSymbols[page.category]
                        if (symbol == null) return
                        selectMarker(symbol)
                    }
                }
            }
        })
    }

    private fun selectMarker(symbol: PointAnnotation) {
        if (markerGuard) {
            return
        }
        markerGuard = true
        // The guard is set before any early return below, so even a call that does nothing blocks
        // the next 500 ms.
        Handler(Looper.getMainLooper()).postDelayed(Runnable { markerGuard = false }, 500L)
        val innerMapView = mapView ?: return
        val map = mapboxMap ?: return
        val pinManager = septenaryPinManager ?: return
        val data = symbol.getData()
        // The symbol's JSON data must contain an "id" that is found in estatePinItems; otherwise
        // the selection is dropped.
        val selectedId = data?.asJsonObject?.get("id")?.asString ?: return
        val selectedItem = estatePinItems[selectedId] ?: return
        // The previous selection is kept so its pin can be redrawn with its normal icon after the
        // new one is highlighted.
        val standardSelectedId = selectedEstateId
        topActivity ?: return
        // Selecting the already selected pin while the pager is showing does nothing.
        if (selectedId == selectedEstateId && itemAreaVisible) {
            return
        }
        selectedEstateId = selectedId
        selectedAnnotation = symbol
        selectedPinManager = pinManager
        // Keeps keys bounded. Example: when nextSortKey reaches 100, all pins drop to 3.0, the
        // counter resets to 4.0 and this pin gets 5.0, still above every other pin.
        if (nextSortKey == 100.0) {
            for (existing in estatePinSymbols.values) {
                existing?.symbolSortKey = 3.0
            }
            nextSortKey = 4.0
        }
        nextSortKey++
        symbol.symbolSortKey = nextSortKey
        // Public items use the estate pin view and others the cluster pin view. If no view can be
        // built, the selection is left partly applied.
        val pinView = if (selectedItem.isPublic) createEstatePinView(selectedItem) else createClusterPinView(selectedItem)
        if (pinView == null) return
        val helper = MarkerHelper
        helper.updateMarkerIcon(symbol, map, pinManager, selectedItem.primaryAddress, pinView)
        if (standardSelectedId != null) {
            val previousItem = estatePinItems[standardSelectedId]
            val previousSymbol = estatePinSymbols[standardSelectedId]
            if (previousItem != null && previousSymbol != null) {
                val previousView = if (previousItem.isPublic) createEstatePinView(previousItem) else createClusterPinView(previousItem)
                if (previousView == null) return
                helper.updateMarkerIcon(previousSymbol, map, pinManager, previousItem.primaryAddress, previousView)
            }
        }
        // The camera is centered on the pin with bottom padding of a quarter of the map height,
        // which keeps the pin clear of the pager.
        pagerOpen = true
        val center = symbol.point
        val options = CameraOptionsFactory
            .forCenterPadding(center, bottom = (innerMapView.height / 4).toDouble())
        map.easeCameraTo(options, CallbackAnimatorListener(onAnimationCompleted = { pagerOpen = false }))
        // The pager is opened at the item's tagLine, its index set in setupPager.
        showPage(selectedItem.tagLine, 500L)
    }

    private fun showPage(index: Int, duration: Long) {
        val root = fragmentView ?: return
        val itemArea = root.findViewById<View>(R.id.map_pager_area)
        // The pager reference is stored here, so onDestroyView can save its current page.
        mapPager = root.findViewById<View>(R.id.map_pager) as ViewPager
        itemArea.visibility = View.VISIBLE
        mapPager?.currentItem = index
        showItemArea(duration)
    }

    private fun hideItemArea() {
        // Requires the view; it is reached from the camera listener, which is removed only when
        // markers are rebuilt.
        val root = fragmentView!!
        val itemArea = root.findViewById<View>(R.id.map_pager_area)
        val offset = itemAreaOffset
        val params = itemArea.layoutParams as MarginLayoutParams
        val bottomMargin = params.bottomMargin
        val animation = MarginAnimation(itemArea)
        animation.setDuration(500L)
        // The bottom margin is animated to -itemAreaOffset, which moves the pager area below the
        // screen edge.
        animation.setMargins(bottomMargin, -offset)
        itemArea.clearAnimation()
        itemArea.animation = animation
        itemArea.animate()
        itemAreaVisible = false
        setMargin(false)
    }

    private fun showItemArea(duration: Long) {
        val root = fragmentView!!
        val itemArea = root.findViewById<View>(R.id.map_pager_area)
        val params = itemArea.layoutParams as MarginLayoutParams
        val bottomMargin = params.bottomMargin
        val animation = MarginAnimation(itemArea)
        animation.setDuration(duration)
        // A bottom margin of 0 brings the pager area fully into view.
        animation.setMargins(bottomMargin, 0)
        itemArea.clearAnimation()
        itemArea.animation = animation
        itemArea.animate()
        itemAreaVisible = true
        setMargin(true)
    }

    /**
     * Called on configuration changes. It reapplies the map margin, then sizes the preview pager
     * in the top overlay, if one exists.
     */
    @TargetApi(Build.VERSION_CODES.R)
    @SuppressLint("Range")
    private fun updatePreviewPadding() {
        val activity = topActivity ?: return
        setMargin(itemAreaVisible)
        val overlay = activity.topOverlayChild ?: return
        val previewPager = overlay.findViewById<PreviewViewPager>(R.id.sub_image_preview) ?: return
        val screenWidth: Int
        // On API 30 and later, window bounds give the width; older versions read the default
        // display size.
        if (Build.VERSION.SDK_INT >= 30) {
            val metrics = activity.windowManager.currentWindowMetrics
            screenWidth = metrics.bounds.width()
        } else {
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = android.graphics.Point()
            display.getSize(size)
            screenWidth = size.x
        }
        // Each side gets 40% of the width as padding. Example: a width of 1080 px gives 432 px per
        // side, leaving 216 px for the page.
        val padding = (0.4 * screenWidth).toInt()
        previewPager.setPadding(padding, 0, padding, 0)
    }

    /**
     * The listeners call these helpers with the fragment passed in, so each helper acts only on
     * the state of that fragment.
     */
    companion object {
        /**
         * Returns true to consume the tap after selecting the pin.
         */
        private fun onMarkerClick(fragment: BookmarkMapFragment, symbol: PointAnnotation): Boolean {
            fragment.selectMarker(symbol)
            return true
        }

        private fun onFavoriteMarkerClick(fragment: BookmarkMapFragment, symbol: PointAnnotation): Boolean {
            val controller = fragment.mapOverlay
            controller?.showPointOptions(fragment.context, symbol)
            return true
        }

        private fun onMapLongClick(fragment: BookmarkMapFragment, point: Point): Boolean {
            val controller = fragment.mapOverlay
            controller?.showSetPointDialog(point)
            return false
        }

        /**
         * A camera change that the fragment did not start closes the selection. It hides the
         * pager, redraws the selected pin with its normal icon and clears the selection fields.
         */
        private fun onCameraChangedSelection(
            fragment: BookmarkMapFragment,
            map: MapboxMap,
            pinManager: PointAnnotationManager,
            data: CameraChangedEventData
        ) {
            // Skipped when nothing is selected or while one of the fragment's own eased camera
            // moves is running.
            if (fragment.selectedAnnotation == null || fragment.pagerOpen) {
                return
            }
            fragment.hideItemArea()
            val selectedItem = fragment.estatePinItems[fragment.selectedEstateId] ?: return
            // Cleared before the redraw, so a later selectMarker call does not treat this pin as
            // still selected.
            fragment.selectedEstateId = null
            val pinView = if (selectedItem.isPublic) fragment.createEstatePinView(selectedItem) else fragment.createClusterPinView(selectedItem)
            if (pinView == null) return
            val selectedSymbol = fragment.selectedAnnotation
            if (selectedSymbol != null) {
                MarkerHelper.updateMarkerIcon(selectedSymbol, map, pinManager, selectedItem.primaryAddress, pinView)
            }
            fragment.selectedAnnotation = null
            fragment.selectedPinManager = null
        }

        private fun openSearchFromEmpty(activity: TopActivity, view: View) {
            val screen = PageScreen.BOOKMARK_MAP
            AnalyticsLogger.sendScreenLog(activity, screen, "zero", "search", "0", null)
            val fragmentManager = activity.supportFragmentManager
            // Pops back to the first back stack entry, including it, which leaves the back stack
            // empty; with no entries nothing is popped.
            if (fragmentManager.backStackEntryCount > 0) {
                val entry = fragmentManager.getBackStackEntryAt(0)
                fragmentManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }
}
