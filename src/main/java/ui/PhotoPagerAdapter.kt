/*
 * A ViewPager adapter that shows listing photos as a looping strip, plus a contact-and-favorite
 * page for items whose URL field is marked "contact". For many times the image count, each pager
 * position is folded back to an image index by wrapPosition. Photo pages take a bitmap from the
 * caller's shared map or request it over the network, and the callback fills that map. Photo pages
 * with a title get a bold title and access overlay. A one-shot layout listener measures the
 * overlay's line count into a shared Ref.IntRef, and the zoom listener, the tap handler and
 * updateTitleEllipsis all read that count. Zoom and tap handlers show or hide the overlay and the
 * left and right arrows, which are looked up in the pager's parent view.
 */
package ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.search4.Symbol
import app.listing2.ProfileDetails
import app.endpoints.EstateCategory
import app.extensions.nullToEmpty
import inquiry.EstateDetailViews
import inquiry.PhotoZoomManager
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.CacheApiClientHolder
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import kotlin.jvm.internal.Ref
import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener
import app.util2.StringUtils

/**
 * Each page is the inflated layout itself, so instantiateItem, destroyItem and isViewFromObject
 * all work on that same View object.
 */
class PhotoPagerAdapter : PagerAdapter {
    /**
     * Lets the host react to the two buttons on the contact page; with no callback set, the clicks
     * only refresh the favorite views.
     */
    interface PageActionListener {
        fun onRequestClick()

        fun onFavoriteClick()
    }

    private val activity: TopActivity
    private val context: Context?
    private var listener: PageActionListener? = null
    /**
     * Set on every setPrimaryItem call; it becomes null when the primary page is a contact page,
     * because that layout has no details_pager_image view.
     */
    private var currentPhotoView: PhotoView? = null
    /**
     * A value of -1 means "not set", and the inflated layout keeps its own background; both colors
     * are read only in instantiateItem, so they affect only pages created after they are set.
     */
    private var backgroundColor = -1
    private var textBackgroundColor = -1
    /**
     * When true, the title joins the name and the room number and leaves out the access line.
     */
    private val newApart: Boolean
    private val images: List<ProfileDetails>
    /**
     * Supplies isTrackingEnabled for the favorite state on contact pages; when it is null,
     * favorite is shown as disabled.
     */
    private val defaultListImageFragment: TopChildFragment?
    private val showTitle: Boolean
    /**
     * Owned by the caller and keyed by image URL; instantiateItem reads it, and ImageLoadCallback
     * adds each bitmap it downloads.
     */
    private val bitmapCache: MutableMap<String, Bitmap>?

    private val count: Int

    /**
     * Takes ready-made items whose thirdValue is the image URL (or the contact marker), fifthValue
     * is the title and sixthValue is the room number or category.
     */
    constructor(
        activity: TopActivity,
        imageUrls: List<ProfileDetails>,
        fragment: TopChildFragment?,
        bitmapMap: MutableMap<String, Bitmap>,
        isNewApart: Boolean,
        isTitle: Boolean
    ) {
        this.activity = activity
        context = activity.applicationContext
        images = imageUrls
        defaultListImageFragment = fragment
        bitmapCache = bitmapMap
        newApart = isNewApart
        // Equals the page count getCount gives for two or more images, for example 3 images give 3
        // * 50 * 2 = 300.
        count = images.size * 50 * 2
        showTitle = isTitle
    }

    /**
     * Wraps each plain URL in a ProfileDetails that has only thirdValue filled, and turns titles
     * off, so these pages never build the title overlay.
     */
    constructor(activity: TopActivity, imageUrls: List<String>, bitmapMap: MutableMap<String, Bitmap>) {
        this.activity = activity
        context = activity.applicationContext
        showTitle = false
        defaultListImageFragment = null
        images = imageUrls.map { t: String ->
            val img = ProfileDetails()
            img.thirdValue = t
            img
        }
        bitmapCache = bitmapMap
        newApart = false
        count = imageUrls.size * 50 * 2
    }

