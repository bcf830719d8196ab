package jp.co.weltalin.android.realestate.views

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import app.endpoints.EstateCategory
import config.AppConfig
import app.search4.SearchConditions
import app.estate.ui2.StationSelectDialog2
import app.estate.ui.EstateListAdapter5
import app.estate.ui.PropertyItem
import inquiry.CustomViewDialog
import listing.SearchCondition
import org.json.JSONObject
import app.search3.ListingPagePresenter
import app.search3.SavedSearchConditionSaver
import app.util2.DateUtils
import util.StringUtils
import java.util.ArrayList
import java.util.Date

// Merges newly fetched listings into the list: ordering of promo, featured and comment items,
// marking, date filtering, and the post-load adapter update. Members used here but declared elsewhere:
//   fun insertPromoItems(items: List<PropertyItem>, cached: List<PropertyItem>, index: Int): Int
//   fun insertUpItems(items: List<PropertyItem>, cached: List<PropertyItem>, index: Int): Int
//   fun addFeaturedItems(items: MutableList<PropertyItem>, cached: List<PropertyItem>)
//   fun appendFeaturedItems(items: MutableList<PropertyItem>, cached: List<PropertyItem>)
//   fun animateSavedFooter()
//   fun refreshAfterLoad()
//   fun assignListNumbers(items: List<PropertyItem>)
//   fun sendCommentPrLog()
//   fun sendFeaturedLog()
//   fun showRequestDialog(items: List<PropertyItem>)
//   fun runOnAdapter(adapter: EstateListAdapter5?, block: (EstateListAdapter5) -> Unit)
//   fun getEstateInfoList(): List<PropertyItem>?
//   fun setPreserveScroll(preserve: Boolean)
//   fun isAnimationEnabled(): Boolean
//   fun clearRefreshing()
//   fun markLoaded()
//   fun setPageCount(count: Int)
//   fun setBannerVisible(visible: Boolean)
//   fun updatePagingState(flag: Boolean, count: Int)
//   fun updateHeader()
//   fun scrollToTop()
//   fun setLastCount(count: Int)
//   fun onSmallResultLoaded(flag: Boolean = default)
class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {
    private var saveText: TextView? = null
    private var textView: TextView? = null
    private var countView: TextView? = null
    private var estateListLoader: ListingPagePresenter? = null
    private var conditionJson: JSONObject? = null
    private var dataHolder: CustomViewDialog? = null
    private var dataSource: StationSelectDialog2? = null
    private var rootView: View? = null
    private var adapter: EstateListAdapter5? = null
    private var countText: TextView? = null
    private lateinit var saveClickListener: View.OnClickListener

    private var itemCount: Int = 0
    private var isRefreshing = false
    private var lastCount = 0
    private var allLoaded = false
    private var hasMore = false
    private var hasHeader = false
    private var isRefreshing2 = false
    private var pageOffset = 0
    private var adCount = 0
    private var maxPages = 5
    private var headerAdded = false
    private var loadingMore = false
    private var scrollRestored = false

    private var cachedItems: MutableList<PropertyItem>? = null

    private var favoriteListener: SearchCondition? = null
    private var lastUpdated: Date? = null
    private var dateFilterApplied = false
    private var expiredSeen = false

    private var bannerEnabled = true
    private var animationEnabled = true
    private var addMode: AddMode = AddMode.ADD_FIRST

    enum class AddMode {
        ADD_FIRST,
        ADD_AFTER_FIRST
    }

    private var commentPrList: MutableList<PropertyItem>? = ArrayList()

