/*
 * Shows the properties of the visible map area as pins and opens a card for a tapped pin. Once the
 * map style is ready, refreshEstateList sets up the pin managers. When setupKindPinManagers
 * reports true, it also adds a camera listener that schedules searchPins 500 ms after movement,
 * and tap and long-press handlers that go to mapOverlay. The pending search lives as
 * searchRunnable on searchHandler and is cancelled when area options are cleared or the view is
 * destroyed. searchPins copies the bounds into mapQueryParams, queries MapSearchApiService and
 * draws the answer on the main thread.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.search3.MapSearchApiService
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.gestures.addOnMapLongClickListener
import inquiry.EstateMapPreview
import inquiry.MapSearchButtons
import inquiry.MyPointController
import inquiry.SearchBoxController
import jp.co.weltalin.android.realestate.R

/**
 * 地図から探す画面。表示範囲の物件をピンで表示し、ピンをタップすると物件カードを表示する。
 */
class MapSearchFragment : AbstractMapFragment() {
    /**
     * 物件カードで選択中の物件
     */
    var selectedItem: PropertyItem = PropertyItem()
    var listAnimating = false
    var touchLocked = false
    val isTouchLocked: Boolean
        get() = touchLocked

    /**
     * 物件カードを表示中
     */
    var isPagerExpanded = false
        private set

    /**
     * True when the pins already held in estatePinItems only need drawing again (after a style
     * change), so the next refreshEstateList does not search again.
     */
    private var dataReady = false
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Posting this one runnable object is what lets removeCallbacks find and cancel a waiting
     * search.
     */
    private val searchRunnable = Runnable { searchPins() }

    /**
     * While either flag is set, selectPin swallows pin taps.
     */
    fun isBusy(): Boolean = touchLocked || listAnimating

    fun setDataReady(ready: Boolean) {
        dataReady = ready
    }


    /**
     * 範囲検索の条件を外す。closeCard が true なら物件カードも閉じる。
     */
    fun removeAreSearchOptions(closeCard: Boolean) {
        // Clears the query and cancels any search still waiting for its delay, so an earlier
        // camera move does not bring the bounds back.
        mapQueryParams.clear()
        searchHandler.removeCallbacks(searchRunnable)
        if (closeCard) {
            closePager()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        page = PageScreen.MAP_SEARCH
        pageId = intentManager?.articleKind?.code
        mapMode = 2
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val activity = topActivity ?: return view
        val buttons = MapSearchButtons(activity, this)
        buttons.bindLastSearchArea(view)
        buttons.bindSavedButtonArea(view)
        buttons.bindConditionsButtonArea(view)
        searchCondition = buttons
        estateListener = SearchBoxController(activity, this)
        mapOverlay = MyPointController(activity, this)
        view.findViewById<View>(R.id.manual_load_estate_area)?.setOnClickListener { searchPins() }
        return view
    }

    override fun onResume() {
        super.onResume()
        showSearchBoxInToolbar()
    }

    override fun onDestroyView() {
        // Otherwise a search queued by the camera listener could run after the view is gone.
        searchHandler.removeCallbacks(searchRunnable)
        primaryPinManager = null
        super.onDestroyView()
    }

    override fun refreshMapPins() = moveCameraToSearchArea()

    /**
     * Called once the style has loaded: sets up one pin manager per property kind and shows the
     * pins of the visible area.
     */
    override fun refreshEstateList() {
        val view = mapView ?: return
        val map = mapboxMap ?: return
        // Listeners are added only when this returns true, so a call that returns false does not
        // stack a second set.
        if (setupKindPinManagers(view)) {
            // Automatic search runs 500 ms after the camera stops moving, unless manual search
            // is on.
            map.addOnCameraChangeListener {
                // Each camera change restarts the 500 ms wait: a move at time t schedules a search
                // at t+500 ms, and another move before then replaces it. Nothing is scheduled
                // while manual search is on or the pager is open.
                if (listPanel?.isManualSearch() != true && !pagerOpen) {
                    searchHandler.removeCallbacks(searchRunnable)
                    searchHandler.postDelayed(searchRunnable, 500L)
                }
            }
            listPanel?.updateManualSearchVisibility(true)
            mapOverlay?.setupAnnotationManager()
            // Returning true marks the tap as handled; the long click returns false, so other
            // long-click listeners still receive it.
            mapOverlay?.getAnnotationManager()?.addClickListener(OnPointAnnotationClickListener { pin -> mapOverlay?.showPointOptions(context, pin); true })
            map.addOnMapLongClickListener { point -> mapOverlay?.showSetPointDialog(point); false }
        }
        listPanel?.initAnnotationManager(view)
        // Cleared before drawing, so only this one refresh skips the search; the pins are drawn
        // from a copy of the stored values.
        if (dataReady) {
            dataReady = false
            drawPins(ArrayList(estatePinItems.values))
        } else {
            searchPins()
        }
    }

    /**
     * 表示範囲の物件を検索する
     */
    fun searchPins() {
        val activity = topActivity ?: return
        val bounds = visibleBounds
        if (bounds.isEmpty()) return
        // The query params are replaced, not merged, so keys from an earlier area do not linger.
        mapQueryParams.clear()
        mapQueryParams.putAll(bounds)
        showMapLoadingLater()
        val service = MapSearchApiService(activity)
        service.resultListener = object : EstateMapPreview.EstateListCallback {
            override fun onEstatesLoaded(estates: List<PropertyItem>) {
                // Handled on the main thread; the loading indicator is hidden even when the
                // fragment is no longer added.
                searchHandler.post {
                    if (isAdded) {
                        drawPins(estates)
                    }
                    hideMapLoadingLater()
                }
            }
        }
        // The service gets its own copy of the bounds.
        service.search(HashMap(bounds))
    }

    override fun selectPin(annotation: PointAnnotation, manager: PointAnnotationManager): Boolean {
        // Returning true while busy swallows the tap without selecting anything.
        if (isBusy()) return true
        return super.selectPin(annotation, manager)
    }

    override fun onPinSelected(item: PropertyItem) {
        selectedItem = item
        showPinCards(item)
        isPagerExpanded = true
    }

    override fun closePager(animation: Boolean, height: Int, duration: Long) {
        val area = rootView?.findViewById<View>(R.id.map_pager_area) ?: return
        // Already closed: nothing fades and the margin is left as it is.
        if (!isPagerExpanded) return
        isPagerExpanded = false
        // With animation the area fades out over the given duration; otherwise it becomes
        // invisible at once.
        if (animation) {
            listAnimating = true
            val fade = AlphaAnimation(1f, 0f)
            fade.duration = duration
            fade.setAnimationListener(FadeAnimationListener(area, this))
            area.startAnimation(fade)
        } else {
            area.visibility = View.INVISIBLE
        }
        setMargin(false)
    }

    /**
     * 物件カードから物件詳細を開く
     */
    fun openEstateDetailFromPager(item: PropertyItem) {
        val activity = topActivity ?: return
        val fragment = EstateDetailFragment4.newInstance(
            item.primaryAddress,
            item.primaryName,
            item.layout ?: "",
            item.updatedAt ?: "",
            backLogType = AnalyticsLogger.DisplayMode.MAP
        )
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }

    override fun onLocationUpdated() {
        // A location update searches the area that is now visible.
        searchPins()
    }

    companion object {
        @JvmStatic
        fun newInstance(): MapSearchFragment = MapSearchFragment()
    }
}
