/*
 * Shows property listings in an Android ListView and gives each row one of seven layouts, chosen
 * from the item's over flag and category code. getView resolves the view type and reuses a
 * recycled row only when its holder class matches that type. Otherwise it builds a new holder,
 * which inflates the row, looks up its views and stores itself as the row's tag before bind fills
 * it. Holders form a chain: BaseViewHolder shows the delete icon, SlideItemViewHolder adds the
 * image pager, read date, transport, price and checkbox, and each category holder fills its own
 * info line and comment block. Clicks on row parts are forwarded to the enclosing ListView through
 * performItemClick, and checkbox choices persist across recycling in the adapter's selectedItems
 * map, capped at maxSelectCount.
 */
package app.estate.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.telvavia.PagedFragment
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.ListType
import app.endpoints.MediaKind
import app.endpoints.PageScreen
import app.extensions.ResourceUtils
import app.listing.ActionCallback
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.realestate.core.CrashReporter
import app.search.ApiItem
import app.api.RentAdsApiService
import app.search4.AppConfig
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.EstateMapper
import app.util2.toEstateSummaryFromInfo
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import java.text.ParseException
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.AiReportFragment
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * The activity supplies resources, colors, dialogs and navigation. The fragment is registered as a
 * page-change listener on every image pager, and its topActivity builds each pager adapter.
 */
class EstateListAdapter2(context: TopActivity, fragment: PagedFragment) : BaseAdapter() {
    val activity: TopActivity = context
    /**
     * Assigned once in init from the context's layout-inflater service and handed to every
     * holder's createView.
     */
    private var inflater: LayoutInflater
    private var fragment: PagedFragment? = fragment
    /**
     * The rows' backing list. Null means the list shows zero rows, and it can only be replaced
     * through setEstateSimpleInfoList.
     */
    var estates: List<PropertyItem>? = null
        private set
    /**
     * Compared with ListType.FAVORITE_LIST.code to decide whether the recommend icon and the
     * rental instruction label appear.
     */
    private var mode: String? = null
    /**
     * A new checkbox selection is refused once selectedItems already holds this many entries.
     */
    private var maxSelectCount: Int = AppConfig.historyLimit
    /**
     * Keyed by item name, so it outlives row recycling and bind restores each checkbox from it.
     * Items sharing a name share one entry.
     */
    val selectedItems: MutableMap<String, PropertyItem> = HashMap()

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Only swaps the reference. The caller must still notify the adapter for the ListView to
     * redraw.
     */
    fun setEstateSimpleInfoList(estateSimpleInfoList: List<PropertyItem>) {
        estates = estateSimpleInfoList
    }

    /**
     * Read at bind time, so rows already on screen keep their old look until they are rebound.
     */
    fun setListMode(mode: String) {
        this.mode = mode
    }

    /**
     * The viewTypeId values 0 to 6 are what getItemViewType returns. They must stay below
     * getViewTypeCount, as ListView requires.
     */
    private enum class EstateViewType(val viewTypeId: Int) {
        NEW_APARTMENT(0),
        USED_APARTMENT(1),
        NEW_HOUSE(2),
        USED_HOUSE(3),
        RENTAL(4),
        LAND(5),
        OVER(6)
    }

    /**
     * Set as a view tag under the key parent.id on each clickable part, so the list's click
     * handler can tell which part was tapped.
     */
    enum class ItemViewTag {
        TITLE,
        PRICE,
        RC,
        IMAGE,
        DELETE,
        CHECKBOX
    }

    /**
     * isEnabledState is tested first, so such an item is OVER whatever its code. Land is matched
     * by membership in kindWords and the other categories by exact equality. For example,
     * isEnabledState false with typeCode equal to EstateCategory.RENTAL.type gives RENTAL. A null
     * item or an unmatched code gives null.
     */
    private fun resolveViewType(item: PropertyItem?): EstateViewType? {
        if (item == null) {
            return null
        }

        val isOver = item.isEnabledState
        val type = item.typeCode

        @Suppress("IfThenToElvis")
        return if (isOver) {
            EstateViewType.OVER
        } else if (EstateCategory.USED_HOUSE.type == type) {
            EstateViewType.USED_HOUSE
        } else if (EstateCategory.NEW_HOUSE.type == type) {
            EstateViewType.NEW_HOUSE
        } else if (EstateCategory.USED_APARTMENT.type == type) {
            EstateViewType.USED_APARTMENT
        } else if (EstateCategory.NEW_APARTMENT.type == type) {
            EstateViewType.NEW_APARTMENT
        } else if (EstateCategory.RENTAL.type == type) {
            EstateViewType.RENTAL
        } else if (EstateCategory.LAND.kindWords.contains(type)) {
            EstateViewType.LAND
        } else null
    }

    /**
     * A null list reports zero rows, so the ListView never calls getView or getItem.
     */
    override fun getCount(): Int {
        return if (estates == null) 0 else estates!!.size
    }

