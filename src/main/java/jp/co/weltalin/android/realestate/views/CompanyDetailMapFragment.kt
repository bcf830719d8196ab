/*
 * Shows a company's rental listings as pins on a Mapbox map, with a swipeable pager of listing
 * cards and a dialog that narrows the search by rent, monopoly area and radius. onCreateView seeds
 * currentConditions from the displayed estate. refreshEstateList geocodes the estate name into
 * latLon and then calls searchEstates. searchListener turns each result into pins, a fitted camera
 * and a new pager. Pin taps, pager settles and camera moves all change the same selection state
 * (selectedEstateId, selectedAnnotation, selectedPinManager), and pagerOpen tells programmatic
 * camera eases apart from user pans. Dialog edits write to currentConditions directly, and
 * previousConditions is the copy put back on cancel or after an empty search.
 */
package jp.co.weltalin.android.realestate.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.mapbox.geojson.Point as MapboxPoint
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import app.estate.ui2.MarginAnimation
import app.camera.CallbackAnimatorListener
import app.camera.CameraConfig
import app.camera.CameraOptionsFactory
import app.camera.MarkerHelper
import app.search4.AppConfig
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.api.RentAdsApiService
import app.listing.ResultCallback3
import app.listing2.ApplicationForm
import app.listing2.PropertyGroup
import app.listing2.PropertyListing
import app.extensions.toPixels
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager
import app.listing.AddressListener
import org.json.JSONObject
import app.mapbox.util.createAnnotationManager
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getData
import app.mapbox.util.setCameraPosition
import app.estate.ui.ConditionGroup
import app.estate.ui.SectionState
import app.estate.ui.EstatePinPagerAdapter
import app.estate.ui.ListingValue
import app.estate.ui.PropertyItem
import app.search3.GeoCoderAddressApiService
import app.util2.toEstateInfoFromDetail
import app.util2.EstateMapper
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.StringUtils

class CompanyDetailMapFragment : AbstractMapFragment() {
    /**
     * Dialog fields are cancelled in onPause and dismissed in onDestroyView, and both paths leave
     * the fields null afterwards.
     */
    private var conditionsDialog: AlertDialog? = null
    private var multiSelectDialog: AlertDialog? = null
    private var noResultsDialog: AlertDialog? = null
    private var mapPager: ViewPager? = null
    /**
     * Set once the annotation caption has been shown, so onCreateView shows it only once per
     * fragment instance.
     */
    private var hintShown = false
    /**
     * True for 500 ms after a pin tap. During that time the pager's settle handler is skipped, so
     * the setCurrentItem call made through showPinAt does not select the pin a second time.
     */
    private var annotationClickPending = false
    private var fragmentView: View? = null
    var estate: PropertyListing? = null
    private var company: ApplicationForm? = null
    /**
     * How far the pager area slides when hidden. It is computed once in onCreateView from the
     * layout's bottom margin, and hideMapPagerArea animates toward its negative.
     */
    private var mapPagerOffset = 0
    private var companyDialog: AlertDialog? = null
    /**
     * The "lat,lon" text from the geocoder or from the estate. buildQueryParams sends it, together
     * with the radius, only when it is longer than 3 characters.
     */
    private var latLon = ""
    /**
     * These are the conditions the dialogs edit and searchEstates sends. previousConditions is the
     * snapshot taken when the conditions dialog opens. Cancelling that dialog, or pressing the
     * button on the no-results dialog, assigns it back.
     */
    private var currentConditions = SearchConditions()
    private var previousConditions = SearchConditions()
    /**
     * Used as a counter for symbolSortKey values, not as a camera zoom. Each pager settle raises
     * it by one and gives the new value to the selected pin, so the latest selection has the
     * highest key.
     */
    private var mapZoom = 4.0

    /**
     * Both outcomes end in onLoaded. An error becomes an empty list through onFailed, so a failed
     * request follows the same retry or rollback path as a search with no hits.
     */
    private val searchListener = object : ResultCallback3<List<PropertyGroup>> {
        // The ads API answers on a worker thread; the results are handled on the main thread.
        override fun onSuccess(items: List<PropertyGroup>?, total: Int?, rawJson: JSONObject?) {
            Handler(Looper.getMainLooper()).post { onLoaded(items) }
        }

        override fun onError(result: OkHttpCommonManager.Result?) {
            Handler(Looper.getMainLooper()).post { onFailed() }
        }

        // Does nothing once the fragment is detached, on a null list, or before refreshEstateList
        // has created septenaryPinManager.
        fun onLoaded(list: List<PropertyGroup>?) {
            if (!isAdded) {
                return
            }
            if (list == null) {
                return
            }
            val manager = septenaryPinManager ?: return
            // While changed is still false, no search has returned hits yet, so an empty result
            // widens the search and retries without telling the user. The steps are: DETAIL_AREA
            // becomes WIDE_AREA. At any other radius, if any bound is longer than one character,
            // all four bounds are re-picked. With short bounds at WIDE_AREA, the radius becomes
            // ALL. With short bounds at any other radius, the chain stops at the return below
            // without a dialog.
            if (list.isEmpty() && !currentConditions.changed) {
                if (currentConditions.radius == RadiusOption.DETAIL_AREA) {
                    currentConditions.radius = RadiusOption.WIDE_AREA
                } else {
                    if (StringUtils.length(currentConditions.rentFrom.value) <= 1 && StringUtils.length(currentConditions.rentTo.value) <= 1
                            && StringUtils.length(currentConditions.maFrom.value) <= 1 && StringUtils.length(currentConditions.maTo.value) <= 1) {
                        // Reached only with short bounds. Only WIDE_AREA goes on to ALL, so a
                        // search already at ALL or NEIGHBORHOOD_AREA ends here, and the retries
                        // cannot cycle through radii forever.
                        if (currentConditions.radius != RadiusOption.WIDE_AREA) {
                            return
                        }
                        currentConditions.radius = RadiusOption.ALL
                    } else {
                        // Reset every bound to its default value
                        val b = SearchBound.FROM
                        // Each section's own label is parsed as the target, and FROM is passed for
                        // all four bounds. pickOption therefore picks the largest non-zero option
                        // not above that number, or falls back to the label value when the number
                        // is 0 or nothing fits. Integer.parseInt throws NumberFormatException on a
                        // non-numeric label.
                        currentConditions.rentFrom = pickOption(Integer.parseInt(currentConditions.priceGroup.children[0].label),
                                currentConditions.priceGroup.children[0], b)
                        currentConditions.rentTo = pickOption(Integer.parseInt(currentConditions.priceGroup.children[1].label),
                                currentConditions.priceGroup.children[1], b)
                        currentConditions.maFrom = pickOption(Integer.parseInt(currentConditions.maGroup.children[0].label),
                                currentConditions.maGroup.children[0], b)
                        currentConditions.maTo = pickOption(Integer.parseInt(currentConditions.maGroup.children[1].label),
                                currentConditions.maGroup.children[1], b)
                    }
                }
                // Retries with the adjusted conditions, and the answer comes back through this
                // same method.
                searchEstates()
                return
            }
            // Empty after an earlier search had hits: the user is told, and the pins and pager
            // from the last good result stay as they are, because this returns before anything is
            // cleared.
            if (list.isEmpty()) {
                if (multiSelectDialog != null) {
                    multiSelectDialog?.cancel()
                }
                // Any open range picker is cancelled first, so only the non-cancelable message
                // remains on screen.
                val builder = AlertDialog.Builder(topActivity)
                builder.setTitle("")
                builder.setMessage("表示可能な物件がありません。条件を戻します。")
                // The button assigns the snapshot object back to currentConditions but starts no
                // new search.
                builder.setPositiveButton("閉じる") { _, _ -> currentConditions = previousConditions }
                builder.setCancelable(false)
                noResultsDialog = builder.show()
                return
            }
            // From here on, empty results no longer trigger automatic widening, and onCreateView
            // skips applyDefaultConditions.
            currentConditions.changed = true
            // Old pins and both lookup maps are cleared before the new set is added, so entries
            // from the previous search do not remain.
            estatePinItems.clear()
            estatePinSymbols.clear()
            manager.deleteAll()
            // Listings without latitude or longitude get no pin. tagLine is the position in this
            // filtered list, and showPinAt and the pager handler later use it as the page index.
            val located = list.filter { !TextUtils.isEmpty(it.latitude) && !TextUtils.isEmpty(it.longitude) }
            located.forEachIndexed { index, listing ->
                val b3 = EstateMapper.toEstateInfoFromDetail(listing)
                // isSelected is true when projectStore holds either the listing's category or its
                // primaryAddress.
                val z = dataManager?.projectStore?.containsCrossId(b3.category) == true
                        || dataManager?.projectStore?.containsCrossId(b3.primaryAddress) == true
                b3.isSelected = z
                // The previously selected listing, matched by category against selectedEstateId,
                // keeps its selection because selectedAnnotation now points at its new pin.
                val c1 = b3.category == selectedEstateId
                b3.tagLine = index
                val annotation = addEstatePin(manager, b3)
                if (c1) {
                    selectedAnnotation = annotation
                    selectedPinManager = manager
                }
            }
            val points = ArrayList<MapboxPoint>()
            for (p0 in list) {
                if (MarkerHelper.hasValidCoordinates(p0.latitude, p0.longitude)) {
                    points.add(MarkerHelper.parsePoint(p0.latitude, p0.longitude))
                }
            }
            // Fits the camera to every listing whose coordinates MarkerHelper accepts, but only
            // while the fragment still has an activity.
            if (topActivity != null) {
                val points2 = ArrayList<MapboxPoint>()
                for (p0 in list) {
                    if (MarkerHelper.hasValidCoordinates(p0.latitude, p0.longitude)) {
                        points2.add(MarkerHelper.parsePoint(p0.latitude, p0.longitude))
                    }
                }
                MarkerHelper.fitCameraToPoints(mapboxMap, points2)
            }
            // Posted rather than run now, because setupMapPager below installs the adapter first.
            // By the time showPinAt sets the page, the pager already holds the new items.
            if (selectedEstateId != null) {
                Handler(Looper.getMainLooper()).post {
                    val b3 = selectedEstateId?.let { estatePinItems[it] } ?: return@post
                    showPinAt(b3.tagLine, 500L)
                }
            }
            // The conditions button is wired only after a search with hits. onCreateView clears
            // its listener, so the dialog cannot open before results exist.
            setupMapPager()
            val view1 = fragmentView?.findViewById<View>(R.id.company_condition)
            view1?.setOnClickListener(conditionsClickListener)
        }

        fun onFailed() {
            onLoaded(ArrayList())
        }
    }

