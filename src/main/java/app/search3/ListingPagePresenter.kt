/*
 * Fetches property listings page by page for an EstateListFragment and turns each result into
 * PropertyItem rows for it. The request chain depends on the article kind held by the
 * application's IntentManager. New apartments load optional pickup listings and then the normal
 * list, and rentals load one rental page. The remaining kinds first start PR, seller-comment and
 * broker-comment side requests. Each side callback increments loadCount and runs refreshTask, and
 * the main buy list loads only when the count reaches the number of side requests implied by the
 * kind and the sort flag; that load then resets the count to 0. attachView must be called first,
 * since the loaders read listingView and the pageSize it sets.
 */
package app.search3

import android.content.Context
import androidx.fragment.app.Fragment
import app.api.BuyListApiService
import app.api.NewManListApiService
import app.api.RentPropsApiService
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.estate.ui.PropertyItem
import app.listing.ResultCallback3
import app.listing2.OrderDraft
import app.listing2.SearchResultItem
import app.util2.AnalyticsLogger
import app.util2.EstateMapper
import app.util2.toEstateInfo
import app.util2.toGroupFromEstateInfo
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.EstateListFragment
import org.json.JSONObject
import util.PriceUtils

/**
 * One presenter serves one view at a time; attachView replaces listingView, and callbacks re-read
 * that field when answers arrive, so an answer that lands after a swap goes to the newer fragment.
 */
class ListingPagePresenter(context: Context) {
    private var context = context
    /**
     * Null until attachView runs; callbacks check it again on arrival because the fragment may be
     * gone or detached by then.
     */
    private var listingView: EstateListFragment? = null

    private val intentManager: IntentManager
    /**
     * Start position sent with each page request; attachView overwrites the initial 1 with
     * view.loadedCount.
     */
    private var pageSize = 1
    /**
     * Number of side requests finished since the last main-list load; only the loadListings
     * callbacks reset it to 0.
     */
    private var loadCount = 0
    /**
     * Last total reported by the seller-comment search, used as a modulo divisor; it starts at 1
     * and is raised back to 1 before use when a response reported 0 or none.
     */
    private var sellerTotal = 1
    /**
     * Broker counterpart of sellerTotal, with the same start value and clamping.
     */
    private var brokerTotal = 1

    /**
     * Invoked directly with run() from the side-request callbacks, so the join check executes on
     * whatever thread delivers those callbacks.
     */
    private val refreshTask = Runnable { this.reloadIfModeMatches() }

    init {
        // The cast throws ClassCastException if the Application does not implement IntentManager.
        this.intentManager = context.applicationContext as IntentManager
    }

