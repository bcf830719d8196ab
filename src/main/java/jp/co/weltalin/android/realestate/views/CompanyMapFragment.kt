/*
 * Shows the companies of one property listing as pins on a Mapbox map, with a ViewPager of company
 * cards kept in step with the selected pin. `create` stores the listing and its companies in the
 * companion object, and the view, resume and refresh callbacks read them from there.
 * `refreshEstateList` rebuilds every pin and the id-keyed lookup maps, then `setupPager` links the
 * pages to those pins. `focusOnAnnotation` is the single point where a pin becomes selected,
 * whether from a pin tap, a page swipe or the first layout. Selecting a company leads to a call
 * dialog, either directly or after an `EstateRentalTellRequest` callback.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager
import app.camera.CameraConfig
import app.camera.CameraOptionsFactory
import app.camera.MarkerHelper
import app.endpoints.PageScreen
import app.estate.ui.CompanyPagerAdapter2
import app.extensions.toPixels
import app.listing.CompanySelectCallback
import app.listing2.ApplicationForm
import app.listing2.PropertyListing
import app.listing2.PropertySummary
import app.mapbox.util.createAnnotationManager
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getData
import app.mapbox.util.getPoint
import app.mapbox.util.setCameraPosition
import app.mapbox.util.setData
import app.search3.EstateRentalTellRequest
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import app.util2.ApiParamBuilder
import app.util2.DialogUtil
import app.util2.EstateTextFormatter
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import java.util.Collections

/**
 * Map screen for choosing one of a listing's companies; it must be created through
 * `Factory.create` so that `estateValue` and `companies` are set before any lifecycle callback
 * runs.
 */
class CompanyMapFragment : AbstractMapFragment() {

    /**
     * One-shot flag: when true, the next `focusOnAnnotation` that reaches the camera step leaves
     * the camera where it is and clears the flag.
     */
    private var skipFocusMove: Boolean = false
    private var fragmentView: View? = null
    /**
     * Holds whichever call dialog is open, from `showCallDialog` or `startContact`, so the close
     * buttons and `onDestroyView` can dismiss it.
     */
    private var callDialog : AlertDialog? = null
    private var toast: Toast? = null
    /**
     * Stays null until the first `setupPager`, which also uses it as the marker that the adapter
     * and page listener are already installed.
     */
    private var mapPager: ViewPager? = null
    /**
     * Keyed by company `code`; cleared and refilled on every `refreshEstateList` together with
     * `annotationById`, so both hold the same keys.
     */
    private val companyById: MutableMap<String, ApplicationForm> =
        Collections.synchronizedMap(HashMap())
    /**
     * Company `code` to its pin, or to null when `addViewMarker` returned none; the value is
     * written into each pin's data as "id" so a tap can be mapped back.
     */
    private val annotationById: MutableMap<String, PointAnnotation?> =
        Collections.synchronizedMap(HashMap())
    /**
     * Last sort key given to a focused pin; it only grows by one per focus and wraps at 100.0,
     * with unfocused pins reset to 3.0.
     */
    private var symbolSortCounter = 4.0

    /**
     * Set at construction so `page` is known even before `onCreateView` assigns it again.
     */
    init {
        page = PageScreen.MAP_COMPANY_SELECT
    }

    /**
     * State here is shared by every instance: creating a second fragment replaces the listing that
     * the first one reads.
     */
    companion object Factory {
        private var estateValue: PropertyListing? = null
        private var companies: List<ApplicationForm> = emptyList()

        /**
         * Copies the listing's companies into a separate list, which is the order used for pager
         * positions and `pageIndex`.
         */
        fun create(valueObject: PropertyListing) : CompanyMapFragment {
            val manager = CompanyMapFragment()
            estateValue = valueObject
            companies = estateValue!!.companies.toList()
            return manager
        }
    }

    /**
     * Returns the live synchronized map, not a copy, so callers see pins added or cleared by later
     * refreshes.
     */
    fun getAnnotationMap(): Map<String, PointAnnotation?> {
        return annotationById
    }

