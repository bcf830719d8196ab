/*
 * Builds one row of a used-apartment listing and handles the taps on it. getItemView takes the
 * holder from the row view's tag, or creates one, and fills it in this order: bindItem for the
 * header and slider, bindRoomList for one sub-view per RoomDetail, then the PR link, notice text
 * and estate info. Rooms after the first two go into a collapsed group, and its opener sets
 * item.isPublished so later binds show the group expanded. Taps on the name, the address and each
 * room log an event chosen by the item's state, then open EstateDetailFragment4 for a RoomDetail.
 * Checkbox taps add or remove entries in the inherited itemMap, keyed by room name.
 */
package app.estate.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.Spannable
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.telvavia.KuchikomiAreaHolder
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.EstateItemViewHolder
import app.estate.ui.EstateItemViewHolder2
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.listing2.SearchCondition
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.FlexboxLayout
import app.search4.AppConfig
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * 中古マンションのリストアダプター
 */
class UsedApartmentListAdapter(
    fragment: TopChildFragment,
    configuration: ListConfig,
    listViewListener: ListViewListener?,
    executeNotifyDataSetChanged: (() -> Unit)?,
    logger: EstateListEventListener?,
    groupFooterView: View?
) : EstateListRenderer(
    fragment,
    configuration,
    listViewListener,
    executeNotifyDataSetChanged,
    logger,
    null,
    groupFooterView
) {
    /**
     * Takes getItemView's argument on every bind before bindRoomList runs, because bindRoomList
     * reads this field rather than a parameter; it is true until the first bind.
     */
    private var showCheckbox: Boolean = true

    override fun getItemView(
        searchCondition: SearchCondition?,
        item: PropertyItem,
        position: Int,
        itemView: View,
        parenView: ViewGroup,
        showCheckbox: Boolean
    ): View? {
        // With no attached activity, or when isSelectable rejects the item, nothing is bound and
        // the caller receives null instead of the row.
        val activity = topActivity ?: return null
        if (!isSelectable(item))
            return null

        pagerContainer = parenView
        // The holder belongs to the row view passed in, so a recycled view keeps its own holder.
        val holder: EstateItemViewHolder2 = itemView.tag as? EstateItemViewHolder ?: EstateItemViewHolder(itemView)
        // Must be assigned before bindRoomList below, which reads it for every room's checkbox
        // area.
        this.showCheckbox = showCheckbox

        // ページャーの矢印
        val matrix = Matrix()
        // The horizontal mirror makes the right arrow a flipped copy of the left bitmap, so only
        // one resource is decoded; both bitmaps are created again on every bind.
        matrix.preScale(-1f, 1f)
        val bmpLeft = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
        val leftImage = BitmapDrawable(activity.resources, bmpLeft)
        val bmpRight = Bitmap.createBitmap(bmpLeft, 0, 0, bmpLeft.width, bmpLeft.height, matrix, false)
        val rightImage = BitmapDrawable(activity.resources, bmpRight)
        holder.leftArrow?.setImageDrawable(leftImage)
        holder.rightArrow?.setImageDrawable(rightImage)

        // Storing the holder on the tag means the next bind of this recycled view takes the cast
        // branch and does not construct a new holder.
        itemView.tag = holder

        val viewHolder = itemView.tag as EstateItemViewHolder
        // タイトル、タグ等のUI部分
        bindItem(viewHolder, item)

        // 部屋情報リスト
        bindRoomList(viewHolder, item)

        viewHolder.setPrVisible(item.needsReview())

        // The PR link is bound only for synced items, using the activity's used-mansion text and
        // URL with the USED_APARTMENT category type.
        if (item.isSynced) {
            bindLink(
                viewHolder,
                activity.usedMansionPrLinkText,
                activity.usedMansionPrLinkUrl,
                EstateCategory.USED_APARTMENT.type
            )
        } else {
            // Hidden explicitly because a recycled row may still show the link from an earlier
            // synced item.
            viewHolder.prLinkArea.visibility = View.GONE
        }

        // コメントのテキスト
        bindNoticeText(viewHolder, item.commentSummary)
        bindEstateInfo(viewHolder, item)

        return itemView
    }

    /**
     * Inflated with no parent and attachToRoot false, so the root's layout params are not resolved
     * against viewGroup here.
     */
    override fun inflateItemView(viewGroup: ViewGroup): View {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.estate_list_list_item_usedapart, null, false)
        return view
    }

    /**
     * 一覧のアイテムのクリック
     */
    private fun onItemClick(item: PropertyItem) {
        // Enabled-state items ignore the tap completely. Otherwise one log branch runs, with
        // pending checked before comment, and the first room opens whenever the item has rooms;
        // with no rooms only the log is written.
        if (item.isEnabledState){
            return
        }
        if(item.isPendingState) {
            logger?.onDetailRequested(PageScreen.findBySearchKind(contract?.code), item.priceUnit)
            logFeaturedAction(item)
        } else if (item.hasComment()) {
            logCommentPrAction(item)
            when (item.commentType) {
                CommentType.BROKER_COMMENT -> {
                    logger?.onBrokerCommentClick(listKind)
                }
                else -> {}
            }
        } else {
            logger?.onTabChanged(PageScreen.findBySearchKind(contract?.code), "1")
        }

        if (!item.items.isEmpty())
            openGroupDetail(item.items[0])

    }

    /**
     * Null name, subtitle, layout or update time are passed as empty strings, so the detail
     * fragment always receives four non-null values.
     */
    private fun openGroupDetail(roomDetail: RoomDetail) {
        val builder = EstateDetailFragment4.newInstance(
            roomDetail.name ?: "",
            roomDetail.subtitle ?: "",
            roomDetail.layout ?: "",
            roomDetail.updatedAt ?: "",
            false,
            false,
            true
        )
        FragmentNavigator.replaceFragment(topActivity, builder, null, true)
    }

    /**
     * Returns silently when the item has no rooms. It is the kuchikomi-area callback: it logs a
     * search request with the room subtitle, then opens the same detail as openGroupDetail but
     * with needOpenKuchiKomiModal set.
     */
    private fun openFirstGroupDetail(item: PropertyItem) {
        val roomDetail = item.items.firstOrNull() ?: return
        logger?.onSearchRequested(
            PageScreen.findBySearchKind(contract?.code),
            roomDetail.subtitle,
            EstateType.USED_APARTMENT.code
        )
        val builder = EstateDetailFragment4.newInstance(
            roomDetail.name ?: "",
            roomDetail.subtitle ?: "",
            roomDetail.layout ?: "",
            roomDetail.updatedAt ?: "",
            false,
            false,
            true,
            needOpenKuchiKomiModal = true
        )
        FragmentNavigator.replaceFragment(topActivity, builder, null, true)
    }

    /**
     * 部屋リストの描画
     */
    private fun bindRoomList(holder: EstateItemViewHolder, item: PropertyItem) {
        val activity = topActivity ?: return
        // Both containers are cleared and their visibility reset first, so a recycled row never
        // keeps rooms or an opened state from the previous item.
        holder.priceGroup.visibility = View.VISIBLE
        holder.priceOtherGroup.visibility = View.GONE
        holder.priceOtherOpener.visibility = View.GONE
        holder.priceGroup.removeAllViews()
        holder.priceOtherGroup.removeAllViews()
        // Up to two rooms go in the upper group and the rest in the lower one; for 5 rooms, 2 land
        // in priceGroup, 3 in priceOtherGroup, maxMoreCount ends at 3 and the opener reads
        // "もっと見る(3件)".
        val maxGroupDefaultCount = 2
        var groupCount = 0
        var maxMoreCount = 0
        // One-based position of the room in the item, passed as text to the room's click listener
        // and favorite button.
        var listNo = 1
        for (roomDetail in item.items) {
            val room = layoutInflater.inflate(
                R.layout.estate_list_list_item_usedapart_room,
                null
            )
            val orderIndex = listNo.toString()

            // 間取り画像
            val thumbnail = room.findViewById<SimpleDraweeView>(R.id.group_room_layout_img)
            // Uses the first photoList entry if it is non-empty, else the first imageList entry,
            // else the bundled no_image drawable, so the thumbnail always receives a URI.
            val imageUri: Uri? =
                if (roomDetail.photoList.size > 0 && !TextUtils.isEmpty(roomDetail.photoList[0])) {
                    Uri.parse(roomDetail.photoList[0])
                } else if (roomDetail.imageList.size > 0 && !TextUtils.isEmpty(roomDetail.imageList[0])) {
                    Uri.parse(roomDetail.imageList[0])
                } else {
                    UriUtils.resourceIdToUri(R.drawable.no_image, activity)
                }

            thumbnail.setImageURI(imageUri, activity)

            // アイコン
            val iconField: FlexboxLayout = room.findViewById(R.id.icon_area)
            val contractIconField: SimpleDraweeView =
                room.findViewById(R.id.contract_icon_area_drawer_view)

            setContractIcons(
                contractIconField,
                iconField,
                roomDetail.shareText,
                roomDetail.isChecked,
                roomDetail.reservationText,
                roomDetail.isValidDate()
            )

            // NewIcon表示のレイアウト
            val newIcon: ImageView = room.findViewById(R.id.new_read_icon)
            // Recomputed from searchManager on every bind and written back to the RoomDetail
            // before it drives the new badge.
            roomDetail.isVisible = searchManager.existsByCrossId(roomDetail.name)
            SearchViewHelper.setNewBadgeIcon(
                newIcon,
                roomDetail.isVisible,
                item.isClosedState,
                roomDetail.hasRequiredValue()
            )


            // 価格
            (room.findViewById(R.id.priceTextView) as TextView).text =
                roomDetail.nearestStation

            // 専有面積
            (room.findViewById(R.id.monopolyTextView) as TextView).text = "専有面積：" +
                    StringUtils.formatArea(roomDetail.floorNumber)

            // 部屋の条件
            (room.findViewById(R.id.roomTextView) as TextView).text =
                "${StringUtils.formatCount(StringUtils.formatArea(roomDetail.roomCount))}階" +
                        " / ${StringUtils.formatCount(roomDetail.subtitle2)}"

            // 坪単価
            (room.findViewById(R.id.unitPriceTsuboTextView) as TextView).text =
                roomDetail.badgeText

            // 写真枚数
            (room.findViewById(R.id.imageCountTextView) as TextView).let { imageCount ->
                val imageCountString = if (StringUtils.toIntOrZero(roomDetail.imageUrl) == 0) {
                    // When imageUrl converts to 0 through toIntOrZero, the count falls back to the
                    // imageList size; for example, imageUrl "0" with 3 images gives "写真3枚".
                    val text = roomDetail.imageList.size.toString()
                    text
                } else {
                    roomDetail.imageUrl
                }
                imageCount.text = "写真${imageCountString}枚"

                // 写真枚数が20以上で個別にマーキング
                if (imageCountString != null
                    && imageCountString.toInt() >= 20
                ) {
                    // At 20 or more photos the count area gets the rounded background, the icon
                    // and white bold text. There is no else branch because each room view is
                    // freshly inflated with the layout's defaults.
                    val bg: View = room.findViewById(R.id.imageCountArea)
                    bg.setBackgroundResource(R.drawable.background_simple_radius)
                    val icon: View = room.findViewById(R.id.imageIconView)
                    icon.visibility = View.VISIBLE
                    imageCount.setTextColor(ContextCompat.getColor(activity, R.color.white))
                    imageCount.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                }
            }

            // Onlineアイコン
            room.findViewById<View>(R.id.online_icon_area).let { icon ->
                val hasRoomPhoto = roomDetail.imageUrls.contains(AppConfig.screenCodeS0401)
                        || roomDetail.imageUrls.contains(AppConfig.screenCodeS0402)
                // The online icon shows when imageUrls contains either of the two AppConfig screen
                // codes; otherwise it is removed from layout.
                icon.visibility =
                    if (hasRoomPhoto) View.VISIBLE else View.GONE
            }

            // groupCount stops at maxGroupDefaultCount, so every later room increments
            // maxMoreCount instead.
            if (groupCount < maxGroupDefaultCount) {
                // 部屋リストの上段へ
                holder.priceGroup.addView(room)
                groupCount++
            } else {
                // 部屋リストの下段へ
                maxMoreCount++
                holder.priceOtherGroup.addView(room)
            }

            // GroupItemクリック
            room.findViewById<View>(R.id.group_text).setOnClickListener(
                GroupItemClickListener(item, this, orderIndex, roomDetail)
            )

            val checkbox =
                room.findViewById(R.id.checkboxTextView) as IconTextView
            // Hides or shows the checkbox's parent and adjusts the thumbnail padding from
            // showCheckbox; the checkbox itself is always made visible, so the parent decides
            // whether it is seen.
            hideView((checkbox.parent as? View), this@UsedApartmentListAdapter.showCheckbox)
            setPaddingIfHidden(room.findViewById<View>(R.id.group_room_layout_img), this@UsedApartmentListAdapter.showCheckbox)
            checkbox.visibility =
                View.VISIBLE

            // The starting colour follows whether itemMap already holds this room's name, so a
            // recycled row reflects the current selection.
            if (itemMap.containsKey(roomDetail.name)) {
                checkbox.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.favorite_checkbox_on_color
                    )
                )
                checkbox.text =
                    StringUtils.toIconGlyph(activity.resources.getString(R.string.icon_check_box))
            } else {
                checkbox.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.favorite_checkbox_off_color
                    )
                )
                checkbox.text =
                    StringUtils.toIconGlyph(activity.resources.getString(R.string.icon_check_box))
            }

            // チェックボックスボタンのクリック
            checkbox.setOnClickListener { v: View ->
                if (v is IconTextView) {
                    val textView = v
                    // Only a broker comment logs here; other comment types and items without a
                    // comment log nothing before the toggle.
                    if (item.hasComment()) {
                        when (item.commentType) {
                            CommentType.BROKER_COMMENT -> {
                                logger?.onBrokerCommentClick(PageScreen.findBySearchKind(contract?.code))
                            }
                            else -> {}
                        }
                    }
                    // A tap toggles membership. Removing always succeeds and logs "2". Adding
                    // happens only when checkRequestLimit returns true and then logs "1"; when it
                    // returns false, the colour and map stay unchanged.
                    if (itemMap.containsKey(roomDetail.name)) {
                        // エントリ外す
                        textView.setTextColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.favorite_checkbox_off_color
                            )
                        )
                        textView.text =
                            StringUtils.toIconGlyph(activity.resources.getString(R.string.icon_check_box))
                        itemMap.remove(roomDetail.name)
                        logger?.onFavoriteChanged(
                            PageScreen.findBySearchKind(
                                contract?.code
                            ), "2", EstateCategory.USED_APARTMENT
                        )
                    } else {
                        if (checkRequestLimit()) {
                            // エントリ追加
                            textView.setTextColor(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.favorite_checkbox_on_color
                                )
                            )
                            textView.text =
                                StringUtils.toIconGlyph(activity.resources.getString(R.string.icon_check_box))
                            // A null room name is stored under the empty-string key.
                            itemMap[roomDetail.name ?: ""] = EstateMapper.toEstateInfoFromGroup(roomDetail)
                            logger?.onFavoriteChanged(
                                PageScreen.findBySearchKind(
                                    contract?.code
                                ), "1", EstateCategory.USED_APARTMENT
                            )
                        }
                    }
                    // Runs after every checkbox tap, whether or not itemMap changed.
                    updateButtonGroupVisibility()
                }
            }
            // Bound for each room with its one-based index and the item's selected state.
            bindFavoriteButton(item, roomDetail, room, orderIndex, item.isSelectedState)
            listNo++
        }

        // The opener logic applies only when some rooms were placed in the lower group;
        // isPublished records whether that group is already expanded.
        if (0 < maxMoreCount) {
            if (item.isPublished) {
                holder.priceOtherGroup.visibility = View.VISIBLE
                holder.priceOtherOpener.visibility = View.GONE
            } else {
                val text = "もっと見る(${maxMoreCount}件)"
                val spantext =
                    Spannable.Factory.getInstance().newSpannable(text)
                val uls = UnderlineSpan()
                // The underline covers the whole label, from 0 to its length.
                spantext.setSpan(uls, 0, text.length, spantext.getSpanFlags(uls))
                holder.openerText.setText(spantext, TextView.BufferType.SPANNABLE)
                holder.openerText.setTextColor(activity.getColor(R.color.link_color))
                holder.priceOtherGroup.visibility = View.GONE
                holder.priceOtherOpener.visibility = View.VISIBLE
            }

            // もっと見るボタンのクリック
            holder.priceOtherOpener.setOnClickListener { _: View? ->
                if (item.isPublished) {
                    // Clicks after expansion are ignored, so the detail-shown event is logged at
                    // most once per item.
                    return@setOnClickListener
                }

                // The flag is stored on the item, so when this row is rebound it takes the
                // expanded branch above and shows no opener.
                item.isPublished = true
                logger?.onItemDetailShown(
                    PageScreen.findBySearchKind(contract?.code),
                    item
                )
                holder.priceOtherGroup.visibility = View.VISIBLE
                holder.priceOtherOpener.visibility = View.GONE

                val animation =
                    AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_top)
                // fillAfter keeps the slide-in's final state after the animation ends; the
                // listener's callbacks do nothing.
                animation.fillAfter = true
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animationEvent: Animation) {}
                    override fun onAnimationEnd(animationEvent: Animation) {}
                    override fun onAnimationRepeat(animationEvent: Animation) {}
                })
                holder.priceOtherGroup.startAnimation(animation)
            }
        }
    }

    /**
     * 基本情報描画
     */
    private fun bindItem(holder: EstateItemViewHolder, item: PropertyItem) {
        val activity = topActivity ?: return

        // 名称
        holder.nameTextView.text = item.nameText

        // The shared row binding is given a callback that routes its action into onItemClick.
        bindItemView(holder, item, object : ActionCallback {
            override fun onAction() {
                onItemClick(item)
            }
        })

        // 画像スライダー
        val halfCount = item.imageList.size * 50
        // The slider starts at fifty times the image count, a multiple of that count; 4 images
        // start at page 200, and no images start at 0.
        holder.imageSlider?.setCurrentItem(halfCount, false)

        // 画像スライダーの矢印
        bindImageArrows(holder, item)

        // 通勤時間
        if (SearchKindType.SEARCH_COMMUTE.code == contract?.code &&
            !TextUtils.isEmpty(item.areaName)) {
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text = "${commutingTime?.stName} ${item.areaName}分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }

        // 住所
        holder.addressTextView?.text = item.owner

        // 最寄り駅
        holder.transportTextView1?.text =
            item.photos?.firstOrNull()?.source ?: "-"

        // 築年
        holder.yearsText.text = StringUtils.formatYearsOld(item.externalId, item.roomTypeText)

        // 総区画
        holder.allBlocksText.text = StringUtils.formatText(item.landmark, null)

        // 物件名タップ
        holder.groupNameLayout?.setOnClickListener { v ->
            onViewClick(this@UsedApartmentListAdapter, item, v)
        }

        // 住所タップ
        holder.groupAddress?.setOnClickListener { v ->
            onAreaClick(this@UsedApartmentListAdapter, item, v)
        }

        // 口コミエリア
        val kuchikomiAreaHolder = KuchikomiAreaHolder(activity, holder.kuchikomiArea ?: return)
        // The elvis return on the line above ends bindItem when the holder has no kuchikomi area,
        // so binding and its open-first-room callback happen only when the area exists.
        kuchikomiAreaHolder.bind(item) { openFirstGroupDetail(item) }

    }

    /**
     * Both helpers ignore the tapped view and forward to onItemClick; a companion object can call
     * the adapter's private member.
     */
    companion object {

        /**
         * 一覧のアイテムをタップ
         */
        private fun onViewClick(
            adapter: UsedApartmentListAdapter,
            item: PropertyItem,
            v: View)
        {
            adapter.onItemClick(item)
        }

        /**
         * 一覧のアイテムをタップ
         */
        private fun onAreaClick(
            adapter: UsedApartmentListAdapter,
            item: PropertyItem,
            v: View)
        {
            adapter.onItemClick(item)
        }
    }

    /**
     * Click handler for a single room row. It keeps the parent item for state checks, the
     * one-based index text for logging and the room it opens.
     */
    class GroupItemClickListener(
        private val item: PropertyItem,
        private val adapter: UsedApartmentListAdapter,
        private val indexText: String,
        private val targetItem: RoomDetail
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // Enabled-state items ignore the tap, as in onItemClick.
            if (item.isEnabledState) {
                return
            }
            when {
                // Exactly one log branch runs, chosen in this order: selected, pending, has
                // comment, otherwise a selection event carrying the index, item and room.
                item.isSelectedState -> {
                    adapter.logger?.onSortChanged(
                        PageScreen.findBySearchKind(
                            adapter.contract?.code
                        ), indexText
                    )
                }
                item.isPendingState -> {
                    adapter.logger?.onDetailRequested(
                        PageScreen.findBySearchKind(
                            adapter.contract?.code
                        ), item.priceUnit
                    )
                    adapter.logFeaturedAction(item)
                }
                item.hasComment() -> {
                    adapter.logCommentPrAction(item)
                    when (item.commentType) {
                        CommentType.BROKER_COMMENT -> {
                            adapter.logger?.onBrokerCommentClick(adapter.listKind)
                        }
                        else -> {}
                    }
                }
                else -> {
                    adapter.logger?.onItemSelected(
                        PageScreen.findBySearchKind(
                            adapter.contract?.code
                        ), indexText, item, targetItem
                    )
                }
            }

            // Opens the room that was tapped, whereas onItemClick always opens the item's first
            // room.
            adapter.openGroupDetail(targetItem)
        }

    }
}
