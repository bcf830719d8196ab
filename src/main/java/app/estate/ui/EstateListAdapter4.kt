/*
 * Turns each list position into a row view. Special row kinds get their own views from the base
 * adapter, and every other position gets a property card, either reused or inflated, with a
 * PickupEstateViewHolder kept as its tag. A card is filled first by bindItemState (category
 * colour, name icons, image slider, commute, address, build years) and then by bindItem (photo,
 * icons, view count, area lines, online and favourite icons), so bindItem's values win where both
 * touch a view. Card, name and slider taps all go to the base onItemClick with different flags.
 * The favourite checkbox edits the fragment's shared selectedItems map and then refreshes the
 * fragment's buttons.
 */
package app.estate.ui

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.endpoints.BuildingStatus2
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.util2.AnalyticsLogger
import app.util2.EstateFormatter
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.AppConfig
import app.search4.PropertyCodes
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

open class EstateListAdapter4(activity: TopActivity, fragment: EstateListFragment, listViewListener: ListViewListener) : EstateListAdapter5(activity, fragment, listViewListener) {

    // 接道情報のフォーマット
    private fun buildRoadInfo(item: RoomDetail): String {
        // Result is the road-side count text followed by one bracketed group per road option,
        // joined by spaces. It is empty when the count code is unknown and there are no options,
        // which makes the land card hide its road line.
        val builder = StringBuilder()
        //　接道状況の出力
        val streetCntCode = item.sourceName
        // A code missing from the map adds nothing, so the count text is optional.
        val streetCntStr = PropertyCodes.getRoadSideCounts()[streetCntCode]
        if (streetCntStr != null) {
            builder.append(streetCntStr)
        }
        // 接道の方位、種類、幅員の出力
        val streetInfoInternal = ArrayList<String>()
        // Each option yields one bracketed group made of whichever direction, road type and width
        // parts are present. For example, only genre "4" gives "(幅員4m)", and an option with none
        // of them still gives "()".
        for (c in item.options) {
            val streetInfoItem = ArrayList<String>()
            val roadDirection = PropertyCodes.getCompassDirections()[c.artist]
            if (roadDirection != null) {
                streetInfoItem.add(roadDirection)
            }
            val roadType = PropertyCodes.getRoadTypes()[c.album]
            if (roadType != null) {
                streetInfoItem.add(roadType)
            }
            if (StringUtils.hasValue(c.genre)) {
                streetInfoItem.add("幅員" + c.genre + "m")
            }
            if (StringUtils.hasValue(c.year)) {
                // year adds a second width part in the same format, so an option with both genre
                // and year shows two width parts.
                streetInfoItem.add("幅員" + c.year + "m")
            }
            streetInfoInternal.add("(" + TextUtils.join(" ", streetInfoItem) + ")")
        }
        if (!streetInfoInternal.isEmpty()) {
            builder.append(TextUtils.join(" ", streetInfoInternal))
        }
        return builder.toString()
    }

    // 物件カードが選択された場合の処理
    private fun onItemClick(item: PropertyItem, holder: PickupEstateViewHolder, v: View) {
        // Card taps open the item with the detail flag false.
        onItemClick(item, false, holder)
    }

    // 詳細ボタンが選択された場合の処理
    private fun onItemDetailClick(item: PropertyItem, holder: PickupEstateViewHolder, v: View) {
        // Detail taps differ from card taps only in passing true as the flag.
        onItemClick(item, true, holder)
    }

    // アイテムのビューバインド処理
    private fun bindItem(holder: PickupEstateViewHolder, parentItem: PropertyItem) {
        // The card shows only the first child item; a parent with no children returns here and
        // leaves the recycled holder's views as they were.
        val item = parentItem.items.getOrNull(0)
        if (item == null) {
            return
        }
        // プロパティのイメージ画像を表示する。
        holder.roomImage.setImageURI(if (item.photoUrls.size > 0 && !TextUtils.isEmpty(item.photoUrls[0])) Uri.parse(item.photoUrls[0]) else UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)

        // Share text, checked state, layout info and date validity go to the base icon binder
        // along with the contract icon drawer and icon area.
        bindIcons(
                holder.contractIconDrawer,
                holder.iconArea,
                item.shareText,
                item.isChecked,
                item.layoutInfo,
                item.isValidDate())

        //　閲覧数の設定
        item.viewCount = listSettings.getViewCount(item.id)

        // NEWアイコンの表示制御
        SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, listSettings.existsByCrossId(item.id), parentItem.isClosedState, item.hasRequiredValue())

        // 既読状態の設定
        item.isSeen = listSettings.existsByCrossId(item.id)