    /**
     * Opens the conditions dialog. It snapshots currentConditions first, so the price and area
     * pickers can write into currentConditions freely and the cancel listener can roll all of it
     * back.
     */
    private val conditionsClickListener = View.OnClickListener { view ->
        val activity = topActivity ?: return@OnClickListener
        conditionsDialog?.cancel()
        previousConditions = currentConditions.copy()
        val view1 = activity.layoutInflater.inflate(R.layout.company_details_condition_dialog, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view1)
        val view2 = view1.findViewById<View>(R.id.condition_price)
        bindConditionRow(view2, SearchTitle.PRICE)
        view2.setOnClickListener { showMultiSelectDialog(SearchTitle.PRICE, view2) }
        val view3 = view1.findViewById<View>(R.id.condition_ma)
        bindConditionRow(view3, SearchTitle.MA)
        view3.setOnClickListener { showMultiSelectDialog(SearchTitle.MA, view3) }
        val view4 = view1.findViewById<View>(R.id.condition_radius)
        initRadiusSection(view4)
        // Cancel goes through cancel(), which fires the cancel listener set below and restores
        // previousConditions.
        view1.findViewById<View>(R.id.buttonCancel).setOnClickListener { conditionsDialog?.cancel() }
        // Display maps the checked radio id back to a RadiusOption, because createRadiusButton
        // uses each option's number as the button id. Ids 2, 5 and 1 are tried in turn. Anything
        // else, including -1 when nothing is checked, becomes ALL.
        view1.findViewById<View>(R.id.button_display).setOnClickListener {
            val group = view4.findViewById<RadioGroup>(R.id.layout_radius)
            var c = RadiusOption.DETAIL_AREA
            if (Integer.parseInt(c.number) != group.checkedRadioButtonId) {
                c = RadiusOption.WIDE_AREA
                if (Integer.parseInt(c.number) != group.checkedRadioButtonId) {
                    c = RadiusOption.NEIGHBORHOOD_AREA
                    if (Integer.parseInt(c.number) != group.checkedRadioButtonId) {
                        c = RadiusOption.ALL
                    }
                }
            }
            currentConditions.radius = c
            searchEstates()
            // Uses dismiss() rather than cancel(), so the cancel listener does not undo the
            // conditions that were just searched with.
            conditionsDialog?.dismiss()
        }
        val dialog1 = builder.show()
        conditionsDialog = dialog1
        // The cancel listener restores the snapshot. The dismiss listener also runs after a
        // cancel, since Dialog.cancel() dismisses, and it clears the field.
        dialog1?.setOnCancelListener { currentConditions = previousConditions; conditionsDialog?.dismiss() }
        conditionsDialog?.setOnDismissListener { conditionsDialog = null }
    }

    /**
     * Uses cancel rather than dismiss, so a conditions dialog that is open at pause restores
     * previousConditions through its cancel listener.
     */
    override fun onPause() {
        companyDialog?.cancel()
        conditionsDialog?.cancel()
        multiSelectDialog?.cancel()
        super.onPause()
    }

    /**
     * page and pageId are assigned before super.onResume(), so anything that reads them there sees
     * these values.
     */
    override fun onResume() {
        this.page = PageScreen.CORP_DETAIL
        this.pageId = EstateType.RENTAL.code
        super.onResume()
    }