    /**
     * positionをwrapする。
     */
    private fun wrapPosition(position: Int): Int {
        // Maps the looping pager position to an image index; it also returns 0 for an empty list,
        // and instantiateItem then gets a null item from getOrNull. Example: with 3 images,
        // position 7 gives 7 % 3 = 1.
        if (position == 0 || images.size <= 1) return 0

        return position % images.size
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        textBackgroundColor = color
    }

    fun setTextBackgroundColor(color: Int) {
        textBackgroundColor = color
    }

    fun setCallback(callback: PageActionListener) {
        listener = callback
    }

    /**
     * Builds one of two layouts for the wrapped item, attaches it to the container and returns it
     * as the page key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val position = wrapPosition(position)

        val item = images.getOrNull(position)

        val imageUrl: String? = item?.thirdValue
        val inflater = LayoutInflater.from(context)
        var layout: View

        // 「資料請求フォーム」はここで生成
        if (StringUtils.isNotBlank(imageUrl, "contact")) {
            // Contact page: it shows the item name, a message and button label chosen by category,
            // a request button and a favorite toggle.
            layout = inflater.inflate(R.layout.estate_details_imageview_contact, container, false)

            if (backgroundColor != -1) {
                layout.setBackgroundColor(backgroundColor)
            }

            val textInfoName = layout.findViewById<TextView>(R.id.text_name)
            textInfoName.text = item?.fifthValue

            val txtComment: TextView = layout.findViewById<TextView>(R.id.text_comment)
            // The first message, used when the rental type check on sixthValue passes, points the
            // user to an inquiry about vacancies; the second points to a document request for the
            // latest details.
            txtComment.text =
                if (StringUtils.isNotBlank(EstateCategory.RENTAL.type, item?.sixthValue))
                    "この物件の詳しい空室状況は\nお問い合わせをすることで\n確認できます"
                else
                    "この物件の最新情報は\n資料請求をすることで\n確認できます"
            val contactTextView: TextView = layout.findViewById<LinearLayout>(R.id.contact)
                .findViewById<View>(R.id.details_request_button_text) as TextView
            contactTextView.text = (if (StringUtils.isNotBlank(EstateCategory.RENTAL.type, item?.sixthValue))
                activity.getResources().getString(R.string.estate_details_button_data_request8)
            else
                activity.getResources().getString(R.string.estate_details_button_data_request2))

            layout.findViewById<LinearLayout>(R.id.contact).setOnClickListener { v: View? ->
                onRequestButtonClick(
                    v
                )
            }

            // アイコンのセット
            val icon: ImageView = layout.findViewById<LinearLayout>(R.id.contact)
                .findViewById<ImageView>(R.id.details_request_button_icon)
            icon.setImageResource(R.drawable.icon_mail)
            icon.setVisibility(View.VISIBLE)


            // お気に入り
            val favoriteArea = layout.findViewById<LinearLayout>(R.id.favorite_area)
            val favoriteLayout = layout.findViewById<LinearLayout>(R.id.favorite)
            val txtFavoriteTrackingEnabled =
                layout.findViewById<TextView>(R.id.favorite_text_view_consider_later)
            favoriteArea.setVisibility(View.VISIBLE)
            favoriteLayout.setVisibility(View.VISIBLE)
            // The "consider later" text is hidden with INVISIBLE, not GONE, while tracking is
            // enabled, so it keeps its space in the layout.
            txtFavoriteTrackingEnabled.setVisibility(if (defaultListImageFragment != null && defaultListImageFragment.isTrackingEnabled()) View.INVISIBLE else View.VISIBLE)

            updateFavoriteView(
                defaultListImageFragment != null && defaultListImageFragment.isTrackingEnabled(),
                favoriteLayout
            )


            favoriteLayout.setOnClickListener { view: View? ->
                onFavoriteButtonClick(
                    txtFavoriteTrackingEnabled,
                    favoriteLayout,
                    view
                )
            }
        } else {
            // Photo page: it uses a zoomable PhotoView with an optional title overlay.
            layout = inflater.inflate(R.layout.estate_details_imageview_pinchinout_pager_item, container, false)

            val photoImage = layout.findViewById<PhotoView>(R.id.details_pager_image)
            val textView = layout.findViewById<TextView>(R.id.textview)
            if (backgroundColor != -1) {
                layout.setBackgroundColor(backgroundColor)
                textView.setBackgroundColor(backgroundColor)
            }

            if (!imageUrl.isNullOrEmpty()) {
                // A cache hit sets the image at once; a miss starts an asynchronous request, and
                // its callback fills the cache so later laps of the loop skip the network.
                val cachedBitmap: Bitmap? = bitmapCache?.get(imageUrl)
                if (cachedBitmap == null) {
                    val param: OkHttpCommonManager.RequestParam = OkHttpCommonManager.RequestParam()
                    param.url = imageUrl
                    param.requestName = "イメージページャー画像取得"
                    param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE
                    // The callback holds this page's PhotoView, so the downloaded bitmap is set on
                    // the view that existed when the request started.
                    param.listener = ImageLoadCallback(
                            photoImage,
                            this,
                            imageUrl,
                            CacheApiClientHolder.getTag()
                        )
                    
                    param.cacheDir = context?.cacheDir?.absolutePath

                    CacheApiClientHolder.sendRequest(param)
                } else {
                    photoImage.setImageBitmap(cachedBitmap)
                }
            } else {
                // An item with no URL shows the no_image placeholder and sends no request.
                photoImage?.setImageResource(R.drawable.no_image)
            }

            if (showTitle) {
                val sb = SpannableStringBuilder()

                val title: String = item?.fifthValue.nullToEmpty
                val roomNumber: String = item?.sixthValue.nullToEmpty
                // For new apartments, the title and the room number go on separate lines and the
                // result is trimmed, so a blank room number leaves no trailing line break.
                val titleAndRoomNumber: String = when (newApart) {
                    true -> listOf(title, roomNumber).joinToString(Symbol.START_NEW_LINE.value).trim()
                    false -> title
                }

                val spannedTitleAndRoomNumber: CharSequence =
                    StringUtils.toDisplayText(titleAndRoomNumber)
                val spanStyleBold: StyleSpan = StyleSpan(Typeface.BOLD)
                val start = sb.length
                sb.append(spannedTitleAndRoomNumber)
                // Only the title part is bold; the access text appended later is outside the span.
                sb.setSpan(spanStyleBold, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                // Each access value is used only if it parses as an integer, and failures are
                // dropped. Example: seventhValue "120" and eighthValue "abc" give only "現地から120m",
                // and both values valid give the two phrases joined by the Japanese comma.
                val access: String = if (!newApart)
                    listOfNotNull(
                        item?.seventhValue?.toIntOrNull()
                            ?.let { "現地から" + it.toInt() + "m" },
                        item?.eighthValue?.toIntOrNull()
                            ?.let { "現地から徒歩" + it.toInt() + "分" }
                    ).joinToString(Symbol.JP_COMMA.value)
                else
                    ""

                // The line break goes in only when both the title and the access text are present,
                // so neither part starts or ends with an empty line.
                if (spannedTitleAndRoomNumber.isNotEmpty() && access.isNotEmpty()) {
                    sb.append(Symbol.START_NEW_LINE.value)
                }

                sb.append(access)

                // Starts at 0, so updateTitleEllipsis does nothing until TitleLayoutListener
                // writes the measured line count; the zoom listener, the tap handler and the
                // layout listener all share this one holder.
                val lineCount = Ref.IntRef()

                if (sb.isNotEmpty()) {
                    textView.text = sb
                    textView.visibility = View.VISIBLE
                } else {
                    textView.visibility = View.GONE
                }

                photoImage.setOnMatrixChangeListener(
                    MatrixChangeListener(
                        layout, container, photoImage, position,
                        textView, sb, this, lineCount
                    )
                )

                photoImage.setOnViewTapListener(OnViewTapListener { view: View?, x: Float, y: Float ->
                    onPhotoTapped(
                        photoImage,
                        container,
                        sb,
                        textView,
                        layout,
                        lineCount,
                        view,
                        x,
                        y
                    )
                })

                // Applied after the general background color, so the text color wins on the
                // overlay; pages without a title never use it.
                if (textBackgroundColor != -1) {
                    textView.setBackgroundColor(textBackgroundColor)
                }

                val vto: ViewTreeObserver = textView.viewTreeObserver
                // The title can only be measured and shortened after layout, because
                // updateTitleEllipsis needs the TextView's Layout and its line count.
                vto.addOnGlobalLayoutListener(
                    TitleLayoutListener(textView, lineCount, this, layout, sb)
                )
            } else {
                // No title: zoom and tap only drive the arrows.
                textView.visibility = View.GONE

                photoImage.setOnMatrixChangeListener(
                    OnMatrixChangedListener { rect: RectF? ->
                        updateArrowsOnScale(
                            container,
                            photoImage,
                            position,
                            rect
                        )
                    })

                photoImage.setOnViewTapListener(OnViewTapListener { view: View?, x: Float, y: Float ->
                    onPhotoTappedArrows(
                        photoImage,
                        container,
                        view,
                        x,
                        y
                    )
                })
            }
        }
        container.addView(layout)

        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Pages are the returned Views, so anything else is ignored.
        val layout = obj as? View ?: return
        container.removeView(layout)
    }

    override fun getCount(): Int {
        // One or zero images give a single page with no looping; otherwise the pager gets 100 laps
        // of the list, so the user can swipe a long way either way.
        return if (images.size == 0 || images.size == 1) 1 else images.size * 50 * 2
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        val photoLayout = item as? View

        // Lets getPhotoView give callers the PhotoView of the visible page, for example to read or
        // reset its zoom.
        currentPhotoView = photoLayout?.findViewById<PhotoView?>(R.id.details_pager_image)

        super.setPrimaryItem(container, position, item)
    }

    /**
     * Enabled runs the favorite animation on the layout; disabled shows the disabled state.
     */
    private fun updateFavoriteView(favoriteIconEnabled: Boolean, favoriteLayout: LinearLayout) {
        if (favoriteIconEnabled) {
            EstateDetailViews
                .animateFavoriteIcon(activity, activity.getResources(), favoriteLayout)
        } else {
            EstateDetailViews
                .showFavoriteDisabled(activity, activity.getResources(), favoriteLayout)
        }
    }

