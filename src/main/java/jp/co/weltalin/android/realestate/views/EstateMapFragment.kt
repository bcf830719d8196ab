/*
 * Shows one estate on the map. setMapParams must run before refreshMapPins and refreshEstateList,
 * because those read the coordinates, name and kind it stores, and refreshEstateList asserts lat
 * and lon are non-null. The mapMode it sets steers the rest of the class. Mode 6 hides the
 * landmark controls in onResume and skips landmark loading in refreshEstateList. refreshMapPins
 * creates the EstateMapPreview only once. Later calls only restore the saved camera.
 */
package jp.co.weltalin.android.realestate.views

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.camera.CameraConfig
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.listing2.PropertyListing
import app.mapbox.util.setCameraPosition
import app.util2.FileUtils
import com.mapbox.maps.MapView
import inquiry.EstateMapPreview
import jp.co.weltalin.android.realestate.R

class EstateMapFragment : AbstractMapFragment() {

    companion object {
        internal fun create(): EstateMapFragment {
            val fragment = EstateMapFragment()
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()

        topActivity?.setupHamburgerClick()
        refreshDrawerState()
        topActivity?.dismissOverlay()

        // rootView is assigned in onCreateView, so these lookups find the landmark buttons and the
        // crime label once the view exists. The title then depends on whether the page is the
        // model-room preview.
        if (mapMode == 6) {
            val searchLm = rootView?.findViewById<View>(R.id.nearLandMarkButtonArea)
            searchLm?.visibility = View.GONE

            val searchRefButton = rootView?.findViewById<View>(R.id.nearLandMarkRefreshButtonArea)
            searchRefButton?.visibility = View.GONE

            val courimeLabel = rootView?.findViewById<View>(R.id.ymapCrimeLabel)
            courimeLabel?.visibility = View.GONE

            topActivity?.title = if (page == PageScreen.MAP_MODEL_PREVIEW) {
                "モデルルーム"
            } else {
                "お問い合わせ先"
            }
        }
    }

    private var estate: PropertyListing? = null

    private var lat: String? = null
    private var lon: String? = null
    private var estateName: String? = null
    private var kind: String? = null
    private var isPreview = false
    var mapVisible = false

    private var item: PropertyItem = PropertyItem()

    fun setMapParams(
        estate: PropertyListing?,
        lat: String,
        lon: String,
        name: String,
        kind: String,
        preview: Boolean,
        fragmentType: PageScreen,
        showList: Boolean,
        modelPreview: Boolean = false,
        item: PropertyItem = PropertyItem()
    ) {
        this.estate = estate

        this.lat = lat
        this.lon = lon
        estateName = name
        isPreview = preview
        this.kind = kind
        // kind is stored twice: as this.kind for EstateMapPreview, and as pageId for the base
        // class.
        pageId = kind
        page = fragmentType

        this.item = item

        // モード6では周辺ランドマーク関連の表示・処理を行わない
        mapMode = if (modelPreview) {
            // modelPreview is checked first, so modelPreview=true with showList=false gives mode
            // 4, not 6.
            4
        } else if (!showList) {
            6
        } else {
            5
        }
    }

    override fun onPause() {
        super.onPause()

        topActivity?.hideHamburger()
        topActivity?.navigationDrawer?.closeDrawer()
    }

    override fun refreshEstateList() {
        // Nothing is refreshed until the MapView exists.
        val targetMapView: MapView = mapView ?: return

        mapCallback?.updateMapPreview()
        mapCallback?.refreshAnnotations()

        if (mapMode != 6) {
            val mapInfo = listPanel
            mapInfo?.initAnnotationManager(targetMapView)
            listPanel?.setMenuOpened(true)
            listPanel?.updateNearLandMarkVisibility(true)

            // Saved landmark selections are restored into the panel's check set only when the
            // landmark file exists. Nearby landmarks are loaded only if both lat and lon are
            // non-empty. The !! assertions require that setMapParams has already run.
            if (FileUtils.fileExists(FileUtils.landmarkFileName, requireContext())) {
                val landMarkSet = FileUtils.loadLandmarks(requireContext())
                if (landMarkSet != null) {
                    listPanel?.getNearLandMarkCheckSet()?.addAll(landMarkSet)
                }

                if (lat!!.isNotEmpty() && lon!!.isNotEmpty()) {
                    listPanel?.loadNearLandMarks()
                }
            }
        }
    }

    override fun refreshMapPins() {
        val activity = topActivity ?: return
        // The first call builds the preview, gives it the estate parameters, shows the tutorial if
        // needed and moves the camera to the estate. Later calls restore centerPoint and
        // cameraZoom if a centre was saved. Otherwise they do nothing.
        if (mapCallback == null) {
            mapCallback = EstateMapPreview(activity, this)
            mapCallback?.setEstate(lat, lon, isPreview, estateName, kind, estate, item)

            if (mapCallback?.shouldShowTutorial(activity) == true) {
                mapCallback?.showTutorial()
            }

            mapCallback?.moveCameraToEstate()
        } else if (centerPoint != null) {
            mapboxMap?.setCameraPosition(CameraConfig.Builder().withTarget(centerPoint).withZoom(cameraZoom).build())
            DebugFragment.attachMapView(mapView)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Margins are recomputed after a rotation or other config change, but only when the view
        // has been created.
        view?.let { setMargin() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept for onResume, which looks up the landmark controls in it.
        val v = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        rootView = v
        return v
    }
}