    /**
     * Needs topActivity, mapView and mapboxMap, and creates nothing if any is missing. Each call
     * creates a new annotation manager and stores it in septenaryPinManager, which onLoaded, the
     * pager handler and the camera listener all read.
     */
    override fun refreshEstateList() {
        val activity = topActivity ?: return
        val c = mapView ?: return
        val b = mapboxMap ?: return
        val manager = createAnnotationManager(c)
        // All four overlap flags are set so listing pins stay visible where they collide.
        manager.iconAllowOverlap = true
        manager.textAllowOverlap = true
        manager.textIgnorePlacement = true
        manager.iconIgnorePlacement = true
        septenaryPinManager = manager
        val impl = septenaryPinManager
        if (impl != null) {
            impl.addClickListener(OnPointAnnotationClickListener { annotation ->
                annotationClickPending = true
                // Keeps the pager's settle handler from reacting to the setCurrentItem call made
                // through showPinAt below. Handler() with no argument posts to the current
                // thread's looper.
                Handler().postDelayed({ annotationClickPending = false }, 500L)
                val manager2 = septenaryPinManager ?: return@OnPointAnnotationClickListener false
                // The pin's id comes from the JSON data attached to the annotation. A missing id,
                // or one with no entry in estatePinItems, ends the click unhandled.
                val element = annotation.getData()
                val asString = element?.asJsonObject?.get("id")?.asString
                val b3 = asString?.let { estatePinItems[it] } ?: return@OnPointAnnotationClickListener false
                val s = selectedEstateId
                // Tapping the pin that is already selected returns false and changes nothing.
                if (asString == selectedEstateId) {
                    return@OnPointAnnotationClickListener false
                }
                selectedEstateId = asString
                selectedAnnotation = annotation
                selectedPinManager = manager2
                val view = createEstatePinView(b3) ?: return@OnPointAnnotationClickListener false
                // The tapped pin's icon is rebuilt first and the previously selected pin's icon
                // second, both after selectedEstateId has been switched to the new id.
                MarkerHelper.updateMarkerIcon(annotation, b, manager2, b3.primaryAddress, view)
                if (s != null) {
                    val b31 = estatePinItems[s]
                    val annotation2 = estatePinSymbols[s]
                    if (b31 != null && annotation2 != null) {
                        val view1 = createEstatePinView(b31) ?: return@OnPointAnnotationClickListener false
                        MarkerHelper.updateMarkerIcon(annotation2, b, manager2, b31.primaryAddress, view1)
                    }
                }
                // pagerOpen stays true until the ease finishes, which stops the camera-change
                // listener in refreshMapPins from hiding the pager during this move. A bottom
                // padding of a quarter of the map height places the pin above the pager: a 1600 px
                // tall map gives 400.
                pagerOpen = true
                b.easeCameraTo(CameraOptionsFactory.forCenterPadding(annotation.point, bottom = (c.height / 4).toDouble()),
                        CallbackAnimatorListener(onAnimationEnd = { pagerOpen = false }))
                showPinAt(b3.tagLine, 500L)
                true
            })
        }
        // This runs only when setCompanyValue has been called with a non-null company before this
        // method.
        if (this.company != null) {
            val a0 = GeoCoderAddressApiService(activity, object : AddressListener {
                // Called for a geocoder hit and, through onError with empty strings, for a
                // failure. When the coordinates are not valid, the estate's own latitude and
                // longitude are joined instead. If those are empty, the result is ",", which is
                // too short for buildQueryParams to send.
                override fun onAddressFound(lat: String, lon: String) {
                    val f1 = MarkerHelper.hasValidCoordinates(lat, lon)
                    var o1v: PropertyItem? = null
                    val s: String
                    if (f1) {
                        s = "$lat,$lon"
                    } else {
                        val p0 = this@CompanyDetailMapFragment.estate
                        val s1 = p0?.latitude
                        val p01 = this@CompanyDetailMapFragment.estate
                        s = "$s1," + (p01?.longitude)
                    }
                    latLon = s
                    // The search runs only when there is no pager yet and pinItemSnapshot is null
                    // or empty. In every other case the pins in pinItemSnapshot are added again
                    // without a request, and they keep their existing tagLine values.
                    if (mapPager == null) {
                        val map = this@CompanyDetailMapFragment.pinItemSnapshot
                        if (map == null || map.isEmpty()) {
                            searchEstates()
                            return
                        }
                    }
                    val map = this@CompanyDetailMapFragment.pinItemSnapshot
                    for (entry in map.entries) {
                        val value = entry.value
                        // Selection flags for the restored pins are recomputed from projectStore,
                        // the same way onLoaded sets them for fresh pins.
                        val z = dataManager?.projectStore?.containsCrossId(entry.value.category) == true
                                || dataManager?.projectStore?.containsCrossId(entry.value.primaryAddress) == true
                        value.isSelected = z
                        val c1 = entry.value.category == this@CompanyDetailMapFragment.selectedEstateId
                        val l0 = this@CompanyDetailMapFragment
                        val manager1 = l0.septenaryPinManager
                        val annotation = l0.addEstatePin(manager1, entry.value)
                        if (c1) {
                            this@CompanyDetailMapFragment.selectedAnnotation = annotation
                            this@CompanyDetailMapFragment.selectedPinManager = l0.septenaryPinManager
                        }
                    }
                    // pagerOpen is reset here. If a selected pin was restored, it is set again for
                    // the ease to that pin, so the camera listener leaves the pager up during the
                    // move.
                    this@CompanyDetailMapFragment.pagerOpen = false
                    if (this@CompanyDetailMapFragment.selectedAnnotation != null) {
                        this@CompanyDetailMapFragment.pagerOpen = true
                        this@CompanyDetailMapFragment.selectedAnnotation?.let { a1 ->
                            b.easeCameraTo(CameraOptionsFactory.forCenterPadding(a1.point, bottom = (c.height / 4).toDouble()),
                                    CallbackAnimatorListener(onAnimationEnd = { pagerOpen = false }))
                        }
                    }
                    // The listing on the pager's current page has its icon rebuilt on
                    // selectedAnnotation, keyed here by primaryName.
                    for (o2 in this@CompanyDetailMapFragment.estatePinItems.values) {
                        val pager = mapPager
                        if (pager != null && o2.tagLine == pager.currentItem) {
                            o1v = o2
                            break
                        }
                    }
                    val b3 = o1v ?: return
                    val s1 = b3.primaryName
                    val view = this@CompanyDetailMapFragment.createEstatePinView(b3) ?: return
                    val annotation = this@CompanyDetailMapFragment.selectedAnnotation
                    if (annotation != null) {
                        MarkerHelper.updateMarkerIcon(annotation, b, this@CompanyDetailMapFragment.septenaryPinManager, s1, view)
                    }
                }

                // Reports the failure as empty coordinates, so onAddressFound falls back to the
                // estate's own latitude and longitude.
                override fun onError(handle: ApiRequest, result: OkHttpCommonManager.Result?): Boolean {
                    onAddressFound("", "")
                    return false
                }
            })
            // estate and fragmentView must both be set whenever company is set. This block
            // dereferences them with !!.
            a0.searchAddress(this.estate!!.name)
            // The header shows company.address. The details dialog below puts address, reference
            // and memo into its name, address and license fields, and puts the estate's insurance
            // into the insurance field.
            val view1 = this.fragmentView!!.findViewById<TextView>(R.id.company_name)
            view1.text = this.company!!.address
            // Each tap cancels any open company dialog before building a new one, so only one is
            // shown at a time.
            this.fragmentView!!.findViewById<View>(R.id.company_details).setOnClickListener {
                companyDialog?.cancel()
                if (company != null) {
                    val dialogView = activity.layoutInflater.inflate(R.layout.company_details_company_dialog, null)
                    val builder = AlertDialog.Builder(activity)
                    builder.setView(dialogView)
                    dialogView.findViewById<View>(R.id.close_company_details).setOnClickListener { companyDialog?.cancel() }
                    dialogView.findViewById<TextView>(R.id.company_details_dialog_name).text = company!!.address
                    dialogView.findViewById<TextView>(R.id.company_details_dialog_address).text = company!!.reference
                    dialogView.findViewById<TextView>(R.id.company_details_license).text = company!!.memo
                    dialogView.findViewById<TextView>(R.id.company_details_dialog_insurance).text = estate?.insurance ?: ""
                    val dialog = builder.show()
                    companyDialog = dialog
                    // ColorDrawable(0) is a fully transparent color, so the window adds no
                    // background of its own around the layout.
                    dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
                    // Cancelling, from the close button or back, dismisses the dialog and clears
                    // the field.
                    companyDialog?.setOnCancelListener {
                        companyDialog?.dismiss()
                        companyDialog = null
                    }
                }
            }
        }
    }

