/*
 * Feeds a ListView of saved properties in which title rows head each estate category and item rows
 * show one property, and it opens overlays for photo previews and for other rooms in the same
 * building. getView chooses the title, dimmed or normal row binder from rowKind and
 * isEnabledState. Those binders send taps to the ListView through performItemClick, to the owning
 * BookmarkListFragment, or to network services whose nested callbacks update the item and call
 * back into the adapter. selectedMap, currentKind and viewsByKind are shared between row binding
 * and updateCheckbox, which rebuilds a header's checkbox from the selected rows. previewView holds
 * an overlay set aside by openShareDialog or a room tap, so that dismissPreview can show it again.
 */
package app.estate.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager
import app.alert.json.RentalParser
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.endpoints.MediaKind
import app.endpoints.PageScreen
import app.endpoints.SwipeDirection
import app.extensions.ResourceUtils
import app.extensions.toPixels
import app.helpers.NewArrivalHelper
import app.listing.ConditionListener
import app.listing.ResultCallback2
import app.listing2.ArticleContent
import app.listing2.PropertyGroup
import app.listing2.OrderDraft
import app.api.RentAdsApiService
import app.search4.AppConfig
import app.search4.PropertyCodes
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.ConditionJsonParser
import app.util2.DeviceEnvironment
import app.util2.EstateFormatter
import app.util2.EstateMapper
import app.util2.toEstateSummaryFromInfo
import app.util2.toGroupFromEstateInfo
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import inquiry.PhotoZoomManager
import java.util.Locale
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.AiReportFragment
import jp.co.weltalin.android.realestate.views.BookmarkListFragment
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.RentalDetailFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.MapSearchFragment
import jp.co.weltalin.android.realestate.views.logic.PhotoZoomControl
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager
import org.json.JSONException
import org.json.JSONObject
import ui.PhotoPagerAdapter

/**
 * 保存リスト部屋情報Adapter
 */
