package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.telvavia.SortOrderDialog
import app.customlog.ViewLogParamList
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.estate.ui.EstateListAdapter5
import app.estate.ui.PropertyItem
import app.search3.EstateRegionalMigrationRequest
import app.search3.ListingPagePresenter
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.SearchConditionCodec
import app.util2.StringUtils
import app.search4.AppConfig
import inquiry.CustomViewDialog
import jp.co.weltalin.android.customlog.CustomLogMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.Api
import jp.co.weltalin.android.realestate.managers.ApiClient
import jp.co.weltalin.android.realestate.managers.IntentManager
import listener.ResponseListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {
    private var estateListLoader0: ListingPagePresenter? = null

    private var adapter: EstateListAdapter5? = null

    private var pageOffset = 0

    private var loadedCount = 0

    private var adCount = 0

    private var allLoaded = false

    private var crossBuySearch = false

    private var hasHeader = false

    private var searchPanel: SortOrderDialog? = null

    private var confirmDialog: AlertDialog? = null

    private var cachedItems: List<PropertyItem>? = null

    private var addedCount = 0

    private var hasItems = false

    private var conditionJson: JSONObject? = null

    private var isError = false

    private var dataHolder: CustomViewDialog? = null

    private var headerAdded = false
    private var bannerEnabled = true

    private var animationEnabled = true

    private var commentPrList: MutableList<PropertyItem>? = ArrayList()

    private var selectedIds: MutableList<Int> = ArrayList()

    //review 保存用
    private val favoriteManager = ViewLogParamList()

    enum class AddMode {
        ADD_FIRST,
        ADD_AFTER_FIRST
    }

    private fun showFavoriteSummaryDialog(z: Boolean) {

        val activity = getTopActivity() ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("まとめてお気に入り登録")
        val unsaved = listOf(
                if (z) EstateType.RENTAL.summaryText else EstateType.USED_APARTMENT.summaryText)
        val message = TextUtils.join("\n", unsaved)
        builder.setMessage(message)
        builder.setPositiveButton("閉じる") { di, _ ->
            di.dismiss()
        }
        confirmDialog = builder.show()

    }

    /**
     * 並び替えダイアログ表示
     */
    private fun showSortDialog(finalFragment: EstateListFragment, view: View) {
        AnalyticsLogger.sendScreenLog(
                getTopActivity()
                , PageScreen.findBySearchKind((context?.applicationContext as? IntentManager)?.searchKind?.code)
                , "filtop"
                , "sort"
                , "0"
                , null)
        val categoryBundle = Bundle()
        categoryBundle.putString("kind", getIntentManager()?.articleKind?.code)
        // Any open sort dialog is dismissed before a new one is created, so only one is shown at a
        // time.
        searchPanel?.dismiss()
        val panel = SortOrderDialog()
        searchPanel = panel
        // The result returns to finalFragment with request code 100.
        panel.setTargetFragment(finalFragment, 100)
        searchPanel?.arguments = categoryBundle
        searchPanel?.setCrossBuySearch(crossBuySearch)
        getTopActivity()?.getDialogController()?.show(searchPanel, "my_dialog")
    }

    /**
     * 3件目以降の物件をリストの先頭から挿入する
     */
    private fun addFeaturedItems(list: MutableList<PropertyItem>, list1: List<PropertyItem>) {
        // addedCount is shared with insertUpItems. Once it reaches the source size, every PR item
        // has been placed and later calls add nothing.
        if (addedCount >= list1.size) return

        for ((i, item) in list1.withIndex()) {
            // Indices 0 and 1 are placed by insertUpItems as up1/up2. This step starts from the
            // third item.
            if (i < 2) continue
            val bk = when (i) {
                2 -> "ft1"
                3 -> "ft2"
                else -> "_"
            }
            item.prPosition = bk
            // Inserting at i - 2 keeps source order at the head of the list: index 2 goes to 0 and
            // index 3 to 1. The index never exceeds the current size.
            list.add(i - 2, item)
            addedCount++
        }
    }

    /**
     * 賃貸または中古マンションかどうかを返す
     */
    private fun isRentalOrUsedApartment(): Boolean {
        // A null kind code matches neither category and gives false.
        return getIntentManager()?.articleKind?.code.let {
            it == EstateCategory.RENTAL.code || it == EstateCategory.USED_APARTMENT.code
        }
    }

    /**
     * 3件目以降の物件をリストの末尾に追加する
     */
    private fun appendFeaturedItems(list: MutableList<PropertyItem>, list1: List<PropertyItem>) {
        if (addedCount >= list1.size) return

        for ((i, item) in list1.withIndex()) {
            if (i < 2) continue
            val bk = when (i) {
                2 -> "ft1"
                3 -> "ft2"
                else -> "_"
            }
            item.prPosition = bk
            list.add(item)
            addedCount++
        }
    }

    /**
     * hasHeader is set while a page load is running, so repeated scroll callbacks do not start a
     * second load.
     */
    private fun loadMoreIfNeeded(view: AbsListView?) {
        if (hasHeader) return
        if (view?.getChildAt(0) == null) {
            return
        }
        // For rental and used apartments, loading stops once the last running end number reaches
        // pageOffset or allLoaded is set. In that case only the log and adapter are refreshed.
        if (loadedCount < this.pageOffset) {
            //次の物件情報読み込み

            if (StringUtils.isEqual(getIntentManager()?.articleKind?.code, EstateCategory.RENTAL.code) ||
                    StringUtils.isEqual(getIntentManager()?.articleKind?.code, EstateCategory.USED_APARTMENT.code)) {
                if (!SearchConditionCodec.isNullOrEmptyList(selectedIds)) {
                    if (selectedIds[selectedIds.size - 1] == this.pageOffset) {
                        sendFavoriteRequest()
                        refreshAdapter()
                        return
                    } else if (allLoaded) {
                        sendFavoriteRequest()
                        refreshAdapter()
                        return
                    }
                } else if (allLoaded) {
                    sendFavoriteRequest()
                    refreshAdapter()
                    return
                }
            }

            prepareLoadMore()

            markLoadFinished()
        } else {
            sendFavoriteRequest()
            refreshAdapter()
        }
    }

    /**
     * addedCountが2件になるまで物件を先頭から挿入し、更新したPR開始位置を返す
     */
    private fun insertUpItems(estateInfoListItem: MutableList<PropertyItem>, mListItemsOp: List<PropertyItem>, prIndex: Int): Int {
        var index = prIndex
        for ((i, item) in mListItemsOp.withIndex()) {
            // At most two "up" items are placed. The count is global, so nothing is added when
            // addedCount is already 2.
            if (addedCount == 2 || addedCount == mListItemsOp.size) {
                break
            }

            val bk = when (i) {
                0 -> "up1"
                1 -> "up2"
                else -> "_"
            }

            item.prPosition = bk
            estateInfoListItem.add(i, item)
            addedCount++
            if (i < 2) {
                // The PR start position moves down once for each item inserted ahead of it.
                index++
            }
        }
        return index
    }

    private fun fetchMigrationCount(b: Boolean) {
        val c = getTopActivity() ?: return
        // Returns when the adapter is null, its items are null, or it has no items.
        if (adapter?.items?.isNullOrEmpty() != false) {
            return
        }

        if (crossBuySearch) {
            return
        }

        // hasItems keeps the request to one per fragment unless b forces a refresh.
        if (bannerEnabled && (!hasItems || b)) {
            hasItems = true
            EstateRegionalMigrationRequest(c, object : ResponseListener<Int> {
                override fun onResponse(cnt: Int?) {
                    val t3 = this@EstateListFragment.getAdapter() ?: return
                    // A null count is treated as 0. With 0, only rental still gets a list item,
                    // showing "0".
                    val adCount = cnt ?: 0
                    val isRental = EstateCategory.RENTAL.code == this@EstateListFragment.getIntentManager()?.articleKind?.code
                    val adItem = (if (adCount > 0) {
                        PropertyItem().apply { migrationCount = adCount.toString() }
                    } else if (isRental) {
                        PropertyItem().apply { migrationCount = "0" }
                    } else {
                        null
                    }) ?: return
                    if (b) {
                        // The banner is shown only when there is at least one match.
                        if (adCount <= 0) return
                        val root = rootView
                        val migrationLayout: LinearLayout? = root?.findViewById(R.id.estate_list_regional_migration)
                        if (migrationLayout == null) return
                        migrationLayout.let {
                            it.visibility = View.VISIBLE
                            val criteria = this@EstateListFragment.getIntentManager()?.otherCriteria
                            val kindList = criteria?.kind ?: ArrayList()
                            // An empty kind list is labelled as used apartments. Kind "2" with age
                            // "1" means new houses. Any other kind combination leaves the banner
                            // text unset.
                            val estateTypeLabel = if (kindList.contains("1") ||
                                    kindList.contains("3") || kindList.isEmpty()) {
                                EstateCategory.USED_APARTMENT.label
                            } else if (kindList.contains("2") && getIntentManager()?.otherCriteria?.age == "1") {
                                EstateCategory.NEW_HOUSE.label
                            } else if (kindList.contains("2")) {
                                EstateCategory.USED_HOUSE.label
                            } else {
                                return
                            }
                            val countTextView: TextView = it.findViewById(R.id.estate_list_regional_migration_kind_text)
                            countTextView.text = HtmlCompat.fromHtml(
                                    "似た条件の<font color=\"#008D81\"><BIG><B>$estateTypeLabel</B></BIG></font>が、<font color=\"#F14922\"><BIG><B>${adCount}件</B></BIG></font>あります",
                                    HtmlCompat.FROM_HTML_MODE_COMPACT
                            )
                            val migrationButton: LinearLayout = it.findViewById(R.id.estate_list_regional_migration_kind_button)
                            //クリックイベント
                            migrationButton.setOnClickListener {
                                AnalyticsLogger.sendScreenLog(
                                        activity,
                                        PageScreen.findBySearchKind(getIntentManager()?.searchKind?.code),
                                        "est_other",
                                        "likezero",
                                        "0",
                                        null
                                )
                                setIntentBk(SearchConditionCodec.loadIntentBk(c))
                                updateSearchCondition()
                                FragmentNavigator.navigate(c, newInstance(), null, true)
                            }
                        }
                    } else {
                        // When b is false, the result is appended as a list row instead of shown
                        // in the banner.
                        addListItems(t3) { it.add(adItem) }
                    }
                }

                override fun onError() {
                }
            }).search(createSearchParams())
        }
    }

    private fun refreshAfterLoad() {
        // Only kinds other than rental and used apartment navigate here. Those two navigate after
        // review logging.
        if (!this.isRentalOrUsedApartment()) {
            navigateToPage()
            headerAdded = true
        }
        refreshNavigation()
    }

    /**
     * Numbers listings cumulatively across pages. selectedIds keeps each counted item's running
     * end number. For example, if the first item covers 3 rooms it gets 1..3 and selectedIds
     * becomes [3]. If the next covers 2, it shows "4～5" and selectedIds becomes [3, 5].
     */
    private fun assignListNumbers(list: List<PropertyItem>) {
        // An empty rental page after the first load means nothing is left to fetch, so further
        // loading stops.
        if (StringUtils.isEqual(getIntentManager()?.articleKind?.code, EstateCategory.RENTAL.code) && pageOffset > 0) {
            if (list.isEmpty()) {
                allLoaded = true
            }
        }

        val adCount1 = StringUtils.formatNumber(pageOffset)
        var code = getIntentManager()?.articleKind?.code
        if (null == code) {
            code = ""
        }
        for (item in list) {
            var n = 0
            // Rental counts the parsed room count text. Used apartments count their rooms when
            // there are any. Everything else counts as one.
            if (code == EstateCategory.RENTAL.code) {
                n = StringUtils.parseInt(item.roomCountText)
            } else if (code == EstateCategory.USED_APARTMENT.code && item.rooms.size > 0) {
                n = item.rooms.size
            } else {
                n = 1
            }
            // Web link, deposit, feature, subsidy and ad items get no number and do not advance
            // the running total.
            if (!item.isWebLinkItem) {
                if (item.isDepositItem) continue
                if (item.isFeatureItem) continue
                if (item.isSubsidyItem) continue
                if (item.isAdItem) continue
                val num = if (SearchConditionCodec.isNullOrEmptyList(selectedIds)) {
                    item.startNumber = 1
                    item.endNumber = n
                    selectedIds.add(n)
                    "1"
                } else {
                    // startNumber holds the previous end, not the first shown number. The label
                    // uses startNumber + 1.
                    item.startNumber = selectedIds[selectedIds.size - 1]
                    val start = (item.startNumber + 1).toString()
                    val toNumber = selectedIds[selectedIds.size - 1] + n
                    item.endNumber = toNumber
                    selectedIds.add(toNumber)
                    start
                }
                if (code != EstateCategory.USED_APARTMENT.code && code != EstateCategory.RENTAL.code) {
                    item.countLabel = "${item.endNumber}/${adCount1}件"
                } else {
                    // A single-room item shows one number ("4") instead of a range ("4～4").
                    val count: String = if (num == item.endNumber.toString()) {
                        item.endNumber.toString()
                    } else {
                        "$num～${item.endNumber}"
                    }
                    // selectedIds.size equals the count of numbered items so far, so it gives the
                    // building ordinal.
                    item.countLabel = "${selectedIds.size}棟目 (${count}件/${adCount1}件)"
                }
            }
        }
    }

    // 次の物件を読み込む
    private fun markLoadFinished() {
        // Set before load() so a callback arriving during the load sees the guard.
        if (hasHeader) return

        // Comment PR items are collected again for each page, so the previous page's list is
        // dropped first.
        commentPrList?.clear()
        hasHeader = true
        estateListLoader0?.load(this)

        if (isError) {
            // adCount grows by the smaller error page size after a failed load.
            adCount += AppConfig.AppSettings.pageSizeOnError()
        } else adCount += AppConfig.AppSettings.pageSize()
    }

    private fun sendReviewLogs(list: List<PropertyItem>, c0: EstateCategory?) {
        // Cleared first so only reviews from the current list are logged.
        favoriteManager.clear()
        when (c0) {
            EstateCategory.RENTAL -> {
                for (info in list) {
                    if (info.isReviewed) {
                        val map = CustomLogMap()
                        map["rvd_id"] = info.rvdId
                        favoriteManager.put("est_list", "review", "0", map)
                    }
                }
            }
            EstateCategory.USED_APARTMENT -> {
                for (info in list) {
                    if (info.isReviewed) {
                        // Used apartments log the first room's id, or an empty id when there are
                        // no rooms.
                        val room_id = info.rooms.firstOrNull()?.roomId ?: ""
                        favoriteManager.add("est_list", "review", room_id)
                    }
                }
            }
            else -> {
            }
        }

        navigateToPage()
        headerAdded = true

    }

    /**
     * CommentPR物件表示ログを送信
     */
    private fun sendCommentPrLog() {
        // Sorted by cid. The group sent is the last item's groupId in that order.
        val prList = commentPrList?.sortedBy { it.cid } ?: return
        if (SearchConditionCodec.isNullOrEmptyList(prList)) return

        try {
            val locations = JSONArray()
            var iaga = ""
            for (info in prList) {
                val json = JSONObject()
                json.put("cid", info.cid)
                json.put("bid", info.bid)
                json.put("agid", info.agid)
                json.put("type", "")
                locations.put(json)
                iaga = info.groupId.toString()
            }
            val value = locations.toString()
            val url = "https://estate.example/used/proxy/writelog/?log_div=app_commentpr_pv&" +
                    "log_value=$value&group=$iaga"

            val orm = Api.Request()
            orm.setUrl(url)
            orm.setLogName("CommentPR物件表示ログ")
            orm.setCallbackType(Api.CallbackType.CALLBACK_NOBODY_WORKER_THREAD)
            val tag = ApiClient.newTag()
            // The tag is released when the request completes. No body is read back.
            orm.setCallback { ApiClient.remove(tag) }
            ApiClient.enqueue(orm)

        } catch (ignored: JSONException) {
        }
    }

    private fun setTabBackground(view: View, z: Boolean, z1: Boolean) {
        val activity = getTopActivity() ?: return
        val shape = GradientDrawable().apply {
            setColor(ContextCompat.getColor(activity, if (z) R.color.tab_selected_color else R.color.white))
            // z picks the selected fill. z1 picks the border colour, drawn 3 px wide.
            setStroke(3, ContextCompat.getColor(activity, if (z1) R.color.list_tab_border_color else R.color.black))
        }
        view.background = shape
    }

    /**
     * PR物件表示ログを送信
     */
    private fun sendFeaturedLog() {
        if (SearchConditionCodec.isNullOrEmptyList(cachedItems)) return

        try {
            val locations = JSONArray()
            var bk = ""
            // Every cached item must have a non-null bk. The bk sent is the last item's.
            for (info in cachedItems!!) {
                val json = JSONObject()
                json.put("cid", info.cid)
                json.put("bid", info.bid)
                json.put("agid", info.agid)
                locations.put(json)
                bk = info.bk!!
            }
            val value = locations.toString()
            val url = "https://estate.example/used/proxy/writelog/?log_div=app_featured_pv&log_value=$value&bk=$bk"

            val orm = Api.Request()
            orm.setUrl(url)
            orm.setLogName("PR物件表示ログ")
            orm.setCallbackType(Api.CallbackType.CALLBACK_NOBODY_WORKER_THREAD)
            val tag = ApiClient.newTag()
            orm.setCallback { ApiClient.remove(tag) }
            ApiClient.enqueue(orm)

        } catch (ignored: JSONException) {
        }

    }
}
