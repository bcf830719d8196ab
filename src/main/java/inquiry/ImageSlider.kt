/*
 * Drives a horizontal image carousel for a property listing or property detail. bindView sizes the
 * slide container, finds the pager, count label and arrow views, builds the image list and hands
 * them to bindImages. bindImages attaches the adapter, arrows, page listener and touch handler.
 * Pager positions start at imageListSize * 50 and are reduced modulo the list size to find the
 * image index. Taps near the side edges turn pages, and other taps open a PreviewController whose
 * selected page is copied back into this pager. setDetailObject or setEstateObject, and
 * setExtraImages, must be called before bindView.
 */
package inquiry

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import app.endpoints.AppealTemplate
import app.endpoints.PageScreen
import app.estate.ui.ImagePagerAdapter5
import app.listing2.ProfileDetails
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.StringUtils

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.TopChildFragment

/**
 * The context is given to the pager adapter; the activity supplies resources, window metrics,
 * analytics and accessibility strings.
 */
class ImageSlider(private val context: Context, private val activity: TopActivity) {
    private var estateObject: PropertyListing? = null
    private var detailObject: PropertyDetail? = null

    private var rootView: View? = null
    private var sectionView: TopChildFragment? = null

    private var imagePager: ViewPager? = null
    private var pagerCountView: TextView? = null
    private var imageList: List<ProfileDetails>? = null

    private var leftArrowId: Int = 0
    private var rightArrowId: Int = 0
    private var pagerCountId: Int = 0

    /**
     * Set only by setDetailObject and never cleared, so once a detail object is given, every later
     * list, id and description uses the detail path.
     */
    private var hasDetailObject = false
    /**
     * When true together with hasDetailObject, buildImageList returns extraImages and the preview
     * gets no trailing contact entry.
     */
    private var showAllImages = false
    /**
     * Blocks a second tap from opening another preview until an edge tap finishes or the preview
     * reports a selected page.
     */
    private var pageSwiping = false

    /**
     * 0 means idle and 1 means a single finger went down and has stayed inside the tap box.
     */
    private var touchState = 0
    private var touchDownX = 0f
    private var touchDownY = 0f

    private var pageSettledListener: OnPageSettledListener? = null
    private var fragmentType: PageScreen? = null

    // Cached long and short sides of the window
    private var cachedLongSide: Int? = null
    private var cachedShortSide: Int? = null

    /**
     * Clamped at position 0; this is the left arrow's click action.
     */
    private fun goToPrevious(pager: ViewPager, view: View) {
        if (pager.currentItem > 0) {
            pager.setCurrentItem(pager.currentItem - 1)
        }
    }

    /**
     * Right arrow's click action; advances one position.
     */
    private fun goToNext(pager: ViewPager, view: View) {
        pager.setCurrentItem(pager.currentItem + 1)
    }

