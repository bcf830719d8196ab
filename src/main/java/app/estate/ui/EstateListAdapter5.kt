package app.estate.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.MediaKind
import app.endpoints.PageScreen
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.tabs.getLifecycleOwner
import app.dialog.AvailableAreaDialogFragment
import app.extensions.pixels
import app.search4.PropertyCodes
import app.search4.NoticeTexts
import app.search4.SearchConditions
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.EstateShare
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.util2.DateUtils
import emergency.EmgPreferences
import emergency2.EmergencyData
import emg4.EmgClient
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.appnativeemg.appnativeemg.EmgViews
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.ApiClientHolder
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.DebugFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.WebViewFragment2
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 物件リストの一覧アダプタ
 */
abstract class EstateListAdapter5(
    val activity: TopActivity,
    protected val fragment: EstateListFragment,
    private val listViewListener: ListViewListener?
) : BaseAdapter() {

    /**
     * Obtained from the activity's layout inflater service in init. Every row, contract, notice,
     * bulk inquiry, loading and footer view in this adapter is inflated through it.
     */
    protected val inflater: LayoutInflater
    /**
     * The application context is cast to IntentManager, so construction throws ClassCastException
     * if the application is not one. It holds the shared search state that the click handlers read
     * and change: selectedCodes, searchKind, articleKind and otherCriteria.
     */
    val intentManager: IntentManager
    /**
     * Taken from realEstateManager in init. The `!!` there makes construction throw
     * NullPointerException when that manager is null.
     */
    protected val listSettings: DatabaseManager.DetailHistoryStore
    /**
     * bindFavoriteButton queries this store with findByCrossId to sync each row's favorite mark.
     * onFavoriteClick calls isFull on it to refuse new favorites past the limit.
     */
    protected val favoriteTable: DatabaseManager.FavoriteTable
    /**
     * Backing rows for the adapter. getCount, getItem and the first-property lookups in
     * createContractView and createEmgView all read this list.
     */
    var items: MutableList<PropertyItem> = ArrayList()


    /**
     * Screen code sent with the analytics calls of onItemClick, openContractPage, the bulk inquiry
     * button and the page listener. It is PageScreen.NONE when the fragment has no page.
     */
    val listKind: PageScreen

    /**
     * Decoded once from img_arrow_left and shared by every row. rightArrow holds the same bitmap
     * mirrored.
     */
    protected val leftArrow: Drawable
    protected val rightArrow: Drawable

    /**
     * Fixed code that updateSavedTag adds to or removes from intentManager.selectedCodes, and
     * whose presence isContractChecked tests. The contract checkbox state is read back from it
     * each time the contract view is built.
     */
    private val TAG: String = "Z" + "0904"
    /**
     * Container handed to each ImagePagerAdapter2 that bindPagerAdapter builds. It is null until
     * setPagerContainer is called.
     */
    private var pagerContainer: ViewGroup? = null
    // 画像ページャのスクロール状態(アクセシビリティ有効時)
    private var currentPage = 0
    // アクセシビリティでフォーカスされた行の番号
    private var focusedIndex = -1
    /**
     * Set through setLoading. While it is true, the arrow and slider node-info accessibility paths
     * skip their paging announcements.
     */
    private var isLoading = false


    init {
        inflater = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        intentManager = activity.applicationContext as IntentManager
        // Both stores come from realEstateManager. The `!!` throws NullPointerException here if it
        // is null.
        listSettings = intentManager.realEstateManager!!.recentListingStore
        favoriteTable = intentManager.realEstateManager!!.projectStore

        listKind = fragment.page ?: PageScreen.NONE

        // preScale(-1, 1) negates x, so createBitmap below returns a horizontally mirrored copy of
        // the left arrow, and no separate right-arrow resource is needed.
        val matrix = Matrix()
        matrix.preScale(-1f, 1f)

        val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
        leftArrow = BitmapDrawable(activity.resources, bitmap)

        rightArrow = BitmapDrawable(
            activity.resources,
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        )
    }

    /**
     * Lets subclasses report their row style. Nothing in this class calls it.
     */
    abstract fun isDetailed(): Boolean
    /**
     * Every getView call is forwarded here, so subclasses choose the row type and may reuse
     * convertView. The create and bind helpers of this class are their building blocks.
     */
    abstract fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View

    /**
     * Positions out of range give null instead of throwing.
     */
    override fun getItem(position: Int): PropertyItem? {
        return items.getOrNull(position)
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Ids are just positions, so they shift when rows are inserted or removed and do not identify
     * a property.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createItemView(position, convertView, parent)
    }

    /**
     * Opens a row's detail screen. Rentals and used apartments return without any effect. The five
     * listed kinds either open their homepage link, or log and open EstateDetailFragment4. Any
     * other kind code shows a retry toast. isUserTap false suppresses the cost log, and
     * hasViewedAll swaps it for a title log.
     */
    protected fun onItemClick(
        item: PropertyItem,
        isUserTap: Boolean = true,
        holder: EstateItemViewHolder2,
        hasViewedAll: Boolean = false
    ) {
        // Contracted, unlisted and temporary items are checked first and return with no log, toast
        // or navigation.
        if (item.isContracted) {
            return
        }
        if (item.isUnlisted) {
            return
        }
        if (item.isTemporary) {
            return
        }
        val type = item.kindCode
        if (type == EstateCategory.RENTAL.type || type == EstateCategory.USED_APARTMENT.type) {
            // 賃貸   中古マンションは 詳細画面に行かない
            return
        }
        if (type == EstateCategory.NEW_APARTMENT.type || type == EstateCategory.NEW_HOUSE.type || type == EstateCategory.LAND.type || type == EstateCategory.USED_HOUSE.type || type == EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.type
        ) {
            // A homepage link takes precedence: it logs hp_link and opens the URL. The featured
            // and comment PR logs and the detail screen are then skipped.
            if (item.hasHomepageLink) {
                AnalyticsLogger.sendScreenLog(activity, this.listKind, "estlist", "hp_link", "0")

                AvailableAreaDialogFragment.openUrl(activity, item.homepageUrl)
                return
            }
            // At most one of the title or cost logs is sent. Comment PR items skip the cost log
            // and get the com_pr logs below instead.
            if (hasViewedAll) {
                AnalyticsLogger.sendScreenLog(activity, this.listKind, "estlist", "title", "0")
            } else if (isUserTap && !item.isCommentPr) {
                AnalyticsLogger.sendScreenLog(activity, this.listKind, "estlist", "cost", "0", null)
            }
            if (item.featured) {
                logFeaturedAction(item)
            }
            // A comment PR tap writes the server-side CV log and then sends a screen log whose
            // category depends on the comment type. Other comment types send only the CV log.
            if (item.isCommentPr) {
                logCommentPrAction(item)
                val commentType = item.commentType
                if (commentType === CommentType.BROKER_COMMENT) {
                    AnalyticsLogger.sendScreenLog(activity, this.listKind, "com_pr_brkr", AnalyticsLogger.brokerCommentSlk(), AnalyticsLogger.brokerCommentPos(), null)
                } else if (commentType === CommentType.SELLER_COMMENT) {
                    AnalyticsLogger.sendScreenLog(activity, this.listKind, "com_pr", AnalyticsLogger.sellerCommentSlk(), AnalyticsLogger.sellerCommentPos(), null)
                }
            }

            // A null kindCode or estateName is passed as an empty string, and isPR comes from
            // needsReview.
            val detailFragment = EstateDetailFragment4.newInstance(
                item.primaryAddress, item.primaryName, item.kindCode ?: "", item.estateName ?: "", false, false, true, AnalyticsLogger.DisplayMode.LIST, isPR = item.needsReview()
            )
            // The detail screen opens on the image shown here (the pager's tags, paged as the counter
            // is). With 3 images and index 2, page is 3, so tags[2] is passed. Page 1 passes nothing.
            val pager = holder.imageSlider
            // The tags check also keeps computePageNumber from taking a modulo by zero.
            if (pager != null && item.tags.size > 0) {
                val page = computePageNumber(item, pager.currentItem)
                if (page != 1) detailFragment.setInitialImageUrl(item.tags[page - 1])
            }
            FragmentNavigator.replaceFragment(activity, detailFragment, null, false)
            return
        }
        // Reached only for kind codes outside both lists above.
        Toast.makeText(activity, "詳細画面の表示に失敗しました\nもう一度お試しください\n再度失敗する場合\nトップからお試しください", Toast.LENGTH_LONG).show()
    }

    /**
     * The checkbox, its surrounding area and the banner image each route into contractClick. The
     * checkbox passes the defaults, the area also toggles the box, and the image opens the search
     * screen instead.
     */
    private fun onContractCheckClick(contractState: Boolean, check: CheckBox, estateType: EstateType?) {
        contractClick(contractState, check, estateType)
    }

    private fun onContractAreaClick(contractState: Boolean, check: CheckBox, estateType: EstateType?) {
        contractClick(contractState, check, estateType, showFromText = false, showAllInHorizontal = true)
    }

    private fun onContractImageClick(contractState: Boolean, check: CheckBox, estateType: EstateType?) {
        contractClick(contractState, check, estateType, showFromText = true)
    }

    /**
     * contractState is the value isContractChecked gave when the contract view was built, not the
     * box's current state. updateSavedTag flips the stored code relative to it. The list is then
     * rebuilt as a new EstateListFragment that copies loading, header, refreshing and map mode
     * from the current one.
     */
    private fun contractClick(
        contractState: Boolean,
        check: CheckBox,
        estateType: EstateType?,
        showFromText: Boolean = false,
        showAllInHorizontal: Boolean = false
    ) {
        // The image path returns before any logging or tag change, so the stored contract state is
        // untouched.
        if (showFromText) {
            EstateShare.openSearchFragment(
                activity,
                estateType,
                EstateShare.Destination.SEARCH_LIST
            )
            return
        }
        // The label reads the box as it is now. For a checkbox tap, CompoundButton has already
        // toggled it, so a box that was off logs "2". For an area tap, the toggle below has not
        // happened yet, so a box that was off logs "1". New apartments send no log.
        if (estateType != EstateType.NEW_APARTMENT) {
            val contractLabel = if (check.isChecked()) "2" else "1"
            AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_LIST, "bdrec", "contract", contractLabel, null)
        }
        if (showAllInHorizontal) {
            check.setChecked(!check.isChecked())
        }

        // Saves the current search conditions as JSON on the outgoing fragment before it is
        // replaced.
        fragment.setIntentBk(ConditionJsonParser.buildCurrentSearchJson(activity))

        // With contractState true the code is removed, and with false it is added, so each click
        // inverts what the view showed when built.
        updateSavedTag(contractState)

        val detailFragment = EstateListFragment.createSearchList(
            false,
            true,
            fragment.isLoading(),
            fragment.isHeaderVisible(),
            fragment.isRefreshing
        )
        detailFragment.setMapMode(fragment.isMapMode)
        FragmentNavigator.replaceFragment(activity, detailFragment, null, true)
    }

    /**
     * Rebuilds the icon strip of a recycled row from scratch. It is cleared and hidden, and each
     * icon added makes it visible again, so with no icon it stays GONE. Icons are added in the
     * order priceupdate_nt, rent, update.
     */
    protected fun bindIcons(
        contractIconDraweeArea: SimpleDraweeView,
        iconArea: ViewGroup,
        intRentFlg: String?,
        priceUpdate: Boolean,
        contractFlg: String?,
        hasContractIcon: Boolean
    ) {
        var textNt: ImageView?

        if (iconArea.childCount > 0) iconArea.removeAllViews()
        iconArea.visibility = View.GONE
        val iconSize = activity.resources.getDimension(R.dimen.icon_size).roundToInt()
        val iconMargin = activity.resources.getDimension(R.dimen.icon_margin).roundToInt()

        // priceupdate_nt is skipped only when the rent flag is "1" and priceUpdate is true
        // together. For example, rent "1" with no update shows priceupdate_nt and then the rent
        // icon.
        if (hasContractIcon && (!StringUtils.isSameAs(intRentFlg, "1") || !priceUpdate)) {
            textNt = SearchViewHelper.createIconView(activity, -2, iconSize, iconMargin, marginBottom = iconMargin, resId = R.drawable.realestate_sp_icon_priceupdate_nt)
            if (textNt != null) {
                iconArea.addView(textNt)
                iconArea.setVisibility(View.VISIBLE)
            }
        }

        if (StringUtils.isSameAs(intRentFlg, "1")) {
            val imageIconRent = SearchViewHelper.createIconView(activity, -2, iconSize, iconMargin, marginBottom = iconMargin, resId = R.drawable.realestate_sp_icon_rent)
            if (imageIconRent != null) {
                iconArea.addView(imageIconRent)
                iconArea.visibility = View.VISIBLE
            }
        }
        if (priceUpdate) {
            textNt = SearchViewHelper.createIconView(activity, -2, iconSize, iconMargin, marginBottom = iconMargin, resId = R.drawable.icon_update)
            if (textNt != null) {
                iconArea.addView(textNt)
                iconArea.visibility = View.VISIBLE
            }
        }
        // The separate drawee loads the SearchConditions.textH image only when contractFlg is "1",
        // and is hidden for any other value, including null.
        if (StringUtils.isSameAs(contractFlg, "1")) {
            contractIconDraweeArea.setImageURI(Uri.parse(SearchConditions.textH), activity)
            contractIconDraweeArea.visibility = View.VISIBLE
            contractIconDraweeArea.aspectRatio = 5.090909f
        } else {
            contractIconDraweeArea.visibility = View.GONE
        }
    }

    /**
     * true removes TAG and false adds it. A null selectedCodes leaves everything unchanged.
     * Subclasses may override where the choice is stored.
     */
    protected open fun updateSavedTag(contractState: Boolean) {

        val saveTagArray = intentManager.selectedCodes

        if (contractState) {
            saveTagArray?.remove(TAG)
        } else {
            saveTagArray?.add(TAG)
        }
    }

    /**
     * True only when selectedCodes exists and contains TAG. A null collection counts as unchecked.
     */
    protected open val isContractChecked: Boolean
        get() {

            val saveTagArray = intentManager.selectedCodes

            return saveTagArray?.contains(TAG) == true
        }

    /**
     * Toggles one child listing in the parent's childrenByKey map, keyed by the child's crossId.
     * The bulk inquiry button later sends this map, and the check colour then follows the new
     * membership.
     */
    private fun onIconCheckClick(item: PropertyItem, tag: String?, listItem: PropertyItem, check: IconTextView, groupItemView: View) {
        if (item.childrenByKey.containsKey(tag)) {
            item.childrenByKey.remove(tag)
        } else {
            item.childrenByKey.put(tag.orEmpty(), listItem)
        }
        updateCheckTextColor(check, tag, item)
    }

    //チェックで選択されたかどうか色を変化させる
    private fun updateCheckTextColor(check: IconTextView, tag: String?, item: PropertyItem) {
        if (item.childrenByKey.containsKey(tag)) {
            check.setTextColor(ContextCompat.getColor(activity, R.color.expand_check_box_on_color))
        } else {
            check.setTextColor(ContextCompat.getColor(activity, R.color.expand_check_box_off_color))
        }
    }

    /**
     * Member extension, usable only inside this adapter. From position 100 on it sets the end
     * margin to zero, and lower positions keep theirs. It throws ClassCastException if the view's
     * layout params are not MarginLayoutParams.
     */
    fun ViewGroup.clearEndMargin(position: Int) {
        if (position >= 100) {
            val param = layoutParams as ViewGroup.MarginLayoutParams
            param.marginEnd = 0
            layoutParams = param
        }
    }

    /**
     * Turning a favorite on leaves the image change to the listener's animation. Turning it off is
     * done here by clearing any running animation on the on image and swapping visibility. The
     * listener hears the new state in both cases. With no listener, only the off case changes the
     * view.
     */
    protected fun updateFavoriteView(groupItemView: View, favoriteFlg: Boolean) {
        if (favoriteFlg) {
            listViewListener?.startFavoriteAnimation(groupItemView)
        } else {
            val favoriteOnImage = groupItemView.findViewById<View>(R.id.favorite_item_on)
            val favoriteOffImage = groupItemView.findViewById<View>(R.id.favorite_item_off)
            if (favoriteOnImage.animation != null) {
                favoriteOnImage.clearAnimation()
            }
            favoriteOnImage.visibility = View.INVISIBLE
            favoriteOffImage.visibility = View.VISIBLE
        }
        listViewListener?.onFavoriteChanged(favoriteFlg)
    }

    /**
     * Holders other than these two types are left unchanged. Null or empty text hides the area,
     * but the text is still set through formatValue.
     */
    fun bindOptionalText(holder: EstateItemViewHolder2, optionalText: String?) {
        val visibility = if (optionalText.isNullOrEmpty()) View.GONE else View.VISIBLE

        if (holder is PickupEstateViewHolder) {
            holder.prCommentArea?.visibility = visibility
            holder.prCommentText?.text = StringUtils.formatValue(optionalText)
        } else if (holder is EstateItemViewHolder) {
            holder.prCommentArea?.visibility = visibility
            holder.prCommentText?.text = StringUtils.formatValue(optionalText)
        }
    }

    /**
     * Only the row flagged as the last-search boundary shows the notice. Every other row hides it,
     * which also clears it from recycled views. The date is the fragment's lastUpdated rendered as
     * yyyyMMdd and then reformatted by formatDateYmd.
     */
    protected fun bindPreviousSearchNotice(holder: EstateItemViewHolder2, item: PropertyItem) {

        if (item.isLastSearchBoundary) {
            val date = DateUtils.formatDateYmd(DateUtils.formatDate(fragment.lastUpdated, "yyyyMMdd"))
            val text = "↑ ここまでが前回の検索日（$date）以降に掲載された物件"
            holder.lastSearchNoticeText?.text = text
            holder.lastSearchNoticeArea?.visibility = View.VISIBLE
        } else {
            holder.lastSearchNoticeArea?.visibility = View.GONE
        }
    }

    /**
     * New apartments show the formatted newApartmentSummary, rentals show a rent line, and every
     * other kind shows the formatted summary. formatDateOr receives an empty string as its second
     * argument.
     */
    protected fun bindTitleAndPrice(holder: EstateItemViewHolder2, item: PropertyItem) {
        holder.setEstateName(item.estateName)
        holder.setPrice(item.priceText)
        val contractDateStr: String

        if (item.kindCode == EstateCategory.NEW_APARTMENT.type) {
            contractDateStr = EstateTextFormatter.formatDateOr(item.newApartmentSummary, "")
            holder.setPriceDetail(contractDateStr)
        } else if (item.kindCode == EstateCategory.RENTAL.type) {
            // The rent comes from the first room, or from the summary when there are no rooms. A
            // null becomes an empty string before formatting.
            val checkText = (if (item.rooms.isNotEmpty()) {
                item.rooms.first().rentText
            } else {
                item.summary
            }) ?: ""

            // With two or more rooms the first room's rent gets a "～" prefix, and one room or none
            // gets a space. For example, three rooms show "～" followed by room one's formatted
            // rent.
            val rentalText = if (item.rooms.isNotEmpty()) {
                if (item.rooms.size <= 1) {
                    " " + StringUtils.formatRentText(checkText)
                } else {
                    "～" + StringUtils.formatRentText(checkText)
                }
            } else {
                " " + StringUtils.formatRentText(checkText)
            }
            holder.setPriceDetail(rentalText)
        } else {
            contractDateStr = EstateTextFormatter.formatDateOr(item.summary, "")
            holder.setPriceDetail(contractDateStr)
        }
    }

    /**
     * On a recycled row the pager's adapter is reused with the new item, so any existing adapter
     * must be an ImagePagerAdapter2 for the cast to succeed. A fresh pager gets one built with
     * pagerContainer. Old page listeners are cleared so a recycled row stops reporting for its
     * previous item. Both arrows share one accessibility delegate.
     */
    protected open fun bindPagerAdapter(holder: EstateItemViewHolder2, item: PropertyItem, callback: ActionCallback?) {
        if (holder.imageSlider?.adapter != null) {
            (holder.imageSlider?.adapter as ImagePagerAdapter2).updateData(item, callback)
        } else {
            holder.imageSlider?.setAdapter(ImagePagerAdapter2.Builder(activity, item, pagerContainer, callback).build())
        }
        holder.imageSlider?.clearOnPageChangeListeners()
        holder.imageSlider?.addOnPageChangeListener(PagerPageChangeListener(item, holder))
        holder.leftArrow?.setOnClickListener { v -> onPrevImageClick(holder, item, v) }
        holder.rightArrow?.setOnClickListener { v -> onNextImageClick(holder, item, v) }
        val delegate: View.AccessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                super.onInitializeAccessibilityEvent(host, event)
                // A click event on either arrow marks this row as the focused one, which the
                // announcement condition below requires.
                if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    focusedIndex = item.listIndex
                }
                // The event counts only when it comes from an arrow that currently holds
                // accessibility focus.
                val isLeftArrow = host.id == R.id.list_image_left_arrow && holder.leftArrow?.isAccessibilityFocused == true
                val isRightArrow = host.id == R.id.list_image_right_arrow && holder.rightArrow?.isAccessibilityFocused == true
                val isFocusable = isLeftArrow || isRightArrow
                val img = getPagingDescription(item, holder.imageSlider)

                // The paging description is announced on hover entry only, while not loading, for
                // the focused row, and with no scroll in progress (currentPage 0).
                // getPagingDescription gives null for no images or a single image, which silences
                // it.
                if (img != null && isFocusable && !isLoading && focusedIndex == item.listIndex && currentPage == 0
                    && event.eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
                ) {
                    AccessibilityHelper.announceForAccessibility(activity, img)
                }
            }

            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Blanks the class name that accessibility services would otherwise use to
                // describe the arrow's view type.
                info.className = ""
            }
        }
        holder.leftArrow?.setAccessibilityDelegate(delegate)
        holder.rightArrow?.setAccessibilityDelegate(delegate)

        // The slider announces when its node info is built and when a child sends a hover entry.
        // For any other child event it returns false, which under the View API stops that event
        // from being sent.
        holder.imageSlider?.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                val isFocusable = host.id == R.id.list_slide_image_view
                val img = getPagingDescription(item, holder.imageSlider)
                // Unlike the hover path below, this path also requires that the adapter is not
                // loading and that this row is the focused one.
                if (isFocusable && img != null && !isLoading && focusedIndex == item.listIndex && currentPage == 0) {
                    AccessibilityHelper.announceForAccessibility(activity, img)
                }
            }

            override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {
                val isFocusable = host.id == R.id.list_slide_image_view
                val img = getPagingDescription(item, holder.imageSlider)
                if (isFocusable && img != null && currentPage == 0 && event.eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    AccessibilityHelper.announceForAccessibility(activity, img)
                    return super.onRequestSendAccessibilityEvent(host, child, event)
                }
                return false
            }
        })
    }

    /**
     * Moves the pager back one page and refreshes the arrows and counter. Any exception thrown
     * while paging is swallowed.
     */
    private fun onPrevImageClick(holder: EstateItemViewHolder2, item: PropertyItem, v: View) {
        try {
            if (holder.imageSlider == null) {
                return
            }
            val index = holder.imageSlider!!.currentItem
            holder.imageSlider!!.setCurrentItem(index - 1)
            updatePagingDescription(holder, item)
        } catch (_: Exception) {
        }
    }

    /**
     * Moves the pager forward one page and refreshes the arrows and counter. Exceptions are
     * swallowed the same way as for the previous-page click.
     */
    private fun onNextImageClick(holder: EstateItemViewHolder2, item: PropertyItem, v: View) {
        try {
            if (holder.imageSlider == null) {
                return
            }
            val index = holder.imageSlider!!.currentItem
            holder.imageSlider!!.setCurrentItem(index + 1)
            updatePagingDescription(holder, item)
        } catch (_: Exception) {
        }
    }

    /**
     * The images are the item's tags, the list the row's pager (ImagePagerAdapter2) pages through.
     * No images hides the arrows and the counter. One image hides them too, but still sets the
     * descriptions. The counter reads page/size followed by pagingSuffix, e.g. "2/5" and the
     * suffix. Prev hides on index 0; next hides on the last adapter index.
     */
    protected fun updatePagingDescription(holder: EstateItemViewHolder2, item: PropertyItem) {
        if (item.tags.size == 0) {
            holder.leftArrow?.setVisibility(View.GONE)
            holder.rightArrow?.setVisibility(View.GONE)
            holder.pagerCount?.setVisibility(View.GONE)
        } else {
            holder.leftArrow?.contentDescription = fragment.context?.getString(R.string.content_description_property_list_previous)
            holder.rightArrow?.contentDescription = fragment.context?.getString(R.string.content_description_property_list_next)
            // The counter and the arrow decisions use the pager's current index, which is 0 when
            // there is no pager. For example, 5 images at index 1 show "2/5" plus the suffix, with
            // both arrows visible.
            val f = holder.imageSlider?.currentItem ?: 0
            val page = computePageNumber(item, f)
            val pageText = StringUtils.formatInt(page)
            val size = StringUtils.formatInt(item.tags.size)
            val unit = item.pagingSuffix
            holder.pagerCount?.text = "$pageText/$size$unit"

            // The counter's spoken description lists name, location, structure, article sources
            // and building age, drops null or empty parts, and joins the rest with ", ". For
            // example, a name, no location and a known structure give the name, then ", 構造：" and
            // the structure.
            holder.pagerCount?.contentDescription = listOf(
                item.estateName,
                item.location,
                PropertyCodes.getStructureTypes()[item.structureCode]?.let { s -> "構造：$s" },
                item.articleContents?.map { it.source }?.filter {
                    it.isNotEmpty()
                }?.joinToString(", "),
                StringUtils.buildBuiltYearAge(item.builtYear, item.builtMonth).takeIf {
                    it.isNotEmpty()
                }?.let { "築年数: $it" }
            ).filter { !it.isNullOrEmpty() }.joinToString(", ")
            if (item.tags.size == 1) {
                holder.leftArrow?.visibility = View.GONE
                holder.rightArrow?.visibility = View.GONE
                holder.pagerCount?.visibility = View.GONE
            } else {
                if (f == 0) {
                    holder.leftArrow?.visibility = View.GONE
                    holder.rightArrow?.visibility = View.VISIBLE
                } else if (f == (holder.imageSlider?.adapter?.count ?: 0) - 1) {
                    holder.leftArrow?.visibility = View.VISIBLE
                    holder.rightArrow?.visibility = View.GONE
                } else {
                    holder.leftArrow?.visibility = View.VISIBLE
                    holder.rightArrow?.visibility = View.VISIBLE
                }
                holder.pagerCount?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Toggles a favorite and does nothing once the fragment is detached. Adding is refused with a
     * dialog when the table is full. Otherwise it logs favreg, stores the favorite, marks the
     * item, refreshes the review counter and animates the footer. Removing deletes it and clears
     * the flag. The view then follows item.isFavorite.
     */
    private fun onFavoriteClick(item: EstateInfoBase, hasGroupItemMargin: Boolean, pos: String, groupItemView: View) {
        if (!fragment.isAdded) {
            return
        }
        // Comment PR add logs are sent only for RoomDetail items that are being added and still
        // fit. A full table skips them.
        if (item is RoomDetail && !item.isFavorite && !favoriteTable.isFull()) {
            val commentType = item.commentType
            if (commentType === CommentType.BROKER_COMMENT) {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.byCode(intentManager.searchKind?.code), "com_pr_brkr", "add", AnalyticsLogger.brokerCommentFavoritePos(), null)
            } else if (commentType === CommentType.SELLER_COMMENT) {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.byCode(intentManager.searchKind?.code), "com_pr", "add", AnalyticsLogger.sellerCommentFavoritePos(), null)
            }
        }
        val favoriteLabel = item.kindCode
        if (!item.isFavorite) {
            if (favoriteTable.isFull()) {
                val ad = AlertDialog.Builder(activity)
                ad.setTitle("お気に入り登録")
                ad.setMessage(NoticeTexts.getFavoriteLimit())
                ad.setPositiveButton("閉じる") { dialog, which -> onDialogClose(dialog, which) }
                // The dialog is shown and handed to loginSessionManager. Its close button does
                // nothing beyond the dialog's default dismissal.
                activity.loginSessionManager.addDialog(ad.show())
                return
            }
            // The log category is estlstop when hasGroupItemMargin is true and estlist otherwise,
            // with the kind code as label.
            if (hasGroupItemMargin) {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.byCode(intentManager.searchKind?.code), "estlstop", "favreg", pos, favoriteLabel)
            } else {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.byCode(intentManager.searchKind?.code), "estlist", "favreg", pos, favoriteLabel)
            }
            FavoriteHelper.addFromGroup(activity, item)
            item.isFavorite = true
            SearchViewHelper.updateReviewCounter(activity)
            fragment.startFooterAnimation()
        } else {
            FavoriteHelper.removeGroup(activity, item)
            item.isFavorite = false
        }
        updateFavoriteView(groupItemView, item.isFavorite)
    }

    private fun onDialogClose(dialog: DialogInterface, which: Int) {

    }

    /**
     * Builds the contract campaign header row. The fragment's first and second labels get the name
     * and price of the first item that is not an emg row or a contract row of the matching kind.
     * For new apartments that is the new-apartment-contract flag, for other kinds the contract
     * flag. An empty PropertyItem is used when none matches.
     */
    fun createContractView(parent: ViewGroup?, estateKind: EstateType?): View {
        val info = (if (estateKind === EstateType.NEW_APARTMENT) {
            items.firstOrNull { p: PropertyItem -> !p.isEmgRow && !p.isNewApartmentContractRow }
        } else {
            items.firstOrNull { p: PropertyItem -> !p.isEmgRow && !p.isContractRow }
        }) ?: PropertyItem()


        val title = fragment.getFirstLabel()
        if (title != null) title.text = info.estateName.orEmpty()
        val price = fragment.getSecondLabel()
        if (price != null) price.text = info.priceText

        val contractView = inflater.inflate(R.layout.contract_views, parent, false)
        val contractImage = contractView.findViewById<SimpleDraweeView>(R.id.contract_image)
        val contractCheck = contractView.findViewById<CheckBox>(R.id.contract_check)
        val contractCheckArea = contractView.findViewById<View>(R.id.contract_check_area)
        val contractText = contractView.findViewById<TextView>(R.id.contract_text)

        // New apartments use textJ as the spoken label of the box and image, and other kinds use
        // prefectureCode.
        val contractLabel = if (estateKind === EstateType.NEW_APARTMENT) SearchConditions.textJ else SearchConditions.prefectureCode
        contractCheck.contentDescription = contractLabel
        contractImage.setContentDescription(contractLabel)
        AccessibilityHelper.setAccessibilityRole(contractImage, MediaKind.IMAGE)

        // The filter text replaces the layout's default text only for new apartments with a
        // non-empty textI. The layout listener then drops it to 10sp if it wraps.
        val isFiltered = estateKind === EstateType.NEW_APARTMENT && SearchConditions.textI.isNotEmpty()
        if (isFiltered) contractText.text = "成約プレゼント対象物件で絞り込む"
        contractText.viewTreeObserver.addOnGlobalLayoutListener(TextSizeLayoutListener(contractText))

        // New apartments use their banner (textI) only when it is non-empty; other kinds use
        // the contract banner (regionCode). With no URL the image is hidden and no request is made.
        var contractImageUrl = ""
        if (estateKind === EstateType.NEW_APARTMENT && SearchConditions.textI.isNotEmpty()) {
            contractImageUrl = SearchConditions.textI
        } else if (estateKind !== EstateType.NEW_APARTMENT) {
            contractImageUrl = if (SearchConditions.regionCode.isNotEmpty()) {
                SearchConditions.regionCode
            } else {
                contractImage.visibility = View.GONE
                ""
            }
        } else {
            contractImage.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(contractImageUrl)) {
            val request1 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(contractImageUrl)).setProgressiveRenderingEnabled(true).build()
            val imageListener = object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(s: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    if (imageInfo != null) {
                        // Stretches the image to screen width, keeping its ratio, plus
                        // 2.pixels. A 600x200 image on a 1080 px wide screen gets 1080 * 200 /
                        // 600 = 360 px plus 2.pixels. The checkbox's left margin becomes 2 *
                        // (1080 / 40) = 54 px, using integer division.
                        val scale = activity.resources.displayMetrics
                        contractImage.layoutParams.width = scale.widthPixels
                        contractImage.layoutParams.height = imageInfo.height * scale.widthPixels / imageInfo.width + 2.pixels
                        contractImage.scaleType = ImageView.ScaleType.FIT_CENTER
                        contractImage.aspectRatio = imageInfo.width.toFloat() / imageInfo.height
                        val margin = scale.widthPixels / 40
                        val margins = contractCheck.layoutParams as ViewGroup.MarginLayoutParams
                        margins.setMargins(margin * 2, margins.topMargin, margins.rightMargin, margins.bottomMargin)
                        contractCheck.layoutParams = margins
                    }
                }

                override fun onIntermediateImageSet(s: String?, imageInfo: ImageInfo?) {
                }
            }
            contractImage.controller = Fresco.newDraweeControllerBuilder().setControllerListener(imageListener).setImageRequest(request1).build()
        }

        // The state is read once here and captured by all three listeners, so each click passes
        // the build-time value even after the box has been toggled. A click on the box or the area
        // rebuilds the list.
        val contractState = isContractChecked
        contractCheck.setChecked(contractState)
        contractCheckArea.setOnClickListener { v6 -> onContractAreaClick(contractState, contractCheck, estateKind) }
        contractCheck.setOnClickListener { v5 -> onContractCheckClick(contractState, contractCheck, estateKind) }
        contractImage.setOnClickListener { v4 -> onContractImageClick(contractState, contractCheck, estateKind) }
        return contractView

    }

    /**
     * A detached fragment yields a bare View. In Emg test mode a random asset file is loaded into
     * EmgClient and its name is toasted. The observer follows the fragment's lifecycle owner;
     * without an owner nothing is observed. A recycled notice row (convertView) is handed back as it
     * is, already observing.
     */
    fun createEmgView(parent: ViewGroup?, convertView: View? = null): View {
        // The labels are refreshed even for a recycled notice row, because the early return comes
        // after them.
        val firstItem = items.firstOrNull {
            !it.isEmgRow && !it.isContractRow && !it.isNewApartmentContractRow
        } ?: PropertyItem()

        val title = fragment.getFirstLabel()
        if (title != null) title.text = firstItem.estateName.orEmpty()
        val price = fragment.getSecondLabel()
        if (price != null) {
            price.text = firstItem.priceText
        }
        if (convertView is EmgViews) return convertView

        val emgViews = inflater.inflate(R.layout.emg_views, parent, false).findViewById<EmgViews>(R.id.emgViews)
        // Inflation happens before this check, so a detached fragment discards the inflated
        // layout.
        val context = fragment.context ?: return View(activity)

        if (DebugFragment.helper.isEmgTest) {
            val dummyFiles = DebugFragment.helper.devEmgFileNames
            if (dummyFiles.isNotEmpty()) {
                val dummyFileName = dummyFiles.random()
                // The whole asset is read into one string, and use closes the reader.
                val dummyJson = context.resources.assets.open(dummyFileName).bufferedReader().use { it.readText() }
                EmgClient.loadDummyJson(dummyJson)
                SearchViewHelper.showDebugToast(context, dummyFileName, 0)
            }
        }

        // EMGクラッシュを拾っている
        try {
            // getViewLifecycleOwner throws IllegalStateException when the fragment has no view.
            // That exception, and any other, lands in the catch below.
            fragment.viewLifecycleOwner.let {
                // Each newly inflated notice adds its own observer. In test mode, every update
                // also clears EmgPreferences after binding.
                EmgClient.data.observe(it) { data: EmergencyData? ->
                    emgViews?.bind(data)
                    if (DebugFragment.helper.isEmgTest) {
                        EmgPreferences(context).clear()
                    }
                }
            }
        } catch (e: Exception) {
            if (DebugFragment.helper.isEmgTest) {
                SearchViewHelper.showDebugToast(
                    activity,
                    "一覧でのEMGクラッシュを拾いました",
                    0
                )
            }
        }
        return emgViews
    }


    /**
     * Shows and wires the PR link area for either holder type and prefixes the text with three
     * full-width spaces. Both click paths end in openContractPage with the same URL and kind.
     * Other holder types are left untouched.
     */
    fun bindLinkText(holder: EstateItemViewHolder2, text: String, url: String, kind: String) {
        val formatText = "　　　$text"
        if (holder is EstateItemViewHolder) {
            holder.prLinkArea?.visibility = View.VISIBLE
            holder.prLinkText?.text = formatText
            holder.prLinkArea?.setOnClickListener { v1 -> onLinkClick(url, kind, v1) }
        } else if (holder is PickupEstateViewHolder) {
            holder.prLinkArea?.visibility = View.VISIBLE
            holder.prLinkText?.text = formatText
            holder.prLinkArea?.setOnClickListener { v -> onLinkTextClick(url, kind, v) }
        }
    }

    private fun onLinkClick(linkUrl: String, linkBk: String, v: View) {
        openContractPage(activity, linkUrl, linkBk)
    }

    private fun onLinkTextClick(linkUrl: String, linkBk: String, v: View) {
        openContractPage(activity, linkUrl, linkBk)
    }

    /**
     * Logs list_co/contract with the kind as label, then opens the URL in WebViewFragment2 under
     * this list's screen code.
     */
    private fun openContractPage(activity: TopActivity, linkUrl: String, linkBk: String) {
        AnalyticsLogger.sendScreenLog(activity, this.listKind, "list_co", "contract", linkBk, null)
        val b = WebViewFragment2.newInstance(this.listKind, linkUrl, false)
        FragmentNavigator.replaceFragment(activity, b, null, true)
    }

    /**
     * Items without a crossId return before any lookup or binding. Otherwise the table lookup sets
     * both the icon and item.isFavorite, so the item's flag follows the stored favorites on every
     * bind.
     */
    protected fun bindFavoriteButton(item: EstateInfoBase, groupItemView: View, pos: String, hasGroupItemMargin: Boolean) {
        val crossId = item.crossId ?: return
        val favoriteImageAreaMargin = groupItemView.findViewById<View>(R.id.favorite_image_button_area)
        val favoriteOnImage = favoriteImageAreaMargin.findViewById<View>(R.id.favorite_item_on)
        val favoriteOffImage = favoriteImageAreaMargin.findViewById<View>(R.id.favorite_item_off)
        val member = favoriteTable.findByCrossId(crossId)
        if (member != null) {
            favoriteOnImage.visibility = View.VISIBLE
            favoriteOffImage.visibility = View.INVISIBLE
            item.isFavorite = true
        } else {
            favoriteOnImage.visibility = View.INVISIBLE
            favoriteOffImage.visibility = View.VISIBLE
            item.isFavorite = false
        }
        // The click passes the favorite area itself as groupItemView, and updateFavoriteView finds
        // the on and off images inside it.
        favoriteImageAreaMargin.setOnClickListener { v -> onFavoriteClick(item, hasGroupItemMargin, pos, v) }
    }

    /**
     * Only adapters built after this call receive the container. Pagers that already have an
     * adapter keep theirs, because bindPagerAdapter then calls updateData.
     */
    protected fun setPagerContainer(container: ViewGroup?) {
        pagerContainer = container
    }

    /**
     * Sends a CV log for a comment PR item. One JSON object holding cid, bid, agid and an empty
     * type is wrapped in an array and appended to the log URL with log_div and group. The callback
     * type asks for no body, on a worker thread. A JSONException from put drops the log.
     */
    fun logCommentPrAction(item: PropertyItem) {
        try {
            // log_valueパラメータ
            val obj = JSONObject()
            obj.put("cid", item.cid)
            obj.put("bid", item.bid)
            obj.put("agid", item.agid)
            obj.put("type", "")
            val array = JSONArray()
            array.put(obj)

            val group = item.group.toString()
            val logValueStr = array.toString()

            var urlStr = "https://listing-logs.example/used/proxy/writelog/?"
            urlStr = urlStr + "log_div=" + "app_commentpr_action"
            urlStr = urlStr + "&log_value=" + logValueStr
            urlStr = urlStr + "&group=" + group

            val param = OkHttpCommonManager.RequestParam()
            param.url = urlStr
            param.requestName = ("CommentPR物件CVログ")
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_WORKER_THREAD
            val manager = ApiClientHolder
            param.listener = (CommentPrLogRequest(manager.getTag()))
            manager.sendRequest(param)
        } catch (_: JSONException) {
        }
    }

    // httpリクエスト ログ用(コメントPR用リクエスト)
    class CommentPrLogRequest(logTag: String) : OkHttpCommonManager.BaseListener(logTag)

    /**
     * Same log as logCommentPrAction but without type, with log_div app_featured_action, and with
     * the kind code as bk instead of group. kindCode must be non-null here, because `!!` throws
     * NullPointerException, which the JSONException catch does not cover.
     */
    fun logFeaturedAction(item: PropertyItem) {
        try {
            val obj = JSONObject()
            obj.put("cid", item.cid)
            obj.put("bid", item.bid)
            obj.put("agid", item.agid)
            val array = JSONArray()
            array.put(obj)

            val bk = item.kindCode!!
            val logValueStr = array.toString()
            val urlStr = "https://listing-logs.example/used/proxy/writelog/?" + "log_div=" + "app_featured_action" + "&log_value=" + logValueStr + "&bk=" + bk
            val param = OkHttpCommonManager.RequestParam()
            param.url = urlStr
            param.requestName = ("PR物件CVログ")
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_WORKER_THREAD
            val manager = ApiClientHolder
            param.listener = (FeaturedLogRequest(manager.getTag()))
            manager.sendRequest(param)
        } catch (e: JSONException) {
        }
    }

    // httpリクエスト ログ用(PR物件リクエスト)
    class FeaturedLogRequest(logTag: String) : OkHttpCommonManager.BaseListener(logTag) {

        /**
         * Adds nothing to the base listener's handling.
         */
        override fun onSuccess(result: OkHttpCommonManager.Result?) {
            super.onSuccess(result)
        }
    }

    /**
     * Maps a pager index to a 1-based page. Index 0 gives 1, the last index wraps to 0 and becomes
     * tags.size, and other indices give index + 1. With 4 tags, index 1 gives 2 and index 3 gives
     * 4. tags must be non-empty, or the modulo divides by zero, so callers check first.
     */
    private fun computePageNumber(infoItem: PropertyItem, current: Int): Int {
        var page = (current + 1) % infoItem.tags.size
        if (current == 0) {
            page = 1
        } else if (page == 0) {
            page = infoItem.tags.size
        }
        return page
    }

    /**
     * Null when there is no pager, no tags, or exactly one tag, since page 1 then equals size 1.
     * Otherwise the string resource is formatted with size first and page second.
     */
    private fun getPagingDescription(infoItem: PropertyItem, imagePager: ViewPager?): String? {
        if (imagePager == null) {
            return null
        }
        if (infoItem.tags.isEmpty()) {
            return null
        }
        val page = computePageNumber(infoItem, imagePager.getCurrentItem())
        if (page == 1 && page == infoItem.tags.size) {
            return null
        }
        return activity.resources.getString(R.string.content_description_property_list_paging, infoItem.tags.size, page)
    }

    /**
     * Builds the bulk inquiry block for a parent item: one button that sends the selected
     * children, and one checkable row per child. The selection lives in item.childrenByKey, so
     * rebuilding this view from the same item shows the same checks.
     */
    protected fun createBulkInquiryView(parent: ViewGroup?, item: PropertyItem): View {

        val bulkInquiryView: View = inflater.inflate(R.layout.estate_list_bulk_inquiry_area, parent, false)
        bulkInquiryView.setOnClickListener { v -> onBulkInquiryClick(v) }
        val detailListArea = bulkInquiryView.findViewById<View>(R.id.estate_list_bulk_inquiry_detail_list_area) as LinearLayout
        if (detailListArea.childCount > 0) {
            detailListArea.removeAllViews()
        }

        // チェックした複数物件一括問い合わせボタン
        bulkInquiryView.findViewById<View>(R.id.estate_list_bulk_inquiry_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "bdrec", "0")
                val checkItemList = item.childrenByKey
                // With no child selected it only shows an alert. The bdrec log above is sent
                // either way.
                if (checkItemList.isEmpty()) {
                    // 選択なし Alert表示
                    val ad = AlertDialog.Builder(activity)
                    ad.setTitle("1件以上選択してください")
                    ad.setPositiveButton("閉じる") { dialog, _ -> dialog.dismiss() }
                    activity.loginSessionManager.addDialog(ad.show())

                } else {
                    // This map starts empty. It goes to InquiryUrlBuilder together with the
                    // selection, and the same instance is then passed to DataRequestFragment.
                    val selectedLabelCodeMap: HashMap<String, MutableSet<String>> = HashMap()
                    // 画面遷移
                    val requestUrl = InquiryUrlBuilder.buildListUrl(activity, checkItemList, selectedLabelCodeMap)
                    val nextFragment = DataRequestFragment.create(selectedLabelCodeMap, requestUrl)
                    FragmentNavigator.replaceFragment(activity, nextFragment, null, true)
                }
            }
        })
        for (detailItem in item.children) {
            val bulkDetailView = inflater.inflate(R.layout.estate_list_bulk_inquiry_item, detailListArea, false)
            val code = detailItem.crossId
            val checkImage = bulkDetailView.findViewById<IconTextView>(R.id.estate_list_bulk_inquiry_detail_item_icon_check_view)
            // A tap anywhere on the child row toggles that child. The check icon's tag holds the
            // same crossId.
            bulkDetailView.setOnClickListener { clickView -> onIconCheckClick(item, code, detailItem, checkImage, clickView) }
            checkImage.tag = code
            updateCheckTextColor(checkImage, code, item)
            val estateNameText = bulkDetailView.findViewById<View>(R.id.estate_list_bulk_inquiry_detail_estate_name) as TextView
            val priceAreaRental = bulkDetailView.findViewById<View>(R.id.price_area_rental)
            val priceAreaNotRental = bulkDetailView.findViewById<View>(R.id.price_area_not_rental)
            // The rental layout is chosen from the search kind in intentManager, not from the
            // child item, so it is the same for every child.
            val isRental = intentManager.articleKind?.code == EstateCategory.RENTAL.type

            if (isRental) {
                // Name, floor, area and layout are joined by spaces, skipping empty parts. For
                // example, name "A", no floor, area "30m²" and layout "1K" give "A 30m² 1K".
                val titleList = ArrayList<String?>()

                titleList.add(detailItem.estateName ?: "")
                if (!TextUtils.isEmpty(detailItem.floorText)) {
                    titleList.add(detailItem.floorText)
                }
                if (!TextUtils.isEmpty(detailItem.areaText)) {
                    titleList.add(detailItem.areaText)
                }
                if (!TextUtils.isEmpty(detailItem.layoutText)) {
                    titleList.add(detailItem.layoutText)
                }
                estateNameText.text = TextUtils.join(" ", titleList)
                priceAreaRental.visibility = View.VISIBLE
                priceAreaNotRental.visibility = View.GONE
                val priceRental = priceAreaRental.findViewById<View>(R.id.estate_price_rental) as TextView

                priceRental.setText(detailItem.priceLabel)

                val priceOther = priceAreaRental.findViewById<View>(R.id.other_cost) as TextView
                // Non-empty management fee, deposit and key money are labelled and joined with
                // "/". For example, fee "5000円", no deposit and key money "1ヶ月" give
                // "管理費：5000円/礼金：1ヶ月".
                val columnList = ArrayList<String?>()
                val managementCostStr = detailItem.managementFee?.takeIf { it.isNotEmpty() }
                if (managementCostStr != null) {
                    columnList.add("管理費：$managementCostStr")
                }
                val depositStr = detailItem.deposit?.takeIf { it.isNotEmpty() }
                if (depositStr != null) {
                    columnList.add("敷金：$depositStr")
                }
                val keyMoneyStr = detailItem.keyMoney?.takeIf { it.isNotEmpty() }
                if (keyMoneyStr != null) {
                    columnList.add("礼金：$keyMoneyStr")
                }
                priceOther.text = columnList.joinToString("/")
            } else {
                estateNameText.text = detailItem.estateName
                priceAreaRental.visibility = View.GONE
                priceAreaNotRental.visibility = View.VISIBLE
                val priceNotRental = priceAreaNotRental.findViewById<View>(R.id.estate_price_not_rental) as TextView
                priceNotRental.setText(detailItem.priceLabel)
            }

            val other1 = bulkDetailView.findViewById<TextView>(R.id.estate_other_label)
            // Each kind picks its own detail columns joined with "/". Kinds outside the five
            // listed leave the label as inflated.
            val subCode = intentManager.articleKind?.code
            if (subCode == EstateCategory.USED_APARTMENT.type) {
                val columnList = ArrayList<String?>()
                if (!TextUtils.isEmpty(detailItem.floorText)) {
                    // Floor text is preferred. Without it, the raw floor is formatted and suffixed
                    // with 階, and with neither the floor is omitted.
                    columnList.add(detailItem.floorText)
                } else if (!TextUtils.isEmpty(detailItem.floor)) {
                    columnList.add(StringUtils.formatValue(StringUtils.formatFloorNumber(detailItem.floor)) + "階")
                }
                if (!TextUtils.isEmpty(detailItem.areaText)) {
                    columnList.add(detailItem.areaText)
                }
                if (!TextUtils.isEmpty(detailItem.layoutText)) {
                    columnList.add(detailItem.layoutText)
                }
                other1.text = TextUtils.join("/", columnList)
            } else if (subCode == EstateCategory.NEW_APARTMENT.type) {
                val columnList = ArrayList<String?>()
                if (!TextUtils.isEmpty(detailItem.layoutText)) {
                    columnList.add(detailItem.layoutText)
                }
                if (!TextUtils.isEmpty(detailItem.areaText)) {
                    columnList.add(detailItem.areaText)
                }
                other1.text = TextUtils.join("/", columnList)
            } else if (subCode == EstateCategory.NEW_HOUSE.type) {
                val columnList = ArrayList<String?>()
                if (!TextUtils.isEmpty(detailItem.layoutText)) {
                    columnList.add(detailItem.layoutText)
                }
                if (!TextUtils.isEmpty(detailItem.buildingArea)) {
                    columnList.add("建物:" + detailItem.buildingArea)
                }
                if (!TextUtils.isEmpty(detailItem.landArea)) {
                    columnList.add("土地:" + detailItem.landArea)
                }
                other1.text = TextUtils.join("/", columnList)
            } else if (subCode == EstateCategory.USED_HOUSE.type) {
                val columnList = ArrayList<String?>()
                if (!TextUtils.isEmpty(detailItem.layoutText)) {
                    columnList.add(detailItem.layoutText)
                }
                if (!TextUtils.isEmpty(detailItem.buildingArea)) {
                    columnList.add("建物:" + detailItem.buildingArea)
                }
                if (!TextUtils.isEmpty(detailItem.landArea)) {
                    columnList.add("土地:" + detailItem.landArea)
                }
                other1.text = TextUtils.join("/", columnList)
            } else if (subCode == EstateCategory.LAND.type) {
                val columnList = ArrayList<String?>()
                if (!TextUtils.isEmpty(detailItem.landInfo)) {
                    columnList.add(detailItem.landInfo)
                }
                if (!TextUtils.isEmpty(detailItem.landArea)) {
                    columnList.add("土地面積:" + detailItem.landArea)
                }
                other1.text = TextUtils.join("/", columnList)
            }

            // A child without a name is built and wired but never added to the list area, so it is
            // neither shown nor selectable.
            val pricesEmpty = detailItem.estateName.isNullOrEmpty()
            if (!pricesEmpty) {
                detailListArea.addView(bulkDetailView)
            }
        }
        return bulkInquiryView
    }
    private fun onBulkInquiryClick(v: View) {
    }

    /**
     * Inflating with a null parent means the root's layout_ attributes are not applied, and the
     * list gives the view default params.
     */
    protected fun createFooterView(): View {
        return inflater.inflate(R.layout.kuchikomi_footer_note_view, null)
    }

    /**
     * Setting a click listener makes the loading row clickable, even though its handler does
     * nothing.
     */
    protected fun createLoadingView(parent: ViewGroup?): View {
        val loadingView = inflater.inflate(R.layout.estate_list_list_item_list_loading, parent, false)
        loadingView.setOnClickListener { v -> onLoadingClick(v) }
        return loadingView
    }

    private fun onLoadingClick(v: View) {
    }

    /**
     * Read by callers and by the accessibility delegates, which skip their node-info and arrow
     * announcements while it is true.
     */
    fun isLoading(): Boolean {
        return isLoading
    }

    fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    /**
     * Suggests a neighbouring property kind with a similar-listing count. New apartments suggest
     * used apartments, used apartments suggest rentals, and new houses suggest used houses.
     * Rentals depend on the search kind list. Other kinds get no suggestion.
     */
    protected fun createRegionalMigrationView(parent: ViewGroup?, item: PropertyItem): View {
        val regionalMigrationView = inflater.inflate(R.layout.estate_list_regional_migration, parent, false)
        regionalMigrationView.setOnClickListener { v -> onRegionalMigrationClick(v) }
        val subCode = intentManager.articleKind?.code
        val searchType: List<String> = intentManager.otherCriteria?.kind ?: ArrayList()
        var subCodeName = ""

        if (subCode == EstateCategory.NEW_APARTMENT.type) {
            subCodeName = EstateCategory.USED_APARTMENT.displayName
        } else if (subCode == EstateCategory.USED_APARTMENT.type) {
            subCodeName = EstateCategory.RENTAL.displayName
        } else if (subCode == EstateCategory.NEW_HOUSE.type) {
            subCodeName = EstateCategory.USED_HOUSE.displayName
        } else if (subCode == EstateCategory.RENTAL.type && (searchType.contains("1") || searchType.contains("3") || searchType.isEmpty())) {
            subCodeName = EstateCategory.USED_APARTMENT.displayName
        } else if (subCode == EstateCategory.RENTAL.type && (searchType.contains("2"))) {
            // Rental searches with kind "2" pick by the age criterion: age "1" gives new houses,
            // and any other value, including null, gives used houses.
            if (intentManager.otherCriteria?.age == "1") {
                subCodeName = EstateCategory.NEW_HOUSE.displayName
            } else {
                subCodeName = EstateCategory.USED_HOUSE.displayName
            }
        }

        val topImageArea = regionalMigrationView.findViewById<View>(R.id.estate_list_regional_migration_title)
        val contactionText = regionalMigrationView.findViewById<View>(R.id.estate_list_regional_migration_kind_text) as TextView
        val gotoLandPageBtn = regionalMigrationView.findViewById<View>(R.id.estate_list_regional_migration_kind_button)
        val spaceView = regionalMigrationView.findViewById<View>(R.id.space)

        // The block shows only when a kind was chosen and similarCount counts above zero. The kind
        // and count go into coloured, enlarged HTML. Otherwise title, text, button and spacer are
        // all hidden.
        if (StringUtils.lengthOrZero(subCodeName) > 0 && StringUtils.countMatching(item.similarCount) > 0) {
            contactionText.text = HtmlCompat.fromHtml("似た条件の<font color=\"#008D81\"><BIG><B>" + subCodeName + "</B></BIG></font>が、<font color=\"#F14922\"><BIG><B>" + StringUtils.formatInt(StringUtils.countMatching(item.similarCount)) + "件</B></BIG></font>あります", HtmlCompat.FROM_HTML_MODE_COMPACT)
            gotoLandPageBtn.setOnClickListener { v2 -> onBulkInquiryClickRegional(v2) }
        } else {
            topImageArea.visibility = View.GONE
            contactionText.visibility = View.GONE
            gotoLandPageBtn.visibility = View.GONE
            spaceView.visibility = View.GONE
        }
        return regionalMigrationView
    }

    /**
     * Starts a fresh search list from the current conditions. It logs, stores the search JSON on
     * the current fragment, resets that fragment and navigates. A JSONException from building the
     * JSON skips the rest silently.
     */
    private fun onBulkInquiryClickRegional(v: View) {
        try {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.byCode(intentManager.searchKind?.code), "est_other", "est_like", "0", null)
            fragment.setIntentBk(ConditionJsonParser.buildCurrentSearchJson(activity))
            fragment.reset()
            FragmentNavigator.replaceFragment(activity, EstateListFragment.createSearchList(), null, true)
        } catch (e: JSONException) {
        }
    }

    private fun onRegionalMigrationClick(v: View) {
    }

    // 2行以上になる場合は文字サイズを小さくする
    private class TextSizeLayoutListener(private val mTextView: TextView) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Only the first layout after registration is checked, because the listener then
         * unregisters itself. Later text changes are not measured again.
         */
        override fun onGlobalLayout() {
            if (mTextView.lineCount > 1) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            }
            mTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * Page listener bound to one item and holder. bindPagerAdapter replaces it on every bind, so
     * it never outlives the row's current item.
     */
    private inner class PagerPageChangeListener(private val item: PropertyItem, private val holder: EstateItemViewHolder2) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        /**
         * States follow ViewPager: 0 idle, 1 dragging, 2 settling. With touch exploration on,
         * currentPage mirrors the state, so the delegates' currentPage == 0 check passes only when
         * idle or after settling. Dragging makes this row the focused one. Settling refreshes
         * counter and arrows, then resets currentPage to 0. Without touch exploration, settling
         * only refreshes.
         */
        override fun onPageScrollStateChanged(state: Int) {
            val isAccessibilityEnabled: Boolean = AccessibilityHelper.isTouchExplorationActive(activity)
            if (isAccessibilityEnabled) {
                currentPage = state
                if (state == 1) {
                    focusedIndex = item.listIndex
                } else if (state == 2) {
                    updatePagingDescription(holder, item)
                    currentPage = 0
                }
            } else {
                if (state == 2) {
                    updatePagingDescription(holder, item)
                }
            }
        }

        /**
         * Each page change logs img under estlstop for the top item and under estlist for any
         * other row.
         */
        override fun onPageSelected(position: Int) {
            if (item.isTopItem) {
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlstop", "img", "0", null)
            } else {
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "img", "0", null)
            }
        }
    }

}
