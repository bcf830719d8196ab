/*
 * Renders property list rows for a fragment and handles what the user does in them: opening the
 * detail screen, toggling favorites, the bulk request, favorite and cancel buttons, and image
 * pager arrows with screen-reader announcements. Subclasses build the row layouts through
 * getItemView and inflateItemView and call the protected binders such as bindItemView,
 * bindImageArrows, bindFavoriteButton and bindNoticeText while filling each row. The checked-item
 * map, which is the same object held by ListConfig, drives the bottom button group, the request
 * limit check and the bulk actions. setupRequestButton wires those buttons once against the
 * fragment's root view. The pager fields imageIndex, currentPage and locked are shared by every
 * row's page listener and accessibility delegate, and favorite state is read from the project
 * store.
 */
package app.estate.list

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.Animation
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.EstateInfoBase
import app.estate.ui.EstateItemViewHolder
import app.estate.ui.EstateItemViewHolder2
import app.estate.ui.ImagePagerAdapter2
import app.estate.ui.PickupEstateViewHolder
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.estate.ui2.ViewAnimationHelper
import app.extensions.pixels
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.listing2.SearchCondition
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import app.search4.AppConfig
import app.dialog.AvailableAreaDialogFragment
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.search4.SearchConditions
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiClientHolder
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.TopChildFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 物件リストの描画と、お気に入り登録・資料請求・画像ページャなどのユーザー操作を扱うベースクラス。
 */
