/*
 * Renders one row of a buy-property list on top of EstateListRenderer, turning a PropertyItem into
 * a reused PickupEstateViewHolder. getItemView prepares the holder and the two slider arrows, then
 * calls bindItemViews for header icons, colours and texts, and bindPropertyDetails for the first
 * entry in item.items. It then finishes with the PR link, notice text, click handlers and
 * bindEstateInfo. bindPropertyDetails runs second, so where a first detail exists its
 * nearest-station text replaces the source text that bindItemViews wrote to transportTextView1.
 * The favourite checkbox reads and changes the inherited itemMap, keyed by estateId, and
 * showFavorite and contract switch several icons and colours.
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
import androidx.core.content.ContextCompat
import app.endpoints.BuildingStatus2
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.PickupEstateViewHolder
import app.estate.ui.PropertyItem
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.listing2.SearchCondition
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.AppConfig
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

class BuyEstateListAdapter(
  fragment: TopChildFragment,
  configuration: ListConfig,
  listViewListener: ListViewListener?,
  executeNotifyDataSetChanged: (() -> Unit)?,
  logger: EstateListEventListener?,
  groupFooterView: View?
) : EstateListRenderer(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView = groupFooterView) {

  override fun getItemView(
    searchCondition: SearchCondition?,
    item: PropertyItem,
    position: Int,
    itemView: View,
    parenView: ViewGroup,
    showCheckbox: Boolean
  ): View? {
    // No row is produced, and null is returned, when the activity is gone or isSelectable rejects
    // the item; nothing on itemView is changed in either case.
    val activity = topActivity ?: return null
    if (!isSelectable(item)) {
      return null
    }
    pagerContainer = parenView

    // Holders are kept per view: the holder stored on itemView's tag is reused, otherwise one is
    // built for this itemView.
    val holder =
      (itemView.tag as? PickupEstateViewHolder) ?: run {
        val viewHolder = PickupEstateViewHolder(itemView)
        viewHolder
      }

    val checkbox = itemView.findViewById<View>(R.id.group_checkbox)
    hideView(checkbox, showCheckbox)
    val groupRoomLayoutImg = itemView.findViewById<View>(R.id.group_room_layout_img)
    setPaddingIfHidden(groupRoomLayoutImg, showCheckbox)

    // 前Imageを半転して逆さ表記
    val matrix = Matrix()
    // A scale of -1 on x and 1 on y mirrors the bitmap left to right, so the right arrow is drawn
    // from the same left-arrow resource.
    matrix.preScale(-1f, 1f)

    val bitmapOrg = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
    val prevDrawable = BitmapDrawable(activity.resources, bitmapOrg)
    val width = bitmapOrg.width
    val height = bitmapOrg.height
    val resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, false)
    val nextDrawable = BitmapDrawable(activity.resources, resizedBitmap)

    holder.leftArrow?.setImageDrawable(prevDrawable)
    holder.rightArrow?.setImageDrawable(nextDrawable)

    // The holder is stored only after the arrows are set, so a later call for this view takes the
    // reuse branch above and gets the same holder.
    itemView.tag = holder

    bindItemViews(holder, item)
    bindPropertyDetails(holder, item)

    holder.setPrVisible(item.needsReview())

    // Synced items show a PR link built from the activity's link text and URL with the new-house
    // category type; all other items hide the link area.
    if (item.isSynced) {
      bindLink(
        holder,
        activity.usedHousePrLinkText,
        activity.usedHousePrLinkUrl,
        EstateCategory.NEW_HOUSE.type
      )
    } else {
      holder.prLinkArea.visibility = View.GONE
    }

    bindNoticeText(holder, item.commentSummary)

    // Two click targets: a tap anywhere on the row passes false to onItemClick, and a tap on the
    // holder's root view passes true.
    itemView.setOnClickListener { onItemClick(item, false, holder) }
    holder.rootView.setOnClickListener { onItemClick(item, true, holder) }

    bindEstateInfo(holder, item)

    return itemView
  }

  /**
   * The layout is inflated with no parent and is returned unattached; viewGroup only supplies the
   * context.
   */
  override fun inflateItemView(viewGroup: ViewGroup): View {
    return LayoutInflater.from(viewGroup.context)
      .inflate(R.layout.estate_list_list_item_buy, null, false)
  }

  /**
   * 物件一覧に関するviewの表示・非表示の設定
   */
  private fun bindItemViews(holder: PickupEstateViewHolder, item: PropertyItem) {
    val activity = topActivity ?: return
    val estateCategory = EstateCategory.fromType(item.estateType)
    // Land rows get their own background colour, and the type icon is shown only for type codes
    // "32" and "34".
    if (estateCategory === EstateCategory.LAND) {
      holder.estateKindColor.setBackgroundColor(
        ContextCompat.getColor(
          activity,
          R.color.EstateKind6_BGColor
        )
      )
      if (item.typeCode != "32" && item.typeCode != "34") {
        holder.joukentsukiIcon.visibility = View.GONE
      } else {
        holder.joukentsukiIcon.visibility = View.VISIBLE
      }
    } else {
      // Non-land rows use the EstateKind5 colour only in favourite mode for items that
      // StringUtils.isSameType matches to the used-house type; all others use EstateKind2.
      val colorInt =
        if (showFavorite && StringUtils.isSameType(
            EstateCategory.USED_HOUSE.type,
            item.estateType
          )
        ) R.color.EstateKind5_BGColor else R.color.EstateKind2_BGColor
      holder.estateKindColor.setBackgroundColor(ContextCompat.getColor(activity, colorInt))
      holder.joukentsukiIcon.visibility = View.GONE
    }

    // In favourite mode the name icon area is forced visible, and at most one of the new-house or
    // used-house icons is shown, chosen by exact estateType match.
    if (showFavorite) {
      holder.nameIconArea.visibility = View.VISIBLE

      if (item.estateType == EstateCategory.NEW_HOUSE.type) {
        holder.newHouseIcon.visibility = View.VISIBLE
        holder.usedHouseIcon.visibility = View.GONE
      } else if (item.estateType == EstateCategory.USED_HOUSE.type) {
        holder.newHouseIcon.visibility = View.GONE
        holder.usedHouseIcon.visibility = View.VISIBLE
      } else {
        holder.newHouseIcon.visibility = View.GONE
        holder.usedHouseIcon.visibility = View.GONE
      }
    } else {
      // Must stay after the joukentsukiIcon update above: the name area is hidden only when joukentsukiIcon is
      // gone, so land items with a type icon keep it.
      if (holder.joukentsukiIcon.visibility == View.GONE) {
        holder.nameIconArea.visibility = View.GONE
      }
      holder.newHouseIcon.visibility = View.GONE
      holder.usedHouseIcon.visibility = View.GONE
    }

    holder.nameTextView.text = item.title

    //建築状況の制御
    if (item.estateType == EstateCategory.NEW_HOUSE.type) {
      // Only new-house items touch the not-moved-in icon. A matching mapUrl code forces the name
      // icon area visible even if the branch above hid it, because this step runs later.
      if (item.mapUrl == BuildingStatus2.NOT_MOVED_IN.code) { // 入居前
        holder.nameIconArea.visibility = View.VISIBLE
        holder.notMovedInIcon.visibility = View.VISIBLE
      } else {
        holder.notMovedInIcon.visibility = View.GONE
      }
    }

    bindItemView(holder, item, object : ActionCallback {
      override fun onAction() {
        onItemClick(item, false, holder)
      }
    })
    val pager = holder.imageSlider
    // The slider starts at imageList.size times 50 without animation, e.g. page 200 for 4 images
    // and page 0 for an empty list.
    pager?.setCurrentItem(item.imageList.size * 50, false)

    bindImageArrows(holder, item)

    //所要時間holder制御
    if (SearchKindType.SEARCH_COMMUTE.code == contract?.code && !TextUtils.isEmpty(item.areaName)) {
      holder.commuteArea?.visibility = View.VISIBLE
      holder.commuteText?.text = "${commutingTime?.stName} ${item.areaName}分"
    } else {
      holder.commuteArea?.visibility = View.GONE
    }

    //物件所有者holderの制御
    holder.addressTextView?.text = item.owner

    // 提供元の制御
    holder.transportTextView1?.text = item.photos?.firstOrNull()?.source ?: "-"
    // The age text is shown only in favourite mode for used houses, formatted from externalId and
    // externalCode.
    if (showFavorite && item.estateType == EstateCategory.USED_HOUSE.type) {
      holder.yearsTextView.visibility = View.VISIBLE
      holder.yearsTextView.text = StringUtils.formatYearsOld(item.externalId, item.externalCode)
    } else {
      holder.yearsTextView.visibility = View.GONE
    }
  }

  private fun bindPropertyDetails(holder: PickupEstateViewHolder, item: PropertyItem) {
    // 物件情報群
    val activity = topActivity ?: return
    // Only the first entry of item.items is bound; with an empty list nothing below runs, and the
    // views keep whatever they held before.
    val detail = item.items.getOrNull(0) ?: return
    // The first photo URL is used when present and non-empty; otherwise the bundled no_image
    // drawable is shown.
    holder.roomImage.setImageURI(
      if (detail.photoUrls.isNotEmpty() && !TextUtils.isEmpty(detail.photoUrls[0])
      )
        Uri.parse(detail.photoUrls[0]) else
        UriUtils.resourceIdToUri(R.drawable.no_image, activity),
      activity
    )
    setContractIcons(
      holder.contractIconDrawer,
      holder.iconArea,
      detail.shareText,
      detail.isChecked,
      detail.reservationText,
      detail.isValidDate()
    )
    // isFavorite is overwritten here from searchManager before it feeds the new badge, so any
    // earlier value on detail is ignored.
    detail.isFavorite = searchManager.existsByCrossId(detail.estateId)
    SearchViewHelper.setNewBadgeIcon(
      holder.newReadIcon,
      detail.isFavorite,
      item.isClosedState,
      detail.hasRequiredValue()
    )

    // 最寄り駅
    holder.transportTextView1?.text = detail.nearestStation
    // Land shows land area, an optional campaign line and, when buildEstateDescription returns
    // text, a "接道：" line. Other types show building area from photoDesc and land area from
    // thumbnail.
    if (EstateCategory.fromType(detail.estateType) === EstateCategory.LAND) {
      holder.roomInfoTextView1.text = "土地：" + StringUtils.formatArea(detail.thumbnail)
      val campaignText: CharSequence = StringUtils.toDisplayText(detail.campaignText)
      if (campaignText.isNotEmpty()) {
        holder.roomInfoTextView2.text = campaignText
        holder.roomInfoTextView2.visibility = View.VISIBLE
      } else {
        holder.roomInfoTextView2.visibility = View.GONE
      }
      val conditionText = buildEstateDescription(detail)
      if (conditionText.isNotEmpty()) {
        holder.roomInfoTextView3.text = "接道：$conditionText"
        holder.roomInfoTextView3.visibility = View.VISIBLE
      } else {
        holder.roomInfoTextView3.text = ""
        holder.roomInfoTextView3.visibility = View.GONE
      }
    } else {
      holder.roomInfoTextView1.text = "建物：" + StringUtils.formatArea(detail.photoDesc)
      holder.roomInfoTextView2.text = "土地：" + StringUtils.formatArea(detail.thumbnail)
      holder.roomInfoTextView2.visibility = View.VISIBLE
      // conditionText is appended only when it parses above zero, e.g. "3" gives "subtitle2 / 3",
      // while "0" leaves subtitle2 alone.
      if (StringUtils.parseNumber(detail.conditionText) > 0) {
        holder.roomInfoTextView3.text = "${detail.subtitle2} / ${detail.conditionText}"
        holder.roomInfoTextView3.visibility = View.VISIBLE
      } else {
        holder.roomInfoTextView3.text = detail.subtitle2
        holder.roomInfoTextView3.visibility = View.VISIBLE
      }
    }
    val images = detail.imageUrls
    // The online icon shows when imageUrls holds either of the two configured screen codes.
    if (!images.contains(AppConfig.screenCodeS0401) &&
      !detail.imageUrls.contains(AppConfig.alternateScreenCode)
    ) {
      holder.onlineIconArea.visibility = View.GONE
    } else {
      holder.onlineIconArea.visibility = View.VISIBLE
    }
    val textView = holder.checkboxText
    // The checkbox colour is re-read from itemMap on every bind, so a reused row shows the current
    // state; a null estateId uses the key "".
    if (itemMap.containsKey(detail.estateId ?: "")) {
      textView.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
    } else {
      textView.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
    }
    textView.setOnClickListener { it ->
      val favite = it as? IconTextView ?: return@setOnClickListener
      // If the clicked view is not an IconTextView the click does nothing. Otherwise items with a
      // comment log a seller or broker comment click by comment type before the favourite toggles.
      if (item.hasComment()) {
        when (item.commentType) {
          CommentType.SELLER_COMMENT -> {
            logger?.onSellerCommentClick(
              PageScreen.findBySearchKind(
                contract?.code
              ))
          }

          CommentType.BROKER_COMMENT -> {
            logger?.onBrokerCommentClick(
              PageScreen.findBySearchKind(
                contract?.code
              ))
          }

          else -> {}
        }
      }
      // Tapping a marked item removes it, sets the off colour and logs "2". Tapping an unmarked
      // item adds it only if checkRequestLimit() allows, then sets the on colour and logs "1".
      // When the limit check fails, nothing is stored.
      if (itemMap.containsKey(detail.estateId ?: "")) {
        favite.setTextColor(
          ContextCompat.getColor(
            activity,
            R.color.favorite_checkbox_off_color
          )
        )
        itemMap.remove(detail.estateId ?: "")
        logger?.onFavoriteChanged(
          PageScreen.findBySearchKind(contract?.code),
          "2",
          EstateCategory.NEW_HOUSE
        )
      } else if (checkRequestLimit()) {
        favite.setTextColor(
          ContextCompat.getColor(
            activity,
            R.color.favorite_checkbox_on_color
          )
        )
        itemMap[detail.estateId ?: ""] = EstateMapper.toEstateInfoFromGroup(detail)
        logger?.onFavoriteChanged(
          PageScreen.findBySearchKind(contract?.code),
          "1",
          EstateCategory.NEW_HOUSE
        )
      }
      // This runs after every handled tap, including one where the limit check left itemMap
      // unchanged.
      updateButtonGroupVisibility()
    }
    bindFavoriteButton(item, detail, holder.rootView, "1", item.isSelectedState)
  }
}