        // ビュー数の表示領域
        if (item.viewCount == 0) {
            // A zero count hides both the count area and the seen balloon. The count and seen flag
            // were just reloaded from listSettings, so this reflects the stored state on every
            // bind.
            holder.numberOfViewsArea?.visibility = View.GONE
            holder.balloonSeenView?.visibility = View.GONE
        } else {
            holder.numberOfViewsArea?.visibility = View.VISIBLE

            val numOfView = holder.numberOfViewsArea
            if (numOfView != null) {
                numOfView.clearEndMargin(item.viewCount)
            }
            // ビュー数用のテキストフィールド
            holder.numberOfViewsText?.text = EstateFormatter.formatViewCount(item.viewCount)
            // The balloon appears only when the count is above zero and listSettings knows the
            // item's id.
            holder.balloonSeenView?.visibility = if (item.isSeen) View.VISIBLE else View.GONE
        }
        // 最寄駅
        holder.transportTextView1?.text = item.nearestStation
        // 物件種別が土地の場合
        val estateKindCode = EstateCategory.fromCode(item.kindCode)
        // Land cards show land area, campaign text and road access; all other kinds show building
        // area, land area and a subtitle line.
        if (estateKindCode === EstateCategory.LAND) {
            // 土地面積
            holder.roomInfoTextView1.text = "土地：" + StringUtils.formatArea(item.thumbnail)

            // キャンペーン情報
            val campaignText = StringUtils.formatCampaignText(item.campaignText)
            // Empty formatted campaign text hides the second line instead of leaving a blank row.
            if (campaignText.length > 0) {
                holder.roomInfoTextView2.text = campaignText
                holder.roomInfoTextView2.visibility = View.VISIBLE
            } else {
                holder.roomInfoTextView2.visibility = View.GONE
            }
            // 道路情報
            val roadInfo = buildRoadInfo(item)
            // When buildRoadInfo returns an empty string the road line is hidden and its text
            // cleared.
            if (roadInfo.length > 0) {
                holder.roomInfoTextView3.text = "接道：$roadInfo"
                holder.roomInfoTextView3.visibility = View.VISIBLE
            } else {
                holder.roomInfoTextView3.text = ""
                holder.roomInfoTextView3.visibility = View.GONE
            }

        } else {
            // 建物面積
            holder.roomInfoTextView1.text = "建物：" + StringUtils.formatArea(item.photoDesc)
            // 土地面積
            holder.roomInfoTextView2.text = "土地：" + StringUtils.formatArea(item.thumbnail)
            holder.roomInfoTextView2.visibility = View.VISIBLE

            // conditionText is appended only when it parses to a number above zero. Otherwise the
            // subtitle is still written but the line is hidden; for example "0" hides it.
            if (StringUtils.parseInt(item.conditionText) > 0) {
                holder.roomInfoTextView3.text = item.subtitle2 + " / " + item.conditionText
                holder.roomInfoTextView3.visibility = View.VISIBLE
            } else {
                holder.roomInfoTextView3.text = item.subtitle2

                holder.roomInfoTextView3.visibility = View.GONE
            }
        }
        //　オンライン案内のアイコン表示
        if (item.imageUrls.contains(AppConfig.onlineTourCode) || item.imageUrls.contains(AppConfig.onlineMeetingCode)) {
            // Either of the two configured codes in imageUrls shows the online icon area.
            holder.onlineIconArea.visibility = View.VISIBLE
        } else {
            holder.onlineIconArea.visibility = View.GONE
        }
        // お気に入りアイコンの表示
        if (fragment.selectedItems.containsKey(item.id)) {
            // The checkbox colour mirrors whether the item's id is in the fragment's
            // selectedItems, so recycled rows show the current state.
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
        } else {
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
        }

