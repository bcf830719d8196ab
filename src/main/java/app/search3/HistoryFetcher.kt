/*
 * Looks up listing details for a set of ids and hands the mapped items to an ItemResultListener.
 * request records the error-display flag and inquiry id in fields, then sends the call to one of
 * three API services chosen by kind. Each service callback maps its result through
 * InquiryHistoryMapper, may save history under the stored inquiry id, and then reports success or
 * failure. The callbacks read those fields when they run, so they see the values from the latest
 * request call. Only the rental path posts its listener calls to the main looper; the other two
 * call the listener on whatever thread the service uses.
 */
package app.search3

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.alert.json.RentalParser
import app.api.BuyListApiService
import app.api.NewManListApiService
import app.api.RentAdsApiService
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.listing.ItemResultListener
import app.listing.ResultCallback3
import app.listing2.PropertyGroup
import app.listing2.SearchResultItem
import inquiry.InquiryHistoryMapper
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * saveRequestHistory is used in two places: it is passed to the item mapper, and it decides
 * whether each successful response is written to history.
 */
class HistoryFetcher(val context: Context, private val listener: ItemResultListener,
                     private val saveRequestHistory: Boolean) {

    /**
     * Set on every request call and read later, when the chosen service is set up, to turn off its
     * error display.
     */
    private var notShow = false
    /**
     * Stored by request so that the success callbacks can pass it to saveItemHistory.
     */
    private var inquiryId: String? = null

    /**
     * Wraps the single id in a one-element set and leaves notShow at its default of false.
     */
    fun requestSingle(kind: String, id: String, inquiryId: String) {
        val set = HashSet<String>()
        set.add(id)
        request(kind, set, inquiryId)
    }

    fun request(
        kind: String, ids: Set<String>, inquiryId: String, notShow: Boolean = false
    ) {
        this.notShow = notShow
        this.inquiryId = inquiryId
        // Only the new-apartment and rental codes get their own service; any other kind, including
        // an unknown one, goes to the general buy-list search.
        when {
            EstateType.NEW_APARTMENT.code == kind -> fetchNewApartments(ids)
            EstateType.RENTAL.code == kind -> fetchRentals(ids)
            else -> fetchGeneral(ids)
        }
    }

    /**
     * Searches the buy-list service by ID for every id in the set, in set iteration order.
     */
    private fun fetchGeneral(set: Set<String>) {
        val api = BuyListApiService(
            context,
            object : ResultCallback3<List<SearchResultItem>> {
                override fun onSuccess(
                    resultItems: List<SearchResultItem>?,
                    totalCount: Int?, originalJson: JSONObject?
                ) {
                    // A null result ends here. Neither onSuccess nor onFailure is called.
                    if (resultItems == null) return

                    val items = InquiryHistoryMapper.createBuildingItems(
                        resultItems, saveRequestHistory, context
                    )
                    // History is saved only when saving is turned on and the raw response is
                    // present; the mapped items are still delivered when the JSON is null.
                    if (saveRequestHistory && originalJson != null) {
                        InquiryHistoryMapper.saveItemHistory(
                            items, inquiryId!!, originalJson, context
                        )
                    }
                    // Called directly on the thread that runs the service callback, with no
                    // hand-off to the main looper.
                    listener.onSuccess(items)
                }

                override fun onError(result: OkHttpCommonManager.Result?) {
                    listener.onFailure()
                }
            })
        if (notShow) api.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        api.executeSearch(0, BuyListApiService.FindType.ID, set.toList())
    }

    /**
     * Uses the same mapping, history and reporting steps as fetchGeneral, but asks the
     * new-apartment service for a page request by ID.
     */
    private fun fetchNewApartments(set: Set<String>) {
        val api = NewManListApiService(
            context,
            object : ResultCallback3<List<SearchResultItem>> {
                override fun onSuccess(
                    resultItems: List<SearchResultItem>?,
                    totalCount: Int?,
                    originalJson: JSONObject?
                ) {
                    if (resultItems == null) return

                    val items = InquiryHistoryMapper.createBuildingItems(
                        resultItems, saveRequestHistory, context
                    )
                    if (saveRequestHistory && originalJson != null) {
                        InquiryHistoryMapper.saveItemHistory(
                            items, inquiryId!!, originalJson, context
                        )
                    }
                    listener.onSuccess(items)
                }

                override fun onError(result: OkHttpCommonManager.Result?) {
                    listener.onFailure()
                }
            })
        if (notShow) api.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        api.setEnabled(false)
        api.makePageRequest(0, NewManListApiService.FindType.ID, set.toList())
    }

    private fun fetchRentals(set: Set<String>) {
        val api = RentAdsApiService(
            context,
            object : ResultCallback3<List<PropertyGroup>> {
                // The parsed PropertyGroup list serves only as a null check; the items are built
                // from the raw json instead.
                override fun onSuccess(result: List<PropertyGroup>?, count: Int?, json: JSONObject?) {
                    if (result == null) return

                    // The listings are parsed again from the raw response
                    val listings = RentalParser.parseListings(json!!, ContentType.AD)
                    val items =
                        InquiryHistoryMapper.createRentalItems(listings, saveRequestHistory, context)
                    if (saveRequestHistory && json != null) {
                        InquiryHistoryMapper.saveItemHistory(items, inquiryId!!, json, context)
                    }

                    // Posting through a main-looper Handler makes the listener run on the main
                    // thread, whatever thread the rental service calls back on.
                    Handler(Looper.getMainLooper()).post { listener.onSuccess(items) }
                }

                override fun onError(result: OkHttpCommonManager.Result?) {
                    // Failure is posted to the main thread too, so both outcomes of the rental
                    // path reach the listener on the same thread.
                    Handler(Looper.getMainLooper()).post { listener.onFailure() }
                }
            })
        if (notShow) api.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        // The ids go to fetchAds as a list together with ContentType.AD, the same content type the
        // success path later uses for parsing.
        api.fetchAds(set.toList(), ContentType.AD, false)
    }
}
