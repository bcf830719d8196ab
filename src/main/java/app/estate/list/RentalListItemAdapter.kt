/*
 * Binds one rental building card in an estate list: a summary block, fixed room rows, a block of
 * extra rooms that can be expanded, and an image slider filled by a background ad request.
 * getItemView binds in a fixed order: bindSummary runs first and starts image loading through
 * loadStructureImages and bindItemView, then bindRoomRows, then bindEstateInfo. bindRoomRows fills
 * the fixed rows and then either shows the extra rows at once or wires a link that fetches more
 * rooms and opens them. Each room row goes through bindRoomRow, which shows only the fields whose
 * keys are in the loaded ScoreBoard and wires the favourite, checkbox and detail taps. Checkbox
 * state lives in the inherited itemMap, keyed by room display title and shared by the per-room and
 * select-all handlers. The item flags isCallRequested, isPublished and isVisible2 keep request and
 * expansion state across rebinds.
 */
package app.estate.list

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.facebook.drawee.view.SimpleDraweeView

import app.endpoints.ContentType
import app.endpoints.CustomField
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType

import app.listing.ActionCallback
import app.listing.ConditionListener
import app.listing.ListViewListener
import app.listing.ResultCallback2

import app.search3.ListingApiService
import app.api.RentAdsApiService

import app.estate.ui.EstateItemViewHolder2
import app.estate.ui.EstateViewHolder
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.estate.ui.RoomViewHolder

import app.listing2.PropertyGroup
import app.listing2.PropertyListing
import app.listing2.OrderDraft
import app.listing2.ScoreBoard
import app.listing2.SearchCondition

import app.alert.json.RentalParser

import app.util2.AnalyticsLogger
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils

import app.search4.NoticeTexts
import app.search4.PropertyCodes

import app.resource.StringIds

import app.customview.CustomViewSettingsLoader

import java.lang.reflect.Field

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.TopChildFragment

import org.json.JSONException
import org.json.JSONObject

/**
 * Renderer for rental cards; every constructor argument is passed unchanged to EstateListRenderer.
 */
open class RentalListItemAdapter(fragment: TopChildFragment, configuration: ListConfig, listViewListener: ListViewListener?, executeNotifyDataSetChanged: (() -> Unit)?, logger: EstateListEventListener?, listener: ItemActionListener?, groupFooterView: View?) : EstateListRenderer(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, listener, groupFooterView) {
    /**
     * Holds the showCheckbox value from the latest getItemView call. Click handlers and
     * showChildRows read this field when they run, so they see the latest value, not the value
     * from the bind that created them.
     */
    private var showCheckbox = true
    override fun getItemView(searchCondition: SearchCondition?, item: PropertyItem, position: Int, itemView: View, parenView: ViewGroup, showCheckbox: Boolean): View? {
        // Returns null without binding when no activity is attached or the item is not selectable,
        // so the caller gets no view in either case.
        val activity: TopActivity = topActivity ?: return null
        if (!isSelectable(item)) {
            return null
        }
        pagerContainer = parenView
        // A recycled view keeps its holder in the tag; a new holder is made only for a fresh view,
        // and it is stored in the tag further down.
        var holder: EstateViewHolder? = itemView.tag as? EstateViewHolder
        if (holder == null) {
            holder = EstateViewHolder(itemView)
        }
        this.showCheckbox = showCheckbox
        // 反転bitmap作成処理
        val mat: Matrix = Matrix()
        // Scaling x by -1 mirrors the bitmap horizontally, so one left-arrow resource gives both
        // arrows. The source and the mirrored bitmap are decoded again on every bind.
        mat.preScale(-1.0f, 1.0f)
        val light = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
        val onLeft: BitmapDrawable = BitmapDrawable(activity.resources, light)
        val onRight: BitmapDrawable = BitmapDrawable(activity.resources, Bitmap.createBitmap(light, 0, 0, light.width, light.height, mat, false))
        holder.leftArrow?.setImageDrawable(onLeft)
        holder.rightArrow?.setImageDrawable(onRight)
        itemView.tag = holder
        // The ScoreBoard is loaded on every bind. Its scores keys decide which optional fields
        // appear in the summary and in each room row.
        val config: ScoreBoard = CustomViewSettingsLoader(activity, intentManager).load(activity, null)
        // 基本情報表示処理
        bindSummary(holder, item, config)
        // 部屋情報表示処理
        bindRoomRows(holder, item, config)
        // 物件情報表示処理
        bindEstateInfo(holder, item)
        // Runs after the room rows are bound, so every RoomViewHolder registered by bindRoomRows
        // or showChildRows has its checkbox parent passed to hideView with the current flag.
        for (checkbox in holder.priceItemViews.values.map { it.checkboxText }) {
            hideView(checkbox?.parent as? View, showCheckbox)
        }
        return itemView
    }

