/*
 * Binds recommended property items into RecyclerView rows, one row layout per item, and opens a
 * full-screen photo preview over the activity when a row image is tapped. Each ItemViewHolder
 * picks what to show from the item's category: price, info lines, image and favorite state. Taps
 * on a row, its favorite area or a placeholder image go to the single OnItemClickListener, if one
 * is set. A tap on a rental image may first fetch image URLs through RentAdsApiService, store them
 * on the item, and only then build the preview. The preview wires a main pager, a strip of smaller
 * pages, arrows, a zoom control and a detail button that opens the detail fragment.
 */
package savecondition

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.facebook.drawee.view.SimpleDraweeView

import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SwipeDirection

import app.estate.ui.EstateInfoBase
import app.estate.ui.ImagePagerAdapter
import ui.PhotoPagerAdapter
import app.estate.ui.PropertyItem

import app.dialog.AvailableAreaDialogFragment
import app.extensions.isNoImageUrl

import app.listing.ResultCallback2
import app.listing2.PropertyGroup

import app.api.RentAdsApiService

import app.tabs.createScaleAnimation

import app.util2.AnalyticsLogger
import app.util2.EstateMapper
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ImageLoader
import app.util2.EstateTextFormatter
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils

import app.util3.getPrimaryValue
import app.util3.getSecondaryValue

import inquiry.EstateDetailViews
import inquiry.PhotoZoomManager

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.logic.PhotoZoomControl
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager

/**
 * listInfoItem is the list given to the constructor, not a copy, so updateItems clears and refills
 * that same list for anyone else holding the reference.
 */