    /**
     * Splits a touch into an edge tap that turns the page or a centre tap that opens the preview.
     * Always returns false, so the ViewPager still gets the event and can handle swipes.
     */
    private fun onImageTouch(
        pagerPadding: Int,
        pager: ViewPager,
        imageList: List<ProfileDetails>,
        view: View,
        event: MotionEvent
    ): Boolean {
        val TOUCH_ZONE_THRESHOLD = 10f

        // Checked against the current event. A down at (100,200) and a move to (105,208) stays a
        // tap; a move to (115,200) cancels it.
        val suggestedTapZone = {
            touchDownX - TOUCH_ZONE_THRESHOLD <= event.x && touchDownX + TOUCH_ZONE_THRESHOLD >= event.x
            && touchDownY - TOUCH_ZONE_THRESHOLD <= event.y && touchDownY + TOUCH_ZONE_THRESHOLD >= event.y
        }

        when (event.action and MotionEvent.ACTION_MASK) {
            // Only a single-pointer down while idle can start a tap, so multi-touch gestures never
            // count as taps.
            MotionEvent.ACTION_DOWN -> if (touchState == 0 && 1 == event.pointerCount) {
                touchState = 1
                touchDownX = event.x
                touchDownY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (!suggestedTapZone()) {
                touchState = 0
            }
            MotionEvent.ACTION_UP -> {
                if (touchState == 1 && !pageSwiping) {
                    pageSwiping = true
                    // Right edge of the central area. With width 1080 and padding 54 it is 1026,
                    // so a tap at x=20 goes back and a tap at x=1040 goes forward.
                    val displayWidth = getWindowWidth(activity) - pagerPadding
                    when {
                        pagerPadding > touchDownX || touchDownX > displayWidth -> {
                            // A left-edge tap at position 0 does nothing, but the flags below are
                            // still reset.
                            if (pagerPadding > touchDownX && pager.getCurrentItem() > 0) {
                                pager.setCurrentItem(pager.currentItem - 1)
                            } else if (displayWidth < touchDownX) {
                                pager.setCurrentItem(pager.currentItem + 1)
                            }
                            pageSwiping = false
                            touchState = 0
                        }
                        else -> {
                            // The touch listener is installed only for a non-empty list, so the
                            // size is nonzero. With 4 images and currentItem 202, index is 2 and
                            // "3" is logged.
                            val index = pager.currentItem % imageList.size
                            val tapMessage = (index + 1).toString()
                            AnalyticsLogger.sendScreenLog(activity, fragmentType, "imgs", "_", tapMessage, getEstateId())

                            // Copied so the extra contact entry never changes the list the pager
                            // adapter holds.
                            val newImageList = ArrayList(imageList)

                            if (!showAllImages) {
                                val tail = ProfileDetails()
                                tail.thirdValue = "contact"
                                // Rent for a detail object, otherwise the listing's contact
                                // caption; an empty string when the value is missing.
                                tail.fifthValue = if (hasDetailObject) detailObject?.rent?.let { it } ?: "" else estateObject?.contactCaption?.let { it } ?: ""
                                tail.sixthValue = getEstateId()
                                newImageList.add(tail)
                            }

                            // Opens the preview at the same image, offset by 50 rounds. With 5
                            // entries and index 2 it starts at 252.
                            val startPosition = newImageList.size * 50 + index

                            val previewController = if (hasDetailObject) {
                                PreviewController(newImageList, startPosition, detailObject, activity, sectionView)
                            } else {
                                PreviewController(newImageList, startPosition, estateObject, activity, sectionView)
                            }
                            previewController.show()

                            previewController.setPageSelectedListener(object : PreviewController.PageSelectedListener {
                                override fun onPageSelected(position: Int) {
                                    val adjusted = position % newImageList.size
                                    // Maps the preview page back into this pager's range. With 4
                                    // images plus the tail, position 253 gives 3 + 200 = 203. The
                                    // tail (adjusted 4) gives 204, which is image 1.
                                    val realImageIndex = (if (adjusted == newImageList.size) 0 else adjusted) + imageList.size * 50
                                    pager.setCurrentItem(realImageIndex)
                                    pageSwiping = false
                                    pageSettledListener?.onPageSettled()
                                }
                            })

                            // Closing the preview is reported as the first page being reached, and
                            // a reset as the last page being reached.
                            previewController.setPreviewCallback(object : PreviewController.PreviewCallback {
                                override fun onClose() {
                                    actionListener?.onFirstPageReached()
                                }

                                override fun onReset() {
                                    actionListener?.onLastPageReached()
                                }
                            })
                        }
                    }
                }
                // Every finger-up returns to idle, whether or not a tap was handled.
                touchState = 0
            }
        }
        return false
    }

    /**
     * The accessibility text is the paging message, then fixed text, then the image description
     * for the zero-based index.
     */
    private fun setPageDescription(view: View, index: Int, desc: String) {
        val finalDesc = desc + " \u30da\u30fc\u30b8\u3001" + getImageDescription(index)
        view.setContentDescription(finalDesc)
    }

    /**
     * Returns the window width, from the cached sides when the orientation is known, otherwise by
     * measuring the window and refreshing the cache.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun getWindowWidth(fragmentContext: TopActivity?): Int {
        // No activity means no measurement, and 0 is returned.
        if (fragmentContext == null) return 0

        var longSide = cachedLongSide
        var shortSide = cachedShortSide

        val currentOrientation: Int? = fragmentContext.resources?.configuration?.orientation

        when {
            longSide != null && shortSide != null && currentOrientation != null -> {
                // Use cached values for the current orientation
                when {
                    // Landscape means the width is the long side and portrait means it is the
                    // short side. Any other orientation falls through to a fresh measurement.
                    Configuration.ORIENTATION_LANDSCAPE == currentOrientation -> return longSide
                    Configuration.ORIENTATION_PORTRAIT == currentOrientation -> return shortSide
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+ : use WindowMetrics (no deprecation warning)
            val bounds = fragmentContext.windowManager.currentWindowMetrics.bounds
            // The sides are stored by length, not by axis, so one measurement serves both
            // orientations later.
            if (bounds.width() > bounds.height()) {
                longSide = bounds.width()
                shortSide = bounds.height()
            } else {
                longSide = bounds.height()
                shortSide = bounds.width()
            }
            cachedLongSide = longSide
            cachedShortSide = shortSide
            // The raw width is returned, not the long or short side.
            return bounds.width()
        } else {
            // API 29 and below: fallback to deprecated Display API
            val windowManager = fragmentContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                ?: return 0
            val displaySize = Point()
            @Suppress("DEPRECATION")
            val display = windowManager.defaultDisplay
            @Suppress("DEPRECATION")
            display?.getSize(displaySize)
            val w = displaySize.x
            val h = displaySize.y
            if (w > h) {
                longSide = w
                shortSide = h
            } else {
                longSide = h
                shortSide = w
            }
            cachedLongSide = longSide
            cachedShortSide = shortSide
            return w
        }
    }

    /**
     * Precondition: the object chosen by hasDetailObject must be set, or the !! throws.
     */
    private fun getEstateId(): String {
        return if (hasDetailObject) {
            detailObject!!.title
        } else {
            estateObject!!.typeCode
        }
    }

    /**
     * Picks the image source in priority order: extra images for a full detail view, then the
     * detail object's blocks, then listing URLs, then listing photos.
     */
    private fun buildImageList(): List<ProfileDetails> {
        // A missing listing is replaced by an empty one, so the later branches read empty
        // collections instead of null.
        val estate: PropertyListing = this.estateObject ?: PropertyListing()

        var newImageList: ArrayList<ProfileDetails> = ArrayList()

        when {
            hasDetailObject && showAllImages -> {
                newImageList.addAll(extraImages)
                return newImageList
            }

            hasDetailObject -> {
                // The four block lists are joined in this order, and that order is the page order.
                detailObject!!.run {
                    newImageList.addAll(blockList)
                    newImageList.addAll(altBlocks)
                    newImageList.addAll(detailBlocks)
                    newImageList.addAll(summaryBlocks)
                }
            }
            // One entry per URL, with the caption at the same index, or null when there are fewer
            // captions. With no URLs, the listing's photos are copied as they are.
            estate.imageUrls.size > 0 -> {
                estate.imageUrls.forEachIndexed { index, imageUrls ->
                    val imageBlock = ProfileDetails()
                    imageBlock.thirdValue = imageUrls
                    imageBlock.fifthValue = estate.imageCaptions.getOrNull(index)
                    newImageList.add(imageBlock)
                }
            }
            else -> newImageList = ArrayList(estate.photos)
        }

        return newImageList
    }

    /**
     * Builds spoken text for the image at a zero-based index into imageList; an index outside the
     * list throws.
     */
    private fun getImageDescription(number: Int): String {
        with(imageList!!) {
            val imageTitle = get(number).fifthValue
            val imageSubtitle = get(number).sixthValue

            return with(StringUtils) {
                val description = when (hasDetailObject) {
                    // For detail images, title and subtitle go on two lines when both are
                    // non-empty and are joined directly otherwise. Listing images use the title or
                    // a fixed fallback text.
                    true -> if ((isNotEmpty(imageTitle) && isNotEmpty(imageSubtitle))) imageTitle + "\n" + imageSubtitle else imageTitle + imageSubtitle
                    false -> if (isNotEmpty(imageTitle)) imageTitle else "\u753b\u50cf"
                }

                normalize(description)
            }
        }
    }

    /**
     * Rewrites the "current/total" label, the left arrow's visibility and the pager description
     * from the pager's current position.
     */
    private fun updatePageIndicator(pager: ViewPager, view: View, pageNumber: Int, leftArrowId: Int, pagerCountId: Int) {
        // Returns early for an empty list, which also avoids taking a modulo by zero.
        if (pageNumber == 0) {
            return
        }
        var currentPage = pager.currentItem + 1
        currentPage %= pageNumber
        // Converts the position to a 1-based page. With 4 pages, position 203 gives 204 % 4 = 0,
        // so page 4; position 201 gives page 2; position 0 gives page 1.
        currentPage = if (pager.currentItem == 0) 1 else if (currentPage == 0) pageNumber else currentPage

        val txtView = view.findViewById<View>(pagerCountId) as TextView
        txtView.setText(StringUtils.run {
            " " + formatNumber(currentPage) + "/" + formatNumber(pageNumber) + " "
        })

        // The left arrow is hidden only at position 0. The right arrow is not changed here.
        if (pageNumber > 1 && pager.currentItem != 0)
            (view.findViewById<View>(leftArrowId) as ImageView).setVisibility(View.VISIBLE)
        else if (pageNumber > 1 && pager.currentItem == 0)
            (view.findViewById<View>(leftArrowId) as ImageView).setVisibility(View.GONE)

        setPageDescription(pager, currentPage - 1, activity.getString(R.string.accessibility_paging, pageNumber, currentPage))
    }

    /**
     * Sets side padding on the view pager, 5% of the window's short side.
     * @return Computed padding value in pixels.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun applyPagerPadding(topActivity: TopActivity?, pager: ViewPager?, shortSideHint: Int?): Int {
        if (pager == null) return 0

        // bindImages passes cachedShortSide, which was just filled by getWindowWidth, so measuring
        // here happens only when that cache is empty.
        val shortSide: Int = shortSideHint ?: run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+ : use WindowMetrics (no deprecation warning)
                val windowManager = topActivity?.windowManager ?: return 0
                val bounds = windowManager.currentWindowMetrics?.bounds ?: return 0
                if (bounds.width() > bounds.height()) bounds.height() else bounds.width()
            } else {
                // API 29 and below: fallback to deprecated Display API
                val windowManager = topActivity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                    ?: return 0
                val displaySize = Point()
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay?.getSize(displaySize)
                if (displaySize.x > displaySize.y) displaySize.y else displaySize.x
            }
        }

        // A short side of 1080 px gives 54 px on each side.
        val padding = (shortSide * 0.05).toInt()
        // Turning off clipping to padding lets neighbouring pages draw inside the side padding.
        pager.setClipToPadding(false)
        pager.setPadding(padding, 0, padding, 0)

        return padding
    }

    /**
     * Stores the views and ids, then sets up the adapter, the counter, the arrows and the
     * listeners. Nothing is bound if any required argument is null.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindImages(view: View?, pager: ViewPager?, countView: TextView?,
                           fragment: TopChildFragment?, _imageList: List<ProfileDetails>?,
                           leftArrowId: Int, rightArrowId: Int, pagerCountId: Int,
                           template: AppealTemplate?) {
        if (view == null || pager == null || countView == null || fragment == null || _imageList == null) {
            return
        }

        this.rootView = view
        this.sectionView = fragment
        this.imagePager = pager
        this.pagerCountView = countView
        this.imageList = _imageList
        this.leftArrowId = leftArrowId
        this.rightArrowId = rightArrowId
        this.pagerCountId = pagerCountId

        // Called for its side effect of filling the size cache before the padding is computed.
        getWindowWidth(activity)

        val pagePadding = when {
            // Template 27 gets no padding, so onImageTouch finds no left edge zone and the right
            // zone starts at the full window width.
            template?.templateCode == AppealTemplate.APPEAL_TEMPLATE_27.templateCode -> 0
            else -> applyPagerPadding(activity, pager, cachedShortSide)
        }

        pager.setAdapter(ImagePagerAdapter5(context, _imageList, hasDetailObject, template))
        val imageListSize: Int = _imageList.size

        // With no images the counter is hidden, a fixed description is set, and no arrows or
        // listeners are attached.
        when (imageListSize == 0) {
            true -> {
                countView.setVisibility(View.INVISIBLE)
                imagePager?.contentDescription = "\u753b\u50cf\u306f\u3042\u308a\u307e\u305b\u3093"
            }

            false -> {
                with(StringUtils) {
                    // Written before the jump below. At position 0 it reads " 1/N ".
                    countView.setText(" " + formatNumber(pager.currentItem % imageListSize + 1) + "/" + formatNumber(imageListSize) + " ")
                }

                // handle initial slide push
                pager.currentItem.run { if (this == 0) pager.setCurrentItem(imageListSize * 50) }

                // The paging text uses the total and a 1-based page. The description index is the
                // same page, zero-based.
                val filledAccessibilityMessage = activity.getString(R.string.accessibility_paging, imageListSize, pager.currentItem % imageListSize + 1)
                setPageDescription(pager, pager.currentItem % imageList!!.size, filledAccessibilityMessage)

                // Arrows are set up only when there is more than one image.
                if (imageListSize > 1) {
                    val imgLeft = view.findViewById<View>(this.leftArrowId) as ImageView

                    val leftAccessibilityMessage = activity.getResources().getString(R.string.accessibility_list_image_left_arrow)
                    imgLeft.contentDescription = leftAccessibilityMessage
                    val imgRight = view.findViewById<View>(this.rightArrowId) as ImageView

                    val rightAccessibilityMessage = activity.getResources().getString(R.string.accessibility_list_image_right_arrow)
                    imgRight.contentDescription = rightAccessibilityMessage
                    // If the arrow drawable cannot be decoded, both arrows keep no image and get
                    // no click listener.
                    val sampleImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_arrow_left)

                    when (sampleImage) {
                        null -> {}

                        else -> {
                            imgLeft.setImageBitmap(sampleImage)
                            // The left arrow is shown only when the pager is not at position 0.
                            if (pager.currentItem != 0) imgLeft.setVisibility(View.VISIBLE)
                            // the right arrow is the left arrow mirrored horizontally
                            val imgMatrix = Matrix()
                            imgMatrix.preScale(-1.0f, 1.0f)
                            imgRight.setImageBitmap(Bitmap.createBitmap(sampleImage, 0, 0, sampleImage.getWidth(), sampleImage.getHeight(), imgMatrix, false))
                            imgRight.setVisibility(View.VISIBLE)

                            imgLeft.setOnClickListener { v: View ->
                                goToPrevious(pager, v)
                            }
                            imgRight.setOnClickListener { v: View ->
                                goToNext(pager, v)
                            }
                        }
                    }
                }
                // Each page change is logged and announced. The label itself is refreshed only
                // when scrolling enters the settling state.
                pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {
                        val currentPage = pager.currentItem
                        // Turns a position into a 1-based page. With 5 images, position 254 gives
                        // 255 % 5 = 0, so page 5.
                        val chosenPage = when {
                            currentPage == 0 -> 1
                            (pager.currentItem + 1) % imageListSize == 0 -> imageListSize
                            else -> (pager.currentItem + 1) % imageListSize
                        }
                        AnalyticsLogger.sendScreenLog(activity, fragmentType, "imgs", "_", chosenPage.toString(), getEstateId())
                        var accessibilityMessage = activity.getString(R.string.accessibility_paging, imageListSize, chosenPage)
                        val description = getImageDescription(chosenPage - 1)
                        accessibilityMessage += "\u3001 " + description
                        AccessibilityHelper.announceForAccessibility(activity, accessibilityMessage)
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageScrollStateChanged(state: Int) {
                        when (state) {
                            ViewPager.SCROLL_STATE_SETTLING -> updatePageIndicator(pager, view, imageListSize, this@ImageSlider.leftArrowId, this@ImageSlider.pagerCountId)
                        }
                    }
                })
                // The padding value captured here defines the edge tap zones for every later
                // touch.
                pager.setOnTouchListener { v, event ->
                    onImageTouch(pagePadding, pager, _imageList, v, event)
                }
            }
        }
        pager.invalidate()
        // Installed last, so it applies whether or not the list was empty.
        pager.setAccessibilityDelegate(AccessibilityHelper.PassThroughAccessibilityDelegate())
    }

    /**
     * Public entry point. It sizes the slide container, looks up the views by fixed ids, builds
     * the list and delegates to bindImages.
     */
    fun bindView(view: View?, fragment: TopChildFragment?, fragmentType: PageScreen, template: AppealTemplate? = null) {
        if (view == null || fragment == null) return
        this.rootView = view
        this.sectionView = fragment

        val slaveView = view.findViewById<View>(R.id.details_slide_view)

        slaveView?.run {
            getLayoutParams()?.run {
                val width = activity.resources.displayMetrics.widthPixels
                val height = activity.resources.displayMetrics.heightPixels
                when (template?.templateCode) {
                    AppealTemplate.APPEAL_TEMPLATE_27.templateCode -> when {
                        // Integer division runs before the 0.70 scale. Width 1440 gives 1440 * 199
                        // / 288 = 995, then 696. In portrait, width 1080 gives 746.
                        width > height -> this.height = (width * 199 / 288 * 0.70).toInt()
                        else -> this.height = (width * 199 / 288)
                    }
                    else -> this.height = (height * 0.40).toInt()
                }
                setLayoutParams(this)
            }
        }

        imagePager = view.findViewById<View>(R.id.details_slide_image_view) as ViewPager
        imagePager?.setContentDescription("\u753b\u50cf")

        pagerCountView = view.findViewById<View>(R.id.details_pager_count) as TextView

        // Built now from whatever objects were set before this call. Later setter calls do not
        // rebuild it.
        imageList = buildImageList()

        leftArrowId = R.id.list_image_left_arrow
        rightArrowId = R.id.list_image_right_arrow
        pagerCountId = R.id.details_pager_count

        this.fragmentType = fragmentType

        bindImages(view,
                   imagePager,
                   pagerCountView,
                   sectionView,
                   imageList,
                   R.id.list_image_left_arrow,
                   R.id.list_image_right_arrow,
                   R.id.details_pager_count,
                   template)
    }

    /**
     * Called after the preview's selected page has been copied into this pager.
     */
    fun setPageSettledListener(callback: OnPageSettledListener) {
        pageSettledListener = callback
    }

    /**
     * Receives the preview's close and reset events.
     */
    fun setActionListener(callback: OnEdgeListener) {
        actionListener = callback
    }

    interface OnPageSettledListener {
        fun onPageSettled()
    }

    interface OnEdgeListener {
        fun onFirstPageReached()
        fun onLastPageReached()
    }

    /**
     * Jumps to the first image whose thirdValue matches the URL according to StringUtils.matches.
     * With 6 images and a match at index 2 it goes to position 302, then refreshes the indicator.
     */
    fun scrollToImageUrl(url: String): Unit {
        with(StringUtils) {
            for (image in buildImageList()) {
                if (!matches(image.thirdValue, url)) continue
                imagePager?.setCurrentItem(buildImageList().size * 50 + buildImageList().indexOf(image))
                val pager = imagePager
                val view = rootView
                // If the views are not bound yet, the jump is still requested but no indicator is
                // updated.
                if (pager == null || view == null) continue
                updatePageIndicator(pager,
                                    view,
                                    buildImageList().size,
                                    leftArrowId,
                                    pagerCountId)
                break
            }
        }
    }

    /**
     * Also switches every later lookup to the detail path.
     */
    fun setDetailObject(estateDetailValueObject: PropertyDetail) {
        this.detailObject = estateDetailValueObject
        hasDetailObject = true
    }

    private var actionListener: OnEdgeListener? = null
    fun setEstateObject(estateValueObject: PropertyListing?) {
        this.estateObject = estateValueObject
    }

    private var extraImages: List<ProfileDetails> = ArrayList()
    /**
     * Used only when both hasDetailObject and showAllImages are true.
     */
    fun setExtraImages(imageList: List<ProfileDetails>) {
        extraImages = imageList
    }

    companion object {
    }

}