    /**
     * Requests the main buy list once the side requests have joined; both callbacks reset
     * loadCount to 0, so the next round of side requests starts a fresh count.
     */
    private fun loadListings() {
        val service = BuyListApiService(context, object :
            ResultCallback3<List<SearchResultItem>> {
            override fun onError(result: OkHttpCommonManager.Result?) {
                if (this@ListingPagePresenter.listingView != null) {
                    this@ListingPagePresenter.listingView!!.clearPendingRefresh()
                }
                this@ListingPagePresenter.loadCount = 0
            }

            override fun onSuccess(
                items: List<SearchResultItem>?,
                total: Int?,
                rawJson: JSONObject?
            ) {
                // A missing or detached fragment returns before loadCount is reset, so the count
                // keeps its joined value.
                val fragment: Fragment = this@ListingPagePresenter.listingView ?: return
                if (!fragment.isAdded) return

                val mapped = ArrayList<PropertyItem>()
                if (items != null) {
                    for (result in items) {
                        mapped.add(EstateMapper.toEstateInfo(result))
                    }
                }

                for (estate in mapped) {
                    // Only used-apartment estates get badges; each room row's badgeText is rebuilt
                    // from its roomType and builtYear by PriceUtils.formatPricePerTsubo.
                    if (EstateType.USED_APARTMENT.code == estate.layout
                    ) {
                        for (item in estate.items) {
                            item.badgeText = PriceUtils.formatPricePerTsubo(
                                item.roomType, item.builtYear
                            )
                        }
                    }
                }
                if (listingView != null) listingView!!.addItems(
                    mapped,
                    if (total != null) total else 0
                )

                // Clearing the sort flag after a successful page matters because attachView and
                // reloadIfModeMatches both read it: later rounds start no PR request and expect no
                // PR callback.
                if (this@ListingPagePresenter.listingView != null) this@ListingPagePresenter.listingView!!.isSortEnabled =
                    false
                this@ListingPagePresenter.loadCount = 0
            }
        })
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD

        // hasItems stays true when the adapter or its items are null, so errors are hidden unless
        // the view is known to hold an empty list.
        var hasItems = true
        val currentItems = this@ListingPagePresenter.listingView?.adapter?.items
        if (currentItems != null) {
            hasItems = !currentItems.isEmpty()
        }
        if (hasItems) {
            service.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        }

        // USED_APARTMENT uses the GR search; NEW_HOUSE, USED_HOUSE and LAND also use GR but pass
        // null and the view's refreshing state; any other kind uses NORMAL.
        val code = intentManager.articleKind?.code
        if (app.util2.StringUtils.Formatter.isSameCode(
                code,
                EstateCategory.USED_APARTMENT.type
            )
        ) {
            service.executeSearch(pageSize, BuyListApiService.FindType.GR)
        } else if (app.util2.StringUtils.Formatter.isSameCode(
                code,
                EstateCategory.NEW_HOUSE.type
            ) || app.util2.StringUtils.Formatter.isSameCode(
                code,
                EstateCategory.USED_HOUSE.type
            ) || app.util2.StringUtils.Formatter.isSameCode(
                code,
                EstateCategory.LAND.type
            )
        ) {
            // The refreshing flag falls back to false when no view is attached.
            service.executeSearch(
                pageSize,
                BuyListApiService.FindType.GR,
                null,
                listingView?.isRefreshing ?: false
            )
        } else {
            service.executeSearch(pageSize, BuyListApiService.FindType.NORMAL)
        }
    }

    /**
     * Fetches one seller-comment entry group and counts itself toward the join on success or error
     * before running the join check.
     */
    private fun loadSellerComments() {
        val service = BuyListApiService(context, object :
            ResultCallback3<List<SearchResultItem>> {
            override fun onError(result: OkHttpCommonManager.Result?) {
                if (listingView != null) listingView!!.clearPendingRefresh()
                loadCount++
                refreshTask.run()
            }

            override fun onSuccess(
                items: List<SearchResultItem>?,
                total: Int?,
                rawJson: JSONObject?
            ) {
                // A missing or detached fragment returns without incrementing loadCount, so this
                // answer cannot trigger the main list.
                val fragment: EstateListFragment? = listingView
                if (fragment == null) return
                if (fragment.isAdded) {
                    // The total is kept for the next call's modulo; a null total becomes 0 and is
                    // raised to 1 before that call.
                    sellerTotal = if (total != null) total else 0
                    if (items != null && !items.isEmpty()) {
                        val mapped = ArrayList<PropertyItem>()
                        for (result in items) {
                            mapped.add(
                                EstateMapper.toEstateInfo(
                                    result
                                )
                            )
                        }

                        for (estate in mapped) {
                            // Each mapped estate gets a group row built from itself, tagged
                            // SELLER_COMMENT and appended to its own items, and the estate takes
                            // the same commentType.
                            val seller = EstateMapper.toGroupFromEstateInfo(estate)
                            seller.commentType = CommentType.SELLER_COMMENT

                            estate.items.add(seller)
                            estate.commentType = seller.commentType
                            val name = estate.name
                            // A leading b triggers replace, which drops every b in the name, not
                            // only the first: "b12" gives "12" and "bab1" gives "a1".
                            val code =
                                if (name != null && name.startsWith("b"))
                                    name.replace("b", "")
                                else
                                    name ?: ""
                            AnalyticsLogger.setEstateCode(code)
                            AnalyticsLogger.setSortCode(code)
                            // The category code is the adapter's count of SELLER_COMMENT rows plus
                            // one, so with two such rows shown it is "3".
                            AnalyticsLogger.setCategoryCode(
                                ((fragment.adapter?.items?.count { it.commentType == CommentType.SELLER_COMMENT }
                                    ?: 0) + 1)
                                    .toString()
                            )
                            // The estate goes to favoriteItems rather than through addItems;
                            // nothing is added when favoriteItems is null.
                            fragment.favoriteItems?.add(estate)
                        }
                    }

                    loadCount++
                    refreshTask.run()
                }
            }
        })
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON

        // The offset is the number of SELLER_COMMENT rows already in the adapter, wrapped by the
        // last total: 5 shown with a total of 3 requests index 2. Because sellerTotal starts at 1,
        // the first call always sends 0.
        val offset = this@ListingPagePresenter.listingView?.adapter?.items
            ?.count { it.commentType == CommentType.SELLER_COMMENT } ?: 0
        // Clamping to 1 keeps the modulo from dividing by zero after an empty or missing total.
        if (sellerTotal <= 0) sellerTotal = 1
        service.executeSearch(offset % sellerTotal, BuyListApiService.FindType.SELLER)
    }

