/*
 * Runs one map search across several property kinds. searchPins sends one EstateSearchService
 * request per entry of CROSS_KINDS for the visible bounds, adds each kind's pins as its answer
 * arrives on the main thread, and counts the answers down through ZeroResultCallback. Tapping a
 * pin, or restoring a selection in setupEstateList, opens its cards and sets cardOpen, which
 * closePager checks before fading or hiding them. saveMapStateFor stores the camera, adds the
 * viewed bounds to conditionJson and starts a reverse geocode at the centre whose callback gets
 * that same JSON.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Toast
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.listing.GeoCoderCallback
import app.search3.EstateSearchService
import app.search3.ReverseGeoCoderApiService
import app.search3.SearchCacheWriter
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import inquiry.SearchBoxController
import jp.co.weltalin.android.realestate.R
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

/**
 * 種別横断の地図検索画面。表示範囲の物件を種別ごとに検索し、全種別のピンを一つの地図に表示する。
 */
class CrossSearchMapFragment : AbstractMapFragment() {
    var cardAnimating = false
    var toast: Toast? = null
    /**
     * Set whenever cards are shown and cleared by closePager, which does nothing while it is
     * false.
     */
    private var cardOpen = false
    /**
     * Bound to the main looper, so network answers touch pins and views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 保存する検索条件。履歴から開いたときは履歴の条件。
     */
    private var conditionJson: JSONObject = JSONObject()

    /**
     * 検索履歴に条件を保存する
     */
    fun saveConditionFor(json: JSONObject) {
        val activity = topActivity ?: return
        SearchCacheWriter(activity).saveJsonResult(json.toString())
    }

    /**
     * Keeps the camera for the next time the view is created, and saves the cross search with the
     * viewed area and the address near its centre to the search history.
     */
    fun saveMapStateFor() {
        val activity = topActivity ?: return
        val camera = mapboxMap?.cameraState ?: return
        // Stored before the JSON work, so the camera is kept even when building the JSON fails.
        centerPoint = camera.center
        cameraZoom = camera.zoom
        try {
            conditionJson.put("isCrossSearchMap", true)
            conditionJson.put("searchByViewedMapLatLon", JSONObject(visibleBounds as Map<*, *>))
        } catch (ignore: JSONException) {
            // If either key cannot be put, no address lookup is made.
            return
        }
        val geo = ReverseGeoCoderApiService(activity)
        geo.setLocation(camera.center.latitude(), camera.center.longitude())
        // The callback receives the same conditionJson object with both keys already set.
        geo.setAddressCallback(NearAddressCallback(conditionJson, this))
        geo.requestAddress()
    }

    /**
     * 物件カードを作る。選択中の物件があればそのカードを開く。
     */
    fun setupEstateList() {
        // Posted so it runs after the work now queued on the main thread; if the selected id has
        // no pin item, no card opens and cardOpen keeps its value.
        handler.post {
            val selected = estatePinItems[selectedEstateId ?: ""] ?: return@post
            showPinCards(selected)
            cardOpen = true
        }
    }

    override fun onPinSelected(item: PropertyItem) {
        showPinCards(item)
        cardOpen = true
    }

    /**
     * 部屋情報を取得した物件の詳細を開く
     */
    fun expandItemFor(item: PropertyItem) {
        val activity = topActivity ?: return
        // layout and updatedAt fall back to empty strings when the item lacks them.
        val fragment = EstateDetailFragment4.newInstance(
            item.primaryAddress,
            item.primaryName,
            item.layout ?: "",
            item.updatedAt ?: "",
            backLogType = AnalyticsLogger.DisplayMode.MAP
        )
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        page = PageScreen.MAP_CROSS_SEARCH
        mapMode = 9
        // A null argument keeps the empty object; text that is not valid JSON gives an empty one
        // rather than failing.
        arguments?.getString(ARG_CONDITION)?.let {
            conditionJson = try {
                JSONObject(it)
            } catch (e: JSONException) {
                JSONObject()
            }
        }
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        topActivity?.let { estateListener = SearchBoxController(it, this, isCross = true) }
        view.findViewById<View>(R.id.manual_load_estate_area)?.setOnClickListener { searchPins() }
        return view
    }

    override fun onResume() {
        super.onResume()
        showSearchBoxInToolbar()
    }

    override fun onDestroyView() {
        primaryPinManager = null
        super.onDestroyView()
    }

    override fun refreshMapPins() = moveCameraToSearchArea()

    override fun refreshEstateList() {
        val view = mapView ?: return
        setupKindPinManagers(view)
        searchPins()
    }

    /**
     * Searches the visible area once for each property kind. ZeroResultCallback runs the final
     * step when the last search has answered.
     */
    fun searchPins() {
        val activity = topActivity ?: return
        val bounds = visibleBounds
        // Without bounds there is nothing to search, and no loading indicator is shown.
        if (bounds.isEmpty()) return
        showMapLoadingLater()
        // Starts from an empty pin set; each kind's answer then adds its pins, so the map fills
        // kind by kind.
        drawPins(emptyList())
        val counter = Ref.IntRef()
        // One count per kind, six here; every answer, success or failure, calls onAction exactly
        // once, so done receives six calls for each searchPins.
        counter.element = CROSS_KINDS.size
        val done = ZeroResultCallback(counter, this, activity)
        for (kind in CROSS_KINDS) {
            val service = EstateSearchService(activity, ApiType.fromKind(kind.type), kind)
            service.search(bounds, object : GeoCoderCallback {
                override fun onSuccess(items: List<PropertyItem>, total: Int) {
                    handler.post {
                        // When the fragment was detached the pins are skipped, but the answer is
                        // still counted.
                        if (isAdded) addPins(items)
                        done.onAction()
                    }
                }

                override fun onFailure() {
                    handler.post { done.onAction() }
                }
            }, HashMap())
        }
    }

    override fun closePager(animation: Boolean, height: Int, duration: Long) {
        // Without the pager area nothing changes, not even cardOpen.
        val area = rootView?.findViewById<View>(R.id.map_pager_area) ?: return
        if (!cardOpen) return
        cardOpen = false
        // With animation the area fades out over the given duration; without it the area becomes
        // invisible at once. Either way the margin is reset.
        if (animation) {
            cardAnimating = true
            val fade = AlphaAnimation(1f, 0f)
            fade.duration = duration
            fade.setAnimationListener(MapFadeOutListener(area, this))
            area.startAnimation(fade)
        } else {
            area.visibility = View.INVISIBLE
        }
        setMargin(false)
    }

    override fun onLocationUpdated() {
        // A location update starts a new search of the visible area.
        searchPins()
    }

    companion object {
        private const val ARG_CONDITION = "condition"

        /**
         * 横断検索する種別
         */
        private val CROSS_KINDS = listOf(
            EstateCategory.RENTAL,
            EstateCategory.NEW_APARTMENT,
            EstateCategory.USED_APARTMENT,
            EstateCategory.NEW_HOUSE,
            EstateCategory.USED_HOUSE,
            EstateCategory.LAND
        )

        @JvmStatic
        @JvmOverloads
        fun newInstance(condition: String? = null): CrossSearchMapFragment {
            val fragment = CrossSearchMapFragment()
            // A null condition is stored as null, so onCreateView keeps the empty conditionJson.
            fragment.arguments = Bundle().apply { putString(ARG_CONDITION, condition) }
            return fragment
        }
    }
}
