/*
 * Shows one property's detail screen and holds the logic that the per-kind subclasses share, from
 * loading the listing to filling each layout section and the toolbar. A subclass sets layoutResId
 * and its ids through setEstateIds, then calls loadEstate once its view exists. The answer comes
 * back in onEstateLoaded; showEstate keeps it in loadedEstate, builds the share map and runs
 * bindEstate, which calls the section binders one after another. A scroll listener is added in
 * onCreateView and removed in onDestroyView; it drives the sliding contact bar, the jump bar and
 * the view-count balloon. Static companion flags, set by newInstance, tell every instance how the
 * screen was reached, such as from history, a list or a bookmark jump.
 */
package jp.co.weltalin.android.realestate.views

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.parseAsHtml
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.search.ApiItem
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import app.endpoints.ApiUrls
import app.endpoints.ClosingStatus
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.EstateVisitType
import app.endpoints.MapTapTarget
import app.endpoints.PageScreen
import app.endpoints.PayPayPlan
import app.endpoints.RowKind
import app.tabs.getLifecycleOwner
import emg4.EmgClient
import app.search3.ListEntityMerger
import app.search3.EstateDetailsApiService
import app.listing.EstateDetailListener
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.estate.ui.EnvironmentImagePagerAdapter
import app.estate.ui.ImagePagerAdapter4
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.appnativeemg.appnativeemg.EmgViews
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import emergency.EmgPreferences
import inquiry.EstateDetailViews
import inquiry.InquiryFooter
import inquiry.InquiryUrlBuilder
import app.listing2.SearchResultItem

import app.listing.FavoriteCountCallback
import app.search3.FavoriteCountApiServices
import app.listing2.ApplicationForm
import app.listing2.ProfileDetails
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.estate.ui2.ViewAnimationHelper
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.ConditionJsonParser
import app.util2.DateUtils
import app.util2.DeviceEnvironment
import app.util2.DialogUtil
import app.util2.EstateShare
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ImageLoadHelper
import app.util2.MarginAnimator
import app.util2.StringUtils
import app.util2.SearchViewHelper
import app.extensions.toPixels
import app.search4.AppConfig
import app.search4.SearchConditions
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import java.text.ParseException
import java.util.Date

/**
 * The view tree, the loaded listing and the jump list are held on the instance. They survive a
 * view that is destroyed and created again while the fragment waits on the back stack, so binders
 * must work on views that already hold earlier values.
 */
abstract class EstateDetailFragment4 : BaseEstateFragment(), EstateDetailListener {
    /**
     * Inflated once in onCreateView and never cleared, so a recreated view reuses the same tree
     * with its bound texts, pager positions and click listeners.
     */
    var rootView: View? = null
        private set
    /**
     * onCreateView sets this to the top activity. bindPriceAndArea, loadFavoriteCount, the rental
     * share map and the inquiry URL all read it, so none of them may run before the first
     * onCreateView.
     */
    lateinit var mContext: Context
    /**
     * The layout that onCreateView inflates. A subclass must give it a real layout id before the
     * first onCreateView.
     */
    var layoutResId = 0
    /**
     * Set by bindJumpButtons on every bind, even when no jump list is loaded. The footer's ended
     * listener passes this value to intentManager.
     */
    private var bid = ""
    /**
     * The sliding contact button bar. It starts hidden and only updateHeaderVisibility moves it.
     */
    private var detailsButtonGroup: View? = null
    /**
     * The bar with the previous and next jump buttons. It starts hidden and only
     * updateJumpButtonVisibility fades it.
     */
    var jumpDetailsButtonGroup: View? = null
        private set
    /**
     * Jump candidates from the refreshed list, with title rows and ended items removed.
     * updateJumpButtonVisibility needs at least two of them before it shows anything.
     */
    private val estateList: MutableList<PropertyItem> = ArrayList()
    /**
     * Records whether the contact bar is shown, so the slide animation runs only when the scroll
     * position crosses scrollThreshold and not on every scroll event.
     */
    private var headerVisible = false
    /**
     * Does the same for the jump bar and its fade.
     */
    private var jumpHeaderVisible = false
    var detailsScrollView: ScrollView? = null
        private set
    /**
     * Scroll offset taken in onDestroyView, kept for use after the view is created again.
     */
    var savedScrollY = 0
        private set
    /**
     * Reset to false in every onDestroyView.
     */
    var restored = false
    /**
     * The balloon's animation helper, kept so that sliding the contact bar out can stop the fade
     * that is still running.
     */
    private var contactAnimation: ViewAnimationHelper? = null
    /**
     * The balloon view. updateHeaderVisibility hides it when the contact bar slides away.
     */
    private var animFooterView: View? = null
    /**
     * Keeps the balloon to at most one showing per fragment instance.
     */
    private var balloonShown = false
    /**
     * Per-kind key/value map used for sharing and for the QR code. showEstate replaces it and sets
     * it to null for kinds without a builder; the share subject and the appUrlId lookup then fall
     * back to "".
     */
    protected var extraParams: Map<String, String>? = HashMap()
    /**
     * Scroll offset in pixels past which the contact bar and the jump bar appear. At the default
     * of 0, any downward scroll shows them.
     */
    var scrollThreshold = 0
    /**
     * Text for the contact footer. setUpContactFooter shows it once and then clears it.
     */
    var pendingMessage = ""
    /** The image the list row showed (EstateListAdapter5); bindImagePagers starts the appearance pager on it. */
    private var initialImageUrl: String? = null

    /**
     * Takes effect only on a pager's first binding, while its currentItem is still 0. It must
     * therefore be set before bindImagePagers first runs.
     */
    fun setInitialImageUrl(url: String) {
        initialImageUrl = url
    }
    /**
     * How many times this property has been viewed, according to the history store.
     * saveRecentEstate sets it and showBalloonIfNeeded reads it.
     */
    private var visitCount = 0
    /**
     * Kept so that onDestroyView can dismiss the dialog if it is still showing when the view goes
     * away.
     */
    private var primaryDialog: AlertDialog? = null
    var secondaryDialog: AlertDialog? = null
    /**
     * A single listener shared by the share button and the toolbar share item, so both log the tap
     * and share the same way.
     */
    private val shareClickListener: View.OnClickListener = View.OnClickListener { shareEstate() }
    /**
     * Kept so that onDestroyView can remove exactly this listener from the scroll view's tree
     * observer.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * The three campaign areas that bindContractCampaign fills or hides, each one on its own.
     */
    private val CONTRACT_AREA_IDS = listOf(
        R.id.contract_area_1,
        R.id.contract_area_2,
        R.id.contract_area_3
    )
    /**
     * This list and the four below line up by index with the photo lists in bindImagePagers:
     * appearance, interior, facilities (equipment photos), then environment. Reordering one list
     * without the others binds photos into the wrong section.
     */
    private val IMAGE_VIEW_IDS = listOf(
        R.id.details_appearance_image_view,
        R.id.details_interior_image_view,
        R.id.details_facilities_image_view,
        R.id.details_environment_image_view
    )
    private val LEFT_ARROW_IDS = listOf(
        R.id.details_appearance_image_left_arrow,
        R.id.details_interior_image_left_arrow,
        R.id.details_facilities_image_left_arrow,
        R.id.details_environment_image_left_arrow
    )
    private val RIGHT_ARROW_IDS = listOf(
        R.id.details_appearance_image_right_arrow,
        R.id.details_interior_image_right_arrow,
        R.id.details_facilities_image_right_arrow,
        R.id.details_environment_image_right_arrow
    )
    private val IMAGE_LAYOUT_IDS = listOf(
        R.id.details_appearance_image_layout,
        R.id.details_interior_image_layout,
        R.id.details_facilities_image_layout,
        R.id.details_environment_image_layout
    )
    private val COUNT_IDS = listOf(
        R.id.details_appearance_count,
        R.id.details_interior_count,
        R.id.details_facilities_count,
        R.id.details_environment_count
    )

    /**
     * Runs when the contact bar slides in. It shows only on a bookmark-jump screen, only once, and
     * only when the view count is 5, 10, 15 or 20; a 7th or a 25th view shows nothing. Tapping the
     * balloon stops its animation and hides it. Each change of its visibility is reported through
     * onViewVisibilityChanged with BALLOON_VIEW.
     */
    private fun showBalloonIfNeeded() {
        if (isBookmarkToDetail && !balloonShown) {
            val count = visitCount
            if (count in 5..20 && count % 5 == 0) {
                val message =
                    "この物件を閲覧するのは" + count + "回目です\nお問い合わせしてみませんか？"
                val text = rootView?.findViewById<TextView>(R.id.suggest_condition_change_area_text)
                text?.text = message

                val animation = ViewAnimationHelper()
                contactAnimation = animation
                val balloonArea = rootView?.findViewById<View>(R.id.suggest_more_contact_area)
                if (balloonArea != null) {
                    balloonArea.setOnClickListener {
                        animation.clearAll()
                        balloonArea.visibility = View.GONE
                        onViewVisibilityChanged(
                            balloonArea.visibility == View.VISIBLE,
                            MapTapTarget.BALLOON_VIEW
                        )
                    }
                    animation.addFadeAnimation(
                        balloonArea,
                        4000,
                        5000,
                        1f,
                        0f,
                        object : Animation.AnimationListener {
                            override fun onAnimationStart(anim: Animation) {}
                            override fun onAnimationRepeat(anim: Animation) {}
                            override fun onAnimationEnd(anim: Animation) {
                                onViewVisibilityChanged(
                                    balloonArea.visibility == View.VISIBLE,
                                    MapTapTarget.BALLOON_VIEW
                                )
                            }
                        })
                    animation.startAll()
                    // Set only when the balloon area exists, so a layout without it tries again on
                    // the next slide-in.
                    balloonShown = true
                    onViewVisibilityChanged(
                        balloonArea.visibility == View.VISIBLE,
                        MapTapTarget.BALLOON_VIEW
                    )
                }
                // Stored even when it is null; the null-safe checks in updateHeaderVisibility then
                // do nothing.
                animFooterView = balloonArea
            }
        }
    }

