/*
 * Runs a list adapter for rental buildings, where each row holds a building item, its rooms, an
 * image pager and controls for checking rooms singly or as a group. createItemView and
 * getRentalView first route special items to other row kinds, then reuse or inflate a rental row
 * and fill it through setUpCommonItems and setupRoomViewArea. When a row has more rooms than its
 * fixed slots, the opener either shows rooms already loaded or starts a ListingApiService request;
 * RoomListLoadCallback merges the result and calls showRoomItems, which turns the opener into a
 * check-all control through setUpGroupCheck. Room selection lives in fragment.selectedItems, keyed
 * by each room's displayTitle and shared by the single checks, the check-all control and its
 * label. The grouped flag picks the saved or search score board, and in group mode the folded
 * section is hidden and click handlers are stripped.
 */
package app.estate.ui

import android.app.AlertDialog
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.facebook.drawee.view.SimpleDraweeView
import org.json.JSONException
import org.json.JSONObject
import app.alert.json.RentalParser
import app.endpoints.ContentType
import app.endpoints.CustomField
import app.endpoints.SearchKindType
import app.listing.ActionCallback
import app.listing.ConditionListener
import app.listing.ListViewListener
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.listing2.ScoreBoard
import app.resource.StringIds
import app.search3.ListingApiService
import app.api.RentAdsApiService
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.util2.AnalyticsLogger
import app.listing2.OrderDraft
import app.util2.EstateFormatter
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateListFragment

