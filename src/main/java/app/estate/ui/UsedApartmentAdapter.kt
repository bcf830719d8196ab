/*
 * Builds list rows for used apartments: each property row shows photos, address, commute time and
 * a review area, followed by one inflated sub-row per room. createItemView either picks a special
 * view from the item's flags or reuses or inflates the row, then runs the bind steps. Taps on the
 * property go through handleItemClick to the first room's detail, taps on a room row go through
 * ItemClickListener to that room, and the review area goes through showReview. Check marks live in
 * fragment.selectedItems keyed by room id. A property's isPublished flag records whether its
 * hidden rooms were expanded.
 */
package app.estate.ui

import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.telvavia.KuchikomiAreaHolder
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
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.AppConfig
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.FlexboxLayout
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * List adapter for used apartments, where one property row holds several room rows;
 * isDetailed always reports true.
 */
class UsedApartmentAdapter(
    activity: TopActivity,
    fragment: EstateListFragment,
    listViewListener: ListViewListener
) : EstateListAdapter5(activity, fragment, listViewListener) {

    /**
     * Handles taps on the property part of the row (pager images and both link areas); enabled
     * properties are ignored. Otherwise one log is chosen by the first matching state. Pending
     * logs an option event plus a featured action. A comment logs a PR action, plus a broker log
     * for broker comments. Anything else logs a fixed struct event.
     */
    private fun handleItemClick(item: PropertyItem) {
        if (!item.isEnabledState) {
            // タッチ時の記録を行う
            when {
                item.isPendingState -> {
                    AnalyticsLogger.sendScreenLog(
                        activity,
                        PageScreen.findBySearchKind(intentManager.searchKind?.code),
                        "option",
                        item.priceUnit,
                        "0",
                        null
                    )
                    logFeaturedAction(item)
                }
                item.hasComment() -> {
                    logCommentPrAction(item)
                    when (item.commentType) {
                        CommentType.BROKER_COMMENT -> AnalyticsLogger.sendScreenLog(activity,
                            listKind,
                            "com_pr_brkr",
                            AnalyticsLogger.linkName(),
                            AnalyticsLogger.linkPosition(),
                            null)
                        else -> {
                        }
                    }
                }
                else -> {
                    AnalyticsLogger.sendScreenLog(
                        activity,
                        PageScreen.findBySearchKind(intentManager.searchKind?.code),
                        "struct",
                        "1",
                        "1",
                        null
                    )
                }
            }

            // The first room's detail opens only when the property has rooms; a property with no
            // rooms gets the log but no navigation.
            if (item.items.isNotEmpty()) {
                showRoomDetail(item.items.first(), item.needsReview())
            }
        }
    }

    /**
     * Opens a room's detail screen in place of the current fragment. A null id, subtitle, name or
     * code becomes an empty string, and isNeedReview is passed as the PR flag. Both
     * handleItemClick and ItemClickListener call this.
     */
    internal fun showRoomDetail(item: RoomDetail, isNeedReview: Boolean) {
        val detailFragment = EstateDetailFragment4.newInstance(
            item.roomId ?: "",
            item.roomSubtitle ?: "",
            item.roomName ?: "",
            item.roomCode ?: "",
            false,
            false,
            true,
            isPR = isNeedReview
        )

        FragmentNavigator.replaceFragment(activity, detailFragment, null, true)
    }

    /**
     * Opens the first room's detail with the review modal requested; with no rooms it returns
     * before logging anything.
     */
    private fun showReview(item: PropertyItem) {
        val room = item.items.firstOrNull() ?: return
        AnalyticsLogger.sendScreenLog(activity,
            PageScreen.findBySearchKind(this.intentManager.searchKind?.code),
            "est_list",
            "review",
            room.roomSubtitle,
            EstateType.USED_APARTMENT.code)
        val detailFragment = EstateDetailFragment4.newInstance(
            room.roomId ?: "",
            room.roomSubtitle ?: "",
            room.roomName ?: "",
            room.roomCode ?: "",
            false,
            false,
            true,
            needOpenKuchiKomiModal = true)
        FragmentNavigator.replaceFragment(activity, detailFragment, null, true)
    }

    /**
     * 複数の部屋の表示を行う
     */
    private fun bindRoomList(holder: EstateItemViewHolder, item: PropertyItem) {
        // counter places rooms: at values 1 and 2 the room goes to the visible group and counter
        // rises. From 3 on it stops, so every later room goes to the hidden group and increments
        // hiddenCounter. index is the 1-based room position used as the row key.
        var counter = 1
        var hiddenCounter = 0
        var index = 1
        // Both groups are reset and emptied on every bind, because createItemView reuses row views
        // that still hold the previous property's rooms.
        holder.priceGroup.visibility = View.VISIBLE
        holder.priceOtherGroup.visibility = View.GONE
        holder.priceOtherOpener.visibility = View.GONE
        holder.priceGroup.removeAllViews()
        holder.priceOtherGroup.removeAllViews()
        for (room: RoomDetail in item.items) {
            val roomView = inflater.inflate(
                R.layout.estate_list_list_item_usedapart_room,
                null
            )
            val roomKey = index.toString()
            val imageView =
                roomView.findViewById<SimpleDraweeView>(R.id.group_room_layout_img)
            // The image is the first photo URL, else the first thumbnail URL, else the no-image
            // drawable. Only element 0 of each list is checked, so an empty first photo falls
            // through to thumbnails even when later photos exist.
            val uri: Uri? = when {
                (room.photoUrls.size > 0 && StringUtils.lengthOf(room.photoUrls[0]) > 0) -> {
                    Uri.parse(room.photoUrls[0])
                }
                (room.thumbnailUrls.size > 0 && StringUtils.lengthOf(room.thumbnailUrls[0]) > 0) -> {
                    Uri.parse(room.thumbnailUrls[0])
                }
                else -> {
                    // No Image リソースのイメージ urlを作る
                    UriUtils.resourceIdToUri(R.drawable.no_image, activity)
                }
            }
            imageView.setImageURI(uri, activity)
            val areaView: FlexboxLayout = roomView.findViewById(R.id.icon_area)
            var drawer = roomView.findViewById<SimpleDraweeView>(R.id.contract_icon_area_drawer_view)
            drawer.setAspectRatio(5.090909f)
            bindIcons(drawer,
                areaView,
                room.shareText,
                room.iconInfo,
                room.reservationText,
                room.isValidDate()
            )
            val newBadgeView = roomView.findViewById<ImageView>(R.id.new_read_icon)

            // ローカル既読の属性に変換する
            val isCheck = listSettings.existsByCrossId(room.roomId);
            room.isChecked = isCheck;
            // The badge depends on the local read state just copied onto the room, the property's
            // isNewBadgeHidden and the room's new mark.
            SearchViewHelper.setNewBadgeIcon(newBadgeView, room.isChecked, item.isNewBadgeHidden, room.hasNewMark)

            val viewsArea: LinearLayout? = roomView.findViewById(R.id.number_of_views_area)
            val viewsCount: TextView? = roomView.findViewById(R.id.number_of_views_text_view)
            val newIcon: View? =
                roomView.findViewById(R.id.balloon_property_have_been_seen)

            // isSeen comes from the same local lookup as isChecked, so both hold the same value
            // after this line.
            room.isSeen = listSettings.existsByCrossId(room.roomId)
            // A zero view count hides both the count and the seen balloon; otherwise the balloon
            // shows only when isBalloonShown is set.
            if (room.viewCount == 0) {
                viewsArea?.visibility = View.GONE
                newIcon?.visibility = View.GONE
            } else {
                viewsArea?.visibility = View.VISIBLE
                viewsArea?.let { it.clearEndMargin(room.viewCount) }
                viewsCount?.text = EstateFormatter.formatViewCount(room.viewCount)
                newIcon?.visibility =
                    if (room.isBalloonShown) View.VISIBLE else View.GONE
            }
            
            val nearestStationText =
                roomView.findViewById<TextView>(R.id.priceTextView)
            nearestStationText.text = room.nearestStation

            val tv4 =
                roomView.findViewById<TextView>(R.id.monopolyTextView)
            tv4.text = "専有面積：".plus(
                StringUtils.formatArea(room.floorNumber)
            )

            val tv5 =
                roomView.findViewById<TextView>(R.id.roomTextView)
            // Builds "<formatted roomSize>階 / <subtitle2>", with each part passed through
            // toDisplayText.
            tv5.text = "${StringUtils.toDisplayText(StringUtils.formatArea(room.roomSize))}${"階"}".plus(" / ").plus(
                StringUtils.toDisplayText(room.subtitle2)
            )
            val unitPriceView =
                roomView.findViewById<TextView>(R.id.unitPriceTsuboTextView)
            unitPriceView.text = room.badgeText

            val imageCountView =
                roomView.findViewById<TextView>(R.id.imageCountTextView)
            // When imageUrl is empty the count is the number of thumbnails; otherwise imageUrl's
            // own text is shown as the count and parsed below. Example: an empty imageUrl with 25
            // thumbnails gives 写真25枚, and since 25 is at least 20 the row gets the highlighted
            // style.
            val imageCountText = if (StringUtils.lengthOf(room.imageUrl) == 0) {
                room.thumbnailUrls.size.toString()
            } else {
                room.imageUrl
            }
            imageCountView.text = "写真".plus(imageCountText).plus("枚")
            // At 20 or more photos the count area gets a rounded background, its icon is shown,
            // and the text turns bold white.
            if (imageCountText != null && Integer.parseInt(imageCountText) >= 20) {
                val countLayout =
                    roomView.findViewById<View>(R.id.imageCountArea)
                countLayout.setBackgroundResource(R.drawable.background_simple_radius)
                roomView.findViewById<View>(R.id.imageIconView).visibility = View.VISIBLE;
                imageCountView.setTextColor(ContextCompat.getColor(activity, R.color.white))
                imageCountView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            
            // 条件に該当する場合はオンラインアイコンを表示する。
            val onlineIconArea = roomView.findViewById<View>(R.id.online_icon_area);
            // The online icon shows when imageUrls contains either configured screen code.
            if( room.imageUrls.contains(AppConfig.screenCodeS0401) || room.imageUrls.contains(AppConfig.screenCodeS0402)) {
                onlineIconArea.visibility = View.VISIBLE
            }else{
                onlineIconArea.visibility = View.GONE
            }

            //1.2件まで一覧に埋め込み
            if (counter <= 2) {
                counter++
                holder.priceGroup.addView(roomView)
            } else {
                hiddenCounter++
                holder.priceOtherGroup.addView(roomView)
            }

            val groupText =
                roomView.findViewById<View>(R.id.group_text)
            // Each room's text area opens that room through ItemClickListener, keyed by its
            // 1-based position.
            groupText.setOnClickListener(
                ItemClickListener(
                    item,
                    this,
                    roomKey,
                    room
                )
            )

            //チェックボックス部品を設定
            val checkBtn: IconTextView =
                roomView.findViewById(R.id.checkboxTextView)
            checkBtn.visibility = View.VISIBLE
            //チェックされているか？
            if (fragment.selectedItems.containsKey(room.roomId ?: "")) {
                // The checked state is shown by color alone; both branches set the same icon text.
                checkBtn.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
                checkBtn.text =
                    StringUtils.convertTextToIcon(activity.resources.getString(R.string.icon_check_box))
            } else {
                checkBtn.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
                checkBtn.text =
                    StringUtils.convertTextToIcon(activity.resources.getString(R.string.icon_check_box))
            }
            // Toggles this room in fragment.selectedItems; the adapter is passed explicitly as
            // this.
            checkBtn.setOnClickListener { v ->
                toggleRoomCheck(item, this, room, v)
            }

            bindFavoriteButton(room, roomView, roomKey, item.isClosedState)
            index++
        }

        when {
            // With hidden rooms, an already expanded property (isPublished) shows the hidden group
            // at once with no opener. Otherwise the opener shows an underlined link-colored
            // "もっと見る(N件)". Example: 5 rooms give 2 visible, 3 hidden and もっと見る(3件).
            hiddenCounter > 0 -> {
                when {
                    item.isPublished -> {
                        holder.priceOtherGroup.visibility = View.VISIBLE
                        holder.priceOtherOpener.visibility = View.GONE
                    }
                    else -> {
                        val text = "もっと見る(${hiddenCounter}件)"
                        val editableText = Spannable.Factory.getInstance()
                            .newSpannable(text)
                        val us = UnderlineSpan()
                        // getSpanFlags on a span not yet attached returns 0, so the underline
                        // covers the whole text with no flags.
                        editableText.setSpan(us, 0, text.count(),
                            editableText.getSpanFlags(us))
                        holder.openerText.setText(editableText, TextView.BufferType.SPANNABLE)
                        holder.openerText.setTextColor(activity.getColor(R.color.link_color))
                        holder.priceOtherGroup.visibility = View.GONE
                        holder.priceOtherOpener.visibility = View.VISIBLE
                    }
                }
                // The opener listener is set in both cases; expandRoomList returns early once the
                // property is expanded.
                holder.priceOtherOpener.setOnClickListener { v ->
                    expandRoomList(item, this, holder, v)
                }
            }
            else -> {
                //do nothing
            }
        }

    }

    /**
     * Toggles one room's selection. Properties with a broker comment first send an extra log. A
     * selected room is removed and logged with "2". Otherwise it is added as the value from
     * EstateMapper.toEstateInfoFromGroup, logged with "1", but only when checkMaxSelection returns
     * true. When it returns false the selection is left unchanged.
     */
    private fun toggleRoomCheck(item: PropertyItem, adapter: UsedApartmentAdapter,roomItem: RoomDetail,view: View ) {
        view?.let {
            // Only taps on an IconTextView are handled; any other view changes nothing and skips
            // the refresh.
            if (it is IconTextView) {
                val selectedItem = it
                if( item.hasComment()){
                    when( item.commentType){
                        CommentType.BROKER_COMMENT -> AnalyticsLogger.sendScreenLog(adapter.activity,
                            PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                            "com_pr_brkr",
                            "chkbx",
                            AnalyticsLogger.linkPosition(),
                            null)
                        else -> {
                        }
                    }
                }
                    when {
                        adapter.fragment.selectedItems.containsKey(roomItem.roomId ?: "") -> {
                            //すでにチェックされている
                            selectedItem.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_off_color))
                            selectedItem.text =
                                StringUtils.convertTextToIcon(adapter.activity.resources.getString(R.string.icon_check_box))
                            adapter.fragment.selectedItems.remove(roomItem.roomId ?: "")
                            AnalyticsLogger.sendScreenLog(adapter.activity,
                                PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                                "estlist",
                                "check_used_apartment",
                                "2",
                                null)
            
                        }
                        adapter.fragment.checkMaxSelection() -> {
                            selectedItem.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_on_color))
                            selectedItem.text =
                                StringUtils.convertTextToIcon(adapter.activity.resources.getString(R.string.icon_check_box))
                            adapter.fragment.selectedItems[roomItem.roomId ?: ""] =
                                EstateMapper.toEstateInfoFromGroup(
                                    roomItem
                                )
                            AnalyticsLogger.sendScreenLog(adapter.activity,
                                PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                                "estlist",
                                "check_used_apartment",
                                "1",
                                null)
                        }
                    }
                    // The refresh runs after every outcome, including when checkMaxSelection
                    // rejected the add.
                    adapter.fragment.refreshAdapter()
                }

            }
    }

    /**
     * Expands hidden rooms once. isPublished is set before the rooms are shown, so a second tap
     * returns at once, and later binds of this property show the hidden group directly (see
     * bindRoomList).
     */
    private fun expandRoomList(item: PropertyItem, adapter: UsedApartmentAdapter, holder: EstateItemViewHolder, view: View ) {
        when {
            item.isPublished -> {
                //すでに表示されている
                return;
            }
            else -> {
                item.isPublished = true
            }
        }
        AnalyticsLogger.sendScreenLog(adapter.activity,
            PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
            "estlist",
            "more",
            "0",
            null
        )
        holder.priceOtherGroup.visibility = View.VISIBLE
        holder.priceOtherOpener.visibility = View.GONE
        //広がるアニメーションをかける
        var animation: Animation = AnimationUtils.loadAnimation(
            adapter.activity, R.anim.slide_in_from_top);
        // fillAfter keeps the slide-in's end state after the animation finishes.
        animation.setFillAfter(true);
        animation.setAnimationListener(EmptyAnimationListener());
        holder.priceOtherGroup.startAnimation(animation);
    }


    /**
     * 物件の詳細を表示する
     */
    private fun bindItemDetails(holder: EstateItemViewHolder, item: PropertyItem) {
        // Fills the property part of the row. Pager image taps and both link areas all go to
        // handleItemClick.
        holder.nameTextView.text = item.titleText
        bindPagerAdapter(holder, item, object : ActionCallback {
            override fun onAction() {
                handleItemClick(item)
            }
        })
        // The pager starts at page 50 × image count, for example 3 images give page 150, leaving
        // many pages on either side. With no images it starts at page 0.
        holder.imageSlider?.setCurrentItem(
            50 * item.images.size
        , false)
        updatePagingDescription(holder, item)

        // Commute time shows only for commute searches with a non-empty areaName, as "<station
        // name> <areaName>分".
        if (SearchKindType.SEARCH_COMMUTE.code == intentManager.searchKind?.code
            && !TextUtils.isEmpty(item.areaName)
        ) {
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text =
                intentManager.commutingTime?.stName + " " + item.areaName + "分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }

        holder.addressTextView?.text = item.owner

        holder.transportTextView1?.let {
            // A null or empty photo list or a null first source shows "-".
            it.text = item.photos?.let { photos ->
                photos.firstOrNull()?.source
            }
                ?: "-"
        }

        holder.yearsText.text = StringUtils.formatYearsOld(item.externalId, item.roomTypeText)
        holder.landmarkText?.text = StringUtils.formatText(item.landmark, null)

        holder.firstLinkArea?.setOnClickListener { handleItemClick(item) }
        // Both link areas behave like a pager tap. If the holder has no review area, the next line
        // returns before binding it; that is the last step, so nothing else is skipped.
        holder.secondLinkArea?.setOnClickListener { handleItemClick(item) }

        //口コミ・評価領域表示
        KuchikomiAreaHolder(activity, holder.kuchikomiArea ?: return).bind(item)
        { showReview(item) }
    }


    /**
     * Returns the view for a position. A null item becomes an empty placeholder with isEnabled
     * set. The first true condition picks a special view in this order: favorite, open, excluded,
     * footer, non-empty lineTextValue, children. Only when none match is the used-apartment row
     * built.
     */
    override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        setPagerContainer(parent)
        var item = getItem(position)
        item = item ?: PropertyItem().also { it.isEnabled = true }

        // Stores the list position on the item before any view is chosen.
        item.sortOrder = position

        return when {
            item.isFavorite -> createEmgView(parent, convertView)
            (item.isOpen) -> createContractView(parent,
                EstateType.findByCode(intentManager.articleKind?.code))
            (item.isExcluded) -> createLoadingView(parent)
            (item.footerItem) -> createFooterView()
            (StringUtils.lengthOf(item.lineTextValue) > 0) -> createRegionalMigrationView(parent,
                item)
            (item.hasChildren()) -> createBulkInquiryView(parent, item)
            else -> {
                // A convertView is reused only if its tag is an EstateItemViewHolder and it is
                // attached to a window. Otherwise a new row is inflated and given a holder with
                // the arrow drawables set once.
                val _view: View = convertView?.let {
                    if (it.tag is EstateItemViewHolder && it.isAttachedToWindow) {
                        return@let it
                    } else {
                        return@let null
                    }
                } ?: inflater.inflate(
                    R.layout.estate_list_list_item_usedapart,
                    parent,
                    false
                ).also { adopted_view ->
                    val holder_base = EstateItemViewHolder(adopted_view)
                    holder_base.leftArrow?.setImageDrawable(leftArrow);
                    holder_base.rightArrow?.setImageDrawable(rightArrow);
                    adopted_view.tag = holder_base
                }
                // Both paths leave an EstateItemViewHolder in the tag, so this cast holds.
                val holder = _view.tag as EstateItemViewHolder

                bindItemDetails(holder, item)

                bindRoomList(holder, item)

                bindPreviousSearchNotice(holder, item)

                // PRコメントを表示するか？
                holder.setPrVisible(item.needsReview())

                // Synced items show the activity's used-mansion PR link; all other items hide the
                // PR comment area.
                if (item.isSynced) {
                    bindLinkText(holder
                        ,activity.usedMansionPrLinkText
                        ,activity.usedMansionPrLinkUrl
                        ,EstateCategory.USED_APARTMENT.type)
                } else {
                    holder.prCommentArea.visibility = View.GONE
                }

                //オプション情報の表示
                bindOptionalText(holder, item.commentSummary)

                bindTitleAndPrice(holder, item)

                return _view
            }
        }
    }

    override fun isDetailed(): Boolean {
        return true
    }


}