    private fun onRequestButtonClick(v: View?) {
        if (listener != null) {
            listener!!.onRequestClick()
        }
    }

    /**
     * The views are refreshed from isTrackingEnabled after the listener runs, so they show
     * whatever state the callback leaves the fragment in.
     */
    private fun onFavoriteButtonClick(txtFavoriteTrackingEnabled: TextView, favoriteLayout: LinearLayout, v: View?) {
        if (listener != null) {
            listener!!.onFavoriteClick()
        }
        txtFavoriteTrackingEnabled.setVisibility(if (defaultListImageFragment != null && defaultListImageFragment.isTrackingEnabled()) View.INVISIBLE else View.VISIBLE)
        updateFavoriteView(
            defaultListImageFragment != null && defaultListImageFragment.isTrackingEnabled(),
            favoriteLayout
        )
    }

    /**
     * Tap at normal zoom or less with a title present: it flips the title overlay and makes the
     * arrows follow it; taps while zoomed in are ignored.
     */
    private fun onPhotoTapped(
        photoImage: PhotoView, container: ViewGroup, span: SpannableStringBuilder, textView: TextView,
        layout: View, lineCount: Ref.IntRef, view: View?, x: Float, y: Float
    ) {
        val scale = photoImage.getScale()
        if (scale <= 1.0f) {
            val pager = container.getParent() as View
            val imageView = pager.findViewById<ControlViewPager>(R.id.details_slide_image_view)

            val scrollLeft = pager.findViewById<View?>(R.id.list_image_left_arrow)
            val scrollRight = pager.findViewById<View?>(R.id.list_image_right_arrow)
            if (span.isNotEmpty()) {
                // タイトルが存在する場合
                val flag = textView.getVisibility() != View.VISIBLE
                textView.setVisibility(if (flag) View.VISIBLE else View.GONE)
                if (flag) {
                    // forceVisible is true here, so only the expand icon is shown when the title
                    // has more than three lines, and the text keeps its current collapsed or
                    // expanded form.
                    updateTitleEllipsis(textView, layout, span, lineCount.element, true)
                } else {
                    val arrow = layout.findViewById<IconTextView>(R.id.icon_text_view)
                    arrow?.setVisibility(View.GONE)
                }

                if (scrollLeft != null) {
                    // The left arrow appears only with more than one image and when the pager is
                    // not on its very first item (or the pager is not found), and only if the
                    // title was just shown.
                    scrollLeft.setVisibility(if (images.size > 1 && (imageView == null || imageView.getCurrentItem() != 0)) (if (flag) View.VISIBLE else View.GONE) else View.GONE)
                }
                if (scrollRight != null) {
                    scrollRight.setVisibility(if (flag) View.VISIBLE else View.GONE)
                }
            } else {
                // タイトルが存在しない場合
                if (scrollLeft != null && scrollLeft.getVisibility() == View.GONE && scrollRight != null && scrollRight.getVisibility() == View.GONE) {
                    scrollLeft.setVisibility(if (images.size > 1 && (imageView == null || imageView.getCurrentItem() != 0)) View.VISIBLE else View.GONE)
                    scrollRight.setVisibility(View.VISIBLE)
                } else {
                    if (scrollLeft != null) {
                        scrollLeft.setVisibility(View.GONE)
                    }

                    if (scrollRight != null) {
                        scrollRight.setVisibility(View.GONE)
                    }
                }
            }
        }
    }

