/*
 * Renders one new-apartment sale row per PropertyItem into a recycled view, building on the shared
 * EstateListRenderer base. getItemView is the entry point: it rejects items that isSelectable
 * refuses and reuses or creates the view holder. It then runs bindBasicInfo, setMovableState,
 * bindImageAndDetails, the badge and pickup styling, the click listeners and bindEstateInfo in
 * that order. Favourite state lives in the inherited itemMap keyed by item name, which both the
 * checkbox text colour and its click toggle read and write. inflateItemView supplies the row
 * layout that getItemView later fills.
 */
package app.estate.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.PoorPropertyViewHolder
import app.estate.ui.PropertyItem
import app.extensions.toPixels
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.listing2.SearchCondition
import app.mathutil.roundFloatToInt
import app.search.NewManPresentIcon
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * 新築マンションリスト (売買)
 */
internal class NewApartmentItemAdapter(
        fragment: TopChildFragment,
        configuration: ListConfig,
        listViewListener: ListViewListener?,
        executeNotifyDataSetChanged: (() -> Unit)?,
        logger: EstateListEventListener?,
        groupFooterView: View?
) : EstateListRenderer(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView = groupFooterView) {

    /**
     * Rebuilds the icon row from empty on every bind, because rows are recycled and old icons
     * would otherwise stay; the flag icon is sized from 85.0 and the pickup icon from 53.0 through
     * toPixels, and both fill the row height.
     */
    private fun addBadges(nameIconArea: LinearLayout, isDisplayFlag: Boolean, isPickup: Boolean) {
        val activity = topActivity ?: return
        if (nameIconArea.childCount > 0) {
            nameIconArea.removeAllViews()
        }
        // The margin dimension is rounded to whole pixels before use as the right margin of each
        // icon.
        val spacing = roundFloatToInt(activity.resources.getDimension(R.dimen.icon_margin))
        if (isDisplayFlag) {
            // drawable resource id
            val durationView = SearchViewHelper.createMarginImageView(activity, 85.0.toPixels().toInt(), ViewGroup.LayoutParams.MATCH_PARENT, rightMargin = spacing, drawableResId = 2131231394)
            // createMarginImageView can return null, in which case that icon is skipped and the
            // other one is still added.
            if (durationView != null) {
                nameIconArea.addView(durationView)
            }
        }
        if (isPickup) {
            val durationView = SearchViewHelper.createMarginImageView(activity, 53.0.toPixels().toInt(), ViewGroup.LayoutParams.MATCH_PARENT, rightMargin = spacing, drawableResId = R.drawable.icon_pickup)
            if (durationView != null) {
                nameIconArea.addView(durationView)
            }
        }
    }

    /**
     * 画像(プロパティ)
     */
    private fun bindImageAndDetails(holder: PoorPropertyViewHolder, item: PropertyItem) {
        val activity = topActivity ?: return
        // The contract-area banner shows only when NewManPresentIcon selects an icon for the
        // featured flag, and it takes that icon's aspect ratio.
        val imgInfo = NewManPresentIcon(item.isFeatured).selectIcon()
        if (imgInfo != null) {
            holder.contractAreaIcon?.setImageURI(Uri.parse(imgInfo.iconUrl), activity)
            holder.contractArea?.visibility = View.VISIBLE
            holder.contractAreaIcon?.setAspectRatio(imgInfo.ratio)
        } else {
            holder.contractArea?.visibility = View.GONE
        }
        // isVisible is overwritten on each bind from the search manager lookup by name, and
        // setNewBadgeIcon reads it on the next line, so this order matters.
        item.isVisible = searchManager.existsByCrossId(item.name)
        SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, item.isVisible, item.isClosedState, item.isAvailable())

        // 価格
        holder.priceTextView.text = item.extraText
        // 専有面積
        holder.roomInfoTextView1.text = "専有面積：" + item.memo2
        // 間取り
        holder.roomInfoTextView2.text = "間取り：" + item.displayLabelValue
        // お気に入りチェックボックス
        if (itemMap.containsKey(item.name)) {
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
        } else {
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
        }
        // The listener captures this item and is replaced on every bind. Removal always happens,
        // but adding happens only when checkRequestLimit allows it, and the colour changes only
        // together with the map. updateButtonGroupVisibility then runs in every case.
        holder.checkboxText.setOnClickListener { v: View? ->
            if (v is IconTextView) {
                if (itemMap.containsKey(item.name)) {
                    v.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
                    itemMap.remove(item.name)
                    // The logger receives code "2" for removal and "1" for addition.
                    logger?.onFavoriteChanged(PageScreen.findBySearchKind(contract?.code), "2", EstateCategory.USED_HOUSE)
                } else {
                    if (checkRequestLimit()) {
                        v.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
                        itemMap[item.name ?: ""] = item
                        logger?.onFavoriteChanged(PageScreen.findBySearchKind(contract?.code), "1", EstateCategory.USED_HOUSE)
                    }
                }
                updateButtonGroupVisibility()
            }
        }
        bindFavoriteButton(item, item, holder.rootView, "1", item.isSelectedState)
    }

    /**
     * Fills the name, commute, address, transport and handover text, and wires thumbnail taps to
     * onItemClick with the room flag false.
     */
    private fun bindBasicInfo(holder: PoorPropertyViewHolder, item: PropertyItem) {
        // 物件名
        holder.nameTextView.text = item.updatedAt
        // サムネイル領域タップ
        bindItemView(holder, item, object : ActionCallback {
            override fun onAction() {
                onItemClick(item, false, holder)
            }
        })
        // 画像あり
        val pager = holder.imageSlider
        // Jumps the slider without animation to page tags.size * 50; with 4 tags that is page 200,
        // a multiple of the tag count, and with no tags it is page 0.
        pager?.setCurrentItem(item.tags.size * 50, false)
        bindImageArrows(holder, item)

        //STの場合はST名と所要分数表示
        if (SearchKindType.SEARCH_COMMUTE.code == contract?.code && !TextUtils.isEmpty(item.areaName)) {
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text = "${commutingTime?.stName} ${item.areaName}分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }

        // 所在地
        holder.addressTextView?.text = item.owner

        // 交通
        holder.transportTextView1?.text = item.photos?.firstOrNull()?.source ?: "-"

        // 引渡し時期
        holder.movableIntoPeriodsTextView.text = item.sellerMemoText
    }

    /**
     * Returns null without binding anything when no top activity is attached or isSelectable
     * rejects the item; otherwise it returns the same itemView it received.
     */
    override fun getItemView(searchCondition: SearchCondition?, item: PropertyItem, position: Int, itemView: View, parenView: ViewGroup, showCheckbox: Boolean): View? {
        val activity = topActivity ?: return null
        if (!isSelectable(item)) {
            return null
        }
        pagerContainer = parenView

        // View設定
        val viewHolder = (itemView.tag as? PoorPropertyViewHolder) ?: PoorPropertyViewHolder(itemView)
        hideView(itemView.findViewById(R.id.group_checkbox), showCheckbox)
        setPaddingIfHidden(itemView.findViewById(R.id.group_room_layout_img), showCheckbox)

        // 写真スライド矢印画像の回転
        val matrix = Matrix()
        matrix.preScale(-1F, 1F)
        val img = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
        val leftArrowDrawable = BitmapDrawable(activity.resources, img)
        val bitmapResult = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, false)
        val rightArrowDrawable = BitmapDrawable(activity.resources, bitmapResult)
        viewHolder.leftArrow?.setImageDrawable(leftArrowDrawable)
        viewHolder.rightArrow?.setImageDrawable(rightArrowDrawable)
        itemView.tag = viewHolder
        val holder = itemView.tag as PoorPropertyViewHolder

        // 基本項目バインド
        bindBasicInfo(holder, item)

        // 移動可能時期
        holder.setMovableState(item)

        // 物件・詳細情報バインド
        bindImageAndDetails(holder, item)

        // 画像
        if (item.tags.isNotEmpty() && item.memo.isNotEmpty()) {
            holder.pagerAnnotation?.visibility = View.VISIBLE
        } else {
            holder.pagerAnnotation?.visibility = View.GONE
        }

        // ラベルアイコン
        val showFlagBadge = isDisplayFlag && item.isDraft
        addBadges(holder.nameIconArea, showFlagBadge, item.isSelectedState)

        // ピックアップ
        if (item.isSelectedState) {
            holder.pickupHeader?.visibility = View.VISIBLE
            holder.pickupFooter?.visibility = View.VISIBLE
            holder.groupName?.setBackgroundColor(ContextCompat.getColor(activity, R.color.EstateKind10_BGColor))
        } else {
            holder.pickupHeader?.visibility = View.GONE
            holder.pickupFooter?.visibility = View.GONE
            holder.groupName?.setBackgroundColor(ContextCompat.getColor(activity, R.color.EstateKind1_BGColor))
        }

        // アイテムクリック
        itemView.setOnClickListener { onItemClick(item, false, holder, position) }
        // ルームクリック
        holder.rootView.setOnClickListener { onItemClick(item, true, holder, position) }

        // 物件詳細情報バインド
        bindEstateInfo(holder, item)

        return itemView
    }

    override fun inflateItemView(viewGroup: ViewGroup): View {
        // Inflating with a null parent and attachToRoot false returns the unattached row root,
        // which the list then adds itself.
        return LayoutInflater.from(viewGroup.context).inflate(R.layout.estate_list_list_item_newapart, null, false)
    }
}