class RentalListAdapter(
    activity: TopActivity,
    fragment: EstateListFragment,
    listViewListener: ListViewListener?
) : EstateListAdapter5(activity, fragment, listViewListener) {

    override fun isDetailed(): Boolean = true

    /**
     * Changed only through setGroupMode. When true, rows use intentManager.savedFilter instead of
     * searchFilter, favorite items are not sent to createEmgView, the folded-rooms section and its
     * opener stay hidden, the pager block is shown, and click and touch handlers on the row and
     * its rooms are removed.
     */
    private var grouped = false

    /**
     * Handles the full room list requested by the opener in setupRoomViewArea. It keeps the item,
     * adapter, holder and score board captured when the request was made, and applies the result
     * to that holder.
     */
    private class RoomListLoadCallback(
        private val item: PropertyItem,
        private val adapter: RentalListAdapter,
        private val holder: EstateViewHolder,
        private val scoreBoard: ScoreBoard
    ) : ConditionListener {

        override fun onSuccess(jsonObject: JSONObject?) {
            // A null response is parsed as an empty JSONObject rather than being skipped.
            val groups = try {
                RentalParser.parseSummaries(jsonObject ?: JSONObject())
            } catch (e: JSONException) {
                // A parse failure leaves the item folded so the opener can load the rooms again.
                item.isPublished = false
                return
            }

            // Only the first group's presence and status are checked. With no groups nothing
            // changes, and isPublished stays true as the opener set it.
            val dummyGroup = groups.firstOrNull()
            if (dummyGroup != null) {
                // 追加読み込みしたグループ以外の項目がある場合は結果とマージする
                item.isVisible2 = true
                // Titles of the rooms the item already holds. A loaded room whose title is in this
                // set is skipped, so rooms already in the fixed slots are not added twice.
                // Example: the item holds A and B, and the response has A, B, C and D, so the
                // items become A, B, C, D.
                val ids = mutableSetOf<String?>()
                for (roomDetail in item.items) {
                    ids.add(roomDetail.displayTitle)
                }

                for (groupDraft in groups) {
                    for (itemDraft in groupDraft.items) {
                        val detail = itemDraft.build()
                        if (!ids.contains(detail.displayTitle)) {
                            item.items.add(detail)
                        }
                    }
                }

                // Shows the merged rooms with the slide-in animation. When the animation ends,
                // setUpGroupCheck turns the opener into the check-all control.
                RentalListAdapter.showRoomItemsFor(adapter,holder, item, true, scoreBoard)
                adapter.notifyDataSetChanged()
                // When the first group's status differs from typeLabel, the status is stored in
                // typeText and the fragment's estateInfoList is reassigned from the adapter's
                // items.
                if (dummyGroup.status != item.typeLabel) {
                    item.typeText = dummyGroup.status
                    adapter.fragment.estateInfoList = adapter.items
                }
            }
        }

        /**
         * On failure the section still opens with whatever rooms the item already holds, and the
         * opener becomes the check-all control after the animation.
         */
        override fun onFailure(result: OkHttpCommonManager.Result?) {
            RentalListAdapter.showRoomItemsFor(adapter, holder, item, true, scoreBoard)
        }
    }

    /**
     * Handles the ads requested in bindPagerAdapter for the item's structure. It fills item.tags,
     * whose size bindImagePager uses to place the slider.
     */
    private class RentalItemLoadCallback(
        private val item: PropertyItem,
        private val adapter: RentalListAdapter,
        private val holder: EstateItemViewHolder2
    ) : ResultCallback2 {
        override fun onResult(groups: List<PropertyGroup>?) {
            // A null result returns before anything is touched, so isCallRequested stays true from
            // bindPagerAdapter and later binds skip the request.
            if (groups == null) return
            item.isCallRequested = true

            val dummyGroup = groups.firstOrNull()
            if (dummyGroup != null) {
                // 画像のURLを格納
                item.tags.addAll(dummyGroup.rooms)
            }

            // 画像とtagがない場合データなしのimgをセットするために値をセット
            if (item.tags.isEmpty()) {
                // The photo URL and then the image URL, when it differs, are added only when the
                // loaded rooms gave no tags.
                val photoUrl = item.photoUrlValue
                if (photoUrl != null && photoUrl.length > 0) {
                    item.tags.add(photoUrl)
                }
                val imageUrl = item.imageUrl
                if (imageUrl != null && imageUrl.length > 0 && imageUrl != photoUrl) {
                    item.tags.add(imageUrl)
                }
            }
            // update=true makes bindImagePager notify the slider's adapter before it resets the
            // page.
            RentalListAdapter.bindImagePagerFor(adapter, holder,  item, true)
        }

        override fun onCancel() {
            // Clearing the flag lets the next bindPagerAdapter call request the ads again.
            item.isCallRequested = false
        }

        override fun onFailure(): Boolean {
            // Same reset as onCancel, so a failed load is retried on the next bind.
            item.isCallRequested = false
            return false
        }
    }

    /**
     * The image area is hidden while the slider is refreshed and shown again at the end. The page
     * is set to tags.size * 50; with 3 tags that is 150, a multiple of the tag count, so the page
     * modulo the count is 0. With no tags it is 0.
     */
    private fun bindImagePager(holder: EstateItemViewHolder2, item: PropertyItem, update: Boolean) {
        // 読み込み中の状態を処理
        holder.groupImageLayout?.setVisibility(View.INVISIBLE)
        // 更新してポジションを中央付近に
        if (update) {
            holder.imageSlider?.getAdapter()?.notifyDataSetChanged()
        }
        holder.imageSlider?.setCurrentItem(item.tags.size * 50, false)
        updatePagingDescription(holder, item)
        // A tag containing "dir=NoImage" hides the page counter.
        if (!ConditionJsonParser.isNullOrEmptyList(item.tags) && item.tags.any { it.contains("dir=NoImage") }) {
            holder.pagerCount?.setVisibility(View.GONE)
        }
        // In group mode the pager block is shown with its click listener removed.
        if (grouped) {
            holder.pagerBlock?.setVisibility(View.VISIBLE)
            holder.pagerBlock?.setOnClickListener(null)
        }
        holder.groupImageLayout?.setVisibility(View.VISIBLE)
    }

    /**
     * Always runs the base binding first, then loads ads at most once per item. isCallRequested is
     * set before the request, so binds made while it is running or after it succeeded only call
     * bindImagePager, without update.
     */
    override fun bindPagerAdapter(
        holder: EstateItemViewHolder2,
        item: PropertyItem,
        callback: ActionCallback?
    ) {
        super.bindPagerAdapter(holder, item, callback)
        if (item.isCallRequested) {
            bindImagePager(holder, item, false)
            return
        }
        item.isCallRequested = true

        val loader = RentAdsApiService(activity, RentalItemLoadCallback(item, this, holder))
        loader.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        // A null structureId is sent as an empty string, and the loader's error display is set to
        // NOT_SHOW.
        loader.fetchAds(listOf(item.structureId ?: ""), ContentType.STRUCTURE, true)
    }

    /**
     * Picks the row kind in a fixed order: isFavorite outside group mode, isExcluded, footerItem,
     * items whose lineTextValue has lines, and items with children. Only items passing all of
     * these get the rental row. A null item becomes an enabled, empty PropertyItem, and sortOrder
     * is set to the position before any branch.
     */
    override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v: View? = convertView
        setPagerContainer(parent)

        var item = getItem(position)
        if (item == null) {
            item = PropertyItem()
            item.isEnabled = true
        }
        item.sortOrder = position

        if (item.isFavorite && !grouped) {
            return createEmgView(parent, convertView)
        } else if (item.isExcluded) {
            return createLoadingView(parent)
        } else if (item.footerItem) {
            return createFooterView()
        } else if (StringUtils.countLines(item.lineTextValue) > 0) {
            return createRegionalMigrationView(parent, item)
        } else if (item.hasChildren()) {
            return createBulkInquiryView(parent, item)
        }

        // A convertView is reused only when its tag is an EstateViewHolder and it is attached to a
        // window. Otherwise a new row is inflated, and its arrows get the adapter's leftArrow and
        // rightArrow drawables.
        if (v == null || (v.getTag() !is EstateViewHolder) || !v.isAttachedToWindow) {
            v = inflater.inflate(R.layout.estate_list_list_item_rental, parent, false)
            val viewHolder = EstateViewHolder(v)
            if (viewHolder.leftArrow != null) viewHolder.leftArrow!!.setImageDrawable(leftArrow)
            if (viewHolder.rightArrow != null) viewHolder.rightArrow!!.setImageDrawable(rightArrow)
            v.setTag(viewHolder)
        }

        val holder = v.getTag() as EstateViewHolder

        // The score board decides which info rows and image blocks appear in every room and in the
        // common area.
        val scoreBoard = if (grouped) intentManager.savedFilter else intentManager.searchFilter
        setUpCommonItems(holder, item, scoreBoard)
        // hideSelection=false lets setupRoomView fill the view-count area of each room.
        setupRoomViewArea(holder, item, scoreBoard, false)
        bindPreviousSearchNotice(holder, item)
        bindTitleAndPrice(holder, item)

        if (grouped) {
            // Group-mode clean-up runs after binding so that it overrides listeners set by the
            // setup calls above.
            v!!.setOnClickListener(null)
            // 子要素の各ボタン類のenabledを設定する
            val groups: MutableList<ViewGroup> = ArrayList<ViewGroup>()
            groups.add(v.findViewById<ViewGroup>(R.id.group_price))
            groups.add(v.findViewById<ViewGroup>(R.id.group_price_other))
            for (vg in groups) {
                for (j in 0..<vg.getChildCount()) {
                    val child: View? = vg.getChildAt(j)
                    // 子要素のレイアウトがinclude使用のためnullとなる可能性があるのでチェック
                    if (child == null) continue

                    val room = child.findViewById<ViewGroup?>(R.id.estate_list_item_room_info_main)
                    if (room == null) continue
                    // Returning true from the touch listener consumes every touch on the room's
                    // main area, so its own click handler never fires in group mode.
                    room.setOnTouchListener(View.OnTouchListener { v1: View?, event: MotionEvent? -> true })
                }
            }
            // Favorite and check clicks are removed on every cached room holder of this row,
            // including rooms added under groupPriceOther.
            for (rv in holder.priceItemViews.entries) {
                val r = rv.value
                r.favoriteButtonArea?.setOnClickListener(null)
                r.checkboxText?.setOnClickListener(null)
            }
        }
        return v
    }

    /**
     * Follows the same flow as createItemView, but the rooms are set up with hideSelection=true.
     * That skips the view-count block in setupRoomView, so the view-count area and balloon are
     * left as they were.
     */
    fun getRentalView(position: Int, inView: View?, parent: ViewGroup): View? {
        var v: View? = inView
        setPagerContainer(parent)

        var item = getItem(position)
        if (item == null) {
            item = PropertyItem()
            item.isEnabled = true
        }
        item.sortOrder = position

        if (item.isFavorite && !grouped) {
            return createEmgView(parent, inView)
        } else if (item.isExcluded) {
            return createLoadingView(parent)
        } else if (item.footerItem) {
            return createFooterView()
        } else if (StringUtils.countLines(item.lineTextValue) > 0) {
            return createRegionalMigrationView(parent, item)
        } else if (item.hasChildren()) {
            return createBulkInquiryView(parent, item)
        }

        // Unlike createItemView, any recycled view tagged with this holder type is reused here, attached
        // or not.
        if (v == null || (v.getTag() !is EstateViewHolder)) {
            v = inflater.inflate(R.layout.estate_list_list_item_rental, parent, false)
            val viewHolder = EstateViewHolder(v)
            if (viewHolder.leftArrow != null) {
                viewHolder.leftArrow!!.setImageDrawable(leftArrow)
            }
            if (viewHolder.rightArrow != null) {
                viewHolder.rightArrow!!.setImageDrawable(rightArrow)
            }
            v.setTag(viewHolder)
        }

        val holder = v.getTag() as EstateViewHolder

        val scoreBoard = if (grouped) intentManager.savedFilter else intentManager.searchFilter
        setUpCommonItems(holder, item, scoreBoard)
        // hideSelection=true leaves room.viewCount and the view-count views untouched.
        setupRoomViewArea(holder, item, scoreBoard, true)
        bindPreviousSearchNotice(holder, item)
        bindTitleAndPrice(holder, item)

        if (grouped) {
            v!!.setOnClickListener(null)
            // 子要素の各ボタン類のenabledを設定する
            val groups: MutableList<ViewGroup> = ArrayList<ViewGroup>()
            groups.add(v.findViewById<ViewGroup>(R.id.group_price))
            groups.add(v.findViewById<ViewGroup>(R.id.group_price_other))
            for (vg in groups) {
                for (j in 0..<vg.getChildCount()) {
                    val child: View? = vg.getChildAt(j)
                    // 子要素のレイアウトがinclude使用のためnullとなる可能性があるのでチェック
                    if (child == null) continue

                    val room = child.findViewById<ViewGroup?>(R.id.estate_list_item_room_info_main)
                    if (room == null) continue
                    room.setOnTouchListener(View.OnTouchListener { v1: View?, event: MotionEvent? -> true })
                }
            }
            for (rv in holder.priceItemViews.entries) {
                val r = rv.value
                r.favoriteButtonArea?.setOnClickListener(null)
                r.checkboxText?.setOnClickListener(null)
            }
        }
        return v
    }

    // 部屋一覧の表示設定
    private fun setupRoomViewArea(holder: EstateViewHolder, item: PropertyItem, scoreBoard: ScoreBoard, hideSelection: Boolean) {
        // Fixed room slots in groupPrice: slot i shows item.items[i], and a slot with no room is
        // hidden. RoomViewHolders are created once per index and cached in priceItemViews, so a
        // recycled row reuses them.
        for (i in 0..<holder.groupPrice!!.childCount) {
            val roomGroup = holder.groupPrice!!.getChildAt(i)
            // リサイクルビューの場合は子要素すべてが取得できるため途中でnullをつかんだ場合は処理の必要がない
            if (roomGroup == null) break

            if (!holder.priceItemViews.containsKey(i)) {
                holder.priceItemViews.put(i, RoomViewHolder(roomGroup))
            }

            // 対応する部屋がない場合は非表示にする
            val room = item.items.getOrNull(i)
            if (room == null) {
                roomGroup.setVisibility(View.GONE)
                continue
            }

            val viewHolder: RoomViewHolder? = holder.priceItemViews.get(i)
            if (viewHolder != null) {
                setupRoomView(holder, viewHolder, item, room, scoreBoard, hideSelection)
            }
        }

        // グループ表示でなく3件以上ある場合は残りの部屋を折りたたみ表示する
        if (grouped || StringUtils.parseCount(item.typeLabel) <= 2) {
            // With group mode on, or a parseCount(typeLabel) of 2 or less, the folded section and
            // its opener are hidden.
            holder.groupPriceOther!!.setVisibility(View.GONE)
            holder.groupPriceOtherOpener!!.setVisibility(View.GONE)
        } else {
            // Every child of groupPriceOther is hidden first, including rooms appended by an
            // earlier showRoomItems on a recycled row. showRoomItems shows them again only for
            // rooms this item has.
            for (i in 0..<holder.groupPriceOther!!.childCount) {
                holder.groupPriceOther!!.getChildAt(i)?.setVisibility(View.GONE)
            }
            holder.groupPriceOther!!.setVisibility(View.VISIBLE)
            holder.groupPriceOtherOpener!!.setVisibility(View.VISIBLE)
            // isPublished means the section was already opened, so it is shown again without
            // animation and without a new request.
            if (item.isPublished) {
                showRoomItems(holder, item, false, scoreBoard)
            } else {
                holder.openerCheckIcon!!.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.link_color, null))
                holder.openerText!!.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.link_color, null))
                val openerBuf = StringBuilder()
                openerBuf.append("もっと見る")
                // remainsCount is the total minus 2. Example: a typeLabel of 5 gives 3 and only
                // もっと見る; 9 gives 7 and (5+件); 17 gives 15, rounded down to 10, so (10+件); 23 gives
                // 21 and (20+件).
                val remainsCount = StringUtils.parseCount(item.typeLabel) - 2
                if (remainsCount >= 5 && remainsCount < 10) {
                    openerBuf.append("(5+件)")
                } else if (remainsCount >= 10) {
                    val remainsMag = remainsCount - (remainsCount % 10)
                    openerBuf.append("(" + remainsMag + "+件)")
                }
                val openerText = openerBuf.toString()
                val buffer = Spannable.Factory.getInstance().newSpannable(openerText)
                val span = UnderlineSpan()
                // The underline covers the whole opener text.
                buffer.setSpan(span, 0, openerText.length, buffer.getSpanFlags(span))
                holder.openerText!!.setText(buffer, TextView.BufferType.SPANNABLE)
                holder.groupPriceOtherOpener!!.setOnClickListener(View.OnClickListener { v ->
                    if (fragment.isBusy()) return@OnClickListener
                    if (!item.isPublished) {
                        // isPublished is set before any request starts, so a second tap while the
                        // rooms are loading goes to the else branch and only refreshes the
                        // check-all label.
                        item.isPublished = true
                        if (item.isVisible2) {
                            // 取得済みなので非同期再取得を呼ばない
                            showRoomItems(holder, item, true, scoreBoard)
                        } else {
                            // 全件取得する。 取得時にitemsへ追加する
                            val loader = ListingApiService(activity)
                            // The loaded rooms are merged into item.items by RoomListLoadCallback,
                            // which then shows the section.
                            loader.requestByItem(item, null, RoomListLoadCallback(item, this@RentalListAdapter, holder, scoreBoard))
                        }
                    } else {
                        // 全チェック用のボタン変更処理
                        setUpCheckAllButton(holder, item)
                    }
                })
            }
        }
    }

    /* 折りたたみ状態の場合の処理 */
    private fun showRoomItems(
        holder: EstateViewHolder,
        item: PropertyItem,
        needAnimation: Boolean,
        scoreBoard: ScoreBoard
    ) {
        // Walks every room of the item. A room whose index has a fixed slot in groupPrice is
        // skipped, and the others go to groupPriceOther in order, with j counting positions there.
        // Missing child views are inflated and appended, so the section only grows. Example: 2
        // fixed slots and 5 rooms put rooms 2, 3 and 4 into groupPriceOther children 0, 1 and 2.
        var i = 0
        val inflateSource: MutableList<RoomDetail> = item.items
        var j = 0
        while (i < inflateSource.size) {
            val room = inflateSource.get(i)
            // 見えていない場合のみ、処理する
            val roomView = holder.groupPrice!!.getChildAt(i)
            if (roomView == null) {
                // 追加読み込み分を表示
                var addView = holder.groupPriceOther!!.getChildAt(j)
                if (addView == null) {
                    val offset = LayoutInflater.from(activity).inflate(R.layout.estate_list_list_item_rental_room, null)
                    holder.groupPriceOther!!.addView(offset)
                    addView = offset
                }
                if (addView != null) {
                    // Holders are keyed by the room's index in item.items, not by j.
                    // setUpGroupCheck relies on this to find a room's check box through indexOf.
                    if (!holder.priceItemViews.containsKey(i)) {
                        holder.priceItemViews.put(i, RoomViewHolder(addView))
                    }
                    // i番目のroomViewが存在するかを判断し設定
                    val viewHolder: RoomViewHolder? = holder.priceItemViews.get(i)
                    // setupRoomView sets the room's rootView to VISIBLE, undoing the hide done in
                    // setupRoomViewArea.
                    if (viewHolder != null) setupRoomView(holder, viewHolder, item, room, scoreBoard, false)
                }
                j++
            }
            i++
        }

        holder.groupPriceOther!!.setVisibility(View.VISIBLE)
        // The opener is hidden during the slide-in, and setFillAfter keeps the final frame. When
        // the animation ends, setUpGroupCheck shows the opener again as the check-all control;
        // without animation this happens at once.
        if (needAnimation) {
            holder.groupPriceOtherOpener!!.setVisibility(View.GONE)

            val anim: Animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_top)
            anim.setFillAfter(true)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(a: Animation?) {
                }

                override fun onAnimationEnd(a: Animation?) {
                    setUpGroupCheck(holder, item)
                }

                override fun onAnimationRepeat(a: Animation?) {
                }
            })
            holder.groupPriceOther!!.startAnimation(anim)
        } else {
            setUpGroupCheck(holder, item)
        }
    }

    /**
     * Binds one room into its slot. The normal view is always hidden and the custom view shown,
     * with the custom layout inflated into it only once. Each info row appears only when
     * scoreBoard.scores has its key, and is otherwise hidden with empty text. Favorite, check and
     * detail-opening clicks are then wired. The method returns at once if either view is missing.
     */
    private fun setupRoomView(
        holder: EstateViewHolder,
        viewHolder: RoomViewHolder,
        item: PropertyItem,
        room: RoomDetail,
        scoreBoard: ScoreBoard,
        hideSelection: Boolean
    ) {
        val room1 = viewHolder.normalItem
        val room2 = viewHolder.customItem
        if (room1 == null || room2 == null) return

        if (!hideSelection) {
            // グループ配下がある場合はchildKeyで表示件数の取得を行う
            val key = if (room.children.size > 1) room.childKey else room.label

            // The view-count key is childKey when the room has more than one child, and label
            // otherwise. A count of 0 hides both the count area and the new-room balloon.
            room.viewCount = listSettings.getViewCount(key)
            if (room.viewCount != 0) {
                viewHolder.viewCountArea?.setVisibility(View.VISIBLE)
                viewHolder.viewCountArea?.let { it.clearEndMargin(room.viewCount) }
                viewHolder.viewCountText?.setText(EstateFormatter.formatViewCount(room.viewCount))
                viewHolder.seenBalloon?.setVisibility(if (room.isNewRoom) View.VISIBLE else View.GONE)
            } else {
                viewHolder.viewCountArea?.setVisibility(View.GONE)
                viewHolder.seenBalloon?.setVisibility(View.GONE)
            }
        }

        room1.setVisibility(View.GONE)
        room2.setVisibility(View.VISIBLE)

        // オプションパラメータkeyのスコアを取得
        val customScore = scoreBoard.scores

        // An empty custom container gets the row layout once, aligned to the top and centered, and
        // later binds reuse it.
        if (room2.getChildCount() <= 0) {
            val newView = inflater.inflate(R.layout.estate_list_list_item_rental_custom_room, null)
            val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
            room2.addView(newView, lp)
        }

        // 所在階
        val floorName = room2.findViewById<View?>(R.id.row_floor)
        if (floorName != null) {
            if (customScore.containsKey(CustomField.FLOOR_NAME.key)) {
                setUpInfoItemCustom(floorName, "所在階", room.shortTitle, true)
            } else {
                setUpInfoItemCustom(floorName, "", "", false)
            }
        }

        // 間取り
        val layout = room2.findViewById<View?>(R.id.row_room_layout)
        if (layout != null) {
            // The layout row is always shown, whatever the score board holds.
            setUpInfoItemCustom(layout, "間取り", room.subtitle2, true)
        }

        // 賃料
        val layout1 = room2.findViewById<View?>(R.id.row_price1)
        if (layout1 != null) {
            // The rent row joins roomLayout and stationName with " / ", each part in the custom
            // price style. Because a SpannableStringBuilder is passed, setUpInfoItemCustom keeps
            // that styling.
            if (customScore.containsKey("price1")) {
                val price1Sb = SpannableStringBuilder()
                StringUtils.appendStyled(price1Sb, activity, StringUtils.toDisplayText(EstateTextFormatter.orFallback(room.roomLayout)), R.style.estate_list_custom_price)
                price1Sb.append(" / ")
                StringUtils.appendStyled(price1Sb, activity, StringUtils.toDisplayText(EstateTextFormatter.orFallback(room.stationName)), R.style.estate_list_custom_price)
                setUpInfoItemCustom(layout1, "賃料/管理費等", price1Sb, true)
            } else {
                setUpInfoItemCustom(layout1, "", "", false)
            }
        }

        // 敷金/礼金
        val layout2 = room2.findViewById<View?>(R.id.row_price2)
        if (layout2 != null) {
            if (customScore.containsKey("price2")) {
                // The deposit row joins areaName and stationLine into a plain String, which then
                // goes through orFallback and toDisplayText.
                setUpInfoItemCustom(layout2, "敷金/礼金", room.areaName + " / " + room.stationLine, true)
            } else {
                setUpInfoItemCustom(layout2, "", "", false)
            }
        }

        // 専有面積
        val layout3 = room2.findViewById<View?>(R.id.row_monopoly_area)
        if (layout3 != null) {
            if (customScore.containsKey("monopolyArea")) {
                setUpInfoItemCustom(layout3, "専有面積", room.floorNumber, true)
            } else {
                setUpInfoItemCustom(layout3, "", "", false)
            }
        }

        // 物件種目
        val layout4 = room2.findViewById<View?>(R.id.row_group_name)
        if (layout4 != null) {
            if (customScore.containsKey("groupName")) {
                var groupName: String? = ""
                // groupType codes 1, 2 and 3 map to the three labels; any other value, including
                // null, shows "-".
                val type = room.groupType
                when (type) {
                    "1" -> groupName = "マンション"
                    "2" -> groupName = "戸建て"
                    "3" -> groupName = "アパート"
                    else -> groupName = "-"
                }
                setUpInfoItemCustom(layout4, "物件種目", groupName, true)
            } else {
                setUpInfoItemCustom(layout4, "", "", false)
            }
        }

        // 方位
        val layout5 = room2.findViewById<View?>(R.id.row_direction)
        if (layout5 != null) {
            if (customScore.containsKey("direction")) {
                setUpInfoItemCustom(layout5, "方位", StringUtils.toDisplayText(room.direction), true)
            } else {
                setUpInfoItemCustom(layout5, "", "", false)
            }
        }

        // 設備
        val view = room2.findViewById<View?>(R.id.row_pick_outs)
        if (view != null) {
            if (customScore.containsKey("pickOuts")) {
                val ptsArray: MutableList<String?> = ArrayList<String?>()
                // Each entry of imageUrls names a field "condition_" + entry on StringIds. It is
                // read by reflection as a static int resource id and resolved to a string. Entries
                // with no such field, or with an inaccessible one, are dropped, and if none remain
                // the row shows 特になし.
                for (status in room.imageUrls) {
                    val pickOutsKey = "condition_" + status
                    try {
                        val f = StringIds::class.java.getField(pickOutsKey)
                        ptsArray.add(activity.resources.getString(f.getInt(null)))
                    } catch (e: NoSuchFieldException) {
                    } catch (e: IllegalAccessException) {
                    }
                }
                var conditionText: String?
                if (!ptsArray.isEmpty()) {
                    conditionText = TextUtils.join(" / ", ptsArray)
                } else {
                    conditionText = "特になし"
                }
                setUpInfoItemCustom(view, "設備", conditionText, true)
            } else {
                setUpInfoItemCustom(view, "", "", false)
            }
        }

        // 駐車場
        val view2 = room2.findViewById<View?>(R.id.row_parking)
        if (view2 != null) {
            if (customScore.containsKey("parking")) {
                setUpInfoItemCustom(view2, "駐車場", room.url, true)
            } else {
                setUpInfoItemCustom(view2, "", "", false)
            }
        }

        // 間取りの画像
        val imageView = room2.findViewById<SimpleDraweeView?>(R.id.row_room_image)
        if (imageView != null) {
            // An empty title with the image row enabled shows the no_image drawable, as handled in
            // setUpImageItemCustom.
            if (customScore.containsKey(CustomField.ROOM_IMAGE.key)) {
                setUpImageItemCustom(imageView, room.title, true)
            } else {
                setUpImageItemCustom(imageView, "", false)
            }
        }

        // お気に入りボタン
        setUpFavoriteButton(viewHolder, room)
        // 選択チェック用
        setUpFavoriteCheck(holder, viewHolder, room, item)
        // Clicking anywhere on the room logs the event before opening the detail screen.
        viewHolder.rootView.setOnClickListener(View.OnClickListener { v ->
            AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "cost", "1", null)
            // 詳細画面に遷移: by the room's property id, its kind and its building's name, as the standard rows do
            val detailFragment = EstateDetailFragment4.newInstance(
                room.brand ?: "",
                room.brand ?: "",
                room.layout ?: "",
                room.code ?: "",
                false, false, true, AnalyticsLogger.DisplayMode.LIST
            )
            FragmentNavigator.replaceFragment(activity, detailFragment, null, true)
        })
        viewHolder.rootView.setVisibility(View.VISIBLE)
    }

    /**
     * The state is read again from FavoriteHelper.isGroupFavorite on every bind and mirrored into
     * room.isFavorite, which the click handler then toggles. If either the on or the off view is
     * missing, the method returns without wiring the click.
     */
    private fun setUpFavoriteButton(viewHolder: RoomViewHolder, room: RoomDetail) {
        val favoriteOn: View = viewHolder.favoriteOn ?: return
        val favoriteOff: View = viewHolder.favoriteOff ?: return

        // お気に入りの読み込み
        if (FavoriteHelper.isGroupFavorite(activity, room)) {
            favoriteOn.setVisibility(View.VISIBLE)
            favoriteOff.setVisibility(View.INVISIBLE)
            room.isFavorite = true
        } else {
            favoriteOn.setVisibility(View.INVISIBLE)
            favoriteOff.setVisibility(View.VISIBLE)
            room.isFavorite = false
        }
        viewHolder.favoriteButtonArea?.setOnClickListener(View.OnClickListener { v ->
            if (fragment.isBusy()) return@OnClickListener
            // Adding checks the favorites limit and logs the event. Removing does neither.
            if (!room.isFavorite) {
                // When the favorites table is full, nothing is added. The favoriteLimit dialog
                // is shown instead and handed to loginSessionManager.
                if (favoriteTable.isFull()) {
                    val loginBuilder = AlertDialog.Builder(activity)
                    loginBuilder.setTitle("お気に入り登録")
                    loginBuilder.setMessage(NoticeTexts.favoriteLimit)
                    loginBuilder.setPositiveButton("閉じる") { dialog, which -> }
                    val bdialog: AlertDialog = loginBuilder.show()
                    activity.loginSessionManager.register(bdialog)
                    return@OnClickListener
                }

                // ログ情報の種別を設定
                AnalyticsLogger.sendScreenLog(
                    activity,
                    listKind, "estlist", "favreg",
                    "1", room.extraInfo
                )

                // After adding, the review counter is refreshed and the footer animation starts.
                FavoriteHelper.addFromGroup(activity, room)
                room.isFavorite = true
                SearchViewHelper.updateReviewCounter(activity)
                // アニメーションを開始
                fragment.startFooterAnimation()
            } else {
                FavoriteHelper.removeGroup(activity, room)
                room.isFavorite = false
            }
            // The clicked area and the new state are passed on to update the on/off views.
            updateFavoriteView(v, room.isFavorite)
        })
    }

    /**
     * The check color comes from whether room.displayTitle is in fragment.selectedItems, so the
     * state survives rebinding and matches the check-all control.
     */
    private fun setUpFavoriteCheck(
        holder: EstateViewHolder,
        viewHolder: RoomViewHolder,
        room: RoomDetail,
        item: PropertyItem
    ) {
        val textView = viewHolder.checkboxText ?: return
        // The key is the display title, the same key the check-all button uses.
        val key = room.displayTitle
        textView.setTextColor(ContextCompat.getColor(
            activity, if (fragment.selectedItems
                    .containsKey(key)
            )
                R.color.favorite_checkbox_on_color
            else
                R.color.favorite_checkbox_off_color
        ))
        textView.setOnClickListener(View.OnClickListener { v ->
            if (key.length == 0) return@OnClickListener
            if (fragment.selectedItems.containsKey(key)) {
                textView.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.favorite_checkbox_off_color
                    )
                )
                fragment.selectedItems.remove(key)
                AnalyticsLogger.sendScreenLog(
                    activity, listKind, "estlist", "check_rent",
                    "2", null
                )
            } else {
                // A room is added only when checkMaxSelection passes; otherwise the click changes
                // nothing in the selection.
                if (fragment.checkMaxSelection()) {
                    textView.setTextColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.favorite_checkbox_on_color
                        )
                    )
                    fragment.selectedItems
                        .put(key, EstateMapper.toEstateInfoFromGroup(room))
                    AnalyticsLogger.sendScreenLog(
                        activity, listKind, "estlist", "check_rent",
                        "1", null
                    )
                }
            }
            // 一件ずつのチェックでも全件のボタンのステータスを同期させる
            if (item.isPublished) setUpCheckAllButton(holder, item)
            // The fragment's button group is refreshed after every check change, even when nothing
            // was added.
            fragment.updateButtonGroup()
        })
    }

    /**
     * checked is true only when every room in item.items is selected, so an item with no rooms
     * counts as checked. Example with a typeLabel of 7: まとめてチェック(7件) in link color until all are
     * selected, then まとめてチェックを外す(7件) in gray.
     */
    private fun setUpCheckAllButton(holder: EstateViewHolder, item: PropertyItem) {
        var checked = true

        for (subItem in item.items) {
            if (!fragment.selectedItems.containsKey(subItem.displayTitle)) {
                checked = false
                break
            }
        }

        // すべて選択の文言に変更
        val openerText = holder.openerText!!
        val openerBuf = StringBuilder()
        openerBuf.append("まとめてチェック")
        if (checked) openerBuf.append("を外す")
        openerBuf.append("(" + item.typeLabel + "件)")
        val buffer = Spannable.Factory.getInstance()
            .newSpannable(openerBuf.toString())
        val span = UnderlineSpan()
        buffer.setSpan(span, 0, buffer.length, buffer.getSpanFlags(span))
        openerText.setText(buffer, TextView.BufferType.SPANNABLE)

        val checkboxColor = ResourcesCompat.getColor(
            activity.resources,
            if (checked)
                R.color.gray
            else
                R.color.link_color, null
        )

        // グループチェックのアイコン部分の変更
        openerText.setTextColor(checkboxColor)
        holder.openerCheckIcon!!.setTextColor(checkboxColor)
    }

    /**
     * Turns the opener into the check-all control by hiding openerIcon, showing openerCheckIcon
     * and replacing the opener's click listener, so the もっと見る handler no longer runs. A click
     * clears every room if all were selected. Otherwise it selects rooms in order until
     * checkMaxSelection refuses, which leaves the later rooms unselected. The log label is 1 for
     * selecting and 2 for clearing.
     */
    private fun setUpGroupCheck(holder: EstateViewHolder, item: PropertyItem) {
        val checkOnText: String = StringUtils.toIconText(
            activity.resources
                .getString(R.string.icon_check_box)
        )
        val checkColorOn: Int =
            ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color)
        val checkColorOff: Int = ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color)

        holder.groupPriceOtherOpener!!.setVisibility(View.VISIBLE)
        holder.openerIcon!!.setVisibility(View.GONE)
        holder.openerCheckIcon!!.setVisibility(View.VISIBLE)
        setUpCheckAllButton(holder, item)

        holder.groupPriceOtherOpener!!.setOnClickListener(View.OnClickListener { v ->
            var checkAll = true
            for (subItem in item.items) {
                if (!fragment.selectedItems.containsKey(subItem.displayTitle)) {
                    checkAll = false
                    break
                }
            }
            for (room in item.items) {
                // 現在の選択状態の逆の処理を行う
                val key = room.displayTitle
                if (checkAll) {
                    fragment.selectedItems.remove(key)

                    // The holder is found by the room's index in item.items, matching the keys set
                    // in setupRoomViewArea and showRoomItems. Rooms without a bound holder only
                    // change in selectedItems.
                    val index = item.items.indexOf(room)
                    val roomHolder = holder.priceItemViews.get(index)
                    val checkBoxText = roomHolder?.checkboxText

                    if (checkBoxText != null) {
                        // Both branches set the same check icon text; only the color marks the
                        // state.
                        checkBoxText.setText(checkOnText)
                        checkBoxText.setTextColor(checkColorOff)
                    }
                } else {
                    if (fragment.checkMaxSelection()) {
                        if (!fragment.selectedItems.containsKey(key)) {
                            fragment.selectedItems
                                .put(key, EstateMapper.toEstateInfoFromGroup(room))
                        }

                        val index = item.items.indexOf(room)
                        val roomHolder = holder.priceItemViews.get(index)
                        val checkBoxText = roomHolder?.checkboxText
                        if (checkBoxText != null) {
                            checkBoxText.setText(checkOnText)
                            checkBoxText.setTextColor(checkColorOn)
                        }
                        // 開いた状態でも閉じた状態でもすべてチェックの表示に同期
                    } else {
                        // Rooms selected before the limit was reached stay selected, and the label
                        // and button group are still refreshed below.
                        break  // 選択上限に達した時点で終わる
                    }
                }
            }
            setUpCheckAllButton(holder, item)
            fragment.updateButtonGroup()
            var eventLabel = "1"
            if (checkAll) eventLabel = "2"
            AnalyticsLogger.sendScreenLog(
                activity, listKind,
                "estlist", "group_check_rent",
                eventLabel
            )
        })
    }

    /**
     * itemView must contain item_title and item_value TextViews, which are held as non-null types.
     * Visibility is set first, so hidden rows still get their empty title and value.
     */
    private fun setUpInfoItemCustom(
        itemView: View,
        itemTitle: String?,
        itemValue: CharSequence?,
        isDisplay: Boolean
    ) {
        itemView.setVisibility(if (isDisplay) View.VISIBLE else View.GONE)

        val title: TextView = itemView.findViewById<TextView>(R.id.item_title)
        title.setText(itemTitle)
        val value: TextView = itemView.findViewById<TextView>(R.id.item_value)
        var content: CharSequence? = itemValue
        // Only Strings go through orFallback and toDisplayText. Other CharSequences, such as the
        // styled rent text, are set unchanged, and null becomes an empty value.
        if (itemValue is String) {
            content = StringUtils.toDisplayText(EstateTextFormatter.orFallback(itemValue))
        } else if (itemValue == null) {
            content = ""
        }
        value.setText(content)
    }

    /**
     * A non-empty URL is loaded even when the view is hidden. An empty or null URL shows no_image
     * when displayed, and clears the image when hidden.
     */
    private fun setUpImageItemCustom(imageView: SimpleDraweeView, imageUrl: String?, isDisplay: Boolean) {
        imageView.setVisibility(if (isDisplay) View.VISIBLE else View.GONE)

        if (imageUrl != null && imageUrl.length > 0) {
            imageView.setImageURI(imageUrl)
        } else if (isDisplay) {
            //画像がない場合、画像なし画像を表示
            imageView.setActualImageResource(R.drawable.no_image)
        } else {
            //非表示の場合は画像をクリア
            imageView.setImageDrawable(null)
        }
    }

    /**
     * Fills the building-level parts of the row. Each block is shown only when scoreBoard.scores
     * has its CustomField key, and is otherwise set to GONE, so a recycled row does not keep the
     * previous item's blocks.
     */
    private fun setUpCommonItems(holder: EstateViewHolder, item: PropertyItem, scoreBoard: ScoreBoard) {
        holder.summaryText.setText(item.summary)

        // 通勤時間が有効か (searchKind が SearchKindType.SEARCH_COMMUTE であり、かつ item.areaName() が空でないことを確認)
        val isCommuteValid = (SearchKindType.SEARCH_COMMUTE.code == intentManager.searchKind?.code) && !TextUtils.isEmpty(item.areaName)

        // 通勤時間情報の表示
        if (isCommuteValid) {
            holder.commuteArea?.setVisibility(View.VISIBLE)
            // The commute text is the station name, then areaName, then 分. For example, an
            // areaName of 12 gives "<station> 12分".
            holder.commuteText?.setText(intentManager.commutingTime?.stName + " " + item.areaName + "分")
        } else {
            // 有効でない場合は非表示
            holder.commuteArea?.setVisibility(View.GONE)
        }

        // 画像スライダー (IMG)
        if (scoreBoard.scores.containsKey(CustomField.IMG.key)) {
            // This can start the ad request for the item's images, through bindPagerAdapter.
            bindPagerAdapter(holder, item, null)
            holder.groupImageLayout?.visibility = View.VISIBLE
        } else {
            holder.groupImageLayout?.visibility = View.GONE
        }

        // 住所アイコン，住所表示制御
        holder.addressIcon.visibility = View.GONE

        if (scoreBoard.scores.containsKey(CustomField.ADDRESS.key)) {
            holder.addressTextView?.apply {
                text = item.owner
                setTextColor(ResourcesCompat.getColor(activity.resources, R.color.black, null))
                visibility = View.VISIBLE
            }
        } else {
            holder.addressTextView?.visibility = View.GONE
        }

        // 構造 (CON_METHOD)
        if (scoreBoard.scores.containsKey(CustomField.CON_METHOD.key)) {
            holder.structureName.visibility = View.VISIBLE
            // agencyName is looked up in PropertyCodes.getStructureTypes(); a missing entry leaves
            // just 構造：.
            val structureType = PropertyCodes.getStructureTypes()[item.agencyName] ?: ""
            holder.structureName.setText("構造：$structureType")
        } else {
            holder.structureName.visibility = View.GONE
        }

        // アクセス (ACCESS)
        if (scoreBoard.scores.containsKey(CustomField.ACCESS.key)) {
            holder.accessArea?.visibility = View.VISIBLE
            // The three transport views take the source of photos[0], photos[1] and photos[2]. A
            // missing photo, or a null list, gives an empty text.
            val transportViews = listOf(holder.transportTextView1, holder.transportText1, holder.transportText2)

            transportViews.forEachIndexed { index, view ->
                view?.apply {
                    val source = item.photos?.getOrNull(index)?.source ?: ""
                    text = source
                }
            }
        } else {
            holder.accessArea?.visibility = View.GONE
        }

        // 築年数 (YEARS_OLD)
        if (scoreBoard.scores.containsKey(CustomField.YEARS_OLD.key)) {
            holder.yearsText.text = StringUtils.formatYearsOld(item.timeZone, item.roomTypeText)
            holder.yearsOldArea.visibility = View.VISIBLE
        } else {
            holder.yearsOldArea.visibility = View.GONE
        }

        // 詳細リンクの⁽*⁾の表示
        val hasAsterisk = item.items.any { roomDetail ->
            EstateTextFormatter.containsNoteMark(roomDetail.roomLayout) ||
                    EstateTextFormatter.containsNoteMark(roomDetail.stationName) ||
                    EstateTextFormatter.containsNoteMark(roomDetail.areaName) ||
                    EstateTextFormatter.containsNoteMark(roomDetail.stationLine)
        }
        // The asterisk shows when any room has a note mark in the four fields used by the rent and
        // deposit rows.
        holder.asteriskText.visibility = if (hasAsterisk) View.VISIBLE else View.GONE
    }

    fun setGroupMode(grouped: Boolean) {
        // Only the flag changes here; rows already shown keep their state until they are bound
        // again.
        this.grouped = grouped
    }

    /**
     * bindImagePagerFor and showRoomItemsFor are what RentalItemLoadCallback and
     * RoomListLoadCallback call to reach the adapter's private methods.
     */
    companion object {
        // make internal members accessible
        internal fun bindImagePagerFor(adapter: RentalListAdapter, holder: EstateItemViewHolder2, item: PropertyItem, update: Boolean) =
            adapter.bindImagePager(holder, item, update)

        internal fun showRoomItemsFor(adapter: RentalListAdapter, holder: EstateViewHolder, item: PropertyItem, needAnimation: Boolean, scoreBoard: ScoreBoard) =
            adapter.showRoomItems(holder, item, needAnimation, scoreBoard)

        internal fun setUpGroupCheckFor(adapter: RentalListAdapter, holder: EstateViewHolder, item: PropertyItem) =
            adapter.setUpGroupCheck(holder, item)
    }
}