    /**
     * Positions the camera and installs the listener that drops the selection when the map moves.
     * A saved centerPoint with cameraZoom comes first. Otherwise the estate's coordinates are
     * used, then the company's note and status as latitude and longitude, each at
     * AppConfig.zoomLevelNear. With none of these, the camera is left as it is.
     */
    override fun refreshMapPins() {
        val map = mapboxMap ?: return
        if (topActivity == null) {
            return
        }
        if (centerPoint != null) {
            map.setCameraPosition(CameraConfig.Builder().withTarget(centerPoint).withZoom(cameraZoom).build())
        } else {
            if (this.estate?.latitude.isNullOrEmpty().not() && this.estate?.longitude.isNullOrEmpty().not()) {
                val point = MarkerHelper.parsePoint(this.estate?.latitude!!, this.estate?.longitude!!)
                map.setCameraPosition(CameraConfig.Builder().withTarget(point).withZoom(AppConfig.zoomLevelNear).build())
            } else if (this.company?.note.isNullOrEmpty().not() && this.company?.status.isNullOrEmpty().not()) {
                val point = MarkerHelper.parsePoint(this.company?.note!!, this.company?.status!!)
                map.setCameraPosition(CameraConfig.Builder().withTarget(point).withZoom(AppConfig.zoomLevelNear).build())
            }
        }
        DebugFragment.setupMapView(mapView)
        val o = this
        // Runs on every camera change. When a pin is selected and pagerOpen is not set by an ease,
        // the change counts as the user moving the map. The pager slides away, selectedEstateId is
        // cleared, and then the pin's icon is rebuilt.
        map.addOnCameraChangeListener {
            if (o.selectedAnnotation != null && !o.pagerOpen) {
                o.hideMapPagerArea()
                val b3 = o.selectedEstateId?.let { o.estatePinItems[it] } ?: return@addOnCameraChangeListener
                o.selectedEstateId = null
                val view = o.createEstatePinView(b3) ?: return@addOnCameraChangeListener
                val annotation = o.selectedAnnotation
                if (annotation != null) {
                    MarkerHelper.updateMarkerIcon(annotation, map, o.septenaryPinManager, b3.primaryAddress, view)
                }
                o.selectedAnnotation = null
                o.selectedPinManager = null
            }
        }
    }

    /**
     * A rotation can change the window width, so the sub-image padding is recomputed whenever the
     * fragment has a view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (fragmentView != null) {
            updateSubImagePadding()
        }
    }

    /**
     * Sets mapMode before super.onCreateView builds the base layout. The returned view is kept in
     * fragmentView, which other methods read with !! or a null check.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.page = PageScreen.CORP_DETAIL
        val context = topActivity ?: return null
        mapMode = 7
        this.fragmentView = super.onCreateView(inflater, container, savedInstanceState)
        // A non-null mapPager here means this instance already had a view. With saved pins and a
        // selection, pagerOpen is set so camera changes do not close the pager until it is reset.
        if (mapPager != null) {
            val map = this.pinItemSnapshot
            if (!(map == null || map.isEmpty()) && this.selectedAnnotation != null) {
                pagerOpen = true
            }
        }
        // Computed only once. The margin is converted to dp, negated, offset by half a dp and
        // scaled back. For example, a bottomMargin of -300 at density 2.0 gives (150 + 0.5) × 2 =
        // 301.
        if (mapPagerOffset == 0) {
            val view = this.fragmentView!!.findViewById<View>(R.id.map_pager_area) as ViewGroup
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            val density = resources.displayMetrics.density
            mapPagerOffset = ((-(params.bottomMargin / density) + 0.5F) * density).toInt()
        }
        // Defaults come from the estate only until a search has returned hits. After that, the
        // user's conditions are kept when the view is recreated.
        if (!currentConditions.changed) {
            applyDefaultConditions()
        }
        this.fragmentView!!.findViewById<View>(R.id.company_condition).setOnClickListener(null)
        if (!hintShown) {
            hintShown = true
            val text = context.getText(R.string.estate_details_mappreview_annotation_estate)
            showCaption(context, text)
        }
        return this.fragmentView
    }

    /**
     * Uses dismiss rather than cancel, so the cancel listeners do not roll back conditions while
     * the view is torn down. Each field is set to null afterwards.
     */
    override fun onDestroyView() {
        noResultsDialog?.let { if (it.isShowing) it.dismiss() }
        noResultsDialog = null
        multiSelectDialog?.let { if (it.isShowing) it.dismiss() }
        multiSelectDialog = null
        companyDialog?.let { if (it.isShowing) it.dismiss() }
        companyDialog = null
        conditionsDialog?.let { if (it.isShowing) it.dismiss() }
        conditionsDialog = null
        super.onDestroyView()
    }

