package app.estate.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.alert.json.RentalParser
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.extensions.toPixels
import app.helpers.NewArrivalHelper
import app.listing.ConditionListener
import app.listing.ResultCallback2
import app.listing2.ArticleContent
import app.listing2.Order2
import app.listing2.OrderDraft
import app.search3.ListingDetailsService
import app.search4.PropertyCodes
import app.util2.EstateMapper
import app.util2.NoteMarkUtils
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.BookmarkListFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import org.json.JSONException
import org.json.JSONObject

/**
 * This class holds the callbacks the bookmark list uses to load photo previews and to build the
 * rental preview overlay.
 */
class BookmarkListAdapter {

    // -------------------------------------------------------------------------
    // ListLoadCallback — ResultCallback2 implementation
    // Fields: item (PropertyItem), adapter (BookmarkListAdapter)
    // -------------------------------------------------------------------------
    private class ListLoadCallback(
        private val item: PropertyItem,
        private val adapter: BookmarkListAdapter
    ) : ResultCallback2 {

        /**
         * A null body returns without changing the callRequested flag.
         */
        override fun onListLoaded(body: List<Order2>?) {
            if (body == null) return
            // The flag is set while the response is being applied. onFinish and shouldSkip reset
            // it.
            item.setCallRequested(true)
            if (!ConditionJsonParser.isNullOrEmptyList(body) && body.size > 0) {
                // Prefer photoUrls list if available, else fall back to photoUrl + imageUrl
                val photoUrls = body[0].photoUrls
                if (!ConditionJsonParser.isNullOrEmptyList(photoUrls) && photoUrls.size > 0) {
                    // This appends to the existing tags and does not clear them first.
                    item.tags.addAll(photoUrls)
                } else {
                    if (StringUtils.Formatter.lengthOf(body[0].photoUrl) > 0) {
                        item.tags.add(body[0].photoUrl)
                    }
                    if (StringUtils.Formatter.lengthOf(body[0].imageUrl) > 0) {
                        item.tags.add(body[0].imageUrl)
                    }
                }
            }
            // Photo and image URLs come from the first result whichever tag branch ran.
            item.photoUrl = body[0].photoUrl
            item.setImageUrl(body[0].imageUrl)
            adapter.showImagePreview(item)
        }

        /**
         * This never asks to skip. It only clears the in-flight flag.
         */
        override fun shouldSkip(): Boolean {
            item.setCallRequested(false)
            return false
        }

        override fun onFinish() {
            item.setCallRequested(false)
        }
    }

    // -------------------------------------------------------------------------
    // ListRefreshCallback — ResultCallback2 implementation
    // Fields: item (PropertyItem), adapter (BookmarkListAdapter)
    // -------------------------------------------------------------------------
    private class ListRefreshCallback(
        private val item: PropertyItem,
        private val adapter: BookmarkListAdapter
    ) : ResultCallback2 {

        override fun onListLoaded(body: List<Order2>?) {
            if (body == null) return
            item.setCallRequested(true)
            if (!ConditionJsonParser.isNullOrEmptyList(body) && body.size > 0) {
                val photoUrls = body[0].photoUrls
                if (!ConditionJsonParser.isNullOrEmptyList(photoUrls) && photoUrls.size > 0) {
                    // Unlike the load path, a non-empty photoUrls list replaces the existing tags.
                    // The fallback branch still appends.
                    item.tags.clear()
                    item.tags.addAll(photoUrls)
                } else {
                    if (StringUtils.Formatter.lengthOf(body[0].photoUrl) > 0) {
                        item.tags.add(body[0].photoUrl)
                    }
                    if (StringUtils.Formatter.lengthOf(body[0].imageUrl) > 0) {
                        item.tags.add(body[0].imageUrl)
                    }
                }
            }
            item.photoUrl = body[0].photoUrl
            item.setImageUrl(body[0].imageUrl)

            // Pass the item to the view helper together with a follow-up callback
            SearchViewHelper.showImagePreview(
                adapter.activity,
                item
            ) {
                // The share dialog opens as the helper's follow-up, after the preview has been
                // shown.
                adapter.openShareDialog(adapter.activity, item)
            }
        }

        override fun shouldSkip(): Boolean {
            item.setCallRequested(false)
            return false
        }

        override fun onFinish() {
            item.setCallRequested(false)
        }
    }