class RecommendListAdapter(
    private val fragment: TopChildFragment?,
    private val topActivity: TopActivity,
    val listInfoItem: MutableList<PropertyItem> = mutableListOf()
) :
    RecyclerView.Adapter<RecommendListAdapter.ItemViewHolder>() {

    /**
     * Callbacks the host registers with setOnItemClickListener. Until one is set, row, favorite,
     * placeholder and close events are dropped.
     */
    interface OnItemClickListener {
        /**
         * Raised from the favorite area. For new apartments the item is the PropertyItem itself;
         * otherwise it is the first entry of item.items.
         */
        fun onItemClick(item: EstateInfoBase, holder: ItemViewHolder, position: Int)
        /**
         * Raised both by a plain row tap and by a tap on the new-apartment placeholder image, with
         * the row's position and the whole backing list.
         */
        fun onImageClick(position: Int, items: List<PropertyItem>)
        /**
         * Raised after the preview's detail button has started opening the detail screen.
         */
        fun onCloseClick()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(listInfoItem[position], position)
    }

    /**
     * Inflating with the parent but attachToRoot false gives the row the parent's layout params
     * while leaving the attach to RecyclerView.
     */
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layoutInflater = LayoutInflater.from(topActivity)
        val view = layoutInflater.inflate(
            R.layout.recommend_list_item,
            parent, false
        )
        return ItemViewHolder(view)
    }

    /**
     * Shared by every holder through the inner-class link; read at click time, so setting it after
     * binding still takes effect.
     */
    private var itemClickListener: OnItemClickListener? = null
    override fun getItemCount(): Int {
        return listInfoItem.size
    }

    /**
     * Replaces the whole contents and redraws every row. An empty list empties the adapter.
     */
    fun updateItems(newListInfoItem: List<PropertyItem>) {
        listInfoItem.clear()
        listInfoItem.addAll(newListInfoItem)
        notifyDataSetChanged()
    }

    /**
     * Caches the row's child views once per inflated layout, since holders are reused across
     * positions and bind runs again on each reuse.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // View
        private val title: TextView
        private val image: SimpleDraweeView
        private val imageLayout: RelativeLayout
        private val magnifier: ImageView
        private val typeLabel: TextView
        private val priceView: TextView
        private val info1: TextView
        private val info2: TextView
        private val address: TextView
        private val transport: TextView
        private val rentLayout: LinearLayout
        private val depositLabel: TextView
        private val keyLabel: TextView
        private val favoriteLayout: RelativeLayout
        private val favoriteOnIcon: ImageView
        private val favoriteOffIcon: ImageView

        init {
            title = view.findViewById(R.id.recommend_item_name)
            image = view.findViewById(R.id.recommend_item_image)
            imageLayout = view.findViewById(R.id.group_recommend_image)
            magnifier = view.findViewById(R.id.magnifying_glass)
            typeLabel = view.findViewById(R.id.recommend_estate_type_label)
            priceView = view.findViewById(R.id.recommend_item_price)
            info1 = view.findViewById(R.id.recommend_item_building_info1)
            info2 = view.findViewById(R.id.recommend_item_building_info2)
            address = view.findViewById(R.id.recommend_item_address)
            transport = view.findViewById(R.id.recommend_item_transport)
            rentLayout = view.findViewById(R.id.linear_room_rent)
            depositLabel = view.findViewById(R.id.roomDepLabel)
            keyLabel = view.findViewById(R.id.roomKeyLabel)
            favoriteLayout = view.findViewById(R.id.list_item_favorite)
            favoriteOnIcon = view.findViewById(R.id.favorite_item_on)
            favoriteOffIcon = view.findViewById(R.id.favorite_item_off)
            // The row listener is fixed at creation and reads adapterPosition at tap time, so it
            // keeps matching the item even after the holder is rebound elsewhere.
            view.setOnClickListener { v -> onItemClick(this@RecommendListAdapter, this, v) }
        }

        private fun onItemClick(adapter: RecommendListAdapter, holder: ItemViewHolder, view: View?) {
            val listener = adapter.itemClickListener
            listener?.onImageClick(holder.adapterPosition, adapter.listInfoItem)
        }

        /**
         * The category from categoryCode decides every text and the image path. Each branch must
         * assign priceText, info1Text and info2Text, and an unknown or missing category gets empty
         * strings. Views such as rentLayout and transport are only changed in some branches, so a
         * recycled row can keep visibility set by an earlier bind.
         */
        fun bind(item: PropertyItem, position: Int) {
            title.text = item.displayName
            val type = item.categoryCode
            val category = EstateCategory.findByType(type)
            typeLabel.setTextOrHide(category?.textLabel)
            bindFavorite(item, position)
            address.text = item.owner
            // The transport line is filled from the first photo's source field, not from a station
            // field.
            val transportText = item.photos?.firstOrNull()?.source
            transport.setTextOrHide(transportText)

            val priceText: CharSequence?
            val info1Text: String
            val info2Text: String

            when (category) {
                EstateCategory.RENTAL -> {
                    rentLayout.visibility = View.VISIBLE
                    bindItemImage(item, imageLayout, image, magnifier)
                    val room = item.items.firstOrNull()
                    if (room != null) {
                        // For rentals the second formatPrice argument is the room's stationName,
                        // which is appended after the fixed management-cost prefix; the other
                        // categories pass null and get the price alone.
                        priceText = formatPrice(room.roomLayout, room.stationName)
                        depositLabel.text = HtmlCompat.fromHtml("<B>${room.areaName}</B>", HtmlCompat.FROM_HTML_MODE_COMPACT)
                        keyLabel.text = HtmlCompat.fromHtml("<B>${room.stationLine}</B>", HtmlCompat.FROM_HTML_MODE_COMPACT)
                        info1Text = ""
                        // Builds a four-part line where each missing part becomes "-". For example
                        // with shortTitle "1LDK", an empty catchCopy and subtitle2 "5F" it starts
                        // "1LDK / - / 5F / " followed by the joinYearAndEra result.
                        info2Text = EstateDetailViews.orDefault(room.shortTitle, "-") + " / " +
                                EstateDetailViews.orDefault(StringUtils.formatValue(room.catchCopy), "-") + " / " +
                                EstateDetailViews.orDefault(room.subtitle2, "-") + " / " +
                                StringUtils.joinYearAndEra(room.contractType, room.price2)
                    } else {
                        priceText = ""
                        info1Text = ""
                        info2Text = ""
                    }
                }
                EstateCategory.USED_APARTMENT -> {
                    rentLayout.visibility = View.GONE
                    bindListImage(item, imageLayout, image, magnifier)
                    val detail = item.items.firstOrNull()
                    if (detail != null) {
                        priceText = formatPrice(detail.roomLayout, null)
                        info1Text = EstateDetailViews.orDefault(detail.floor, "-") + "階 / " +
                                EstateDetailViews.orDefault(StringUtils.formatValue(item.memo2), "-") + " / " +
                                EstateDetailViews.orDefault(detail.subtitle2, "-") + " / " +
                                EstateTextFormatter.joinMainAndSub(item.externalId, detail.price2, false)
                        info2Text = ""
                    } else {
                        priceText = ""
                        info1Text = ""
                        info2Text = ""
                    }
                }
                EstateCategory.NEW_APARTMENT -> {
                    rentLayout.visibility = View.GONE
                    bindListImage(item, imageLayout, image, magnifier)
                    // When this flag is set the row shows fixed resource texts instead of item
                    // data, and hides the transport line that the shared code above may have just
                    // filled.
                    if (item.isNewApartmentAvailable) {
                        priceText = topActivity.getText(R.string.poor_property_price_custom_font)
                        address.text = topActivity.getText(R.string.poor_property_website_in_line)
                        info1Text = ""
                        info2Text = ""
                        transport.visibility = View.GONE
                    } else {
                        priceText = formatPrice(item.metadata, null)
                        // The trailing ?: "-" only matters if orDefault returns null; info1Text
                        // and info2Text are non-null Strings.
                        info1Text = EstateDetailViews.orDefault(StringUtils.formatValue(item.memo2), "-") ?: "-"
                        info2Text = EstateDetailViews.orDefault(item.displayLabelValue, "-") ?: "-"
                    }
                }
                EstateCategory.NEW_HOUSE -> {
                    rentLayout.visibility = View.GONE
                    bindListImage(item, imageLayout, image, magnifier)
                    val detail = item.items.firstOrNull()
                    if (detail != null) {
                        priceText = formatPrice(detail.roomLayout, null)
                        info1Text = EstateDetailViews.orDefault(StringUtils.formatValue(detail.photoDesc), "-") ?: "-"
                        info2Text = EstateDetailViews.orDefault(detail.subtitle2, "-") ?: "-"
                    } else {
                        priceText = ""
                        info1Text = ""
                        info2Text = ""
                    }
                }
                EstateCategory.USED_HOUSE -> {
                    rentLayout.visibility = View.GONE
                    bindListImage(item, imageLayout, image, magnifier)
                    val detail = item.items.firstOrNull()
                    if (detail != null) {
                        priceText = formatPrice(detail.roomLayout, null)
                        info1Text = EstateDetailViews.orDefault(StringUtils.formatValue(detail.photoDesc), "-") + " / " +
                                EstateDetailViews.orDefault(detail.subtitle2, "-") + " / " +
                                EstateTextFormatter.joinMainAndSub(item.externalId, detail.price2, false)
                        info2Text = ""
                    } else {
                        priceText = ""
                        info1Text = ""
                        info2Text = ""
                    }
                }
                EstateCategory.LAND -> {
                    rentLayout.visibility = View.GONE
                    bindListImage(item, imageLayout, image, magnifier)
                    val detail = item.items.firstOrNull()
                    if (detail != null) {
                        priceText = formatPrice(detail.roomLayout, null)
                        // Land rows show only a labelled area taken from detail.thumbnail, with
                        // "-" when it is missing.
                        info1Text = "土地面積：${EstateDetailViews.orDefault(detail.thumbnail, "-")}"
                        info2Text = ""
                    } else {
                        priceText = ""
                        info1Text = ""
                        info2Text = ""
                    }
                }
                else -> {
                    priceText = ""
                    info1Text = ""
                    info2Text = ""
                }
            }

            priceView.text = priceText
            info1.setTextOrHide(info1Text)
            info2.setTextOrHide(info2Text)
        }

        /**
         * New apartments are favorited as the item itself, every other type as its first child
         * entry. The type lookup here uses EstateType.findByCode while bind uses
         * EstateCategory.findByType.
         */
        private fun bindFavorite(item: PropertyItem, position: Int) {
            val type = item.categoryCode
            val fav = when (EstateType.findByCode(type)) {
                EstateType.NEW_APARTMENT -> item
                else -> item.items.first()
            }
            updateFavoriteIcon(fav)
            // The click captures fav and the bind-time position, so the listener is replaced on
            // every bind to keep the captured values current.
            favoriteLayout.setOnClickListener { this@ItemViewHolder.onFavoriteClick(this@RecommendListAdapter, fav, this, position, it) }
        }

        private fun onFavoriteClick(adapter: RecommendListAdapter, item: EstateInfoBase, holder: ItemViewHolder, position: Int, view: View) {
            val listener = adapter.itemClickListener
            listener?.onItemClick(item, holder, position)
        }

        /**
         * Public so the host can refresh one row after changing favorites, passing hasAnimation to
         * play the scale effect. Exactly one of the on and off icons is visible afterwards; an
         * item with no primary value leaves the icons as they were.
         */
        fun updateFavoriteIcon(baseItem: EstateInfoBase, hasAnimation: Boolean = false) {
            val key = baseItem.getPrimaryValue() ?: return
            val isStored = FavoriteHelper.isFavorite(topActivity, key)
            if (isStored) {
                favoriteOnIcon.visibility = View.VISIBLE
                favoriteOffIcon.visibility = View.INVISIBLE
            } else {
                favoriteOnIcon.visibility = View.INVISIBLE
                favoriteOffIcon.visibility = View.VISIBLE
            }
            // A running animation is cleared first so a reused row or a quick second toggle does
            // not keep playing an old scale effect.
            if (favoriteOnIcon.animation != null) {
                favoriteOnIcon.clearAnimation()
            }
            // The animation plays only when the item became or stayed a favorite; turning it off
            // just swaps icons.
            if (hasAnimation && isStored) {
                favoriteOnIcon.startAnimation(favoriteOnIcon.createScaleAnimation())
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.itemClickListener = onItemClickListener
    }

    /**
     * Builds the preview overlay from item.images and hands it to the activity. Nothing happens
     * when the fragment is null or not added, or the item is null or has no images. The analytics
     * log is still sent first in those cases.
     */
    @TargetApi(Build.VERSION_CODES.R)
    @SuppressLint("IntentReset", "InflateParams", "ClickableViewAccessibility")
    private fun showImagePreview(item: PropertyItem?) {
        AnalyticsLogger.sendScreenLog(this@RecommendListAdapter.topActivity, PageScreen.RECOMMEND_VIEW,
                "estlist", "img", (listInfoItem.indexOf(item) + 1).toString(), null)

        fragment?.let {
            if (it.isAdded) {
                item?.takeIf { it.images.isNotEmpty() }?.let {
                    val containerView = LayoutInflater.from(topActivity).inflate(R.layout.bookmark_image_preview, null)
                    containerView.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.image_viewer_background_color))
                    val imagePreview = containerView.findViewById<View>(R.id.preview_root_view)
                    imagePreview.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.alpha_0))
                    val mainPager: ControlViewPager = imagePreview.findViewById(R.id.main_image_preview)
                    val subImagePreview: PreviewViewPager = imagePreview.findViewById(R.id.sub_image_preview)
                    val previewTransparent = ContextCompat.getColor(topActivity, R.color.alpha_0)

                    imagePreview.setOnClickListener {
                        onPreviewRootClick(it)
                    }

                    val headerCount: TextView = imagePreview.findViewById(R.id.preview_header_count)
                    // The counter always starts at image 1, matching the start position chosen for
                    // the main pager below.
                    headerCount.text = "1 / ${StringUtils.formatCount(it.images.size)}"
                    val headerClose = imagePreview.findViewById<View>(R.id.preview_header_close)
                    headerClose.setOnClickListener { this.closeImagePreview(it) }

                    // One cache map is passed to both the main and strip adapters, so each can
                    // reuse bitmaps the other has loaded.
                    val caches = HashMap<String, Bitmap>()
                    val adapter = PhotoPagerAdapter(this@RecommendListAdapter.topActivity, it.images, caches)
                    adapter.setBackgroundColor(previewTransparent)
                    adapter.setTextBackgroundColor(ContextCompat.getColor(topActivity, R.color.alpha_80))
                    val photoZoomControl = containerView.findViewById<PhotoZoomControl>(R.id.details_estate_zoom)
                    PhotoZoomManager.getInstance().attachControl(photoZoomControl, mainPager.currentItem, it.images.size) { adapter.getPhotoView() }

                    // Arrows are shown only when there is more than one image to move between;
                    // with one image their layout default stays.
                    if (it.images.size > 1) {
                        val leftArrow = imagePreview.findViewById<ImageView>(R.id.list_image_left_arrow)
                        val rightArrow = imagePreview.findViewById<ImageView>(R.id.list_image_right_arrow)
                        val arrowLeftIcon = BitmapFactory.decodeResource(topActivity.resources, R.drawable.img_arrow_left)
                        leftArrow.setImageBitmap(arrowLeftIcon)
                        leftArrow.visibility = View.VISIBLE
                        val matrix = Matrix()
                        // A horizontal scale of -1 mirrors the left arrow bitmap, so the right
                        // arrow needs no drawable of its own.
                        matrix.preScale(-1f, 1f)
                        val rotated = Bitmap.createBitmap(arrowLeftIcon, 0, 0, arrowLeftIcon.width, arrowLeftIcon.height, matrix, false)
                        rightArrow.setImageBitmap(rotated)
                        rightArrow.visibility = View.VISIBLE
                        leftArrow.setOnClickListener { v -> this.onLeftArrowClick(mainPager, it, imagePreview, v) }
                        rightArrow.setOnClickListener { v -> this.onRightArrowClick(mainPager, it, imagePreview, v) }
                    }

                    // The listener is added before the adapter and start position are set, so the
                    // first currentItem change below also goes through onPageSelected.
                    mainPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        override fun onPageSelected(position: Int) {
                            // The strip index comes from EstateMapper.nextPageIndex with the main
                            // pager's current position and the image count, not from the position
                            // argument.
                            val adjPos = EstateMapper.nextPageIndex(mainPager.currentItem, it.images.size)
                            subImagePreview.currentItem = adjPos
                            val subAdapter = subImagePreview.adapter
                            if (subAdapter != null && subAdapter is ImagePagerAdapter) {
                                subAdapter.selectedPosition = adjPos
                                subAdapter.notifyDataSetChanged()
                            }
                            val pagerAdapter = mainPager.adapter as? PhotoPagerAdapter
                            // The current photo's scale and limits are handed to the zoom manager
                            // together with the mapped index, so the zoom control follows the
                            // newly selected page.
                            pagerAdapter?.getPhotoView()?.let {
                                PhotoZoomManager.getInstance().applyZoom(it.scale, it.minimumScale, it.maximumScale, adjPos)
                            }
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                            EstateDetailViews.updateImagePreview(mainPager, it.images.size, state, imagePreview)
                        }
                    })
                    mainPager.adapter = adapter
                    // The start position is a multiple of the image count, so it lines up with the
                    // first image; with 4 images the pager starts at 200.
                    mainPager.currentItem = it.images.size * 50

                    if (it.images.size > 1) {
                        val subAdapterSub = ImagePagerAdapter(this@RecommendListAdapter.topActivity, it.images, caches)
                        // The strip registers an empty listener; it follows the main pager through
                        // onPageSelected above rather than driving anything itself.
                        subImagePreview.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                            }

                            override fun onPageSelected(position: Int) {
                            }

                            override fun onPageScrollStateChanged(state: Int) {
                            }
                        })
                        subAdapterSub.setPreviewBackground(previewTransparent)
                        // Giving the strip adapter the main pager lets it act on the main pager
                        // directly.
                        subAdapterSub.viewPager = mainPager
                        subAdapterSub.selectedUrl = it.categoryCode
                        subImagePreview.adapter = subAdapterSub
                        val mainPos = mainPager.currentItem
                        val nextPos = (mainPos + 1) % it.images.size
                        // In this branch there are at least two images and mainPos is size*50, so
                        // nextPos is always 1 and prevPos 0. With 4 images: mainPos 200, nextPos
                        // 201 % 4 = 1, prevPos 0.
                        val prevPos = if (mainPos == 0) 0 else if (nextPos == 0) it.images.size - 1 else nextPos - 1
                        subImagePreview.currentItem = prevPos
                        subImagePreview.clipToPadding = false

                        // WindowMetrics is available from API 30; older devices fall back to the
                        // deprecated Display.getSize, hence the suppression.
                        @Suppress("DEPRECATION")
                        val screenWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            topActivity.windowManager.currentWindowMetrics.bounds.width()
                        } else {
                            val wm = topActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            val display = wm.defaultDisplay
                            val point = Point()
                            display.getSize(point)
                            point.x
                        }
                        // Padding 40% of the screen width on each side, with clipToPadding off,
                        // leaves a centred page with neighbours peeking in. On a 1080 px wide
                        // screen that is 432 px per side and 216 px for the centre page.
                        val padding = (screenWidth * 0.4).toInt()
                        subImagePreview.setPadding(padding, 0, padding, 0)
                        subImagePreview.pageMargin = 1
                        subImagePreview.setBackgroundColor(previewTransparent)
                    } else {
                        subImagePreview.visibility = View.GONE
                    }

                    // The detail button is visible for every preview and captures the previewed
                    // item, not the list position.
                    val detailBtn: TextView = containerView.findViewById(R.id.preview_detail_btn)
                    detailBtn.visibility = View.VISIBLE
                    detailBtn.setOnClickListener { btn -> this.onDetailClick(it, btn) }
                    // A swipe on the main pager is passed on as a direction to slideOutPager,
                    // which targets the preview root view.
                    mainPager.setCallback(object : ControlViewPager.SwipeListener {
                        override fun onSwipe(controlViewPagerCallBack: SwipeDirection) {
                            SearchViewHelper.slideOutPager(this@RecommendListAdapter.topActivity, controlViewPagerCallBack, R.id.preview_root_view)
                        }
                    })
                    // The overlay is owned by the activity from here on; closeImagePreview and
                    // onDetailClick remove it through the activity.
                    topActivity.showTopOverlay(containerView, -1, -1, 0, 0)
                }
            }
        }
    }

    /**
     * Empty on purpose as a handler: having any click listener makes the root consume taps, so
     * they do not reach views under the overlay.
     */
    private fun onPreviewRootClick(view: View) {
    }

    private fun closeImagePreview(view: View) {
        topActivity.dismissOverlay()
    }

    /**
     * The value 2 equals ViewPager's settling scroll state, so updateImagePreview is called the
     * same way as when a swipe settles.
     */
    private fun onLeftArrowClick(mainPager: ControlViewPager, item: PropertyItem, imagePreview: View, view1: View) {
        val isClick = 2
        // Moving left stops at index 0; the large start position means that limit is far away.
        if (mainPager.currentItem > 0) {
            mainPager.currentItem = mainPager.currentItem - 1
        }
        EstateDetailViews.updateImagePreview(mainPager, item.images.size, isClick, imagePreview)
    }

    /**
     * Moving right has no upper check here; the pager itself limits currentItem to its adapter's
     * count.
     */
    private fun onRightArrowClick(mainPager: ControlViewPager, item: PropertyItem, imagePreview: View, view1: View) {
        val isClick = 2
        mainPager.currentItem = mainPager.currentItem + 1
        EstateDetailViews.updateImagePreview(mainPager, item.images.size, isClick, imagePreview)
    }

    /**
     * Sends a fixed "0" as the position in the log, slides the preview out, opens the detail
     * screen for the item's resolved condition and then tells the listener the preview is closed.
     */
    private fun onDetailClick(item: PropertyItem, v: View) {
        AnalyticsLogger.sendScreenLog(topActivity, PageScreen.RECOMMEND_VIEW,
                "estlist", "detail", 0.toString() + "", item.categoryCode)
        SearchViewHelper.slideOutPager(topActivity, SwipeDirection.SWIPE_DOWN, R.id.preview_root_view)
        openDetailFragment(item, item.resolveCondition())
        itemClickListener?.onCloseClick()
    }

    /**
     * Returns null when there is no price label. The label "未定" is replaced by "価格未定", and a
     * non-null second argument is appended after "管理費等" outside the coloured part. Example:
     * ("3000万円", null) gives bold, big, coloured "3000万円" and nothing after it.
     */
    private fun formatPrice(priceLabel: String?, managementAndOtherCost: String?): Spanned? {
        if (priceLabel == null) {
            return null
        }
        var priceText = if (priceLabel == "未定") "価格未定" else priceLabel
        val managementText = if (managementAndOtherCost == null) "" else ("管理費等"+managementAndOtherCost)
        val formatted = "<B><BIG><font color=\"#D73E04\">$priceText</font></BIG>"+managementText+"</B>"
        return HtmlCompat.fromHtml(formatted, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }
    /**
     * Used for all non-rental categories. Click handling and the magnifier are reset first because
     * the row may be recycled; with no category code the image view keeps whatever it showed
     * before.
     */
    private fun bindListImage(item: PropertyItem, imageLayout: RelativeLayout,
                      image: SimpleDraweeView, magnifier: ImageView) {
        imageLayout.setOnClickListener(null)
        magnifier.visibility = View.GONE
        val type = item.categoryCode ?: return

        // New apartments take their image from item.images; every other type uses the title field
        // of the first child entry as the image URL.
        val imageUri: Uri? = if (type == EstateType.NEW_APARTMENT.code) {
            if (item.isNewApartmentAvailable) {
                // Placeholder rows show a fixed drawable and forward taps to the listener instead
                // of opening the preview, and return before the magnifier could be shown.
                image.setActualImageResource(R.drawable.img_poor_properties_square)
                imageLayout.setOnClickListener { v -> this.onPoorPropertyClick(item, v) }
                return
            } else {
                val firstImage = item.images.firstOrNull()
                if (firstImage == null || firstImage.isNoImageUrl)
                    null
                else
                    Uri.parse(item.images.firstOrNull() ?: "")
            }
        } else {
            val room = item.items.firstOrNull()
            if (room?.title.isNoImageUrl)
                null
            else
                Uri.parse(item.items.firstOrNull()?.title ?: "")
        }
        // The Uri.EMPTY check covers an empty string parsed into a Uri, since Uri equality
        // compares the string form.
        if (imageUri == null || imageUri == Uri.EMPTY) {
            image.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, topActivity),
                    topActivity)
            image.setOnClickListener(null)
        } else {
            // Only a successful sized controller gets the preview click and the magnifier. If the
            // class is missing at runtime, the URI is set directly and the image stays without the
            // preview.
            try {
                val controller = ImageLoader.buildSizedController(imageUri)
                image.controller = controller
                imageLayout.setOnClickListener { v -> this.onImageItemClick(item, v) }
                magnifier.visibility = View.VISIBLE
            } catch (ex: NoClassDefFoundError) {
                AnalyticsLogger.traceMethodMessage(
                        RecommendListAdapter::class.java.name,
                        " NoClassDefFoundError:" + ex.message
                )
                image.setImageURI(imageUri, topActivity)
                image.setOnClickListener(null)
            }
        }
    }

    /**
     * Reports the item's index, or -1 if it is no longer in the list.
     */
    private fun onPoorPropertyClick(item: PropertyItem, v: View) {
        itemClickListener?.onImageClick(listInfoItem.indexOf(item), listInfoItem)
    }

    private fun onImageItemClick(item: PropertyItem, v: View) {
        showImagePreview(item)
    }

    /**
     * Rental image binding. Unlike bindListImage, a non-null item always gets the tap handler,
     * even when the no-image drawable is shown, and the magnifier is shown whenever a URI exists
     * even if the sized controller failed.
     */
    private fun bindItemImage(item: PropertyItem?, imageLayout: RelativeLayout,
                      image: SimpleDraweeView, magnifier: ImageView) {
        var imageUri: Uri? = null
        imageLayout.setOnClickListener(null)
        magnifier.visibility = View.GONE
        if (null == item) {
            return
        }
        if (!item.items.firstOrNull()?.title.isNoImageUrl) {
            imageUri = Uri.parse(item.items.firstOrNull()?.title ?: "")
        }

        if (null == imageUri || imageUri == Uri.EMPTY) {
            image.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, topActivity),
                    topActivity)
            magnifier.visibility = View.GONE
        } else {
            try {
                val controller = ImageLoader.buildSizedController(imageUri)
                image.controller = controller
            } catch (ex: NoClassDefFoundError) {
                AnalyticsLogger.traceMethodMessage(
                        RecommendListAdapter::class.java.name,
                        " NoClassDefFoundError:" + ex.message
                )
                image.setImageURI(imageUri, topActivity)
            }
            magnifier.visibility = View.VISIBLE
        }
        // Rental taps go through onImageLayoutClick, which may fetch images before previewing.
        imageLayout.setOnClickListener { v -> this.onImageLayoutClick(item, v) }
    }

    /**
     * isCallRequested marks that a fetch for this item is running or has finished. It is set
     * before the request so further taps do not start a second fetch, and cleared on failure or
     * cancel so a later tap retries. A null result returns with the flag still set, so the next
     * tap opens the preview directly.
     */
    private fun onImageLayoutClick(item: PropertyItem, v: View) {
        // The tapped view is handed to disableForDelay with 500 before anything else runs, so this
        // applies to both the preview path and the fetch path.
        EstateDetailViews.disableForDelay(v, 500)
        if (item.isCallRequested) {
            showImagePreview(item)
        } else {
            item.isCallRequested = true
            val service = RentAdsApiService(topActivity, object: ResultCallback2 {
                override fun onFailure(): Boolean {
                    item.isCallRequested = false
                    return false
                }

                override fun onResult(result: List<PropertyGroup>?) {
                    if (result == null) return

                    item.isCallRequested = true
                    if (!ConditionJsonParser.isNullOrEmptyList(result) && result.size > 0) {
                        // If the first group has no image list, its main and sub URLs are added
                        // one by one when non-empty; otherwise the whole list is appended. Images
                        // are appended, so whatever item.images already held stays in front.
                        if (ConditionJsonParser.isNullOrEmptyList(result[0].imageUrls) || result[0].imageUrls.size <= 0
                        ) {
                            if (StringUtils.textLength(result[0].mainImageUrl) > 0) {
                                item.images.add(result[0].mainImageUrl)
                            }
                            if (StringUtils.textLength(result[0].subImageUrl) > 0) {
                                item.images.add(result[0].subImageUrl)
                            }
                        } else {
                            item.images.addAll(result[0].imageUrls)
                        }
                    }
                    // The first group's main and sub URLs are stored on the item whenever the
                    // result has any group, even if they are empty. hasDisplayableContent checks
                    // these fields for new apartments.
                    if (result.isNotEmpty()) {
                        item.photoUrlValue = result[0].mainImageUrl
                        item.imageUrl = result[0].subImageUrl
                    }
                    showImagePreview(item)
                }

                override fun onCancel() {
                    item.isCallRequested = false
                }
            })

            val items = ArrayList<String>()
            // The request is keyed by the first child's roomCode, with an empty string when it is
            // null. StringUtils.isAdCode on that code picks the AD or PROPERTY content type.
            val externalId = item.items[0].roomCode ?: ""
            items.add(externalId)
            if (StringUtils.isAdCode(externalId)) {
                service.fetchAds(items, ContentType.AD, true)
            } else {
                service.fetchAds(items, ContentType.PROPERTY, true)
            }
        }
    }

    /**
     * True when the item has some image source. Most categories check the first child's memo3 and
     * title plus item.images; new apartments check imageUrl, photoUrlValue and item.images.
     * Unknown categories are always false.
     */
    fun hasDisplayableContent(item: PropertyItem): Boolean {
        var isImageUrlExisting = false
        when (EstateCategory.findByType(item.categoryCode)) {
            EstateCategory.RENTAL,
            EstateCategory.USED_APARTMENT, EstateCategory.NEW_HOUSE, EstateCategory.USED_HOUSE, EstateCategory.LAND -> if (item.items.firstOrNull()?.memo3.isNoImageUrl &&
                    item.items.firstOrNull()?.title.isNoImageUrl && item.images.isEmpty()) {
                isImageUrlExisting = false
            } else {
                isImageUrlExisting = true
            }
            EstateCategory.NEW_APARTMENT -> if (item.imageUrl.isNoImageUrl &&
                    item.photoUrlValue.isNoImageUrl && item.images.isEmpty()) {
                isImageUrlExisting = false
            } else {
                isImageUrlExisting = true
            }
            else -> isImageUrlExisting = false
        }
        return isImageUrlExisting
    }

    /**
     * Opens the detail screen only when baseItem has both a primary and a secondary value and
     * FragmentNavigator.tryLock returns false. A true result is treated as navigation being
     * blocked.
     */
    fun openDetailFragment(item: PropertyItem, baseItem: EstateInfoBase?) {
        if (baseItem == null) {
            return
        }
        val primaryValue = baseItem.getPrimaryValue() ?: return
        val secondaryValue = baseItem.getSecondaryValue() ?: return
        if (FragmentNavigator.tryLock()) {
            return
        }
        topActivity.setTitleAndColor(item.categoryCode, item.displayName)
        val fragmentManager = topActivity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val type = item.categoryCode ?: ""
        val categoryName = item.displayName ?: ""
        // The item is marked selected and the title is set before the branch below, so both happen
        // even when the URL path is taken instead.
        item.isSelected = true
        // Items with this flag open a URL from roomCountText through AvailableAreaDialogFragment;
        // the transaction begun above is then left uncommitted.
        if (item.isNewApartmentAvailable) {
            AvailableAreaDialogFragment.openUrl(topActivity, item.roomCountText)
            return
        }
        fragmentTransaction.replace(
            R.id.container, EstateDetailFragment4.newInstance(
                xid = primaryValue, bid = secondaryValue, kind = type, name = categoryName
            )
        )
        // Adding to the back stack lets Back return to this list from the detail fragment. The
        // commit goes through the activity's pending fragment manager rather than straight to the
        // transaction.
        fragmentTransaction.addToBackStack(null)
        topActivity.getPendingFragmentManager().commitTransaction(fragmentTransaction)
    }
}