    /**
     * Runs on every matrix change of a titled photo page and reports the zoom to PhotoZoomManager
     * first. Above 1.0 scale it hides the title, the expand icon and both arrows; at 1.0 or below
     * it restores them with the same first-item rule for the left arrow.
     */
    private fun updateControlsForScale(
        layout: View,
        container: ViewGroup,
        photoImage: PhotoView,
        position: Int,
        textView: TextView?,
        sb: SpannableStringBuilder,
        lineCount: Ref.IntRef,
        rect: RectF?
    ) {
        val arrow = layout.findViewById<IconTextView>(R.id.icon_text_view)
        val pager = container.getParent() as View
        val imageView = pager.findViewById<ControlViewPager>(R.id.details_slide_image_view)
        val scrollRight = pager.findViewById<View?>(R.id.list_image_right_arrow)
        val scrollLeft = pager.findViewById<View?>(R.id.list_image_left_arrow)

        // The position is the wrapped image index, not the raw pager position.
        PhotoZoomManager.getInstance().zoomIfCurrent(
            photoImage.getScale(), photoImage.getMinimumScale(), photoImage.getMaximumScale(), position
        )

        // スケールコントロール処理
        if (photoImage.getScale() > 1.0f) {
            // 画像拡大時
            textView!!.setVisibility(View.GONE)
            arrow.setVisibility(View.GONE)
            if (scrollLeft != null) {
                scrollLeft.setVisibility(View.GONE)
            }
            if (scrollRight != null) {
                scrollRight.setVisibility(View.GONE)
            }
        } else {
            // 画像等倍時
            if (!sb.isEmpty()) {
                // タイトルが存在する場合
                textView!!.setVisibility(View.VISIBLE)
                // forceVisible true only brings back the expand icon for long titles; the
                // collapsed or expanded text set earlier stays as it is.
                updateTitleEllipsis(textView, layout, sb, lineCount.element, true)
            } else {
                // タイトルが存在しない場合
                textView!!.setVisibility(View.GONE)
                arrow.setVisibility(View.GONE)
            }

            if (scrollLeft != null) {
                scrollLeft.setVisibility(if (images.size > 1 && (imageView == null || imageView.getCurrentItem() != 0)) View.VISIBLE else View.GONE)
            }
            if (scrollRight != null) {
                scrollRight.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * The arrow-only form of updateControlsForScale, for photo pages without a title.
     */
    private fun updateArrowsOnScale(
        container: ViewGroup,
        photoImage: PhotoView,
        position: Int,
        rect: RectF?
    ) {
        val pager = container.getParent() as View
        val imageView = pager.findViewById<ControlViewPager>(R.id.details_slide_image_view)
        val scrollLeft = pager.findViewById<View?>(R.id.list_image_left_arrow)
        val scrollRight = pager.findViewById<View?>(R.id.list_image_right_arrow)

        PhotoZoomManager.getInstance().zoomIfCurrent(
            photoImage.getScale(), photoImage.getMinimumScale(), photoImage.getMaximumScale(), position
        )

        // スケールコントロール処理
        if (photoImage.getScale() > 1.0f) {
            // 画像拡大時
            if (scrollLeft != null) {
                scrollLeft.setVisibility(View.GONE)
            }
            if (scrollRight != null) {
                scrollRight.setVisibility(View.GONE)
            }
        } else {
            // 画像等倍時
            if (scrollLeft != null) {
                scrollLeft.setVisibility(if (images.size > 1 && (imageView == null || imageView.getCurrentItem() != 0)) View.VISIBLE else View.GONE)
            }
            if (scrollRight != null) {
                scrollRight.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * The arrow-only form of the tap handler: at normal zoom or less, both arrows toggle together;
     * when zoomed in, nothing happens.
     */
    private fun onPhotoTappedArrows(photoImage: PhotoView, container: ViewGroup, view: View?, x: Float, y: Float) {
        val scale = photoImage.getScale()
        if (scale <= 1.0f) {
            val pager = container.getParent() as View
            val imageView = pager.findViewById<ControlViewPager>(R.id.details_slide_image_view)

            val scrollLeft = pager.findViewById<View?>(R.id.list_image_left_arrow)
            val scrollRight = pager.findViewById<View?>(R.id.list_image_right_arrow)

            // タイトルが存在しない場合
            if (scrollLeft != null && scrollLeft.getVisibility() == View.GONE && scrollRight != null && scrollRight.getVisibility() == View.GONE) {
                scrollLeft.setVisibility(if (images.size > 1 && (imageView == null || imageView.getCurrentItem() != 0)) View.VISIBLE else View.GONE)
                scrollRight.setVisibility(View.VISIBLE)
            } else {
                if (scrollLeft != null) {
                    scrollLeft.setVisibility(View.GONE)
                }
                if (scrollRight != null) {
                    scrollRight.setVisibility(View.GONE)
                }
            }
        }
    }

    fun getActivity(): TopActivity {
        return activity
    }

    fun getPhotoView(): PhotoView? {
        return currentPhotoView
    }

    /**
     * Holds one page's views, the shared line count and the adapter, so each matrix change can
     * call the adapter's private updateControlsForScale.
     */
    private class MatrixChangeListener(
        var layout: View,
        var container: ViewGroup,
        var photoImage: PhotoView,
        var position: Int,
        var textView: TextView,
        var sb: SpannableStringBuilder,
        var adapter: PhotoPagerAdapter,
        var lineCount: Ref.IntRef
    ) : OnMatrixChangedListener {
        override fun onMatrixChanged(rect: RectF?) {
            adapter.updateControlsForScale(
                layout,
                container,
                photoImage,
                position,
                textView,
                sb,
                lineCount,
                rect
            )
        }
    }

    /**
     * A one-shot listener for a titled page. After the first layout it records the full line
     * count, starts the title in collapsed form and makes the title tappable.
     */
    private class TitleLayoutListener(
        var textView: TextView,
        var lineCount: Ref.IntRef,
        var adapter: PhotoPagerAdapter,
        var layout: View,
        var sb: SpannableStringBuilder
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val observer: ViewTreeObserver = textView.viewTreeObserver
            // It is removed first so it runs once; a later layout would measure the shortened
            // text, and the count would fall to three lines or fewer.
            observer.removeOnGlobalLayoutListener(this)
            // The tag is the expanded flag, with false meaning collapsed; it must be a Boolean
            // before updateTitleEllipsis or toggleTitle reads it, because a page that has not had
            // its first layout has a null tag and updateTitleEllipsis skips it.
            textView.tag = false

            lineCount.element = textView.getLineCount()
            adapter.updateTitleEllipsis(textView, layout, sb, lineCount.element, false)

            textView.setOnClickListener(View.OnClickListener { view: View? ->
                toggleTitle(
                    textView,
                    adapter,
                    layout,
                    sb,
                    lineCount,
                    view
                )
            })
        }

        private fun toggleTitle(
            textView: TextView,
            adapter: PhotoPagerAdapter,
            layout: View,
            sb: SpannableStringBuilder,
            lineCount: Ref.IntRef,
            view: View?
        ) {
            // This cast holds because onGlobalLayout sets the tag before it installs this click
            // listener.
            val flag: Boolean = textView.getTag() as Boolean
            textView.setTag(!flag)
            adapter.updateTitleEllipsis(textView, layout, sb, lineCount.element, false)
        }
    }

    /**
     * Receives the image response for one photo page and stores the bitmap in the adapter's shared
     * cache under the requested URL.
     */
    private class ImageLoadCallback(
        var photoImage: PhotoView?,
        var adapter: PhotoPagerAdapter,
        var imageUrl: String, tag: String
    ) :
        OkHttpCommonManager.BaseListener(tag) {
        override fun onSuccess(result: OkHttpCommonManager.Result?) {
            super.onSuccess(result)

            if (photoImage == null) {
                return
            }

            if (result != null) {
                val bitmap = result.bitmap
                if (bitmap != null) {
                    photoImage?.setImageBitmap(bitmap)
                    adapter.bitmapCache?.put(imageUrl, bitmap)
                }
            }
        }

        override fun onFailure(result: OkHttpCommonManager.Result?) {
            super.onFailure(result)

            // A canceled request leaves the view untouched; any other failure shows the no_image
            // placeholder.
            if (result != null && !result.isCanceled) {
                photoImage?.setImageResource(R.drawable.no_image)
            }
        }
    }

    /**
     * Shortens or restores the title text and sets the expand or collapse icon. A count of three
     * or fewer lines leaves everything unchanged. forceVisible only shows the icon. Otherwise the
     * Boolean tag chooses full text (true) or the collapsed form (false).
     */
    private fun updateTitleEllipsis(
        textView: TextView,
        layout: View,
        sb: SpannableStringBuilder,
        lineCount: Int,
        forceVisible: Boolean
    ) {
        // 行数が4行未満の場合は省略記号を付けない
        if (3 >= lineCount) {
            return
        }
        val iconTextView = layout.findViewById<IconTextView>(R.id.icon_text_view)
        iconTextView.setVisibility(View.VISIBLE)

        // 強制的に見えるようにする場合は何もしない
        if (forceVisible) {
            return
        }

        val flag = textView.getTag()
        if (flag is Boolean) {
            var ellipsizedTextWidth: Float
            if (flag) {
                // 省略しない
                iconTextView.setText(StringUtils.toIconText(context!!.getResources().getString(R.string.icon_indicator_open)))
                textView.text = sb
            } else {
                // 省略する
                ellipsizedTextWidth = 0f
                // The collapsed width is the sum of the widths of the first three laid-out lines,
                // and ellipsize cuts the full text to fit that total. Example: line widths 300,
                // 280 and 310 px allow 890 px of text, about three lines' worth.
                for (i in 0..2) {
                    ellipsizedTextWidth += textView.getLayout().getLineMax(i)
                }

                textView.text = TextUtils.ellipsize(sb, textView.getPaint(), ellipsizedTextWidth, TextUtils.TruncateAt.END)
                iconTextView.setText(StringUtils.toIconText(context!!.getResources().getString(R.string.icon_indicator_close)))
            }
        }
    }

    companion object {
        private val TAG: String = PhotoPagerAdapter::class.java.simpleName
    }
}