    /**
     * Fetches PR listings and hands them to setNeighborItems; like the comment loaders, it counts
     * toward the join on success and on error.
     */
    private fun loadPrListings() {
        val service = BuyListApiService(context, object :
            ResultCallback3<List<SearchResultItem>> {
            override fun onError(result: OkHttpCommonManager.Result?) {
                if (listingView != null) listingView!!.clearPendingRefresh()
                loadCount++
                refreshTask.run()
            }

            override fun onSuccess(
                items: List<SearchResultItem>?,
                total: Int?,
                rawJson: JSONObject?
            ) {
                // A missing or detached fragment returns without incrementing loadCount, the same
                // as in the other side loaders.
                val fragment: EstateListFragment = listingView ?: return
                if (!fragment.isAdded) return
                val mapped = ArrayList<PropertyItem>()
                if (items != null) {
                    for (result in items) {
                        mapped.add(
                            EstateMapper.toEstateInfo(
                                result
                            )
                        )
                    }
                }

                for (estate in mapped) {
                    // toEstateInfo already made the listing its room row; no copy of it is added.
                    // PR entries are marked pending and handed over through setNeighborItems
                    // rather than addItems.
                    estate.isPendingState = true

                    // Badge text is rebuilt for every room.
                    if (EstateType.USED_APARTMENT.code == estate.layout
                    ) {
                        for (item in estate.items) {
                            item.badgeText = PriceUtils.formatPricePerTsubo(
                                item.roomType,
                                item.builtYear
                            )
                        }
                    }
                }
                fragment.setNeighborItems(mapped)

                loadCount++
                refreshTask.run()
            }
        })
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON

        // Errors are only shown while the list is known to be empty
        val currentItems = listingView?.adapter?.items
        val isEmptyList = currentItems != null && currentItems.isEmpty()
        if (!isEmptyList) {
            service.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        }
        // Unlike the comment loaders, the start position here is pageSize rather than a count of
        // rows already shown.
        service.executeSearch(pageSize, BuyListApiService.FindType.PR)
    }

    /**
     * Follows the same flow as loadSellerComments, using BROKER_COMMENT rows, brokerTotal and the
     * listing, rank and mode analytics codes.
     */
    private fun loadBrokerComments() {
        val service = BuyListApiService(context, object :
            ResultCallback3<List<SearchResultItem>> {
            override fun onError(result: OkHttpCommonManager.Result?) {
                if (listingView != null) listingView!!.clearPendingRefresh()
                loadCount++
                refreshTask.run()
            }

            override fun onSuccess(
                items: List<SearchResultItem>?,
                total: Int?,
                rawJson: JSONObject?
            ) {
                val fragment: EstateListFragment? = listingView
                if (fragment == null) return
                if (!fragment.isAdded) return
                brokerTotal = if (total != null) total else 0

                if (items != null && !items.isEmpty()) {
                    val mapped = ArrayList<PropertyItem>()
                    for (result in items) {
                        mapped.add(
                            EstateMapper.toEstateInfo(
                                result
                            )
                        )
                    }

                    for (estate in mapped) {
                        val comment = EstateMapper.toGroupFromEstateInfo(estate)
                        comment.commentType = CommentType.BROKER_COMMENT

                        estate.items.add(comment)
                        estate.commentType = comment.commentType
                        val name = estate.name
                        val code =
                            if (name != null && name.startsWith("b")) name.replace(
                                "b",
                                ""
                            ) else name ?: ""
                        AnalyticsLogger.setListingCode(code)
                        AnalyticsLogger.setRankCode(code)
                        // The mode code is the adapter's BROKER_COMMENT count plus one, e.g. "1"
                        // when none are shown yet.
                        AnalyticsLogger.setModeCode(
                            ((fragment.adapter?.items?.count { it.commentType == CommentType.BROKER_COMMENT }
                                ?: 0) + 1)
                                .toString()
                        )
                        fragment.favoriteItems?.add(estate)
                    }
                }

                loadCount++
                refreshTask.run()
            }
        })
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON

        // With brokerTotal starting at 1, the first broker request always sends offset 0; later
        // ones wrap the shown broker rows by the last total.
        val offset = this@ListingPagePresenter.listingView?.adapter?.items
            ?.count { it.commentType == CommentType.BROKER_COMMENT } ?: 0
        if (brokerTotal <= 0) brokerTotal = 1
        service.executeSearch(offset % brokerTotal, BuyListApiService.FindType.BROKER)
    }

