/*
 * Base fragment for the Mapbox property map. onCreateView builds the root layout and a fresh
 * MapView and starts an asynchronous style load; onStyleLoaded then calls setupMapStyle(true),
 * which places the map controls and calls the subclass's refreshEstateList. Pins are drawn through
 * six per-kind PointAnnotationManagers. addEstatePin renders each PropertyItem into a view and
 * records it by category in estatePinItems and estatePinSymbols, which selectPin and showPinCards
 * read back. selectedEstateId decides whether a pin is drawn focused, read or normal, and
 * onDestroyView saves it together with the camera and a pin snapshot so they can be reused when
 * the view is recreated. mapMode must be set before onCreateView, because it picks the layout, the
 * style and every margin table.
 */
package jp.co.weltalin.android.realestate.views

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import com.mapbox.maps.plugin.scalebar.scalebar
import app.estate.ui2.MarginAnimation
import app.beacon.StyleViewBeaconSender
import app.camera.CallbackAnimatorListener
import app.camera.CameraConfig
import app.camera.CameraOptionsFactory
import app.camera.MarkerHelper
import app.search4.AppConfig
import app.search4.Symbol
import app.telvavia.MapConditionDialogFragment
import app.endpoints.ApiUrls
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.ZoomLevel
import app.estate.ui.EstateMapPagerAdapter
import app.estate.ui.PropertyItem
import app.mapbox.util.createAnnotationManager
import app.extensions.pixels
import inquiry.EstateMapPreview
import inquiry.MapSearchButtons
import inquiry.MapSearchOverlayController
import inquiry.MyPointController
import inquiry.SearchBoxController
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.CacheApiClientHolder
import app.overlay.LocationProvider
import app.mapbox.util.getData
import app.mapbox.util.cancelCameraAnimations
import app.mapbox.util.createPoint
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getCameraPosition
import app.mapbox.util.getLatitude
import app.mapbox.util.getLongitude
import app.mapbox.util.loadStyle
import app.mapbox.util.getStyle
import app.mapbox.util.screenToCoordinate
import app.mapbox.util.setData
import app.mapbox.util.setAttributionMargins
import app.mapbox.util.setCameraPosition
import app.mapbox.util.setAttributionMarginsEach
import app.mapbox.util.setCompassMargins
import app.mapbox.util.setLogoEnabled
import app.mapbox.util.setMaxZoom
import app.mapbox.util.setMinZoom
import app.mapbox.util.getStyleUri
import app.realestate.core.CrashReporter
import app.search3.ReverseGeoCoderApiService
import app.search3.SavedSearchConditionSaver
import app.search3.SearchCacheWriter
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.DeepLinkHandler
import app.util2.DeviceEnvironment
import app.util2.EstateFormatter
import app.util2.FragmentNavigator
import app.util2.PermissionHelper
import app.util2.StringUtils
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException

abstract class AbstractMapFragment : TopChildFragment(),
    Style.OnStyleLoaded {
    /**
     * Sends its beacon on every onResume and again each time a style finishes loading; it is
     * created in onCreateView.
     */
    protected var mapLoader: StyleViewBeaconSender? = null
    var pendingRefresh: Boolean = false
    /**
     * Dismissed and cleared in onDestroyView so its dialog does not outlive the view.
     */
    var dialogFragment: MapConditionDialogFragment? = null

    // 地図のピンを配置するアノテーションマネージャ
    var primaryPinManager: PointAnnotationManager? = null
    /**
     * Each manager below holds the pins of one property kind; pinManagerFor maps a kind to its
     * manager, and setupKindPinManagers creates the set.
     */
    var secondaryPinManager: PointAnnotationManager? = null
    var tertiaryPinManager: PointAnnotationManager? = null
    var quaternaryPinManager: PointAnnotationManager? = null
    var quinaryPinManager: PointAnnotationManager? = null
    var senaryPinManager: PointAnnotationManager? = null
    var septenaryPinManager: PointAnnotationManager? = null

    /**
     * 選択中のPointAnnotation
     */
    var selectedAnnotation: PointAnnotation? = null

    /**
     * 選択中のアノテーションを配置するアノテーションマネージャ
     */
    var selectedPinManager: PointAnnotationManager? = null

    /**
     * 地図のカメラ情報
     */
    var lastCameraState: CameraConfig? = null
        /**
         * Written only by onDestroyView, from the camera position at the moment the view is torn
         * down.
         */
        private set

    /**
     * 地図の中心位置
     */
    var centerPoint: Point? = null

    /**
     * 選択中の物件ID
     */
    var selectedEstateId: String? = null
    /**
     * Stays non-null once created, so onResume knows a privacy prompt was started and shows it
     * again until it is accepted.
     */
    private var privacyDialog: AlertDialog? = null
    private var locationHelper: LocationProvider? = null
    private var permissionDialog: AlertDialog? = null

    var listPanel: MapSearchOverlayController? = null
    var mapCallback: EstateMapPreview? = null
    var estateListener: SearchBoxController? = null
    var searchCondition: MapSearchButtons? = null
    var mapOverlay: MyPointController? = null
    /**
     * Chooses the root layout, the style, the margin tables and whether the privacy dialog gets a
     * tutorial hook. It is read from onCreateView onward and defaults to 2.
     */
    var mapMode: Int = 2
    /**
     * Style URIs. normalStyle and satelliteStyle are also compared against the loaded style in
     * onStyleLoaded and setupScaleBar.
     */
    val normalStyle = ApiUrls.MAPBOX_NORMAL_STYLE.toString()
    val satelliteStyle = ApiUrls.MAPBOX_SATELLITE_STYLE.toString()
    val stationStyle = ApiUrls.MAPBOX_STATION_STYLE.toString()

    /**
     * 10 000 ms; the caption stays fully visible this long between its fade-in and its shrink-out.
     */
    val captionDisplayDelay: Long = 10 * 1000.toLong() // キャプションを表示する時間
    /**
     * 1000 ms. The fade-in uses half of it (500 ms), and the shrink-out uses all of it.
     */
    val captionFadeDuration: Long = 1000.toLong() // キャプション表示のフェード時間

    /**
     * 全てのピンアイテム
     */
    val estatePinItems: MutableMap<String, PropertyItem> = Collections.synchronizedMap(
        HashMap()
    )
    /**
     * Same keys as estatePinItems. A value may be null when MarkerHelper.addViewMarker returned no
     * annotation.
     */
    val estatePinSymbols: MutableMap<String, PointAnnotation?> =
        Collections.synchronizedMap(HashMap())

    /**
     * onPause writes search history only when this map is not empty.
     */
    val mapQueryParams: MutableMap<String, String> = HashMap()

    /**
     * 地図の倍率
     */
    var cameraZoom: Double = AppConfig.zoomLevelNear

    /**
     * ピンアイテムのスナップショット
     */
    val pinItemSnapshot: MutableMap<String, PropertyItem> =
        Collections.synchronizedMap(HashMap())
    /**
     * Kept across onCreateView calls: it is inflated only while null, and later calls reuse it.
     */
    var rootView: View? = null

    var mapInitialized: Boolean = false

    var locationRequested: Boolean = false

    var mapView: MapView? = null
        private set

    var mapboxMap: MapboxMap? = null
        private set

    var pagerOpen: Boolean = false

    /**
     * スケールバーのプラグイン
     */
    private var scaleBarPlugin: ScaleBarPlugin? = null

    /**
     * Counterpart of showMapLoading. Other threads should use hideMapLoadingLater, because this
     * touches a view directly.
     */
    private fun hideMapLoading() {
        rootView?.findViewById<View>(R.id.map_loading)?.visibility = View.INVISIBLE
    }

    private fun updateCaptionAlpha(
        caption: TextView,
        animator: ValueAnimator
    ) {
        // The cast to Float holds because the animator is built with ValueAnimator.ofFloat.
        caption.alpha = animator.animatedValue as Float
    }

    /**
     * Shows the location-privacy prompt with a custom layout. The "already accepted" and "already
     * showing" checks apply only when AppConfig.isDebug is set or DebugFragment.helper has not
     * accepted. Both action buttons record acceptance through AppPrefs. The privacy-policy link
     * only dismisses the dialog, so onResume will prompt again.
     */
    private fun togglePrivacyDialog() {
        val activity = topActivity ?: return
        if (AppConfig.isDebug || !DebugFragment.helper.isAccepted()) {
            if (AppPrefs.isPrivacyAccepted(activity)) {
                // 位置情報の取得同意済み
                return
            }
            if (privacyDialog?.isShowing == true) {
                return
            }
        }
        // setContentView runs after show(), which replaces the standard layout that AlertDialog
        // installs when it is first shown.
        privacyDialog = AlertDialog.Builder(context).create()
        privacyDialog?.show()
        val window = privacyDialog?.window ?: return

        val view = activity.layoutInflater.inflate(R.layout.mapbox_privacy_dialog, null)
        window.setContentView(view)

        // プライバシーポリシーへのリンク
        view.findViewById<TextView>(R.id.link_privacy_text).setOnClickListener { v: View ->
            if (this is MapSearchFragment && this.isBusy()) {
                return@setOnClickListener
            }

            // The dialog is dismissed without setting the accepted flag, so the prompt comes back
            // after returning from the web page.
            privacyDialog?.dismiss()

            val page = WebViewFragment2.newInstance(
                PageScreen.MAPBOX_PRIVACY_POLICY,
                "https://www.mapbox.jp/legal/privacy",
                false
            )
            FragmentNavigator.replaceFragment(activity, page, null, true)
        }

        // キャンセルボタン
        view.findViewById<TextView>(R.id.cancel_button).setOnClickListener { v: View ->
            AnalyticsLogger.sendScreenLog(
                activity,
                page, "locinfo", "ok", "0",
                intentManager?.articleKind?.code
            )
            // The "ok" path: logs, closes and marks the privacy notice as accepted.
            privacyDialog?.dismiss()
            AppPrefs.setPrivacyAccepted(activity)
        }

        // 位置情報の設定ボタン
        view.findViewById<TextView>(R.id.attribute_button).text = HtmlCompat.fromHtml(
            "設定を変更する<br>" +
                "<small><small>" +
                "(位置情報取得を許可しない設定はこちら)" +
                "</small></small>",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        view.findViewById<TextView>(R.id.attribute_button).setOnClickListener { v: View ->
            AnalyticsLogger.sendScreenLog(
                activity,
                page, "locinfo", "ng", "0",
                intentManager?.articleKind?.code
            )
            // The "ng" path: logs, opens the attribution dialog (where location sharing can be
            // changed) and still marks the notice as accepted.
            privacyDialog?.dismiss()
            AttributionDialogManager2(activity).showAttributionDialog()
            AppPrefs.setPrivacyAccepted(activity)
        }
        // Only modes 4 and 5 chain the tutorial after the dialog closes. It is shown only when
        // FragmentNavigator.tryLock() returns false, and the lock is released first.
        if (mapMode == 5 || mapMode == 4) {
            privacyDialog?.setOnDismissListener { dialog: DialogInterface? ->
                if (FragmentNavigator.tryLock()) {
                    return@setOnDismissListener
                }
                FragmentNavigator.releaseLock()
                mapCallback?.showTutorial()
            }
        }
        // Outside taps must not close the dialog; only the buttons and the link close it.
        privacyDialog?.setCanceledOnTouchOutside(false)
    }

    override fun onPause() {
        super.onPause()
        // History is saved only when query parameters were recorded. The key listener is cleared
        // every time so the activity stops routing keys here while paused.
        if (!mapQueryParams.isEmpty()) {
            saveSearchHistory()
        }
        topActivity?.setKeyListener(null)
    }

    /**
     * Saves the current pin count as the search result and deletes the current saved condition.
     * Hashing and JSON failures are swallowed so that onPause never fails because of them.
     */
    private fun saveSearchHistory() {
        val activity = topActivity ?: return
        try {
            val writer = SearchCacheWriter(activity)
            val count = estatePinItems.size.toString()
            writer.saveSearchResult(count)
            SavedSearchConditionSaver(activity).deleteCurrentCondition()
        } catch (ignore: NoSuchAlgorithmException) {
        } catch (ignore: JSONException) {
        }
    }

    /**
     * Moves the manual-load area's bottom margin from heightFrom to heightTo. It animates over 500
     * ms when there is no listPanel or listPanel is in manual search; otherwise the margin jumps
     * straight to heightTo.
     */
    protected fun slideManualLoadArea(heightFrom: Int, heightTo: Int) {
        val container = rootView?.findViewById<View>(R.id.manual_load_estate_area) ?: return

        if (listPanel == null || listPanel?.isManualSearch() ==
            true
        ) {
            // アニメーション実行
            val anim = MarginAnimation(container)
            anim.setDuration(500L)
            anim.setMargins(heightFrom, heightTo)
            // A running MarginAnimation is cleared before the new one is attached, so two
            // animations never fight over the margin.
            container.clearAnimation()
            container.animation = anim
            container.animate()
        } else {
            // アニメーションを行わず、高さを設定
            val params = container.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = heightTo
            container.layoutParams = params
        }
    }

    /**
     * Differs from slideManualLoadArea when listPanel is null: listPanel?.isManualSearch() ==
     * false is then false, so the margin animates whenever animation is true.
     */
    protected fun setManualLoadArea(heightFrom: Int, heightTo: Int, animation: Boolean) {
        val container = rootView?.findViewById<View>(R.id.manual_load_estate_area) ?: return

        if (listPanel?.isManualSearch() == false || !animation) {
            // アニメーションを行わず、高さを設定すること。
            val params = container.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = heightTo
            container.layoutParams = params
        } else {
            // アニメーション実行
            val anim = MarginAnimation(container)
            anim.setDuration(500L)
            anim.setMargins(heightFrom, heightTo)
            container.clearAnimation()
            container.animation = anim
            container.animate()
        }
    }

    /**
     * Adds a timed caption to captionLayout. It fades in over 500 ms, stays for
     * captionDisplayDelay, then shrinks to 1 px over 1000 ms and is removed. Several captions can
     * stack, because each call adds its own TextView.
     */
    fun showCaption(context: Context, caption: CharSequence) {
        val textView = TextView(context)
        textView.visibility = View.VISIBLE
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // スライドテキスト作る
        val padding = 5.pixels
        val rightPadding = 10.pixels
        textView.setPadding(rightPadding, padding, rightPadding, padding)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
        textView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.white
            )
        )
        textView.setBackgroundColor(
            ContextCompat.getColor(context, R.color.gray_alpha)
        )
        textView.text = caption

        // Without a root view the TextView built above is discarded and nothing is shown.
        val v = rootView ?: return
        val capSlider = v.findViewById<View>(R.id.captionLayout) as LinearLayout
        capSlider.visibility = View.VISIBLE

        val alphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f)
        alphaAnim.duration = captionFadeDuration / 2
        alphaAnim.addUpdateListener { updatedAnimation ->
            updateCaptionAlpha(
                textView,
                updatedAnimation
            )
        }
        alphaAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // The view is added only when the fade starts, at alpha 0, so it never flashes at
                // full opacity.
                textView.alpha = 0f
                textView.visibility = View.VISIBLE
                capSlider.addView(textView)
            }

            override fun onAnimationEnd(animation: Animator) {
                textView.alpha = 1f

                val handler = Handler(Looper.getMainLooper())

                // タイマーを使って Captionを隠す
                val timer = Timer(true)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        handler.post { fadeOutCaption(textView, this@AbstractMapFragment, capSlider) }
                        timer.cancel()
                    }

                    private fun fadeOutCaption(
                        textView: TextView,
                        fragment: AbstractMapFragment,
                        capSlider: LinearLayout
                    ) {
                        // The height is measured when the fade-out starts and anchors both the
                        // height animation and the alpha ratio.
                        val textViewHeight = textView.height
                        val layoutParams = textView.layoutParams
                        val heightAnim =
                            ValueAnimator.ofInt(textViewHeight, 1)

                        heightAnim.duration = fragment.captionFadeDuration
                        heightAnim.addUpdateListener { animation ->
                            updateCaptionHeight(
                                textViewHeight,
                                textView,
                                layoutParams,
                                animation
                            )
                        }
                        heightAnim.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // When the shrink finishes, the view is removed from capSlider, so
                                // captions do not pile up in the layout.
                                textView.alpha = 0f
                                textView.visibility = View.GONE
                                capSlider.removeView(textView)
                            }
                        })
                        heightAnim.start()
                    }
                }, captionDisplayDelay) // 表示時間
            }

            private fun updateCaptionHeight(
                textViewHeight: Int,
                textView: TextView,
                layoutParams: ViewGroup.LayoutParams,
                animation: ValueAnimator
            ) {
                // The alpha follows the remaining height. For example, with a 60 px caption at 30
                // px, alpha is 30 / 60 = 0.5.
                val newValue = animation.animatedValue as Int
                textView.alpha = newValue.toFloat() /
                    textViewHeight
                layoutParams.height = newValue
                textView.layoutParams = layoutParams
            }
        })
        alphaAnim.start()
    }

    /**
     * Request code 1 is shared by the microphone and location requests. Only the first permission
     * and its result are looked at: RECORD_AUDIO starts voice input, and anything else starts
     * location updates. Denials and empty results do nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            if (StringUtils.isSameValue(permissions[0], Manifest.permission.RECORD_AUDIO)) {
                estateListener?.startVoiceInput()
            } else {
                startLocationUpdates()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mapLoader?.sendBeacon()
        // A dialog that was created but never accepted (for example after following the policy
        // link) is shown again on return.
        if (privacyDialog != null) {
            // ユーザが許可設定をする前であればダイアログを再表示する。
            val activity = topActivity
            if (!(activity != null && AppPrefs.isPrivacyAccepted(activity))) {
                togglePrivacyDialog()
            }
        }
    }

    /**
     * Builds the single-property pin view. The price text comes from metadata for new apartments,
     * or from a min–max range over items. The selection state chooses which of three text pairs is
     * visible and which background is used. New and bookmark icons are added on top.
     */
    @SuppressLint("InflateParams")
    fun createEstatePinView(estateItem: PropertyItem): View? {
        val activity = topActivity ?: return null
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.mapbox_estate_normal_pin, null)

        // 価格を表示させる
        val priceField = view.findViewById<TextView>(R.id.valueText)
        val priceDisplayReaded: TextView = view.findViewById(R.id.price_read)
        val priceDisplayFocus: TextView = view.findViewById(R.id.price_focus)
        val layoutField: TextView = view.findViewById(R.id.pin_room_layout)
        val layoutDisplayReaded: TextView = view.findViewById(R.id.room_layout_read)
        val layoutDisplayFocus: TextView = view.findViewById(R.id.room_layout_focus)
        var priceFeed: String?
        if (estateItem.layout == EstateCategory.NEW_APARTMENT.type) {
            if (estateItem.metadata == "未定") {
                priceFeed = "価格未定"
            } else {
                priceFeed = estateItem.metadata
            }
        } else {
            // The minimum is taken over roomType and the maximum over moveInDate. For example,
            // roomType 80000/75000 and moveInDate 90000/95000 give
            // formatPrice("75000")～formatPrice("95000"). If both ends are equal, a single price is
            // shown. With one item or fewer, metadata is used instead.
            if (estateItem.items.size > 1) {
                var minPrice = StringUtils.parseIntOrDefault(estateItem.items[0].roomType)
                var maxPrice = StringUtils.parseIntOrDefault(estateItem.items[0].moveInDate)

                for (item in estateItem.items) {
                    val price = StringUtils.parseIntOrDefault(item.roomType)
                    if (price < minPrice) minPrice = price

                    val price2 = StringUtils.parseIntOrDefault(item.moveInDate)
                    if (price2 > maxPrice) maxPrice = price2
                }
                if (minPrice == maxPrice) {
                    val minPriceFeed = minPrice.toString()
                    priceFeed = StringUtils.formatPrice(minPriceFeed)
                } else {
                    priceFeed = StringUtils.formatPrice(minPrice.toString()) + "～" + StringUtils.formatPrice(maxPrice.toString()) }
            } else priceFeed = estateItem.metadata
        }
        // If splitValues yields more than one part, only the first part is shown, followed by
        // Symbol.JP_TILDE. A null price leaves feed null, so all three price labels are empty.
        var feed: String? = null
        if (priceFeed != null) {
            val p = StringUtils.splitValues(priceFeed)
            feed = if (p.size == 1) {
                p.first()
            } else {
                (p.first()
                    .toString() + Symbol.JP_TILDE.value)
            }
        }
        priceField.text = feed
        priceDisplayReaded.text = feed
        priceDisplayFocus.text = feed
        val layoutField2 = EstateFormatter.summarizeEstateLayouts(estateItem)
        layoutField.text = layoutField2
        layoutDisplayFocus.text = layoutField2
        layoutDisplayReaded.text = layoutField2
        // The branches are exclusive: focus wins over read. Only the visible pair is shown; each
        // layout label is hidden when displayLabelValue is null or empty.
        val selected = this.selectedEstateId == estateItem.category

        // 既読状態
        val readedFlag = dataManager?.recentListingStore?.existsByCrossId(estateItem.category) == true
        if (selected) {
            priceDisplayFocus.visibility = View.VISIBLE
            layoutDisplayFocus.visibility = if (estateItem.displayLabelValue.isNullOrEmpty()
            ) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.textArea).setBackgroundResource(
                R.drawable.background_mapsearch_pin_focus
            )
        } else if (readedFlag) {
            priceDisplayReaded.visibility = View.VISIBLE
            layoutDisplayReaded.visibility = if (estateItem.displayLabelValue.isNullOrEmpty()
            ) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.textArea).setBackgroundResource(
                R.drawable.background_mapsearch_pin_readed
            )
        } else {
            priceField.visibility = View.VISIBLE
            layoutField.visibility = if (estateItem.displayLabelValue.isNullOrEmpty()
            ) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.textArea).setBackgroundResource(
                R.drawable.background_mapsearch_pin_normal
            )
        }

        // The "new" icon depends on the item's checker lambda, which is evaluated each time a pin
        // view is built.
        if (estateItem.checker.invoke()) {
            val imageNew = view.findViewById<View>(R.id.iconImageNew)
            imageNew.visibility = View.VISIBLE
        }

        // The bookmark icon requires isSelected, at most one unit, and any mapMode other than 1.
        if (estateItem.isSelected && estateItem.unitCount <= 1 && mapMode != 1) {
            val bookmark = view.findViewById<View>(R.id.iconImageFavo)
            bookmark.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * This runs in two phases. With false it starts the asynchronous style load, sets the zoom
     * limits and calls refreshMapPins. With true it is called from onStyleLoaded once the style
     * exists, so scale bar, margins, pins and the privacy dialog are set up only after that point.
     */
    fun setupMapStyle(afterLoaded: Boolean) {
        val map: MapboxMap = mapboxMap ?: return
        // Both phases do nothing until a map and an activity exist.
        val activity = topActivity ?: return

        // スタイルの設定。スタイルの読み込みは非同期で行われることに注意
        if (!afterLoaded) {
            when (mapMode) {
                3 -> {
                    map.loadStyle(stationStyle, this)
                }

                2 -> {
                    // In mode 2 the style comes from listPanel when it supplies one. Mode 3 always
                    // uses the station style, and every other mode uses the normal style.
                    val style = listPanel?.getMapStyle() ?: normalStyle
                    map.loadStyle(style, this)
                }

                else -> map.loadStyle(normalStyle, this)
            }

            // ズーム対応
            map.setMaxZoom(ZoomLevel.ZOOM_66.magnification)
            map.setMinZoom(ZoomLevel.ZOOM_0.magnification)
            // Zoom limits are applied before the style finishes loading. refreshMapPins is an
            // empty hook here for subclasses.
            refreshMapPins()
        } else {
            // スタイルがロードされたので今後の更新が行える
            if (mapMode != 2 && mapMode != 1 && mapMode != 3) {
                setupScaleBar()
                setupMapUiSetting()
            } else {
                mapView?.let {
                    // ロゴ表示しない
                    it.setLogoEnabled(false)
                }
                mapView?.let {
                    it.setAttributionMarginsEach(bottom = -100)
                }
            }

            // setupMapStyle(true) runs on every style load, so the controller is created only the
            // first time.
            if (listPanel == null) {
                listPanel =
                    MapSearchOverlayController(
                        activity,
                        this
                    )
            }
            if (mapMode != 2) {
                // Every mode except 2 updates the zoom bar. The second argument is true only for
                // modes 8 and 1.
                listPanel?.updateZoomBar(
                    true,
                    mapMode == 8 ||
                        mapMode == 1,
                    mapMode
                )
            }

            // The subclass redraws its pins here, once a style exists to draw them on.
            refreshEstateList()

            togglePrivacyDialog()
        }
    }

    /**
     * Builds a round cluster pin that shows a count. A childList of 2 or more shows its size (5
     * gives "5件"); otherwise it shows "1件". Focus is decided by comparing selectedEstateId with
     * primaryAddress, not with category.
     */
    @SuppressLint("InflateParams")
    fun createClusterPinView(estateItem: PropertyItem): View? {
        val activity = topActivity ?: return null
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.mapbox_estate_matome_pin, null)

        val area = view.findViewById<View>(R.id.textArea)
        val priceField = view.findViewById<TextView>(R.id.valueText)
        if (estateItem.childList.size >= 2) {
            priceField.text = HtmlCompat.fromHtml(estateItem.childList.size.toString() + "<small><small>件</small></small>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            priceField.text = HtmlCompat.fromHtml("1<small><small>件</small></small>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        }

        if (this.selectedEstateId == estateItem.primaryAddress) {
            area.setBackgroundResource(R.drawable.background_map_pin_circle_focus)
            priceField.setTextColor(ContextCompat.getColor(activity, R.color.pin_price_focus))
        } else {
            area.setBackgroundResource(R.drawable.background_map_pin_circle_normal)
            priceField.setTextColor(ContextCompat.getColor(activity, R.color.pin_price_normal))
        }
        return view
    }

    /**
     * MapView needs these lifecycle calls forwarded from its host; onLowMemory and onDestroy are
     * forwarded below.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    /**
     * 0 gives "本日掲載", 1 to 20 gives "N日前掲載" (for example 3 gives "3日前掲載"), and anything above 20
     * gives an empty string. A negative count falls into the last branch.
     */
    protected fun getNewArrivalLabel(dayCount: Int): String {
        if (dayCount > 20) {
            return ""
        } else if (dayCount == 0) return "本日掲載" else {
            return dayCount.toString() + "日前掲載"
        }
    }

    /**
     * Writes the search criteria into intentManager from the current camera. With changeAddress it
     * also reverse-geocodes the centre. It does nothing if any of intentManager, activity, map,
     * camera or target is missing.
     */
    fun searchAroundCenter(changeAddress: Boolean) {
        val manager = intentManager ?: return
        val activity = topActivity ?: return
        val map = mapboxMap ?: return
        val camera = map.getCameraPosition() ?: return
        val center = camera.target ?: return
        // The criteria combine the visible bounds and the map centre. The radius field receives
        // the camera zoom, not a radius.
        manager.visibleBounds = this.visibleBounds
        manager.isCriteriaChanged = true
        manager.location = center

        val cameraAfter = mapboxMap?.getCameraPosition()
        manager.radius = cameraAfter?.zoom

        if (changeAddress) {
            // 中心位置の住所を検索する
            val geo = ReverseGeoCoderApiService(activity)
            geo.setLocation(center.getLatitude(), center.getLongitude())
            geo.requestAddress()
        }
    }

    /**
     * Empty hook called from setupMapStyle(false), before the style has loaded.
     */
    open fun refreshMapPins() {
    }

    /**
     * Puts the search box with its microphone in the toolbar, as the station map does.
     */
    protected fun showSearchBoxInToolbar() {
        topActivity?.setMenuItemOne(null, null, null, estateListener?.editTextParentView)
        topActivity?.invalidateOptionsMenu()
    }

    /**
     * Places the camera: the centre kept from the last view, else the searched location, else the
     * chosen prefecture, else the default location.
     */
    protected fun moveCameraToSearchArea() {
        val map = mapboxMap ?: return
        val center = centerPoint ?: intentManager?.location ?: DeepLinkHandler.resolvePrefecture(activity, intentManager?.realEstateManager)
            ?.let { MarkerHelper.getPrefectureLocation(it.code) } ?: AppConfig.defaultLocation
        // Zoom comes from cameraZoom, so a recreated view returns to the zoom that was saved in
        // onDestroyView.
        map.setCameraPosition(CameraConfig.Builder().withTarget(center).withZoom(cameraZoom).build())
    }

    /**
     * Returns true only when the permission is already granted, in which case location updates
     * also start. Otherwise it returns false. With showMsg it asks directly, or explains in a
     * dialog first when the system says a rationale should be shown. A later grant arrives in
     * onRequestPermissionsResult, which starts the updates there.
     */
    fun checkLocationPermission(showMsg: Boolean): Boolean {
        val activity: Activity = topActivity ?: return false
        // 現在地ボタンが押された際に許可の確認を行う。
        // 未設定の場合はメッセージを表示して許可ダイアログを表示する。
        val isGranted = PermissionHelper.hasActivityPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (isGranted) {
            // the permission has been granted.
            startLocationUpdates()
            return true
        } else if (showMsg) {
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionHelper.requestLocationPermission(this)
            } else {
                val builder = AlertDialog.Builder(
                    context
                )
                builder.setTitle("")
                builder.setMessage("現在地に移動するには、端末の位置情報へのアクセス許可が必要です")
                builder.setPositiveButton("位置情報へのアクセス許可を設定する") { di, i -> openAppSettings(di, i) }
                builder.setNegativeButton("キャンセル") { di, i -> onCancelPermissionDialog(di, i) }
                // Kept so that onDestroyView can dismiss it if it is still showing.
                permissionDialog = builder.show()
            }
        }
        return false
    }

    /**
     * Cancel only closes the dialog; the result is false either way.
     */
    private fun onCancelPermissionDialog(di: DialogInterface, i: Int) {
    }

    private fun openAppSettings(di: DialogInterface, i: Int) {
        val packageName = activity?.packageName
        val intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Lazily caches the LocationProvider instance. It returns null while there is no activity and
     * nothing has been cached yet.
     */
    fun getLocationHelper(): LocationProvider? {
        if (locationHelper != null) {
            return locationHelper
        }
        if (topActivity != null) {
            locationHelper = LocationProvider.getInstance(
                topActivity ?: return null
            )
        }
        return locationHelper
    }

    /**
     * マップが表示している範囲を算出します。
     * 座標値はStringで返されます。
     * @return 表示領域の情報
     */
    val visibleBounds: MutableMap<String, String>
        get() {
            // An empty map is returned when the view or the map is missing; callers get no
            // lat_min, lat_max, lon_min or lon_max keys then.
            val bound: MutableMap<String, String> = HashMap()
            val v = mapView ?: return bound
            val map = mapboxMap ?: return bound
            val p1 = PointF()
            p1.x = 0f
            p1.y = v.height.toFloat()
            val pos1 = map.screenToCoordinate(p1) // bottom-left
            val p2 = PointF()
            p2.x = v.width.toFloat()
            p2.y = 0f
            val pos2 = map.screenToCoordinate(p2) // top-right

            // min and max are ordered by comparison, not by corner, so a rotated map still gives
            // lat_min ≤ lat_max. For example, at bearing 180 the bottom-left corner is the
            // north-east point, and the branches swap the values.
            if (pos1.getLatitude() <
                pos2.getLatitude()
            ) {
                bound["lat_min"] = StringUtils.formatDouble(pos1.getLatitude())
                bound["lat_max"] = StringUtils.formatDouble(pos2.getLatitude())
            } else {
                bound["lat_min"] = StringUtils.formatDouble(pos2.getLatitude())
                bound["lat_max"] = StringUtils.formatDouble(pos1.getLatitude())
            }
            if (pos1.getLongitude() <
                pos2.getLongitude()
            ) {
                bound["lon_min"] = StringUtils.formatDouble(pos1.getLongitude())
                bound["lon_max"] = StringUtils.formatDouble(pos2.getLongitude())
            } else {
                bound["lon_min"] = StringUtils.formatDouble(pos2.getLongitude())
                bound["lon_max"] = StringUtils.formatDouble(pos1.getLongitude())
            }

            return bound
        }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onStyleLoaded(style: Style) {
        // Every style load, including a style switch, repeats the post-load setup below.
        mapLoader?.sendBeacon()

        // 非同期スタイル読み込み完了後の処理
        setupMapStyle(true)

        // 交差点の情報をなくす
        val styleUriString = mapboxMap?.getStyle()?.getStyleUri()
        // The road-intersections layer is hidden only in the normal and satellite styles.
        if (styleUriString == normalStyle || mapboxMap?.getStyle()?.getStyleUri() == satelliteStyle) {
            val currentStyle = mapboxMap?.getStyle()
            currentStyle
                ?.getLayer("road-intersections")?.visibility(Visibility.NONE)
        }
        // The compass is found by its view tag. The listener only logs.
        mapView?.findViewWithTag<View>("compassView")?.setOnTouchListener { v, event ->
            onCompassTouch(v, event)
        }
    }

    /**
     * Logs each compass tap on release and returns false, so the compass still handles the touch
     * itself.
     */
    private fun onCompassTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            AnalyticsLogger.sendScreenLog(
                topActivity,
                page, "map", "compass", "0",
                intentManager?.articleKind?.code
            )
        }

        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = topActivity ?: return null
        // Created before super.onCreateView, so onResume and onStyleLoaded always find a beacon
        // sender.
        mapLoader = StyleViewBeaconSender(activity, !AppConfig.isDebug)

        super.onCreateView(inflater, container, savedInstanceState)

        // 画面の向きロック
        activity.lockPortrait()

        // Warms the cached LocationProvider before the map is built.
        getLocationHelper()

        // 画面のベースをセット
        if (rootView == null) {
            // The layout is chosen by mapMode. Values outside 1–9 fall back to mapbox_main, as
            // mode 2 does.
            rootView = when (mapMode) {
                1 -> inflater.inflate(R.layout.bookmark_tab_map, container, false)

                2 -> inflater.inflate(R.layout.mapbox_main, container, false)

                3 -> inflater.inflate(R.layout.area_station_select_main, container, false)

                4, 5, 6 -> inflater.inflate(
                    R.layout.estate_details_mapview_main,
                    container,
                    false
                )

                7 -> inflater.inflate(
                    R.layout.company_details_main,
                    container,
                    false
                )

                8 -> inflater.inflate(
                    R.layout.estate_details_select_realtor_main,
                    container,
                    false
                )

                9 -> inflater.inflate(
                    R.layout.mapbox_cross_main,
                    container,
                    false
                )

                else -> inflater.inflate(R.layout.mapbox_main, container, false)
            }
        }

        // 地図を表示する MapView を作成
        val map = MapView(activity)
        // Scalebar starts disabled; setupScaleBar enables and positions it after the style loads.
        map.scalebar.enabled = false
        mapView = map
        mapboxMap = map.getMapboxMap()

        // スタイル読み込みは非同期で実施される。
        // pin の配置などは onStyleLoaded でスタイル読み込み後に行う
        setupMapStyle(false)
        // The cast fails unless the chosen layout has a LinearLayout with id mapArea.
        val layout = rootView?.findViewById<View>(R.id.mapArea) as LinearLayout
        layout.removeAllViews()
        layout.addView(mapView)

        activity.setOrientationLock()
        return rootView
    }

    override fun onDestroy() {
        // The location provider is disconnected before the fragment and the MapView are destroyed.
        val v = getLocationHelper()
        v?.disconnect()
        super.onDestroy()
        mapView?.onDestroy()
    }

    /**
     * Puts the compass at the bottom-left with a custom icon that stays visible when facing north,
     * hides the logo and sets the attribution margins. The bottom offsets come from mapMode, plus
     * homeMode for modes 1, 2, 7 and 9. For example, a rental page in mode 4 gives a compass
     * offset of 170.pixels, and mode 3 gives 40.pixels.
     */
    fun setupMapUiSetting(homeMode: Boolean = false) {
        val activity = topActivity ?: return
        val map = mapView ?: return

        // コンパスを左下に設定する。
        map.compass.position = Gravity.START or Gravity.BOTTOM
        val icon = ResourcesCompat.getDrawable(resources, R.drawable.compass_icon, null)
        if (icon != null) map.compass.image = icon

        map.compass.fadeWhenFacingNorth = false

        val isRental = pageId == EstateCategory.RENTAL.type
        val height: Int

        if (isRental && (mapMode == 4 || mapMode == 5)) {
            height = 170
        } else if (mapMode == 4 || mapMode == 5) {
            height = 100
        } else if (mapMode == 8) {
            height = 200
        } else {
            height = if (mapMode == 1 && homeMode) {
                270
            } else if (mapMode == 7 && homeMode) {
                200
            } else if ((mapMode == 2 && homeMode) ||
                (mapMode == 9 && homeMode)
            ) {
                280
            } else {
                40
            }
        }
        // 上下左右のマージンをそれぞれ指定する
        map.compass.setCompassMargins(map.compass.marginTop, 30f, height.pixels.toFloat(), map.compass.marginRight)

        // ロゴ表示しない
        map.setLogoEnabled(false)

        // The attribution bottom margin is 70 for modes 4 and 5, 170 for mode 8, and 240 or 8 for
        // mode 1 depending on homeMode. Other modes get 8 on every side.
        if (mapMode == 4 || mapMode == 5) {
            // ロゴの下にマージンをつける
            map.setAttributionMarginsEach(8.pixels, 8.pixels, 70.pixels, 8.pixels)
        } else if (mapMode == 8) {
            // ロゴの下にマージンをつける
            map.setAttributionMarginsEach(8.pixels, 8.pixels, 170.pixels, 8.pixels
            )
        } else if (mapMode == 1) {
            // ロゴの下にマージンをつける
            map.setAttributionMarginsEach(8.pixels, 8.pixels, (if (homeMode) 240 else 8).pixels, 8.pixels
            )
        } else {
            // ロゴの下にマージンをつける
            map.setAttributionMargins(8.pixels)
        }
        // Attribution taps open the app's own AttributionDialogManager2, the same dialog the
        // privacy prompt uses.
        map.attribution.setCustomAttributionDialogManager(AttributionDialogManager2(activity))
    }

    override fun onDestroyView() {
        // IllegalStateException from dismissing these dialogs is logged and reported, not
        // rethrown, so the rest of the teardown still runs.
        try {
            val existsDialog = dialogFragment
            existsDialog?.dialog?.dismiss()
            dialogFragment = null
            val existsDialogForList = listPanel?.getMapSettingDialog()
            existsDialogForList?.dialog?.dismiss()
            listPanel?.setMapSettingDialog(null)
        } catch (e: IllegalStateException) {
            AnalyticsLogger.logError(
                AbstractMapFragment::class.java.simpleName,
                e.message,
                e
            )
            CrashReporter.recordException(e)
        }
        run {
            // 位置情報へのアクセス許可設定を促すダイアログ
            if (permissionDialog != null && permissionDialog!!.isShowing) {
                permissionDialog!!.dismiss()
            }
            permissionDialog = null
        }
        run {
            // プライバシー同意を促すダイアログ
            if (privacyDialog != null && privacyDialog!!.isShowing) {
                privacyDialog!!.dismiss()
            }
            privacyDialog = null
        }
        val activity = topActivity
        activity?.setOrientationLock()
        getLocationHelper()?.disconnect()

        // 選択中の物件ID
        val castAnnotation = selectedAnnotation
        // The selected id is read back from the "id" property that addEstatePin stored, which is
        // the item's category. With no selected annotation it becomes null.
        selectedEstateId = (castAnnotation?.getData()?.asJsonObject?.get("id")
            ?.asString)
        // カメラの位置
        lastCameraState = mapboxMap?.getCameraPosition()
        val center = mapboxMap?.getCameraPosition()?.target ?: AppConfig.defaultLocation
        centerPoint = center
        cameraZoom = mapboxMap?.getCameraPosition()?.zoom ?: AppConfig.zoomLevelNear
        // The snapshot is replaced, not merged, with the pins present at teardown.
        pinItemSnapshot.clear()
        pinItemSnapshot.putAll(estatePinItems)

        topActivity?.navigationDrawer?.setDrawerListener(null)
        // estateListener is cleared before super.onDestroyView, and the MapView is destroyed after
        // it.
        estateListener = null
        super.onDestroyView()
        mapView?.onDestroy()
    }

    /**
     * PIN表示する。
     */
    abstract fun refreshEstateList()

    /**
     * Enables and styles the scale bar. It needs a loaded style and returns early otherwise.
     * Placement depends on mapMode, the rental page type and showingPanEstate, and uses white text
     * only on the satellite style.
     */
    fun setupScaleBar(showingPanEstate: Boolean = false) {
        val v = mapView ?: return
        val map = mapboxMap ?: return
        val activity = topActivity ?: return
        val style = map.getStyle() ?: return
        val rental = pageId == EstateCategory.RENTAL.type
        val bottom: Float
        val settingTop: Int
        // The scale bar is positioned by marginTop, measured from the top of the map. For example,
        // a 2000 px tall view with an offset of 84 px after ().pixels gives marginTop 1916.
        if (rental && (mapMode == 4 || mapMode == 5)) {
            settingTop = 160.pixels
            bottom = (v.height - settingTop).toFloat()
        } else if (mapMode == 5) {
            settingTop = 90.pixels
            bottom = (v.height - settingTop).toFloat()
        } else if (mapMode == 8) {
            settingTop = 190.pixels
            bottom = (v.height - settingTop).toFloat()
        } else if (mapMode == 1 && showingPanEstate) {
            settingTop = 260.pixels
            bottom = (v.height - settingTop).toFloat()
        } else if (mapMode == 2 && showingPanEstate) {
            settingTop = 260.pixels
            bottom = (v.height - settingTop).toFloat()
        } else {
            settingTop = 28.pixels
            bottom = (v.height - settingTop).toFloat()
        }
        // Left margin of 40, converted through pixels, shared with updateMargins.
        val scaleBarMargin: Float = 40.toFloat().pixels

        // 使用するスケールバーのスタイルを設定する
        val scaleBar = v.scalebar
        scaleBar.enabled = true
        scaleBar.height = 11.0f
        scaleBar.borderWidth = 2.75f
        scaleBar.textBarMargin = 5.5f
        scaleBar.updateSettings {
            // スケールバーのマージンを設定する
            marginLeft = scaleBarMargin
            marginTop = bottom
            if (style.getStyleUri() == satelliteStyle) {
                textColor = ResourcesCompat.getColor(activity.resources, R.color.white, null)
            }
        }

        // Stored so that setMargin can move the bar later; setMargin does nothing until this has
        // run.
        scaleBarPlugin = scaleBar
    }

    /**
     * Re-places attribution, scale bar and compass. The work runs 200 ms later, so view.height is
     * read at that point. The Handler here is bound to the looper of the calling thread.
     */
    fun setMargin(showingPanEstate: Boolean = false) {
        val view = mapView ?: return
        val plugin = scaleBarPlugin ?: return
        Handler().postDelayed({ updateMargins(showingPanEstate, view, plugin) }, 200L)
    }

    /**
     * Uses the same three placements as setupMapUiSetting and setupScaleBar, chosen again from
     * mapMode and showingPanEstate, with modes 7 and 9 included. For example, mode 2 with a panel
     * gives attribution 250, scale bar 270 and compass 280, each converted through pixels.
     */
    private fun updateMargins(showingPanEstate: Boolean, view: MapView, plugin: ScaleBarPlugin) {
        val isRental = pageId == EstateCategory.RENTAL.type

        // ロゴのマージン
        val attributionBottom = if (isRental && (mapMode == 4 || mapMode == 5)) {
            140
        } else if (mapMode == 4 || mapMode == 5) {
            70
        } else if (mapMode == 8) {
            170
        } else if (mapMode == 1 && showingPanEstate) {
            240
        } else if (mapMode == 7 && showingPanEstate) {
            170
        } else if ((mapMode == 2 && showingPanEstate) || (mapMode == 9 && showingPanEstate)) {
            250
        } else {
            8
        }
        val margin = 8.pixels
        view.setAttributionMarginsEach(margin, margin, attributionBottom.pixels, margin)

        // スケールバーのマージン
        val scaleBarTop = if (isRental && (mapMode == 4 || mapMode == 5)) {
            160
        } else if (mapMode == 5) {
            90
        } else if (mapMode == 8) {
            190
        } else if (mapMode == 1 && showingPanEstate) {
            260
        } else if (mapMode == 7 && showingPanEstate) {
            190
        } else if ((mapMode == 2 && showingPanEstate) || (mapMode == 9 && showingPanEstate)) {
            270
        } else {
            28
        }
        plugin.marginLeft = 40.toFloat().pixels
        // marginTop is measured from the top of the map. For example, a view 2000 px tall with
        // scaleBarTop 84 px after .pixels gives 1916.
        plugin.marginTop = (view.height - scaleBarTop.pixels).toFloat()

        // コンパスのマージン
        val compassBottom = if (isRental && (mapMode == 4 || mapMode == 5)) {
            170
        } else if (mapMode == 4 || mapMode == 5) {
            100
        } else if (mapMode == 8) {
            200
        } else if (mapMode == 1 && showingPanEstate) {
            270
        } else if (mapMode == 7 && showingPanEstate) {
            200
        } else if ((mapMode == 2 && showingPanEstate) || (mapMode == 9 && showingPanEstate)) {
            280
        } else {
            40
        }
        view.compass.setCompassMargins(view.compass.marginTop, 30f, compassBottom.pixels.toFloat(), view.compass.marginRight)
    }

    /**
     * These post to the main looper, so they can be called from any thread; the change happens
     * after the current message.
     */
    fun showMapLoadingLater() {
        Handler(Looper.getMainLooper()).post { this.showMapLoading() }
    }

    fun hideMapLoadingLater() {
        Handler(Looper.getMainLooper()).post { this.hideMapLoading() }
    }

    /**
     * 地図マップにピンを追加する
     */
    open fun addEstatePin(symbolManager: PointAnnotationManager?, estateItem: PropertyItem): PointAnnotation? {
        if (symbolManager == null) return null
        val latMemo = estateItem.latitudeText
        if (latMemo.isNullOrEmpty()) return null
        val dblLatitude = latMemo.toDouble()

        val lonMemo = estateItem.sellerMemo
        if (lonMemo.isNullOrEmpty()) return null
        val dblLongitude = lonMemo.toDouble()

        val point: Point = MarkerHelper.createPoint(dblLatitude, dblLongitude)
        if (topActivity == null) return null

        // ピンを作成・設定する
        val customPin: PointAnnotation?
        if (estateItem.layout == EstateCategory.RENTAL.type && estateItem.isPublic ||
            estateItem.layout == EstateCategory.USED_APARTMENT.type || estateItem.layout ==
            EstateCategory.NEW_APARTMENT.type || estateItem.layout == EstateCategory.NEW_HOUSE.type
        ) {
            // For these kinds, a single-property pin is used when displayText is "1" or area is
            // neither "32" nor "34". Otherwise a cluster pin is used.
            val v = if (StringUtils.isSameValue(
                    estateItem.displayText,
                    "1"
                ) || !(estateItem.area == "32" ||
                    estateItem.area == "34"
                    )
            ) {
                createEstatePinView(estateItem) ?: return null
            } else {
                createClusterPinView(estateItem) ?: return null
            }
            customPin = MarkerHelper.addViewMarker(mapboxMap, symbolManager, estateItem.primaryAddress, v, point)
        } else {
            // Other kinds use the single-property pin only when displayText is "1".
            val v = if (StringUtils.isSameValue(
                    estateItem.displayText,
                    "1"
                )
            ) {
                createEstatePinView(estateItem) ?: return null
            } else {
                createClusterPinView(estateItem) ?: return null
            }
            customPin = MarkerHelper.addViewMarker(mapboxMap, symbolManager, estateItem.primaryAddress, v, point)
        }
        // ハンドリングするためのJSON
        if (customPin != null) {
            // selectPin and onDestroyView read "id" back to find the item in estatePinItems.
            val data = JsonObject()
            data.addProperty("id", estateItem.category)
            data.addProperty("kind", estateItem.layout)
            customPin.setData(data)
        }

        // 登録を行う
        estatePinItems[estateItem.category] = estateItem
        estatePinSymbols[estateItem.category] = customPin
        return customPin
    }

    /**
     * Starts at 4.0, above defaultSortKey 2.0 and selectedSortKey 3.0. Each selection adds 1, so
     * the most recently selected pin gets the highest symbolSortKey and is drawn above the others.
     */
    private var nextSortKey = 4.0

    /**
     * 種別ごとのピンマネージャを一度だけ作る。作ったときは true を返す。
     */
    protected fun setupKindPinManagers(view: MapView): Boolean {
        // primaryPinManager acts as the "already created" flag. A second call returns false and
        // adds no duplicate click listeners.
        if (primaryPinManager != null) return false
        primaryPinManager = createAnnotationManager(view)
        secondaryPinManager = createAnnotationManager(view)
        tertiaryPinManager = createAnnotationManager(view)
        quaternaryPinManager = createAnnotationManager(view)
        quinaryPinManager = createAnnotationManager(view)
        senaryPinManager = createAnnotationManager(view)
        for (manager in kindPinManagers()) {
            // Each listener passes its own manager, so selectPin knows which manager to redraw the
            // icon through.
            manager.addClickListener(OnPointAnnotationClickListener { annotation -> selectPin(annotation, manager) })
        }
        return true
    }

    /**
     * Managers not yet created are left out, so the list is empty before setupKindPinManagers has
     * run.
     */
    protected fun kindPinManagers(): List<PointAnnotationManager> = listOfNotNull(
        primaryPinManager, secondaryPinManager, tertiaryPinManager,
        quaternaryPinManager, quinaryPinManager, senaryPinManager
    )

    /**
     * The manager for a property kind, in the same order as the kinds are read back from the
     * annotation data.
     */
    fun pinManagerFor(kind: String?): PointAnnotationManager? = when (EstateCategory.fromKindName(kind)) {
        // RENTAL, NEW_APARTMENT, USED_APARTMENT, NEW_HOUSE and USED_HOUSE get their own managers.
        // Any other result from fromKindName goes to senaryPinManager.
        EstateCategory.RENTAL -> primaryPinManager
        EstateCategory.NEW_APARTMENT -> secondaryPinManager
        EstateCategory.USED_APARTMENT -> tertiaryPinManager
        EstateCategory.NEW_HOUSE -> quaternaryPinManager
        EstateCategory.USED_HOUSE -> quinaryPinManager
        else -> senaryPinManager
    }

    /**
     * Replaces every pin with the given items. The pin of selectedEstateId stays selected.
     */
    protected fun drawPins(items: List<PropertyItem>) {
        // Both maps are cleared along with the annotations, so stale categories cannot be selected
        // afterwards.
        for (manager in kindPinManagers()) {
            manager.deleteAll()
        }
        estatePinItems.clear()
        estatePinSymbols.clear()
        addPins(items)
    }

    protected fun addPins(items: List<PropertyItem>) {
        for (item in items) {
            val manager = pinManagerFor(item.layout)
            val symbol = addEstatePin(manager, item)
            // The selection is re-linked when a redrawn item matches selectedEstateId.
            if (item.category == selectedEstateId) {
                selectedAnnotation = symbol
                selectedPinManager = manager
            }
        }
    }

    /**
     * Selects a pin: it is drawn focused above the others and the previous one is drawn normal
     * again. Always consumes the tap.
     */
    open fun selectPin(annotation: PointAnnotation, manager: PointAnnotationManager): Boolean {
        // Every path returns true. A missing map, a missing "id", or an id not in estatePinItems
        // just ends the selection without changes.
        val map = mapboxMap ?: return true
        val id = annotation.getData()?.asJsonObject?.get("id")?.asString ?: return true
        val item = estatePinItems[id] ?: return true
        val previousId = selectedEstateId
        // The id is set before the pin views are rebuilt, because createEstatePinView reads
        // selectedEstateId. The new pin then gets the focus background, and the previous one falls
        // back to the read or normal background.
        selectedEstateId = id
        selectedAnnotation = annotation
        selectedPinManager = manager
        nextSortKey++
        annotation.symbolSortKey = nextSortKey
        createEstatePinView(item)?.let { MarkerHelper.updateMarkerIcon(annotation, map, manager, item.primaryAddress, it) }
        if (previousId != null && previousId != id) {
            val previousItem = estatePinItems[previousId]
            val previousSymbol = estatePinSymbols[previousId]
            if (previousItem != null && previousSymbol != null) {
                createEstatePinView(previousItem)?.let {
                    // The previous pin is redrawn through the manager of its own kind, not through
                    // the manager of the pin just tapped.
                    MarkerHelper.updateMarkerIcon(previousSymbol, map, pinManagerFor(previousItem.layout), previousItem.primaryAddress, it)
                }
            }
        }
        // Subclass hook, called after both icons are redrawn.
        onPinSelected(item)
        return true
    }

    protected open fun onPinSelected(item: PropertyItem) {
    }

    /**
     * 物件カードを表示する。ピンの物件をカードにし、選択中の物件のカードを開く。
     */
    protected fun showPinCards(item: PropertyItem) {
        val activity = topActivity ?: return
        val root = rootView ?: return
        val area = root.findViewById<View>(R.id.map_pager_area) ?: return
        val pager = root.findViewById<ViewPager>(R.id.map_pager) ?: return
        // The cards are built from all registered pins. HashMap values have no fixed order, and an
        // item that is not found (index -1) opens the first card.
        val items = ArrayList(estatePinItems.values)
        pager.adapter = EstateMapPagerAdapter(activity, items, this)
        pager.currentItem = items.indexOf(item).coerceAtLeast(0)
        area.clearAnimation()
        area.visibility = View.VISIBLE
        // setMargin(true) moves attribution, scale bar and compass to their placements for when a
        // panel is shown.
        setMargin(true)
    }

    /**
     * Width of the detail panel after conversion through the pixels extension; centerOffsetX uses
     * it.
     */
    val pinPanelWidth: Int
        get() = 340.pixels

    /**
     * @return 画面内にパネルを表示する場合の横位置
     */
    @get:TargetApi(30)
    val centerOffsetX: Int
        get() {
            // Returns the left position that centres the panel. For example, a width of 1080 with
            // a panel of 1020 gives 540 − 510 = 30. It returns 0 without an activity on API 30+,
            // and 740 when no window manager can be found below API 30.
            val width: Int
            if (Build.VERSION.SDK_INT >= 30) {
                val activity: Activity = topActivity ?: return 0
                val windowManager = activity.windowManager ?: return 0
                val metrics = windowManager.currentWindowMetrics ?: return 0
                val bounds = metrics.bounds ?: return 0
                width = bounds.width()
            } else {
                val windowManager = topActivity?.getSystemService(
                    Context.WINDOW_SERVICE
                ) as? WindowManager ?: return 740
                val display = windowManager.defaultDisplay
                val point = android.graphics.Point()
                display.getSize(point)
                width = point.x
            }
            return width / 2 - pinPanelWidth / 2
        }

    /**
     * @return 画面内にパネルを表示する場合の幅
     */
    @get:TargetApi(30)
    val pinAreaWidth: Int
        get() {
            // The width comes from the window metrics on API 30+ and from the default display
            // below API 30. The fallbacks are 0 and 540.
            val width: Int
            if (Build.VERSION.SDK_INT >= 30) {
                val activity: Activity = topActivity ?: return 0
                val windowManager = activity.windowManager ?: return 0
                val metrics = windowManager.currentWindowMetrics ?: return 0
                val bounds = metrics.bounds ?: return 0
                width = bounds.width()
            } else {
                val windowManager = topActivity?.getSystemService(
                    Context.WINDOW_SERVICE
                ) as? WindowManager ?: return 540
                val display = windowManager.defaultDisplay
                val point = android.graphics.Point()
                display.getSize(point)
                width = point.x
            }
            // 縦向きでない場合は詳細パネルの幅を1/4に
            val activity: AppCompatActivity? = topActivity

            val configuration = activity?.resources?.configuration
            val portrait = configuration != null && configuration.orientation == 1
            // The result is half the width only in portrait when no WebView is available, and a
            // quarter otherwise. For example, a width of 1080 gives 540 or 270.
            return if (portrait && !DeviceEnvironment.isWebViewAvailable()) width / 2 else width / 4
        }

    /**
     * Called after the camera has reached a new location fix.
     */
    open fun onLocationUpdated() {
    }

    private fun showMapLoading() {
        rootView?.findViewById<View>(R.id.map_loading)?.visibility = View.VISIBLE
    }

    /**
     * Each fix cancels any running camera animation and eases to the new position. The search text
     * is cleared and onLocationUpdated runs only once the move ends, and only if the fragment is
     * still added.
     */
    fun startLocationUpdates() {
        val helper = getLocationHelper() ?: return
        helper.requestLocation(object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (isAdded && mapView != null) {
                    mapboxMap?.cancelCameraAnimations()

                    // 現在位置に移動させる。
                    mapboxMap?.easeCameraTo(
                        CameraOptionsFactory
                            .forCenter(createPoint(location.latitude, location.longitude)),
                        CallbackAnimatorListener({
                            if (isAdded) {
                                estateListener?.clearText()

                                onLocationUpdated()
                            }
                        })
                    )
                }
            }

            override fun onProviderDisabled(provider: String) {}
            override fun onProviderEnabled(provider: String) {}
        })
    }

    /**
     * Empty hook. Subclasses that show a pager close it here.
     */
    open fun closePager(animation: Boolean = true, height: Int = 0, duration: Long = 500L) {
    }

    fun isPrivacyDialogShowing(): Boolean {
        return privacyDialog?.isShowing == true
    }

    fun clearEstateCache() {
        CacheApiClientHolder.clearCache()
    }

    companion object {
        fun defaultSortKey(): Double = 2.0

        fun selectedSortKey(): Double = 3.0

        /**
         * 地図を北向きに戻す
         */
        fun resetBearing(mapView: MapView?) {
            // Only the bearing is set, so centre, zoom and pitch stay as they were.
            mapView?.getMapboxMap()?.setCamera(CameraOptions.Builder().bearing(0.0).build())
        }
    }
}