    override fun inflateItemView(viewGroup: ViewGroup): View {
        // Inflated with a null root and attachToRoot false, so the layout's root view is returned
        // on its own and is not attached to viewGroup here.
        return LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.estate_list_list_item_rental, null, false)
    }

    /**
     * 物件のイメージを取得し、ViewHolderにバインドする。
     */
    override fun bindItemView(holder: EstateItemViewHolder2, item: PropertyItem, callback: ActionCallback?) {
        val activity: TopActivity = topActivity ?: return
        // 共通処理を呼ぶ
        super.bindItemView(holder, item, callback)
        // isCallRequested stops the ad request from being sent again on every rebind. It is set
        // before the request starts, and only onFailure or onCancel clear it.
        if (item.isCallRequested) {
            // 呼び出し済みの場合、イメージタグがあれば設定する
            bindImages(holder, item, false)
        } else {
            item.isCallRequested = true
            // APIを呼んでイメージの画像をバインドする
            val r = RentAdsApiService(activity, object : ResultCallback2 {
                override fun onResult(roomPropertyGroups: List<PropertyGroup>?) {
                    // A null result returns without binding and leaves isCallRequested true, so
                    // later binds take the branch above and show whatever tags the item already
                    // has.
                    if (roomPropertyGroups == null) {
                        return
                    }
                    item.isCallRequested = true
                    val listing: PropertyListing? = roomPropertyGroups.firstOrNull()
                    if (listing != null) {
                        // Tags are only appended, never cleared, so each successful response adds
                        // to the tags the item already holds.
                        item.tags.addAll(listing.propertyItems)
                    }
                    if (item.tags.isEmpty()) {
                        // タグが無い場合、物件画像と外観画像のURLが取得できていれば追加する。
                        val photoUrl = item.photoUrlValue
                        if (!photoUrl.isNullOrEmpty()) {
                            item.tags.add(photoUrl)
                        }
                        val imageUrl = item.imageUrl
                        if (!imageUrl.isNullOrEmpty()) {
                            item.tags.add(imageUrl)
                        }
                    }
                    // イメージの画像をバインドする
                    bindImages(holder, item, true)
                }

                override fun onFailure(): Boolean {
                    // Clearing the flag lets the next bind of this item send the request again.
                    item.isCallRequested = false
                    return false
                }

                override fun onCancel() {
                    item.isCallRequested = false
                }
            })
            r.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW) // エラーを表示しない
            // Asks for STRUCTURE content at the item's structure URL. The callback above binds
            // into the holder and item captured when this call was made.
            r.fetchAds(listOf(item.structureUrl ?: ""), ContentType.STRUCTURE, true)
        }
    }

    /**
     * Rebinds the slider from item.tags and hides the image group while the page and the arrows
     * change. The network callback passes isExists true so the slider adapter refreshes first. The
     * start page is tags.size * 50: 3 tags give page 150, and no tags give page 0.
     */
    private fun bindImages(holder: EstateItemViewHolder2, item: PropertyItem, isExists: Boolean) {
        // 差し替え中は非表示にする
        holder.groupImageLayout?.visibility = View.INVISIBLE
        if (isExists) {
            // バインド済みの画像を破棄
            holder.imageSlider?.adapter?.notifyDataSetChanged()
        }
        // 画像枚数×50 の位置に移動
        holder.imageSlider?.setCurrentItem(item.tags.size * 50, false)
        // 両サイドの矢印を切り替える
        bindImageArrows(holder, item)
        // A null or empty tag list skips the NoImage check completely, so the counter keeps its
        // current visibility.
        if (!ConditionJsonParser.isNullOrEmptyList(item.tags)) {
            // A tag containing "dir=NoImage" hides the counter, and it is never shown again here.
            if (item.tags.any { it.contains("dir=NoImage") }) {
                holder.pagerCount?.visibility = View.GONE
            }
        }
        // 表示に戻す
        holder.groupImageLayout?.visibility = View.VISIBLE
    }

    /**
     * Binds the rooms that do not fit in the fixed groupPrice rows into groupPriceOther, adding
     * rows when there are too few. For example, with 2 fixed rows and 5 rooms, rooms 2, 3 and 4 go
     * to groupPriceOther children 0, 1 and 2. Their holders are stored under keys 2, 3 and 4.
     */
    private fun showChildRows(holder: EstateViewHolder, item: PropertyItem, withAnimation: Boolean, config: ScoreBoard, showCheckbox: Boolean) {
        var index: Int = 0
        var itemIndex: Int = 0
        for (room in item.items) {
            // A room whose index still has a fixed child in groupPrice was already bound by
            // bindRoomRows, so only the rooms past that point are placed here.
            if (holder.groupPrice.getChildAt(index) == null) {
                var childView: View? = holder.groupPriceOther.getChildAt(itemIndex)
                itemIndex++
                // 行が足りなければ追加する
                if (childView == null) {
                    childView = LayoutInflater.from(topActivity).inflate(R.layout.estate_list_list_item_rental_room, null)
                    holder.groupPriceOther.addView(childView)
                }
                if (childView != null) {
                    // priceItemViews is keyed by the room's index in item.items, not by the child
                    // index in groupPriceOther. This lets the select-all handler find holders with
                    // item.items.indexOf.
                    if (!holder.priceItemViews.containsKey(index)) {
                        holder.priceItemViews.put(index, RoomViewHolder(childView))
                    }
                    val roomHolder: RoomViewHolder? = holder.priceItemViews[index]
                    if (roomHolder != null) {
                        bindRoomRow(holder, roomHolder, item, room, config)
                    }
                }
            }
            index++
        }
        holder.groupPriceOther.visibility = View.VISIBLE
        // With animation, the opener stays hidden during the slide. bindCheckboxes makes it
        // visible again, and runs only when the animation ends. fillAfter keeps the slid-in end
        // state on screen.
        if (withAnimation) {
            holder.groupPriceOtherOpener.visibility = View.GONE
            val cancel: View = holder.groupPriceOther
            // アニメーションを設定する
            val left: Animation = AnimationUtils.loadAnimation(topActivity, R.anim.slide_in_from_top) // 上から下に流れるアニメーション
            left.fillAfter = true
            left.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    // アニメーション終了後にCheckboxの設定をする
                    bindCheckboxes(holder, item)
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            cancel.startAnimation(left)
        } else {
            // アニメーションなしの場合は即時にCheckboxの設定をする
            bindCheckboxes(holder, item)
        }
        for (checkbox in holder.priceItemViews.values.map { it.checkboxText }) {
            hideView(checkbox?.parent as? View, showCheckbox)
        }
    }

    /**
     * Calls bindItemView first. bindItemView sets isCallRequested before it starts its own
     * request, so the flag is normally true when the check below runs. In that case the images are
     * bound straight from the tags already present. The request branch repeats bindItemView's
     * callback logic step by step.
     */
    private fun loadStructureImages(holder: EstateItemViewHolder2, item: PropertyItem, callback: ActionCallback?) {
        val activity: TopActivity = topActivity ?: return
        bindItemView(holder, item, callback)
        if (item.isCallRequested) {
            // 呼び出し済みの場合、イメージタグがあれば設定する
            bindImages(holder, item, false)
        } else {
            item.isCallRequested = true
            // APIを呼んでイメージの画像をバインドする
            val r = RentAdsApiService(activity, object : ResultCallback2 {
                override fun onResult(roomPropertyGroups: List<PropertyGroup>?) {
                    if (roomPropertyGroups == null) {
                        return
                    }
                    item.isCallRequested = true
                    val listing: PropertyListing? = roomPropertyGroups.firstOrNull()
                    if (listing != null) {
                        item.tags.addAll(listing.propertyItems)
                    }
                    if (item.tags.isEmpty()) {
                        val photoUrl = item.photoUrlValue
                        if (!photoUrl.isNullOrEmpty()) {
                            item.tags.add(photoUrl)
                        }
                        val imageUrl = item.imageUrl
                        if (!imageUrl.isNullOrEmpty()) {
                            item.tags.add(imageUrl)
                        }
                    }
                    // イメージの画像をバインドする
                    bindImages(holder, item, true)
                }

                override fun onFailure(): Boolean {
                    item.isCallRequested = false
                    return false
                }

                override fun onCancel() {
                    item.isCallRequested = false
                }
            })
            r.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW) // エラーを表示しない
            r.fetchAds(listOf(item.structureUrl ?: ""), ContentType.STRUCTURE, true)
        }
    }

    /**
     * Builds the underlined select-all label from the current itemMap and the item's count. When
     * typeLabel is "5", it reads "まとめてチェック(5件)" while any room is unchecked, and "まとめてチェックを外す(5件)"
     * once every room's display title is in itemMap.
     */
    private fun bindSelectAllCheckbox(holder: EstateViewHolder, item: PropertyItem) {
        val activity: TopActivity = topActivity ?: return
        // すべてチェック済みかどうか
        val isFavoriteAll: Boolean = item.items.all { itemMap.containsKey(it.displayTitle) }
        // テキストの表示を切り替える
        val text: String = "まとめてチェック" + (if (isFavoriteAll) "を外す" else "") + "(" + item.typeLabel + "件)"
        val spannable: Spannable = Spannable.Factory.getInstance().newSpannable(text)
        val underlineSpan: UnderlineSpan = UnderlineSpan()
        // getSpanFlags returns 0 for a span that is not yet attached, so the underline is set with
        // flags 0 over the whole text.
        spannable.setSpan(underlineSpan, 0, text.length, spannable.getSpanFlags(underlineSpan))
        holder.openerText.setText(spannable, TextView.BufferType.SPANNABLE)
        // Link colour invites checking the remaining rooms; gray marks that every room is already
        // checked.
        val color: Int = if (!isFavoriteAll) ResourcesCompat.getColor(activity.resources, R.color.link_color, null) else ResourcesCompat.getColor(activity.resources, R.color.gray, null)
        holder.openerText.setTextColor(color)
        holder.openerCheckIcon.setTextColor(color)
    }

    /**
     * Shows the select-all opener in its checkbox form and wires its tap, which checks or unchecks
     * every room of the item at once. The per-room holders updated here are the same ones bound by
     * bindRoomRows and showChildRows.
     */
    private fun bindCheckboxes(holder: EstateViewHolder, item: PropertyItem) {
        val activity: TopActivity = topActivity ?: return
        val checkbox: String =
            StringUtils.iconText(activity.resources.getString(R.string.icon_check_box))
        val favoriteCheckedColor: Int =
            ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color)
        val favoriteUnCheckedColor: Int =
            ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color)
        holder.groupPriceOtherOpener.visibility = View.VISIBLE
        holder.openerIcon.visibility = View.GONE
        holder.openerCheckIcon.visibility = View.VISIBLE
        // まとめてチェックの設定
        bindSelectAllCheckbox(holder, item)
        // まとめてチェックのクリック
        holder.groupPriceOtherOpener.setOnClickListener { view ->
            // すべてチェック済みかどうか
            val isFavoriteAll: Boolean = item.items.all { itemMap.containsKey(it.displayTitle) }
            // roomListのループ
            for (room in item.items) {
                // すべて選択状態であれば戻す処理をする
                val key: String = room.displayTitle
                // isFavoriteAll is read once before the loop, so a single tap either clears every
                // room or checks rooms. It never does both in one tap.
                if (isFavoriteAll) {
                    // チェックリストから削除
                    itemMap.remove(key)
                    // 部屋のCheckボタンも戻す。
                    val idx: Int = item.items.indexOf(room)
                    // The row is looked up by the room's index in item.items. A room without a
                    // bound holder is only removed from itemMap, and nothing on screen changes for
                    // it.
                    val roomHolder: RoomViewHolder? = holder.priceItemViews[idx]
                    val checkboxText = roomHolder?.checkboxText
                    checkboxText?.text = checkbox
                    checkboxText?.setTextColor(
                        favoriteUnCheckedColor
                    )
                    hideView(checkboxText?.parent as? View, showCheckbox)
                } else {
                    // checkRequestLimit is asked before each room. Once it fails, the rest of the
                    // rooms stay unchecked, and the label refresh, button update and log below
                    // still run.
                    if (!checkRequestLimit()) {
                        // 上限に達したため処理しない
                        break
                    }
                    // チェックリストに無ければ追加する
                    if (!itemMap.containsKey(key)) {
                        // The select-all path keys itemMap by displayTitle. An entry that is
                        // already present keeps its old value.
                        itemMap[key] =
                            EstateMapper.toEstateInfoFromGroup(room)
                    }
                    // 部屋のCheckボタンも変更する。
                    val idx: Int = item.items.indexOf(room)
                    val childHolder: RoomViewHolder? = holder.priceItemViews[idx]
                    val checkboxText = childHolder?.checkboxText
                    // Both branches set the same icon glyph; only the colour tells a checked row
                    // from an unchecked one.
                    checkboxText?.text = checkbox
                    checkboxText?.setTextColor(
                        favoriteCheckedColor
                    )
                    hideView(checkboxText?.parent as? View, showCheckbox)
                }
            }
            // テキストの表示を切り替える
            bindSelectAllCheckbox(holder, item)
            // ボタン表示有無の切り替え
            updateButtonGroupVisibility()
            // ログ送信
            val type: String = if (isFavoriteAll) "2" else "1"
            // The log type is "2" for clearing all and "1" for checking, even when the limit
            // stopped the loop early.
            logger?.onLogEvent(listKind, type, "estlist", "group_check_rent")
        }
    }

    /**
     * Binds the fixed groupPrice rows from the first rooms, then sets up the overflow block based
     * on the item's total count in typeLabel. The overflow block is either expanded at once
     * through showChildRows, or given a link that loads and reveals more rooms.
     */
    private fun bindRoomRows(holder: EstateViewHolder, item: PropertyItem, config: ScoreBoard) {
        val activity: TopActivity = topActivity ?: return
        val childrenCount: Int = holder.groupPrice.childCount
        var index: Int = 0
        while (index < childrenCount) {
            // Each fixed child gets one cached RoomViewHolder under its index. Children past the
            // number of rooms are hidden: with 3 fixed rows and 1 room, rows 1 and 2 are set to
            // GONE.
            val view: View = holder.groupPrice.getChildAt(index) ?: break
            if (!holder.priceItemViews.containsKey(index)) {
                holder.priceItemViews.put(index, RoomViewHolder(view))
            }
            val room: RoomDetail? = item.items.getOrNull(index)
            if (room != null) {
                val roomHolder: RoomViewHolder? = holder.priceItemViews[index]
                if (roomHolder != null) {
                    bindRoomRow(holder, roomHolder, item, room, config)
                }
            } else {
                // 部屋のViewを表示しない
                view.visibility = View.GONE
            }
            index++
        }
        // A total count of 2 or fewer leaves nothing for the overflow block, so the block and its
        // opener are both hidden.
        if (StringUtils.toIntOrDefault(item.typeLabel) <= 2) {
            holder.groupPriceOther.visibility = View.GONE
            holder.groupPriceOtherOpener.visibility = View.GONE
        } else {
            // Every overflow row is hidden first, so rows left from a previously bound item do not
            // show. bindRoomRow makes each row it binds visible again.
            val childrenCountOther: Int = holder.groupPriceOther.childCount
            var index: Int = 0
            while (index < childrenCountOther) {
                val view: View? = holder.groupPriceOther.getChildAt(index)
                if (view != null) {
                    view.visibility = View.GONE
                }
                index++
            }
            holder.groupPriceOther.visibility = View.VISIBLE
            holder.groupPriceOtherOpener.visibility = View.VISIBLE
            // isPublished marks an item the user has already expanded. Such an item is redrawn
            // with its extra rows and no animation.
            if (item.isPublished) {
                showChildRows(holder, item, false, config, showCheckbox)
            } else {
                holder.openerCheckIcon.setTextColor(
                    ResourcesCompat.getColor(
                        activity.resources,
                        R.color.link_color,
                        null
                    )
                )
                holder.openerText.setTextColor(
                    ResourcesCompat.getColor(
                        activity.resources,
                        R.color.link_color,
                        null
                    )
                )
                // テキストの表示を切り替える
                val more: String = "もっと見る"
                var countStr: String = ""
                // The hidden count is the total minus the 2 fixed rows, then bucketed. A total of
                // 9 leaves 7 hidden and shows "(5+件)". A total of 27 leaves 25 and shows "(20+件)".
                // A total of 5 leaves 3 and shows no count.
                val othersCount: Int = StringUtils.toIntOrDefault(item.typeLabel) - 2
                if ((5 <= othersCount) && (othersCount < 10)) {
                    countStr = "(5+件)"
                } else if (10 <= othersCount) {
                    countStr = "(" + (othersCount - othersCount % 10) + "+件)"
                }
                val text: String = more + countStr
                val spannable: Spannable = Spannable.Factory.getInstance().newSpannable(text)
                val underlineSpan: UnderlineSpan = UnderlineSpan()
                spannable.setSpan(underlineSpan, 0, text.length, spannable.getSpanFlags(underlineSpan))
                holder.openerText.setText(spannable, TextView.BufferType.SPANNABLE)
                // もっと見るリンクのクリック
                holder.groupPriceOtherOpener.setOnClickListener { view ->
                    if (!fragment.isAdded) {
                        return@setOnClickListener
                    }
                    if (!item.isPublished) {
                        // ログ送信
                        AnalyticsLogger.sendScreenLog(
                            activity,
                            listKind,
                            "estlist",
                            "more",
                            "0",
                            null
                        )
                        // isPublished is set before any request, so more taps while it is in
                        // flight go to the else branch and only refresh the select-all label.
                        item.isPublished = true
                        // isVisible2 means an earlier response already merged the extra rooms, so
                        // they are shown from memory without another request.
                        if (item.isVisible2) {
                            showChildRows(holder, item, true, config, showCheckbox)
                            return@setOnClickListener
                        }
                        val service: ListingApiService = ListingApiService(activity)
                        service.requestByItem(item, null, object : ConditionListener {
                            override fun onSuccess(response: JSONObject?) {
                                // A parse failure gives an empty list, so summary is null and no
                                // rows are added or shown, and isPublished is cleared so a later
                                // tap loads again. listener is still notified.
                                val roomPropertySummaries: List<OrderDraft> = try {
                                    RentalParser.parseSummaries(response ?: JSONObject())
                                } catch (e: JSONException) {
                                    item.isPublished = false
                                    emptyList()
                                }
                                val summary: OrderDraft? = roomPropertySummaries.firstOrNull()
                                if (summary != null) {
                                    item.isVisible2 = true
                                    // Names are collected before the merge, so only rooms already
                                    // on the item are skipped. Two rooms with the same title
                                    // inside one response are both added.
                                    val existingNames = item.items.map { it.displayTitle }.toSet()
                                    for (s in roomPropertySummaries) {
                                        for (draft in s.items) {
                                            val room = draft.build()
                                            if (!existingNames.contains(room.displayTitle)) {
                                                item.items.add(room)
                                            }
                                        }
                                    }
                                    showChildRows(holder, item, true, config, showCheckbox)
                                    // The whole adapter is told to redraw after this item gained
                                    // rooms.
                                    this@RentalListItemAdapter.notifyDataSetChanged()
                                    //　外側の件数を優先して表示
                                    if (summary.status != item.typeLabel) {
                                        // From the next bind on, the overflow count text and the
                                        // select-all label are computed from this replaced value.
                                        item.typeLabel = summary.status
                                    }
                                }
                                // The listener is notified on every successful response, including
                                // one that added no rooms.
                                listener?.onItemAction(item)
                            }

                            override fun onFailure(error: OkHttpCommonManager.Result?) {
                                // On failure, isPublished stays true and the rooms already on the
                                // item are shown with animation, so later taps on this link take
                                // the else branch.
                                showChildRows(holder, item, true, config, showCheckbox)
                            }
                        })
                    } else {
                        // まとめてチェックの設定
                        bindSelectAllCheckbox(holder, item)
                    }
                }
            }
        }
    }

    /**
     * Fills one room row in the custom layout and hides the normal layout of the row. Each
     * optional field row is shown only when its key is in settings.scores, and is hidden
     * otherwise. The method ends by wiring the favourite area, the checkbox and the tap that opens
     * the detail screen.
     */
    private fun bindRoomRow(holder: EstateViewHolder, roomHolder: RoomViewHolder, item: PropertyItem, room: RoomDetail, settings: ScoreBoard) {
        // 通常の表示部分を隠す
        val normalItem: View = roomHolder.normalItem ?: return
        val customView: RelativeLayout = roomHolder.customItem ?: return
        normalItem.visibility = View.GONE
        customView.visibility = View.VISIBLE
        // 管理費/礼金/敷金などの情報を追加
        if (customView.childCount <= 0) {
            // The custom content is inflated only on the first bind of this row. Later binds reuse
            // the child and change only texts, images and visibility.
            val childView: View = layoutInflater.inflate(R.layout.estate_list_list_item_rental_custom_room, null)
            val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            customView.addView(childView, params)
        }
        // 所在階
        var rowElm: View? = customView.findViewById(R.id.row_floor)
        if (rowElm != null) {
            // The floor row depends on CustomField.FLOOR_NAME, while the other text rows below are
            // keyed by plain string names.
            if (settings.scores.containsKey(CustomField.FLOOR_NAME.key)) {
                setRowText(rowElm, "所在階", room.shortTitle)
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 間取り
        rowElm = customView.findViewById(R.id.row_room_layout)
        if (rowElm != null) {
            // The floor-plan row has no settings key and is always shown.
            setRowText(rowElm, "間取り", room.subtitle2)
        }
        // 賃料/管理費等
        rowElm = customView.findViewById(R.id.row_price1)
        if (rowElm != null) {
            if (settings.scores.containsKey("price1")) {
                val activity: TopActivity? = topActivity
                if (activity != null) {
                    // Builds "rent / fee" with both halves in the custom price style. If no
                    // activity is attached, setRowText is not called and the row keeps whatever it
                    // showed before.
                    val str: SpannableStringBuilder = SpannableStringBuilder()
                    StringUtils.appendStyled(
                        str,
                        activity,
                        StringUtils.toDisplayText(EstateTextFormatter.orFallback(room.roomLayout)),
                        R.style.estate_list_custom_price
                    )
                    str.append(" / ")
                    StringUtils.appendStyled(
                        str,
                        activity,
                        StringUtils.toDisplayText(EstateTextFormatter.orFallback(room.stationName)),
                        R.style.estate_list_custom_price
                    )
                    setRowText(rowElm, "賃料/管理費等", str)
                }
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 敷金/礼金
        rowElm = customView.findViewById(R.id.row_price2)
        if (rowElm != null) {
            if (settings.scores.containsKey("price2")) {
                setRowText(rowElm, "敷金/礼金", room.areaName + " / " + room.stationLine)
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 専有面積
        rowElm = customView.findViewById(R.id.row_monopoly_area)
        if (rowElm != null) {
            if (settings.scores.containsKey("monopolyArea")) {
                setRowText(rowElm, "専有面積", room.floorNumber)
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 物件種目
        rowElm = customView.findViewById(R.id.row_group_name)
        if (rowElm != null) {
            if (settings.scores.containsKey("groupName")) {
                // Maps the building type code to a label: "1", "2" and "3" get their own names,
                // and any other value, null included, shows "-".
                val buildType: String = when (room.buildingType) {
                    "3" -> "アパート"
                    "2" -> "戸建て"
                    "1" -> "マンション"
                    else -> "-"
                }
                setRowText(rowElm, "物件種目", buildType)
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 方位
        rowElm = customView.findViewById(R.id.row_direction)
        if (rowElm != null) {
            if (settings.scores.containsKey("direction")) {
                setRowText(rowElm, "方位", StringUtils.toDisplayText(room.address2))
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 設備
        rowElm = customView.findViewById(R.id.row_pick_outs)
        if (rowElm != null) {
            if (settings.scores.containsKey("pickOuts")) {
                val condition: MutableList<String> = ArrayList<String>()
                val activity: TopActivity? = topActivity
                if (activity != null) {
                    // Each code is turned into the name "condition_<code>" and looked up as a
                    // field of StringIds to get a string resource id. For example, code 12 looks
                    // for the field condition_12.
                    for (conditionCode in room.imageUrls) {
                        val fieldName: String = "condition_$conditionCode"
                        try {
                            // getField finds only public fields, and getInt(null) needs a static
                            // int field. A code with no matching field is skipped without any
                            // message.
                            val fId: Field = StringIds::class.java.getField(fieldName)
                            val strId: Int = fId.getInt(null)
                            condition.add(activity.resources.getString(strId))
                        } catch (e: NoSuchFieldException) {
                        } catch (e: IllegalAccessException) {
                        }
                    }
                }
                // The facility names found are joined with " / ". If none were found, the row
                // shows "特になし" and not a blank value.
                setRowText(rowElm, "設備", if (!condition.isEmpty()) TextUtils.join(" / ", condition) else "特になし")
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 駐車場
        rowElm = customView.findViewById(R.id.row_parking)
        if (rowElm != null) {
            if (settings.scores.containsKey("parking")) {
                setRowText(rowElm, "駐車場", room.url)
            } else {
                setRowText(rowElm, isVisible = false)
            }
        }
        // 間取り画像
        val rowElm2: SimpleDraweeView? = customView.findViewById(R.id.row_room_image)
        if (rowElm2 != null) {
            if (settings.scores.containsKey(CustomField.ROOM_IMAGE.key)) {
                // The floor-plan image comes from room.title. An empty or null value shows the
                // no_image placeholder.
                setImageUri(rowElm2, room.title)
            } else {
                setImageUri(rowElm2, isVisible = false)
            }
        }
        // お気に入りチェックボタン
        bindFavoriteArea(roomHolder, room, item)
        bindFavoriteButton(holder, roomHolder, room, item)
        // 詳細へ移動するリンク
        roomHolder.rootView.setOnClickListener(View.OnClickListener { view ->
            // ログ送信
            logger?.onItemSelected(listKind, null, item, room)
            // Opens the room's detail screen with its name, display title, subtitle and URL,
            // turning nulls into empty strings.
            val fragment: EstateDetailFragment4 = EstateDetailFragment4.Companion.newInstance(
                room.roomName ?: "",
                room.displayTitle,
                room.subtitle ?: "",
                room.roomUrl ?: "",
                false,
                false,
                true,
                AnalyticsLogger.DisplayMode.LIST
            )
            FragmentNavigator.replaceFragment(topActivity, fragment, null, true)
        })
        // Makes the row visible again, which undoes the hiding done by bindRoomRows or
        // bindRoomRows' overflow pass when this row is reused.
        roomHolder.rootView.visibility = View.VISIBLE
    }

    /**
     * Fills the card header: name, commute time, image group, address, structure, access lines,
     * building age and the note marker. Each optional part is shown only when its CustomField key
     * is in settings.scores.
     */
    private fun bindSummary(holder: EstateViewHolder, item: PropertyItem, settings: ScoreBoard) {
        val activity: TopActivity = topActivity ?: return
        // 物件名
        holder.nameTextView.setText(item.headline)
        // 通勤時間の表示
        if ((SearchKindType.SEARCH_COMMUTE.code == contract?.code) && !TextUtils.isEmpty(item.areaName)) {
            // The commute line appears only for a commute search with a non-empty areaName. It
            // joins the station name, the minutes in areaName and "分", so an areaName of "25" ends
            // in "25分".
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text = commutingTime?.stName + " " + item.areaName + "分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }
        // 外観画像の表示有無
        if (settings.scores.containsKey(CustomField.IMG.key)) {
            // Starts image loading, which may fire the ad request, before the image group is
            // shown.
            loadStructureImages(holder, item, null)
            holder.groupImageLayout?.visibility = View.VISIBLE
        } else {
            holder.groupImageLayout?.visibility = View.GONE
        }
        // 住所
        holder.addressIcon.visibility = View.GONE
        if (settings.scores.containsKey(CustomField.ADDRESS.key)) {
            holder.addressTextView?.text = item.owner
            holder.addressTextView?.setTextColor(
                ResourcesCompat.getColor(
                    activity.resources,
                    R.color.black,
                    null
                )
            )
            holder.addressTextView?.visibility = View.VISIBLE
        } else {
            holder.addressTextView?.visibility = View.GONE
        }
        // 構造の表示有無の設定
        if (settings.scores.containsKey(CustomField.CON_METHOD.key)) {
            holder.structureName.visibility = View.VISIBLE
            // The structure code in agencyName is looked up in PropertyCodes' table. A code with
            // no entry leaves only the "構造：" prefix.
            holder.structureName.text = "構造：" + (PropertyCodes.getStructureTypes()[item.agencyName] ?: "")
        } else {
            holder.structureName.visibility = View.GONE
        }
        // アクセスの表示有無の設定
        if (settings.scores.containsKey(CustomField.ACCESS.key)) {
            holder.addressArea?.visibility = View.VISIBLE
            var index: Int = 0
            // Up to three transport lines are taken from item.photos by position. A missing entry
            // or a null list blanks that line; it is never hidden.
            for (textview in listOf<TextView?>(holder.transportTextView1, holder.transportText1, holder.transportText2)) {
                if (textview != null) {
                    textview.text = item.photos?.getOrNull(index)?.source ?: ""
                }
                index++
            }
        } else {
            holder.addressArea?.visibility = View.GONE
        }
        // 築年数の表示有無の設定
        if (settings.scores.containsKey(CustomField.YEARS_OLD.key)) {
            holder.yearsText.text = StringUtils.formatYearsOld(item.timeZone, item.roomTypeText)
            holder.yearsOldArea.visibility = View.VISIBLE
        } else {
            holder.yearsOldArea.visibility = View.GONE
        }
        // 注釈の表示有無
        val hasAsterisk: Boolean = item.items.any { room ->
            EstateTextFormatter.containsNoteMark(room.roomLayout) ||
                EstateTextFormatter.containsNoteMark(room.stationName) ||
                EstateTextFormatter.containsNoteMark(room.areaName) ||
                EstateTextFormatter.containsNoteMark(room.stationLine)
        }
        // The note line shows if any room's rent, fee, deposit or key money text contains the note
        // mark checked by EstateTextFormatter.
        holder.asteriskText.visibility = if (hasAsterisk) View.VISIBLE else View.GONE
    }

    /**
     * Shows the stored favourite state of the room and toggles it on tap. The state read on each
     * bind is copied into room.isFavorite, and the click handler checks and flips that copy
     * afterwards.
     */
    private fun bindFavoriteArea(roomHolder: RoomViewHolder, room: RoomDetail, item: PropertyItem) {
        val activity: TopActivity = topActivity ?: return
        val favoriteOn: View = roomHolder.favoriteOn ?: return
        val favoriteOff: View = roomHolder.favoriteOff ?: return
        // お気に入り表示の有無
        if (FavoriteHelper.isGroupFavorite(activity, room)) {
            favoriteOn.visibility = View.VISIBLE
            favoriteOff.visibility = View.INVISIBLE
            room.isFavorite = true
        } else {
            favoriteOn.visibility = View.INVISIBLE
            favoriteOff.visibility = View.VISIBLE
            room.isFavorite = false
        }
        // 「お気に入りに保存」タッチ領域の処理
        roomHolder.favoriteButtonArea?.setOnClickListener(View.OnClickListener { view ->
            if (!fragment.isAdded) {
                return@OnClickListener
            }
            // お気に入り判断
            if (!room.isFavorite) {
                // When the favourite store is full, adding is refused. The user gets a dialog, and
                // neither the state nor the icon changes.
                if (favoriteManager.isFull()) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                    builder.setTitle("お気に入り登録")
                    builder.setMessage(NoticeTexts.favoriteLimit)
                    builder.setPositiveButton("閉じる") { di, i ->
                    }
                    val dialog: AlertDialog = builder.show()
                    activity.loginSessionManager.addDialog(dialog)
                    return@OnClickListener
                }
                logger?.onCommentRequested(listKind, null, room.subtitle, item, room)
                FavoriteHelper.addFromGroup(activity, room)
                room.isFavorite = true
                SearchViewHelper.updateReviewCounter(activity)
                showFooterAnimation()
            } else {
                FavoriteHelper.removeGroup(activity, room)
                room.isFavorite = false
            }
            // Updates the tapped view from the room's new favourite state. This runs after both
            // adding and removing.
            updateFavoriteState(view, room.isFavorite)
        })
    }

    /**
     * Wires the per-room compare checkbox to itemMap, using the room's display title as the key.
     * The initial colour shows whether that title is already in itemMap.
     */
    private fun bindFavoriteButton(holder: EstateViewHolder, roomHolder: RoomViewHolder, room: RoomDetail, item: PropertyItem) {
        val activity: TopActivity = topActivity ?: return
        // The room's display title key; a tap is ignored when it is empty.
        val name: String = room.displayTitle
        val checkboxText = roomHolder.checkboxText ?: return
        // チェック表示の有無
        checkboxText.setTextColor(ContextCompat.getColor(activity, if (itemMap.containsKey(name)) R.color.favorite_checkbox_on_color else R.color.favorite_checkbox_off_color))
        checkboxText.setOnClickListener(View.OnClickListener { v ->
            if (name.isEmpty()) {
                return@OnClickListener
            }
            // チェックボタンのアイコンを切り替える
            if (itemMap.containsKey(name)) {
                checkboxText.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.favorite_checkbox_off_color
                    )
                )
                itemMap.remove(name)
                logger?.onFavoriteChanged(listKind, "2", EstateCategory.RENTAL)
            } else {
                // Checking a room needs checkRequestLimit to pass. If it fails, the tap changes
                // nothing, but the label refresh and button update below still run.
                if (checkRequestLimit()) {
                    checkboxText.setTextColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.favorite_checkbox_on_color
                        )
                    )
                    itemMap.put(name, EstateMapper.toEstateInfoFromGroup(room))
                    logger?.onFavoriteChanged(listKind, "1", EstateCategory.RENTAL)
                }
            }
            // テキストの表示を切り替える
            if (item.isPublished) {
                // The select-all label exists only on an expanded item, so it is refreshed only
                // when isPublished is set.
                bindSelectAllCheckbox(holder, item)
            }
            // ボタン表示有無の切り替え
            updateButtonGroupVisibility()
        })
    }

    /**
     * Shows or hides a SimpleDraweeView. A visible view with a null or empty uri shows the
     * no_image placeholder, and a hidden view has its drawable cleared.
     */
    private fun setImageUri(view: SimpleDraweeView, uri: String? = "", isVisible: Boolean = true) {
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (uri != null && !uri.isEmpty()) {
            view.setImageURI(uri)
        } else {
            if (isVisible) {
                view.setActualImageResource(R.drawable.no_image)
            } else {
                view.setImageDrawable(null)
            }
        }
    }

    /**
     * Sets the title and value of one field row, or hides the row when isVisible is false. When
     * hidden, the title is still written, and is blank with the default argument.
     */
    private fun setRowText(
        resId: View,
        title: String = "",
        value: CharSequence? = "",
        isVisible: Boolean = true
    ) {
        resId.visibility = if (isVisible) View.VISIBLE else View.GONE
        resId.findViewById<TextView>(R.id.item_title).setText(title)
        // A String value goes through orFallback and toDisplayText. Any other CharSequence, such
        // as the styled rent text, is kept as given, and null shows as empty.
        resId.findViewById<TextView>(R.id.item_value).setText(if (value is String) StringUtils.toDisplayText(EstateTextFormatter.orFallback(value)) else value ?: "")
    }
}