    @Throws(InterruptedException::class)
    fun addItems(b: MutableList<PropertyItem>?, c: Int) {
        if (!isFragmentReady() || b == null) return
        val adapter = adapter ?: return
        // While another refresh is running, this waits 100 ms and retries itself. Each wait uses
        // up one of maxPages, and once that reaches 0 isRefreshing is forced off so the retries
        // stop. With the initial 5 this is at most about 500 ms of waiting. maxPages is not
        // restored here, so later calls get fewer retries.
        if (isRefreshing) {
            Thread.sleep(100)
            maxPages--
            if (maxPages <= 0) isRefreshing = false
            addItems(b, c)
            return
        }

        hasHeader = false
        pageOffset = c
        lastCount = adCount
        // b12 is the same list as cachedItems when one exists, not a copy.
        val b12 = cachedItems ?: ArrayList()
        // sortedWith returns a new list, so commentPrList keeps its own order.
        val list = commentPrList?.sortedWith(ItemKeyComparator()) ?: ArrayList()

        if (!headerAdded) {
            // Posting to the main looper defers the refresh until after the current message, and
            // so after this method returns when called on the main thread.
            Handler(Looper.getMainLooper()).post {
                refreshAfterLoad()
            }
        }

        if (isRefreshing2) {
            animateSavedFooter()
        }

        if ((intentManager?.articleKind?.code == EstateCategory.NEW_HOUSE.type
                    || intentManager?.articleKind?.code == EstateCategory.LAND.type
                    || intentManager?.articleKind?.code == EstateCategory.USED_APARTMENT.type
                    || intentManager?.articleKind?.code == EstateCategory.USED_HOUSE.type) &&
            (b12.isNotEmpty() || list.isNotEmpty())
        ) {
            if (c <= AppConfig.spinnerDelay) {
                // The comment PR items go in at the index returned by insertPromoItems.
                b.addAll(insertPromoItems(b, b12, 0), list)
                sendCommentPrLog()
                itemCount = b12.size
                sendFeaturedLog()
            } else {
                // ADD_FIRST runs once. After that, every call with c above spinnerDelay takes the
                // ADD_AFTER_FIRST path, and nothing here resets addMode.
                when (addMode) {
                    AddMode.ADD_FIRST -> {
                        b.addAll(insertUpItems(b, b12, 0), list)
                        sendCommentPrLog()
                        itemCount = b12.size
                        sendFeaturedLog()
                        addMode = AddMode.ADD_AFTER_FIRST
                    }

                    AddMode.ADD_AFTER_FIRST -> {
                        // With an empty cache, ADD_AFTER_FIRST adds neither comment PR nor
                        // featured items.
                        if (!cachedItems.isNullOrEmpty()) {
                            if (list.isNotEmpty()) {
                                b.addAll(0, list)
                                sendCommentPrLog()
                                appendFeaturedItems(b, b12)
                            } else {
                                addFeaturedItems(b, b12)
                            }
                        }
                    }
                }
            }
        } else {
            if (!cachedItems.isNullOrEmpty()) {
                val size = b12.size
                // The first two cached items go to the top as up1 and up2, and items 2 and 3 go to
                // the end as ft1 and ft2. With 5 cached items, indices 0 and 1 lead, 2 and 3
                // trail, and index 4 is never shown.
                val b2 = if (size > 2) 2 else size
                for (k in 0 until b2) b12.getOrNull(k)?.let {
                    it.setSiteCodeText(if (k == 0) "up1" else "up2")
                    b.add(k, it)
                }
                val b3 = if (size > 4) 4 else size
                for (k in 2 until b3) b12.getOrNull(k)?.let {
                    it.setSiteCodeText(if (k == 2) "ft1" else "ft2")
                    b.add(it)
                }
                itemCount = size
                sendFeaturedLog()
                // Clearing the cache makes these items appear only with the first page that sees
                // them.
                cachedItems = ArrayList()
            }
        }

        // A verified placeholder leads the batch only if no item already in the adapter reports
        // isFavorite.
        val hasFavorite = adapter.items.any { it.isFavorite() }
        if (!hasFavorite) {
            val propertyItem: PropertyItem = PropertyItem()
            propertyItem.setVerified(true)
            b.add(0, propertyItem)
        }

        if (intentManager?.articleKind?.code == EstateCategory.NEW_APARTMENT.type && hasMore && bannerEnabled && SearchConditions.campaignId.isNotEmpty()) {
            val hasMember = adapter.items.any { it.isReserved() }
            if (!hasMember) {
                val propertyItem: PropertyItem = PropertyItem()
                propertyItem.setPromoFlag(true)
                // Index 1 keeps the row inserted at 0 above this one.
                b.add(1, propertyItem)
            }
        } else if (!AppConfig.isRelease && DebugFragment.helper.isPromoForced()) {
            val propertyItem: PropertyItem = PropertyItem()
            propertyItem.setPromoFlag(true)
            // The debug branch runs only when the campaign branch's condition is false.
            b.add(1, propertyItem)
        }

        if ((intentManager?.articleKind?.code == EstateCategory.USED_APARTMENT.type
                    || intentManager?.articleKind?.code == EstateCategory.NEW_HOUSE.type
                    || intentManager?.articleKind?.code == EstateCategory.USED_HOUSE.type
                    || intentManager?.articleKind?.code == EstateCategory.LAND.type) &&
            hasMore && bannerEnabled && SearchConditions.textB.isNotEmpty()
        ) {
            val hasCheckinOnly = adapter.items.any { it.isOpen() }
            if (!hasCheckinOnly) {
                val propertyItem = PropertyItem()
                propertyItem.setOpened(true)
                // This also inserts at index 1, so a promo row added above is pushed to index 2.
                b.add(1, propertyItem)
            }
        }

        if (itemCount > 0) {
            val hasMember = adapter.items.any { it.isSynced() }
            if (!hasMember) {
                val flag1 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.NEW_HOUSE.type) &&
                        (this.topActivity?.isLoggedInFlag == true))
                val flag2 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.USED_HOUSE.type) &&
                        (this.topActivity?.isSavedFlag == true))
                val flag3 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.USED_APARTMENT.type) &&
                        (this.topActivity?.isNotified == true))
                val flag4 = (StringUtils.equalsKind(intentManager?.articleKind?.code, EstateCategory.LAND.type) &&
                        (this.topActivity?.isOverlayPending == true))
                if (flag1 || flag2 || flag3 || flag4) {
                    // The sync flag goes to the first real listing, skipping placeholder rows.
                    // When there is none, indexOfFirst gives -1 and nothing is marked.
                    val flag5 = b.indexOfFirst {
                        !(it.isPendingState() || it.isFavorite() || it.isOpen() || it.isReserved())
                    }
                    if (flag5 >= 0) b[flag5].setSynced(true)
                }
            }
        }

        // Numbers are assigned after all insertions, so their positions match the final batch
        // order.
        assignListNumbers(b)

        // The date pass runs only until dateFilterApplied is set. expiredSeen is a field, so rows
        // that matched on an earlier page still count. The first row failing compareDates(lu, pd)
        // <= 0 after a match is pinned. Every branch stops scanning b at that row.
        lastUpdated?.let { lu ->
            if (!dateFilterApplied) {
                for (i in b) {
                    if (!(i.isPendingState() || i.hasComment() || i.isSelectedState() || i.isFavorite() || i.isOpen() || i.isReserved())) {
                        when (EstateCategory.findByKindWord(intentManager?.articleKind?.code)) {
                            EstateCategory.NEW_HOUSE -> {
                                var found = false
                                for (j in i.items) {
                                    // rentText is force-unwrapped, so a NEW_HOUSE child without it
                                    // throws here.
                                    val pd = DateUtils.parseIso8601(j.rentText!!)
                                    if (DateUtils.compareDates(lu, pd) <= 0) {
                                        j.setFavorite(true)
                                        expiredSeen = true
                                        found = true
                                    } else {
                                        j.setFavorite(false)
                                    }
                                }
                                if (!found) {
                                    if (expiredSeen) i.setPinned(true)
                                    // Unlike the other kinds, NEW_HOUSE marks the filter as
                                    // applied even when no row matched before.
                                    dateFilterApplied = true
                                    break
                                }
                            }

                            EstateCategory.USED_APARTMENT -> {
                                val view = i.sourceName
                                if (view != null) {
                                    val pd = DateUtils.parseDate(view, "yyyyMMdd")
                                    if (DateUtils.compareDates(lu, pd) <= 0) {
                                        i.setClosed(true)
                                        expiredSeen = true
                                    } else {
                                        i.setClosed(false)
                                        if (expiredSeen) {
                                            i.setPinned(true)
                                            dateFilterApplied = true
                                        }
                                        break
                                    }
                                }
                            }

                            else -> {
                                val d = i.detailUrl
                                if (d != null) {
                                    val pd = DateUtils.parseDate(d, "yyyyMMdd")
                                    if (DateUtils.compareDates(lu, pd) <= 0) {
                                        expiredSeen = true
                                    } else {
                                        if (expiredSeen) {
                                            i.setPinned(true)
                                            dateFilterApplied = true
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        runOnAdapter(adapter) { ad ->
            val context = this.context ?: return@runOnAdapter
            if (!isFragmentReady()) return@runOnAdapter
            if (!isAnimationEnabled()) {
                val estateInfoList = getEstateInfoList()
                if (!estateInfoList.isNullOrEmpty()) {
                    // Estate info rows are placed ahead of everything already in the adapter,
                    // before the new batch is appended.
                    ad.items.addAll(0, getEstateInfoList()!!)
                }
            }
            setPreserveScroll(true)
            ad.items.addAll(b)
            // pageOffset counts only real listings, excluding placeholder, excluded, pending and
            // comment rows.
            for (i in b) {
                if (!i.isFavorite() && !i.isOpen() && !i.isReserved() && !i.isExcluded() && !i.isPendingState() && !i.hasComment()) pageOffset++
            }
            if (lastCount > c && pageOffset < c) {
                setLastCount(pageOffset)
            }
            clearRefreshing()
            markLoaded()
            setPageCount(c)
            val saver = SavedSearchConditionSaver(context)
            setBannerVisible(saver.isSavedConditionExists)
            updatePagingState(true, adCount)
            updateHeader()
            // Small result sets of 10 or fewer are scrolled back to the top.
            if (c <= 10) {
                scrollToTop()
                onSmallResultLoaded()
            }
        }
        // This runs outside the adapter block and receives b with all inserted rows.
        showRequestDialog(b)
    }

    companion object {
        private val TAG = EstateListFragment::class.java.simpleName
    }

}