    /**
     * Null or empty lists give null. Otherwise the list is indexed directly, so an out-of-range
     * position throws.
     */
    override fun getItem(position: Int): Any? {
        return if (ConditionJsonParser.isNullOrEmptyList(estates)) {
            null
        } else estates!![position]
    }

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * One view type per EstateViewType constant, currently 7.
     */
    override fun getViewTypeCount(): Int {
        return EstateViewType.values().size
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) as PropertyItem?
        val viewType = resolveViewType(item)
        // Throws when an item's code matches no category, so estates must hold only recognized
        // codes or over items.
        return viewType!!.viewTypeId
    }

    /**
     * Builds or recycles a row, then binds the item at the given position into it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        // With no item, the row is neither created nor bound, and convertView, possibly null, is
        // returned as is.
        val item = getItem(position) as PropertyItem?
        if (item == null) {
            AnalyticsLogger.logDebug(
                EstateListAdapter2::class.java.simpleName,
                "itemList is empty"
            )
            return convertView
        }
        // Stored on the item so the holders' click listeners and checkbox know the row's list
        // position.
        item.sortOrder = position

        // After the recycle check, a null viewType means the recycled holder already matches and
        // can be reused.
        var viewType = resolveViewType(item)
        var holder: BaseViewHolder? = null
        if (convertView != null) {
            // Every row built here carries its holder as tag, so the cast holds for rows this
            // adapter created.
            holder = convertView.tag as BaseViewHolder
            // 同じ種類の ViewHolder なら作り直さずに再利用する
            if (viewType == EstateViewType.USED_HOUSE && holder::class.java == UsedHouseViewHolder::class.java
            ) {
                viewType = null
            } else if (viewType == EstateViewType.NEW_HOUSE && holder::class.java == NewHouseViewHolder::class.java) {
                viewType = null
            } else if (viewType == EstateViewType.USED_APARTMENT && holder::class.java == UsedApartmentViewHolder::class.java) {
                viewType = null
            } else if (viewType == EstateViewType.NEW_APARTMENT && holder::class.java == NewApartmentViewHolder::class.java) {
                viewType = null
            } else if (viewType == EstateViewType.RENTAL && holder::class.java == RentalViewHolder::class.java) {
                viewType = null
            } else if (viewType == EstateViewType.LAND && holder::class.java == LandViewHolder::class.java) {
                viewType = null
            } else if (viewType == EstateViewType.OVER && holder::class.java == OverViewHolder::class.java) {
                viewType = null
            }
        }
        // A new holder is needed when nothing was recycled or the recycled holder's class differs.
        // The else branch covers LAND, and also a null type when no row was recycled.
        if (holder == null || viewType != null) {
            holder = when (viewType) {
                EstateViewType.USED_HOUSE -> {
                    UsedHouseViewHolder()
                }
                EstateViewType.NEW_HOUSE -> {
                    NewHouseViewHolder()
                }
                EstateViewType.USED_APARTMENT -> {
                    UsedApartmentViewHolder()
                }
                EstateViewType.NEW_APARTMENT -> {
                    NewApartmentViewHolder()
                }
                EstateViewType.RENTAL -> {
                    RentalViewHolder()
                }
                EstateViewType.OVER -> {
                    OverViewHolder()
                }
                else -> {
                    LandViewHolder()
                }
            }
            // attachToRoot is false because the ListView attaches the row itself. The tag lets a
            // later getView find the holder again.
            convertView = holder.createView(inflater, parent, false)
            convertView.tag = holder
        }

        // indexOf returns the first equal element, so with duplicate items this index can differ
        // from position. It is passed to bind as the id for performItemClick.
        val index = estates!!.indexOf(item)
        holder!!.bind(item, index.toLong())
        return convertView
    }

    /**
     * The used-house row shows its category label, a full-width-space-joined info line, and a
     * comment block driven only by isVerified.
     */
    private inner class UsedHouseViewHolder : SlideItemViewHolder() {
        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)


            val estateCategory = EstateCategory.USED_HOUSE
            estateKind.visibility = View.VISIBLE
            estateKind.text = estateCategory.textLabel

            // Info 1
            val info1Text = "${item.imageUrlFallback}　${item.displayLabelValue}　${StringUtils.formatPairAlt(item.externalId, item.roomTypeText)}"
            infoValue1.text = info1Text

            // 「特別な記載」ラベル
            val specialMemo = EstateTextFormatter.valueOrEmpty(item.isVerified)

            // A non-empty memo shows the block in the category's bgColor. The recommend icon
            // appears only in favorite mode; otherwise it keeps the GONE set by the base bind.
            if (specialMemo.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(specialMemo)
                specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, estateCategory.bgColor))
                specialCommentLayout?.visibility = View.VISIBLE
                // お気に入りなら recommend を表示
                recommendIcon?.visibility = if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else {
                specialCommentLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * A minimal row for items flagged by isEnabledState. It uses its own layout, binds only the
     * base views, and forwards clicks on the row and the delete icon.
     */
    private inner class OverViewHolder : BaseViewHolder() {
        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)

            // sortOrder was set by getView just before bind, so this is the row's current list
            // position.
            val listPosition = item.sortOrder
            val parent = parent

            // Both the row and the delete icon share this listener. The ItemViewTag stored under
            // parent.id tells the list which one was tapped.
            val onClickListener = View.OnClickListener { v -> (parent as ListView?)!!.performItemClick(v, listPosition, position) }
            // 物件名
            itemView.setTag(parent!!.id, ItemViewTag.TITLE)
            itemView.setOnClickListener(onClickListener)

            iconTextView.setTag(parent.id, ItemViewTag.DELETE)
            iconTextView.setOnClickListener(onClickListener)

            // 物件名
            nameTextView.text = item.updatedAt

            // 物件種目
            val category = EstateCategory.findByType(item.typeCode)
            // An unknown code, or a category without a label, leaves the text empty, and the label
            // is then hidden.
            var typeText: String? = null
            if (category != null) {
                typeText = category.textLabel
            }
            if (typeText == null) {
                typeText = ""
            }
            estateKind.text = typeText
            val categoryNameLength = estateKind.text.length
            estateKind.visibility = if (categoryNameLength > 0) View.VISIBLE else View.GONE
        }

        override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, attachToRoot: Boolean): View {
            val view = inflater!!.inflate(R.layout.estate_list_list_item_over, parent, attachToRoot)
            bindViews(inflater, parent, view)
            return view
        }
    }

    /**
     * Its info line is memo2, displayLabelValue and floorText followed by 階, joined by full-width
     * spaces.
     */
    private open inner class UsedApartmentViewHolder : SlideItemViewHolder() {
        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)
            val category = EstateCategory.USED_APARTMENT
            estateKind.visibility = View.VISIBLE
            estateKind.text = category.textLabel

            // Info line 1
            val info1 = StringBuilder()
            info1.append(item.memo2)
            info1.append("　")
            info1.append(item.displayLabelValue)
            info1.append("　")
            info1.append(item.floorText).append("階")
            infoValue1.text = info1.toString()

            // 特別な記載
            val sellerComment = EstateTextFormatter.valueOrEmpty(item.sellerComment)
            val specialMemo = EstateTextFormatter.valueOrEmpty(item.isVerified)
            // sellerComment takes precedence over isVerified. When both are empty the comment
            // block is hidden.
            if (sellerComment.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(sellerComment)
                specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                specialCommentLayout?.visibility = View.VISIBLE
                recommendIcon?.visibility =
                    if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else if (specialMemo.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(specialMemo)
                specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                specialCommentLayout?.visibility = View.VISIBLE
                recommendIcon?.visibility =
                    if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else {
                specialCommentLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * The new-apartment row shows only sellerComment in the comment block.
     */
    private inner class NewApartmentViewHolder : SlideItemViewHolder() {
        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)
            val category = EstateCategory.NEW_APARTMENT
            estateKind.visibility = View.VISIBLE
            estateKind.text = category.textLabel

            // displayLabelValue and sellerMemoText must be non-null here, or bind throws.
            val info1Text = "" + item.memo2 + "　" + item.displayLabelValue!! + "　" + item.sellerMemoText!!
            infoValue1.text = info1Text

            val sellerComment = EstateTextFormatter.valueOrEmpty(item.sellerComment)
            if (sellerComment.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(sellerComment)
                specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                specialCommentLayout?.visibility = View.VISIBLE
                recommendIcon?.visibility =
                    if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else {
                specialCommentLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Same comment precedence as the used-apartment row, with a two-part info line.
     */
    private inner class NewHouseViewHolder : SlideItemViewHolder() {
        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)
            val category = EstateCategory.NEW_HOUSE
            estateKind.visibility = View.VISIBLE
            estateKind.text = category.textLabel

            // Info line 1
            val info1Text = "${item.imageUrlFallback}　${item.displayLabelValue}"
            infoValue1.text = info1Text

            // 特別な記載
            val sellerComment = EstateTextFormatter.valueOrEmpty(item.sellerComment)
            val specialMemo = EstateTextFormatter.valueOrEmpty(item.isVerified)
            if (sellerComment.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(sellerComment)
                specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                specialCommentLayout?.visibility = View.VISIBLE
                recommendIcon?.visibility =
                    if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else if (specialMemo.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(specialMemo)
                specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                specialCommentLayout?.visibility = View.VISIBLE
                recommendIcon?.visibility =
                    if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else {
                specialCommentLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Besides filling the row, the rental row starts a one-time fetch of extra photos and shows
     * the AI report banner.
     */
    inner class RentalViewHolder : SlideItemViewHolder() {
        /**
         * Remembers which item this holder currently shows, so the asynchronous photo result can
         * tell whether the row has since been recycled.
         */
        private var boundItem: PropertyItem? = null

        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)
            // Set before the fetch starts, so a result for this item finds boundItem equal to it.
            // The fetch's return value is not used.
            boundItem = item

            // 追加画像の取得
            loadAdditionalImages(item)

            val category = EstateCategory.RENTAL
            estateKind.visibility = View.VISIBLE
            estateKind.text = category.textLabel

            // Info line 1
            val line1 = item.memo2 + "　" +
                    StringUtils.orDefault(item.displayLabelValue, "") + "　" +
                    StringUtils.orDefault(item.tagValue, "") + "　" +
                    StringUtils.formatYearsOld(item.externalId, item.roomTypeText)

            // memo2, displayLabelValue, tagValue and the years-old text, joined by full-width
            // spaces, with null label and tag shown as empty.
            infoValue1.text = line1

            // Info line 2
            infoValue2Layout.visibility = View.VISIBLE

            val sb = StringBuilder()
            sb.append("敷金 : ")
            val roomTypeOrNo = item.roomType
            sb.append(if (roomTypeOrNo != null && roomTypeOrNo.isNotEmpty()) roomTypeOrNo else "-")
            sb.append("　礼金 : ")
            val noticeText = item.notice
            sb.append(if (noticeText != null && noticeText.isNotEmpty()) noticeText else "-")
            sb.append("　管理費等 : ")
            sb.append(item.displayLabel)

            infoValue2.text = sb.toString()

            // Outside favorite mode the instruction title is passed to the formatter and the
            // recommend icon is hidden; in favorite mode the label is null and the icon is shown.
            val instructionLabel = if (!StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) {
                activity.resources.getString(R.string.estate_details_instructions_title)
            } else {
                null
            }

            // 特記事項
            if (item.features.size > 0) {
                // The formatter merges features, the optional label and isVerified, and the result
                // is trimmed before display.
                val formatted = EstateTextFormatter.formatSpecialInstructions(
                    item.features,
                    instructionLabel,
                    item.isVerified
                )
                val trimmed = formatted.trim()
                specialCommentLabel?.text = trimmed.toString()
                specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                specialCommentLayout?.visibility = View.VISIBLE
                recommendIcon?.visibility = if (instructionLabel != null) View.GONE else View.VISIBLE
            } else {
                specialCommentLayout?.visibility = View.GONE
            }

            // AIレポートバナー
            bindAiAssistBanner(item, adBannerView)
        }

        /**
         * 追加画像の取得
         */
        private fun loadAdditionalImages(item: PropertyItem): Boolean {
            // The item's isCallRequested flag keeps repeated binds from refetching. Cancel or
            // failure clears it so a later bind retries, while a null result leaves it set.
            // Returns true when skipped and false once a request is sent.
            if (item.isCallRequested) {
                // 既に呼んでいるので呼ばない
                return true
            }

            // リクエスト済みフラグを立てる
            item.isCallRequested = true

            val service = RentAdsApiService(activity, object : ResultCallback2 {
                override fun onCancel() {
                    item.isCallRequested = false
                }

                // Returning false after clearing the flag. The caller's use of this value lies
                // outside this class.
                override fun onFailure(): Boolean {
                    item.isCallRequested = false
                    return false
                }

                // A null result list returns at once and leaves the flag set, so this item is not
                // fetched again.
                override fun onResult(propertyGroupResults: List<PropertyGroup>?) {
                    if (propertyGroupResults == null) {
                        return
                    }

                    item.isCallRequested = true

                    // Only the first group's imageUrls are appended. The flag keeps a second
                    // successful fetch from appending them again.
                    if (!ConditionJsonParser.isNullOrEmptyList(propertyGroupResults)) {
                        val group = propertyGroupResults.get(0)
                        item.photoUrls.addAll(group.imageUrls)
                    }

                    // ImageURLが無かった場合にソースデータに振られたImageURLから取得した画像をセット
                    if (ConditionJsonParser.isNullOrEmptyList(item.photoUrls)) {
                        // Fallback applies only when no URL was gathered: photoUrl first, then
                        // imageUrl when it differs, each only if non-empty.
                        if (!TextUtils.isEmpty(item.photoUrlValue)) {
                            item.photoUrls.add(item.photoUrlValue!!)
                        }
                        if (!TextUtils.isEmpty(item.imageUrl) && item.imageUrl != item.photoUrlValue) {
                            item.photoUrls.add(item.imageUrl!!)
                        }
                    }

                    // The holder may now show another item; the photos stay on the item for its
                    // next bind.
                    if (boundItem !== item) {
                        return
                    }

                    // The image group is hidden while the pager adapter is told about the new
                    // photo count, and shown again at the end.
                    if (item.photoUrls.size >= 1) {
                        // 更新中は画像を非表示にする
                        imageGroup.visibility = View.INVISIBLE
                        if (imagePager != null) {
                            val adapter = imagePager!!.adapter
                            adapter?.notifyDataSetChanged()
                        }
                        updatePageCount(imagePager, item)
                        pagerCount?.visibility = View.VISIBLE
                    }

                    if (item.photoUrls.size > 1) {
                        //中心を動かす
                        imagePager?.setCurrentItem(item.photoUrls.size * 50, false)
                        //左ボタンの初期化
                        val leftarrow = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
                        // The right arrow is the same bitmap mirrored horizontally by preScale(-1,
                        // 1).
                        leftArrow?.setImageBitmap(leftarrow)

                        // 画像ページ位置が最初でなければ 「<」 を表示する
                        if (imagePager == null || imagePager!!.currentItem != 0) {
                            // Shown unless the pager sits at item 0. After the jump to size × 50
                            // it is not at 0.
                            leftArrow?.visibility = View.VISIBLE
                        }
                        //右ボタンの初期化（左画像を左右反転する）
                        val action = Matrix()
                        action.preScale(-1f, 1f)
                        rightArrow?.setImageBitmap(
                            Bitmap.createBitmap(
                                leftarrow,
                                0,
                                0,
                                leftarrow.width,
                                leftarrow.height,
                                action,
                                false
                            )
                        )
                        rightArrow?.visibility = View.VISIBLE
                    } else {
                        leftArrow?.visibility = View.GONE
                        rightArrow?.visibility = View.GONE
                    }

                    //画像を表示する
                    imageGroup.visibility = View.VISIBLE
                }
            })

            // The item name is the lookup key, sent as an empty string when null. isAdId picks the
            // AD or PROPERTY content type.
            val nameList = ArrayList<String>()
            val name = item.name ?: ""
            nameList.add(name)

            if (StringUtils.isAdId(name)) {
                // ADならAD用の検索
                service.fetchAds(nameList, ContentType.AD, true)
            } else {
                // 物件詳細を検索
                service.fetchAds(nameList, ContentType.PROPERTY, true)
            }

            return false
        }

        /**
         * AIレポートバナーをセットする
         */
        private fun bindAiAssistBanner(item: PropertyItem, adBannerView: ImageView?) {
            // Does nothing when the layout lacks the banner view. Otherwise it sets the
            // description and role, shows the banner and wires its click.
            val banner = adBannerView ?: return

            // コンテキスト取得と文言適用
            val context = banner.context
            banner.contentDescription =
                ResourceUtils.getString(context, R.string.content_description_banner_ai_assist)

            // AccessibilityHelper による属性付与
            AccessibilityHelper.setAccessibilityRole(banner, MediaKind.IMAGE)

            // 表示
            banner.visibility = View.VISIBLE

            // クリック時の処理
            banner.setOnClickListener { view: View ->
                onAiReportClick(this@EstateListAdapter2, item, view)
            }
        }

        /**
         * AIレポートバナークリック: PV を送信してレポート画面へ遷移する
         */
        private fun onAiReportClick(holder: EstateListAdapter2, item: PropertyItem, view: View) {
            // Sends a page-view event with fixed screen and labels, then replaces the current
            // fragment with an AI report built from this item's summary.
            AnalyticsLogger.sendPvEvent(holder.activity, PageScreen.HISTORY_LIST, "pvlist", "ai_report", "0")

            // レポート画面へ遷移
            val fragmentManager = holder.activity
            val activity = fragmentManager as? TopActivity
            val fragment = AiReportFragment.newInstance(EstateMapper.toEstateSummaryFromInfo(item))
            val tag: String? = null
            FragmentNavigator.replaceFragment(activity, fragment, tag, true)
        }
    }

    private inner class LandViewHolder : SlideItemViewHolder() {
        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)

            // Used only for the comment colour. When findByType returns null, the colour left by
            // the previous bind stays.
            val category = EstateCategory.findByType(item.typeCode)
            // The label is always the LAND text, whichever land code the item carries.
            estateKind.visibility = View.VISIBLE
            estateKind.text = EstateCategory.LAND.textLabel

            // 販売価格
            val salePrice = item.salePrice
            // For land, the first info line is just the sale price.
            infoValue1.text = salePrice

            // 特別な記載 / 備考
            val sellerComment = EstateTextFormatter.valueOrEmpty(item.sellerComment)
            val verified = EstateTextFormatter.valueOrEmpty(item.isVerified)

            if (sellerComment.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(sellerComment)
                if (category != null) {
                    specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                }
                specialCommentLayout?.visibility = View.VISIBLE
                // お気に入りリストでは recommend を表示
                recommendIcon?.visibility =
                    if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else if (verified.isNotEmpty()) {
                specialCommentLabel?.text = StringUtils.formatDisplay(verified)
                if (category != null) {
                    specialCommentLabel?.setTextColor(ContextCompat.getColor(activity, category.bgColor))
                }
                specialCommentLayout?.visibility = View.VISIBLE
                recommendIcon?.visibility =
                    if (StringUtils.isSameValue(mode, ListType.FAVORITE_LIST.code)) View.VISIBLE else View.GONE
            } else {
                specialCommentLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Holds the views every row has. The lateinit fields are assigned in bindViews, which
     * createView must run before bind, or access throws.
     */
    abstract inner class BaseViewHolder {
        lateinit var itemView: View
        /**
         * Set in bindViews. It is used as a ListView for click forwarding, and its id is the key
         * for ItemViewTag tags.
         */
        protected var parent: ViewGroup? = null
            private set
        lateinit var nameLayout: ViewGroup
        protected lateinit var nameTextView: TextView
        protected var openImageView: ImageView? = null
        protected var readDateView: TextView? = null
            private set
        protected lateinit var estateKind: TextView
        protected lateinit var iconTextView : IconTextView

        /**
         * Hides the category label, which subclasses show again, and sets the delete icon's glyph
         * and accessibility description.
         */
        open fun bind(item: PropertyItem, position: Long) {
            // 種目
            estateKind.visibility = View.GONE

            // 削除アイコンを表示
            iconTextView.visibility = View.VISIBLE

            // 削除アイコンの設定
            iconTextView.text =
                StringUtils.toIconText(activity.resources.getString(R.string.icon_cross))
            iconTextView.contentDescription =
                activity.getString(R.string.content_description_icon_delete)

        }

        /**
         * Only looks up views. The row's layout must contain each id assigned to a non-null field
         * here.
         */
        protected open fun bindViews(inflater: LayoutInflater, parent: ViewGroup?, view: View) {
            this.parent = parent
            this.itemView = view

            nameLayout = itemView.findViewById(R.id.estate_name_layout)

            iconTextView = view.findViewById<IconTextView>(R.id.estate_delete)

            estateKind = view.findViewById(R.id.estate_kind)
            nameTextView = itemView.findViewById(R.id.nameTextView)
            readDateView = itemView.findViewById(R.id.read_date)
        }

        abstract fun createView(inflater: LayoutInflater?, parent: ViewGroup?, attachToRoot: Boolean): View
    }

    open inner class SlideItemViewHolder : BaseViewHolder() {
        var specialCommentLayout: ViewGroup? = null
        var specialCommentLabel: TextView? = null
        lateinit var infoValue1: TextView
        lateinit var infoValue2: TextView
        lateinit var infoValue2Layout: ViewGroup
        protected var imagePager: ViewPager? = null
        var pagerCount: TextView? = null
        protected var leftArrow: ImageView? = null
        protected var rightArrow: ImageView? = null
        lateinit var priceGroup: ViewGroup
        protected lateinit var priceView: TextView
        var recommendIcon: ImageView? = null
        lateinit var imageGroup: ViewGroup
        protected lateinit var addressView: TextView
        protected lateinit var transportView: TextView
        protected lateinit var checkboxText: TextView
        protected var adBannerView: ImageView? = null

        private fun onPreviousImageClick(holder: SlideItemViewHolder, item: PropertyItem, view: View?) {
            val currentPage = holder.imagePager?.currentItem
            if (currentPage!! > 0) {
                holder.imagePager?.setCurrentItem(holder.imagePager!!.currentItem - 1)
            }
            updatePageCount(holder.imagePager, item)
        }

        private fun onNextImageClick(holder: SlideItemViewHolder, item: PropertyItem, view: View?) {
            holder.imagePager?.setCurrentItem(holder.imagePager!!.currentItem + 1)
            updatePageCount(holder.imagePager, item)
        }

        /**
         * Wires clicks, restores the read date, name, image pager, transport, price and checkbox
         * from the item. State left by a recycled row is reset wherever a field is optional.
         */
        override fun bind(item: PropertyItem, position: Long) {
            super.bind(item, position)
            val listPosition = item.sortOrder
            val parent = parent
            val typeCode = item.typeCode

            // sortOrder is the list position and the holder's position argument is passed as the
            // id to ListView.performItemClick.
            val onClickListener = View.OnClickListener { v -> performListItemClick(parent, listPosition, position, v) }

            // 物件名
            itemView.setTag(parent!!.id, ItemViewTag.TITLE)
            // The row, delete icon, price and comment block forward clicks. The image pager only
            // gets a tag here; its clicks come through pagerClickCallback.
            itemView.setOnClickListener(onClickListener)
            // 削除アイコン
            iconTextView.setTag(parent.id, ItemViewTag.DELETE)
            iconTextView.setOnClickListener(onClickListener)
            // 画像
            if (imagePager != null) {
                imagePager!!.setTag(parent.id, ItemViewTag.IMAGE)
            }
            // 価格
            priceGroup.setTag(parent.id, ItemViewTag.PRICE)
            priceGroup.setOnClickListener(onClickListener)
            // 特別な記載
            specialCommentLayout?.setTag(parent.id, ItemViewTag.RC)
            specialCommentLayout?.setOnClickListener(onClickListener)

            // Reset on every bind so a recycled row never keeps the icon. Subclasses may show it
            // again after calling super.bind.
            recommendIcon?.visibility = View.GONE

            //閲覧日時の挿入
            var readItem: ApiItem? = null
            // The application context must implement IntentManager, or this cast throws. The item
            // is looked up by name in recentListingStore.
            val intentManager = activity.applicationContext as IntentManager
            val roomManager = intentManager.realEstateManager
            val readList = roomManager?.recentListingStore
            if (roomManager != null && readList != null) {
                readItem = readList.findByCrossId(item.name)
            }
            // Cleared first so a recycled row never shows the previous item's date. A
            // ParseException leaves it empty.
            readDateView?.text = ""
            // Finding an access date also marks the item as visible (isVisible) on the item
            // itself.
            if (readItem?.accessDate != null) {
                item.isVisible = true
                try {
                    val value = DateUtils.parseTimestamp(readItem.accessDate)
                    readDateView?.text = "閲覧日時: ${DateUtils.formatDisplayDate(value, true)}"
                } catch (ignored: ParseException) {
                }
            }
            openImageView?.visibility = if (item.isAvailable()) View.VISIBLE else View.GONE

            // 物件名
            nameTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            // A null or empty updatedAt is replaced by owner and written back to the item, so
            // later binds see the fallback directly.
            if (item.updatedAt == null || item.updatedAt!!.isEmpty()) {
                item.updatedAt = item.owner
            }

            nameTextView.text = item.updatedAt
            // 左矢印クリックイベント処理
            if (leftArrow != null) {
                leftArrow!!.setOnClickListener { v -> onPreviousImageClick(this, item, v) }
            }
            // 右矢印クリックイベント処理
            if (rightArrow != null) {
                rightArrow!!.setOnClickListener { v -> onNextImageClick(this, item, v) }
            }
            imageGroup.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
            // The fragment and its topActivity must be non-null here, or bind throws. Each bind
            // creates a fresh pager adapter for the item.
            val topChildFragment: TopChildFragment? = this@EstateListAdapter2.fragment
            val pagerClickCallback = ActionCallback { performListItemClick(parent, listPosition, position, imagePager) }
            val builder = ImagePagerAdapter2.Builder(topChildFragment!!.topActivity!!, item, parent, pagerClickCallback)
            val pagerAdapter = builder.build()

            imagePager?.adapter = pagerAdapter
            // Clearing first stops listeners from earlier binds of this recycled pager, including
            // the fragment added below, from piling up.
            imagePager?.clearOnPageChangeListeners()
            //中心を動かす
            imagePager?.currentItem = item.photoUrls.size * 50
            // The pager starts at photoUrls.size × 50, for example 150 with three photos, which
            // updatePageCount maps to page 1.
            imagePager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageScrollStateChanged(value: Int) {
                    // State 2 is ViewPager's settling state, so the counter refreshes as a swipe
                    // or arrow move heads to its page.
                    if (value == 2) {
                        updatePageCount(imagePager, item)
                    }
                }

                override fun onPageSelected(value: Int) {
                }
            })
            if (fragment != null) {
                if (imagePager != null) {
                    imagePager!!.addOnPageChangeListener(fragment!!)
                }
            }
            // Only a list holding exactly one URL containing "dir=NoImage" counts as having no
            // image.
            if (ConditionJsonParser.isNullOrEmptyList(item.photoUrls) || item.photoUrls.size == 1 && item.photoUrls[0].contains("dir=NoImage")) {
                // With no usable image the counter and both arrows are hidden.
                pagerCount?.visibility = View.GONE
                leftArrow?.visibility = View.GONE
                rightArrow?.visibility = View.GONE
            } else {
                // For three photos this is "1/" plus formatCount(3), followed by the deposit
                // suffix.
                val text = "1/" + StringUtils.formatCount(item.photoUrls.size) + item.deposit
                pagerCount?.visibility = View.VISIBLE
                pagerCount?.text = text

                // Arrows appear only with more than one photo. A single photo hides both, because
                // recycled rows may still show them.
                if (item.photoUrls.size > 1) {
                    //左ボタンの初期化
                    val leftarrow = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
                    leftArrow?.setImageBitmap(leftarrow)

                    // 画像ページ位置が最初でなければ 「<」 を表示する
                    if (imagePager == null || imagePager!!.currentItem != 0) {
                        leftArrow?.visibility = View.VISIBLE
                    }

                    //右ボタンの初期化（左画像を左右反転する）
                    val action = Matrix()
                    action.preScale(-1.0f, 1.0f)
                    rightArrow?.setImageBitmap(
                        Bitmap.createBitmap(
                            leftarrow, 0, 0, leftarrow.width, leftarrow.height, action, false
                        )
                    )
                    rightArrow?.visibility = View.VISIBLE
                } else {
                    leftArrow?.visibility = View.GONE
                    rightArrow?.visibility = View.GONE
                }
            }

            // 住所
            addressView.text = item.owner

            // 交通機関
            val transport = StringBuilder()
            // The first photo's source is used when photos exist. Otherwise route and station come
            // from memo4 and url.
            if (!ConditionJsonParser.isNullOrEmptyList(item.photos)) {
                transport.append(item.photos!![0].source)
            } else {
                val px = item.memo4
                val routeOrStation: String
                // For example memo4 "A線" with url "B" gives "A線/B駅", memo4 alone gives "A線/-", and
                // neither gives "-/-".
                if (!EstateTextFormatter.isEmpty(px) && !EstateTextFormatter.isEmpty(item.url)) {
                    routeOrStation = px + "/" + item.url + "駅"
                } else if (!EstateTextFormatter.isEmpty(px)) {
                    routeOrStation = "$px/-"
                } else {
                    routeOrStation = "-/-"
                }
                transport.append(routeOrStation)
                val walk = item.contactName
                val bus = item.district
                // Bus minutes from district win over walk minutes from contactName, for example "
                // バス5分".
                if (!EstateTextFormatter.isEmpty(bus)) {
                    transport.append(" バス").append(bus).append("分")
                } else if (!EstateTextFormatter.isEmpty(walk)) {
                    transport.append(" 徒歩").append(walk).append("分")
                }
            }
            transportView.text = transport.toString()

            // 価格
            priceView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            priceView.text = item.extraText

            // ☑タグ生成
            val isChecked = HashMap<String, String>()
            // The tag map carries bid and position. subtitle must be non-null or bind throws.
            // isSwitch is filled below from the selection state.
            isChecked["bid"] = item.subtitle!!
            isChecked["position"] = listPosition.toString()
            isChecked.remove("isSwitch")

            checkboxText.setTag(parent.id, ItemViewTag.CHECKBOX)
            // Toggles the checkbox at click time from the ON/OFF value stored in the view's tag,
            // not from selectedItems.
            checkboxText.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The item is read from estates at click time, using the position captured at
                    // bind.
                    val estateInfo = estates!![listPosition]

                    // A view without a Map tag is logged and reported, and the click is ignored
                    // without reaching the list.
                    if (v.tag !is Map<*, *>) {
                        AnalyticsLogger.logDebug(javaClass.simpleName, "Tag not found")
                        CrashReporter.recordMessage(javaClass.simpleName + " Tag not found position=" + listPosition)
                        return
                    }
                    val tag = v.tag as MutableMap<*, *>

                    // String entries are copied into a fresh map, which becomes the new tag, so
                    // the old tag object is never mutated.
                    val isChecked : MutableMap<String, String> = mutableMapOf()

                    for ((key, value) in tag) {
                        if (key is String && value is String) {
                            isChecked[key] = value
                        }
                    }

                    // OFF means currently unchecked, so this path tries to check. With
                    // maxSelectCount 10 and 10 already chosen, an alert is shown and nothing
                    // changes; with 9 the item becomes the tenth.
                    if (StringUtils.isSameValue("OFF", isChecked["isSwitch"])
                    ) {
                        // クリック時チェックOFF、チェック数確認
                        if (!(selectedItems.size < maxSelectCount)) {
                            // maxSelectCount 件以上すでにチェックが付いているとき
                            CrashReporter.recordMessage("" + maxSelectCount + "件より多く資料請求の物件が選択されました。")
                            // NGなのでアラートを表示
                            val alert = AlertDialog.Builder(activity)
                                .setTitle("お問い合わせ")
                                .setMessage("同時にチェックができるのは最大で" + maxSelectCount + "物件です")
                                .setPositiveButton("閉じる", null)
                                .show()
                            // Registering the dialog with loginSessionManager lets the activity
                            // track the open alert.
                            activity.loginSessionManager.register(alert)
                        } else {
                            val normal = ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color)
                            val checked = ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color)
                            // Fades the glyph from the off colour to the on colour over 250 ms
                            // through updateCheckColor.
                            val evaluator = ValueAnimator.ofObject(ArgbEvaluator(), normal, checked)
                            (evaluator as ValueAnimator).duration = 250
                            evaluator.addUpdateListener { animation -> updateCheckColor(v, animation) }
                            evaluator.start()

                            (v as IconTextView).text =
                                StringUtils.toIconText(activity.resources.getString(R.string.icon_check_box))

                            // ☑タグ生成
                            isChecked.remove("isSwitch")
                            isChecked.put("isSwitch", "ON")

                            v.setTag(isChecked)
                            // Items already present are not re-added, so clicking twice cannot
                            // count one name twice.
                            if (!selectedItems.containsKey(estateInfo.name)) {
                                //未チェックの物件を選択済み物件リストに追加
                                selectedItems[estateInfo.name!!] = estateInfo
                            }
                        }
                    } else {
                        // クリック時チェックON → OFF, キーを削除
                        (v as IconTextView).setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
                        // Unchecking is immediate, with no animation. The glyph is the same for
                        // both states; only the colour differs.
                        v.text =
                            StringUtils.toIconText(activity.resources.getString(R.string.icon_check_box))

                        // ☑タグ生成
                        isChecked.remove("isSwitch")
                        isChecked.put("isSwitch", "OFF")
                        v.setTag(isChecked)
                        // Removing by name also clears any other row sharing that name.
                        selectedItems.remove(estateInfo.name)
                    }

                    (this@SlideItemViewHolder.parent as ListView?)!!.performItemClick(v, listPosition, position)
                }
            })
            // Every click, accepted or refused, is then also passed to ListView.performItemClick
            // with the checkbox as the view. After that, the visual state and item.isSelected are
            // restored from selectedItems, and the matching ON or OFF goes into the tag.
            if (!selectedItems.containsKey(item.name)) {
                // チェックなし
                checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
                checkboxText.text =
                    StringUtils.toIconText(activity.resources.getString(R.string.icon_check_box))
                item.isSelected = false
                // ☑タグ生成
                isChecked["isSwitch"] = "OFF"
            } else {
                // チェックつき;
                checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
                checkboxText.text =
                    StringUtils.toIconText(activity.resources.getString(R.string.icon_check_box))
                item.isSelected = true
                // ☑タグ生成
                isChecked["isSwitch"] = "ON"
            }
            checkboxText.tag = isChecked
            checkboxText.visibility = View.VISIBLE

        }

        /**
         * A null parent skips the click. A parent that is not a ListView makes the cast throw.
         */
        private fun performListItemClick(parent: ViewGroup?, position: Int, id: Long, v: View?) {
            val listView = parent as ListView?
            listView?.performItemClick(v, position, id)
        }

        /**
         * Public so subclasses and the inflate path can call it. Every slide row layout must
         * contain the non-null ids looked up here.
         */
        public override fun bindViews(inflater: LayoutInflater, parent: ViewGroup?, view: View) {
            super.bindViews(inflater, parent, view)

            infoValue1 = view.findViewById(R.id.estate_info_value1)
            specialCommentLayout = view.findViewById(R.id.estate_special_comment)
            recommendIcon = view.findViewById(R.id.recommend)
            specialCommentLabel = view.findViewById(R.id.estate_special_comment_label)
            infoValue2Layout = view.findViewById(R.id.estate_info_value2_layout)
            infoValue2 = view.findViewById(R.id.estate_info_value2)
            openImageView = view.findViewById(R.id.openImageView)
            checkboxText = view.findViewById(R.id.checkboxTextView)

            priceGroup = view.findViewById(R.id.list_price_group)
            priceView = view.findViewById(R.id.priceTextView)
            imageGroup = view.findViewById(R.id.group_image)

            // 画像
            imagePager = imageGroup.findViewById(R.id.list_slide_image_view)
            // The pager, counter and arrows are searched inside imageGroup, not across the whole
            // row.
            pagerCount = imageGroup.findViewById(R.id.list_pager_count)
            leftArrow = imageGroup.findViewById(R.id.list_image_left_arrow)
            rightArrow = imageGroup.findViewById(R.id.list_image_right_arrow)

            addressView = view.findViewById(R.id.addressTextView)
            transportView = view.findViewById(R.id.transportTextView)
            adBannerView = view.findViewById(R.id.ai_report_small_banner)
        }

        /**
         * All slide holders share this layout and bind the same views right after inflating it.
         */
        open fun inflateSlideLayout(inflater: LayoutInflater?, parent: ViewGroup?, attachToRoot: Boolean): View {
            val view = inflater!!.inflate(R.layout.recent_view_list_item, parent, attachToRoot)
            bindViews(inflater, parent, view)
            return view
        }

        override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, attachToRoot: Boolean): View {
            return inflateSlideLayout(inflater, parent, attachToRoot)
        }
        /**
         * Maps the pager's raw position to a 1-based page. Position 151 with three photos gives
         * cur 152, 152 % 3 = 2, so page 2. A remainder of 0 means the last page, and position 0 is
         * page 1. An empty photo list changes nothing.
         */
        fun updatePageCount(imagePager: ViewPager?, item: PropertyItem) {
            if (imagePager != null) {
                //現在の位置
                val cur = imagePager.currentItem + 1

                //画像の数がなかったら処理しない
                if (item.photoUrls.size == 0) {
                    return
                }
                //総枚数
                val max = item.photoUrls.size
                var page = cur % item.photoUrls.size
                if (cur == 1) {
                    page = 1
                } else if (page == 0) {
                    page = item.photoUrls.size
                }

                val count = StringUtils.formatCount(page) + "/" + StringUtils.formatCount(max) + item.deposit

                pagerCount?.text = count
                // The left arrow is hidden only at raw position 0 and shown otherwise when there
                // are several photos. The right arrow is not touched.
                if (item.photoUrls.size > 1 && cur != 1) {
                    leftArrow?.visibility = View.VISIBLE
                } else if (item.photoUrls.size > 1 && cur == 1) {
                    leftArrow?.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Applies the animator's current ARGB value to the checkbox text on each frame.
     */
    private fun updateCheckColor(v: View, animation: ValueAnimator) {
        val textView = v as IconTextView
        val color = animation.animatedValue as Int

        textView.setTextColor(color)
    }
}