    /**
     * Builds a Fresco controller for the campaign banner that renders progressively and resizes
     * the view on each intermediate and final image, so the view takes the picture's shape before
     * the full image arrives.
     */
    private fun createImageController(uri: Uri, imageView: SimpleDraweeView): DraweeController {
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
            .setProgressiveRenderingEnabled(true)
            .build()

        val controllerListener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                resizeContractImage(imageInfo, imageView)
            }

            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                resizeContractImage(imageInfo, imageView)
            }
        }

        return Fresco.newDraweeControllerBuilder()
            .setControllerListener(controllerListener)
            .setImageRequest(imageRequest)
            .build()
    }

    /**
     * Hides both bars and clears their flags together, so the flags match what is on screen and
     * the first scroll past scrollThreshold slides the bars in.
     */
    private fun initButtonGroups(rootView: View?) {
        jumpDetailsButtonGroup = rootView?.findViewById(R.id.jump_details_button_group)
        jumpDetailsButtonGroup?.visibility = View.GONE
        jumpHeaderVisible = false
        detailsButtonGroup = rootView?.findViewById(R.id.details_button_group)
        detailsButtonGroup?.visibility = View.GONE
        headerVisible = false
    }

    /**
     * Runs on every onCreateView and assumes the layout has details_scroll_view. Each call adds a
     * new listener; onDestroyView removes the one stored here, so the two calls must stay paired.
     */
    private fun initScrollView(rootView: View?) {
        val scrollView = rootView?.findViewById<View>(R.id.details_scroll_view) as ScrollView
        detailsScrollView = scrollView
        val listener = ViewTreeObserver.OnScrollChangedListener {
            updateHeaderVisibility()
            updateJumpButtonVisibility()
        }
        scrollListener = listener
        scrollView.viewTreeObserver?.addOnScrollChangedListener(listener)
    }

    /**
     * Fits the view to the screen width while keeping the image's proportions, then caps its
     * height at 66% of the screen height on phones or 11% on tablets, shrinking the width by the
     * same factor. Example: a 600×300 image on a 1080×1920 tablet gives a height of 300×1080/600 =
     * 540, which is over the cap of 211, so the width becomes 1080×211/540 = 422 and the height
     * 211. Does nothing until the image size is known, or while detached.
     */
    private fun resizeContractImage(imageInfo: ImageInfo?, imageView: SimpleDraweeView) {
        if (imageInfo != null && activity != null) {
            val imageHeight = imageInfo.height
            val imageWidth = imageInfo.width
            val heightPixels = activity!!.resources.displayMetrics.heightPixels
            var widthPixels = activity!!.resources.displayMetrics.widthPixels
            var height = imageHeight * widthPixels / imageWidth
            if (heightPixels > 0) {
                val maxHeight = (heightPixels * if (DeviceEnvironment.isTablet()) 0.11 else 0.66).toInt()
                if (height > maxHeight) {
                    widthPixels = widthPixels * maxHeight / height
                    height = maxHeight
                }
            }
            imageView.layoutParams.width = widthPixels
            imageView.layoutParams.height = height
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.aspectRatio = imageInfo.width.toFloat() / imageInfo.height
        }
    }

    /**
     * Opens the chosen neighbour as a new detail screen in R.id.container. For a grouped row with
     * more than one item, the group id replaces both ids. Passing true as isBookmarkToDetail gives
     * the new screen jump buttons as well.
     */
    private fun openEstateDetail(item: PropertyItem) {
        var xid = item.crossId ?: ""
        var bid = item.bid ?: ""
        if (item.groupItems.size > 1) {
            xid = item.groupId ?: ""
            bid = item.groupId ?: ""
        }
        val kind = item.kind ?: ""
        val name = item.name ?: ""
        val fragment = newInstance(xid, bid, kind, name, true)

        val activity = topActivity ?: return

        val fragmentManager = activity.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        val replaced = transaction.replace(R.id.container, fragment)
        replaced.addToBackStack(null)
        // The transaction is handed to the pending fragment manager rather than committed here, and
        // it goes onto the back stack so Back returns to this estate.
        activity.getPendingFragmentManager().commitTransaction(replaced)
    }

    /**
     * Counts images in pairs, so the count is rounded up to an even number and halved. Example: 5
     * images give 3 pages, and a pager at position 152 shows 152 % 3 + 1 = 3, as "3/3". items must
     * not be empty, because pageCount is the divisor.
     */
    private fun updatePageIndicator(
        view: View,
        pager: ViewPager,
        items: List<ProfileDetails>,
        countViewId: Int
    ) {
        var size = items.size
        if (items.size % 2 != 0) {
            size = size + 1
        }
        val pageCount = size / 2
        val count = StringUtils.numberToString(pager.currentItem % pageCount + 1) + "/" +
            StringUtils.numberToString(pageCount)
        view.findViewById<TextView>(countViewId).text = count
    }

    /**
     * Logs the tap, then starts the intent that EstateShare builds from extraParams, using the
     * estateName entry as the subject. If starting it throws, a toast reports the failure instead.
     */
    fun shareEstate() {
        val context = this.context ?: return
        AnalyticsLogger.sendClickLog(topActivity, page, "share", "btn", "0", kind)
        val shareText = EstateShare.buildShareText(kind, extraParams)
        val subject = extraParams?.get("estateName") ?: ""
        val intent = EstateShare.createShareIntent(context, shareText, subject)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            SearchViewHelper.showToast(context, "共有機能の起動に失敗しました。", Toast.LENGTH_SHORT)
        }
    }

    /**
     * Shows the online-service area when any company offers online viewing or the IT explanation,
     * matched against the AppConfig feature codes. The sub-companies are added to the list before
     * the check. Listings with publicationType "2" are skipped. The title uses the combined text
     * when both services apply; with neither, the method returns before the area is made visible.
     * requestEvent runs when the reservation button is tapped.
     */
    fun updateOnlineArea(
        estateDetailValueObject: PropertyListing,
        requestEvent: () -> Unit
    ) {
        if (StringUtils.isSame(estateDetailValueObject.publicationType, "2")) {
            return
        }
        val companies = estateDetailValueObject.companies
        companies.addAll(estateDetailValueObject.subCompanies)
        val canOnlineViewing = companies.any { it.features.contains(AppConfig.onlineViewingCode()) }
        val canItExplanation = companies.any { it.features.contains(AppConfig.itExplanationCode()) }

        val titleView = rootView?.findViewById<TextView>(R.id.title_text_view)
        if (titleView != null) {
            val title = if (canItExplanation && canOnlineViewing) {
                "こちらの店舗はオンライン対応可能です"
            } else if (canItExplanation) {
                "こちらの店舗はIT重説に対応可能です"
            } else if (canOnlineViewing) {
                "こちらの店舗はオンライン内見に対応可能です"
            } else {
                return
            }
            titleView.text = title
        }

        if (canOnlineViewing || canItExplanation) {
            rootView?.findViewById<View>(R.id.details_estate_online_view_area)?.visibility = View.VISIBLE
            val onlineArea = rootView?.findViewById<View>(R.id.estate_online_area) ?: return

            onlineArea.findViewById<TextView>(R.id.online_explanation_text)?.text =
                "インターネット接続環境があれば、パソコンやスマホからビデオ通話で店舗スタッフからお部屋紹介や相談・物件の内見を受けることができます。※物件によっては対応できない場合もございます。"
            // The video button and its spacer are hidden here, so only the reservation button
            // remains in this row.
            onlineArea.findViewById<View>(R.id.online_video_button)?.visibility = View.GONE
            onlineArea.findViewById<View>(R.id.online_button_space)?.visibility = View.GONE

            val introspectionButton = onlineArea.findViewById<View>(R.id.online_introspection_button)
            if (introspectionButton != null) {
                introspectionButton.findViewById<TextView>(R.id.details_online_button_text)?.text =
                    "オンライン内見を予約\n(無料)"
                // disableForDelay is given 1000 ms so that one tap sends one log entry and one
                // request.
                introspectionButton.setOnClickListener { v ->
                    EstateDetailViews.disableForDelay(v, 1000L)
                    AnalyticsLogger.sendClickLog(
                        topActivity, page, "online", "request", "0",
                        estateDetailValueObject.typeCode
                    )
                    requestEvent()
                }
            }

            val expandText = onlineArea.findViewById<TextView>(R.id.online_expand_text)
            if (expandText != null) {
                expandText.text =
                    ("<FONT COLOR=\"#5857D6\"><B>オンライン内見</B></FONT><BR/>ビデオ通話でお部屋の中を見学することができます。 店舗スタッフと会話をしながら部屋の様子・間取りや窓の外の景色など見たい場所をカメラで映してもらい、 物件を画面越しに内見できるため、実際に現地に行くのと同じように確認できます。<BR/><BR/><FONT COLOR=\"#5857D6\"><B>IT重説</B></FONT><BR/>これまで対面での説明が必要だった契約前の重要事項説明(重説)が、来店不要でビデオ通話を使って実施できるようになりました。")
                        .parseAsHtml(HtmlCompat.FROM_HTML_MODE_COMPACT, null, null)
            }

            // Toggles the explanation area and swaps the icon to match its new state.
            onlineArea.findViewById<View>(R.id.online_expand_button)?.setOnClickListener { button ->
                val expandArea = onlineArea.findViewById<View>(R.id.online_expand_area)
                val expandIcon = button.findViewById<ImageView>(R.id.online_icon_expand)
                if (expandArea != null) {
                    expandArea.visibility =
                        if (expandArea.visibility == View.GONE) View.VISIBLE else View.GONE
                }
                // Icons for the expanded and the collapsed state
                val iconResId = if (expandArea.visibility == View.VISIBLE) 2131231623 else 2131231624
                expandIcon?.setImageResource(iconResId)
            }

            // Logs the tap and opens the online feature page in a web view on top of this screen.
            onlineArea.findViewById<View>(R.id.online_service_link)?.setOnClickListener { v ->
                EstateDetailViews.disableForDelay(v, 1000L)
                AnalyticsLogger.sendClickLog(
                    topActivity, page, "online", "feature", "0",
                    estateDetailValueObject.typeCode
                )
                // The feature page is logged under this estate's kind.
                val fragment = WebViewFragment2.newInstance(
                    PageScreen.ONLINE_FEATURE,
                    "https://realestate.example/used/feature/online/"
                )
                fragment.pageId = estateDetailValueObject.typeCode
                FragmentNavigator.replaceFragment(topActivity, fragment, null, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, which is why loadEmgViews removes earlier observers before it
        // adds one.
        loadEmgViews()
        // super.onResume resets the toolbar; a detail bound again on coming back puts its share and favourite items back.
        if (loadedEstate != null) {
            addShareMenuItem()
            updateFavoriteIcon()
        }
    }

    /**
     * An area stays visible only when campaignFlag is "1" and a campaign banner is configured. Every
     * other path falls through to the GONE at the end of the loop.
     */
    fun bindContractCampaign(estateDetailValueObject: PropertyListing, estateKind: EstateType?) {
        val activity = topActivity ?: return

        // Each area is handled on its own; an id missing from the layout is skipped.
        for (id in CONTRACT_AREA_IDS) {
            val contractAreaView = rootView?.findViewById<View>(id) ?: continue
            if (estateDetailValueObject.campaignFlag == "1") {
                // regionCode is parsed as the banner image URI. When it is empty there is no
                // banner and the area is hidden below.
                if (SearchConditions.regionCode.isNotEmpty()) {
                    if (SearchConditions.stationCode.isNotEmpty()) {
                        val campaignImageArea =
                            contractAreaView.findViewById<View>(R.id.contract_campaign_image_area)
                        if (SearchConditions.textD.isNotEmpty()) {
                            campaignImageArea.setBackgroundResource(R.drawable.background_contract_campaign_frame_2)
                        }
                        // stationCode is a hex colour without '#', so "FF0000" becomes "#FF0000"
                        // here.
                        campaignImageArea.setBackgroundColor(
                            Color.parseColor("#" + SearchConditions.stationCode)
                        )
                    }
                    val campaignImage =
                        contractAreaView.findViewById<SimpleDraweeView>(R.id.contract_campaign_image)
                    // prefectureCode is read out as the banner's content description.
                    campaignImage.contentDescription = SearchConditions.prefectureCode

                    val uri = Uri.parse(SearchConditions.regionCode)
                    campaignImage.setImageURI(uri, activity)
                    // Replaces the controller created by setImageURI with one that resizes the
                    // banner through resizeContractImage.
                    campaignImage.controller = createImageController(uri, campaignImage)
                    val campaignTextArea =
                        contractAreaView.findViewById<View>(R.id.contract_campaign_text_area)

                    val campaignPoint = estateDetailValueObject.campaignPoint
                    // A point value of "" or "0" hides the text area. Any other value is shown as
                    // a comma-grouped yen amount, but only when textD is non-empty.
                    if (campaignPoint.isNotEmpty() && campaignPoint != "0") {
                        if (SearchConditions.textD.isNotEmpty()) {
                            val label =
                                contractAreaView.findViewById<TextView>(R.id.contract_campaign_label_ver_4)
                            label?.text =
                                "この物件にお問い合わせをして、\n後日この物件をご成約された場合"

                            val amountText =
                                contractAreaView.findViewById<TextView>(R.id.contract_campaign_text_ver_4)
                            amountText?.text =
                                HtmlCompat.fromHtml(
                                    "<font color=\"#FF0100\"><BIG><BIG><B>" +
                                        StringUtils.formatComma(campaignPoint) +
                                        "円</B></BIG></BIG></font>",
                                    HtmlCompat.FROM_HTML_MODE_COMPACT
                                )
                            amountText.visibility = View.VISIBLE

                            contractAreaView.findViewById<View>(R.id.contract_campaign_text_area_ver_4)
                                .visibility = View.VISIBLE

                            val payPayPoint =
                                contractAreaView.findViewById<TextView>(R.id.contract_campaign_label)
                            payPayPoint.text = "のPayPayポイント*をプレゼント！"
                            payPayPoint.textSize = 16f
                            payPayPoint.setTypeface(Typeface.DEFAULT, Typeface.BOLD)

                            campaignTextArea.setBackgroundResource(R.drawable.background_contract_campaign_frame_2)
                        }
                    } else {
                        campaignTextArea?.visibility = View.GONE
                    }

                    val annotationText =
                        contractAreaView.findViewById<TextView>(R.id.contract_annotation_text)
                    if (SearchConditions.textD.isNotEmpty()) {
                        // The icon loads asynchronously and becomes the annotation's left compound
                        // drawable when it arrives.
                        val iconUrl = resources.getString(R.string.contract_icon)
                        ImageLoadHelper.load(
                            this.context,
                            iconUrl,
                            object : ImageLoadHelper.Callback {
                                override fun onLoaded(drawable: Drawable) {
                                    annotationText?.setCompoundDrawablesWithIntrinsicBounds(
                                        drawable, null, null, null
                                    )
                                }
                            })
                    }
                    // Skips the GONE below, which keeps this area visible.
                    continue
                }
            }

            contractAreaView.visibility = View.GONE
        }
    }

    /**
     * Binds EMG notices to the view whenever EmgClient.data changes, for as long as the lifecycle
     * owner is active.
     */
    fun loadEmgViews() {
        val context = this.context ?: return
        val emgViews = rootView?.findViewById<EmgViews>(R.id.emgViews)
        // In EMG test mode a random bundled dummy EMG file is loaded from assets before observing,
        // and its name is toasted.
        if (DebugFragment.helper.isEmgTest) {
            val fileNames = DebugFragment.helper.devEmgFileNames
            if (!fileNames.isEmpty()) {
                val fileName = fileNames.random()
                val json = resources.assets.open(fileName).bufferedReader().use { it.readText() }
                EmgClient.loadDummyJson(json)
                SearchViewHelper.showToast(context, fileName, Toast.LENGTH_SHORT)
            }
        }
        try {
            // Observation is skipped when no lifecycle owner is available. Any exception raised
            // while observing is swallowed, and it is surfaced as a toast only in EMG test mode.
            val lifecycleOwner = getLifecycleOwner(this)
            if (lifecycleOwner != null) {
                // Old observers are removed first, because this runs on every onResume; without
                // that, each resume would add another observer and every update would bind once
                // per observer.
                EmgClient.data.removeObservers(lifecycleOwner)
                EmgClient.data.observe(lifecycleOwner) { data ->
                    emgViews?.bind(data)
                    if (DebugFragment.helper.isEmgTest) {
                        EmgPreferences(context).clear()
                    }
                }
            }
        } catch (e: Exception) {
            if (DebugFragment.helper.isEmgTest) {
                SearchViewHelper.showToast(activity, "一覧でのEMGクラッシュを拾いました", Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * Asks for the number of users who saved this listing as a favourite. Either answer ends in
     * setUpNextUpdate: with the count on success, and without it on error, so the row then falls
     * back to the days-left text.
     */
    fun loadFavoriteCount(kind: String, estateDetailValueObject: PropertyListing) {
        FavoriteCountApiServices(
            mContext,
            kind,
            estateDetailValueObject.estateId,
            object : FavoriteCountCallback {
                override fun onCountLoaded(count: String) {
                    setUpNextUpdate(estateDetailValueObject.nextUpdate, count)
                }

                override fun onError(result: OkHttpCommonManager.Result?) {
                    setUpNextUpdate(estateDetailValueObject.nextUpdate)
                }
            }).sendRequest()
    }

    /**
     * Puts the heart in toolbar slot three, in fav_on colour when the listing is a favourite and
     * white when it is not. The click listener follows the state: delete when stored, add when
     * not. Either listener may be null, which leaves the item without a click action.
     */
    protected fun setUpFavoriteIcon(
        isFavorite: Boolean,
        deleteListener: View.OnClickListener? = null,
        addListener: View.OnClickListener? = null
    ) {
        val activity = topActivity ?: return
        val drawable = SearchViewHelper.createIconDrawable(
            activity,
            R.string.icon_heart,
            if (isFavorite) R.color.fav_on else R.color.white,
            textSize = 24f,
            size = 42f
        )
        val descriptionResId = if (isFavorite) {
            R.string.content_description_estate_details_button_delete_favorite
        } else {
            R.string.content_description_estate_details_button_add_favorite
        }
        val listener = if (!isFavorite) addListener else deleteListener
        activity.setMenuItemThree(activity.resources.getString(descriptionResId), drawable, listener, null)
        activity.invalidateOptionsMenu()
    }

    /**
     * Fills the price and four spec cells. Which four facts appear depends on the EstateCategory
     * of typeCode; any other category leaves the cells as the layout or an earlier bind left them.
     */
    fun bindPriceAndArea(estateDetailValueObject: PropertyListing) {
        val priceSection = rootView?.findViewById<View>(R.id.details_first_view)
        val priceView = priceSection?.findViewById<TextView>(R.id.estate_detail_first_price)

        priceView?.text = EstateTextFormatter.orDefault(estateDetailValueObject.priceLabel)

        val metrics = topActivity?.resources?.displayMetrics ?: return

        // The left column cells are limited to half the screen width less 20dp, so they do not
        // push the right column off screen.
        val maxWidth = metrics.widthPixels / 2 - toPixels(20)

        val spec1 = priceSection?.findViewById<TextView>(R.id.estate_detail_first_1_1)
        spec1?.maxWidth = maxWidth
        val spec2 = priceSection?.findViewById<TextView>(R.id.estate_detail_first_1_2)

        val spec3 = priceSection?.findViewById<TextView>(R.id.estate_detail_first_2_1)
        spec3?.maxWidth = maxWidth
        val spec4 = priceSection?.findViewById<TextView>(R.id.estate_detail_first_2_2)

        when (EstateCategory.fromKind(estateDetailValueObject.typeCode)) {
            EstateCategory.NEW_HOUSE -> {
                val landArea = EstateTextFormatter.formatLandArea(
                    estateDetailValueObject.landAreaLabel,
                    estateDetailValueObject.landSlopeArea,
                    estateDetailValueObject.landLaneArea,
                    estateDetailValueObject.landHighVoltageWireArea
                )
                spec1?.text = HtmlCompat.fromHtml(
                    "土地面積：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" + landArea + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                val buildingArea = EstateTextFormatter.formatBuildingArea(
                    estateDetailValueObject.buildingAreaLabel,
                    estateDetailValueObject.buildingAreaRemark
                )
                spec2?.text = HtmlCompat.fromHtml(
                    "建物面積：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" + buildingArea + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec3?.text = HtmlCompat.fromHtml(
                    "間取り：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(estateDetailValueObject.roomLayoutLabel, "-") + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                val completion = EstateTextFormatter.joinPeriodsAndRemarks(
                    estateDetailValueObject.completePeriods,
                    estateDetailValueObject.completePeriodRemarks
                )
                spec4?.text = HtmlCompat.fromHtml(
                    "完成時期：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" + completion + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            }

            EstateCategory.USED_APARTMENT -> {
                spec1?.text = HtmlCompat.fromHtml(
                    "管理費：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(estateDetailValueObject.monthlyManagementCost) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec2?.text = HtmlCompat.fromHtml(
                    "修繕積立金：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(estateDetailValueObject.monthlyRepairReserve) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec3?.text = HtmlCompat.fromHtml(
                    "間取り：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        EstateTextFormatter.orDefault(estateDetailValueObject.roomLayoutLabel) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec4?.text = HtmlCompat.fromHtml(
                    "築年月：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        EstateTextFormatter.formatYearsOld(estateDetailValueObject) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            }

            EstateCategory.USED_HOUSE -> {
                val landArea = EstateTextFormatter.formatLandArea(
                    estateDetailValueObject.landAreaLabel,
                    estateDetailValueObject.landSlopeArea,
                    estateDetailValueObject.landLaneArea,
                    estateDetailValueObject.landHighVoltageWireArea
                )
                spec1?.text = HtmlCompat.fromHtml(
                    "土地面積：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" + landArea + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                val buildingArea = EstateTextFormatter.formatBuildingArea(
                    estateDetailValueObject.buildingAreaLabel,
                    estateDetailValueObject.buildingAreaRemark
                )
                spec2?.text = HtmlCompat.fromHtml(
                    "建物面積：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" + buildingArea + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec3?.text = HtmlCompat.fromHtml(
                    "間取り：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        EstateTextFormatter.orDefault(estateDetailValueObject.roomLayoutLabel) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec4?.text = HtmlCompat.fromHtml(
                    "築年月：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        EstateTextFormatter.orDefault(EstateTextFormatter.formatYearsOld(estateDetailValueObject)) +
                        "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            }

            EstateCategory.LAND -> {
                val landArea = EstateTextFormatter.formatLandArea(
                    estateDetailValueObject.landAreaLabel,
                    estateDetailValueObject.landSlopeArea,
                    estateDetailValueObject.landLaneArea,
                    estateDetailValueObject.landHighVoltageWireArea
                )
                spec1?.text = HtmlCompat.fromHtml(
                    "土地面積：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" + landArea + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec2?.text = HtmlCompat.fromHtml(
                    "接道：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\"><SMALL>" +
                        blank2Default(EstateTextFormatter.formatFacilityDetails(estateDetailValueObject)) +
                        "</SMALL></FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec3?.text = HtmlCompat.fromHtml(
                    "坪単価：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(StringUtils.formatTsuboPrice(estateDetailValueObject.tsuboUnitPriceLabel)) +
                        "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                // For land the fourth cell is plain text with no label.
                spec4?.text = blank2Default(estateDetailValueObject.constructConditionRemark)
            }

            // A rental (RentalParser's fields): area, layout, address and the access lines.
            EstateCategory.RENTAL -> {
                spec1?.text = HtmlCompat.fromHtml(
                    "専有面積：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(estateDetailValueObject.monopolyAreaLabel) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                // The room layout code is looked up in the floor-plan table; an unknown code gives
                // null and the default text.
                spec2?.text = HtmlCompat.fromHtml(
                    "間取り：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(PropertyCodes.getFloorPlanTypes()[estateDetailValueObject.detailRoomLayout]) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                spec3?.text = HtmlCompat.fromHtml(
                    "所在地：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(estateDetailValueObject.address) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
                // Access lines are joined with <BR>, so each one gets its own line in the cell.
                spec4?.text = HtmlCompat.fromHtml(
                    "交通：<FONT COLOR=\"" + mContext.getColor(R.color.black) + "\">" +
                        blank2Default(estateDetailValueObject.transportLabels.joinToString("<BR>")) + "</FONT>",
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            }

            else -> {}
        }
    }

    /**
     * Records bid, then, only on a bookmark jump, refreshes the list asynchronously and wires the
     * previous and next buttons. With fewer than two items left after filtering, the buttons stay
     * unbound and updateJumpButtonVisibility never shows the bar.
     */
    fun bindJumpButtons(bid: String, kind: String) {
        this.bid = bid

        if (!isBookmarkToDetail) {
            return
        }

        val activity = topActivity ?: return

        ListEntityMerger(activity, object : ListEntityMerger.Callback {
            override fun onSuccess(result: List<PropertyItem>) {
                estateList.clear()
                estateList.addAll(result.filter { it.rowKind != RowKind.TITLE && !it.isEnded })
                if (estateList.size <= 1) {
                    return
                }

                // Position of the current estate in the jump list
                val currentIndex = estateList.takeWhile { bid != it.bid && bid != it.originalBid }.size
                // Neighbours wrap around. With 5 items and the current one at 0, previous is 4 and
                // next is 1; at 4, previous is 3 and next is 0. A bid that matches no bid or
                // originalBid gives index 5, so previous is 4 and next is 0.
                val previousIndex = if (currentIndex <= 0) estateList.lastIndex else currentIndex - 1
                val nextIndex = if (currentIndex >= estateList.lastIndex) 0 else currentIndex + 1

                // Skip ended items and new apartments without a price, at most 200 steps
                var previousItem = estateList[previousIndex]
                // A skipped neighbour starts a backward walk that wraps from index 0 to the last
                // index. The walk takes the first open item that is not a new apartment without a
                // price. If it comes back to the start index or runs out of steps, the first
                // neighbour is kept.
                val previousKind = EstateType.fromKind(previousItem.kind)
                if (previousItem.isEnded || previousKind == EstateType.NEW_APARTMENT && !previousItem.hasPrice) {
                    var remaining = 200
                    var i = previousIndex - 1
                    while (i != previousIndex && remaining >= 0) {
                        remaining--
                        if (i < 0) {
                            i = estateList.size - 1
                        }
                        val item = estateList[i]
                        val itemKind = EstateType.fromKind(item.kind)
                        if (!item.isEnded && (itemKind != EstateType.NEW_APARTMENT || item.hasPrice)) {
                            previousItem = item
                            break
                        }
                        i--
                    }
                }
                val previous = previousItem

                val previousButton = rootView?.findViewById<View>(R.id.jump_previous) as LinearLayout
                previousButton.setOnClickListener {
                    AnalyticsLogger.sendClickLog(activity, page, "detail_jump", "previous", "0", kind)
                    openEstateDetail(previous)
                }
                val previousName = rootView?.findViewById<View>(R.id.jump_previous_name) as TextView
                val previousPrice = rootView?.findViewById<View>(R.id.jump_previous_price) as TextView
                // A blank name falls back to the building name.
                previousName.text = if (previous.name.isNullOrBlank()) previous.buildingName else previous.name
                previousPrice.text = previous.priceText

                var nextItem = estateList[nextIndex]
                val nextKind = EstateType.fromKind(nextItem.kind)
                // The same search as above, walking forward and wrapping past the last index to 0.
                if (nextItem.isEnded || nextKind == EstateType.NEW_APARTMENT && !nextItem.hasPrice) {
                    var remaining = 200
                    var i = nextIndex + 1
                    while (i != nextIndex && remaining >= 0) {
                        remaining--
                        if (i > estateList.size - 1) {
                            i = 0
                        }
                        val item = estateList[i]
                        val itemKind = EstateType.fromKind(item.kind)
                        if (!item.isEnded && (itemKind != EstateType.NEW_APARTMENT || item.hasPrice)) {
                            nextItem = item
                            break
                        }
                        i++
                    }
                }
                val next = nextItem

                val nextButton = rootView?.findViewById<View>(R.id.jump_next) as LinearLayout
                nextButton.setOnClickListener {
                    AnalyticsLogger.sendClickLog(activity, page, "detail_jump", "next", "0", kind)
                    openEstateDetail(next)
                }
                val nextName = rootView?.findViewById<View>(R.id.jump_next_name) as TextView
                val nextPrice = rootView?.findViewById<View>(R.id.jump_next_price) as TextView
                nextName.text = if (next.name.isNullOrBlank()) next.buildingName else next.name
                nextPrice.text = next.priceText
            }

            // A failed refresh leaves both buttons unbound.
            override fun onFailure() {
            }
        }, null, null).refreshList()
    }

    /**
     * estateDetail takes precedence over searchDetail. With both null no footer is built.
     * page must be non-null at this point.
     */
    fun setUpContactFooter(
        estateDetail: PropertyListing?,
        searchDetail: PropertyDetail?,
        requestEvent: (() -> Unit)?,
        telEvent: (() -> Unit)?
    ) {
        val activity = topActivity ?: return
        val footer = InquiryFooter(activity, activity)
        if (estateDetail == null) {
            if (searchDetail == null) {
                return
            }
            footer.bindDetail(searchDetail)
        } else {
            footer.bindEstate(estateDetail)
        }
        footer.setUp(rootView, this, page!!)
        // When the footer reports that the listing has ended, the bid stored by bindJumpButtons is
        // passed on and the screen goes back.
        footer.setOnEndedListener(object : InquiryFooter.OnEndedListener {
            override fun onEnded() {
                intentManager?.notifyEstateEnded(bid)
                goBack()
            }
        })
        footer.setOnInquiryListener(object : InquiryFooter.OnInquiryListener {
            override fun onRequestClick() {
                requestEvent?.invoke()
            }

            override fun onTelClick() {
                telEvent?.invoke()
            }
        })
        // A pending message is shown once on the new footer and then cleared, so a later setup
        // does not show it again.
        if (!TextUtils.isEmpty(pendingMessage)) {
            footer.showMessage(pendingMessage)
            pendingMessage = ""
        }
    }

    /**
     * Hides the section when hasIndustry is false. Otherwise each value goes through
     * blank2Default, so a missing code or text shows the default text.
     */
    fun bindIndustryInfo(estateDetailValueObject: PropertyListing) {
        if (!estateDetailValueObject.hasIndustry) {
            (rootView?.findViewById<View>(R.id.details_estate_industry) as LinearLayout).visibility = View.GONE
            return
        }
        val buyAndSell = rootView?.findViewById<View>(R.id.details_estate_industry_buyandsell_value) as TextView
        buyAndSell.text = blank2Default(
            PropertyCodes.getSaleFormats()[estateDetailValueObject.industryBuyAndSellDiv]?.toString()
        )
        val remark = rootView?.findViewById<View>(R.id.details_estate_industry_remark_value) as TextView
        remark.text = blank2Default(
            EstateTextFormatter.formatUseWays(
                estateDetailValueObject.industryUseWayDiv,
                estateDetailValueObject.industryUseWayRemark
            )
        )
        val transfer = rootView?.findViewById<View>(R.id.details_estate_industry_transfer_value) as TextView
        transfer.text = blank2Default(estateDetailValueObject.industryTransferStatus)
    }

    /**
     * def is used only when it is non-empty; null or "" leaves orDefault's own default. Either way
     * the result goes through StringUtils.toDisplayText.
     */
    protected fun blank2Default(data: String?, def: String? = null): String {
        val text = if (def != null && def.isNotEmpty()) {
            EstateTextFormatter.orDefault(data, def)
        } else {
            EstateTextFormatter.orDefault(data)
        }
        return StringUtils.toDisplayText(text)
    }

    /**
     * Works like bindIndustryInfo, for investment listings. The caution text always comes from
     * NoticeTexts.
     */
    fun bindInvestInfo(estateDetailValueObject: PropertyListing) {
        if (!estateDetailValueObject.isInvestment) {
            (rootView?.findViewById<View>(R.id.details_estate_invest) as LinearLayout).visibility = View.GONE
            return
        }
        val investBuyAndSell = rootView?.findViewById<View>(R.id.details_estate_invest_buyandsell_value) as TextView
        investBuyAndSell.text = blank2Default(
            PropertyCodes.getSaleFormats()[estateDetailValueObject.investBuyAndSellDiv] as String?
        )
        val investCondition = rootView?.findViewById<View>(R.id.details_estate_invest_condition_value) as TextView
        investCondition.text = blank2Default(
            PropertyCodes.getBorrowerTypes()[estateDetailValueObject.investConditionDiv] as String?
        )
        val investMonthly = rootView?.findViewById<View>(R.id.details_estate_invest_monthly_value) as TextView
        investMonthly.text = blank2Default(EstateTextFormatter.formatYen(estateDetailValueObject.investMonthlyIncomePrice))
        val investYield = rootView?.findViewById<View>(R.id.details_estate_invest_yield_value) as TextView
        investYield.text = blank2Default(
            EstateTextFormatter.formatRate(
                estateDetailValueObject.investYieldDiv,
                estateDetailValueObject.investYieldValue
            )
        )
        val investCaution = rootView?.findViewById<View>(R.id.estate_details_caution) as TextView
        investCaution.text = NoticeTexts.investCaution()
    }

    /**
     * Shows one message. A positive favourite count comes first; otherwise the days until
     * nextUpdate, when zero or more; otherwise the row is hidden. Example: "12" shows 12 people;
     * "0" or "abc" falls through to the days; a nextUpdate of "" gives -1 and hides the row.
     */
    fun setUpNextUpdate(nextUpdate: String, favoriteCount: String = "") {
        val nextUpdateText = rootView?.findViewById<TextView>(R.id.next_update_text)
        val remainingDays: Long = if (nextUpdate.isNotEmpty()) {
            DateUtils.daysUntil(nextUpdate)
        } else {
            -1L
        }
        // Returns before changing anything when the layout has no next-update row.
        val nextUpdateLayout = rootView?.findViewById<LinearLayout>(R.id.details_next_update) ?: return

        if (favoriteCount.isNotEmpty() && TextUtils.isDigitsOnly(favoriteCount) && favoriteCount.toInt() > 0) {
            rootView?.findViewById<ImageView>(R.id.favorite_count_image)?.visibility = View.VISIBLE
            MarginAnimator.animateMargin(nextUpdateLayout, View.VISIBLE, 300L)
            nextUpdateText?.text = HtmlCompat.fromHtml(
                "この物件を<font color=\"#FF0000\">" + favoriteCount + "人</font>がお気に入り登録しています",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        } else if (nextUpdate.isNotEmpty() && remainingDays >= 0L) {
            rootView?.findViewById<ImageView>(R.id.favorite_count_image)?.visibility = View.GONE
            MarginAnimator.animateMargin(nextUpdateLayout, View.VISIBLE, 300L)
            nextUpdateText?.text = HtmlCompat.fromHtml(
                "掲載終了予定まであと<font color=\"#FF0000\">" + remainingDays + "日</font>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        } else {
            nextUpdateLayout.visibility = View.GONE
        }
    }

    /**
     * Returns an HTML anchor to the rent or buy report page with bid as req, for the caller to
     * render as a link.
     */
    fun buildInquiryReportLink(bid: String, isRental: Boolean): String {
        val baseUrl = if (isRental) {
            ApiUrls.RENT_INQUIRY_REPORT_WEB_URL.toString()
        } else {
            ApiUrls.BUY_INQUIRY_REPORT_WEB_URL.toString()
        }
        return "<a href=\"" + baseUrl + "?req=" + bid + "\">" + "物件情報の誤り、掲載違反を発見された方はこちらからご連絡ください" + "</a>"
    }

    /**
     * With no images the section is hidden. Otherwise the pager is bound and starts at the image count
     * * 50, so with 3 images it starts at 150.
     */
    fun bindOtherInfoPager(estateDetailValueObject: PropertyListing) {
        val activity = topActivity ?: return
        val root = rootView ?: return
        val otherInfoLayout = root.findViewById<ViewGroup>(R.id.details_estate_other_info)
        val images = estateDetailValueObject.otherPhotos
        if (images.isEmpty()) {
            otherInfoLayout.visibility = View.GONE
            return
        }
        otherInfoLayout.visibility = View.VISIBLE
        val pager = root.findViewById<ViewPager>(R.id.details_estate_other_info_detail_image_view_pager)
        val adapter = ImagePagerAdapter4(
            activity,
            estateDetailValueObject,
            images,
            object : ImagePagerAdapter4.PageChangeListener {
                // The adapter's page request moves the pager; a null index is ignored.
                override fun onPageSelected(pageIndex: Int?) {
                    pager.currentItem = pageIndex ?: return
                }
            })
        pager.adapter = adapter
        // Only a fresh pager is moved, so a rebind keeps the page the user reached. Because the
        // left arrow only steps back while above 0, starting far from 0 leaves many steps back.
        if (pager.currentItem == 0) {
            pager.currentItem = images.size * 50
        }
        val resources = activity.resources
        val leftArrow =
            root.findViewById<ImageView>(R.id.details_estate_other_info_detail_image_view_pager_left_arrow)
        leftArrow.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.img_arrow_left_gray))
        leftArrow.setOnClickListener {
            if (pager.currentItem > 0) {
                pager.currentItem = pager.currentItem - 1
            }
        }
        val rightArrow =
            root.findViewById<ImageView>(R.id.details_estate_other_info_detail_image_view_pager_right_arrow)
        rightArrow.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.img_arrow_right_gray))
        rightArrow.setOnClickListener { pager.currentItem = pager.currentItem + 1 }
        // Arrow visibility depends only on the image count, so each page change applies the same
        // result again.
        val updateArrows: () -> Unit = {
            val arrowVisibility = if (images.size > 1) View.VISIBLE else View.GONE
            leftArrow.visibility = arrowVisibility
            rightArrow.visibility = arrowVisibility
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateArrows()
            }
        })
        updateArrows()
    }

    /**
     * Shows a QR code, 500 by 500 pixels, for a link that carries the deep link built from the
     * listing's appUrlId. An empty id, or any exception while encoding, hides both the image and
     * its caption.
     */
    fun bindQrCode(view: View?) {
        if (view == null) {
            return
        }

        val appUrlId = extraParams?.get("appUrlId") ?: ""
        if (appUrlId.isEmpty()) {
            view.findViewById<ImageView>(R.id.qr_image).visibility = View.GONE
            view.findViewById<TextView>(R.id.qr_text).visibility = View.GONE
            return
        }

        try {
            val url = "https://app.adjust.com/ADJUST_TRACKER_TOKEN?deep_link=" +
                StringUtils.buildDeepLink(appUrlId, EstateCategory.fromKind(kind))
            view.findViewById<ImageView>(R.id.qr_image)
                .setImageBitmap(BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, 500, 500))
        } catch (e: Exception) {
            view.findViewById<ImageView>(R.id.qr_image).visibility = View.GONE
            view.findViewById<TextView>(R.id.qr_text).visibility = View.GONE
        }
    }

    /**
     * Sets the label and icon and attaches shareClickListener. The label sits in the view with id
     * details_request_button_text inside the share button.
     */
    fun bindShareButton(view: View?) {
        if (view == null) {
            return
        }

        val shareButton = view.findViewById<View>(R.id.details_share_button) as LinearLayout
        val text = shareButton.findViewById<View>(R.id.details_request_button_text) as TextView
        val icon = shareButton.findViewById<View>(R.id.details_share_button_icon) as ImageView
        text.text = "この物件をシェアする"
        icon.visibility = View.VISIBLE
        shareButton.setOnClickListener(shareClickListener)
    }

    /**
     * Builds the share icon as glyph text, sized at 22 px per density unit with 10 per unit of
     * padding. At density 3 that is 66 px text and 30 px padding (66.5 and 30.5, truncated).
     * Placed in toolbar slot four with shareClickListener.
     */
    fun addShareMenuItem() {
        val activity = topActivity ?: return
        val menuView = IconTextView(activity)
        menuView.contentDescription =
            activity.resources.getString(R.string.content_description_estate_details_button_share)
        val resources = activity.resources
        menuView.text = StringUtils.toIconText(resources?.getString(R.string.icon_share))
        menuView.setTextColor(ContextCompat.getColor(activity, R.color.white))
        val density = menuView.resources.displayMetrics.density
        menuView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (22f * density + 0.5f).toInt().toFloat())
        val padding = (density * 10f + 0.5f).toInt()
        menuView.setPadding(padding, padding, padding, padding)
        menuView.accessibilityDelegate = AccessibilityHelper.getButtonDelegate()
        activity.setMenuItemFour(null, null, shareClickListener, menuView)
        activity.invalidateOptionsMenu()
    }

    /**
     * Builds the model-house or visit section from one inflated row, hiding the section when the
     * listing has nothing to show.
     */
    fun bindVisitInfo(estateDetailValueObject: PropertyListing) {
        val activity = topActivity ?: return
        val visitLayout = rootView?.findViewById<View>(R.id.details_estate_visit) as LinearLayout

        if (StringUtils.isSame(estateDetailValueObject.publicationType, "2")) {
            visitLayout.visibility = View.GONE
            return
        }

        // An unknown modelHouseDiv code hides the section; a known one supplies the label used in
        // the title and the status text.
        val visitType = EstateVisitType.fromCode(estateDetailValueObject.modelHouseDiv)
        if (visitType == null) {
            visitLayout.visibility = View.GONE
            return
        }

        visitLayout.visibility = View.VISIBLE

        val typeLabel = visitType.displayName
        (rootView?.findViewById<View>(R.id.details_estate_visit_title) as TextView).text = "${typeLabel}情報"

        val dataContainer: ViewGroup = rootView?.findViewById<View>(R.id.details_estate_visit_data) as LinearLayout

        val row = activity.layoutInflater.inflate(R.layout.estate_details_visit_layout, null)

        val status = row.findViewById<View>(R.id.details_estate_visit_status) as TextView
        // Open status "1" means upcoming, "2" means running, and "4" hides the whole section. Any
        // other value hides only the status label.
        when (estateDetailValueObject.modelHouseOpenStatus) {
            "1" -> {
                status.text = "オープン予定"
            }

            "2" -> {
                status.text = "${typeLabel}開催中"
            }

            "4" -> {
                visitLayout.visibility = View.GONE
                return
            }

            else -> {
                status.visibility = View.GONE
            }
        }

        val nameView = row.findViewById<View>(R.id.details_estate_visit_name) as TextView
        // Each optional line is hidden when its text is empty rather than showing a default.
        if (StringUtils.lengthOf(estateDetailValueObject.modelHouseName) > 0) {
            nameView.text = blank2Default(estateDetailValueObject.modelHouseName)
        } else {
            nameView.visibility = View.GONE
        }

        val addressView = row.findViewById<View>(R.id.details_estate_visit_address) as TextView
        if (StringUtils.lengthOf(estateDetailValueObject.modelHouseAddress) > 0) {
            addressView.text = blank2Default(estateDetailValueObject.modelHouseAddress)
        } else {
            addressView.visibility = View.GONE
        }

        val dateView = row.findViewById<View>(R.id.details_estate_visit_open_date) as TextView
        if (StringUtils.lengthOf(estateDetailValueObject.modelHouseOpenDate) > 0) {
            // A date that fails to parse hides the date line instead of failing the bind.
            try {
                dateView.text = DateUtils.formatDateYmd(estateDetailValueObject.modelHouseOpenDate) + "オープン"
            } catch (e: ParseException) {
                dateView.visibility = View.GONE
            }
        } else {
            dateView.visibility = View.GONE
        }

        val remarksView = row.findViewById<View>(R.id.details_estate_visit_remarks) as TextView
        if (StringUtils.lengthOf(estateDetailValueObject.modelHouseRemark) > 0) {
            remarksView.text = blank2Default(estateDetailValueObject.modelHouseRemark)
        } else {
            remarksView.visibility = View.GONE
        }

        if (estateDetailValueObject.modelHouseEventNames.size != 0) {
            val eventLayout: ViewGroup =
                row.findViewById<View>(R.id.details_estate_visit_event_data) as LinearLayout

            // The start date, end date and remarks lists are read at each event-name index, so
            // each one must be at least as long as modelHouseEventNames.
            val eventCount = estateDetailValueObject.modelHouseEventNames.size
            for (i in 0 until eventCount) {
                val eventItem = activity.layoutInflater.inflate(R.layout.estate_details_visit_event, null)

                (eventItem.findViewById<View>(R.id.details_estate_visit_event_name) as TextView).text =
                    estateDetailValueObject.modelHouseEventNames[i]

                val dateRange = eventItem.findViewById<View>(R.id.details_estate_visit_event_date) as TextView

                val startDate = estateDetailValueObject.modelHouseEventStartDates[i]
                val endDate = estateDetailValueObject.modelHouseEventEndDates[i]

                if (StringUtils.lengthOf(startDate) > 0) {
                    try {
                        var dateLabel = DateUtils.formatDateYmd(startDate)
                        // Examples: start only gives "start ～", equal start and end give just the
                        // start date, and different dates give "start ～ end".
                        if (StringUtils.lengthOf(endDate) == 0) {
                            dateLabel = "$dateLabel ～"
                        } else if (!StringUtils.isSame(startDate, endDate)) {
                            dateLabel = "$dateLabel ～ " + DateUtils.formatDateYmd(endDate)
                        }
                        dateRange.text = dateLabel
                    } catch (e: ParseException) {
                        dateRange.visibility = View.GONE
                    }
                } else {
                    dateRange.visibility = View.GONE
                }

                (eventItem.findViewById<View>(R.id.details_estate_visit_event_remarks) as TextView).text =
                    blank2Default(estateDetailValueObject.modelHouseEventRemarks[i])

                // Separators, a spacer, a divider image and another spacer, go only between
                // events, never before the first one.
                if (eventLayout.childCount > 0) {
                    eventLayout.addView(EstateDetailViews.createSpace(0, 10, activity))
                    eventLayout.addView(EstateDetailViews.createImageView(80, 2, activity))
                    eventLayout.addView(EstateDetailViews.createSpace(0, 10, activity))
                }
                eventLayout.addView(eventItem)
            }
        } else {
            (row.findViewById<View>(R.id.details_estate_visit_event) as LinearLayout).visibility = View.GONE
        }

        // The container is cleared before the row is added, so a rebind replaces the row instead
        // of stacking a second one.
        dataContainer.removeAllViews()
        dataContainer.addView(row)
    }

    /**
     * The Back button and a cancel both dismiss the dialog and run the pending navigation. The
     * dialog is kept in primaryDialog for onDestroyView.
     */
    fun showEndedDialog() {
        val context = this.context ?: return

        val builder = AlertDialog.Builder(context)
        builder.setMessage("この物件の掲載は終了しました。")
        builder.setPositiveButton("戻る") { dialog, _ ->
            dialog.dismiss()
            topActivity?.let { FragmentNavigator.executePending(it) }
        }
        builder.setOnCancelListener { dialog ->
            dialog.dismiss()
            topActivity?.let { FragmentNavigator.executePending(it) }
        }
        primaryDialog = builder.show()
    }

    /**
     * Writes a history record for this property and sets visitCount from the stored one.
     */
    fun saveRecentEstate(xid: String, bid: String, kind: String, name: String) {
        val activity = topActivity ?: return

        val historyDao = dataManager?.recentListingStore ?: return

        // One oldest entry is removed when the store is at or over the configured maximum, before
        // the new record is added.
        if (historyDao.count() >= AppConfig.maxHistoryCount()) {
            historyDao.deleteOldest()
        }

        val existingRecord = historyDao.findByCrossId(xid)
        // A property stored with viewTime 4 becomes 5, a count that triggers the balloon. One
        // stored without a viewTime becomes 2, and a new one starts at 1.
        val viewCount = if (existingRecord != null) {
            existingRecord.viewTime?.plus(1) ?: 2
        } else {
            1
        }
        visitCount = viewCount

        val history = ApiItem()
        history.crossId = xid
        history.estateId = bid
        history.estateKind = kind
        history.estateName = name
        history.closed = ClosingStatus.NOT_CLOSED.code
        val currentTimestamp = DateUtils.currentTimeMillisString()
        history.createDate = currentTimestamp
        history.accessDate = currentTimestamp
        history.viewTime = viewCount

        // The condition label comes from the stored history entry when opened from history, and from
        // the current search condition (as favorites store it) when opened from a list or nayose.
        // It is left unset otherwise.
        if (isFromHistory) {
            history.conditionString = existingRecord?.conditionString
            history.condition = existingRecord?.condition
        } else if (isFromList || isFromNayose) {
            history.conditionString = SearchViewHelper.buildSearchKeywordsText(activity)
            history.condition = ConditionJsonParser.buildCurrentSearchJson(activity).toString()
        }

        // Debug builds can replace the first three characters of the ids with "123"
        if (!AppConfig.isProduction() && DebugFragment.helper.isEnabled) {
            // Example: "ABCDEF" becomes "123DEF".
            history.crossId = "123" + history.crossId?.substring(3)
            history.estateId = "123" + history.estateId?.substring(3)
        }

        historyDao.add(history)
    }

    /**
     * Slides the contact bar in or out as the scroll position crosses scrollThreshold. It acts
     * only while the request header is visible, and it reports the bar's state with CONTACT_BUTTON
     * on every scroll event, changed or not.
     */
    open fun updateHeaderVisibility() {
        val scrollY = detailsScrollView?.scrollY ?: 0
        val requestHeader = rootView?.findViewById<View>(R.id.details_request_header) as? LinearLayout
        if (requestHeader != null && requestHeader.visibility == View.VISIBLE) {
            if (headerVisible) {
                // Hides at or below the threshold and shows above it. With a threshold of 600,
                // scrollY 601 slides the bar in; coming back to 600 slides it out and hides a
                // balloon that is still showing.
                if (scrollThreshold >= scrollY) {
                    EstateDetailViews.slideView(detailsButtonGroup, false)
                    if (animFooterView?.visibility == View.VISIBLE) {
                        contactAnimation?.clearAll()
                        animFooterView?.visibility = View.GONE
                    }
                    headerVisible = false
                }
            } else if (scrollThreshold < scrollY) {
                EstateDetailViews.slideView(detailsButtonGroup, true)
                headerVisible = true
                detailsButtonGroup?.visibility = View.VISIBLE
                showBalloonIfNeeded()
            }
            onViewVisibilityChanged(headerVisible, MapTapTarget.CONTACT_BUTTON)
        }
    }

    /**
     * Fades the jump bar using the same threshold rule as the contact bar. It applies only on a
     * bookmark jump with at least two candidates loaded, and only while the request header is
     * visible.
     */
    fun updateJumpButtonVisibility() {
        if (isBookmarkToDetail && estateList.size >= 2) {
            val scrollY = detailsScrollView?.scrollY ?: 0
            val requestHeader = rootView?.findViewById<View>(R.id.details_request_header) as LinearLayout
            if (requestHeader.visibility == View.VISIBLE) {
                if (jumpHeaderVisible) {
                    if (scrollThreshold >= scrollY) {
                        EstateDetailViews.fadeInOut(jumpDetailsButtonGroup, false)
                        jumpHeaderVisible = false
                    }
                } else if (scrollThreshold < scrollY) {
                    EstateDetailViews.fadeInOut(jumpDetailsButtonGroup, true)
                    jumpHeaderVisible = true
                    jumpDetailsButtonGroup?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Asks DialogUtil whether a reminder-call dialog may show. The debug force flag is checked
     * only when both dates are given. The business-hours variant is used when any of the hours or
     * the holiday is non-empty.
     */
    protected fun isMakeReminderCallDialog(
        startDate: Date?,
        endDate: Date?,
        businessHoursFrom: String? = null,
        businessHoursTo: String? = null,
        regularHoliday: String? = null
    ): Boolean {
        val activity = topActivity ?: return false
        val isForced = shouldShowCallDialog(activity, startDate != null && endDate != null)

        return if (!businessHoursFrom.isNullOrEmpty() ||
            !businessHoursTo.isNullOrEmpty() ||
            !regularHoliday.isNullOrEmpty()
        ) {
            DialogUtil.isReminderCallAvailable(
                activity,
                isForced,
                startDate,
                endDate,
                businessHoursFrom,
                businessHoursTo,
                regularHoliday
            )
        } else {
            DialogUtil.isReminderCallAvailable(activity, isForced, startDate, endDate)
        }
    }

    /** The same-building list item (EstateDetailFragment3) holds the floor and the direction code; no room list or number. */
    protected fun buildFloorText(buildingValueObject: SearchResultItem): String {
        // Example: floor "3" gives "3階", then an ideographic space, then the direction text. The
        // direction code must map to text, otherwise the !! throws.
        val floor = buildingValueObject.floor + "階"
        val direction = StringUtils.codeToText(buildingValueObject.direction)!!
        return floor + "　" + direction
    }

    protected fun createAgentDialog(
        fragmentType: PageScreen,
        estateKind: EstateType,
        agentName: String?,
        telNum: String?,
        orgTelNum: String?,
        isShowRemark: Boolean
    ): AlertDialog? {
        // Returns null, and so no dialog, while no activity is attached.
        val activity = topActivity ?: return null

        return DialogUtil.createTelDialog(
            activity,
            fragmentType,
            estateKind.code,
            agentName,
            telNum,
            orgTelNum,
            isShowRemark
        )
    }

    /**
     * Sets the "n/total" label and the arrows for the company pager. With 3 companies, item 0
     * shows 1/3, item 4 shows 5 % 3 = 2 as 2/3, and item 5 gives 6 % 3 = 0, shown as 3/3. The left
     * arrow shows only with more than one company and away from 0. A single company also hides the
     * right arrow. companies must not be empty, because its size is the divisor.
     */
    fun updateCompanyPager(
        companyLayout: LinearLayout,
        pager: ViewPager,
        companies: List<ApplicationForm>
    ) {
        val currentItem = pager.currentItem
        var pageNumber = (currentItem + 1) % companies.size
        if (currentItem == 0) {
            pageNumber = 1
        } else if (pageNumber == 0) {
            pageNumber = companies.size
        }
        val countView = companyLayout.findViewById<View>(R.id.details_estate_company_count) as TextView
        countView.text = StringUtils.numberToString(pageNumber) + "/" + StringUtils.numberToString(companies.size)
        if (companies.size > 1 && currentItem != 0) {
            val leftArrow = companyLayout.findViewById<View>(R.id.details_estate_company_left_arrow) as ImageView
            leftArrow.visibility = View.VISIBLE
        } else if (!companies.isEmpty()) {
            val leftArrow = companyLayout.findViewById<View>(R.id.details_estate_company_left_arrow) as ImageView
            leftArrow.visibility = View.GONE
            val rightArrow = companyLayout.findViewById<View>(R.id.details_estate_company_right_arrow) as ImageView
            if (companies.size == 1) rightArrow.visibility = View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Layout work waits until a view exists.
        if (rootView != null) {
            onLayoutChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = topActivity ?: return null
        mContext = activity
        // Inflates and hides the bars only once. Later calls reuse the kept tree, so the bar state
        // and flags from before carry over.
        if (rootView == null) {
            rootView = inflater.inflate(layoutResId, container, false)
            initButtonGroups(rootView)
            if (DeviceEnvironment.isTablet()) {
                rootView?.findViewById<View>(R.id.details_tel_footer)?.visibility = View.GONE
            }
        }
        // Runs on every call, pairing with the listener removal in onDestroyView.
        initScrollView(rootView)
        topActivity?.updateTitle(page, pageId)
        return rootView
    }

    /**
     * Each child row holds up to two items, and each item's icon is tagged with its cross id. An
     * item found in the history store gets the read background and the icon; any other gets the
     * normal background and no icon.
     */
    protected fun updateReadMarks(argMatchView: LinearLayout) {
        val activity = topActivity ?: return
        val childCount = argMatchView.childCount
        for (i in 0 until childCount) {
            val child = argMatchView.getChildAt(i)

            val leftIcon = child.findViewById<ImageView>(R.id.new_read_icon1)
            if (leftIcon != null) {
                val xid = leftIcon.tag.toString()
                val leftItem = child.findViewById<View>(R.id.details_estate_recent_left) as LinearLayout
                val record = dataManager?.recentListingStore?.findByCrossId(xid)
                if (record != null) {
                    leftItem.setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.details_recent_bg_color_read)
                    )
                    leftIcon.visibility = View.VISIBLE
                } else {
                    leftItem.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_recent_bg_color))
                    leftIcon.visibility = View.GONE
                }
            }

            val rightIcon = child.findViewById<ImageView>(R.id.new_read_icon2)
            if (rightIcon != null) {
                val xid = rightIcon.tag.toString()
                val rightItem = child.findViewById<View>(R.id.details_estate_recent_right) as LinearLayout
                val record = dataManager?.recentListingStore?.findByCrossId(xid)
                if (record != null) {
                    rightItem.setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.details_recent_bg_color_read)
                    )
                    rightIcon.visibility = View.VISIBLE
                } else {
                    rightItem.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_recent_bg_color))
                    rightIcon.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroyView() {
        // Dialogs are dismissed before the view goes, so none outlives it.
        primaryDialog?.takeIf { it.isShowing }?.dismiss()
        primaryDialog = null
        secondaryDialog?.takeIf { it.isShowing }?.dismiss()
        secondaryDialog = null
        super.onDestroyView()
        // Read after super; the scroll view is kept with rootView, so it still holds its position
        // here.
        savedScrollY = detailsScrollView?.scrollY ?: 0
        scrollListener?.let { listener ->
            detailsScrollView?.viewTreeObserver?.removeOnScrollChangedListener(listener)
            scrollListener = null
        }
        restored = false
    }

    /**
     * Binds up to four image pagers. An empty or null photo list hides its section.
     */
    fun bindImagePagers(estateDetailValueObject: PropertyListing) {
        val root = rootView ?: return
        val activity = topActivity ?: return
        val imageLists = listOf(
            estateDetailValueObject.appearancePhotos,
            estateDetailValueObject.interiorPhotos,
            estateDetailValueObject.equipmentPhotos,
            estateDetailValueObject.environmentPhotos
        )
        var index = 0
        for (images in imageLists) {
            if (!images.isNullOrEmpty()) {
                val pager = root.findViewById<View>(IMAGE_VIEW_IDS[index]) as ViewPager
                pager.adapter = EnvironmentImagePagerAdapter(activity, images, estateDetailValueObject)
                var pageCount = images.size
                if (pager.currentItem == 0) {
                    if (pageCount % 2 != 0) {
                        pageCount++
                    }
                    // 5 images round up to 6 and give 3 pages, so the pager starts at 150. Since
                    // 150 % 3 = 0, the indicator reads 1/3.
                    pager.currentItem = pageCount / 2 * 50
                    // The appearance pager opens on the page holding the image the list row showed.
                    val initialIndex = if (index == 0) images.indexOfFirst { it.thirdValue == initialImageUrl } else -1
                    // The first appearance image matching initialImageUrl moves the start by its
                    // pair: index 4 gives 150 + 2 = 152. Index 0 or no match keeps the first page.
                    if (initialIndex > 0 && pageCount / 2 > 1) pager.currentItem += initialIndex / 2
                }
                val countViewId = COUNT_IDS[index]
                // This second rounding matters only when the pager already had a position and the
                // first rounding was skipped.
                if (pageCount % 2 != 0) {
                    pageCount++
                }
                if (pageCount / 2 > 1) {
                    val leftArrow = root.findViewById<ImageView>(LEFT_ARROW_IDS[index])
                    leftArrow.setImageBitmap(
                        BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left_gray)
                    )
                    // After the first bind the pager is away from 0, so the left arrow shows.
                    if (pager.currentItem != 0) {
                        leftArrow.visibility = View.VISIBLE
                    }
                    leftArrow.setOnClickListener {
                        if (pager.currentItem > 0) {
                            pager.currentItem = pager.currentItem - 1
                        }
                    }
                    val rightArrow = root.findViewById<ImageView>(RIGHT_ARROW_IDS[index])
                    rightArrow.setImageBitmap(
                        BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_right_gray)
                    )
                    rightArrow.visibility = View.VISIBLE
                    rightArrow.setOnClickListener { pager.currentItem = pager.currentItem + 1 }
                }
                updatePageIndicator(root, pager, images, countViewId)
                pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    override fun onPageScrollStateChanged(state: Int) {
                        // State 2 is ViewPager.SCROLL_STATE_SETTLING, so the indicator updates
                        // once per page change as the pager settles, not on every scroll frame.
                        if (state == 2) {
                            updatePageIndicator(root, pager, images, countViewId)
                        }
                    }

                    override fun onPageSelected(position: Int) {}
                })
            } else {
                root.findViewById<LinearLayout>(IMAGE_LAYOUT_IDS[index]).visibility = View.GONE
            }
            index++
        }
    }

    @SuppressLint("Range")
    private fun onLayoutChanged() {}

    /**
     * Each subclass stores the four values into estateXid, estateBid, the kind and estateName.
     */
    abstract fun setEstateIds(xid: String, bid: String, kind: String, name: String)

    /**
     * The ids the screen was opened with. estateBid is the one the detail is requested by.
     */
    var estateXid = ""
    var estateBid = ""
    /**
     * May be empty. The rental share map falls back to the building name, but saveRecentEstate
     * stores it as it is.
     */
    var estateName = ""
    /**
     * Set only by showEstate and kept across view recreation, so loadEstate can bind again without
     * a new request.
     */
    var loadedEstate: PropertyListing? = null
        private set

    /**
     * Called by the per-kind screens once their view exists. The detail is requested once per
     * fragment instance; a view created again binds the kept one.
     */
    protected fun loadEstate() {
        val loaded = loadedEstate
        if (loaded != null) {
            bindEstate(loaded)
            return
        }
        val activity = topActivity ?: return
        EstateDetailsApiService(activity, this, kind).loadDetail(estateBid)
    }

    override fun onEstateLoaded(handle: EstateDetailsApiService, listing: PropertyListing?) {
        // A reply that arrives after the fragment is detached, or that has no listing, is dropped.
        if (!isAdded || listing == null) {
            return
        }
        showEstate(listing)
    }

    /** Keeps and shows a loaded listing (also the new-apartment screen's, which loads from its own API). */
    protected fun showEstate(listing: PropertyListing) {
        // The rent and new-apartment answers carry no bid; the inquiry form is built from it (InquiryUrlBuilder).
        listing.bid = listing.bid.ifEmpty { estateBid }
        loadedEstate = listing
        // The share text and the QR code read the same per-kind map.
        extraParams = when (EstateType.fromKind(kind)) {
            EstateType.RENTAL -> EstateShare.buildRentalInfoMap(mContext, estateBid, listing, estateName.ifEmpty { listing.buildingName })
            EstateType.USED_APARTMENT -> EstateShare.buildUsedApartmentInfoMap(estateBid, listing)
            EstateType.NEW_HOUSE -> EstateShare.buildNewHouseInfoMap(estateBid, listing)
            EstateType.USED_HOUSE -> EstateShare.buildUsedHouseInfoMap(estateBid, listing)
            EstateType.LAND, EstateType.LAND_SELL -> EstateShare.buildLandInfoMap(estateBid, estateXid, listing)
            else -> null
        }
        // The order matters: the listing is bound first, then saveRecentEstate sets the visitCount
        // that the balloon reads on a later scroll, and last the count request fills the
        // next-update row.
        bindEstate(listing)
        saveRecentEstate(estateXid, estateBid, kind, estateName)
        loadFavoriteCount(kind, listing)
    }

    /**
     * Any load error is treated as an ended listing.
     */
    override fun onError(handle: EstateDetailsApiService, result: OkHttpCommonManager.Result) {
        if (isAdded) {
            showEndedDialog()
        }
    }

    /**
     * Fills every section of the shared layout from listing; each binder hides what the listing
     * does not have.
     */
    open fun bindEstate(listing: PropertyListing) {
        // Does nothing without a view; loadEstate binds the kept listing once one exists.
        val root = rootView ?: return
        // A rental's name is its building's (RentalParser fills buildingName only).
        val name = listing.name.ifEmpty { listing.buildingName }
        root.findViewById<TextView>(R.id.details_estate_name)?.text = name
        topActivity?.setTitle(name)
        bindPriceAndArea(listing)
        // The request header opens the inquiry form of this property, as the used-flat screen's does.
        root.findViewById<View>(R.id.details_request_header)?.setOnClickListener {
            AnalyticsLogger.logClick(topActivity, page, "brochure", "top", "0", listing.itemId)
            val ids = HashMap<String, Set<String>>()
            val url = InquiryUrlBuilder.buildDetailUrl(listing, ids, mContext)
            topActivity?.let { FragmentNavigator.replaceFragment(it, DataRequestFragment.create(ids, url), null, true) }
        }
        bindImagePagers(listing)
        bindVisitInfo(listing)
        bindIndustryInfo(listing)
        bindInvestInfo(listing)
        bindOtherInfoPager(listing)
        bindContractCampaign(listing, EstateType.fromKind(kind))
        bindJumpButtons(estateBid, kind)
        bindQrCode(root)
        bindShareButton(root)
        // The toolbar items are added again on every bind, as onResume also does, since the
        // toolbar can be reset in between.
        addShareMenuItem()
        updateFavoriteIcon()
    }

    /**
     * The toolbar favourite item shows whether the property is stored as a favourite, and its
     * click adds or removes it.
     */
    fun updateFavoriteIcon() {
        val activity = topActivity ?: return
        val listing = loadedEstate ?: return
        // A rental is kept under its property id (ContentType.PROPERTY) with its building's name, the fields RentalParser fills.
        val isRental = EstateType.fromKind(kind) == EstateType.RENTAL
        // A rental is checked and removed by its property id, any other kind by its cross id.
        val id = if (isRental) listing.propertyId else listing.crossId
        setUpFavoriteIcon(
            FavoriteHelper.isFavorite(activity, id),
            {
                FavoriteHelper.removeByCrossId(activity, id, listing.bid, kind)
                // Each change calls this method again, which redraws the heart and swaps the
                // listener for the new state.
                updateFavoriteIcon()
            },
            {
                FavoriteHelper.addFromProperty(activity, listing.typeCode, listing.propertyId, listing.crossId, listing.bid,
                    listing.name.ifEmpty { listing.buildingName }, listing.structureId, if (isRental) ContentType.PROPERTY else null, isRental, false)
                updateFavoriteIcon()
            }
        )
    }

    /**
     * This class reports the balloon and the contact bar here. Subclasses may override it; the
     * default does nothing.
     */
    open fun onViewVisibilityChanged(isVisible: Boolean, viewType: MapTapTarget) {}

    /**
     * A single callback that takes the new visibility.
     */
    interface OnVisibilityChangeListener {
        fun onVisibilityChanged(isVisible: Boolean)
    }

    companion object {
        private val TAG = EstateDetailFragment4::class.java.simpleName
        /**
         * Preference key that shouldShowCallDialog reads in non-production builds.
         */
        val FORCE_REMINDER_CALL_KEY = "debug_key_estate_detail_force_make_reminder_call"

        /**
         * These flags are static and shared by every instance. newInstance overwrites them, so
         * they describe whichever detail screen was created last.
         */
        var isBookmarkEnabled = false
        var isBookmarkToDetail = false
        var isFromHistory = false
        var isFromList = false
        var isPR = false
        var isFromNayose = false
        var backLogType: AnalyticsLogger.DisplayMode = AnalyticsLogger.DisplayMode.NONE

        /**
         * Forces the call dialog only in non-production builds, after a return from the contact
         * web view, when the preference holds 1. A failure to read the preference, such as a value
         * stored with another type, is logged and the result stays false.
         */
        fun shouldShowCallDialog(context: Context?, isReturnFromContactWebView: Boolean): Boolean {
            var isForced = false
            if (!AppConfig.isProduction() && isReturnFromContactWebView && context != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                var value = 0L
                try {
                    value = preferences.getLong(FORCE_REMINDER_CALL_KEY, 0L)
                } catch (e: Exception) {
                    AnalyticsLogger.error(TAG, "throw exception:" + e.message, e)
                }
                if (value == 1L) {
                    isForced = true
                }
            }
            return isForced
        }

        fun newInstance(
            xid: String,
            bid: String,
            kind: String,
            name: String,
            isBookmarkToDetail: Boolean = false,
            isFromHistory: Boolean = false,
            isFromList: Boolean = false,
            backLogType: AnalyticsLogger.DisplayMode = AnalyticsLogger.DisplayMode.NONE,
            isFromNayose: Boolean = false,
            isPR: Boolean = false,
            campaignType: PayPayPlan = PayPayPlan.NONE,
            needOpenKuchiKomiModal: Boolean = false
        ): EstateDetailFragment4 {
            // Picks the subclass by kind; an unknown kind gets the land screen. campaignType
            // reaches only the new-apartment screen, and needOpenKuchiKomiModal only the
            // used-apartment one.
            val fragment: EstateDetailFragment4 = when (EstateType.fromKind(kind)) {
                EstateType.NEW_APARTMENT -> {
                    val newApartmentFragment = NewApartmentDetailFragment.newInstance()
                    newApartmentFragment.campaignType = campaignType
                    newApartmentFragment
                }

                EstateType.RENTAL -> RentalDetailFragment.newInstance()
                EstateType.USED_APARTMENT -> EstateDetailFragment3.create(needOpenKuchiKomiModal)
                EstateType.NEW_HOUSE -> NewHouseDetailFragment.newInstance()
                EstateType.LAND -> LandDetailFragment.newInstance()
                EstateType.LAND_SELL -> LandDetailFragment.newInstance()
                EstateType.USED_HOUSE -> UsedHouseDetailFragment.newInstance()
                else -> LandDetailFragment.newInstance()
            }
            // The ids go onto the new instance, while the flags go onto the shared companion;
            // isBookmarkEnabled simply mirrors isBookmarkToDetail.
            fragment.setEstateIds(xid, bid, kind, name)
            this.isPR = isPR
            this.isBookmarkToDetail = isBookmarkToDetail
            this.isBookmarkEnabled = isBookmarkToDetail
            this.isFromHistory = isFromHistory
            this.isFromList = isFromList
            this.backLogType = backLogType
            this.isFromNayose = isFromNayose
            return fragment
        }
    }
}