    /**
     * Passes MarginAnimation the current bottom margin and 0, where hideMapPagerArea passes
     * -mapPagerOffset. It also sets locationRequested, which hideMapPagerArea clears.
     */
    private fun slideMapPagerArea(duration: Long) {
        val view = this.fragmentView!!.findViewById<View>(R.id.map_pager_area)
        val bottomMargin = (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        val d0 = MarginAnimation(view)
        d0.setDuration(duration)
        d0.setMargins(bottomMargin, 0)
        view.clearAnimation()
        view.setAnimation(d0)
        view.animate()
        locationRequested = true
    }

    @SuppressLint("Range")
    @TargetApi(30)
    private fun updateSubImagePadding() {
        val activity = topActivity ?: return
        val view = activity.topOverlayChild
        if (view != null) {
            val width: Int
            if (Build.VERSION.SDK_INT >= 30) {
                val bounds: Rect = activity.windowManager.currentWindowMetrics.bounds
                width = bounds.width()
            } else {
                val systemService = activity.getSystemService("window") as WindowManager
                val defaultDisplay: Display = systemService.defaultDisplay
                val point = Point()
                defaultDisplay.getSize(point)
                width = point.x
            }
            val i1 = (width * 0.4).toInt()
            val view1 = view.findViewById<PreviewViewPager>(R.id.sub_image_preview)
            view1?.setPadding(i1, 0, i1, 0)
        }
        setMargin()
    }

    /**
     * Makes the pager area visible, moves to page i1, which callers take from tagLine, and slides
     * the area in over l milliseconds.
     */
    private fun showPinAt(i1: Int, l: Long) {
        val u1 = this.fragmentView ?: return
        u1.findViewById<View>(R.id.map_pager_area).visibility = View.VISIBLE
        val pager = mapPager
        pager?.setCurrentItem(i1)
        slideMapPagerArea(l)
    }

    /**
     * Builds the FROM and TO pickers for price or area from children[0] and children[1] of the
     * chosen group. Each radio button's id is its index in the option list, and
     * applyMultiSelection reads that index back through checkedRadioButtonId. OK applies the
     * choice and dismisses. Cancel and back only close the dialog and leave currentConditions
     * untouched.
     */
    private fun showMultiSelectDialog(d: SearchTitle, view: View) {
        val activity = topActivity ?: return
        multiSelectDialog?.cancel()
        val o0 = when (d) {
            SearchTitle.PRICE -> currentConditions.priceGroup
            SearchTitle.MA -> currentConditions.maGroup
        }
        val list = o0.children[0].items
        val list1 = o0.children[1].items
        val view1 = activity.layoutInflater.inflate(R.layout.conditions_select_dialog_multiple_select, null)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(o0.subtitle)
        builder.setView(view1)
        multiSelectDialog = builder.show()
        // The window height is set to 70% of the screen height after show(), for example 1400 px
        // on a 2000 px screen. Without a window, the method returns before the buttons and options
        // are set up.
        val i1 = (activity.resources.displayMetrics.heightPixels * 0.7).toInt()
        val dialog1 = multiSelectDialog
        val window1 = dialog1?.window
        val attributes: WindowManager.LayoutParams = window1?.attributes ?: return
        attributes.height = i1
        val window = multiSelectDialog?.window
        window?.attributes = attributes
        multiSelectDialog?.setOnCancelListener { multiSelectDialog?.dismiss() }
        multiSelectDialog?.setOnDismissListener { multiSelectDialog = null }
        val o = this
        view1.findViewById<View>(R.id.buttonOk).setOnClickListener { view4 ->
            val dialogView = view1
            o.applyMultiSelection(d, dialogView, view)
            multiSelectDialog?.dismiss()
        }
        view1.findViewById<View>(R.id.buttonCancel).setOnClickListener { multiSelectDialog?.cancel() }
        val group = view1.findViewById<RadioGroup>(R.id.from_radios)
        val group1 = view1.findViewById<RadioGroup>(R.id.to_radios)
        val size = list.size
        for (i2 in 0 until size) {
            val n0 = list[i2]
            val button = RadioButton(context)
            button.text = n0.label
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f.toPixels())
            button.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (n0.checked) {
                button.isChecked = true
            }
            button.id = i2
            group.addView(button)
        }
        val size1 = list1.size
        for (i2 in 0 until size1) {
            val n0 = list1[i2]
            val button = RadioButton(context)
            button.text = n0.label
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f.toPixels())
            button.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (n0.checked) {
                button.isChecked = true
            }
            button.id = i2
            group1.addView(button)
        }
        // Scroll the checked option to the middle of the list
        group.addOnLayoutChangeListener { view2, _, _, _, _, _, _, _, _ ->
            if (view2 is RadioGroup) {
                // checkedRadioButtonId is an index, so findViewById finds the checked button. With
                // nothing checked the id is -1 (View.NO_ID), findViewById returns null, and
                // nothing scrolls.
                val checked = view2.findViewById<View>(view2.checkedRadioButtonId)
                val parent = view2.parent.parent
                if (checked != null && parent is ScrollView) {
                    val top = checked.top
                    // The ScrollView is two parents up. For example, a 40 px button at top 800 in
                    // a 600 px tall ScrollView scrolls to 800 - 300 + 20 = 520, which puts it in
                    // the middle.
                    parent.scrollTo(0, top - parent.height / 2 + checked.height / 2)
                }
            }
        }
        group1.addOnLayoutChangeListener { view2, _, _, _, _, _, _, _, _ ->
            if (view2 is RadioGroup) {
                val checked = view2.findViewById<View>(view2.checkedRadioButtonId)
                val parent = view2.parent.parent
                if (checked != null && parent is ScrollView) {
                    val top = checked.top
                    parent.scrollTo(0, top - parent.height / 2 + checked.height / 2)
                }
            }
        }
    }

    /**
     * Fills the radius part of the conditions dialog. The remark names the estate as the centre,
     * or is hidden when there is no estate. Buttons are added as NEIGHBORHOOD_AREA, DETAIL_AREA,
     * WIDE_AREA and ALL, and the one that matches currentConditions.radius starts checked.
     */
    private fun initRadiusSection(view: View) {
        view.findViewById<TextView>(R.id.layout_radius_title_text).text = "検索範囲"
        val view1 = view.findViewById<TextView>(R.id.layout_radius_title_remark)
        val v1 = this.estate
        if (v1 != null) {
            view1.text = "(" + v1!!.name + " が中心)"
            view1.visibility = View.VISIBLE
        } else {
            view1.visibility = View.GONE
        }
        val group = view.findViewById<RadioGroup>(R.id.layout_radius)
        group.addView(createRadiusButton(RadiusOption.NEIGHBORHOOD_AREA))
        group.addView(createRadiusButton(RadiusOption.DETAIL_AREA))
        group.addView(createRadiusButton(RadiusOption.WIDE_AREA))
        group.addView(createRadiusButton(RadiusOption.ALL))
        val view2 = view.findViewById<IconTextView>(R.id.textViewFont)
        // topActivity!! throws if the activity is gone. The only caller, the conditions click
        // listener, has already returned in that case.
        val d1 = topActivity!!
        view2.text = StringUtils.toIconText(d1.resources.getString(R.string.icon_check_mark))
        view2.visibility = View.INVISIBLE
    }

    /**
     * Adds one summary row to the conditions dialog with the FROM and TO labels for price or area.
     * An empty stored label is replaced by the option whose value equals the section's default
     * label, which findOrCreateOption also marks checked. This replacement is not written back to
     * currentConditions. A bound is drawn normal when its value equals the default label, and bold
     * otherwise.
     */
    private fun bindConditionRow(view: View, d: SearchTitle) {
        val context = this.context ?: return
        val conditionGroup: ConditionGroup
        val fromValue: ListingValue
        val toValue: ListingValue
        when (d) {
            SearchTitle.PRICE -> {
                conditionGroup = currentConditions.priceGroup
                fromValue = currentConditions.rentFrom
                toValue = currentConditions.rentTo
            }
            SearchTitle.MA -> {
                conditionGroup = currentConditions.maGroup
                fromValue = currentConditions.maFrom
                toValue = currentConditions.maTo
            }
        }
        view.findViewById<TextView>(R.id.layoutsub1textview).text = d.label
        val group = view.findViewById<LinearLayout>(R.id.layoutsub2)
        val activity = topActivity!!
        val row = activity.layoutInflater.inflate(R.layout.conditions_select_item_multiple_select, null)
        val checkIcon = row.findViewById<IconTextView>(R.id.textViewFont)
        val fromText = row.findViewById<TextView>(R.id.textViewTextFrom)
        var fromLabel = fromValue.label
        val empty = TextUtils.isEmpty(fromLabel)
        var fromOption = fromValue
        if (empty) {
            val defaultFromLabel = conditionGroup.children[0].label
            fromOption = findOrCreateOption(d, SearchBound.FROM, defaultFromLabel)
            fromLabel = fromOption.label
        }
        fromText.text = fromLabel
        val defaultFromLabel = conditionGroup.children[0].label
        if (fromOption.value == defaultFromLabel) {
            fromText.setTextColor(ContextCompat.getColor(context, R.color.conditions_checkbox_normal))
            fromText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        } else {
            fromText.setTextColor(ContextCompat.getColor(context, R.color.conditions_checkbox_bold))
            fromText.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
        val toText = row.findViewById<TextView>(R.id.textViewTextTo)
        var toLabel = toValue.label
        var toOption = toValue
        if (TextUtils.isEmpty(toLabel)) {
            val defaultToLabel = conditionGroup.children[1].label
            toOption = findOrCreateOption(d, SearchBound.TO, defaultToLabel)
            toLabel = toOption.label
        }
        toText.text = toLabel
        val defaultToLabel = conditionGroup.children[1].label
        if (toOption.value == defaultToLabel) {
            toText.setTextColor(ContextCompat.getColor(context, R.color.conditions_checkbox_normal))
            toText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        } else {
            toText.setTextColor(ContextCompat.getColor(context, R.color.conditions_checkbox_bold))
            toText.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The check icon is hidden only when both bounds are at their defaults.
        checkIcon.visibility = if (fromOption.value == defaultFromLabel && toOption.value == defaultToLabel) View.INVISIBLE else View.VISIBLE
        checkIcon.text = StringUtils.toIconText(topActivity!!.resources.getString(R.string.icon_check_mark))
        checkIcon.setTextColor(ContextCompat.getColor(context, R.color.conditions_checkbox_bold))
        group.addView(row)
    }

    /**
     * Seeds the price and area groups and their bounds from the estate, and changes nothing
     * without an estate. The loop takes, from the rental search items, the group named "3" under
     * the price title and under the area title. It stops once both groups have children.
     */
    private fun applyDefaultConditions() {
        if (this.estate == null) {
            return
        }
        for (entry in SearchConditionUtil.getSearchItemsForKind(EstateCategory.RENTAL.type).entries) {
            if (!ConditionJsonParser.isNullOrEmptyList(currentConditions.priceGroup.children) && !ConditionJsonParser.isNullOrEmptyList(currentConditions.maGroup.children)) {
                break
            }
            if (StringUtils.isEqual(entry.key, SearchTitle.PRICE.label)) {
                for (o0 in entry.value) {
                    if (StringUtils.isEqual(o0.name, "3")) {
                        currentConditions.priceGroup = o0
                        break
                    }
                }
            }
            if (StringUtils.isEqual(entry.key, SearchTitle.MA.label)) {
                for (o0 in entry.value) {
                    if (StringUtils.isEqual(o0.name, "3")) {
                        currentConditions.maGroup = o0
                        break
                    }
                }
            }
        }
        // Bounds widen the estate's own figures to about 70% for FROM and 130% for TO, then
        // pickOption snaps them to listed options. For example, a price of 80000 targets about
        // 56000 and 104000; with options 50000, 60000, 100000 and 110000, that picks 50000 and
        // 110000. The radius starts at DETAIL_AREA, which onLoaded widens when nothing is found.
        if (!ConditionJsonParser.isNullOrEmptyList(currentConditions.priceGroup.children) && !ConditionJsonParser.isNullOrEmptyList(currentConditions.maGroup.children)) {
            currentConditions.rentFrom = pickOption(convertPriceToDouble(this.estate!!.price, true, true).toInt(), currentConditions.priceGroup.children[0], SearchBound.FROM)
            currentConditions.rentTo = pickOption(convertPriceToDouble(this.estate!!.price, true, false).toInt(), currentConditions.priceGroup.children[1], SearchBound.TO)
            currentConditions.maFrom = pickOption(convertPriceToDouble(this.estate!!.monopolyArea, false, true).toInt(), currentConditions.maGroup.children[0], SearchBound.FROM)
            currentConditions.maTo = pickOption(convertPriceToDouble(this.estate!!.monopolyArea, false, false).toInt(), currentConditions.maGroup.children[1], SearchBound.TO)
            currentConditions.radius = RadiusOption.DETAIL_AREA
        }
    }

    /**
     * Rebuilds the listing pager from estatePinItems. Only one item is kept per tagLine, and the
     * pages are ordered by tagLine. With onLoaded's tags 0, 1, 2 and so on, page n holds the item
     * with tagLine n. Existing page listeners are removed before one is added, so repeated
     * searches do not stack them.
     */
    private fun setupMapPager() {
        val activity = topActivity ?: return
        val u1 = this.fragmentView ?: return
        if (estatePinItems.isEmpty()) {
            return
        }
        val map = HashMap<Int, PropertyItem>()
        val map1 = estatePinItems
        for (entry in map1.entries) {
            if (!map.containsKey(entry.value.tagLine)) {
                val integer = entry.value.tagLine
                val value = entry.value
                map[integer] = value
            }
        }
        val list = ArrayList<PropertyItem>()
        for (entry in map.toSortedMap().entries) {
            list.add(entry.value)
        }
        val m0 = EstatePinPagerAdapter(activity, list, this)
        val view = u1.findViewById<View>(R.id.map_pager) as ViewPager
        mapPager = view
        mapPager?.adapter = m0
        mapPager?.pageMargin = 1
        mapPager?.clipToPadding = false
        mapPager?.clearOnPageChangeListeners()
        mapPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(i1: Int) {
                // State 2 is ViewPager.SCROLL_STATE_SETTLING: the swipe has been released and the
                // pager is moving to its final page. The pin for the current page becomes the
                // selection, keyed by primaryName, unless a pin tap started the move.
                if (i1 == 2) {
                    if (annotationClickPending) {
                        return
                    }
                    val view = this@CompanyDetailMapFragment.mapView ?: return
                    val map = this@CompanyDetailMapFragment.mapboxMap ?: return
                    val manager = this@CompanyDetailMapFragment.septenaryPinManager ?: return
                    var o1: PropertyItem? = null
                    for (b3 in this@CompanyDetailMapFragment.estatePinItems.values) {
                        val pager = this@CompanyDetailMapFragment.mapPager
                        if (pager != null && b3.tagLine == pager.currentItem) {
                            o1 = b3
                            break
                        }
                    }
                    val b31 = o1 ?: return
                    val s = b31.primaryName
                    val annotation = this@CompanyDetailMapFragment.estatePinSymbols[s] ?: return
                    val b33 = this@CompanyDetailMapFragment.estatePinItems[s] ?: return
                    val s1 = this@CompanyDetailMapFragment.selectedEstateId
                    this@CompanyDetailMapFragment.selectedEstateId = s
                    this@CompanyDetailMapFragment.selectedAnnotation = annotation
                    this@CompanyDetailMapFragment.selectedPinManager = manager
                    // Restart the sort keys before the counter grows too large
                    if (this@CompanyDetailMapFragment.mapZoom == 100.0) {
                        // Every key drops to 3 and the counter to 4, so the next selection gets 5
                        // and still draws above all other pins.
                        for (annotation1 in this@CompanyDetailMapFragment.estatePinSymbols.values) {
                            annotation1?.symbolSortKey = 3.0
                        }
                        this@CompanyDetailMapFragment.mapZoom = 4.0
                    }
                    // Starting from 4.0, the first selection gets key 5.0, the next 6.0, and so on
                    // up to 100.0, after which the reset above applies.
                    this@CompanyDetailMapFragment.mapZoom = this@CompanyDetailMapFragment.mapZoom + 1.0
                    annotation.symbolSortKey = this@CompanyDetailMapFragment.mapZoom
                    val view1 = this@CompanyDetailMapFragment.createEstatePinView(b33)
                    if (view1 != null) {
                        MarkerHelper.updateMarkerIcon(annotation, map, manager, s, view1)
                    }
                    // The previously selected pin's icon is rebuilt after selectedEstateId has
                    // moved on to the new id.
                    if (s1 != null) {
                        val b34 = this@CompanyDetailMapFragment.estatePinItems[s1]
                        val annotation1 = this@CompanyDetailMapFragment.estatePinSymbols[s1]
                        if (b34 != null && annotation1 != null) {
                            val view2 = this@CompanyDetailMapFragment.createEstatePinView(b34) ?: return
                            MarkerHelper.updateMarkerIcon(annotation1, map, manager, b34.primaryAddress, view2)
                        }
                    }
                    // As with pin taps, pagerOpen keeps the camera listener from hiding the pager
                    // during this ease.
                    this@CompanyDetailMapFragment.pagerOpen = true
                    map.easeCameraTo(CameraOptionsFactory.forCenterPadding(annotation.point, bottom = (view.height / 4).toDouble()),
                            CallbackAnimatorListener(onAnimationEnd = { pagerOpen = false }))
                }
            }

            override fun onPageScrolled(i1: Int, f1: Float, i2: Int) {}

            override fun onPageSelected(i1: Int) {}
        })
    }

    /**
     * Leaves exactly one option checked: the one at i1, or the first when i1 is outside the list.
     * The list must therefore not be empty.
     */
    private fun markSelectedOption(list: List<ListingValue>, i1: Int) {
        for (n0 in list) {
            n0.checked = false
        }
        val n0 = list.getOrNull(i1)
        (n0 ?: list[0]).checked = true
    }

    /**
     * Slides the pager area out over 500 ms, passing MarginAnimation the current bottom margin and
     * -mapPagerOffset, and clears locationRequested.
     */
    private fun hideMapPagerArea() {
        val view = this.fragmentView!!.findViewById<View>(R.id.map_pager_area)
        val x1 = this.mapPagerOffset
        val bottomMargin = (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        val d0 = MarginAnimation(view)
        d0.setDuration(500L)
        d0.setMargins(bottomMargin, -x1)
        view.clearAnimation()
        view.setAnimation(d0)
        view.animate()
        locationRequested = false
    }

    /**
     * Looks up the option whose value equals key, in the FROM (children[0]) or TO (children[1])
     * section of the price or area group. A match is marked checked and returned as the same
     * object, while other options keep their checked state. With no match, a new ListingValue that
     * belongs to no section is returned.
     */
    private fun findOrCreateOption(searchTitle: SearchTitle, fromOrTo: SearchBound, key: String): ListingValue {
        val section: SectionState = when (searchTitle) {
            SearchTitle.PRICE -> when (fromOrTo) {
                SearchBound.FROM -> currentConditions.priceGroup.children[0]
                SearchBound.TO -> currentConditions.priceGroup.children[1]
            }
            SearchTitle.MA -> when (fromOrTo) {
                SearchBound.FROM -> currentConditions.maGroup.children[0]
                SearchBound.TO -> currentConditions.maGroup.children[1]
            }
        }
        var match: ListingValue? = null
        for (item in section.items) {
            if (key == item.value) {
                match = item
                break
            }
        }
        val option: ListingValue
        if (match != null) {
            match.checked = true
            option = match
        } else {
            option = ListingValue()
        }
        return option
    }

    /**
     * Applies the picker dialog to currentConditions and to the summary row view1. The checked
     * radio ids are option indices. An index of -1, or one past the end of either list, leaves
     * everything unchanged.
     */
    private fun applyMultiSelection(d: SearchTitle, view: View, view1: View) {
        val activity = topActivity ?: return
        val conditionGroup: ConditionGroup = when (d) {
            SearchTitle.PRICE -> currentConditions.priceGroup
            SearchTitle.MA -> currentConditions.maGroup
        }
        val fromText = view1.findViewById<TextView>(R.id.textViewTextFrom)
        val toText = view1.findViewById<TextView>(R.id.textViewTextTo)
        val group = view.rootView.findViewById<RadioGroup>(R.id.from_radios)
        val group1 = view.rootView.findViewById<RadioGroup>(R.id.to_radios)
        // A missing radio group counts as index 0.
        val checkedRadioButtonId = group?.checkedRadioButtonId ?: 0
        val checkedRadioButtonId1 = group1?.checkedRadioButtonId ?: 0
        val list = conditionGroup.children[0].items
        val list1 = conditionGroup.children[1].items
        if (checkedRadioButtonId < 0 || list.size <= checkedRadioButtonId) {
            return
        }
        if (checkedRadioButtonId1 < 0 || list1.size <= checkedRadioButtonId1) {
            return
        }
        var fromValue = list[checkedRadioButtonId].value
        var toValue = list1[checkedRadioButtonId1].value
        var toIndex: Int
        var fromIndex = checkedRadioButtonId1
        // Swap the bounds when the lower one is greater than the upper one
        if (!StringUtils.isEqual(fromValue, "0") && !StringUtils.isEqual(toValue, "0") && StringUtils.parseInt(fromValue) > StringUtils.parseInt(toValue)) {
            // For example, FROM 80000 and TO 60000 become FROM 60000 and TO 80000, and the indices
            // are crossed too. A "0" on either side skips the comparison, so an open-ended bound
            // is never swapped.
            toIndex = checkedRadioButtonId
            val lower = toValue
            toValue = fromValue
            fromValue = lower
        } else {
            toIndex = checkedRadioButtonId1
            fromIndex = checkedRadioButtonId
        }
        // The from label is read through fromIndex, which after a swap holds the original to index.
        fromText!!.text = list[fromIndex].label
        // Styling compares the chosen value with the section's default label: equal values are
        // drawn normal, anything else bold.
        if (fromValue == conditionGroup.children[0].label) {
            fromText.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_normal))
            fromText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        } else {
            fromText.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_bold))
            fromText.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
        toText!!.text = list1[toIndex].label
        if (toValue == conditionGroup.children[1].label) {
            toText.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_normal))
            toText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        } else {
            toText.setTextColor(ContextCompat.getColor(activity, R.color.conditions_checkbox_bold))
            toText.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
        when (d) {
            SearchTitle.PRICE -> {
                // The stored bounds are the section options with matching values, or new
                // ListingValues when none match. A null value is looked up as "0".
                currentConditions.rentFrom = findOrCreateOption(d, SearchBound.FROM, fromValue ?: "0")
                currentConditions.rentTo = findOrCreateOption(d, SearchBound.TO, toValue ?: "0")
            }
            SearchTitle.MA -> {
                currentConditions.maFrom = findOrCreateOption(d, SearchBound.FROM, fromValue ?: "0")
                currentConditions.maTo = findOrCreateOption(d, SearchBound.TO, toValue ?: "0")
            }
        }
        view1.findViewById<IconTextView>(R.id.textViewFont).visibility =
                if (fromValue == conditionGroup.children[0].label && toValue == conditionGroup.children[1].label) View.INVISIBLE else View.VISIBLE
        // Finally, each list's checked flags are reset to the chosen index only, replacing any
        // marks findOrCreateOption left.
        markSelectedOption(list, fromIndex)
        markSelectedOption(list1, toIndex)
    }

    /**
     * Starts an ads request for the company with the current conditions, and the answer arrives in
     * searchListener. Without a context nothing is sent. A null company sends an empty code and
     * sets no companyId.
     */
    private fun searchEstates() {
        val context = this.context ?: return
        val service = RentAdsApiService(context, searchListener)
        val company = this.company
        if (company != null) {
            service.companyId = company.layout
        }
        service.extraParams = buildQueryParams()
        val companyCode = this.company?.code ?: ""
        service.fetchAds(listOf(companyCode), ContentType.COMPANY, true)
    }

    /**
     * Snaps a target number to an option of the section and leaves only that option checked. FROM
     * takes the largest non-zero option not above the target, and TO the smallest non-zero option
     * not below it. A target of 0, or no such option, falls back to the section label as a number.
     * For example, with options 0, 50000 and 60000: FROM 56000 gives 50000, TO 56000 gives 60000,
     * and TO 70000 gives the label value.
     */
    private fun pickOption(data: Int, conditionsSelectCustomListItemSelect: SectionState, fromOrTo: SearchBound): ListingValue {
        val list = ArrayList<Int>()
        for (n0 in conditionsSelectCustomListItemSelect.items) {
            list.add(StringUtils.parseInt(n0.value))
        }
        val m0: Int
        if (data == 0) {
            m0 = StringUtils.parseInt(conditionsSelectCustomListItemSelect.label)
        } else {
            val integer: Int? = if (fromOrTo == SearchBound.FROM) {
                list.sortDescending()
                list.firstOrNull { it != 0 && data >= it }
            } else {
                list.sort()
                list.firstOrNull { it != 0 && data <= it }
            }
            m0 = integer ?: StringUtils.parseInt(conditionsSelectCustomListItemSelect.label)
        }
        for (n0 in conditionsSelectCustomListItemSelect.items) {
            n0.checked = false
        }
        var o1: ListingValue? = null
        for (o2 in conditionsSelectCustomListItemSelect.items) {
            if (m0.toString() == o2.value) {
                o1 = o2
                break
            }
        }
        // If no option's value equals the chosen number as text, a new ListingValue is returned
        // and every option stays unchecked.
        val n0: ListingValue
        if (o1 != null) {
            o1!!.checked = true
            n0 = o1!!
        } else {
            n0 = ListingValue()
        }
        return n0
    }

    /**
     * A bound whose value is "0" is left out, so "0" means no limit. latlon and radius are sent
     * only when latLon is longer than 3 characters, so the "," left by a failed lookup for an
     * estate without coordinates sends no location. ALL sends a radius of 3000.
     */
    private fun buildQueryParams(): HashMap<String, String> {
        val map = HashMap<String, String>()
        val z = StringUtils.isEqual(currentConditions.rentFrom.value, "0")
        val s = ""
        if (!z) {
            val s1 = currentConditions.rentFrom.value
            map["rent_from"] = s1 ?: ""
        }
        if (!StringUtils.isEqual(currentConditions.rentTo.value, "0")) {
            val s1 = currentConditions.rentTo.value
            map["rent_to"] = s1 ?: ""
        }
        if (!StringUtils.isEqual(currentConditions.maFrom.value, "0")) {
            val s1 = currentConditions.maFrom.value
            map["ma_from"] = s1 ?: ""
        }
        if (!StringUtils.isEqual(currentConditions.maTo.value, "0")) {
            val s1 = currentConditions.maTo.value
            map["ma_to"] = s1 ?: s
        }
        if (StringUtils.length(latLon) > 3) {
            map["latlon"] = latLon
            map["radius"] = currentConditions.radius.number
        }
        return map
    }

    /**
     * Turns an estate figure into a search target: 70% of it for FROM and 130% for TO. Area values
     * are first integer-divided by 100, so "2500" becomes 25, giving 17.5 and 32.5, which the
     * caller truncates to 17 and 32. When StringUtils.parseInt gives 0 or less, it returns 0.0,
     * which pickOption treats as the section default.
     */
    private fun convertPriceToDouble(value: String?, isPrice: Boolean, isFrom: Boolean): Double {
        val result: Double
        if (StringUtils.parseInt(value) > 0) {
            val base: Int
            if (isPrice) {
                if (isFrom) {
                    return (StringUtils.parseInt(value) * 0.7)
                }
                base = StringUtils.parseInt(value)
            } else {
                if (isFrom) {
                    return (StringUtils.parseInt(value) / 100) * 0.7
                }
                base = StringUtils.parseInt(value) / 100
            }
            result = base * 1.3
        } else {
            result = 0.0
        }
        return result
    }

    /**
     * The id is the option's number as an int (1, 2, 5 or 3000), which the Display button in the
     * conditions dialog turns back into a RadiusOption. The button starts checked when it matches
     * currentConditions.radius.
     */
    private fun createRadiusButton(radius: RadiusOption): RadioButton {
        val button = RadioButton(getContext())
        button.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f.toPixels())
        button.text = radius.title
        button.isChecked = currentConditions.radius == radius
        button.id = Integer.parseInt(radius.number)
        return button
    }

    /**
     * Must be called before refreshEstateList for the company header, the details dialog and the
     * geocoding step to be set up. searchEstates also reads the company for its id and code.
     */
    fun setCompanyValue(company: ApplicationForm?) {
        this.company = company
    }

    /**
     * Holds the price and area groups, their FROM and TO choices, the radius and the changed flag.
     * changed becomes true after the first search with hits, which stops the automatic widening in
     * onLoaded and the defaults in onCreateView.
     */
    class SearchConditions {
        var rentFrom: ListingValue = ListingValue()
        var rentTo: ListingValue = ListingValue()
        var priceGroup: ConditionGroup = ConditionGroup()
        var maFrom: ListingValue = ListingValue()
        var maTo: ListingValue = ListingValue()
        var maGroup: ConditionGroup = ConditionGroup()
        var radius: RadiusOption = RadiusOption.ALL
        var changed: Boolean = false

        /**
         * Copies each section, and each option's value, label and checked flag, into new objects,
         * so edits to the copy's option lists do not reach the source.
         */
        private fun copyOptionList(listItemArray: List<SectionState>): ArrayList<SectionState> {
            val list = ArrayList<SectionState>()
            for (section in listItemArray) {
                val sectionCopy = SectionState()
                sectionCopy.label = section.label
                val values = ArrayList<ListingValue>()
                for (value in section.items) {
                    val valueCopy = ListingValue()
                    valueCopy.value = value.value
                    valueCopy.label = value.label
                    valueCopy.checked = value.checked
                    values.add(valueCopy)
                }
                sectionCopy.items = values
                list.add(sectionCopy)
            }
            return list
        }

        /**
         * Builds the snapshot kept in previousConditions. The four bounds carry only value and
         * label, so their checked flag keeps the ListingValue default. They are new objects, not
         * the options inside the copied groups.
         */
        fun copy(): SearchConditions {
            val a = SearchConditions()
            a.rentFrom = ListingValue()
            a.rentFrom.value = this.rentFrom.value
            a.rentFrom.label = this.rentFrom.label
            a.rentTo = ListingValue()
            a.rentTo.value = this.rentTo.value
            a.rentTo.label = this.rentTo.label
            a.priceGroup = ConditionGroup()
            a.priceGroup.subtitle = this.priceGroup.subtitle
            a.priceGroup.children = copyOptionList(this.priceGroup.children)
            a.priceGroup.name = this.priceGroup.name
            a.priceGroup.view = this.priceGroup.view
            a.maFrom = ListingValue()
            a.maFrom.value = this.maFrom.value
            a.maFrom.label = this.maFrom.label
            a.maTo = ListingValue()
            a.maTo.value = this.maTo.value
            a.maTo.label = this.maTo.label
            a.maGroup = ConditionGroup()
            a.maGroup.name = this.maGroup.name
            a.maGroup.children = copyOptionList(this.maGroup.children)
            a.maGroup.subtitle = this.maGroup.subtitle
            a.maGroup.view = this.maGroup.view
            a.radius = this.radius
            a.changed = this.changed
            return a
        }
    }

    /**
     * Chooses the FROM (children[0]) or TO (children[1]) section, and the direction in which
     * pickOption searches.
     */
    enum class SearchBound constructor(private val label: String) {
        FROM("FROM"),
        TO("TO")
    }

    /**
     * number serves both as the radius query value and as the radio button id, and title is the
     * button text. onLoaded widens DETAIL_AREA to WIDE_AREA and then to ALL.
     */
    enum class RadiusOption(val number: String, val title: String) {
        ALL("3000", "指定なし"),
        NEIGHBORHOOD_AREA("1", "近隣 (半径1km)"),
        DETAIL_AREA("2", "周辺 (半径2km)"),
        WIDE_AREA("5", "広域 (半径5km)")
    }

    /**
     * label is the row title in the conditions dialog, and applyDefaultConditions matches it
     * against the search item keys.
     */
    enum class SearchTitle constructor(private val title: String) {
        PRICE("賃料"),
        MA("専有面積");

        val label: String
            get() = title
    }
}
