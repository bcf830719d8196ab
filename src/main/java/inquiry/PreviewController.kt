/*
 * Shows a property's photos in a full-screen overlay: a main swipeable pager, a strip of
 * thumbnails, a page counter, arrow buttons, a zoom control and an optional pop-up for one extra
 * image. A constructor stores the photos, the start index and the activity through initImages. The
 * listing constructor also picks the extra image URI. show() then inflates the overlay and builds
 * the views from that stored state; it must run after construction, because it dereferences
 * context, activity and images with !!. Selecting a page in the main pager drives the thumbnail
 * pager, the counter, analytics, spoken announcements and the zoom level. When the overlay
 * detaches, the last page index is reported to pageSelectedListener.
 */
package inquiry

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Display
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import app.endpoints.EstateCategory
import app.endpoints.ImageCategory
import app.endpoints.SwipeDirection
import app.estate.ui.ImagePagerAdapter
import ui.PhotoPagerAdapter
import app.listing2.ProfileDetails
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.EstateMapper
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ProgressBarDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.logic.PhotoZoomControl
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager

class PreviewController {

    /**
     * Hooks for the overlay's owner: onClose fires from the adapter's request action just before
     * the overlay is dismissed, and onReset fires from its favorite action.
     */
    interface PreviewCallback {
        fun onClose()
        fun onReset()
    }

    /**
     * Stays null unless setPreviewCallback is called, in which case both adapter actions skip the
     * owner notification through the safe call.
     */
    private var previewCallback: PreviewCallback? = null
    /**
     * Receives the main pager's current item once, when the preview root view is detached from the
     * window.
     */
    fun interface PageSelectedListener {
        fun onPageSelected(position: Int)
    }