    // -------------------------------------------------------------------------
    // OverPreviewCallback — ConditionListener implementation
    // Fields: fragment (BookmarkListFragment), adapter (BookmarkListAdapter)
    // -------------------------------------------------------------------------
    private class OverPreviewCallback(
        private val fragment: BookmarkListFragment,
        private val adapter: BookmarkListAdapter
    ) : ConditionListener {

        override fun onPreviewResponse(response: JSONObject?) {
            // Parse rental items
            var rentalItems: List<OrderDraft>? = ArrayList()
            // If parsing throws, rentalItems stays an empty list, and the check below then closes
            // the dialog.
            try {
                rentalItems = RentalParser.parseSummaries(response)
            } catch (e: JSONException) {
                // ignore
            }

            // Null or empty results close the dialog without showing a preview. From here on,
            // rentalItems[0] is known to exist.
            if (rentalItems == null || rentalItems.isEmpty()) {
                fragment.hideDialog()
                return
            }

            // This cast requires the application context to be an IntentManager. Any other
            // Application class throws ClassCastException here.
            val manager = adapter.context.applicationContext as IntentManager
            val previewView = adapter.inflater
                .inflate(R.layout.bookmark_over_preview, null)
            previewView.setBackgroundColor(
                ContextCompat.getColor(adapter.context, R.color.image_viewer_background_color)
            )
            // A click listener makes the overlay consume taps, so they do not fall through to the
            // list underneath.
            previewView.setOnClickListener { /* no-op */ }

            // Use first item from rental list
            val detail = rentalItems[0]

            val detailView = previewView.findViewById<View>(R.id.preview_estate)
            val closeButton = previewView.findViewById<TextView>(R.id.preview_header_close)
            closeButton.setOnClickListener {
                adapter.activity.dismissOverlay()
            }

            // --- Image gallery setup ---
            val imageGroupView = detailView.findViewById<RelativeLayout>(R.id.group_image)
            val slideViewPager = imageGroupView.findViewById<ViewPager>(R.id.list_slide_image_view)
            val pagerCountText = imageGroupView.findViewById<TextView>(R.id.list_pager_count)
            val leftArrow = imageGroupView.findViewById<ImageView>(R.id.list_image_left_arrow)
            val rightArrow = imageGroupView.findViewById<ImageView>(R.id.list_image_right_arrow)

            // Build the left-arrow drawable and a horizontally mirrored copy of it
            val matrix = Matrix()
            // A negative x scale mirrors the bitmap horizontally, so the right arrow is built from
            // the left-arrow asset instead of needing a second image.
            matrix.preScale(-1f, 1f)
            val leftArrowBitmap = BitmapFactory.decodeResource(
                adapter.activity.resources,
                R.drawable.img_arrow_left
            )
            val leftDrawable = BitmapDrawable(
                adapter.activity.resources,
                leftArrowBitmap
            )
            val flippedBitmap = Bitmap.createBitmap(
                leftArrowBitmap, 0, 0,
                leftArrowBitmap.width, leftArrowBitmap.height, matrix, false
            )
            val rightDrawable = BitmapDrawable(
                adapter.activity.resources,
                flippedBitmap
            )

            val pagerAdapter = ImagePagerAdapter3(
                fragment.topActivity!!,
                detail.alternates,
                adapter.inflater,
                adapter.context
            )
            // The adapter must be set before setCurrentItem, because a ViewPager with no adapter
            // ignores the position.
            slideViewPager.setAdapter(pagerAdapter)
            slideViewPager.g()

            // Start at a multiple of the image count
            slideViewPager.setCurrentItem(detail.alternates.size * 50, false)
            slideViewPager.c(
                GroupImagePageListener(
                    adapter, slideViewPager, imageGroupView, detail
                )
            )

            // The counter and arrows start hidden with no click handlers. The same views are
            // passed to GroupImageLoadCallback below.
            pagerCountText.setVisibility(View.GONE)
            leftArrow.setVisibility(View.GONE)
            rightArrow.setVisibility(View.GONE)
            leftArrow.setOnClickListener(null)
            rightArrow.setOnClickListener(null)

            // Load structure details for the estate
            val service = ListingDetailsService(
                adapter.context,
                GroupImageLoadCallback(
                    detail, imageGroupView, slideViewPager, adapter,
                    pagerCountText, leftArrow, rightArrow,
                    leftDrawable, rightDrawable
                )
            )
            val ids = ArrayList<String>()
            ids.add(detail.orderId)
            // The request carries a single id, the order of this preview's first result.
            service.load(ids, ContentType.STRUCTURE, true)

            // --- Estate name ---
            val nameTextView = detailView.findViewById<TextView>(R.id.nameTextView)
            // Style 1 is Typeface.BOLD.
            nameTextView.setTypeface(Typeface.DEFAULT, 1)
            if (detail.owner.length < 0) {
                detail.owner = detail.reason
            }
            nameTextView.text = detail.owner

            // --- Rating ---
            detailView.findViewById<LinearLayout>(R.id.rating_layout).setVisibility(View.GONE)

            // --- Address ---
            val addressTextView = detailView.findViewById<TextView>(R.id.addressTextView)
            addressTextView.text = detail.reason
            addressTextView.setTextColor(
                ContextCompat.getColor(adapter.context, R.color.details_values_font_color)
            )
            detailView.findViewById<View>(R.id.addressImageView).setVisibility(View.GONE)

            // --- Structure name ---
            val structureTextView = detailView.findViewById<TextView>(R.id.structureNameTextView)
            // An unknown or missing structure code still shows the "構造：" prefix, followed by an
            // empty name.
            structureTextView?.text = "構造：" + (PropertyCodes.getStructureTypes()[detail.note] ?: "")
            // The structure line only shows while the search filter is not empty.
            structureTextView?.setVisibility(
                if (manager.searchFilter.isFilterEmpty()) View.GONE else View.VISIBLE
            )

            // --- Years / build year ---
            val yearsTextView = detailView.findViewById<TextView>(R.id.yearsTextView)
            yearsTextView.setTypeface(Typeface.DEFAULT, 1)
            // Build-year text is derived from timestamp and priority together.
            yearsTextView.text = StringUtils.Formatter.formatYears(detail.timestamp, detail.priority)

            // --- Transport lines ---
            val transportTextView1 = detailView.findViewById<TextView>(R.id.transportTextView1)
            val transportTextView2 = detailView.findViewById<TextView>(R.id.transportTextView2)
            val transportTextView3 = detailView.findViewById<TextView>(R.id.transportTextView3)

            // Only the first three events are shown, and any unused lines are blanked. Each shown
            // element must be an ArticleContent, or the cast throws.
            if (detail.events.isNotEmpty()) {
                transportTextView1.text = (detail.events[0] as ArticleContent).source
            } else {
                transportTextView1.text = ""
            }
            if (detail.events.size >= 2) {
                transportTextView2.text = (detail.events[1] as ArticleContent).source
            } else {
                transportTextView2.text = ""
            }
            if (detail.events.size >= 3) {
                transportTextView3.text = (detail.events[2] as ArticleContent).source
            } else {
                transportTextView3.text = ""
            }

            // --- Asterisk visibility ---
            val asteriskView = detailView.findViewById<TextView>(R.id.estate_list_asterisk)
            // The asterisk appears if any room has a note mark in its price, management, deposit
            // or key text. The scan stops at the first match.
            var hasFootnote = false
            for (room in detail.items) {
                if (NoteMarkUtils.hasNoteMark(room.duration) || NoteMarkUtils.hasNoteMark(room.size) ||
                    NoteMarkUtils.hasNoteMark(room.reference) || NoteMarkUtils.hasNoteMark(room.hint)) {
                    hasFootnote = true
                    break
                }
            }
            if (hasFootnote) {
                asteriskView.setVisibility(View.VISIBLE)
            } else {
                asteriskView.setVisibility(View.GONE)
            }

            // --- Room items ---
            val priceGroup = detailView.findViewById<LinearLayout>(R.id.group_price)
            val roomCount = detail.items.size
            for (i in 0 until roomCount) {
                val room = detail.items[i]
                // Child views are reused by index. A new row is inflated only when the group has
                // fewer children than rooms, and reused rows that were GONE are made visible
                // again.
                var childView: View? = priceGroup.getChildAt(i)
                if (childView == null) {
                    childView = LayoutInflater.from(adapter.context)
                        .inflate(R.layout.estate_list_list_item_rental_room, null)
                    // A newly inflated row is appended, so its index matches i for the next bind.
                    priceGroup.addView(childView)
                } else if (childView.getVisibility() == View.GONE) {
                    childView.setVisibility(View.VISIBLE)
                }
                val roomView = childView!!

                roomView.findViewById<LinearLayout>(R.id.check_box_area)
                    .setVisibility(View.GONE)

                val centerAreaParams = roomView
                    .findViewById<View>(R.id.estate_list_item_room_info_center_area)
                    .getLayoutParams() as ViewGroup.MarginLayoutParams
                centerAreaParams.setMargins(
                    20.toPixels(), 0, 0, 0
                )

                val roomInfoLabel = roomView.findViewById<TextView>(R.id.roomInfoLabel)
                val infoParts = ArrayList<Any>()
                if (!TextUtils.isEmpty(room.description)) {
                    infoParts.add(StringUtils.Formatter.formatDescription(room.description))
                }
                if (!TextUtils.isEmpty(room.image)) {
                    // This throws if formatImage returns null for a non-empty image value.
                    val imageFormatted = StringUtils.Formatter.formatImage(room.image)!!
                    infoParts.add(imageFormatted)
                }
                if (!TextUtils.isEmpty(room.serial)) {
                    if (PropertyCodes.getFloorPlanTypes().containsKey(room.serial)) {
                        infoParts.add(PropertyCodes.getFloorPlanTypes()[room.serial]!!)
                    }
                }
                // Present parts are joined with single spaces, so parts "A" and "B" give "A B".
                // With no parts the label is empty.
                roomInfoLabel.text = TextUtils.join(" ", infoParts)

                // New / read icon
                val newReadIcon = roomView.findViewById<ImageView>(R.id.new_read_icon)
                val realEstateManager = manager.realEstateManager
                val recentListingStore = realEstateManager?.recentListingStore
                var isReadListing = false
                // Without a manager or store, every room counts as unread.
                if (realEstateManager != null && recentListingStore != null) {
                    isReadListing = recentListingStore.hasEntry(room.brand, room.categories)
                }
                val isOpenedRecently = NewArrivalHelper.isRentalOpenedRecently(room.label)
                // The read icon takes precedence over the new icon. INVISIBLE keeps the icon's
                // space, so the row layout does not shift.
                if (isReadListing) {
                    newReadIcon.setImageResource(R.drawable.rent_read_list)
                    newReadIcon.setVisibility(View.VISIBLE)
                } else if (isOpenedRecently) {
                    newReadIcon.setImageResource(R.drawable.rent_new_list)
                    newReadIcon.setVisibility(View.VISIBLE)
                } else {
                    newReadIcon.setVisibility(View.INVISIBLE)
                }

                // Room image (Fresco SimpleDraweeView)
                val roomLayoutImage = roomView.findViewById<SimpleDraweeView>(R.id.roomLayoutImage)
                if (!TextUtils.isEmpty(room.url)) {
                    roomLayoutImage.setImageURI(
                        Uri.parse(room.url),
                        adapter.activity
                    )
                    // Only rooms with an image URL get a tap handler on the image. Rooms without
                    // one show the no_image resource instead.
                    roomLayoutImage.setOnClickListener {
                        adapter.sendRequest(EstateMapper.toEstateInfo(room.estateData))
                    }
                } else {
                    roomLayoutImage.setImageURI(
                        UriUtils.resourceIdToUri(R.drawable.no_image, adapter.context),
                        adapter.activity
                    )
                }

                // Price label
                val roomPriceLabel = roomView.findViewById<TextView>(R.id.roomPriceLabel)
                // The price, management, deposit and key labels show the same four fields the
                // asterisk scan checks.
                roomPriceLabel.text = room.duration

                // Management label
                val roomManageLabel = roomView.findViewById<TextView>(R.id.roomManageLabel)
                roomManageLabel.text = room.size
                val greyColor = R.color.count_back_ground_color
                val blackColor = R.color.text_black_color
                val managementTextColor = ContextCompat.getColor(
                    adapter.activity,
                    if (room.size.contains("なし")) blackColor else greyColor
                )
                roomManageLabel.setTextColor(managementTextColor)

                // Deposit label
                val roomDepLabel = roomView.findViewById<TextView>(R.id.roomDepLabel)
                roomDepLabel.text = room.reference
                val depTextColor = ContextCompat.getColor(
                    adapter.activity,
                    if (room.reference.contains("なし")) blackColor else greyColor
                )
                roomDepLabel.setTextColor(depTextColor)

                // Key label
                val roomKeyLabel = roomView.findViewById<TextView>(R.id.roomKeyLabel)
                roomKeyLabel.text = room.hint
                val keyTextColor = ContextCompat.getColor(
                    adapter.activity,
                    if (room.hint.contains("なし")) blackColor else greyColor
                )
                roomKeyLabel.setTextColor(keyTextColor)

                // Hide favourite button
                roomView.findViewById<View>(R.id.favorite_image_button_area)
                    .setVisibility(View.INVISIBLE)

                // Click: open detail for this room
                roomView.setOnClickListener {
                    // With more than one category this uses room.brand; otherwise it uses the
                    // first category.
                    val brand = if (!ConditionJsonParser.isNullOrEmptyList(room.categories)
                        && room.categories.size != 1) {
                        room.brand
                    } else {
                        room.categories[0]
                    }
                    val category = if (!ConditionJsonParser.isNullOrEmptyList(room.categories)
                        && room.categories.size != 1) {
                        room.brand
                    } else {
                        room.categories[0]
                    }
                    val detailFragment = EstateDetailFragment4.newInstance(
                        brand,
                        category,
                        EstateType.RENTAL.code,
                        room.code
                    )
                    val transaction = adapter.activity.supportFragmentManager
                        .beginTransaction()
                        .replace(jp.co.weltalin.android.customlog.R.id.container, detailFragment)
                    // The detail screen goes on the back stack, so back returns to the screen
                    // beneath.
                    transaction.addToBackStack(null)
                    adapter.activity.getPendingFragmentManager().commitTransaction(transaction)
                    // The top overlay child is read before dismissOverlay, because once the
                    // overlay is dismissed it is no longer there to read.
                    adapter.setPreviewView(adapter.activity.topOverlayChild)
                    adapter.activity.dismissOverlay()
                }
            }

            // The overlay is shown first and the loading dialog is hidden afterwards.
            adapter.activity.showTopOverlay2(previewView, -1, -1, 0, 0)
            fragment.hideDialog()
        }

        /**
         * On error, the loading dialog is closed and nothing is shown.
         */
        override fun onPreviewError(result: OkHttpCommonManager.Result) {
            fragment.hideDialog()
        }
    }
}