    /**
     * Starts seller and broker requests for NEW_HOUSE and LAND, a broker request only for
     * USED_HOUSE and USED_APARTMENT, and none otherwise. These counts must match
     * reloadIfModeMatches, or loadCount never equals expected and the main list never loads.
     */
    private fun loadCommentsForKind() {
        val code = intentManager.articleKind?.code
        if (code == EstateCategory.NEW_HOUSE.type || code == EstateCategory.LAND.type) {
            loadSellerComments()
            loadBrokerComments()
        } else if (code == EstateCategory.USED_HOUSE.type || code == EstateCategory.USED_APARTMENT.type) {
            loadBrokerComments()
        }
    }

    /**
     * Loads one normal new-apartment page and appends it; it leaves loadCount and refreshTask
     * alone, since this chain has no side requests to join.
     */
    private fun loadNormalListings() {
        val service = NewManListApiService(context, object :
            ResultCallback3<List<SearchResultItem>> {
            override fun onSuccess(
                items: List<SearchResultItem>?,
                total: Int?,
                rawJson: JSONObject?
            ) {
                if (listingView == null) return
                if (!listingView!!.isAdded) return

                val results = ArrayList<PropertyItem>()
                if (items != null) {
                    for (result in items) {
                        results.add(EstateMapper.toEstateInfo(result))
                    }
                }
                if (listingView != null) listingView!!.addItems(
                    results,
                    if (total != null) total else 0
                )
            }

            override fun onError(result: OkHttpCommonManager.Result?) {
                // On failure the pending refresh is cleared and nothing else is loaded.
                if (listingView != null) listingView!!.clearPendingRefresh()
            }
        })
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD

        // Uses the same error-visibility rule as loadListings.
        var hasItems = true
        val currentItems = listingView?.adapter?.items
        if (currentItems != null) {
            hasItems = !currentItems.isEmpty()
        }
        if (hasItems) {
            service.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        }
        service.makePageRequest(pageSize, NewManListApiService.FindType.NORMAL)
    }

    /**
     * Loads pickup listings and then chains to loadNormalListings on error, and on success unless
     * the fragment is gone or detached.
     */
    private fun loadPickupListings() {
        val service = NewManListApiService(context, object :
            ResultCallback3<List<SearchResultItem>> {
            override fun onSuccess(
                items: List<SearchResultItem>?,
                total: Int?,
                rawJson: JSONObject?
            ) {
                val fragment: EstateListFragment? = listingView
                if (fragment == null) return
                if (!fragment.isAdded) return
                val picked = ArrayList<PropertyItem>()
                for (result in items!!) {
                    // Each pickup entry is flagged isSelected before it is stored.
                    picked.add(
                        EstateMapper.toEstateInfo(result).apply { isSelected = true }
                    )
                }
                // Storing the picks in estateInfoList means a later attachView sees a non-empty
                // list and goes straight to loadNormalListings.
                listingView?.estateInfoList = picked
                if (!ConditionJsonParser.isNullOrEmptyList(listingView!!.estateInfoList)
                    && listingView!!.estateInfoList!!.size > 0
                ) {
                    // With picks present, preserveScroll is turned off before the normal list
                    // arrives.
                    listingView?.preserveScroll = false
                }
                loadNormalListings()
            }

            // The normal list still loads; its answer clears the pending refresh.
            override fun onError(result: OkHttpCommonManager.Result?) {
                loadNormalListings()
            }
        })
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD

        var hasItems = true
        val currentItems = this@ListingPagePresenter.listingView?.adapter?.items
        if (currentItems != null) {
            hasItems = !currentItems.isEmpty()
        }
        if (hasItems) {
            service.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        }
        service.makePageRequest(pageSize, NewManListApiService.FindType.PICKUP)
    }