    /**
     * Attached to the thumbnail pager in show() only when there is more than one image; it ignores
     * every event.
     */
    class NoOpPageListener : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // no-op for preview pager events
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // no-op for preview pager events
        }

        override fun onPageScrollStateChanged(state: Int) {
            // no-op for preview pager events
        }
    }

    private var pageSelectedListener: PageSelectedListener? = null
    /**
     * Holds the activity's application context, set in initImages, not the activity itself.
     */
    private var context: Context? = null
    private var activity: TopActivity? = null
    /**
     * The photo list shared by every index calculation below; each index lookup assumes it is
     * non-null and non-empty.
     */
    private var images: List<ProfileDetails>? = null
    private var position: Int = 0
    /**
     * Computed once in initImages; it changes the arrow margins and is passed to
     * PhotoPagerAdapter.
     */
    private var hasContact = false
    /**
     * Holds the title for new apartments or the typeCode for listings; it is compared against
     * EstateCategory types and sent with analytics.
     */
    private var kind: String? = null
    private var newApartment = false
    /**
     * Extra image for the pop-up dialog; null hides its header button. Only the listing
     * constructor can set it.
     */
    private var imageUri: Uri? = null
    private var fragment: TopChildFragment? = null

    /**
     * New-apartment entry point: imageUri is never assigned here, so the pop-up button stays
     * hidden for this path.
     */
    constructor(urls: List<ProfileDetails>, num: Int, valueNewApartObject: PropertyDetail?, topActivity: TopActivity, fragment: TopChildFragment?) {
        this.kind = valueNewApartObject?.title
        this.newApartment = true
        this.fragment = fragment
        initImages(urls, num, topActivity)
    }

    /**
     * Listing entry point: after storing the photos, it chooses the pop-up image from the listing
     * kind.
     */
    constructor(urls: List<ProfileDetails>, num: Int, valueObject: PropertyListing?, topActivity: TopActivity, fragment: TopChildFragment?) {
        this.kind = valueObject?.typeCode
        this.newApartment = false
        this.fragment = fragment
        initImages(urls, num, topActivity)
        val uri: Uri? = when {
            // Used apartments, used houses and new houses use the first photo whose firstValue
            // equals the ROOMLAYOUT code, but only when there are more than two photos. With
            // exactly two photos the result is null, even if one of them is a room layout.
            StringUtils.Formatter.isEqual(EstateCategory.USED_APARTMENT.type, kind)
                || StringUtils.Formatter.isEqual(EstateCategory.USED_HOUSE.type, kind)
                || StringUtils.Formatter.isEqual(EstateCategory.NEW_HOUSE.type, kind) -> {
                if (!ConditionJsonParser.isNullOrEmptyList(images)) {
                    if ((images?.size ?: 0) > 2) {
                        val item = images?.firstOrNull { StringUtils.Formatter.isEqual(it.firstValue, ImageCategory.ROOMLAYOUT.code) }
                        if (item != null) Uri.parse(item.thirdValue) else null
                    } else null
                } else null
            }
            // Rentals use imageUrl unless the list holds exactly one photo whose thirdValue equals
            // that URL. For example, a single matching photo gives null, while zero photos or two
            // or more give Uri.parse(imageUrl).
            StringUtils.Formatter.isEqual(EstateCategory.RENTAL.type, kind) -> {
                if (!TextUtils.isEmpty(valueObject?.imageUrl)) {
                    if (!ConditionJsonParser.isNullOrEmptyList(images)) {
                        if ((images?.size ?: 0) == 1) {
                            if (!StringUtils.Formatter.isEqual(valueObject?.imageUrl, images?.get(0)?.thirdValue)) Uri.parse(valueObject?.imageUrl) else null
                        } else {
                            Uri.parse(valueObject?.imageUrl)
                        }
                    } else {
                        Uri.parse(valueObject?.imageUrl)
                    }
                } else {
                    null
                }
            }
            else -> null
        }
        // Any other kind leaves imageUri null.
        this.imageUri = uri
    }

    private fun initImages(images: List<ProfileDetails>, position: Int, activity: TopActivity) {
        this.images = images
        this.position = position
        this.activity = activity
        this.context = activity.applicationContext

        // hasContact is true when at least one photo has parseIntOrZero of fifthValue or
        // sixthValue above zero and its thirdValue is not "contact". An empty list gives false.
        val hasContact = images.any {
            (StringUtils.Formatter.parseIntOrZero(it.fifthValue) > 0 || StringUtils.Formatter.parseIntOrZero(it.sixthValue) > 0) &&
                !StringUtils.Formatter.isEqual(it.thirdValue, "contact")
        }
        this.hasContact = hasContact
    }

    /**
     * Requests progressive rendering, so the listener resizes the view for intermediate frames as
     * well as the final one, and the view's size follows each decoded image.
     */
    private fun buildController(uri: Uri, image: SimpleDraweeView): DraweeController {
        val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).build()
        val listener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String, result: ImageInfo?, animatable: Animatable?) {
                resizeImage(result, image)
            }

            override fun onIntermediateImageSet(id: String, result: ImageInfo?) {
                resizeImage(result, image)
            }
        }
        return Fresco.newDraweeControllerBuilder()
            .setControllerListener(listener)
            .setImageRequest(request)
            .build()
    }

    /**
     * Fits the image to the display width and keeps its aspect ratio, capping its height at 66% of
     * the display. For example, a 1000x2000 image on a 1080x1920 display gives realHeight
     * 2000*1080/1000 = 2160. The cap is (1920*0.66).toInt() = 1267, so height becomes 1267 and
     * width becomes 1080*1267/2160 = 633 with integer division. A null info changes nothing.
     */
    private fun resizeImage(imageInfo: ImageInfo?, image: SimpleDraweeView) {
        if (imageInfo != null) {
            val imageHeight = imageInfo.height
            val imageWidth = imageInfo.width
            val displayHeight = activity!!.resources.displayMetrics.heightPixels
            val displayWidth = activity!!.resources.displayMetrics.widthPixels

            val realHeight = imageHeight * displayWidth / imageWidth
            var realWidth = displayWidth

            var height = realHeight
            if (displayHeight > 0) {
                val screenMaxHeightLimit = (displayHeight * 0.66).toInt()
                if (height > screenMaxHeightLimit) {
                    height = screenMaxHeightLimit
                    realWidth = displayWidth * screenMaxHeightLimit / realHeight
                }
            }
            image.layoutParams.width = realWidth
            image.layoutParams.height = height
            image.setScaleType(ImageView.ScaleType.FIT_CENTER)
            // The aspect ratio is the image's own width over its height, independent of the capped
            // layout size computed above.
            image.setAspectRatio(imageInfo.width.toFloat() / imageInfo.height)
        }
    }

    fun setPageSelectedListener(callback: PageSelectedListener) {
        pageSelectedListener = callback
    }

    fun setPreviewCallback(callback: PreviewCallback) {
        previewCallback = callback
    }

    /**
     * The API 30 target matches the getCurrentWindowMetrics branch used to measure screen width
     * below.
     */
    @TargetApi(30)
    fun show() {
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mainView = layoutInflater.inflate(R.layout.estate_details_imageview_main, null)
        mainView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.image_viewer_background_color))
        val previewView = mainView.findViewById<View>(R.id.preview_root_view)
        previewView.setOnClickListener {
            // consumes clicks so they don't reach the views below
        }

        val headerBackgroundColor = ContextCompat.getColor(context!!, R.color.alpha_0)
        val headerRoot = previewView.findViewById<RelativeLayout>(R.id.preview_header)
        headerRoot.visibility = View.VISIBLE
        headerRoot.setBackgroundColor(headerBackgroundColor)

        val closeButton = previewView.findViewById<TextView>(R.id.preview_header_close)
        // Closing from the header dismisses the overlay directly and does not call
        // previewCallback.
        closeButton.setOnClickListener {
            activity!!.dismissOverlay()
        }
        // Fixed content description for screen readers.
        closeButton.setContentDescription("画像画面を閉じる")

        val rlIcon = previewView.findViewById<TextView>(R.id.preview_header_rl_button)
        // Copied into a local so the mutable field can be smart-cast to non-null inside this
        // branch.
        val imageUri = imageUri
        if (imageUri != null) {
            rlIcon.visibility = View.VISIBLE
            val image = previewView.findViewById<SimpleDraweeView>(R.id.details_estate_imageview_dialog_image)
            image?.hierarchy = GenericDraweeHierarchyBuilder(activity!!.resources)
                .setProgressBarImage(ProgressBarDrawable())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build()
            image?.controller = buildController(imageUri, image)
            // Opens the pop-up dialog. Its own close button only hides the dialog and leaves the
            // overlay in place.
            rlIcon.setOnClickListener {
                val dialog = previewView.findViewById<View>(R.id.details_estate_imageview_dialog)
                dialog.visibility = View.VISIBLE
                dialog.setOnClickListener(null)
                val closeButton = previewView.findViewById<View>(R.id.details_estate_imageview_dialog_close)
                closeButton.setOnClickListener { dialog.visibility = View.GONE }
            }
        } else {
            rlIcon.visibility = View.GONE
        }

        val viewPager = previewView.findViewById<ControlViewPager>(R.id.details_slide_image_view)
        val previewPager = previewView.findViewById<PreviewViewPager>(R.id.details_slide_image_preview)

        // One bitmap map is handed to both adapters, so the thumbnail strip and the main pager
        // share preloaded images.
        val preLoadImages = HashMap<String, Bitmap>()
        val previewAdapter = ImagePagerAdapter(context!!, images!!, null, preLoadImages)
        previewAdapter.selectedUrl = kind
        val adapter = PhotoPagerAdapter(activity!!, images!!, fragment, preLoadImages, newApartment, hasContact)
        adapter.setBackgroundColor(headerBackgroundColor)
        adapter.setTextBackgroundColor(ContextCompat.getColor(context!!, R.color.alpha_40))

        val photoZoomControl = mainView.findViewById<PhotoZoomControl>(R.id.details_estate_zoom)
        // Registers the zoom control with the start index and photo count. The lambda returns the
        // adapter's current photo view each time it is called, not the view that exists at this
        // moment.
        PhotoZoomManager.getInstance().attachControl(
            photoZoomControl,
            position,
            images?.size ?: 0
        ) { adapter.getPhotoView() }

        val size = images!!.size
        // Arrows are configured only when there is more than one photo. Otherwise they are left
        // untouched.
        if (size > 1) {
            val leftArrow = previewView.findViewById<android.widget.ImageView>(R.id.list_image_left_arrow)
            leftArrow.contentDescription = activity!!.resources.getString(R.string.accessibility_list_image_left_arrow)
            val rightArrow = previewView.findViewById<android.widget.ImageView>(R.id.list_image_right_arrow)
            rightArrow.contentDescription = activity!!.resources.getString(R.string.accessibility_list_image_right_arrow)
            val bmpLeftArrow = BitmapFactory.decodeResource(activity!!.resources, R.drawable.img_arrow_left)
            leftArrow.setImageBitmap(bmpLeftArrow)
            // The left arrow is made visible here only when the start index is not 0.
            if (position != 0) {
                leftArrow.visibility = View.VISIBLE
            }
            val matrix = Matrix()
            // Mirrors the left-arrow bitmap horizontally, so one drawable serves both arrows.
            matrix.preScale(-1f, 1f)
            val bitmap = Bitmap.createBitmap(bmpLeftArrow, 0, 0, bmpLeftArrow.width, bmpLeftArrow.height, matrix, false)
            rightArrow.setImageBitmap(bitmap)
            rightArrow.visibility = View.VISIBLE
            leftArrow.setOnClickListener {
                val currentItem = viewPager.getCurrentItem()
                // The left arrow never requests an index below 0. The right arrow applies no upper
                // bound here.
                if (currentItem > 0) {
                    viewPager.setCurrentItem(currentItem - 1)
                }
            }
            rightArrow.setOnClickListener {
                val currentItem = viewPager.getCurrentItem()
                viewPager.setCurrentItem(currentItem + 1)
            }
            // Without contact photos, both arrows lose their top margin while their other margins
            // are kept.
            if (!hasContact) {
                val leftParams = leftArrow.layoutParams as ViewGroup.MarginLayoutParams
                leftParams.setMargins(leftParams.leftMargin, 0, leftParams.rightMargin, leftParams.bottomMargin)
                leftArrow.layoutParams = leftParams
                val rightParams = rightArrow.layoutParams as ViewGroup.MarginLayoutParams
                rightParams.setMargins(rightParams.leftMargin, 0, rightParams.rightMargin, rightParams.bottomMargin)
                rightArrow.layoutParams = rightParams
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // This EstateMapper index is used for the thumbnail selection, the thumbnail pager
                // position and the zoom level.
                val blogPosition = EstateMapper.nextPageIndex(position, images?.size ?: 0)

                previewAdapter.selectedPosition = blogPosition
                previewPager.setCurrentItem(blogPosition)

                // Calling notifyDataSetChanged after updating selectedPosition makes the
                // thumbnails redraw with the new selection.
                previewAdapter.notifyDataSetChanged()
                // Passing SETTLING forces computeViewIndex to return the 1-based page number
                // instead of 0.
                val index = computeViewIndex(ViewPager.SCROLL_STATE_SETTLING, viewPager)
                AnalyticsLogger.sendScreenLog(
                    activity,
                    fragment?.page,
                    "img",
                    "_",
                    index.toString(),
                    kind
                )
                val pagingText = buildPagingText(context, viewPager)
                // The page number is 1-based, so it is reduced by one to index images for the
                // description and the category.
                val text = getDescription(index - 1)
                AccessibilityHelper.announceForAccessibility(context, "$pagingText、 $text")
                val imageCategory = images?.get(index - 1)?.thirdValue
                // The zoom control's visibility depends on whether the current page's thirdValue
                // is something other than "contact".
                photoZoomControl.setVisibility(SearchViewHelper.visibilityFor(imageCategory != "contact"))
                (viewPager.getAdapter() as? PhotoPagerAdapter)?.getPhotoView()?.let { photoView ->
                    PhotoZoomManager.getInstance().applyZoom(
                        photoView.scale,
                        photoView.minimumScale,
                        photoView.maximumScale,
                        blogPosition
                    )
                }
            }

            // Only the SETTLING state resets the pager's translation and refreshes the counter and
            // left arrow; idle and dragging states do nothing.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    // update text when swiped
                    viewPager.resetTranslation()
                    updatePageIndicator(viewPager, previewView, state)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })

        // The adapter's request action notifies the owner and then closes the overlay. Its
        // favorite action only notifies the owner.
        adapter.setCallback(object : PhotoPagerAdapter.PageActionListener {
            override fun onRequestClick() {
                previewCallback?.onClose()
                activity!!.dismissOverlay()
            }

            override fun onFavoriteClick() {
                previewCallback?.onReset()
            }
        })
        // The adapter must be set before setCurrentItem, or the start index would have no pages to
        // select.
        viewPager.setAdapter(adapter)
        viewPager.setCurrentItem(position)
        val countIcon = previewView.findViewById<TextView>(R.id.preview_header_count)
        val fmt = StringUtils.Formatter
        // Initial counter text, written as current index modulo count plus one. For example, 5
        // photos starting at index 7 give 7 % 5 + 1 = 3, shown as "3 / 5" after formatNumber.
        var charSequence = fmt.formatNumber(viewPager.getCurrentItem() % images!!.size + 1)
        charSequence = (charSequence + " / " + fmt.formatNumber(images!!.size))
        countIcon.setText(charSequence)

        // The thumbnail strip is built only for multiple photos. With a single photo it is hidden
        // and the zoom control is moved to the bottom end.
        if (size > 1) {
            previewAdapter.setPreviewBackground(headerBackgroundColor)
            previewPager.addOnPageChangeListener(NoOpPageListener())
            previewAdapter.viewPager = viewPager

            val selectedPosition = EstateMapper.nextPageIndex(position, images?.size ?: 0)
            previewAdapter.selectedPosition = selectedPosition
            previewPager.setAdapter(previewAdapter)
            // Gives the thumbnail pager a reference to this controller.
            previewPager.parentViewLogic = this
            previewPager.setCurrentItem(selectedPosition)
            previewPager.setClipToPadding(false)

            // 画面幅を取得
            var screenWidth = 0
            // Below API 30 the width comes from the default display's size; from API 30 it comes
            // from the current window bounds. If any value on the API 30 path is null, show()
            // returns at that point. The padding, swipe callback, detach listener, back-key
            // handling and the overlay itself are then never set up.
            if (Build.VERSION.SDK_INT < 30) {
                val wm = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display: Display = wm.getDefaultDisplay()
                val size = Point()
                display.getSize(size)
                screenWidth = size.x
            } else {
                val act = activity ?: return
                val window = act.windowManager ?: return
                val metrics = window.getCurrentWindowMetrics() ?: return
                val bounds = metrics.bounds ?: return
                screenWidth = bounds.width()
            }
            // Each side gets 40% of the width as padding, so the visible page slot is the middle
            // 20% of the screen. For example, 1080 px gives 432 px of padding per side, which
            // leaves a 216 px slot.
            var pageMargin = (screenWidth * 0.4).toInt()
            previewPager.setPadding(pageMargin, 0, pageMargin, 0)
            previewPager.setPageMargin(1)
            previewPager.setBackgroundColor(headerBackgroundColor)
        } else {
            previewPager.setVisibility(View.GONE)
            photoZoomControl.layoutAtBottomEnd()
        }

        // Swipes reported by the main pager slide the whole preview root out in the reported
        // direction.
        viewPager.setCallback(object : ControlViewPager.SwipeListener {
            override fun onSwipe(controlViewPagerCallBack: SwipeDirection) {
                SearchViewHelper.slideOutPager(activity!!, controlViewPagerCallBack, R.id.preview_root_view)
            }
        })

        previewView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // nothing
                }

                // Fires when the preview root leaves the window, passing the main pager's raw
                // current item.
                override fun onViewDetachedFromWindow(v: View) {
                    pageSelectedListener?.onPageSelected(viewPager.getCurrentItem())
                }
            }
        )

        // Back is consumed only while the pop-up dialog is visible, and it closes the dialog
        // through its close button. Returning false leaves other keys and states to the activity's
        // default handling.
        activity!!.setOverlayKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK &&
                previewView.findViewById<View>(R.id.details_estate_imageview_dialog).visibility == View.VISIBLE
            ) {
                previewView.findViewById<View>(R.id.details_estate_imageview_dialog_close).callOnClick()
                true
            } else {
                false
            }
        }
        // Shows the overlay at full width and height with zero offsets; every listener above is
        // attached before this point.
        activity!!.showTopOverlay(
            mainView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            0)

        viewPager.setAccessibilityDelegate(AccessibilityHelper.PassThroughAccessibilityDelegate())
        previewPager.setAccessibilityDelegate(AccessibilityHelper.PassThroughAccessibilityDelegate())
        // After the helper's delay, the root's content description is set to the current photo's
        // description.
        AccessibilityHelper.postFocusAfterDelay(context!!, previewView) {
            applyDescription(previewView, viewPager.getCurrentItem() % images!!.size)
        }
    }

    /**
     * Returns an empty string without a context. Otherwise it formats accessibility_paging with
     * the photo count and the 1-based page number.
     */
    private fun buildPagingText(context: Context?, viewPager: ViewPager): String {
        if (context == null) {
            return ""
        }
        val format = computeViewIndex(ViewPager.SCROLL_STATE_SETTLING, viewPager)
        return (context.getString(R.string.accessibility_paging, images?.size ?: 0, format))
    }

    /**
     * Refreshes the counter and the root's content description only when the state is SETTLING,
     * because computeViewIndex returns 0 for every other state. The left arrow's visibility is
     * updated for any state when there are multiple photos.
     */
    fun updatePageIndicator(pager: ViewPager, rootView: View, state: Int) {
        val index = computeViewIndex(state, pager)
        if (index > 0) {
            val fmt = StringUtils.Formatter
            var charSequence = fmt.formatNumber(index)
            charSequence = charSequence + " / " + fmt.formatNumber(images!!.size)
            val countIcon = rootView.findViewById<View>(R.id.preview_header_count) as TextView
            countIcon.setText(charSequence)
            applyDescription(rootView, index - 1)
        }
        // The left arrow is shown on any item other than 0 and hidden on item 0. Single-photo
        // lists are not changed.
        if (images!!.size > 1 && pager.getCurrentItem() != 0) {
            val leftArrow =
                rootView.findViewById<View>(R.id.list_image_left_arrow) as android.widget.ImageView
            leftArrow.visibility = View.VISIBLE
        } else if (images!!.size > 1 && pager.getCurrentItem() == 0) {
            val leftArrow =
                rootView.findViewById<View>(R.id.list_image_left_arrow) as android.widget.ImageView
            leftArrow.visibility = View.GONE
        }
    }

    private fun applyDescription(mainView: View, index: Int) {
        val desc = getDescription(index)
        mainView.contentDescription = desc
    }

    /**
     * For new apartments, fifthValue and sixthValue are joined by a newline when both are
     * non-empty, and simply concatenated otherwise. Other listings use fifthValue, or a fixed
     * fallback word when it is empty. The result then goes through normalizeText, and index must
     * be a valid position in images.
     */
    private fun getDescription(index: Int): String {
        val photoName = images!![index].fifthValue
        val memberName = images!![index].sixthValue
        var description = if (newApartment) {
            if (
                StringUtils.Formatter
                    .isNotEmpty(photoName)
                &&
                    StringUtils.Formatter
                        .isNotEmpty(memberName)
            ) {
                "$photoName\n$memberName"
            } else {
                "$photoName$memberName"
            }
        } else {
            if (StringUtils.Formatter.isNotEmpty(photoName)) photoName else "画像"
        }
        description = StringUtils.Formatter.normalizeText(description)
        return description
    }

    /**
     * Wraps the current item into the range 1..size. With 5 photos, item 3 gives 4, item 4 gives 5
     * % 5 = 0, which becomes 5, and item 7 gives 8 % 5 = 3.
     */
    private fun computeViewIndex(viewPagerState: Int, viewPager: ViewPager): Int {
        // 1-based page number while settling, 0 otherwise
        return if (viewPagerState == ViewPager.SCROLL_STATE_SETTLING) {
            val currentPosition = viewPager.getCurrentItem()
            var index: Int
            index = (currentPosition + 1) % images!!.size
            if (currentPosition == 0) {
                index = 1
            } else if (index == 0) {
                index = images!!.size
            }
            index
        } else {
            0
        }
    }
}
