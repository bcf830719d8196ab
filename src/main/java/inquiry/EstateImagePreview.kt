/*
 * Shows a property's photos in a full-screen overlay on the activity and routes its detail button.
 * show() sets busy, then for items whose layout equals the rental type asks RentAdsApiService for
 * more image URLs before building the overlay; other items get the overlay at once.
 * showImagePreview builds a main pager that starts at a high position, an optional thumbnail
 * strip, arrow buttons, a zoom control and swipe-to-dismiss, then hands the view to the activity
 * with an animation listener that clears busy. The detail button runs the onDetail callback when
 * one was given, otherwise it opens a map-mode detail fragment, and that navigation is skipped
 * while busy is still set.
 */
package inquiry

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.os.Build
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SwipeDirection
import app.estate.ui.ImagePagerAdapter
import ui.PhotoPagerAdapter
import app.estate.ui.PropertyItem
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.api.RentAdsApiService
import app.util2.AnalyticsLogger
import app.util2.EstateMapper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.AbstractMapFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.logic.PhotoZoomControl
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager
import java.util.HashMap

// Estate Image Preview
class EstateImagePreview(
    private val activity: TopActivity,
    private val mapFragment: AbstractMapFragment? = null,
    /** A result list's own detail action (SearchViewHelper.showImagePreview); null opens the map's detail. */
    private val onDetail: (() -> Unit)? = null
) {
    /**
     * Set by show() and cleared when the overlay's animation ends or the image request fails or is
     * cancelled; openDetailMap checks it before navigating.
     */
    private var busy = false
    /**
     * Taken from the application context in init; only its articleKind is read, for the analytics
     * call in onDetailClicked.
     */
    private var intentManager: IntentManager

    /**
     * isCallRequested marks an item whose extra images were already requested, so a second show()
     * reuses item.tags as they stand instead of fetching and appending again.
     */
    private fun fetchAndShowImages(item: PropertyItem) {
        if(item.isCallRequested){
            showImagePreview(item)
            return
        }
        // The flag is set before the request goes out; onFailure and onCancel reset it and clear
        // busy, so a later show() tries again.
        item.isCallRequested = true
        val presenter = RentAdsApiService(activity, object : ResultCallback2 {
            override fun onFailure(): Boolean {
                item.isCallRequested = false
                busy =  false
                return false
            }

            override fun onResult(list: List<PropertyGroup>?) {
                if(list == null){
                    return
                }

                item.isCallRequested = true
                if(!ConditionJsonParser.isNullOrEmptyList(list) && list.isNotEmpty()) {
                    // When the first group carries image URLs, the item's first tag is removed
                    // from them before they are appended, so a thumbnail that is already the first
                    // tag is not listed twice.
                    if (!ConditionJsonParser.isNullOrEmptyList(list[0].imageUrls) && list[0].imageUrls.size > 0) {
                        val thumbnail: String? = item.tags.firstOrNull()
                        if (thumbnail != null) {
                            val validThumbUrl: String? =
                                if (thumbnail.isBlank()) null else thumbnail
                            if (validThumbUrl != null) {
                                list[0].imageUrls.remove(validThumbUrl)
                            }
                        }
                        item.tags.addAll(list[0].imageUrls)
                    } else {
                        if(StringUtils.lengthOf(list[0].mainImageUrl) > 0) {
                            item.tags.add(list[0].mainImageUrl)
                        }
                        if(StringUtils.lengthOf(list[0].subImageUrl) > 0) {
                            item.tags.add(list[0].subImageUrl)
                        }
                    }
                }
                // Runs even when no image list was found, so the item's photo fields always follow
                // the first group of a non-empty result.
                if (list.isNotEmpty()) {
                    item.photoUrlValue = list[0].mainImageUrl
                    item.imageUrl = list[0].subImageUrl
                }
                showImagePreview(item)
            }

            override fun onCancel() {
                item.isCallRequested = false
                busy = false
            }
        })
        // A multi-unit item is looked up by item.phone as STRUCTURE content; a single item is
        // looked up by its name, as AD content when StringUtils.isAdId accepts the name and as
        // PROPERTY content otherwise. A null id still sends a request, with an empty list.
        val idList: MutableList<String> = ArrayList()
        if (item.unitCount > 1) {
            if (null != item.phone) idList.add(item.phone!!)
            presenter.fetchAds(idList, ContentType.STRUCTURE, true)
        } else {
            if(item.name!=null) idList.add(item.name!!)
            if(item.name?.let { StringUtils.isAdId(it) } == true){
                presenter.fetchAds(idList, ContentType.AD, true)
            }else{
                presenter.fetchAds(idList, ContentType.PROPERTY, true)
            }
        }
    }

    /**
     * Rental items whose firstFeatures holds more than one entry use category as both name and
     * code; other items use primaryAddress and primaryName. Null name or code is passed on as an
     * empty string.
     */
    private fun openDetailMap(item: PropertyItem) {
        var name: String? = item.primaryAddress
        var code: String? = item.primaryName
        if (StringUtils.isSameCode(item.layout, EstateCategory.RENTAL.type)) {
            if (item.firstFeatures.size > 1) {
                name = item.category
                code = item.category
            }
        }
        // Set before the null checks, so the map fragment is marked initialized even when a
        // missing layout or updatedAt ends the method.
        mapFragment?.mapInitialized = true
        val layout: String = item.layout ?: return
        val updatedAt: String = item.updatedAt ?: return
        val fragment: EstateDetailFragment4 = EstateDetailFragment4.newInstance(
            name.orEmpty(),
            code.orEmpty(),
            layout,
            updatedAt,
            false,
            false,
            false,
            AnalyticsLogger.DisplayMode.MAP
        )
        // Checked after the fragment is built, so while busy the new fragment is made but never
        // shown.
        if(busy) return
        FragmentNavigator.replaceFragment(
            activity,
            fragment,
            null,
            false
        )
    }

    /**
     * Having any click listener makes the root clickable, so taps on empty overlay space are
     * consumed here instead of reaching views beneath it.
     */
    private fun consumeClick(view: View) {}

    /**
     * The only API 30 call, getCurrentWindowMetrics, runs behind an SDK_INT check further down.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun showImagePreview(item: PropertyItem) {
        val inflater: LayoutInflater = activity.getLayoutInflater()
        val view: View = inflater.inflate(R.layout.mapbox_image_preview, null)
        view.setBackgroundColor(
            ContextCompat.getColor(
                activity,
                R.color.image_viewer_background_color
            )
        )
        val preview_root_view: View = view.findViewById(R.id.preview_root_view)
        val image_preview_pager: ControlViewPager =
            preview_root_view.findViewById(R.id.main_image_preview)
        val preview_page_indicator: PreviewViewPager =
            preview_root_view.findViewById(R.id.sub_image_preview)
        val background_color: Int = ContextCompat.getColor(
            activity,
            R.color.alpha_0
        )
        // The root needs this listener so that taps on it are consumed; see consumeClick.
        preview_root_view.setOnClickListener { view -> consumeClick(view) }
        val preview_header_close: View = preview_root_view.findViewById(R.id.preview_header_close)
        preview_header_close.setOnClickListener { view -> onCloseClicked(view) }
        val mapDetailBtn: TextView =
            preview_root_view.findViewById(R.id.preview_detail_btn)
        mapDetailBtn.visibility = View.VISIBLE
        mapDetailBtn.setOnClickListener { view -> onDetailClicked(item, view) }
        val preview_header_count: TextView =
            preview_root_view.findViewById(R.id.preview_header_count)
        // An empty tag list still counts as one page, so the header reads 1 over a count of 1.
        val size: Int = if (item.tags.size == 0) 1 else item.tags.size
        preview_header_count.text =
            (1).toString() + " / " + StringUtils.formatCount(size)
        // The same map instance is passed to both the photo adapter and the thumbnail adapter.
        val galleryImages = HashMap<String, Bitmap>()
        val apPhoto = PhotoPagerAdapter(activity, item.tags, galleryImages)

        apPhoto.setBackgroundColor(background_color)
        apPhoto.setTextBackgroundColor(ContextCompat.getColor(activity, R.color.alpha_80))

        val zoomControls =
            view.findViewById<PhotoZoomControl>(R.id.details_estate_zoom)
        // Called before the adapter and start position are set, so it receives the pager's
        // position at that moment; the lambda looks up the current photo view each time it is
        // called.
        PhotoZoomManager.getInstance().attachControl(
            zoomControls,
            image_preview_pager.currentItem,
            size
        ) { apPhoto.getPhotoView() }
        // Arrows are shown only when there is more than one image.
        if (item.tags.size > 1) {
            val list_image_left_arrow: ImageView =
                preview_root_view.findViewById(R.id.list_image_left_arrow)
            val list_image_right_arrow: ImageView =
                preview_root_view.findViewById(R.id.list_image_right_arrow)
            val previousImage = BitmapFactory.decodeResource(
                activity.getResources(),
                R.drawable.img_arrow_left
            )
            list_image_left_arrow.setImageBitmap(previousImage)
            list_image_left_arrow.visibility = View.VISIBLE
            // Mirroring the left arrow bitmap horizontally with preScale(-1, 1) gives the right
            // arrow, so a single drawable serves both buttons.
            val matrix = Matrix()
            matrix.preScale(-1.0f, 1.0f)
            val nextImage = Bitmap.createBitmap(
                previousImage,
                0,
                0,
                previousImage.width,
                previousImage.height,
                matrix,
                false
            )
            list_image_right_arrow.setImageBitmap(nextImage)
            list_image_right_arrow.visibility = View.VISIBLE
            list_image_left_arrow.setOnClickListener { view -> onPreviousClicked(image_preview_pager, item, preview_root_view, view) }
            list_image_right_arrow.setOnClickListener { view -> onNextClicked(image_preview_pager, item, preview_root_view, view) }
        }

        image_preview_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

                EstateDetailViews.updateImagePreview(
                    image_preview_pager,
                    item.tags.size,
                    state,
                    preview_root_view
                )
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) = Unit

            // The thumbnail index comes from EstateMapper.nextPageIndex on the pager's current
            // item, not from the position argument. It is pushed to the indicator pager and its
            // adapter, then the zoom manager gets the visible photo's scale limits for that index.
            override fun onPageSelected(position: Int) {
                val selectedPosition = EstateMapper.nextPageIndex(
                    image_preview_pager.currentItem,
                    item.tags.size
                )
                preview_page_indicator.currentItem = selectedPosition

                // Only an ImagePagerAdapter carries selectedPosition; with one image no indicator
                // adapter is set and this step is skipped.
                if (preview_page_indicator.adapter != null && preview_page_indicator.adapter is ImagePagerAdapter) {
                    (preview_page_indicator.adapter as ImagePagerAdapter).selectedPosition =
                        selectedPosition
                    preview_page_indicator.adapter?.notifyDataSetChanged()
                }
                val adapter: PhotoPagerAdapter? = image_preview_pager.adapter as? PhotoPagerAdapter
                adapter?.let {
                    val photoView = it.getPhotoView()
                    if (photoView != null) {
                        PhotoZoomManager.getInstance().applyZoom(
                            zoom = photoView.scale,
                            minZoom = photoView.minimumScale,
                            maxZoom = photoView.maximumScale,
                            index = selectedPosition
                        )
                    }
                }
            }
        })
        image_preview_pager.setAdapter(apPhoto)
        // Starting at 50 times the tag count puts the pager far from index 0, so it can move
        // backwards, while the position is still a whole multiple of the count. For 3 tags the
        // start is 150.
        image_preview_pager.currentItem = item.tags.size * 50
        if (item.tags.size > 1) {
            val apIndicator =
                ImagePagerAdapter(activity, item.tags, galleryImages)
            preview_page_indicator.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
            })
            apIndicator.setPreviewBackground(background_color)
            apIndicator.viewPager = image_preview_pager
            apIndicator.selectedUrl = item.layout
            preview_page_indicator.setAdapter(apIndicator)
            val pagerPosition: Int = image_preview_pager.currentItem
            // All three branches reduce to pagerPosition modulo the tag count. With 3 tags, 150
            // gives (151 % 3) - 1 = 0, and 152 gives 153 % 3 = 0, which maps to 2.
            var indicatorIndex = (pagerPosition + 1) % item.tags.size
            if (pagerPosition == 0) {
                indicatorIndex = 0
            } else if (indicatorIndex == 0) {
                indicatorIndex = item.tags.size - 1
            } else {
                indicatorIndex -= 1
            }
            preview_page_indicator.currentItem = indicatorIndex
            preview_page_indicator.clipToPadding = false

            // Window width in pixels, from window metrics on API 30 and above and from the default
            // display size below that.
            var width = 0
            width = if (Build.VERSION.SDK_INT >= 30) {
                val windowMetrics = activity.getWindowManager().getCurrentWindowMetrics()
                val bounds = windowMetrics.getBounds()
                bounds.width()
            } else {
                val display: Display = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val sizes: Point = Point()
                display.getSize(sizes)
                sizes.x
            }
            // Forty percent padding on each side leaves the middle fifth for the selected
            // thumbnail. At 1080 px wide that is 432 px per side and 216 px in the middle, and
            // clipToPadding false keeps the neighbouring thumbnails drawn inside the padding.
            preview_page_indicator.setPadding(
                (width * 0.4).toInt(),
                0,
                (width * 0.4).toInt(),
                0
            )
            preview_page_indicator.pageMargin = 1
            preview_page_indicator.setBackgroundColor(background_color)
        } else {
            preview_page_indicator.visibility = View.GONE
        }
        // A swipe reported by the pager slides the overlay root out in that direction.
        image_preview_pager.setCallback(object : ControlViewPager.SwipeListener {
            override fun onSwipe(controlViewPagerCallBack: SwipeDirection) {
                SearchViewHelper.slideOutPager(activity, controlViewPagerCallBack, R.id.preview_root_view)
            }
        })

        val listener: Animation.AnimationListener = object :
            Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // This is what clears the busy flag set by show() on the direct path, once the
            // overlay's animation finishes.
            override fun onAnimationEnd(animation: Animation) {
                busy = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }
        activity.showTopOverlay(
            view,
            -1,
            -1,
            0,
            0,
            listener
        )
    }

    /**
     * Only dismisses the overlay; busy and the item's request flag are left as they are.
     */
    private fun onCloseClicked(view: View) {
        activity.dismissOverlay()
    }

    /**
     * The map-search screen log is sent only when no onDetail callback was given. The overlay
     * slides down first, and because invoke() returns Unit, openDetailMap runs only when onDetail
     * is null.
     */
    private fun onDetailClicked(item: PropertyItem, view: View) {
        if (onDetail == null) AnalyticsLogger.sendScreenLog(
            activity,
            PageScreen.MAP_SEARCH,
            "minidtail",
            "detail",
            "0",
            intentManager.articleKind?.code
        )
        SearchViewHelper.slideOutPager(activity, SwipeDirection.SWIPE_DOWN, R.id.preview_root_view)
        onDetail?.invoke() ?: openDetailMap(item)

    }

    /**
     * The pager is not moved below 0. The value 2 passed on matches
     * ViewPager.SCROLL_STATE_SETTLING.
     */
    private fun onPreviousClicked(
        mainPager: ControlViewPager,
        item: PropertyItem,
        view: View?,
        previousImage: View
    ) {
        if (mainPager.currentItem > 0) {
            mainPager.currentItem = mainPager.currentItem - 1
        }
        view?.let { EstateDetailViews.updateImagePreview(mainPager, item.tags.size, 2, it) }
    }

    private fun onNextClicked(
        mainPager: ControlViewPager,
        item: PropertyItem,
        view: View?,
        nextImage: View
    ) {
        // No upper bound is checked here, unlike in the previous-arrow handler.
        mainPager.currentItem = mainPager.currentItem + 1
        view?.let { EstateDetailViews.updateImagePreview(mainPager, item.tags.size, 2, it) }
    }

    /**
     * Compares the layout with == against the rental type, while openDetailMap uses
     * StringUtils.isSameCode for the same comparison.
     */
    fun show(item: PropertyItem) {
        busy = true
        if(item.layout == EstateCategory.RENTAL.type) {
            fetchAndShowImages(item)
        } else {
            showImagePreview(item)
        }
    }

    init {
        // Casting the application context throws ClassCastException when the application is not an
        // IntentManager.
        intentManager = activity.applicationContext as IntentManager
    }
}