    /**
     * Loads one rental page; build() turns each OrderDraft into a PropertyItem, and the page goes
     * through addItems with a null total counted as 0.
     */
    private fun loadRentalListings() {
        val service = RentPropsApiService(context, object :
            ResultCallback3<List<OrderDraft>> {
            override fun onSuccess(
                items: List<OrderDraft>?,
                total: Int?,
                rawJson: JSONObject?
            ) {
                val fragment: EstateListFragment? = listingView
                if (fragment == null) return
                if (!fragment.isAdded) return
                val itemsList = ArrayList<PropertyItem>()
                if (items != null && !items.isEmpty()) {
                    for (item in items) {
                        itemsList.add(item.build())
                    }
                }

                if (listingView != null) listingView!!.addItems(
                    itemsList,
                    if (total != null) total else 0
                )
            }

            override fun onError(result: OkHttpCommonManager.Result?) {
                if (listingView != null) listingView!!.clearPendingRefresh()
            }
        })

        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
        // Errors are only shown while the list is known to be empty
        val currentItems = this@ListingPagePresenter.listingView?.adapter?.items
        val isEmptyList = currentItems != null && currentItems.isEmpty()
        if (!isEmptyList) {
            service.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        }
        // Map mode asks for the MINI search type and list mode for NORMAL; the listingView!! read
        // requires an attached view.
        service.execute(
            pageSize,
            if (this@ListingPagePresenter.listingView!!.isMapMode) RentPropsApiService.SearchType.MINI else RentPropsApiService.SearchType.NORMAL
        )
    }

    /**
     * Acts as a join point for the side requests. Each PR, seller or broker request bumps
     * loadCount and calls this on the main thread, whether it succeeds or fails, so answers that
     * arrive together are counted one after another. The main list is requested only when
     * the count equals the number of side requests that attachView started. For example, a
     * NEW_HOUSE search with sort enabled expects 1 + 2 = 3 callbacks.
     */
    private fun reloadIfModeMatches() {
        // Number of extra requests (PR, seller and broker comments) started before the main list
        var expected = 0
        // The PR request counts only while the sort flag is set; a null view counts as unsorted.
        if (listingView?.isSortEnabled ?: false) expected++

        val kind = intentManager.articleKind
        val code = kind?.code
        // Example: USED_HOUSE with sort on expects 2. The PR answer leaves loadCount at 1 and
        // nothing loads; the broker answer makes it 2 and loadListings runs.
        if (code == EstateCategory.NEW_HOUSE.type || code == EstateCategory.LAND.type) {
            expected += 2
        } else if (code == EstateCategory.USED_HOUSE.type || code == EstateCategory.USED_APARTMENT.type) {
            expected++
        }

        // Equality, not >=, so a count that passes expected does not load the main list until
        // loadListings resets it.
        if (loadCount == expected) loadListings()
    }

    /**
     * Entry point: binds the view, takes its loaded count as the start position and picks the
     * request chain from the article kind.
     */
    fun attachView(view: EstateListFragment) {
        this.listingView = view
        // Each request starts after the listings the view already holds.
        pageSize = view.loadedCount

        val code = intentManager.articleKind?.code
        if (code == EstateCategory.NEW_APARTMENT.type) {
            // Pickups load only when pickup IDs exist and the view holds no estateInfoList
            // entries; estateInfoList must be non-null here.
            if ((intentManager.pickupIdSearch?.size ?: 0) > 0 && view.estateInfoList!!.size == 0) {
                loadPickupListings()
                return
            }
            loadNormalListings()
        } else if (code == EstateCategory.RENTAL.type) {
            loadRentalListings()
        } else {
            // PR starts before the comment requests. When the kind matches none of the four
            // comment kinds and sort is off, nothing is requested.
            if (view.isSortEnabled) loadPrListings()
            loadCommentsForKind()
        }
    }
}