abstract class EstateListRenderer(
    val fragment: TopChildFragment,
    private val configuration: ListConfig,
    private val listViewListener: ListViewListener?,
    /** リストの再描画を依頼するコールバック。 */
    val executeNotifyDataSetChanged: (() -> Unit)? = null,
    /** 一覧上の操作をログとして通知するリスナー。 */
    val logger: EstateListEventListener?,
    val listener: ItemActionListener? = null,
    /** フッターアニメーションを含むビュー。 */
    private val groupFooterView: View?
) {
    private val kind: ArticleKind? = configuration.articleKind
    val isDisplayFlag: Boolean = configuration.expanded
    /** 検索種別。ログ送信先の画面判定に使います。 */
    val contract: SearchKindType? = configuration.searchCondition

    /** 通勤時間の計算に使う条件 */
    val commutingTime: CommutingTime? = configuration.commutingTime
    val showFavorite: Boolean = configuration.refreshing
    private val displayMode: ListConfig.DisplayMode? = configuration.mode
    /** チェック済みの物件（物件キー → PropertyItem） */
    protected val itemMap: MutableMap<String, PropertyItem> = configuration.selectedItems
    val orderedKeys: MutableList<String> = configuration.selectedIds
    val listKind: PageScreen = configuration.fragmentType
    /**
     * Passed to ImagePagerAdapter2.Builder when a holder has no adapter yet; it stays null unless
     * a subclass assigns it.
     */
    protected var pagerContainer: ViewGroup? = null

    /** 引継ぎ対象となる検索パラメータの Map。フラグメント側から設定されます。 */
    protected var searchParams: Map<String, String>? = null
        /**
         * Only updateSearchParams can replace the map from outside this class.
         */
        private set

    /** 画像ページャのスクロール状態（アクセシビリティ対応） */
    protected var imageIndex: Int = 0

    /** 読み上げ対象の物件位置（アクセシビリティ対応） */
    protected var currentPage: Int = -1

    /**
     * Read by the accessibility delegates in bindItemView: while true, no paging description is
     * announced on focus or node-info requests.
     */
    protected var locked: Boolean = false
        private set

    /**
     * Resolved once at construction through the intentManager getter, so the fragment must already
     * have a context (requireContext). The !! throws if the real estate manager or its project
     * store is null. Used for the per-row favorite lookup and the full-store check.
     */
    protected val favoriteManager =
        intentManager.realEstateManager?.projectStore!!
    /**
     * Resolved at construction under the same preconditions as favoriteManager, from the recent
     * listing store.
     */
    protected val searchManager =
        intentManager.realEstateManager?.recentListingStore!!

    /**
     * Values last written by bindSectionHeader. They are shared by every row this renderer binds,
     * so a label is only rewritten when its value differs from the previous call's.
     */
    private var lastSectionName: String = ""
    private var lastSectionCount: String = ""
    private var lastSectionDate: String = ""

    /**
     * 画像ページャの表示位置（1 始まり）を返します。
     */
    private fun nextPageIndex(infoItem: PropertyItem, currentPage: Int): Int {
        // Converts the zero-based pager position to a one-based page that wraps to tags.size
        // instead of 0. Tags must not be empty, or the modulo throws. With 3 tags: 0 gives 1, 1
        // gives 2, and 2 gives 3 % 3 = 0, which becomes 3.
        var page = (currentPage + 1) % infoItem.tags.size
        if (currentPage == 0) {
            page = 1
        } else if (page == 0) {
            page = infoItem.tags.size
        }
        return page
    }

    /** 個別アイテム描画。サブクラスが物件種別に応じたレイアウトを構築します。 */
    abstract fun getItemView(
        searchCondition: SearchCondition?,
        item: PropertyItem,
        position: Int,
        itemView: View,
        parentView: ViewGroup,
        showCheckbox: Boolean
    ): View?

    abstract fun inflateItemView(viewGroup: ViewGroup): View

    /** 物件タップ時にログを送信し、詳細画面へ遷移します。 */
    protected fun onItemClick(
        item: PropertyItem,
        isRoomClick: Boolean = true,
        holder: EstateItemViewHolder2,
        position: Int? = -1
    ) {
        // Excluded, captioned and enabled-state items ignore the tap before any log is sent.
        if (item.isExcluded) return
        if (item.hasCaptionText) return
        if (item.isEnabledState) return
        val layout = item.layout
        // Rental and used-apartment rows return silently. Any layout not in the next list, null
        // included, falls through to the failure toast instead.
        if (layout == EstateCategory.RENTAL.type || layout == EstateCategory.USED_APARTMENT.type) return

        if (layout == EstateCategory.NEW_APARTMENT.type || layout == EstateCategory.NEW_HOUSE.type || layout == EstateCategory.LAND.type || layout == EstateCategory.USED_HOUSE.type || layout == EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.type) {
            // At most one selection log fires. Items with an available new apartment send
            // onPageSelected with the position. Other items send onItemSelected only for room taps
            // on items without a comment.
            if (item.isNewApartmentAvailable) {
                logger?.onPageSelected(listKind, position)
            } else if (isRoomClick && !item.hasComment()) {
                logger?.onItemSelected(listKind, null, item, null)
            }
            // Pending-state items also send the featured-action network log before any navigation.
            if (item.isPendingState) {
                logFeaturedAction(item)
            }
            // Commented items send the comment PR network log. Broker and seller comments
            // additionally send their own listener event; other comment types send only the
            // network log.
            if (item.hasComment()) {
                logCommentPrAction(item)
                when (item.commentType) {
                    CommentType.BROKER_COMMENT -> logger?.onBrokerCommentClick(listKind)
                    CommentType.SELLER_COMMENT -> logger?.onPageShown(listKind)
                    else -> {}
                }
            }
            // Available new apartments open the area dialog with roomCountText and never reach the
            // detail screen. The logs above have already been sent even when a detached fragment
            // leaves no activity to open it.
            if (item.isNewApartmentAvailable) {
                val activity = topActivity
                if (activity != null) {
                    AvailableAreaDialogFragment.openUrl(activity, item.roomCountText)
                }
                return
            }
            // Null layout and updatedAt are passed as empty strings. The last argument carries the
            // item's review flag.
            val detailFragment = EstateDetailFragment4.newInstance(
                item.primaryAddress,
                item.primaryName,
                item.layout ?: "",
                item.updatedAt ?: "",
                false,
                false,
                true,
                AnalyticsLogger.DisplayMode.LIST,
                false,
                item.needsReview()
            )
            // Uses the same wrap rule as nextPageIndex to hand the visible image to the detail
            // screen. For example, with currentItem 2 of 3 tags, (2 + 1) % 3 = 0 becomes page 3,
            // so tags[2] is passed. Page 1 passes nothing.
            val pager = holder.imageSlider
            if (pager != null && item.tags.size > 0) {
                var page = (pager.currentItem + 1) % item.tags.size
                if (page == 0) page = item.tags.size
                if (page != 1 && page <= item.tags.size) {
                    detailFragment.setInitialImageUrl(item.tags[page - 1])
                }
            }
            FragmentNavigator.replaceFragment(topActivity, detailFragment, null, false)
        } else {
            // Reached only for layouts that none of the category checks above matched.
            Toast.makeText(topActivity, "詳細画面の表示に失敗しました\nもう一度お試しください\n再度失敗する場合\nトップからお試しください", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Null while the fragment is detached or hosted by any other activity type; callers return
     * early or skip work on null.
     */
    protected val topActivity: TopActivity?
        get() = fragment.activity as? TopActivity

    /**
     * Throws if the fragment has no context, or if the application context is not an
     * IntentManager.
     */
    protected val intentManager: IntentManager
        get() = fragment.requireContext().applicationContext as IntentManager

    /**
     * Shown by the bulk favorite button when registration stopped at the store limit. The message
     * is the rental or the used-apartment EstateType message, chosen by isRental.
     */
    private fun showFavoriteRegisteredDialog(isRental: Boolean) {
        val activity = topActivity ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("まとめてお気に入り登録")
        val message = TextUtils.join("\n", listOf(if (isRental) EstateType.RENTAL.message else EstateType.USED_APARTMENT.message))
        builder.setMessage(message)
        builder.setPositiveButton("閉じる") { _, _ -> }
        val dialog = builder.show()
        activity.loginSessionManager.register(dialog)
    }

    private fun showFavoriteAddedToast() {
        val activity = topActivity ?: return
        val messages = ArrayList<String>()
        messages.add("お気に入りに登録しました")
        if (messages.size > 0) {
            val message = TextUtils.join("\n", messages)
            SearchViewHelper.showToast(activity, message, Toast.LENGTH_LONG)
        }
    }

    /**
     * 画面読み上げ用のページ位置の説明文を生成します。
     */
    protected fun buildPagingDescription(
        item: PropertyItem,
        viewPager: ViewPager?
    ): String? {
        if (viewPager == null) return null
        // Guards against an empty tag list, which would make nextPageIndex divide by zero.
        if (item.tags.isEmpty()) return null
        val page = nextPageIndex(item, viewPager.currentItem)
        // A single-image item gives page 1 of 1, so nothing is announced for it.
        if (page == 1 && page == item.tags.size) return null
        val resources = fragment.requireContext().resources
        // The format string receives the total first and the one-based page second, for example 5
        // then 2.
        return resources.getString(
            R.string.content_description_property_list_paging,
            Integer.valueOf(item.tags.size),
            Integer.valueOf(page)
        )
    }

    protected fun showRequestDialog() {
        // Checking isShowing first keeps the shared wait dialog from being shown twice.
        if (fragment.getOrCreateWaitDialog().isShowing()) return
        fragment.getOrCreateWaitDialog().show()
    }

    /**
     * When z is false, the view shrinks to a 10-pixel width and becomes INVISIBLE, so it still
     * takes that sliver of layout. When z is true, the view is left untouched.
     */
    protected fun hideView(view: View?, z: Boolean) {
        if (view == null) return
        if (z) return
        val layoutParams = view.layoutParams
        layoutParams.width = 10
        view.layoutParams = layoutParams
        view.visibility = View.INVISIBLE
    }

    protected fun checkRequestLimit(): Boolean {
        val context: Fragment? = fragment
        if (context == null) return false
        // Nothing checked means another check is always allowed.
        if (ConditionJsonParser.isNullOrEmptyMap(itemMap)) return true
        var limit = AppConfig.getHistoryLimit()
        // The limit is reassigned on every entry, so only the last entry in map iteration order
        // decides it: the bookmark limit if that entry is RENTAL, otherwise the history limit.
        for (entry in itemMap.entries) {
            val category = EstateCategory.findByType(entry.value.layout)
            limit = when {
                category != null && category == EstateCategory.RENTAL -> AppConfig.getBookmarkLimit()
                else -> AppConfig.getHistoryLimit()
            }
        }
        // With a limit of 10, nine checked items return true. At ten, the alert showing the limit
        // is displayed and false is returned.
        if (itemMap.size < limit) return true
        val builder = AlertDialog.Builder(fragment.context)
        val locale = Locale.getDefault()
        val format = context.resources.getString(R.string.list_alert_request_check_max_format)
        val message = String.format(locale, format, limit)
        builder.setMessage(message)
        builder.setPositiveButton("閉じる") { _, _ -> }
        val dialog = builder.show()
        topActivity?.loginSessionManager?.register(dialog)
        return false
    }

    /**
     * An item can be checked only when none of these flags is set and lineTextValue parses to a
     * value of zero or less.
     */
    protected fun isSelectable(item: PropertyItem): Boolean =
        !item.isFavorite && !item.isOpen && !item.isReserved &&
            StringUtils.parseIntOrZero(item.lineTextValue) <= 0 &&
            !item.isBookmarked && !item.hasCaptionText && !item.isExcluded

    /**
     * 画像ページャの矢印・枚数表示と読み上げ用の説明を更新します。
     */
    protected fun bindImageArrows(holder: EstateItemViewHolder2, item: PropertyItem) {
        // Items without images hide all pager controls and return, even when the activity is
        // unavailable.
        if (item.tags.size == 0) {
            holder.leftArrow?.visibility = View.GONE
            holder.rightArrow?.visibility = View.GONE
            holder.pagerCount?.visibility = View.GONE
            return
        }
        // A detached fragment leaves the arrows and count exactly as the previous bind set them.
        val context = topActivity ?: return
        holder.leftArrow?.contentDescription =
            context.getString(R.string.content_description_property_list_previous)
        holder.rightArrow?.contentDescription =
            context.getString(R.string.content_description_property_list_next)
        // With no slider, position 0 is used, so the count reads page 1.
        val currentItem = holder.imageSlider?.currentItem ?: 0
        val page = nextPageIndex(item, currentItem)
        val pageText = StringUtils.toDisplayNumber(page)
        // item.deposit is appended directly after the total, for example page 2 of 5 shows 2/5
        // followed by that text.
        val totalText = StringUtils.toDisplayNumber(item.tags.size) + item.deposit
        holder.pagerCount?.text = pageText + "/" + totalText
        // Only non-empty parts are joined with ", ". A structure code missing from
        // PropertyCodes.getStructureTypes() drops its part.
        holder.pagerCount?.let { countView ->
            countView.contentDescription = listOf(
                item.updatedAt,
                item.owner,
                item.agencyName?.let { PropertyCodes.getStructureTypes()[it] }?.let { "構造：$it" },
                item.photos?.map { it.source }?.filter { source -> source.isNotEmpty() }?.joinToString(", "),
                StringUtils.formatYearsOld(item.timeZone, item.roomTypeText).takeIf { it.isNotEmpty() }?.let { "築年数: $it" }
            ).filter { text -> !text.isNullOrEmpty() }.joinToString(", ")
        }
        // A single image hides the arrows and count, although their text and descriptions were set
        // above.
        if (item.tags.size == 1) {
            holder.leftArrow?.visibility = View.GONE
            holder.rightArrow?.visibility = View.GONE
            holder.pagerCount?.visibility = View.GONE
        } else {
            // The left arrow is hidden on the first position.
            if (currentItem == 0) {
                holder.leftArrow?.visibility = View.GONE
                holder.rightArrow?.visibility = View.VISIBLE
            } else {
                // The last position is judged by the adapter's count, not by tags.size, and hides
                // the right arrow there.
                val pageCount = holder.imageSlider?.adapter?.count ?: 0
                if (currentItem == pageCount - 1) {
                    holder.leftArrow?.visibility = View.VISIBLE
                    holder.rightArrow?.visibility = View.GONE
                } else {
                    holder.leftArrow?.visibility = View.VISIBLE
                    holder.rightArrow?.visibility = View.VISIBLE
                }
            }
            holder.pagerCount?.visibility = View.VISIBLE
        }
    }

    protected fun logFeaturedAction(item: PropertyItem) {
        try {
            // Builds a one-element JSON array holding sellerMemoAlt, subtitle and price under cid,
            // bid and agid. The array's string form is put into the log URL.
            val jSONArray = JSONArray()
            val jSONObject = JSONObject()
            jSONObject.put("cid", item.sellerMemoAlt)
            jSONObject.put("bid", item.subtitle)
            jSONObject.put("agid", item.price)
            jSONArray.put(jSONObject)
            // The layout must be non-null here. The catch below handles only JSONException.
            val layout = item.layout!!
            val logValue = jSONArray.toString()
            val url = "https://estate-portal.example/used/proxy/writelog/?log_div=app_featured_action&log_value=$logValue&bk=$layout"
            val request = OkHttpCommonManager.RequestParam()
            request.url = url
            request.requestName = "PR物件CVログ"
            // Fire-and-forget: the response body is ignored, and the callback runs on a worker
            // thread.
            request.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_WORKER_THREAD
            request.listener = object : OkHttpCommonManager.BaseListener(ApiClientHolder.getTag()) {
                override fun onSuccess(result: OkHttpCommonManager.Result?) {
                    super.onSuccess(result)
                }
            }
            ApiClientHolder.sendRequest(request)
        } catch (e: JSONException) {
        }
    }

    protected fun logCommentPrAction(item: PropertyItem) {
        try {
            // Same log shape as logFeaturedAction with an extra empty type field. The item's area
            // is sent as the group parameter instead of the layout.
            val jSONArray = JSONArray()
            val jSONObject = JSONObject()
            jSONObject.put("cid", item.sellerMemoAlt)
            jSONObject.put("bid", item.subtitle)
            jSONObject.put("agid", item.price)
            jSONObject.put("type", "")
            jSONArray.put(jSONObject)
            val group = java.lang.String.valueOf(item.area)
            val logValue = jSONArray.toString()
            val url = "https://estate-portal.example/used/proxy/writelog/?log_div=app_commentpr_action&log_value=$logValue&group=$group"
            val request = OkHttpCommonManager.RequestParam()
            request.url = url
            request.requestName = "CommentPR物件CVログ"
            request.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_WORKER_THREAD
            request.listener = object : OkHttpCommonManager.BaseListener(ApiClientHolder.getTag()) {
            }
            ApiClientHolder.sendRequest(request)
        } catch (e: JSONException) {
        }
    }

    /**
     * Does nothing when the fragment is detached or its root view has no button group.
     */
    fun updateButtonGroupVisibility() {
        if (!fragment.isAdded) {
            return
        }
        val hasSelection = !ConditionJsonParser.isNullOrEmptyMap(itemMap)
        val rootView = fragment.view
        val buttonGroup = rootView?.findViewById<View>(R.id.button_group) ?: return
        // With a selection and the group already visible, the same state is reasserted and the
        // method stops.
        if (hasSelection && buttonGroup.visibility == View.VISIBLE) {
            buttonGroup.visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.group_footer)?.visibility = View.GONE
            return
        }
        // A non-empty selection shows the button group and hides the footer; an empty one does the
        // reverse.
        if (hasSelection) {
            buttonGroup.visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.group_footer)?.visibility = View.GONE
        } else {
            buttonGroup.visibility = View.GONE
            rootView.findViewById<View>(R.id.group_footer)?.visibility = View.VISIBLE
        }
    }

    protected fun setContractIcons(
        contractIconDraweeArea: SimpleDraweeView,
        iconArea: ViewGroup,
        intRentFlg: String,
        hasRentFlag: Boolean,
        contractFlg: String,
        showPriceUpdate: Boolean
    ) {
        val activity = topActivity ?: return
        // Clears icons from any earlier bind so repeated binds of the same area don't stack them.
        // The area stays GONE unless one of the checks below adds an icon.
        if (iconArea.childCount > 0) iconArea.removeAllViews()
        iconArea.visibility = View.GONE
        val iconSize = activity.resources.getDimension(R.dimen.icon_size).roundToInt()
        val iconMargin = activity.resources.getDimension(R.dimen.icon_margin).roundToInt()
        // The price-update icon is skipped only when both rent flags are set. For example,
        // intRentFlg "1" with hasRentFlag false still shows it.
        if (showPriceUpdate && (!StringUtils.equalsValue(intRentFlg, "1") || !hasRentFlag)) {
            val view = SearchViewHelper.createIconView(
                activity, -2, iconSize, iconMargin, marginBottom = iconMargin, resId = R.drawable.realestate_sp_icon_priceupdate_nt
            )
            iconArea.addView(view)
            iconArea.visibility = View.VISIBLE
        }
        if (StringUtils.equalsValue(intRentFlg, "1")) {
            val view = SearchViewHelper.createIconView(
                activity, -2, iconSize, iconMargin, marginBottom = iconMargin, resId = R.drawable.realestate_sp_icon_rent
            )
            iconArea.addView(view)
            iconArea.visibility = View.VISIBLE
        }
        if (hasRentFlag) {
            val view = SearchViewHelper.createIconView(
                activity, -2, iconSize, iconMargin, marginBottom = iconMargin, resId = R.drawable.icon_adwords
            )
            iconArea.addView(view)
            iconArea.visibility = View.VISIBLE
        }
        // The contract image is loaded from the URL in SearchConditions.textH and shown with a
        // fixed aspect ratio; otherwise it is hidden.
        if (StringUtils.equalsValue(contractFlg, "1")) {
            contractIconDraweeArea.setImageURI(
                Uri.parse(SearchConditions.textH),
                activity
            )
            contractIconDraweeArea.visibility = View.VISIBLE
            contractIconDraweeArea.setAspectRatio(5.090909f)
        } else {
            contractIconDraweeArea.visibility = View.GONE
        }
    }

    fun bindEstateInfo(holder: EstateItemViewHolder2, item: PropertyItem) {
        // Banner and date come from updatedAt and ratingText. The note text depends on the layout.
        holder.bannerText = item.updatedAt
        holder.dateText = item.ratingText
        if (item.layout == EstateCategory.NEW_APARTMENT.type) {
            holder.noteText = EstateTextFormatter.formatDateOr(item.sourceName, "")
        } else if (item.layout == EstateCategory.RENTAL.type) {
            // For rentals, the first room's rent is used, or detailUrl when there are no rooms.
            // For example, three rooms give a "～" prefix, while one room or none gives a leading
            // space.
            val rentText = if (item.items.isNotEmpty()) item.items.first().rentText else item.detailUrl
            val rent = rentText ?: ""
            holder.noteText = if (item.items.isNotEmpty()) {
                if (item.items.size <= 1) {
                    " " + StringUtils.formatRentPrice(rent)
                } else {
                    "～" + StringUtils.formatRentPrice(rent)
                }
            } else {
                " " + StringUtils.formatRentPrice(rent)
            }
        } else {
            holder.noteText = EstateTextFormatter.formatDateOr(item.detailUrl, "")
        }
    }

    protected fun bindNoticeText(holder: EstateItemViewHolder2, text: String?) {
        // A null or empty text hides the PR comment area.
        val visibility = when (text.isNullOrEmpty()) {
            true -> View.GONE
            false -> View.VISIBLE
        }
        // Only the two known holder subclasses are updated; any other holder is left unchanged.
        if (holder is PickupEstateViewHolder) {
            holder.prCommentArea?.visibility = visibility
            holder.prCommentText?.text = StringUtils.formatDisplayText(text)
        } else if (holder is EstateItemViewHolder) {
            holder.prCommentArea?.visibility = visibility
            holder.prCommentText?.text = StringUtils.formatDisplayText(text)
        }
    }

    protected fun bindLink(
        holder: EstateItemViewHolder2,
        text: String,
        url: String,
        kind: String
    ) {
        // Prefixes three full-width spaces to the link text.
        val linkText = "　　　" + text
        if (holder is EstateItemViewHolder) {
            holder.prLinkArea.visibility = View.VISIBLE
            holder.prLinkText.text = linkText
            // A tap logs onMapRequested with kind, then opens url with an ACTION_VIEW intent
            // flagged single-top. Nothing opens when the activity is gone.
            holder.prLinkArea.setOnClickListener {
                logger?.onMapRequested(listKind, kind)
                val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                topActivity?.startActivity(intent)
            }
        } else if (holder is PickupEstateViewHolder) {
            holder.prLinkArea.visibility = View.VISIBLE
            holder.prLinkText.text = linkText
            holder.prLinkArea.setOnClickListener {
                logger?.onMapRequested(listKind, kind)
                val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                topActivity?.startActivity(intent)
            }
        }
    }

    protected fun bindFavoriteButton(
        itemEstateInfo: PropertyItem,
        item: EstateInfoBase,
        groupItemView: View,
        pos: String,
        useShareLog: Boolean
    ) {
        // Without a name, the button keeps whatever state and listener an earlier bind gave it.
        val crossId = item.name ?: return
        val buttonArea = groupItemView.findViewById<View>(R.id.favorite_image_button_area)
        val favoriteOn = buttonArea.findViewById<View>(R.id.favorite_item_on)
        val favoriteOff = buttonArea.findViewById<View>(R.id.favorite_item_off)
        // The on/off icons and item.isSelected are synced from the project store at every bind, so
        // a store change shows up on the next bind.
        if (favoriteManager.findByCrossId(crossId) != null) {
            favoriteOn.visibility = View.VISIBLE
            favoriteOff.visibility = View.INVISIBLE
            item.isSelected = true
        } else {
            favoriteOn.visibility = View.INVISIBLE
            favoriteOff.visibility = View.VISIBLE
            item.isSelected = false
        }
        // The click toggles item.isSelected, not the store lookup. The toggle stays correct only
        // while the store is changed through this button or the row is rebound.
        buttonArea.setOnClickListener { clickedView ->
            if (!fragment.isAdded) {
                return@setOnClickListener
            }
            // Only RoomDetail items send the comment-type event, keyed by the screen derived from
            // contract.
            if (item is RoomDetail) {
                when (item.commentType) {
                    CommentType.BROKER_COMMENT -> logger?.onPageExit(PageScreen.findBySearchKind(contract?.code))
                    CommentType.SELLER_COMMENT -> logger?.onPageLoaded(PageScreen.findBySearchKind(contract?.code))
                    else -> {}
                }
            }
            val layout = item.layout
            if (!item.isSelected) {
                // When the store is full, an alert is shown and the click changes nothing.
                if (favoriteManager.isFull()) {
                    val builder = AlertDialog.Builder(fragment.context)
                    builder.setTitle("お気に入り登録")
                    builder.setMessage(NoticeTexts.favoriteLimit)
                    builder.setPositiveButton("閉じる") { _, _ -> }
                    val dialog = builder.show()
                    topActivity?.loginSessionManager?.register(dialog)
                    return@setOnClickListener
                } else if (useShareLog) {
                    logger?.onShareRequested(PageScreen.findBySearchKind(contract?.code), pos, layout)
                } else {
                    logger?.onCommentRequested(PageScreen.findBySearchKind(contract?.code), pos, layout, itemEstateInfo, item)
                }
                // Adds the favorite, updates the review counter, and plays the footer animation
                // when nothing is checked.
                FavoriteHelper.addFromGroup(fragment.requireContext(), item)
                item.isSelected = true
                SearchViewHelper.updateReviewCounter(fragment.activity as TopActivity)
                showFooterAnimation()
            } else {
                // Removing needs no limit check and sends no registration log.
                FavoriteHelper.removeGroup(fragment.requireContext(), item)
                item.isSelected = false
            }
            // clickedView is the button area, which contains the on/off icons updateFavoriteState
            // looks up.
            updateFavoriteState(clickedView, item.isSelected)
        }
    }

    open fun bindItemView(
        holder: EstateItemViewHolder2,
        item: PropertyItem,
        callback: ActionCallback?
    ) {
        val activity = topActivity ?: return
        // A recycled holder keeps its adapter and receives the new item through updateData. The
        // cast assumes every adapter set here is an ImagePagerAdapter2.
        if (holder.imageSlider?.adapter != null) {
            (holder.imageSlider?.adapter as ImagePagerAdapter2).updateData(item, callback)
        } else {
            holder.imageSlider?.adapter =
                ImagePagerAdapter2.Builder(activity, item, pagerContainer, callback).build()
        }
        // Removes the listener left by an earlier bind, so one row's listeners don't pile up or
        // log for a previous item.
        holder.imageSlider?.clearOnPageChangeListeners()
        // Both flags are captured per bind. The first selection after binding is never logged, and
        // swipes are not logged until an arrow has been tapped during this bind.
        var skipNextScroll = true
        var isClickImageArrow = false
        holder.imageSlider?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // With touch exploration on, imageIndex mirrors the scroll state. State 1 records this
            // row's tagLine in currentPage. State 2 refreshes the arrows and resets imageIndex to
            // 0, the only value that lets announcements fire. Without touch exploration, only
            // state 2 refreshes the arrows.
            override fun onPageScrollStateChanged(state: Int) {
                val accessibilityEnabled = AccessibilityHelper.isTouchExplorationActive(activity)
                if (accessibilityEnabled) {
                    imageIndex = state
                    when (state) {
                        1 -> currentPage = item.tagLine
                        2 -> {
                            bindImageArrows(holder, item)
                            imageIndex = 0
                        }
                    }
                } else if (!accessibilityEnabled && state == 2) {
                    bindImageArrows(holder, item)
                }
            }

            // After an arrow tap, each selection logs onRetry for selected-state items and
            // onPageError otherwise. isClickImageArrow is not reset during this bind.
            override fun onPageSelected(position: Int) {
                if (skipNextScroll || !isClickImageArrow) {
                    skipNextScroll = false
                } else if (item.isSelectedState) {
                    logger?.onRetry(listKind)
                } else {
                    logger?.onPageError(listKind)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
        // Moves one page back and refreshes the controls at once. Any exception, such as from the
        // slider, is swallowed.
        holder.leftArrow?.setOnClickListener {
            try {
                val slider = holder.imageSlider ?: return@setOnClickListener
                isClickImageArrow = true
                slider.currentItem = slider.currentItem - 1
                bindImageArrows(holder, item)
            } catch (e: Exception) {
            }
        }
        holder.rightArrow?.setOnClickListener {
            try {
                val slider = holder.imageSlider ?: return@setOnClickListener
                isClickImageArrow = true
                slider.currentItem = slider.currentItem + 1
                bindImageArrows(holder, item)
            } catch (e: Exception) {
            }
        }
        // Shared by both arrows. Event type 1 records this row as currentPage. A description is
        // announced only for an accessibility-focused arrow, when not locked, when currentPage
        // matches this row, when imageIndex is 0, and when the event type is 128.
        val arrowDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                super.onInitializeAccessibilityEvent(host, event)
                if (event.eventType == 1) {
                    currentPage = item.tagLine
                }
                val leftFocused = host.id == R.id.list_image_left_arrow && holder.leftArrow?.isAccessibilityFocused == true
                val rightFocused = host.id == R.id.list_image_right_arrow && holder.rightArrow?.isAccessibilityFocused == true
                val arrowFocused = leftFocused || rightFocused
                val description = buildPagingDescription(item, holder.imageSlider)
                if (description != null && arrowFocused && !locked && currentPage == item.tagLine && imageIndex == 0 && event.eventType == 128) {
                    AccessibilityHelper.announceForAccessibility(activity, description)
                }
            }

            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Blanks the class name reported to accessibility services for the arrows.
                info.className = ""
            }
        }
        holder.leftArrow?.setAccessibilityDelegate(arrowDelegate)
        holder.rightArrow?.setAccessibilityDelegate(arrowDelegate)
        // Announces when the slider's node info is built, under the same conditions as the arrows
        // except for focus and event type.
        holder.imageSlider?.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                val isSlider = host.id == R.id.list_slide_image_view
                val description = buildPagingDescription(item, holder.imageSlider)
                if (isSlider && description != null && !locked && currentPage == item.tagLine && imageIndex == 0) {
                    AccessibilityHelper.announceForAccessibility(activity, description)
                }
            }

            // Only event type 128 from the slider is forwarded after the announcement. Returning
            // false for every other child event stops it from propagating further.
            override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {
                val isSlider = host.id == R.id.list_slide_image_view
                val description = buildPagingDescription(item, holder.imageSlider)
                if (isSlider && description != null && imageIndex == 0 && event.eventType == 128) {
                    AccessibilityHelper.announceForAccessibility(activity, description)
                    return super.onRequestSendAccessibilityEvent(host, child, event)
                }
                return false
            }
        })
    }

    /**
     * 接道情報などの説明文を組み立てます。
     */
    protected fun buildEstateDescription(item: RoomDetail): String {
        // The road-side text from sourceName comes first. Each road option adds one parenthesized
        // group, and the groups are appended with no separator after that text.
        val builder = StringBuilder()
        val roadSide = PropertyCodes.getRoadSideCounts()[item.sourceName]
        if (roadSide != null) {
            builder.append(roadSide)
        }
        val list = ArrayList<String>()
        for (road in item.options) {
            val parts = ArrayList<String>()
            val direction = PropertyCodes.getCompassDirections()[road.artist]
            if (direction != null) {
                parts.add(direction)
            }
            val roadType = PropertyCodes.getRoadTypes()[road.album]
            if (roadType != null) {
                parts.add(roadType)
            }
            // Both genre and year produce a separate width part when valid, so a road can list two
            // widths.
            if (StringUtils.isValidDistance(road.genre)) {
                parts.add("幅員" + road.genre + "m")
            }
            if (StringUtils.isValidDistance(road.year)) {
                parts.add("幅員" + road.year + "m")
            }
            // A road with no matching codes and no valid widths still adds "()".
            list.add("(" + TextUtils.join(" ", parts) + ")")
        }
        if (!list.isEmpty()) {
            builder.append(TextUtils.join(" ", list))
        }
        return builder.toString()
    }

    /**
     * Wires the request, bulk favorite and cancel buttons under rootView. Nothing is wired when
     * the activity, the IntentManager or the real estate manager is unavailable.
     */
    fun setupRequestButton(rootView: View, baseFragment: TopChildFragment) {
        val activity = baseFragment.topActivity ?: return
        // Falls back to the application context when the fragment exposes no IntentManager.
        val manager = baseFragment.intentManager ?: run {
            val applicationContext = activity.applicationContext
            if (applicationContext is IntentManager) applicationContext else null
        } ?: return
        val databaseManager = manager.realEstateManager ?: return
        rootView.findViewById<View>(R.id.button_request).setOnClickListener(object : View.OnClickListener {
            private var isRequesting = false

            override fun onClick(view: View) {
                // The isRequesting flag and the isAdded check ignore taps while detached or while
                // a tap is being handled.
                if (fragment.isAdded && !isRequesting) {
                    isRequesting = true
                    AnalyticsLogger.sendScreenLog(
                        activity,
                        PageScreen.ESTATE_LIST,
                        "bdrec",
                        "_",
                        "0",
                        null
                    )
                    val conditions = LinkedHashMap<String, MutableSet<String>>()
                    val items = LinkedHashMap<String, PropertyItem>()
                    // For rental lists, each checked item is reduced to a new PropertyItem
                    // carrying only its layout, with the map key as both name and subtitle. Other
                    // lists pass the checked items as they are.
                    if (manager.articleKind?.code == EstateCategory.RENTAL.type) {
                        for (entry in itemMap.entries) {
                            val key = entry.key
                            val info = PropertyItem()
                            info.layout = entry.value.layout
                            info.name = entry.key
                            info.subtitle = entry.key
                            items[key] = info
                        }
                    } else {
                        items.putAll(itemMap)
                    }
                    // The same conditions map is given to the URL builder and to
                    // DataRequestFragment.
                    val url = InquiryUrlBuilder.buildListUrl(activity, items, conditions)
                    FragmentNavigator.replaceFragment(
                        activity,
                        DataRequestFragment.create(conditions, url),
                        null,
                        true
                    )
                    isRequesting = false
                }
            }
        })
        val favoriteButton = rootView.findViewById<View>(R.id.button_favorite)
        favoriteButton.visibility = View.VISIBLE
        favoriteButton.setOnClickListener(object : View.OnClickListener {
            private var isProcessing = false

            override fun onClick(view: View) {
                if (isProcessing) {
                    return
                }
                isProcessing = true
                AnalyticsLogger.sendScreenLog(
                    activity,
                    PageScreen.ESTATE_LIST,
                    "bdrec",
                    "bdfav",
                    "0",
                    null
                )
                // For rentals, the copy also keeps station, updatedAt and address, besides layout
                // and the key as name and subtitle.
                val items = LinkedHashMap<String, EstateInfoBase>()
                if (manager.articleKind?.code == EstateCategory.RENTAL.type) {
                    for (entry in itemMap.entries) {
                        val key = entry.key
                        val value: EstateInfoBase = entry.value
                        val info: EstateInfoBase = PropertyItem()
                        info.layout = value.layout
                        info.name = key
                        info.subtitle = key
                        info.station = value.station
                        info.updatedAt = value.updatedAt
                        info.address = value.address
                        items[key] = info
                    }
                } else {
                    items.putAll(itemMap)
                }
                val projectStore = databaseManager.projectStore
                val isRental = manager.articleKind?.code == EstateCategory.RENTAL.type
                // 登録上限に達して中断した場合のみ true
                var reachedLimit = false
                // Stops at the first full store and marks reachedLimit. Keys already registered
                // are skipped, so duplicates are never added twice.
                for ((key, value) in items) {
                    if (projectStore.isFull()) {
                        reachedLimit = true
                        break
                    }
                    if (projectStore.containsCrossId(key)) {
                        continue
                    }
                    // Every value is a PropertyItem here, either from the rental copy or from
                    // itemMap.
                    FavoriteHelper.addFromItemWithFlags(activity, value as PropertyItem, false)
                }
                // The success toast is shown even when every item was skipped; the limit dialog
                // follows only when the loop stopped early.
                showFavoriteAddedToast()
                if (reachedLimit) {
                    showFavoriteRegisteredDialog(isRental)
                }
                executeNotifyDataSetChanged?.invoke()
                isProcessing = false
                SearchViewHelper.postFavoriteBadgeUpdate(activity, rootView)
            }
        })
        // Unchecks every item, redraws the list, and hides the button group through
        // updateButtonGroupVisibility, because the map is now empty.
        rootView.findViewById<View>(R.id.button_cancel).setOnClickListener {
            AnalyticsLogger.sendScreenLog(
                activity,
                PageScreen.ESTATE_LIST,
                "bdrec",
                "cancel",
                "0"
            )
            itemMap.clear()
            executeNotifyDataSetChanged?.invoke()
            updateButtonGroupVisibility()
            SearchViewHelper.showToast(activity, "物件のチェックをオフにしました", Toast.LENGTH_SHORT)
        }
    }

    protected fun updateFavoriteState(view: View, z: Boolean) {
        // Turning a favorite on is delegated to the listener's animation. Turning it off swaps the
        // icons directly after stopping any running animation.
        if (z) {
            listViewListener?.startFavoriteAnimation(view)
            listViewListener?.onFavoriteChanged(z)
            return
        }
        val favoriteOn = view.findViewById<View>(R.id.favorite_item_on)
        val favoriteOff = view.findViewById<View>(R.id.favorite_item_off)
        if (favoriteOn.animation != null) {
            favoriteOn.clearAnimation()
        }
        favoriteOn.visibility = View.INVISIBLE
        favoriteOff.visibility = View.VISIBLE
        listViewListener?.onFavoriteChanged(z)
    }

    protected fun dismissRequestDialog() {
        if (fragment.getOrCreateWaitDialog().isShowing()) {
            fragment.getOrCreateWaitDialog().dismiss()
        }
    }

    /**
     * チェック済み物件がない場合、フッターのアニメーションを表示します。
     */
    protected fun showFooterAnimation() {
        // Runs only when the footer view exists and no items are checked. It fades the footer from
        // full to zero alpha, visible at the start and invisible at the end.
        val animFooter = groupFooterView?.findViewById<View>(R.id.anim_footer) ?: return
        if (!itemMap.isEmpty()) return
        val animationHelper = ViewAnimationHelper()
        animationHelper.addFadeAnimation(animFooter, 700, 1500, 1.0f, 0.0f, object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                animFooter.visibility = View.INVISIBLE
            }

            override fun onAnimationStart(animation: Animation) {
                animFooter.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        animationHelper.startAll()
    }

    /**
     * セクションヘッダ（名称・件数・日付）を描画します。
     * 前回と同じ値の場合はテキストを再設定しません。
     */
    fun bindSectionHeader(
        item: PropertyItem,
        sectionNameLabel: TextView,
        sectionCountLabel: TextView,
        sectionDateLabel: TextView,
        showDate: Boolean,
        manager: IntentManager?
    ) {
        val sectionName = item.updatedAt
        val sectionCount = item.ratingText ?: ""
        // The label is chosen from the manager's article kind, while the value is chosen from the
        // item's own layout; both use the same rules as bindEstateInfo.
        val dateLabel = when (manager?.articleKind?.code) {
            EstateCategory.RENTAL.type -> "情報公開日"
            EstateCategory.NEW_APARTMENT.type -> "情報更新日"
            else -> "掲載開始日"
        }
        val layout = item.layout
        val dateValue = when {
            layout == EstateCategory.NEW_APARTMENT.type ->
                EstateTextFormatter.formatDateOr(item.sourceName, "")
            layout == EstateCategory.RENTAL.type -> {
                val rentText = if (item.items.isNotEmpty()) item.items.first().rentText else item.detailUrl
                val rent = rentText ?: ""
                if (item.items.isNotEmpty()) {
                    if (item.items.size <= 1) {
                        " " + StringUtils.formatRentPrice(rent)
                    } else {
                        "～" + StringUtils.formatRentPrice(rent)
                    }
                } else {
                    " " + StringUtils.formatRentPrice(rent)
                }
            }
            else -> EstateTextFormatter.formatDateOr(item.detailUrl, "")
        }

        // The label is always present, so dateText is never blank, and the date row's visibility
        // follows showDate alone.
        val dateText = " $dateLabel：$dateValue"

        // A null name leaves the name label unchanged.
        if (sectionName != null && lastSectionName != sectionName) {
            sectionNameLabel.text = sectionName
            lastSectionName = sectionName
        }
        if (lastSectionCount != sectionCount) {
            sectionCountLabel.text = sectionCount
            lastSectionCount = sectionCount
        }
        var flag = false
        if (showDate && !dateText.isBlank()) {
            flag = true
            if (lastSectionDate != dateText) {
                sectionDateLabel.text = dateText
                lastSectionDate = dateText
            }
            sectionDateLabel.visibility = View.VISIBLE
        }

        if (!flag) {
            sectionDateLabel.visibility = View.GONE
        }
    }

    val layoutInflater: LayoutInflater
        get() = fragment.layoutInflater

    protected fun notifyDataSetChanged() {
        executeNotifyDataSetChanged?.invoke()
    }

    /**
     * Replaces the whole search parameter map; the map is stored as given.
     */
    fun updateSearchParams(searchParams: Map<String, String>) {
        this.searchParams = searchParams
    }

    /**
     * When z is false, only the left padding becomes one unit converted by pixels, and the other
     * sides are set to 0. When z is true, the view is left untouched.
     */
    protected fun setPaddingIfHidden(view: View?, z: Boolean) {
        if (view == null) return
        if (z) return
        view.setPadding(1.pixels, 0, 0, 0)
    }
}