    // ピン生成
    private fun createPlaceholderView(): View? {
        // Builds the square marker for the listing's own location; returns null when the fragment
        // has no `topActivity`.
        val activity = topActivity ?: return null
        val view = LinearLayout(context)
        val point = ImageView(context)
        point.setImageBitmap(BitmapFactory.decodeResource(activity.resources, 2131231653))
        point.layoutParams = LinearLayout.LayoutParams(
            50.toPixels(),
            50.toPixels()
        )
        view.addView(point)
        return view
    }

    /**
     * Inflates a pin showing the company's `address` on one line, cut off with an ellipsis past
     * 150.toPixels(). It is drawn in the selected style only when `selectedEstateId` already
     * equals this company's `code`, so `focusOnAnnotation` must set that id before rebuilding the
     * icon.
     */
    private fun createPinView(companyValueObject: ApplicationForm): View? {
        val activity = topActivity ?: return null
        val pinView = LayoutInflater.from(context).inflate(R.layout.search_map_pin_single_estate, null)
        val pinTextView = pinView.findViewById<TextView>(R.id.valueText)
        pinTextView.maxWidth = 150.toPixels()
        pinTextView.maxLines = 1
        pinTextView.ellipsize = TextUtils.TruncateAt.END
        pinTextView.text = companyValueObject.address
        val textArea = pinView.findViewById<View>(R.id.textArea)
        if (selectedEstateId == companyValueObject.code) {
            pinTextView.setTextColor(ContextCompat.getColor(activity, R.color.realtor_pin_icon_color))
            textArea.background = ResourcesCompat.getDrawable(resources, R.drawable.background_select_realtor_pin_selected, null)
        } else {
            pinTextView.setTextColor(ContextCompat.getColor(activity, R.color.realtor_pin_text_color))
            textArea.background = ResourcesCompat.getDrawable(resources, R.drawable.background_select_realtor_pin_default, null)
        }
        val pinImageView = pinView.findViewById<View>(R.id.pin_under) as ImageView
        pinImageView.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.icon_pin_under_realtor))
        return pinView
    }

    /**
     * Logs the call, opens the dialer with the number prefilled, and dismisses the call dialog
     * whether or not the dial intent could be started.
     */
    private fun onCallClicked(context: TopActivity, fragment: CompanyMapFragment, telNum: String, view: View?) {
        AnalyticsLogger.sendScreenLog(context, fragment.page, "dialog", "call", "0", estateValue?.typeCode)
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telNum"))
        try {
            fragment.startActivity(dialIntent)
        } catch (e: Exception) {
            SearchViewHelper.showToast(context, "電話番号を扱えるアプリがありません", Toast.LENGTH_SHORT)
        }
        fragment.callDialog?.dismiss()
    }

    /**
     * Relies on `showCallDialog` having set `callDialog` before this button's listener was
     * attached.
     */
    private fun onCloseClicked(fragment: CompanyMapFragment, view: View) {
        fragment.callDialog!!.dismiss()
    }

    private fun onCancelClicked(fragment: CompanyMapFragment, view: View) {
        fragment.callDialog!!.dismiss()
    }

    /**
     * Decides on resume whether to open contact for the first company straight away. The dialog
     * path is tested with a flag that is true only when both dates are present; if it says no, the
     * reminder check is tried.
     */
    private fun showInitialCompany() {
        val context = topActivity ?: return
        AnalyticsLogger.logInfo(SearchViewHelper::class.java.name,"Start")
        val manager = intentManager
        val startDateAvailable = manager?.startDate != null
        val endDateAvailable = manager?.endDate != null
        var canShow = canShowCompany(context, startDateAvailable && endDateAvailable)
        if (!canShow) {
            val isBookmarkSaved = intentManager?.isBookmarkSaved ?: false
            val startCal = intentManager?.startDate
            val endCal = intentManager?.endDate
            canShow = DialogUtil.isReminderCallAvailable(context, isBookmarkSaved, startCal, endCal)
        }
        if (canShow) {
            val item = estateValue
            if (item != null) {
                val list = item.companies
                if (list.size > 0) {
                    // Only the first company is contacted; an empty list does nothing.
                    onCompanySelected(list[0])
                }
            }
        }
        // The dates are cleared after every check, so a later resume without new dates passes
        // false to `canShowCompany`.
        intentManager?.startDate = null
        intentManager?.endDate = null
    }

    /**
     * Returns without effect when the fragment is detached; otherwise the dialog from
     * `DialogUtil.createTelDialog` is kept in `callDialog` so `onDestroyView` can cancel it.
     */
    private fun startContact(name: String, telNum: String, orgTelNum: String?) {
        val fragmentActivity = activity ?: return
        val pageScreen = page!!
        val item = estateValue!!
        callDialog = DialogUtil.createTelDialog(fragmentActivity, pageScreen, item.typeCode, name, telNum, orgTelNum, ApiParamBuilder.isSameCpId(item.cpId))
    }

    /**
     * Focuses the tapped pin and also moves the pager to its page. The result goes back to the
     * annotation click listener: true only when the listing and its `typeCode` are both present,
     * which is also the only case that is logged.
     */
    private fun onPinClicked(fragment: CompanyMapFragment, symbol: PointAnnotation): Boolean {
        fragment.focusOnAnnotation(symbol, true)
        val item = estateValue
        if (item != null) {
            val estateType = item.typeCode
            if (estateType != null) {
                AnalyticsLogger.sendScreenLog(
                    fragment.context,
                    PageScreen.MAP_COMPANY_SELECT,
                    "map",
                    "pin",
                    "0",
                    estateType
                )
                return true
            }
        }
        return false
    }

    /**
     * The adapter and page listener are installed only on the first call, yet each call adds a new
     * one-shot layout listener. That listener re-focuses the current page's pin after the
     * refreshed map has been laid out.
     */
    private fun setupPager() {
        if (mapPager == null) {
            val adapter = CompanyPagerAdapter2(topActivity!!, pageId!!, companies, estateValue!!.buildingName, this)
            mapPager = fragmentView!!.findViewById<ViewPager>(R.id.map_pager)

            mapPager?.adapter = adapter
            mapPager?.pageMargin = 1
            mapPager?.clipToPadding = false
            mapPager?.clearOnPageChangeListeners()
            mapPager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // A swipe looks up the pin by the company at the same position in `companies`;
                // companies without a pin are ignored.
                override fun onPageSelected(position: Int) {
                    val curCompanyId = companies[position].code
                    val symbol = getAnnotationMap()[curCompanyId] ?: return
                    focusOnAnnotation(symbol)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }

        val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mapPager?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                // Set before the focus so this first highlight keeps the camera chosen by
                // `fitCameraToPoints` instead of easing to the pin.
                skipFocusMove = true
                mapPager?.let {
                    val cur = it.currentItem
                    val curCompanyId = companies[cur].code
                    val symbol = getAnnotationMap()[curCompanyId] ?: return
                    focusOnAnnotation(symbol)
                }
            }
        }
        mapPager?.viewTreeObserver?.addOnGlobalLayoutListener(onGlobalLayoutListener)

    }

    /**
     * When `isSameCpId(company.managementFee)` holds, the number comes from an
     * `EstateRentalTellRequest` callback, which reads `zipCode`, `address` and `phone` from the
     * company it returns. Otherwise those fields of the passed company are used at once; `telNum`
     * is only read in that branch.
     */
    private fun onCompanySelected(company: ApplicationForm) {
        val activity = topActivity ?: return
            var telNum = EstateTextFormatter.normalizeTel(company.zipCode)
        if (ApiParamBuilder.isSameCpId(company.managementFee)) {
            val listener = object : CompanySelectCallback {
                override fun onCompanySelected(company: ApplicationForm?, sameCpId: Boolean) {
                    company ?: return
                    val name = company.address
                    val normalizedTelNum = EstateTextFormatter.normalizeTel(company.zipCode)
                    startContact(name, normalizedTelNum, company.phone)
                }

            }

            EstateRentalTellRequest(activity, company, listener).request()
        } else {
            startContact(company.address, telNum, company.phone)
        }
    }

    /**
     * Undoes what `onResume` changed: hamburger click handling and drawer state are restored when
     * the screen is left.
     */
    override fun onPause() {
        super.onPause()
        val act = topActivity
        act?.setupHamburgerClick()
        refreshDrawerState()
    }

    /**
     * The tracker is filled before `super.onResume()`, so its values are already in place when the
     * superclass resume runs. With no listing, only the superclass resume happens.
     */
    override fun onResume() {
        if (estateValue == null) {
            super.onResume()
            return
        }
        tracker = PropertySummary()
        tracker?.town = estateValue!!.location
        tracker?.room = estateValue!!.cpId
        val details = estateValue
        val companies2 = details!!.companies
        if (companies2.size > 0) {
            val company = companies2[0]
            if (tracker != null) {
                tracker!!.street = company.code
            }
            if (tracker != null) {
                tracker!!.lot = company.fee
            }
            val companyIds = ArrayList<CharSequence>()
            for (c in companies2) {
                companyIds.add(c.fee)
            }
            // Every company's `fee` is joined with commas before formatting; for example "A1" and
            // "B2" give "A1,B2", while `street` and `lot` take only the first company's values.
            val companiesAdids: String = java.lang.String.join(",", companyIds)
            if (tracker != null) {
                tracker!!.building = StringUtils.formatAdIds(companiesAdids)
            }
        }

        if (tracker != null) {
            tracker!!.ward = estateValue!!.location
        }
        super.onResume()

        // Runs after the superclass resume, and then the hamburger is hidden and the drawer
        // listener removed.
        showInitialCompany()
        topActivity?.hideHamburger()
        topActivity?.navigationDrawer?.setDrawerListener(null)
    }

    /**
     * Needs the listing, `mapView` and `mapboxMap`, and quietly does nothing if any is missing.
     * Each call creates a fresh annotation manager with overlap allowed, so pins stay visible even
     * when they crowd together.
     */
    override fun refreshEstateList() {
        val detail = estateValue ?: return
        val mapView = mapView ?: return
        val mapboxMap = mapboxMap ?: return

        septenaryPinManager = createAnnotationManager(mapView).apply {
            iconAllowOverlap = true
            textAllowOverlap = true
            textIgnorePlacement = true
            iconIgnorePlacement = true
        }
        septenaryPinManager?.addClickListener(
            OnPointAnnotationClickListener { annotation ->
                onPinClicked(this, annotation)
            }
        )

        // Clearing both maps first means lookups never return pins from an earlier refresh.
        companyById.clear()
        annotationById.clear()

        val latLngs = mutableListOf<Point>()
        var index = 0
        for (item in companies) {
            // The index advances even for skipped companies, so `pageIndex` stays equal to the
            // adapter position: if company 1 of 0..2 has bad coordinates, company 2 still gets
            // page 2.
            val position = index++
            if (!MarkerHelper.hasValidCoordinates(item.note, item.status)) {
                continue
            }
            val latLng = MarkerHelper.parsePoint(item.note, item.status)
            latLngs.add(latLng)

            // The point is already in `latLngs`, so the camera fit still covers a company whose
            // pin view could not be built.
            val view = createPinView(item) ?: continue
            view.let {
                val marker = MarkerHelper.addViewMarker(
                    mapboxMap = mapboxMap,
                    symbolManager = septenaryPinManager,
                    imageName = item.address,
                    view = it,
                    latLng = latLng
                )
                // The "id" stored here is what `focusOnAnnotation` reads to find the company
                // again.
                marker?.setData(JsonObject().also { o -> o.addProperty("id", item.code) })

                companyById[item.code] = item
                annotationById[item.code] = marker
                // pageIndex is the company's position in companies, which the pager adapter also
                // uses.
                item.pageIndex = position
            }
        }

        // The listing's own location gets a plain marker with no "id" data and no map entry;
        // tapping it stops early in `focusOnAnnotation`.
        if (MarkerHelper.hasValidCoordinates(detail.latitude, detail.longitude) && detail.hasMarker) {
            val latLng = MarkerHelper.parsePoint(detail.latitude, detail.longitude)
            latLngs.add(latLng)

            val view = createPlaceholderView()
            if (view != null) {
                MarkerHelper.addViewMarker(
                    mapboxMap = mapboxMap,
                    symbolManager = septenaryPinManager,
                    imageName = detail.name,
                    view = view,
                    latLng = latLng
                )
            }
        }

        // The camera is fitted to every valid company point plus the listing point before the
        // pager is wired, so the first layout focus keeps this view.
        MarkerHelper.fitCameraToPoints(mapboxMap, latLngs)
        setupPager()
    }

    /**
     * Only recenters the camera on the listing at `AppConfig.zoomLevelFar` when both coordinates
     * are non-empty; no pins are added here.
     */
    override fun refreshMapPins() {
        val estate = estateValue ?: return
        if (!TextUtils.isEmpty(estate.latitude) && !TextUtils.isEmpty(estate.longitude)) {
            val latLng = MarkerHelper.parsePoint(estate.latitude, estate.longitude)
            mapboxMap?.let {
                it.setCameraPosition(
                    CameraConfig.Builder().withTarget(latLng)
                    .withZoom(AppConfig.zoomLevelFar)
                    .build()
                )
            }
            DebugFragment.helper.updateMapView(mapView)
        }
    }

    fun showCallDialog(agentName: String, showExpire: Boolean, telNum: String, orgTelNum: String) {
        val activity = topActivity ?: return
        val res = activity.resources
        val layout = activity.layoutInflater.inflate(R.layout.inquire_call_dialog, null)

        // `show()` is called first so the dialog has a window whose content can then be replaced
        // with the custom layout and a transparent background.
        val alertDialog = AlertDialog.Builder(activity).show()
        callDialog = alertDialog
        callDialog?.window?.setContentView(layout)
        callDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // タイトル
        val title = layout.findViewById<TextView>(R.id.call_caption)
        title.text = agentName

        // 電話ボタン
        val callBtn = layout.findViewById<LinearLayout>(R.id.call_btn_telno)
        callBtn.setOnClickListener { v: View? ->
            onCallClicked(
                activity,
                this,
                telNum,
                v
            )
        }
        callBtn.findViewById<TextView>(R.id.details_tel_button_text).text = telNum
        callBtn.findViewById<ImageView>(R.id.details_tel_button_request_img).visibility =
            View.GONE
        callBtn.findViewById<TextView>(R.id.details_tel_button_request_text).text = "電話する"

        // The remark with the original number appears only when `showExpire` is true and the two
        // numbers differ according to `StringUtils.isSameNumber`.
        if (showExpire && !StringUtils.isSameNumber(telNum, orgTelNum)) {
            val callRemark = layout.findViewById<TextView>(R.id.call_remark)
            callRemark.visibility = View.VISIBLE
            callRemark.text = "　※上記電話番号は、\n　　今回のお問い合わせ用に発行した電話番号です。\n　※IP電話をご利用の方は\n　　下記の電話番号をご利用ください。\n　　電話番号：$orgTelNum"
        } else {
            layout.findViewById<TextView>(R.id.call_remark).visibility = View.GONE
        }
        //　閉じるボタン
        val closeBtn = layout.findViewById<ImageView>(R.id.call_image_close)
        closeBtn.setOnClickListener { v: View -> onCloseClicked(this, v) }
        // キャンセルボタン
        val cancelBtn = layout.findViewById<LinearLayout>(R.id.call_btn_cancel)
        cancelBtn.setOnClickListener { v: View -> onCancelClicked(this, v) }
        cancelBtn.findViewById<View>(R.id.details_favorite_button_icon).visibility = View.GONE
        cancelBtn.findViewById<TextView>(R.id.details_favorite_button_text).text = "キャンセル"

        val bg: Drawable? =
            ResourcesCompat.getDrawable(res, R.drawable.background_favorite_btn_disabled, null)
        cancelBtn.setBackground(bg)
        val border = cancelBtn.findViewById<LinearLayout>(R.id.border)
        border.background = ResourcesCompat.getDrawable(
            res,
            R.drawable.background_favorite_btn_disabled_shadow,
            null
        )
        val layoutParams = border.getLayoutParams()
        layoutParams.height = 2.toPixels()
        border.setLayoutParams(layoutParams)
        // Opening this dialog resets the bookmark flag that `showInitialCompany` reads.
        intentManager?.isBookmarkSaved = false
    }

    /**
     * Marks one pin as selected: it raises the pin's sort key, redraws it in the selected style,
     * redraws the previous pin in the default style, and eases the camera unless `skipFocusMove`
     * is set. With `moveToPage`, it also moves the pager, and if the page changes,
     * `onPageSelected` calls back in for the same pin.
     */
    fun focusOnAnnotation(symbol: PointAnnotation, moveToPage: Boolean = false) {
        val mapView = mapView ?: return
        val data = symbol.getData()?.asJsonObject?.get("id")?.asString ?: return

        // Any toast is cancelled even when the company lookup below fails.
        toast?.cancel()

        val company: ApplicationForm = companyById[data] ?: return
        val lastCompanyId = selectedEstateId
        selectedEstateId = data

        // Move all symbols down to minimum for focused icon update
        if (symbolSortCounter == 100.0) {
            // Example: starting from 4.0, after 96 focuses the counter is 100.0. The next focus
            // resets every pin to 3.0 and the counter to 4.0, then raises the focused pin to 5.0.
            // Whole-number doubles add exactly, so the == test does hit 100.0.
            annotationById.values.forEach { it?.symbolSortKey = 3.0 }
            symbolSortCounter = 4.0
        }

        // But don't forget to move our focused item way up!
        symbolSortCounter += 1

        // Apply to the marker
        symbol.symbolSortKey = symbolSortCounter

        createPinView(company)?.let {
            // The image name is prefixed with "focus" so the selected icon gets a name apart from
            // the default one registered under the bare `address`.
            MarkerHelper.updateMarkerIcon(symbol,mapboxMap, septenaryPinManager,"focus" + company.address, it)
        }

        // Restore old focused marker
        if (lastCompanyId != null) {
            // Fetch old focused detail and pin
            val oldCompany: ApplicationForm? = companyById[lastCompanyId]
            val oldSymbol: PointAnnotation? = annotationById[lastCompanyId]

            // Update old pin icon
            if (oldCompany != null && oldSymbol != null) {
                createPinView(oldCompany)?.let {
                    MarkerHelper.updateMarkerIcon(oldSymbol, mapboxMap, septenaryPinManager, oldCompany.address, it)
                }
            }
        }

        // move and adjust center. slightly upward
        if (!skipFocusMove) {
            // The camera eases to the pin with a padding of a quarter of the map height; for an
            // 800-pixel-tall map that is 200.0.
            mapboxMap?.easeCameraTo(
                CameraOptionsFactory.CameraOptionsHelper.forCenterPadding(
                    symbol.getPoint(),
                    0.0,
                    0.0,
                    (mapView.height / 4).toDouble()
                )
            )
        } else {
            // The flag is consumed here, so only a single focus skips the camera move.
            skipFocusMove = false
        }

        if (moveToPage) {
            val curCompany: ApplicationForm = companyById[data] ?: return
            val index = curCompany.pageIndex
            val pager = fragmentView?.findViewById<View>(R.id.map_pager) as? ViewPager
            // Setting the current item fires `onPageSelected` only when the page really changes.
            pager?.currentItem = index
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // `setMargin` is skipped until the root view exists.
        if (rootView != null) {
            setMargin()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no listing stored by `create`, no view is returned at all.
        val detail = estateValue ?: return null

        page = PageScreen.MAP_COMPANY_SELECT
        pageId = detail.typeCode
        mapMode = 8
        // `page`, `pageId` and `mapMode` are assigned first, so they are already in place when
        // `super.onCreateView` runs; the returned view is kept for pager lookups.
        fragmentView = super.onCreateView(inflater, container, savedInstanceState)
        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops a call dialog from outliving the fragment's view.
        callDialog?.cancel()
        callDialog = null
    }

    private fun canShowCompany(context: Context, isReturnFromContactWebView: Boolean): Boolean {
        // The flag tells `shouldShowCallDialog` whether the user is returning from the contact web
        // view, which `showInitialCompany` infers from both dates being present.
        return EstateDetailFragment4.shouldShowCallDialog(context, isReturnFromContactWebView)
    }
}