        // お気に入りアイコンの選択処理を設定
        holder.checkboxText.setOnClickListener { v ->
            if (v is IconTextView) {
                // For items with a comment, the tap is first logged under the seller or broker
                // comment type; any other comment type logs nothing.
                if (parentItem.hasComment()) {
                    when (parentItem.commentType) {
                        CommentType.SELLER_COMMENT -> AnalyticsLogger.sendEvent(activity, PageScreen.findBySearchKind(intentManager.searchKind?.code), "com_pr", "chkbx", AnalyticsLogger.categoryCode, null)
                        CommentType.BROKER_COMMENT -> AnalyticsLogger.sendEvent(activity, PageScreen.findBySearchKind(intentManager.searchKind?.code), "com_pr_brkr", "chkbx", AnalyticsLogger.modeCode, null)
                        else -> {
                        }
                    }
                }
                // お気に入り選択時の処理
                if (fragment.selectedItems.containsKey(item.id)) {
                    // A selected item is removed and logged with "2". An unselected one is added
                    // and logged with "1" only if checkMaxSelection returns true; otherwise
                    // nothing changes.
                    v.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
                    fragment.selectedItems.remove(item.id)
                    AnalyticsLogger.sendEvent(activity, PageScreen.findBySearchKind(intentManager.searchKind?.code), "estlist", "check_new_house", "2", null)
                } else if (fragment.checkMaxSelection()) {
                    v.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
                    // The stored value is built from the child item by EstateMapper.
                    fragment.selectedItems.put(item.id ?: "", EstateMapper.toEstateInfoFromGroup(item))
                    AnalyticsLogger.sendEvent(activity, PageScreen.findBySearchKind(intentManager.searchKind?.code), "estlist", "check_new_house", "1", null)
                }
                // Runs after every tap, including a refused selection.
                fragment.updateButtonGroup()

            }
        }
        // The favourite button's state comes from the parent's isSelectedState, not from
        // selectedItems.
        bindFavoriteButton(item, holder.rootView, "1", parentItem.isSelectedState)
    }

    // アイテム状態のビューバインド処理
    private fun bindItemState(holder: PickupEstateViewHolder, item: PropertyItem) {
        // 物件種別の背景色
        val estateKindCode = EstateCategory.fromCode(item.kindCode)
        // Land cards get their own colour and may show the condition icon; other kinds always hide
        // that icon.
        if (estateKindCode === EstateCategory.LAND) {
            holder.estateKindColor.setBackgroundColor(ContextCompat.getColor(activity, R.color.EstateKind6_BGColor))
            // 条件付きアイコンの表示
            if (item.typeCode == "32" || item.typeCode == "34") {
                // Only typeCodes "32" and "34" show the condition icon.
                holder.joukentsukiIcon.visibility = View.VISIBLE
            } else {
                holder.joukentsukiIcon.visibility = View.GONE
            }
        } else {
            val colorId: Int
            // The used-house colour is chosen only while fragment.isRefreshing is true; otherwise
            // every non-land card gets the same colour.
            if (fragment.isRefreshing && StringUtils.equalsCode(EstateCategory.USED_HOUSE.type, item.kindCode)) {
                colorId = R.color.EstateKind5_BGColor
            } else {
                colorId = R.color.EstateKind2_BGColor
            }
            holder.estateKindColor.setBackgroundColor(ContextCompat.getColor(activity, colorId))
            holder.joukentsukiIcon.visibility = View.GONE
        }

        // While isRefreshing the icon area is always shown, with at most one of the new-house and
        // used-house icons. Otherwise the area follows the condition icon set above, so this block
        // must run after that one.
        if (fragment.isRefreshing) {
            holder.nameIconArea.visibility = View.VISIBLE
            if (item.kindCode == EstateCategory.NEW_HOUSE.type) {
                // 新築アイコンの表示
                holder.newHouseIcon.visibility = View.VISIBLE
                holder.usedHouseIcon.visibility = View.GONE
            } else if (item.kindCode == EstateCategory.USED_HOUSE.type) {
                // 既築アイコンの表示
                holder.newHouseIcon.visibility = View.GONE
                holder.usedHouseIcon.visibility = View.VISIBLE
            } else {
                holder.newHouseIcon.visibility = View.GONE
                holder.usedHouseIcon.visibility = View.GONE
            }
        } else {
            // 条件付きアイコンを表示していない場合はアイコンのエリアを非表示にする
            if (holder.joukentsukiIcon.visibility == View.GONE) {
                holder.nameIconArea.visibility = View.GONE
            } else {
                holder.nameIconArea.visibility = View.VISIBLE
            }
            // 新築・既築アイコンを非表示に変更
            holder.newHouseIcon.visibility = View.GONE
            holder.usedHouseIcon.visibility = View.GONE
        }
        holder.nameTextView.text = item.name
        // A name tap calls the base handler with an extra true argument, unlike card and detail
        // taps.
        holder.nameTextView.setOnClickListener { v ->
            onTextClick(item, holder, v)
        }
        // 未入居アイコン
        if (item.kindCode == EstateCategory.NEW_HOUSE.type) {
            // This can show the icon area again after it was hidden above, so it must come after
            // that block. Rows can be recycled, so non-new-house kinds hide this icon.
            if (item.mapUrl == BuildingStatus2.NOT_MOVED_IN.code) {
                holder.nameIconArea.visibility = View.VISIBLE
                holder.notMovedInIcon.visibility = View.VISIBLE
            } else {
                holder.notMovedInIcon.visibility = View.GONE
            }
        } else {
            holder.notMovedInIcon.visibility = View.GONE
        }

        // The slider's action callback opens the item the same way as a card tap.
        bindPagerAdapter(holder, item, object : ActionCallback {
            override fun onAction() {
                onItemClick(item, false, holder)
            }
        })

        val imageSlider = holder.imageSlider
        // 画像スライダーの初期位置を設定
        if (imageSlider != null) {
            // The start page is the photo count times 50; for example, 4 photos start at page 200,
            // and no photos start at 0.
            imageSlider.setCurrentItem(item.photoList.size * 50, false)
        }

        updatePagingDescription(holder, item)

        // 通勤時間検索の場合は通勤時間を表示
        if (SearchKindType.SEARCH_COMMUTE.code == intentManager.searchKind?.code && !TextUtils.isEmpty(item.areaName)) {
            // The text is the commute station name, a space, areaName and 分. It is shown only for
            // commute searches with a non-empty areaName.
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text = intentManager.commutingTime?.stName + " " + item.areaName + "分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }

        //　住所の表示
        holder.addressTextView?.text = item.owner

        //　アクセス情報の表示
        val transportTextView1 = holder.transportTextView1
        if (transportTextView1 != null) {
            // Falls back to "-" when photos is null or empty, or its first entry has no source.
            // bindItem runs later and overwrites this view with nearestStation.
            val firstContent = item.photos?.firstOrNull()
            val transportText = firstContent?.source ?: "-"
            transportTextView1.text = transportText
        }
        // 既築の場合のみ築年数のエリアを表示
        if (fragment.isRefreshing && item.kindCode == EstateCategory.USED_HOUSE.type) {
            // The build-years area appears only while isRefreshing and only for used houses;
            // formatYearsOld gets externalId and roomTypeText.
            holder.addressChild2Layout.visibility = View.VISIBLE
            holder.yearsTextView.text = StringUtils.formatYearsOld(item.externalId, item.roomTypeText)
        } else {
            holder.addressChild2Layout.visibility = View.GONE
        }
    }

    // 物件名が選択された場合の処理
    private fun onTextClick(item: PropertyItem, holder: PickupEstateViewHolder, v: View) {
        onItemClick(item, false, holder, true)
    }

    // 一覧の行ビューを生成する
    override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The pager container is set from the parent on every call, before any early return.
        setPagerContainer(parent)

        // アイテムを取得する。
        var item: PropertyItem? = getItem(position)
        // A missing item is replaced by a new enabled PropertyItem, so the checks below never see
        // null.
        if (item == null) {
            item = PropertyItem()
            item.isEnabled = true
        }
        // sortOrder is rewritten with the current position on every call.
        item.sortOrder = position
        // Special rows are checked in this order and the first match wins. For example, an item
        // that is both isOpen and has children gets the contract view.
        if (item.isFavorite) {
            return createEmgView(parent, convertView)
        }
        if (item.isOpen) {
            val estateType = EstateType
            return createContractView(parent, estateType.findByCode(intentManager.articleKind?.code))
        }
        if (item.isExcluded) {
            return createLoadingView(parent)
        }
        if (StringUtils.parseInt(item.lineTextValue) > 0) {
            return createRegionalMigrationView(parent, item)
        }
        if (item.hasChildren()) {
            return createBulkInquiryView(parent, item)
        }
        // 物件カードの展開
        // A recycled card that carries this holder and is still attached is bound again; otherwise a
        // new card is inflated, its holder kept as the view tag.
        val contentView = if (convertView != null && convertView.tag is PickupEstateViewHolder && convertView.isAttachedToWindow) convertView else inflater.inflate(R.layout.estate_list_list_item_buy, parent, false)
        // A reused view keeps its holder; a freshly inflated one gets a new holder, stored as the
        // tag below so the next reuse finds it.
        val holder = contentView.tag as? PickupEstateViewHolder ?: PickupEstateViewHolder(contentView)
        // 矢印画像を読み込む
        holder.leftArrow?.setImageDrawable(leftArrow)
        holder.rightArrow?.setImageDrawable(rightArrow)
        contentView.setTag(holder)

        // bindItemState must run before bindItem, because bindItem sets transportTextView1 again
        // and its value is the one shown.
        bindItemState(holder, item)

        bindItem(holder, item)

        bindPreviousSearchNotice(holder, item)

        // PR visibility is set from needsReview on each bind, so a recycled card takes the current
        // item's state.
        holder.setPrVisible(item.needsReview())

        // Only synced items show the PR link, using text and URL held by the activity; otherwise
        // the link area is hidden.
        if (item.isSynced) {
            bindLinkText(holder, activity.newHousePrLinkText, activity.newHousePrLinkUrl, EstateCategory.NEW_HOUSE.type)
        } else {
            holder.prLinkArea.visibility = View.GONE
        }
        bindOptionalText(holder, item.commentSummary)

        // Card taps and rootView taps are rebound on every call, so each listener refers to the
        // item now bound.
        contentView.setOnClickListener { v -> onItemClick(item, holder, v) }

        holder.rootView.setOnClickListener { v -> onItemDetailClick(item, holder, v) }

        bindTitleAndPrice(holder, item)

        return contentView
    }

    override fun isDetailed(): Boolean {
        return false
    }
}
