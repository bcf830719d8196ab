/*
 * Binds each PropertyItem into a card page for a ViewPager: a kind badge coloured by
 * EstateCategory, address, transport line, a price and details block laid out per category, an
 * image, and an inquiry button. Rental cards first fetch details through RentAdsApiService and
 * bind the image in its callback, with the item's isCallRequested flag limiting this to one
 * request per item; other kinds bind the image at once. Tapping a card opens
 * EstateDetailFragment4, tapping the button opens DataRequestFragment, and tapping the image opens
 * a full-screen overlay. That overlay has a main photo pager and, when there are several images, a
 * thumbnail strip kept in step with it. The companion functions receive the adapter explicitly to
 * reach its activity and fragment.
 */
package app.estate.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SwipeDirection
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.api.RentAdsApiService
import app.util2.AnalyticsLogger
import app.util2.ConditionJsonParser
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.ImageLoader
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import inquiry.PhotoZoomManager
import ui.PhotoPagerAdapter
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.logic.PhotoZoomControl
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager

/**
 * 地図検索のページャーアダプター
 */
class EstateMapPagerAdapter(
    private val activity: TopActivity,
    private val estatePinItems: List<PropertyItem>,
    private val fragment: TopChildFragment?
) : PagerAdapter() {

    /**
     * Set in setPrimaryItem to the page view and item the pager currently treats as primary, so
     * both follow the card in view as the selection changes.
     */
    private var currentView: View? = null
    private var currentItem: PropertyItem? = null

    /**
     * Each page's key is its own root view (see instantiateItem and isViewFromObject), so removing
     * the key from the container discards the card.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
    }

    /**
     * Inflates the card, fills the fields every kind shares, then branches on the category derived
     * from item.kind. Every known branch sets the badge label and the price line and chooses how
     * many info lines stay visible. The card is attached to the container here and returned as its
     * own key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(activity)
        // Inflated without a parent; the view gets its layout params only when addView attaches it
        // at the end.
        val layout = inflater.inflate(R.layout.search_map_official_pager_normal_item, null)

        val item = estatePinItems.getOrNull(position) ?: return Any()
        // Null when kind maps to no known category; the badge then keeps its layout colour, and
        // the when below takes the empty else branch, so price, info lines and image are left as
        // the layout provides them.
        val type = EstateCategory.fromKind(item.kind)

        val nameTextView = layout.findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = item.headline

        //estate_kindの枠の部分をデータに応じて色変更
        val estateKind = layout.findViewById<TextView>(R.id.estate_kind)
        // The kind badge's background must be a GradientDrawable for this cast. A stroke width of
        // 0 removes the border, and the fill colour below is set only when the kind maps to a known
        // category.
        val bgSaleKind = estateKind.background
        (bgSaleKind as GradientDrawable).apply {
            setStroke(0, ContextCompat.getColor(activity, R.color.estate_kind_over_bg_color))
        }
        estateKind.setTextColor(ContextCompat.getColor(activity, R.color.white))
        //枠の背景色を変更
        if (type != null) {
            // The fill comes from the category's bgColor resource, so for example a rental card's
            // badge takes the RENTAL colour.
            bgSaleKind.setColor(activity.getColor(type.bgColor))
        }
        val addressTextView = layout.findViewById<TextView>(R.id.list_item_address)
        addressTextView.text = item.owner

        //電車区間
        val transportTextView = layout.findViewById<TextView>(R.id.list_item_transport)
        // Shows the source of the first entry in photos; the line is hidden both when photos is
        // null and when it is empty, so such an item leaves no blank row.
        if (item.photos != null) {
            if (!item.photos!!.isEmpty()) {
                transportTextView.text = item.photos!![0].source
                transportTextView.visibility = View.VISIBLE
            } else {
                transportTextView.visibility = View.GONE
            }
        } else {
            transportTextView.visibility = View.GONE
        }

        //第二区間
        val priceTextView = layout.findViewById<TextView>(R.id.list_item_price)
        val buildingInfo1TextView = layout.findViewById<TextView>(R.id.list_item_building_info1)

        //第三区間
        val buildingInfo2TextView = layout.findViewById<TextView>(R.id.list_item_building_info2)
        // Made visible on every card first because USED_APARTMENT, USED_HOUSE and LAND hide it
        // again, while rental, new apartment and new house fill it.
        buildingInfo2TextView.visibility = View.VISIBLE

        when (type) {
            EstateCategory.RENTAL -> {
                // Only the rental branch goes through the details request; its image is bound
                // later from the response, or at once if a request for this item was already sent.
                loadDetailsThenBind(item, layout)
                estateKind.text = type.textLabel
                // Price in bold, large red text, followed by the 管理費等 label and displayLabel;
                // HtmlCompat turns the markup into styled spans.
                val pirceText =
                    "<B><BIG><font color=\"#FF0000\">${item.metadata}</font></BIG> 管理費等${item.displayLabel}</B>"
                priceTextView.text = HtmlCompat.fromHtml(pirceText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                val infoText =
                    "<B><BIG>敷金：${item.roomType}　礼金：${item.notice}</BIG></B>"
                buildingInfo1TextView.text =
                    HtmlCompat.fromHtml(infoText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                // Four parts joined by " / ": tagValue, memo2 and displayLabelValue each replaced
                // by "-" when missing, then EstateTextFormatter.joinMainAndSub of externalId and
                // roomTypeText.
                buildingInfo2TextView.text =
                    EstateDetailViews.orDefault(item.tagValue, "-") + " / " + EstateDetailViews.orDefault(
                        item.memo2,
                        "-"
                    ) + " / " + EstateDetailViews.orDefault(
                        item.displayLabelValue,
                        "-"
                    ) + " / " + EstateTextFormatter.joinMainAndSub(item.externalId, item.roomTypeText)
            }
            EstateCategory.USED_APARTMENT -> {
                bindImage(item, layout)
                estateKind.text = type.textLabel
                val pirceText = "<B><BIG><font color=\"#FF0000\">${item.metadata}</font></BIG></B>"
                priceTextView.text = HtmlCompat.fromHtml(pirceText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                // The 階 suffix is appended even to the "-" default, so a missing floorText shows
                // as "-階".
                val infoText =
                    EstateDetailViews.orDefault(item.floorText, "-") + "階" + " / " + EstateDetailViews.orDefault(
                        item.memo2,
                        "-"
                    ) + " / " + EstateDetailViews.orDefault(
                        item.displayLabelValue,
                        "-"
                    ) + " / " + EstateTextFormatter.joinMainAndSub(
                        item.externalId,
                        item.roomTypeText
                    )
                buildingInfo1TextView.text = infoText
                buildingInfo2TextView.visibility = View.GONE
            }
            EstateCategory.NEW_APARTMENT -> {
                bindImage(item, layout)
                estateKind.text = type.textLabel
                val pirceText = "<B><BIG><font color=\"#FF0000\">${item.metadata}</font></BIG></B>"
                priceTextView.text = HtmlCompat.fromHtml(pirceText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                // Unlike the used-apartment card, memo2 and displayLabelValue go on two separate
                // lines instead of one joined line.
                buildingInfo1TextView.text = EstateDetailViews.orDefault(item.memo2, "-")

                buildingInfo2TextView.text =
                    EstateDetailViews.orDefault(item.displayLabelValue, "-")
            }
            EstateCategory.NEW_HOUSE -> {
                bindImage(item, layout)
                estateKind.text = type.textLabel
                val pirceText = "<B><BIG><font color=\"#FF0000\">${item.metadata}</font></BIG></B>"
                priceTextView.text = HtmlCompat.fromHtml(pirceText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                buildingInfo1TextView.text = EstateDetailViews.orDefault(item.houseInfo, "-")
                buildingInfo2TextView.text =
                    EstateDetailViews.orDefault(item.displayLabelValue, "-")
            }
            EstateCategory.USED_HOUSE -> {
                bindImage(item, layout)
                estateKind.text = type.textLabel
                val pirceText = "<B><BIG><font color=\"#FF0000\">${item.metadata}</font></BIG></B>"
                priceTextView.text = HtmlCompat.fromHtml(pirceText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                val buildingText =
                    EstateDetailViews.orDefault(item.houseInfo, "-") + " / " + EstateDetailViews.orDefault(
                        item.displayLabelValue,
                        "-"
                    ) + " / " + EstateTextFormatter.joinMainAndSub(
                        item.externalId,
                        item.roomTypeText
                    )
                buildingInfo1TextView.text = buildingText
                buildingInfo2TextView.visibility = View.GONE
            }
            EstateCategory.LAND -> {
                bindImage(item, layout)
                estateKind.text = type.textLabel
                val pirceText = "<B><BIG><font color=\"#FF0000\">${item.metadata}</font></BIG></B>"
                priceTextView.text = HtmlCompat.fromHtml(pirceText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                val salePrice =
                    EstateDetailViews.orDefault(item.salePrice, "-")!!
                // Land cards show only this single info line, built from salePrice with "-" when
                // it is missing.
                val buildText = "土地面積：$salePrice"
                buildingInfo1TextView.text = buildText
                buildingInfo2TextView.visibility = View.GONE
            }
            else -> {}
        }
        // The inquiry button is forced visible with zero side margins, while the layout's top and
        // bottom margins are kept.
        val button = layout.findViewById<LinearLayout>(R.id.bookmark_map_request)
        button.visibility = View.VISIBLE
        val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
        val requestTextView = button.findViewById<TextView>(R.id.details_request_button_text)
        requestTextView.typeface = Typeface.DEFAULT
        val requestText = "<B>この物件を問い合わせる</B><SMALL>(無料)</SMALL>"
        requestTextView.text = HtmlCompat.fromHtml(requestText, HtmlCompat.FROM_HTML_MODE_COMPACT)
        //問い合わせる
        button.setOnClickListener { startInquiry(this, item, it) }
        layout.setOnClickListener { openDetail(this, item, it) }
        // Attached here because ViewPager expects instantiateItem itself to add the page to the
        // container.
        container.addView(layout)
        return layout
    }

    /**
     * isCallRequested stops repeat requests. The first instantiation of an item sets it and sends
     * one fetch. Later instantiations skip to bindImage with whatever URLs the item already holds.
     * Cancel and failure clear the flag, so the next instantiation of that item retries.
     */
    private fun loadDetailsThenBind(item: PropertyItem, layout: View) {
        if (item.isCallRequested) {
            bindImage(item, layout)
            return
        }
        // Set before the request goes out, so a card that is recreated while the response is still
        // pending does not start a second fetch.
        item.isCallRequested = true
        val requestCallback = object : ResultCallback2 {
            override fun onResult(responseList: List<PropertyGroup>?) {
                responseList ?: return
                item.isCallRequested = true
                if (!ConditionJsonParser.isNullOrEmptyList(responseList)) {
                    if (responseList.size > 0) {
                        // Only the first group is read. Its imageUrlList, when non-empty, is
                        // appended whole to item.imageUrls; otherwise photoUrlValue and
                        // imageUrlValue are each appended when non-empty.
                        if (!ConditionJsonParser.isNullOrEmptyList(responseList[0].imageUrlList) && responseList[0].imageUrlList.size > 0) {
                            item.imageUrls.addAll(responseList[0].imageUrlList)
                        } else {
                            if (StringUtils.lengthOf(responseList[0].photoUrlValue) > 0)
                                item.imageUrls.add(responseList[0].photoUrlValue)
                            if (StringUtils.lengthOf(responseList[0].imageUrlValue) > 0)
                                item.imageUrls.add(responseList[0].imageUrlValue)
                        }
                    }
                }
                // Copies the first group's two URLs onto the item. bindImage tries these before
                // imageUrls, so they decide which image the card shows.
                if (responseList.isNotEmpty()) {
                    item.photoUrlValue = responseList[0].photoUrlValue
                    item.imageUrl = responseList[0].imageUrlValue
                }
                // Binds into the layout captured when the request was sent.
                bindImage(item, layout)
            }

            override fun onCancel() {
                item.isCallRequested = false
            }

            override fun onFailure(): Boolean {
                item.isCallRequested = false
                return false
            }
        }
        // Each call sends a single-id list: itemCode, or "" when it is null. isAdCode on that id
        // picks ContentType.AD over PROPERTY.
        val listingDetailsService =
            RentAdsApiService(activity, requestCallback)
        val propertyIds: MutableList<String> = ArrayList()
        val url = item.itemCode ?: ""
        propertyIds.add(url)
        if (StringUtils.isAdCode(url)) {
            listingDetailsService.fetchAds(propertyIds, ContentType.AD, true)
        } else {
            listingDetailsService.fetchAds(propertyIds, ContentType.PROPERTY, true)
        }
    }

    /**
     * Picks one URI in this order: photoUrlValue, then imageUrl, then the first of imageUrls. The
     * first two are skipped when empty or when they contain "/noimage". If none is found, the
     * no_image drawable is shown. For example, photoUrlValue ".../noimage.jpg" with a usable
     * imageUrl picks imageUrl. Only a found URI makes the image open the preview and shows the
     * magnifier icon.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun bindImage(item: PropertyItem, layout: View) {
        val imageView = layout.findViewById<SimpleDraweeView>(R.id.details_estate_appeal_image)
        val searchImage = layout.findViewById<ImageView>(R.id.list_magnifying_glass)
        // Hidden first, so a card that ends up with no URI, or fails in the sized path below,
        // shows no magnifier.
        searchImage.visibility = View.GONE
        var imageUri: Uri? = null
        if (StringUtils.lengthOf(item.photoUrlValue) > 0 && !item.photoUrlValue!!.contains("/noimage")) {
            imageUri = Uri.parse(item.photoUrlValue)
        } else if (StringUtils.lengthOf(item.imageUrl) > 0 && !item.imageUrl!!.contains("/noimage")) {
            imageUri = Uri.parse(item.imageUrl)
        } else if (item.imageUrls.size > 0) {
            imageUri = Uri.parse(item.imageUrls[0])
        }
        if (imageUri != null) {
            try {
                // On first binding the freshly inflated page has not been laid out, so its size
                // may be 0 and the image is not resized. On the rental callback path it can
                // already be measured.
                val imageController = ImageLoader.buildSizedController(imageUri, layout.width, layout.height)
                imageView.controller = imageController
                imageView.setOnClickListener {
                    showImagePreview(this, item, it)
                }
                searchImage.visibility = View.VISIBLE
            } catch (e: NoClassDefFoundError) {
                AnalyticsLogger.traceMethodMessage(
                    EstateMapPagerAdapter::class.java.name,
                    " NoClassDefFoundError:" + e.message
                )
                imageView.setImageURI(imageUri, activity)
            }
        } else {
            imageView.setImageURI(
                UriUtils.resourceIdToUri(R.drawable.no_image, activity),
                activity
            )
        }
    }

    /**
     * The cast holds because instantiateItem returns the card view as the key.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        currentView = `object` as View
        currentItem = estatePinItems[position]
        super.setPrimaryItem(container, position, `object`)
    }

    /**
     * One page per pin item.
     */
    override fun getCount(): Int {
        return estatePinItems.size
    }

    /**
     * A page matches a key only when the view itself is the key, as instantiateItem returns it.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return (view == `object`)
    }

    companion object {
        /**
         * Logs the event, then builds the inquiry callback from kind, code (falling back to
         * roomPropertyId) and itemCode, and navigates to DataRequestFragment through
         * FragmentNavigator. The same skippedInputItems map instance goes to both the builder and
         * the fragment, so anything the builder stores there is visible to the fragment.
         */
        private fun startInquiry(
            adapter: EstateMapPagerAdapter,
            item: PropertyItem,
            layout: View
        ) {
            AnalyticsLogger.sendScreenLog(
                adapter.activity,
                PageScreen.BOOKMARK_MAP,
                "minidtail",
                "brochure",
                "0", null
            )
            val skippedInputItems: HashMap<String, Set<String>> = HashMap()
            // An inquiry needs both kind and code (a rental favourite's room property id) to be
            // non-null, or `!!` throws. itemCode may be null.
            val contentId = item.kind!!
            val propertyId = item.code ?: item.roomPropertyId!!
            val propertyCode = item.itemCode
            val callback = InquiryUrlBuilder.buildSearchUrl(contentId, propertyId, propertyCode, skippedInputItems)
            val dataRequestFragment = DataRequestFragment.create(skippedInputItems, callback)
            FragmentNavigator.replaceFragment(adapter.activity, dataRequestFragment, null, true)
        }

        /**
         * Logs the event, then does nothing further when FragmentNavigator.tryLock() returns true.
         * Otherwise it replaces R.id.container with EstateDetailFragment4 and adds that to the
         * back stack. The commit goes through the activity's pending fragment manager rather than
         * the transaction's own commit. A null id, code, kind or headline is passed as "".
         */
        private fun openDetail(adapter: EstateMapPagerAdapter, item: PropertyItem, layout: View) {
            AnalyticsLogger.sendScreenLog(
                adapter.activity,
                PageScreen.BOOKMARK_MAP,
                "minidtail",
                "detail",
                "0", null
            )
            if (FragmentNavigator.tryLock()) return
            val fragmentManager = adapter.activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val itemCode =
                if (item.itemCode == null) "" else item.itemCode
            val code =
                if (item.code == null) "" else item.code
            var propId = itemCode
            var propCode = code
            // A PROPERTY item with no children or a single child opens by its room's property id for
            // both id and code, with null becoming "". All other items use itemCode and code.
            if (item.contentType == ContentType.PROPERTY) {
                if (ConditionJsonParser.isNullOrEmptyList(item.childItems) || item.childItems.size <= 1) {
                    propId = item.roomPropertyId ?: ""
                    propCode = item.roomPropertyId ?: ""
                }
            }
            val contentId =
                if (item.kind == null) "" else item.kind
            val contentName =
                if (item.headline == null) "" else item.headline
            transaction.replace(
                R.id.container,
                EstateDetailFragment4.newInstance(propId ?: "", propCode ?: "", contentId ?: "", contentName ?: "")
            ).addToBackStack(null)

            adapter.activity.getPendingFragmentManager().commitTransaction(transaction)
        }

        /**
         * Builds a full-screen overlay for item.imageUrls and shows it on the activity. It stops
         * after logging when the owning fragment is null or not added. The header starts at "1 /
         * n". The main pager opens at page 50 × n, and every page index is reduced modulo n to
         * drive the thumbnail strip and zoom state. Arrows and the thumbnail strip are set up only
         * when there is more than one image.
         */
        private fun showImagePreview(
            adapter: EstateMapPagerAdapter,
            item: PropertyItem,
            layout: View
        ) {
            AnalyticsLogger.sendScreenLog(
                adapter.activity,
                PageScreen.BOOKMARK_LIST,
                "estlist",
                "img",
                "0", null
            )
            if (adapter.fragment == null) return
            if (!adapter.fragment.isAdded) return
            val alphaColorCode = ContextCompat.getColor(adapter.activity, R.color.alpha_gray_80)
            val imagePreview = LayoutInflater.from(adapter.activity)
                .inflate(R.layout.bookmark_image_preview, null)

            imagePreview.setBackgroundColor(alphaColorCode)
            val previewRootView = imagePreview.findViewById<View>(R.id.preview_root_view)
            val viewPager =
                previewRootView.findViewById<ControlViewPager>(R.id.main_image_preview)
            val subPager =
                previewRootView.findViewById<PreviewViewPager>(R.id.sub_image_preview)

            previewRootView.setOnClickListener { onPreviewClick(it) }
            val prevHeaderCount =
                previewRootView.findViewById<TextView>(R.id.preview_header_count)
            val count1 = 1.toString()
            val count2 = StringUtils.formatInt(item.imageUrls.size)
            prevHeaderCount.text = "$count1 / $count2"

            previewRootView.findViewById<View>(R.id.preview_header_close).setOnClickListener {
                closeImagePreview(adapter, it)
            }
            // One bitmap map instance is shared by the main PhotoPagerAdapter and the thumbnail
            // ImagePagerAdapter.
            val scaleMap = HashMap<String, Bitmap>()
            val pagerAdapter = PhotoPagerAdapter(adapter.activity, item.imageUrls, scaleMap)
            pagerAdapter.setBackgroundColor(alphaColorCode)
            val zoomControl = imagePreview.findViewById<PhotoZoomControl>(R.id.details_estate_zoom)
            // Attached before setAdapter and the jump to the start page below, so the index passed
            // is whatever the pager reports at this point; the photo view is fetched lazily
            // through the lambda.
            PhotoZoomManager.getInstance().attachControl(
                zoomControl,
                viewPager.getCurrentItem(),
                item.imageUrls.size
            ) {
                pagerAdapter.getPhotoView()
            }
            if (item.imageUrls.size > 1) {
                val leftImage = previewRootView.findViewById<ImageView>(R.id.list_image_left_arrow)
                val rightImage =
                    previewRootView.findViewById<ImageView>(R.id.list_image_right_arrow)
                val bitmap =
                    BitmapFactory.decodeResource(
                        adapter.activity.resources,
                        R.drawable.img_arrow_left
                    )
                leftImage.setImageBitmap(bitmap)
                leftImage.visibility = View.VISIBLE
                val matrix = Matrix()
                // Mirrors the left-arrow bitmap horizontally (x scale −1), so the right arrow
                // needs no image of its own.
                matrix.preScale(-1f, 1f)
                val reversedBitmap =
                    Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        false
                    )
                rightImage.setImageBitmap(reversedBitmap)
                rightImage.visibility = View.VISIBLE
                leftImage.setOnClickListener {
                    showPreviousImage(
                        viewPager,
                        item,
                        previewRootView,
                        it
                    )
                }
                rightImage.setOnClickListener {
                    showNextImage(
                        viewPager,
                        item,
                        previewRootView,
                        it
                    )
                }
            }
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    EstateDetailViews.updateImagePreview(
                        viewPager,
                        item.imageUrls.size,
                        state,
                        previewRootView
                    )
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // Maps the main pager's index p to p mod n: result is (p + 1) % n, and a result of
                // 0 means the last image. With 4 images, p = 200 gives 201 % 4 = 1, so image 0; p
                // = 203 gives 204 % 4 = 0, so image 3; p = 202 gives image 2. The strip then moves
                // to that index, its adapter's selectedPosition is updated and redrawn, and the
                // zoom manager receives the current photo view's scales for it.
                override fun onPageSelected(position: Int) {
                    val correctedPosition = viewPager.getCurrentItem()
                    val cursor = 0
                    val modNumber =
                        correctedPosition + 1
                    val result =
                        modNumber % item.imageUrls.size
                    val realPosition =
                        if (correctedPosition == 0) {
                            cursor
                        } else if (result == 0) {
                            item.imageUrls.size - 1
                        } else {
                            result - 1
                        }
                    subPager.setCurrentItem(realPosition)
                    val subPagerAdapter = subPager.getAdapter()
                    if (subPagerAdapter != null && subPagerAdapter is ImagePagerAdapter) {
                        (subPagerAdapter as ImagePagerAdapter).selectedPosition = subPager.getCurrentItem()
                        subPager.getAdapter()?.notifyDataSetChanged()
                    }
                    val zoomPagerAdapter = viewPager.getAdapter() as? PhotoPagerAdapter
                    zoomPagerAdapter?.getPhotoView()?.let {
                        PhotoZoomManager.getInstance()
                            .applyZoom(it.scale, it.minimumScale, it.maximumScale, realPosition)
                    }
                }
            })
            viewPager.setAdapter(pagerAdapter)
            // With 4 images the pager opens at page 200, which the mapping in onPageSelected turns
            // into image 0.
            val counter = 50
            val offset = counter * item.imageUrls.size
            viewPager.setCurrentItem(offset)
            if (item.imageUrls.size > 1) {
                val subPagerAdapter = ImagePagerAdapter(adapter.activity, item.imageUrls, scaleMap)
                subPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageSelected(position: Int) {}
                    override fun onPageScrollStateChanged(state: Int) {}
                })
                subPagerAdapter.setPreviewBackground(alphaColorCode)
                subPagerAdapter.viewPager = viewPager
                subPagerAdapter.selectedUrl = item.id
                subPager.setAdapter(subPagerAdapter)
                // Same reduction as in onPageSelected, so the strip opens on the image the main
                // pager shows; because this branch needs n > 1, the 50 × n start always maps to 0
                // here.
                val correctedPosition = viewPager.getCurrentItem()
                val cursor: Int = 0
                val modNumber: Int = correctedPosition + 1
                val result: Int = (modNumber % item.imageUrls.size)
                var realPosition: Int = 0
                realPosition =
                    when (correctedPosition) {
                        0 -> cursor
                        else ->
                            if (result == 0) {
                                item.imageUrls.size - 1
                            } else {
                                result - 1
                            }
                    }
                subPager.setCurrentItem(realPosition)
                subPager.setClipToPadding(false)

                var width = 0
                // API 30 and above read the width from currentWindowMetrics bounds; older versions
                // use Display.getSize.
                if (Build.VERSION.SDK_INT >= 30) {
                    val windowMetrics = adapter.activity.windowManager.currentWindowMetrics
                    val bounds = windowMetrics.bounds
                    width = bounds.width()
                } else {
                    val windowManager = adapter.activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = windowManager.defaultDisplay
                    val compatWidth = Point()
                    display.getSize(compatWidth)
                    width = compatWidth.x
                }
                // Padding of 40% of the width on each side leaves the middle 20% for the centred
                // thumbnail; for example, 1080 px gives 432 px each side and 216 px in the middle.
                // With clipToPadding off, neighbouring thumbnails still draw into the padding.
                val padding: Int = (width * 0.40).toInt()
                subPager.setPadding(padding, 0, padding, 0)
                subPager.setPageMargin(1)
                subPager.setBackgroundColor(alphaColorCode)
            } else {
                // A single image gets no strip, and no arrows were set up above for it either.
                subPager.setVisibility(View.GONE)
            }
            // A swipe reported by ControlViewPager slides the preview out in that direction
            // through SearchViewHelper.
            viewPager.setCallback(object : ControlViewPager.SwipeListener {
                override fun onSwipe(controlViewPagerCallBack: SwipeDirection) {
                    SearchViewHelper.slideOutPager(
                        adapter.activity,
                        controlViewPagerCallBack,
                        R.id.preview_root_view
                    )
                }
            })
            // closeImagePreview removes this overlay again through dismissOverlay.
            adapter.activity.showTopOverlay(imagePreview, -1, -1, 0, 0)
        }

        private fun onPreviewClick(layout: View?) {}
        private fun closeImagePreview(adapter: EstateMapPagerAdapter, layout: View?) {
            adapter.activity.dismissOverlay()
        }

        /**
         * Steps back one page unless already at index 0, then refreshes the preview with state 2,
         * the value of ViewPager.SCROLL_STATE_SETTLING.
         */
        private fun showPreviousImage(viewPager: ControlViewPager, item: PropertyItem, imagePreview: View, layout: View?) {
            if (viewPager.getCurrentItem() > 0) viewPager.setCurrentItem(
                viewPager.getCurrentItem() - 1
            )
            EstateDetailViews.updateImagePreview(viewPager, item.imageUrls.size, 2, imagePreview)
        }

        /**
         * Steps forward one page, then refreshes the preview the same way as showPreviousImage.
         */
        private fun showNextImage(viewPager: ControlViewPager, item: PropertyItem, imagePreview: View, layout: View?) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1)
            EstateDetailViews.updateImagePreview(viewPager, item.imageUrls.size, 2, imagePreview)
        }
    }
}