class BookmarkListAdapter(
    mContext: Context,
    private val fragment: app.telvavia.PagedFragment?,
    private var kindCountMap: Map<app.endpoints.EstateCategory, Int>?
) : BaseAdapter() {
    /**
     * These three vals are assigned in the init block at the end of the class. Kotlin runs
     * initializers in declaration order, so no property initializer placed above that block may
     * read them; clickListener only captures them for use at tap time.
     */
    internal val context: Context
    internal val activity: TopActivity
    internal val inflater: LayoutInflater
    /**
     * Holds the title row view bound most recently for each category. updateCheckbox looks the
     * header up here, so a category whose title row has not been bound yet has no entry and its
     * update returns early.
     */
    private val viewsByKind = HashMap<app.endpoints.EstateCategory, View>()
    /**
     * Selected rows keyed by PropertyItem.name. A row counts as checked only when its name is a
     * key, so two items with the same name share one check state. bookmarkMap returns this same
     * map object.
     */
    internal val selectedMap = HashMap<String, PropertyItem>()
    /**
     * A null list reads as empty for getCount and getItem, but the row click listeners and
     * updateCheckbox dereference it with !!, so it must be set before rows are bound or tapped.
     */
    var estateList: MutableList<PropertyItem>? = null
    private var mode: String? = null
    /**
     * Set by openShareDialog and by a room tap in the other-room overlay. dismissPreview shows it
     * once and then clears it.
     */
    internal var previewView: View? = null
    /**
     * Kind word of the last selected row that bindEstateItem bound. updateCheckbox compares
     * categories against it, so only the header of the category that holds this kind can be
     * switched on.
     */
    internal var currentKind = ""
    /**
     * Inflates a new row on every call instead of reusing convertView, choosing between the title
     * and item layouts by rowKind. convertView is returned only when the position has no item.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val item = getItem(position) ?: return convertView
        // The row click listeners bound below pass this value to performItemClick as the position,
        // so it is rewritten on each bind to match the row's current place in the list.
        item.sortOrder = position
        val view: View
        view = if (item.rowKind === app.endpoints.RowKind.TITLE) { // タイトル系
            inflater.inflate(R.layout.bookmark_list_type_title, parent, false)
        } else { // 部屋情報系
            inflater.inflate(R.layout.bookmark_list_type_item, parent, false)
        }
        view.setTag(item.rowKind)

        // タイトル行
        if (item.rowKind === app.endpoints.RowKind.TITLE) {
            bindTitleItem(item, view, parent)
        } else { // 部屋情報行
            // The gray backdrop is reset to GONE first so that only the isEnabledState branch
            // shows it.
            val estateBackGray = view.findViewById<RelativeLayout>(R.id.estate_back_gray)
            estateBackGray.visibility = View.GONE

            // Rows in isEnabledState get the reduced binding of bindDeleteItem over the gray
            // backdrop. All other item rows get the full binding.
            if (item.isEnabledState) {
                bindDeleteItem(item, view, parent)
                estateBackGray.visibility = View.VISIBLE
            } else {
                bindEstateItem(item, view, parent, position)
            }
        }
        return view
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * getOrNull returns null for an index outside the list instead of throwing, and getView then
     * returns convertView unchanged.
     */
    override fun getItem(position: Int): PropertyItem? {
        return if (estateList != null) {
            estateList!!.getOrNull(position)
        } else null
    }

    override fun getCount(): Int {
        return if (estateList != null) {
            estateList!!.size
        } else 0
    }

    fun setKindCountMap(kindCountMap: Map<app.endpoints.EstateCategory, Int>) {
        this.kindCountMap = kindCountMap
    }

    fun setMode(mode: String) {
        this.mode = mode
    }

    val bookmarkMap: MutableMap<String, PropertyItem>
        get() = selectedMap

    /**
     * Only empties the map. Rows already on screen keep their checkbox colors until they are bound
     * again, because no redraw is requested here.
     */
    fun clearSelectedMap() {
        selectedMap.clear()
    }

    // 退避しておいたプレビュー画面を再表示する
    fun dismissPreview() {
        // Shows the saved overlay again with the same size and offset arguments used for every
        // overlay here. The field is then nulled, so a second call does nothing.
        if (previewView != null) {
            activity.showTopOverlay(previewView!!, -1, -1, 0, 0)
            previewView = null
        }
    }

    /**
     * Acts only when fragment is an attached BookmarkListFragment. v.tag must be the
     * PropertyItem placed on otherRoomView in bindDeleteItem. The dialog is shown before the
     * request starts.
     */
    private val clickListener = View.OnClickListener click@{ v ->
        val f = fragment as? BookmarkListFragment ?: return@click
        if (!f.isAdded || v == null || v.tag == null) return@click
        f.showDialog()
        val item = v.tag as PropertyItem
        app.search3.ListingApiService(context)
            .requestByStructure(item, null, OverPreviewCallback(f, this))
    }

    /**
     * Shows or hides the "already seen" balloon and moves the delete area to match. The layout
     * params object lp is fetched once, changed in place and assigned back, which makes the view
     * apply the new margin.
     */
    private fun updateBalloon(
        bool: Boolean,
        balloon: View,
        deleteArea: View,
        deleteButton: View
    ) {
        val lp = deleteArea.layoutParams as RelativeLayout.LayoutParams
        if (bool) {
            balloon.visibility = View.VISIBLE
            // Each post defers a read until that view has been laid out, because a height read
            // before layout is 0. The margin is computed and applied only in the innermost
            // callback, after all three heights are known.
            balloon.post {
                // 吹き出しViewの高さを取得する
                val balloonHeight = balloon.height
                deleteArea.post {
                    // 削除領域Viewの高さを取得する
                    val deleteAreaHeight = deleteArea.height
                    deleteButton.post {
                        // 削除ボタンViewの高さを取得する
                        val deleteButtonHeight = deleteButton.height
                        // Places the delete area below the balloon and shifts it up by half the
                        // gap between area and button. Example: balloon 60 px, toPixels(4) at 8
                        // px, area 100 px and button 40 px give 60 + 8 − 30 = 38 px.
                        lp.topMargin =
                            balloonHeight + toPixels(4) - (deleteAreaHeight - deleteButtonHeight) / 2
                        deleteArea.layoutParams = lp
                    }
                }
            }
        } else {
            // Without the balloon the margin goes back to 0, so a rebound row does not keep an
            // offset from an earlier state.
            balloon.visibility = View.GONE
            lp.topMargin = 0
            deleteArea.layoutParams = lp
        }
    }

    /**
     * Builds and shows the photo overlay for one item: a main pager, a thumbnail strip when there
     * is more than one photo, optional arrows, a detail button and swipe-to-close. The screen log
     * is sent before any check, so it is sent even when no overlay appears. Nothing is shown when
     * fragment is null or not added, when item is null or when the item has no photos. The API 30
     * window-metrics call runs only behind the SDK check further down.
     */
    @TargetApi(Build.VERSION_CODES.R)
    internal fun showImagePreview(item: PropertyItem?) {
        AnalyticsLogger.sendScreenLog(
            activity,
            PageScreen.BOOKMARK_LIST,
            "estlist",
            "img",
            "0",
            null
        )
        if (fragment == null || !fragment.isAdded || null == item || item.photoList.isEmpty()) return
        val preview = inflater.inflate(R.layout.bookmark_image_preview, null)
        preview.setBackgroundColor(ContextCompat.getColor(context, R.color.image_viewer_background_color))
        val previewRoot = preview.findViewById<View>(R.id.preview_root_view)
        previewRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.alpha_0))
        val mainPreviewView = previewRoot.findViewById<ControlViewPager>(R.id.main_image_preview)
        val subPreviewView = previewRoot.findViewById<PreviewViewPager>(R.id.sub_image_preview)
        val transparentColor = ContextCompat.getColor(context, R.color.alpha_0)

        // 背面へのクリックを無効にする
        previewRoot.setOnClickListener { }

        // ヘッダ部のページ
        val headerCount = previewRoot.findViewById<TextView>(R.id.preview_header_count)
        // The counter starts at "1 / N", for example "1 / 5". The arrow handlers later pass
        // previewRoot to updateImagePreview.
        headerCount.text = ("1" + " / " +
                StringUtils.formatNumber(item.photoList.size))

        // ヘッダ部の閉じるボタン
        val headerClose = previewRoot.findViewById<View>(R.id.preview_header_close)
        headerClose.setOnClickListener { activity.dismissOverlay() }
        // The same bitmap map is handed to both the main pager adapter and the thumbnail adapter.
        val cache = HashMap<String, Bitmap>()
        val mainImagePreviewAdapter =
            PhotoPagerAdapter(activity, item.photoList, cache)
        mainImagePreviewAdapter.setBackgroundColor(transparentColor)
        mainImagePreviewAdapter.setTextBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.alpha_80
            )
        )

        // ピンチインアウト対応
        val photoZoomControl = preview.findViewById<PhotoZoomControl>(R.id.details_estate_zoom)
        PhotoZoomManager.getInstance().attachControl(
            photoZoomControl,
            mainPreviewView.currentItem,
            item.photoList.size,
            PreviewPhotoViewProvider(mainImagePreviewAdapter)
        )

        // 画像切替矢印ボタン
        if (item.photoList.size > 1) { // 左向き矢印
            val imageLeftArrow = previewRoot.findViewById<ImageView>(R.id.list_image_left_arrow)
            val imageRightArrow = previewRoot.findViewById<ImageView>(R.id.list_image_right_arrow)
            val imageArrow =
                BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
            imageLeftArrow.setImageBitmap(imageArrow)
            imageLeftArrow.visibility = View.VISIBLE
            // 右向き矢印
            val matrix = Matrix()
            // A horizontal scale of −1 mirrors the left arrow. createBitmap applies the matrix
            // over the full width and height, so the right-pointing copy has the same size.
            matrix.preScale(-1f, 1f)
            val rightBitmap = Bitmap.createBitmap(
                imageArrow, 0, 0,
                imageArrow.width, imageArrow.height, matrix, false
            )
            imageRightArrow.setImageBitmap(rightBitmap)
            imageRightArrow.visibility = View.VISIBLE
            imageLeftArrow.setOnClickListener {
                // The left arrow stops at page 0. After each arrow tap, updateImagePreview
                // receives the pager, the photo count and previewRoot.
                if (mainPreviewView.currentItem > 0) {
                    mainPreviewView.currentItem = mainPreviewView.currentItem - 1
                }
                EstateDetailViews.updateImagePreview(
                    mainPreviewView,
                    item.photoList.size, 2, previewRoot
                )
            }
            imageRightArrow.setOnClickListener {
                mainPreviewView.currentItem = mainPreviewView.currentItem + 1
                EstateDetailViews.updateImagePreview(
                    mainPreviewView,
                    item.photoList.size, 2, previewRoot
                )
            }
        }
        mainPreviewView.addOnPageChangeListener(
            PreviewPageChangeListener(mainPreviewView, item, subPreviewView, previewRoot)
        )
        mainPreviewView.setAdapter(mainImagePreviewAdapter)
        // Starts deep into the page range at photo count × 50. Example: 4 photos give page 200,
        // and 200 % 4 = 0 maps to the first photo when pages are read modulo the count, as the
        // thumbnail sync below does.
        mainPreviewView.currentItem = item.photoList.size * 50
        // The thumbnail strip exists only with two or more photos. A single photo hides it.
        if (item.photoList.size > 1) {
            val imagePreviewAdapter =
                ImagePagerAdapter(context, item.photoList, cache)
            subPreviewView.addOnPageChangeListener(NoopPageChangeListener())
            imagePreviewAdapter.setPreviewBackground(transparentColor)
            imagePreviewAdapter.viewPager = mainPreviewView
            imagePreviewAdapter.selectedUrl = item.kindWord
            subPreviewView.setAdapter(imagePreviewAdapter)

            // currentをmainから連動させる
            val count = mainPreviewView.currentItem
            // Turns the main page index into a thumbnail index equal to count mod photo count.
            // With 4 photos, page 200 gives sub 1 and index 0, and page 203 gives sub 0 and index
            // 3.
            val sub = (count + 1) % item.photoList.size
            val current: Int
            current = if (count == 0) {
                0
            } else if (sub == 0) {
                item.photoList.size - 1
            } else {
                sub - 1
            }
            subPreviewView.currentItem = current
            subPreviewView.clipToPadding = false
            val screenWidth: Int
            // API 30 and later read the width from the current window bounds. Older versions read
            // the default display size. Both give pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val bounds = windowMetrics.bounds
                screenWidth = bounds.width()
            } else {
                val display =
                    (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val size = Point()
                display.getSize(size)
                screenWidth = size.x
            }
            // Padding of 40% on each side leaves the middle 20% for the current thumbnail. For
            // example, a 1080 px width gives 432 px on each side and 216 px in the middle. With
            // clipToPadding off, the neighbouring thumbnails draw into the padding.
            val sidePadding = (screenWidth * 0.4).toInt()
            subPreviewView.setPadding(sidePadding, 0, sidePadding, 0)
            subPreviewView.pageMargin = 1
            subPreviewView.setBackgroundColor(transparentColor)
        } else {
            subPreviewView.visibility = View.GONE
        }
        // The detail button logs the tap, slides the preview out downward and opens the item in
        // the fragment. The cast requires fragment to be a BookmarkListFragment, which the null
        // and isAdded checks above do not test.
        val detail_btn = preview.findViewById<TextView>(R.id.preview_detail_btn)
        detail_btn.visibility = View.VISIBLE
        detail_btn.setOnClickListener {
            AnalyticsLogger.sendScreenLog(
                activity,
                PageScreen.BOOKMARK_LIST,
                "estlist",
                "detail",
                "0",
                item.kindWord
            )
            SearchViewHelper.slideOutPager(
                activity,
                SwipeDirection.SWIPE_DOWN,
                R.id.preview_root_view
            )
            (fragment as BookmarkListFragment).openItem(item)
        }
        // A swipe on the main pager slides the preview root out in the direction the pager
        // reports.
        mainPreviewView.setCallback(object : ControlViewPager.SwipeListener {
            override fun onSwipe(callBack: SwipeDirection) {
                SearchViewHelper.slideOutPager(activity, callBack, R.id.preview_root_view)
            }
        })
        // The overlay is shown only after every pager, listener and button has been set up.
        activity.showTopOverlay(preview, -1, -1, 0, 0)
    }

    /**
     * Binds a row in isEnabledState. Most taps are switched off, and the price, view count,
     * inquiry button and condition strip are hidden. The shazai placeholder image is shown. For
     * rentals that have a structure id, the method then decides between that placeholder and the
     * "other room in the same building" link, either from flags already on the item or by sending
     * a request.
     */
    private fun bindDeleteItem(
        item: PropertyItem,
        view: View,
        parent: ViewGroup
    ) {
        val category = app.endpoints.EstateCategory.Companion.findByKindWord(item.kindWord)
        // Forwards to the ListView item click, using sortOrder as the position and the item's
        // index in estateList as the id. parent must therefore be a ListView. An item missing from
        // estateList gets id −1.
        val rowClickListener = View.OnClickListener { v -> (parent as ListView).performItemClick(v, item.sortOrder, estateList!!.indexOf(item).toLong()) }

        // The row body, the selection overlay, the checkbox and the appeal image get no tap action
        // in this state.
        view.setOnClickListener(null)

        // 選択項目
        val favoriteOverView = view.findViewById<View>(R.id.bookmark_list_over)
        favoriteOverView.setOnClickListener(null)

        // 選択項目CheckBox
        val favoriteCheckbox = view.findViewById<IconTextView>(R.id.checkboxTextView)
        favoriteCheckbox.setOnClickListener(null)
        // The checkbox text is emptied, so no check icon appears on this row.
        favoriteCheckbox.text = ""

        // 非表示
        val noDisplayedImageView = view.findViewById<ImageView>(R.id.noDisplayedView)
        noDisplayedImageView.visibility = View.GONE
        val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = item.displayName
        val typeLabel = view.findViewById<TextView>(R.id.estate_kind_type_label)
        typeLabel.visibility = View.VISIBLE
        typeLabel.text = category?.textLabel
        view.findViewById<View>(R.id.request_comp_area)?.visibility = View.GONE

        // 閲覧数
        view.findViewById<LinearLayout>(R.id.number_of_views_area)?.visibility = View.GONE

        bindAppealImage(item, view)
        val appealImage =
            view.findViewById<SimpleDraweeView>(R.id.details_estate_appeal_image)
        // bindAppealImage may have attached a preview tap. Clearing it here leaves the image
        // visible but not tappable.
        appealImage.setOnClickListener(null)
        val deleteButtonView = view.findViewById<LinearLayout>(R.id.estate_delete)
        val deleteIcon = view.findViewById<IconTextView>(R.id.estate_delete_icon)
        deleteIcon.text =
            StringUtils.formatToIconText(context.resources.getString(R.string.icon_cross))
        val deleteArea = view.findViewById<RelativeLayout>(R.id.estate_delete_area)
        deleteArea.setOnClickListener(null)
        // Set to INVISIBLE rather than GONE so that the controls keep their space. In this state,
        // deletion goes through estate_delete_over below.
        deleteButtonView.visibility = View.INVISIBLE
        deleteIcon.visibility = View.INVISIBLE
        deleteArea.visibility = View.INVISIBLE
        view.findViewById<LinearLayout>(R.id.list_item_estlist).visibility = View.INVISIBLE
        val shazaiview = view.findViewById<SimpleDraweeView>(R.id.shazai_image)
        shazaiview.setImageURI(
            UriUtils.resourceIdToUri(R.drawable.shazai, context),
            activity
        )
        shazaiview.visibility = View.VISIBLE
        shazaiview.setOnClickListener(null)
        val shazaiLabel = view.findViewById<TextView>(R.id.shazai_label)
        shazaiLabel.setOnClickListener(null)

        val deleteOverView = view.findViewById<LinearLayout>(R.id.estate_delete_over)
        val deleteOverIcon = view.findViewById<IconTextView>(R.id.estate_delete_over_icon)
        deleteOverIcon.text =
            StringUtils.formatToIconText(context.resources.getString(R.string.icon_cross))
        // Tagged DELETE under parent.id, like the delete area in bindEstateItem, before taps are
        // forwarded to the list's item click.
        deleteOverView.setTag(parent.id, ViewTag.DELETE)
        deleteOverView.setOnClickListener(rowClickListener)

        view.findViewById<LinearLayout>(R.id.list_item_request_oval).setVisibility(View.GONE)
        // 物件条件
        view.findViewById<View>(R.id.list_item_condition_area).setVisibility(View.GONE)

        // 同じ物件で、別の部屋を見てみる。
        val otherRoomView = view.findViewById<TextView>(R.id.other_room)
        // The link text is set even though the link starts hidden. Its tag carries the item that
        // clickListener reads when it is tapped.
        otherRoomView.text = HtmlCompat
            .fromHtml(
                "<u><big>同じ物件で、別の部屋を見てみる</big></u>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        otherRoomView.visibility = View.GONE
        otherRoomView.setOnClickListener(clickListener)
        otherRoomView.tag = item

        // 賃貸時
        if (category == app.endpoints.EstateCategory.RENTAL && StringUtils.formatGetLength(item.structureId) > 0) {
            if (item.isVisible2) {
                if (StringUtils.formatGetCount(item.typeLabel) > 0) {
                    shazaiview.visibility = View.GONE
                    otherRoomView.visibility = View.VISIBLE
                }
            } else {
                app.search3.ListingApiService(context).requestByStructure(
                    item,
                    null,
                    FavoriteCountCallback(
                        item,
                        shazaiview,
                        otherRoomView
                    )
                )
            }
        }
    }

    /**
     * Gives a normal property row its full binding. That covers the checkbox state, the "not yet
     * displayed" marker, the title and kind label, the normal or comp delete button, the view
     * count, the balloon, the inquiry button, the address and transport lines, price and building
     * text with the image for each category, and the search-condition strip. The row body and the
     * delete area forward to the list's item click. The checkbox goes to
     * FavoriteToggleClickListener.
     */
    private fun bindEstateItem(
        item: PropertyItem?,
        view: View,
        parent: ViewGroup,
        position: Int
    ) {
        if (item == null) return
        val category = app.endpoints.EstateCategory.Companion.findByKindWord(item.kindWord)
        val rowClickListener = View.OnClickListener { v -> (parent as ListView).performItemClick(v, item.sortOrder, estateList!!.indexOf(item).toLong()) }
        // Becomes the checkbox's plain tag and carries bid, position and isSwitch ("ON" or "OFF").
        // A missing bid is stored as an empty string.
        val tagMap = HashMap<String, String>()
        tagMap["bid"] = item.bid ?: ""
        tagMap["position"] = item.sortOrder.toString()
        tagMap.remove("isSwitch")
        val cb = view.findViewById<IconTextView>(R.id.checkboxTextView)
        cb.setVisibility(View.VISIBLE)
        cb.setTag(parent.id, ViewTag.CHECKBOX)
        cb.setOnClickListener(FavoriteToggleClickListener(item, this, parent))
        // Both branches set the same icon. Only the color and isSwitch show the state. A selected
        // row also records its kind in currentKind, which updateCheckbox uses to pick the header
        // to switch on.
        if (selectedMap.containsKey(item.name)) {
            currentKind = item.kindWord ?: ""
            cb.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.favorite_checkbox_on_color
                )
            )
            cb.text = StringUtils.formatToIconText(context.resources.getString(R.string.icon_check_box))
            tagMap["isSwitch"] = "ON"
        } else {
            cb.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.favorite_checkbox_off_color_exclusive_for_fav_list
                )
            )
            cb.text = StringUtils.formatToIconText(context.resources.getString(R.string.icon_check_box))
            tagMap["isSwitch"] = "OFF"
        }
        cb.setTag(tagMap)

        // 非表示
        val noDisplayedImageView = view.findViewById<ImageView>(R.id.noDisplayedView)
        // The list is read again on each bind. The marker shows when the item's bid is not in it,
        // and a null bid is looked up as an empty string.
        val displayedList = app.util2.FileUtils.readDisplayedFavorites(context)
        noDisplayedImageView.visibility = if (displayedList.contains(item.bid ?: "")) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // タイトル
        val nameView = view.findViewById<TextView>(R.id.nameTextView)
        nameView.text = item.displayName
        nameView.setTag(parent.id, ViewTag.TITLE)
        // An unknown category leaves the kind label as the layout defines it.
        if (category != null) {
            val typeLabel = view.findViewById<TextView>(R.id.estate_kind_type_label)
            typeLabel.visibility = View.VISIBLE
            typeLabel.text = category.textLabel
        }
        // rc picks the comp variant of the delete button and icon, and the normal delete button
        // stays INVISIBLE so its space remains. The cast throws if fragment is not a
        // BookmarkListFragment.
        val rc = (fragment as BookmarkListFragment).dataManager?.mapPinStore?.hasHistory(item) ?: false
        view.findViewById<View>(R.id.request_comp_area)
            ?.setVisibility(if (rc) View.VISIBLE else View.GONE)
        view.findViewById<View>(R.id.estate_delete)
            ?.setVisibility(if (rc) View.INVISIBLE else View.VISIBLE)
        val deleteButtonView = view.findViewById<LinearLayout>(
            if (rc)
                R.id.estate_delete_comp
            else
                R.id.estate_delete
        )
        deleteButtonView.visibility = View.VISIBLE

        val deleteIcon = view.findViewById<IconTextView>(
            if (rc)
                R.id.estate_delete_icon_comp
            else
                R.id.estate_delete_icon
        )
        deleteIcon.visibility = View.VISIBLE
        deleteIcon.text =
            StringUtils.formatToIconText(context.resources.getString(R.string.icon_cross))
        val deleteArea = view.findViewById<RelativeLayout>(R.id.estate_delete_area)
        deleteArea.setTag(parent.id, ViewTag.DELETE)
        deleteArea.setOnClickListener(rowClickListener)
        deleteArea.visibility = View.VISIBLE
        val numOfViews = view.findViewById<LinearLayout>(R.id.number_of_views_area)
        // The view count area may be absent from the layout, hence the null check. Rows with
        // isNewApartmentAvailable hide it.
        if (numOfViews != null) {
            // 閲覧数
            numOfViews.visibility =
                if (item.isNewApartmentAvailable) View.GONE else View.VISIBLE
            val numOfViewsText =
                view.findViewById<TextView>(R.id.number_of_views_text_view)
            numOfViewsText?.text =
                EstateFormatter.formatViewCount(item.viewCount)
        }
        // The row itself is tagged TITLE under the same key as the title text, and its taps
        // forward to the list's item click.
        view.setTag(parent.id, ViewTag.TITLE)
        view.setOnClickListener(rowClickListener)
        val balloonview = view.findViewById<View>(R.id.balloon_property_have_been_seen)
        // isSeen decides both the balloon and the delete area's top margin through updateBalloon.
        updateBalloon(item.isSeen, balloonview, deleteArea, deleteButtonView)
        val contactArrow = view.findViewById<ImageView>(R.id.list_item_contact_arrow)
        contactArrow.setTag(parent.id, ViewTag.ARROW)

        // お問い合わせ
        val request: LinearLayout
        val oval: IconTextView
        request = view.findViewById(R.id.list_item_request_oval)
        // The application object must implement IntentManager or this cast throws. onSearchClick
        // later reads isCriteriaChanged from it.
        val activityIntentManager = context.applicationContext as IntentManager
        request.setVisibility(View.VISIBLE)
        oval = view.findViewById(R.id.list_item_request_icon)
        oval.text = StringUtils.formatToIconText(context.resources.getString(R.string.icon_mail))
        // The inquiry tap acts only when the item has both a kindWord and a bid. Otherwise it does
        // nothing.
        request.setOnClickListener {
            if (item.kindWord != null && item.bid != null) {
                AnalyticsLogger.sendScreenLog(
                    activity,
                    PageScreen.BOOKMARK_LIST,
                    "estlist",
                    "request_corner",
                    "0",
                    item.kindWord
                )
                // The id map built with the URL goes to DataRequestFragment.
                val (paramMap, requestUrl) = InquiryUrlBuilder.buildPairUrl(
                    item.kindWord!!,
                    item.bid!!,
                    item.name ?: "",
                    item.crossId ?: "",
                    activity
                )
                FragmentNavigator.replaceFragment(
                    activity,
                    DataRequestFragment.create(paramMap, requestUrl),
                    null,
                    true
                )
            }
        }

        // アドレス
        val address = view.findViewById<TextView>(R.id.list_item_address)
        address.text = item.owner

        // 沿線
        val transport = view.findViewById<TextView>(R.id.list_item_transport)
        // The transport line shows the source of the first entry in item.photos and is hidden when
        // that list is null or empty.
        val adaptedPhotoDataList = item.photos
        if (adaptedPhotoDataList != null && adaptedPhotoDataList.size > 0) {
            transport.text = adaptedPhotoDataList[0].source
            transport.visibility = View.VISIBLE
        } else {
            transport.visibility = View.GONE
        }

        val estimate = view.findViewById<LinearLayout>(R.id.list_item_estlist)
        estimate.visibility = View.VISIBLE
        // The price block is tagged PRICE under parent.id, like the other tagged parts of the row.
        estimate.setTag(parent.id, ViewTag.PRICE)

        // 物件情報
        val price = view.findViewById<TextView>(R.id.list_item_price)
        val building1 = view.findViewById<TextView>(R.id.list_item_building_info1)
        val building2 = view.findViewById<TextView>(R.id.list_item_building_info2)
        building2.visibility = View.VISIBLE
        val detailsViews = EstateDetailViews
        // Each category branch binds its own image and then writes the price as metadata in bold,
        // large, red text, plus one or two building lines. A category that matches no branch
        // leaves the price and building text as inflated.
        if (category === app.endpoints.EstateCategory.RENTAL) {

            //賃貸画像
            bindRentalImage(item, view)
            // The rental price adds the 管理費等 (management fee) label followed by displayLabel.
            // building1 shows 敷金 (deposit) and 礼金 (key money). building2 joins four parts with " /
            // ", and a missing part becomes "-". For example, values A, null and C give "A / - / C
            // / " followed by the joined main and sub text.
            val priceString = "<B>" +
                    "<BIG><font color=\"#FF0000\">" +
                    item.metadata +
                    "</font></BIG> 管理費等" + item.displayLabel + "</B>"
            price.text = HtmlCompat.fromHtml(
                priceString,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            val floorPlan1String = "<B><BIG>" +
                    "敷金：" + item.roomType +
                    "　礼金：" + item.notice +
                    "</BIG></B>"
            building1.text = HtmlCompat.fromHtml(
                floorPlan1String,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            building2.text = StringBuilder()
                .append(detailsViews.orDefault(item.tagValue, "-"))
                .append(" / ")
                .append(detailsViews.orDefault(item.memo2, "-"))
                .append(" / ")
                .append(detailsViews.orDefault(item.displayLabelValue, "-"))
                .append(" / ")
                .append(EstateTextFormatter.joinMainAndSub(item.externalId, item.roomTypeText))
                .toString()

            bindAiReportBanner(item, view)
        } else if (category === app.endpoints.EstateCategory.USED_APARTMENT) {
            bindAppealImage(item, view)
            val priceString = "<B>" +
                    "<BIG><font color=\"#FF0000\">" +
                    item.metadata +
                    "</font></BIG></B>"
            price.text = HtmlCompat.fromHtml(
                priceString,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            building1.text = StringBuilder()
                .append(detailsViews.orDefault(item.floor, "-"))
                .append(" / ")
                .append(detailsViews.orDefault(item.memo2, "-"))
                .append(" / ")
                .append(detailsViews.orDefault(item.displayLabelValue, "-"))
                .append(" / ")
                .append(EstateTextFormatter.joinMainAndSub(item.externalId, item.roomTypeText))
                .toString()
            // Used apartments fit everything on the first building line, so the second is hidden.
            building2.visibility = View.GONE
        } else if (category === app.endpoints.EstateCategory.NEW_APARTMENT) {
            bindNewApartmentImage(item, view)
            // Available new apartments also get the 価格未定 (price undecided) block. Tapping it calls
            // the fragment's onItemClick with id −1.
            if (item.isNewApartmentAvailable) {
                bindPoorPropertyView(view) {
                    (fragment as BookmarkListFragment)
                        .onItemClick(parent as AdapterView<*>, view, position, -1)
                }
            }

            val priceString = "<B>" +
                    "<BIG><font color=\"#FF0000\">" +
                    item.metadata +
                    "</font></BIG></B>"
            price.text = HtmlCompat.fromHtml(
                priceString,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            building1.text = detailsViews.orDefault(item.memo2, "-")
            building2.text = detailsViews.orDefault(item.displayLabelValue, "-")
        } else if (category === app.endpoints.EstateCategory.NEW_HOUSE) {
            bindAppealImage(item, view)
            val priceString = "<B>" +
                    "<BIG><font color=\"#FF0000\">" +
                    item.metadata +
                    "</font></BIG></B>"
            price.text = HtmlCompat.fromHtml(
                priceString,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            building1.text = detailsViews.orDefault(item.imageUrlFallback, "-")
            building2.text = detailsViews.orDefault(item.displayLabelValue, "-")
        } else if (category === app.endpoints.EstateCategory.USED_HOUSE) {
            bindAppealImage(item, view)
            val priceString = "<B>" +
                    "<BIG><font color=\"#FF0000\">" +
                    item.metadata +
                    "</font></BIG></B>"
            price.text = HtmlCompat.fromHtml(
                priceString,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            building1.text =
                detailsViews.orDefault(item.imageUrlFallback, "-") + " / " +
                        detailsViews.orDefault(item.displayLabelValue, "-") + " / " +
                        EstateTextFormatter.joinMainAndSub(item.externalId, item.roomTypeText)
            building2.visibility = View.GONE
        } else if (category === app.endpoints.EstateCategory.LAND) {
            bindAppealImage(item, view)
            val priceString = "<B>" +
                    "<BIG><font color=\"#FF0000\">" +
                    item.metadata +
                    "</font></BIG></B>"
            price.text = HtmlCompat.fromHtml(
                priceString,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            // orDefault's result is asserted non-null. The line reads 土地面積 (land area) followed by
            // salePrice, or "-" when it is missing.
            val building1String = detailsViews.orDefault(item.salePrice, "-")!!
            building1.text = "土地面積：$building1String"
            building2.visibility = View.GONE
        }

        // 物件条件
        val roomTypeStr = item.buildingName
        val roomTypeLayout = view.findViewById<LinearLayout>(R.id.list_item_condition_area)
        if (!roomTypeStr.isNullOrEmpty()) {
            roomTypeLayout.visibility = View.VISIBLE
            val roomTypeText = view.findViewById<TextView>(R.id.list_item_condition_text)
            roomTypeText.text = roomTypeStr
            val prevSearchIcon = view.findViewById<IconTextView>(R.id.prev_search_icon_view)
            val prevSearchBackground =
                view.findViewById<View>(R.id.prev_search_icon_view_area)
            // With no stored condition, the strip is white and a tap opens the item the same way
            // the row does. With a stored condition, a search icon appears and a tap goes to
            // onSearchClick, which parses roomTypeValue as JSON.
            if (StringUtils.isSameOrEmpty(item.roomTypeValue, "")) {
                prevSearchIcon.visibility = View.GONE
                prevSearchBackground.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
                roomTypeLayout.setOnClickListener { v ->
                    (fragment as BookmarkListFragment)
                        .onItemClick(parent as AdapterView<*>, view, position, -1)
                }
            } else {
                prevSearchIcon.visibility = View.VISIBLE
                prevSearchIcon.text =
                    StringUtils.formatToIconText(context.resources.getString(R.string.icon_search))
                prevSearchBackground.setBackgroundResource(R.drawable.background_navi_prev_search)
                roomTypeLayout.setOnClickListener { v -> onSearchClick(item, activityIntentManager, v) }
            }
        } else {
            roomTypeLayout.visibility = View.GONE
        }
    }

    /**
     * Binds a category header. Rental and any category not listed share the bookmark_title_rental
     * color. The view is stored in viewsByKind, a header tap goes to CheckboxToggleClickListener,
     * and the header's checkbox is refreshed. The count and limit texts come last. The kind must
     * map to a category, because category!! throws otherwise. kindCountMap must be set before any
     * header is bound.
     */
    private fun bindTitleItem(
        item: PropertyItem?,
        view: View,
        parent: ViewGroup
    ) {
        if (null == item) return
        val category = app.endpoints.EstateCategory.Companion.findByKindWord(item.kindWord)
        val selectColor: Int
        selectColor =
            when (category) {
                app.endpoints.EstateCategory.USED_APARTMENT -> R.color.estate_list_title_usedapart
                app.endpoints.EstateCategory.NEW_APARTMENT -> R.color.estate_list_title_newapart
                app.endpoints.EstateCategory.NEW_HOUSE -> R.color.estate_list_title_newhouse
                app.endpoints.EstateCategory.USED_HOUSE -> R.color.estate_list_title_usedhouse
                app.endpoints.EstateCategory.LAND -> R.color.estate_list_title_land
                else -> R.color.bookmark_title_rental
            }
        // The view has to be registered before updateCheckbox runs on the next lines, because that
        // method finds the header only through viewsByKind.
        viewsByKind[category!!] = view
        val listTypeTitle = view.findViewById<LinearLayout>(R.id.list_type_title)
        listTypeTitle.setBackgroundColor(ContextCompat.getColor(activity, selectColor))
        listTypeTitle.setTag(parent.id, ViewTag.CHECKBOX_TITLE)
        listTypeTitle.setOnClickListener(CheckboxToggleClickListener(item, this, parent))
        updateCheckbox(item.kindWord)
        val km = kindCountMap!![category]
        val requestCheckTextView =
            view.findViewById<TextView>(R.id.request_building_count)
        // With a count of 12, the header reads "<category>物件を全てチェックする（全12件）", meaning "check all
        // <category> properties (12 in total)", with the number in large red text.
        requestCheckTextView.text =
            HtmlCompat.fromHtml(
                category.textLabel + "物件を全てチェックする（全<BIG><BIG><font color=\"#FF0000\">" +
                        km + "</font></BIG></BIG>件）",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        // Rentals show bookmarkLimit and every other category shows historyLimit, formatted with
        // the default locale into the limit string.
        val limit =
            if (category === app.endpoints.EstateCategory.RENTAL)
                AppConfig.bookmarkLimit
            else
                AppConfig.historyLimit
        val requestCheckMaxTextView =
            view.findViewById<TextView>(R.id.request_max_count)
        val requestCheckMaxTextFormat =
            context.resources.getString(R.string.favorite_header_request_check_max_format)
        requestCheckMaxTextView.text =
            String.format(Locale.getDefault(), requestCheckMaxTextFormat, limit)
    }

    /**
     * Recomputes one header checkbox as ON or OFF. The header is looked up by the category of
     * kind, then by findByType(currentKind), and the method returns if neither is found. ON is
     * possible only when kind and currentKind map to the same category. The ON/OFF tag map goes on
     * list_type_title as its plain tag.
     */
    fun updateCheckbox(kind: String?) {
        val cat = app.endpoints.EstateCategory.Companion.findByKindWord(kind)
        val titleView: View = viewsByKind[cat]
            ?: viewsByKind[app.endpoints.EstateCategory.Companion.findByType(currentKind)]
            ?: return
        val currentCategory = app.endpoints.EstateCategory.Companion.findByKindWord(currentKind)
        val selectedCategory = app.endpoints.EstateCategory.Companion.findByKindWord(kind)
        val on: Boolean
        if (currentCategory != null && selectedCategory != null &&
            currentCategory === selectedCategory
        ) {
            var numCount = 0
            var unchecked = true
            val max = AppConfig.historyLimit
            // Counts only ITEM rows that are not in isEnabledState and belong to the category.
            // With a limit of 3, checked A and B followed by unchecked C stop at C with numCount
            // 3, so the header is ON because 3 ≤ 3. If B is unchecked, the loop stops at 2 and the
            // header is OFF. If every row is checked, the header is ON. With no rows at all, the
            // header is ON only for a limit of 0 or less.
            for (info in estateList!!) {
                // 同じ分類の通常の物件行だけを数える
                if (info.rowKind === app.endpoints.RowKind.ITEM
                    && !info.isEnabledState
                    && app.endpoints.EstateCategory.Companion.findByKindWord(info.kindWord) === currentCategory
                ) {
                    numCount += 1
                    if (!selectedMap.containsKey(info.name)) {
                        unchecked = true
                        break
                    }
                    unchecked = false
                }
            }
            // 全て選択済み、または上限件数に達していればON
            on = !unchecked || max <= numCount
        } else {
            on = false
        }
        // Both states set the same check icon. The color and the isSwitch value in the tag are
        // what differ.
        val cb = titleView.findViewById<IconTextView>(R.id.checkboxTextView)
        val listType = titleView.findViewById<LinearLayout>(R.id.list_type_title)
        val tagMap = HashMap<String, String>()
        if (on) {
            cb.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.favorite_checkbox_on_color
                )
            )
            cb.text = StringUtils.formatToIconText(context.resources.getString(R.string.icon_check_box))
            tagMap["isSwitch"] = "ON"
        } else {
            cb.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.favorite_checkbox_off_color_exclusive_for_fav_list
                )
            )
            cb.text = StringUtils.formatToIconText(context.resources.getString(R.string.icon_check_box))
            tagMap["isSwitch"] = "OFF"
        }
        listType.setTag(tagMap)
    }

    /**
     * Saves the current overlay into previewView before dismissing it, so dismissPreview can bring
     * it back after the detail screen. The bid is the group's station when there is more than one
     * photo URL and its subtitle otherwise, and missing values become empty strings. The local
     * fragment shadows the adapter's fragment property.
     */
    internal fun openShareDialog(activity: TopActivity, item: PropertyItem) {
        previewView = activity.topOverlayChild
        activity.dismissOverlay()
        val fragment = RentalDetailFragment.newInstance()

        val group = EstateMapper.toGroupFromEstateInfo(item)
        val size = group.photoUrls.size
        val bid: String
        bid = if (size > 1) {
            group.station ?: ""
        } else {
            group.subtitle ?: ""
        }
        val buildingName = group.subtitle ?: ""
        val buildingCode = group.layout ?: ""
        val kindWord = group.updatedAt ?: ""
        fragment.setEstateIds(
            buildingName,
            bid,
            buildingCode,
            kindWord
        )
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }

    /**
     * Writes the page label for a looping pager, cur = current mod n + 1. With 4 alternates, page
     * 0 gives "1/4", page 201 gives "2/4" and page 203 gives "4/4". A null or empty list returns
     * with nothing changed. The left arrow is hidden only on page 0 when there are two or more
     * images, and a single image leaves it as it was.
     */
    internal fun updateImagePager(
        previews: ViewPager,
        previewRoot: RelativeLayout,
        imageList: OrderDraft?
    ) {
        val current = previews.currentItem
        if (imageList == null || imageList.alternates.size == 0) return
        val allNum = imageList.alternates.size
        val count = (current + 1) % allNum
        val cur: Int
        cur = if (current == 0) {
            1
        } else if (count == 0) {
            allNum
        } else {
            count
        }

        // ページ番号
        val layoutPagerCount = previewRoot.findViewById<TextView>(R.id.list_pager_count)
        layoutPagerCount.text =
            (StringUtils.formatNumber(cur).toString() + "/" +
                    StringUtils.formatNumber(allNum).toString())
        if (allNum > 1 && current != 0) {
            val leftArrow = previewRoot.findViewById<ImageView>(R.id.list_image_left_arrow)
            leftArrow.visibility = View.VISIBLE
        } else if (allNum > 1 && current == 0) {
            val leftArrow = previewRoot.findViewById<ImageView>(R.id.list_image_left_arrow)
            leftArrow.visibility = View.GONE
        }
    }

    /**
     * Returns at once when DeviceEnvironment.isWebViewAvailable() is true. Otherwise the banner
     * gets a content description and the image accessibility role, is made visible, and on tap
     * logs and opens AiReportFragment with a summary mapped from the item.
     */
    private fun bindAiReportBanner(
        item: PropertyItem,
        view: View
    ) {
        if (DeviceEnvironment.isWebViewAvailable()) {
            return
        }

        val aiReportSmallBanner = view.findViewById<View>(R.id.ai_report_small_banner)
        aiReportSmallBanner.contentDescription =
            ResourceUtils.getString(
                activity,
                R.string.content_description_banner_ai_assist
            )
        AccessibilityHelper.setAccessibilityRole(
            aiReportSmallBanner,
            MediaKind.IMAGE
        )
        aiReportSmallBanner.setVisibility(View.VISIBLE)
        aiReportSmallBanner.setOnClickListener {
            AnalyticsLogger.sendScreenLog(
                activity,
                PageScreen.BOOKMARK_LIST,
                "estlist",
                "ai_report",
                "0"
            )
            val intent = AiReportFragment
                .newInstance(EstateMapper.toEstateSummaryFromInfo(item))
            FragmentNavigator.replaceFragment(activity, intent, null, true)
        }
    }

    /**
     * Chooses the image source in order: photoUrlValue, then imageUrl, where each is skipped when
     * empty or containing "/noimage", then the first photoList entry. With none of these, the
     * no_image drawable is shown with no tap. The magnifier starts hidden and shows only when the
     * sized controller is set, and only then does a tap open the preview.
     */
    private fun bindAppealImage(
        item: PropertyItem,
        view: View
    ) {
        val appealImage =
            view.findViewById<SimpleDraweeView>(R.id.details_estate_appeal_image)

        // 拡大アイコン
        val magnifyingGlass = view.findViewById<ImageView>(R.id.list_magnifying_glass)
        magnifyingGlass.visibility = View.GONE
        var uri: Uri? = null
        if (StringUtils.formatGetLength(item.photoUrlValue) > 0
            && !item.photoUrlValue!!.contains("/noimage")
        ) {
            uri = Uri.parse(item.photoUrlValue)
        } else if (StringUtils.formatGetLength(item.imageUrl) > 0
            && !item.imageUrl!!.contains("/noimage")
        ) {
            uri = Uri.parse(item.imageUrl)
        } else if (item.photoList.size > 0) {
            uri = Uri.parse(item.photoList[0])
        }
        if (uri != null) {
            try {
                appealImage.setController(
                    app.util2.ImageLoader.buildSizedController(uri)
                )
                appealImage.setOnClickListener(View.OnClickListener { showImagePreview(item) })
                magnifyingGlass.visibility = View.VISIBLE
            } catch (e: NoClassDefFoundError) {
                AnalyticsLogger.traceMethodMessage(
                    BookmarkListAdapter::class.java.name,
                    " NoClassDefFoundError:" + e.message
                )
                appealImage.setImageURI(uri, activity)
                appealImage.setOnClickListener(null)
            }
        } else {
            appealImage.setImageURI(
                UriUtils.resourceIdToUri(R.drawable.no_image, context),
                activity
            )
            appealImage.setOnClickListener(null)
        }
    }

    /**
     * Clears the tap and the magnifier first. Only special-deal items then get an image through
     * bindAppealImage, and every other new apartment keeps the image the layout defines.
     */
    private fun bindNewApartmentImage(
        item: PropertyItem,
        view: View
    ) {
        val appealImage =
            view.findViewById<SimpleDraweeView>(R.id.details_estate_appeal_image)
        appealImage.setOnClickListener(null)
        // 拡大アイコン
        val magnifyingGlass = view.findViewById<ImageView>(R.id.list_magnifying_glass)
        magnifyingGlass.visibility = View.GONE
        if (item.isSpecialDeal) {
            bindAppealImage(item, view)
        }
    }

    /**
     * Chooses the source from priceInfo in order: imageUrl, then imageUrlFallback, each skipped
     * when empty or containing "/noimage", then the first photo URL. A null priceInfo gives
     * no_image. The magnifier shows whenever a URI was found, including after the direct-URI
     * fallback. A tap goes to onRentalImageClick even when no_image is shown.
     */
    private fun bindRentalImage(
        item: PropertyItem,
        view: View
    ) {
        val appealImage =
            view.findViewById<SimpleDraweeView>(R.id.details_estate_appeal_image)
        appealImage.setOnClickListener(null)
        // 拡大アイコン
        val magnifyingGlass = view.findViewById<ImageView>(R.id.list_magnifying_glass)
        magnifyingGlass.visibility = View.GONE
        val priceInfo = item.priceInfo
        var uri: Uri? = null
        if (priceInfo != null) {
            if (StringUtils.formatGetLength(priceInfo.imageUrl) > 0
                && !priceInfo.imageUrl!!.contains("/noimage")
            ) {
                uri = Uri.parse(priceInfo.imageUrl)
            } else if (StringUtils.formatGetLength(priceInfo.imageUrlFallback) > 0
                && !priceInfo.imageUrlFallback!!.contains("/noimage")
            ) {
                uri = Uri.parse(priceInfo.imageUrlFallback)
            } else if (priceInfo.photoUrls.size > 0) {
                uri = Uri.parse(priceInfo.photoUrls[0])
            }
        }
        if (uri != null) {
            try {
                appealImage.setController(
                    app.util2.ImageLoader.buildSizedController(uri)
                )
            } catch (e: NoClassDefFoundError) {
                AnalyticsLogger.traceMethodMessage(
                    BookmarkListAdapter::class.java.name,
                    " NoClassDefFoundError:" + e.message
                )
                appealImage.setImageURI(uri, activity)
            }
            magnifyingGlass.visibility = View.VISIBLE
        } else {
            appealImage.setImageURI(
                UriUtils.resourceIdToUri(R.drawable.no_image, context),
                activity
            )
            magnifyingGlass.visibility = View.GONE
        }

        appealImage.setOnClickListener { view1 -> onRentalImageClick(item, view1) }
    }

    /**
     * Hands the tapped view and 500 ms to disableForDelay. If the item already has a request, the
     * preview opens directly. Otherwise the flag is set and ads are fetched for the item's name,
     * and ListLoadCallback fills the item and opens the preview. onFailure and onCancel clear the
     * flag, so the next tap sends a new request.
     */
    private fun onRentalImageClick(
        item: PropertyItem,
        view: View
    ) {
        EstateDetailViews.disableForDelay(view, 500L)
        if (item.isCallRequested) {
            showImagePreview(item)
            return
        }
        item.isCallRequested = true

        val callback = ListLoadCallback(item, this)
        val service = RentAdsApiService(context, callback)
        val bid = ArrayList<String>()
        val estateId = item.name ?: ""
        bid.add(estateId)
        // formatIsAdCode on the id chooses the AD content type. Any other id is fetched as
        // PROPERTY. A null name is sent as an empty string.
        if (StringUtils.formatIsAdCode(estateId)) {
            service.fetchAds(bid, ContentType.AD, true)
        } else {
            service.fetchAds(bid, ContentType.PROPERTY, true)
        }
    }

    private fun onRequestClick(item: PropertyItem) {
        if (item.isCallRequested) {
            showImagePreview(item)
            openShareDialog(activity, item)
            return
        }
        item.isCallRequested = true
        val callback = ListRefreshCallback(item, this)
        val service = RentAdsApiService(context, callback)
        val ids = listOf(item.name ?: "")
        if (StringUtils.formatIsAdCode(item.name!!)) {
            service.fetchAds(ids, ContentType.AD, true)
        } else {
            service.fetchAds(ids, ContentType.PROPERTY, true)
        }
    }

    /**
     * Shows the poor-property image and the 価格未定 price group, with the image tap running the
     * supplied callback. The contact arrow and the estimate block are set to INVISIBLE, so they
     * keep their space.
     */
    private fun bindPoorPropertyView(view: View, onClickCallback: () -> Unit) {
        val appealImage =
            view.findViewById<ImageView>(R.id.poor_property_appeal_image)
        appealImage.visibility = View.VISIBLE
        appealImage.setOnClickListener { onClickCallback() }
        view.findViewById<View>(R.id.poor_property_price_group).setVisibility(View.VISIBLE)
        val text =
            HtmlCompat.fromHtml(
                "<B><BIG><font color=\"#FF0000\">価格未定</font></BIG></B>",
                HtmlCompat.FROM_HTML_MODE_COMPACT,
                null,
                null
            )
        view.findViewById<TextView>(R.id.poor_property_price).setText(text)
        view.findViewById<View>(R.id.list_item_contact_arrow).setVisibility(View.INVISIBLE)
        view.findViewById<View>(R.id.list_item_estlist).setVisibility(View.INVISIBLE)
    }

    // 保存された検索条件を適用して検索画面へ遷移する
    private fun onSearchClick(
        item: PropertyItem,
        activityIntentManager: IntentManager,
        view: View
    ) {
        // Logs the tap and then stores the current search as JSON on the fragment, so it can be
        // restored later. The item's stored condition in roomTypeValue is applied to the manager.
        // The screen opened is map search when the manager reports changed criteria afterwards,
        // and the search result list otherwise. The cast requires fragment to be a
        // BookmarkListFragment.
        AnalyticsLogger.sendScreenLog(
            activity,
            PageScreen.BOOKMARK_LIST,
            "estlist",
            "search",
            "0",
            item.kindWord
        )
        try {
            val bookmarkFragment =
                fragment as BookmarkListFragment
            bookmarkFragment.setPendingJson(
                app.util2.ConditionJsonParser
                    .buildCurrentSearchJson(activity, true)
            )
        } catch (e: JSONException) {
            // 現在の条件を退避できなくても遷移は続ける
        }
        // The condition is parsed only after the current search has been stored, and it is applied
        // through the application context, not the activity.
        val map = JSONObject(item.roomTypeValue)
        val applicationContext = activity.applicationContext
        app.util2.ConditionJsonParser.applyJsonToManager(map, applicationContext)
        FragmentNavigator.replaceFragment(
            activity,
            if (activityIntentManager.isCriteriaChanged)
                MapSearchFragment.newInstance()
            else
                EstateListFragment.createSearchList(true),
            null,
            true
        )
    }

    /**
     * These values are stored on row parts with setTag(parent.id, …), keyed by the list view's id.
     * That keeps them apart from plain tags such as the checkbox's tag map.
     */
    enum class ViewTag {
        TITLE, PRICE, RC, IMAGE, DELETE, CHECKBOX, CHECKBOX_TITLE, CONTACT, ARROW
    }

    init {
        context = mContext
        // Construction requires a non-null fragment with a non-null topActivity, because both are
        // asserted here. The inflater comes from the given context's system service.
        activity = fragment!!.topActivity!!
        inflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    // -------------------------------------------------------------------------
    // ListLoadCallback — ResultCallback2 implementation
    // Fields: item (PropertyItem), adapter (BookmarkListAdapter)
    // -------------------------------------------------------------------------
    private class ListLoadCallback(
        private val item: PropertyItem,
        private val adapter: BookmarkListAdapter
    ) : ResultCallback2 {

        /**
         * A null body returns with isCallRequested still set, so the next image tap opens the
         * preview without a request. Only the first group is read: its image URL list is added to
         * item.tags, or if that list is empty, its main and sub URLs are added one by one.
         * photoUrlValue and imageUrl are then overwritten from the same group. The preview is
         * opened last, and it returns without showing anything if the item has no photos.
         */
        override fun onResult(body: List<PropertyGroup>?) {
            if (body == null) return
            // The flag is set while the response is being applied. onFailure and onCancel reset
            // it.
            item.isCallRequested = true
            if (!ConditionJsonParser.isNullOrEmptyList(body) && body.size > 0) {
                // Prefer photoUrls list if available, else fall back to photoUrl + imageUrl
                val photoUrls = body[0].imageUrls
                if (!ConditionJsonParser.isNullOrEmptyList(photoUrls) && photoUrls.size > 0) {
                    item.tags.addAll(photoUrls)
                } else {
                    if (StringUtils.Formatter.lengthOf(body[0].mainImageUrl) > 0) {
                        item.tags.add(body[0].mainImageUrl)
                    }
                    if (StringUtils.Formatter.lengthOf(body[0].subImageUrl) > 0) {
                        item.tags.add(body[0].subImageUrl)
                    }
                }
                item.photoUrlValue = body[0].mainImageUrl
                item.imageUrl = body[0].subImageUrl
            }
            adapter.showImagePreview(item)
        }

        /**
         * Clearing the flag lets the next image tap send a new request.
         */
        override fun onFailure(): Boolean {
            item.isCallRequested = false
            return false
        }

        override fun onCancel() {
            item.isCallRequested = false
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

        override fun onResult(body: List<PropertyGroup>?) {
            if (body == null) return
            item.isCallRequested = true
            if (!ConditionJsonParser.isNullOrEmptyList(body) && body.size > 0) {
                val photoUrls = body[0].imageUrls
                if (!ConditionJsonParser.isNullOrEmptyList(photoUrls) && photoUrls.size > 0) {
                    item.tags.clear()
                    item.tags.addAll(photoUrls)
                } else {
                    if (StringUtils.Formatter.lengthOf(body[0].mainImageUrl) > 0) {
                        item.tags.add(body[0].mainImageUrl)
                    }
                    if (StringUtils.Formatter.lengthOf(body[0].subImageUrl) > 0) {
                        item.tags.add(body[0].subImageUrl)
                    }
                }
                item.photoUrlValue = body[0].mainImageUrl
                item.imageUrl = body[0].subImageUrl
            }

            // The share dialog opens after the preview has been shown.
            adapter.showImagePreview(item)
            adapter.openShareDialog(adapter.activity, item)
        }

        override fun onFailure(): Boolean {
            item.isCallRequested = false
            return false
        }

        override fun onCancel() {
            item.isCallRequested = false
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

        /**
         * Handles the structure response behind the "other room" link. If parsing fails or gives
         * no summaries, only the loading dialog is hidden. Otherwise an overlay is built for the
         * first summary only, with an image pager, name, address, structure, build year, up to
         * three transport lines, a footnote mark and one row per room. The overlay is then shown
         * and the dialog hidden.
         */
        override fun onSuccess(response: JSONObject?) {
            // Parse rental items
            var rentalItems: List<OrderDraft>? = ArrayList()
            try {
                // A JSONException leaves the empty list set above, which leads to the early
                // return. A null response is parsed as an empty object.
                rentalItems = RentalParser.parseSummaries(response ?: JSONObject())
            } catch (e: JSONException) {
                // ignore
            }

            if (rentalItems == null || rentalItems.isEmpty()) {
                fragment.hideDialog()
                return
            }

            val manager = adapter.context.applicationContext as IntentManager
            val previewView = adapter.inflater
                .inflate(R.layout.bookmark_over_preview, null)
            previewView.setBackgroundColor(
                ContextCompat.getColor(adapter.context, R.color.image_viewer_background_color)
            )
            // The empty listener takes taps on the overlay background so they do not reach the
            // list beneath it.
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
            slideViewPager.setAdapter(pagerAdapter)
            // Clearing first leaves GroupImagePageListener as the pager's only page listener.
            slideViewPager.clearOnPageChangeListeners()

            // Start at a multiple of the image count
            slideViewPager.setCurrentItem(detail.alternates.size * 50, false)
            slideViewPager.addOnPageChangeListener(
                GroupImagePageListener(
                    adapter, slideViewPager, imageGroupView, detail
                )
            )

            // The counter and both arrows start hidden with no taps. They are handed to
            // GroupImageLoadCallback together with the pager and both arrow drawables.
            pagerCountText.setVisibility(View.GONE)
            leftArrow.setVisibility(View.GONE)
            rightArrow.setVisibility(View.GONE)
            leftArrow.setOnClickListener(null)
            rightArrow.setOnClickListener(null)

            // Load structure details for the estate
            val service = RentAdsApiService(
                adapter.context,
                GroupImageLoadCallback(
                    detail, imageGroupView, slideViewPager, adapter,
                    pagerCountText, leftArrow, rightArrow,
                    leftDrawable, rightDrawable
                )
            )
            val ids = ArrayList<String>()
            ids.add(detail.orderId)
            // A single STRUCTURE request is sent for this summary's orderId.
            service.fetchAds(ids, ContentType.STRUCTURE, true)

            // --- Estate name ---
            val nameTextView = detailView.findViewById<TextView>(R.id.nameTextView)
            // Style 1 is Typeface.BOLD.
            nameTextView.setTypeface(Typeface.DEFAULT, 1)
            // An empty owner is replaced by reason on the summary object itself before it is shown
            // as the name.
            if (detail.owner.isEmpty()) {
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
            // The structure type is looked up by note, and an unknown key leaves just the 構造：
            // (structure) prefix. The line shows only when the search filter's scores are not
            // empty.
            structureTextView?.text = "構造：" + (PropertyCodes.getStructureTypes()[detail.note] ?: "")
            structureTextView?.setVisibility(
                if (manager.searchFilter.scores.isEmpty()) View.GONE else View.VISIBLE
            )

            // --- Years / build year ---
            val yearsTextView = detailView.findViewById<TextView>(R.id.yearsTextView)
            yearsTextView.setTypeface(Typeface.DEFAULT, 1)
            yearsTextView.text = StringUtils.Formatter.joinYearAndEra(detail.timestamp, detail.priority)

            // --- Transport lines ---
            val transportTextView1 = detailView.findViewById<TextView>(R.id.transportTextView1)
            val transportTextView2 = detailView.findViewById<TextView>(R.id.transportTextView2)
            val transportTextView3 = detailView.findViewById<TextView>(R.id.transportTextView3)

            // Fills up to three transport lines from events, with each entry cast to
            // ArticleContent. Lines with no event are blanked.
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
            // The footnote mark shows when any room has a note mark in its price, management,
            // deposit or key text. The loop stops at the first match.
            var hasFootnote = false
            for (room in detail.items) {
                if (EstateTextFormatter.containsNoteMark(room.duration) || EstateTextFormatter.containsNoteMark(room.size) ||
                    EstateTextFormatter.containsNoteMark(room.reference) || EstateTextFormatter.containsNoteMark(room.hint)) {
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
                // Reuses priceGroup's existing children by index and inflates a new one only where
                // no child exists. A child that is GONE is made visible again.
                var childView: View? = priceGroup.getChildAt(i)
                if (childView == null) {
                    childView = LayoutInflater.from(adapter.context)
                        .inflate(R.layout.estate_list_list_item_rental_room, null)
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
                // Joins the formatted description, the formatted image text and the floor plan
                // name with single spaces, skipping empty parts. A serial that is not a known
                // floor plan key adds nothing.
                val infoParts = ArrayList<Any>()
                if (!TextUtils.isEmpty(room.description)) {
                    infoParts.add(StringUtils.Formatter.formatDescription(room.description))
                }
                if (!TextUtils.isEmpty(room.image)) {
                    val imageFormatted = StringUtils.Formatter.formatImage(room.image)!!
                    infoParts.add(imageFormatted)
                }
                if (!TextUtils.isEmpty(room.serial)) {
                    if (PropertyCodes.getFloorPlanTypes().containsKey(room.serial)) {
                        infoParts.add(PropertyCodes.getFloorPlanTypes()[room.serial]!!)
                    }
                }
                roomInfoLabel.text = TextUtils.join(" ", infoParts)

                // New / read icon
                val newReadIcon = roomView.findViewById<ImageView>(R.id.new_read_icon)
                val realEstateManager = manager.realEstateManager
                val recentListingStore = realEstateManager?.recentListingStore
                var isReadListing = false
                if (realEstateManager != null && recentListingStore != null) {
                    isReadListing = recentListingStore.hasEntry(room.brand, room.categories)
                }
                val isOpenedRecently = NewArrivalHelper.isRentalOpenedRecently(room.label)
                // The read icon takes priority over the new icon, and a room that is neither keeps
                // the icon's space as INVISIBLE.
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
                    roomLayoutImage.setOnClickListener {
                        // Each tap builds a new PropertyItem with only name set to room.brand. Its
                        // request flag therefore starts unset, so every tap sends a fresh ad
                        // request before the preview opens.
                        adapter.onRentalImageClick(PropertyItem().apply { name = room.brand }, it)
                    }
                } else {
                    roomLayoutImage.setImageURI(
                        UriUtils.resourceIdToUri(R.drawable.no_image, adapter.context),
                        adapter.activity
                    )
                }

                // Price label
                val roomPriceLabel = roomView.findViewById<TextView>(R.id.roomPriceLabel)
                roomPriceLabel.text = room.duration

                // Management label
                val roomManageLabel = roomView.findViewById<TextView>(R.id.roomManageLabel)
                roomManageLabel.text = room.size
                val greyColor = R.color.count_back_ground_color
                val blackColor = R.color.text_black_color
                // The management, deposit and key texts are shown in black when they contain なし
                // ("none") and in grey otherwise.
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
                    // With no category or more than one this uses room.brand; otherwise it uses
                    // the first category.
                    val brand = if (ConditionJsonParser.isNullOrEmptyList(room.categories)
                        || room.categories.size != 1) {
                        room.brand
                    } else {
                        room.categories[0]
                    }
                    val category = if (ConditionJsonParser.isNullOrEmptyList(room.categories)
                        || room.categories.size != 1) {
                        room.brand
                    } else {
                        room.categories[0]
                    }
                    // Opens EstateDetailFragment4 with the rental type code and the room code,
                    // replacing the container and adding the change to the back stack.
                    val detailFragment = EstateDetailFragment4.newInstance(
                        brand,
                        category,
                        EstateType.RENTAL.code,
                        room.code
                    )
                    val transaction = adapter.activity.supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, detailFragment)
                    transaction.addToBackStack(null)
                    adapter.activity.getPendingFragmentManager().commitTransaction(transaction)
                    // The overlay is saved before it is dismissed, so dismissPreview can show it
                    // again when the user comes back.
                    adapter.previewView = adapter.activity.topOverlayChild
                    adapter.activity.dismissOverlay()
                }
            }

            // The overlay is shown before the dialog is hidden.
            adapter.activity.showTopOverlay(previewView, -1, -1, 0, 0)
            fragment.hideDialog()
        }

        /**
         * A failed request only hides the dialog, and no overlay is shown.
         */
        override fun onFailure(error: OkHttpCommonManager.Result?) {
            fragment.hideDialog()
        }
    }
}
