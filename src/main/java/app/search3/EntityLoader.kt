/*
 * Loads estate entries for a set of ids by sending up to four API requests and merging their
 * replies into one list. RequestBundle sorts the incoming ids by API type. apiServiceExecute
 * resets the shared results list and pending counter, counts one request for each non-empty group,
 * and starts it. Each reply maps its items to PropertyItem, reports each item through
 * onPropertyLoaded or onEntityLoaded, and then calls completeRequest, which lowers the counter and
 * merges the items. results and pendingCount are shared by all callbacks, and the synchronized
 * methods lock the EntityLoader instance.
 */
package app.search3

import app.api.BuyListApiService
import app.api.NewManListApiService
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.listing.ResultCallback3
import app.api.RentAdsApiService
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import org.json.JSONObject
import app.search.ApiItem
import app.search.Favorite
import app.endpoints.ApiType
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.util2.ApiParamBuilder
import app.util2.CityCodeConverter
import app.util2.ConditionJsonParser
import app.util2.EstateMapper
import app.util2.toDetailItem
import app.util2.toEstateInfo
import app.util2.toEstateInfoFromDetail
import util.PriceUtils
import app.util2.StringUtils

/**
 * Subclasses get a callback for each item as replies arrive, then either the merged list or a
 * failure notice.
 */
abstract class EntityLoader(private val activity: TopActivity) {

    /**
     * Receives the results list object itself, the same one later replies keep appending to.
     */
    abstract fun onResultsReady(entities: List<PropertyItem>)
    abstract fun onEntityLoaded(entity: SearchResultItem, estateInfo: PropertyItem)
    abstract fun onLoadFailed()
    abstract fun onPropertyLoaded(detail: PropertyListing, estateInfo: PropertyItem)

    @Synchronized
    private fun decrementPending() {
        pendingCount--
    }

    /** Counts one reply as answered and merges its items under a single hold of the monitor. */
    @Synchronized
    private fun completeRequest(entities: List<PropertyItem>) {
        decrementPending()
        addResults(entities)
    }

    // Number of requests that have not answered yet
    private var pendingCount: Int = 0
    /**
     * Null until the first apiServiceExecute call; while it is null, addResults merges nothing and
     * delivers nothing.
     */
    private var results: MutableList<PropertyItem>? = null

    /**
     * Each non-empty group adds one to the counter just before its request starts. For example,
     * one ad id plus two used ids gives a count of 2: one AD request and one id-map request. If
     * every group is empty, no request starts and onResultsReady is not called.
     */
    fun apiServiceExecute(entity: RequestBundle, isFav: Boolean = false) {
        // A fresh list and a zeroed counter on each call, so a new call drops items merged by an
        // earlier one.
        results = ArrayList()
        pendingCount = 0

        val rentalAdIds = entity.rentalFlaggedIds
        val rentalIds = entity.rentalIds
        val newApiIds = entity.newApiIds
        // Common and used ids, keyed by API kind; loadByIdMap sends both in a single request.
        val usedApiIds = entity.toMap()

        if (!ConditionJsonParser.isNullOrEmptyList(rentalAdIds)) {
            pendingCount++
            loadByListingType(rentalAdIds, ContentType.AD)
        }

        if (!ConditionJsonParser.isNullOrEmptyList(rentalIds)) {
            pendingCount++
            loadByListingType(rentalIds, ContentType.PROPERTY)
        }

        if (!ConditionJsonParser.isNullOrEmptyList(newApiIds)) {
            pendingCount++
            loadByIds(newApiIds)
        }

        if (!ConditionJsonParser.isNullOrEmptyMap(usedApiIds)) {
            pendingCount++
            loadByIdMap(usedApiIds, isFav)
        }
    }

    @Synchronized
    fun addResults(apiEntityList: List<PropertyItem>) {
        // Copied to a local so the mutable property can be smart-cast after the null check.
        val res = results
        if (res != null) {
            for (entity in apiEntityList) {
                // Every item passes through normalizeEstateLabel before it is added; the call's
                // return value is not used.
                CityCodeConverter.instance.normalizeEstateLabel(entity)
            }
            res.addAll(apiEntityList)
        }

        // Deliver only once every request has answered
        if (pendingCount == 0) {
            // Hands over the whole accumulated list from every reply, not only the items from this
            // call.
            val res = results
            if (res != null) {
                onResultsReady(res)
            }
        }
    }

    private fun loadByListingType(list: List<String>, contentType: ContentType) {
        // The null-list, failure and cancel paths each lower the counter exactly once for this
        // request.
        val service = RentAdsApiService(activity, object : ResultCallback2 {
            override fun onResult(list: List<PropertyGroup>?) {
                val details = list
                if (details == null) {
                    completeRequest(emptyList())
                    return
                }
                val infoList = ArrayList<PropertyItem>()
                for (detail in details) {
                    val estateInfo = EstateMapper.toEstateInfoFromDetail(detail)
                    // For PROPERTY content, both subtitle and name are replaced by the station
                    // text; AD items keep the mapped values.
                    if (detail.contentType == ContentType.PROPERTY) {
                        estateInfo.subtitle = estateInfo.station
                        estateInfo.name = estateInfo.station
                    }
                    // Called for each item before it is merged, so subclasses see items one at a
                    // time before the final list.
                    onPropertyLoaded(detail, estateInfo)
                    infoList.add(estateInfo)
                }
                completeRequest(infoList)
            }

            // Handled here (counted and reported), so onCancel does not count the same reply again.
            // Under the monitor, so a reply on a worker thread cannot deliver in between.
            override fun onFailure(): Boolean {
                synchronized(this@EntityLoader) {
                    decrementPending()
                    onLoadFailed()
                }
                return true
            }

            override fun onCancel() {
                completeRequest(emptyList())
            }
        })
        service.fetchAds(list, contentType, false)
    }

    private fun loadByIds(list: List<String>) {
        val apiListener = object : ResultCallback3<List<SearchResultItem>> {
            override fun onSuccess(entities: List<SearchResultItem>?, totalCount: Int?, jsonObject: JSONObject?) {
                val estateInfos = ArrayList<PropertyItem>()

                for (entity in entities!!) {
                    val estateInfo = EstateMapper.toEstateInfo(entity)
                    // An item is treated as an apartment when its kind equals the NEW_APARTMENT
                    // type. For such an item with at least one detail company, the first company's
                    // title becomes the subtitle.
                    val isApartment = entity.kind == EstateCategory.NEW_APARTMENT.type

                    if (isApartment && entity.detailCompanies.isNotEmpty()) {
                        val form = entity.detailCompanies.firstOrNull()
                        estateInfo.subtitleText = form?.title
                    }

                    val priceInfo = estateInfo.priceInfo
                    // Falls back to a price from the raw entity when priceInfo is missing or its
                    // text is empty.
                    if (priceInfo == null || priceInfo.priceText.isEmpty()) {
                        estateInfo.priceInfo = EstateMapper.toDetailItem(entity)
                    }

                    onEntityLoaded(entity, estateInfo)
                    estateInfos.add(estateInfo)
                }

                completeRequest(estateInfos)
            }

            override fun onError(result: OkHttpCommonManager.Result?) {
                completeRequest(emptyList())
            }
        }

        val service = NewManListApiService(activity, apiListener)
        // Replies arrive on a worker thread, so completeRequest and addResults may run at the same
        // time as other callbacks; the monitor serializes them.
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
        service.makePageRequest(0, NewManListApiService.FindType.ID, list)
    }

    private fun loadByIdMap(map: Map<String, List<String>>, isFav: Boolean) {
        val apiListener = object : ResultCallback3<List<SearchResultItem>> {
            override fun onSuccess(entities: List<SearchResultItem>?, totalCount: Int?, jsonObject: JSONObject?) {
                val estateInfos = if (entities != null) {
                    val infos = ArrayList<PropertyItem>(entities.size)
                    for (entity in entities) {
                        // preferShopName follows the isFav flag passed to apiServiceExecute.
                        val estateInfo = EstateMapper.toEstateInfo(entity, preferShopName = isFav)

                        // For used apartments, each item's badge is built by PriceUtils from its
                        // room type and built year.
                        if (EstateType.USED_APARTMENT.code == estateInfo.typeCode) {
                            for (item in estateInfo.items) {
                                item.badgeText = PriceUtils.formatPricePerTsubo(item.roomType, item.builtYear)
                            }
                        }

                        val priceInfo = estateInfo.priceInfo
                        // Same fallback as in loadByIds: toDetailItem supplies the price when
                        // priceInfo is missing or its text is empty.
                        if (priceInfo == null || priceInfo.priceText.isEmpty()) {
                            estateInfo.priceInfo = EstateMapper.toDetailItem(entity)
                        }

                        onEntityLoaded(entity, estateInfo)
                        infos.add(estateInfo)
                    }
                    infos
                } else {
                    emptyList()
                }

                completeRequest(estateInfos)
            }

            override fun onError(result: OkHttpCommonManager.Result?) {
                completeRequest(emptyList())
            }
        }

        // The ids from all keys are flattened into one list and the keys are dropped. For example,
        // common [a, b] and used [c] give three ids, in whatever order the HashMap iterates.
        val ids = ArrayList<String>()
        for (entry in map.entries) {
            ids.addAll(entry.value)
        }

        val service = BuyListApiService(activity, apiListener)
        service.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
        service.executeSearch(0, BuyListApiService.FindType.ID, ids)
    }

    // Sorts estate ids by the API that serves them
    class RequestBundle {

        /**
         * Holds ids of any API type that none of the other branches of classify handles.
         */
        private val commonIds = ArrayList<String>()
        private val usedIds = ArrayList<String>()

        private val rentalIdList = ArrayList<String>()
        private val rentalFlaggedIdList = ArrayList<String>()
        private val newApiIdList = ArrayList<String>()

        /**
         * Read-only views of the backing lists, returned without copying.
         */
        val rentalIds: List<String>
            get() = rentalIdList

        val rentalFlaggedIds: List<String>
            get() = rentalFlaggedIdList

        val newApiIds: List<String>
            get() = newApiIdList

        /**
         * Entries with a null type or id are skipped without notice. Duplicate ids are kept and
         * requested again.
         */
        private fun classify(apiType: String?, id: String?) {
            if (apiType == null || id == null) {
                return
            }

            val type = ApiType.fromCode(apiType)
            when (type) {
                // New-API ids are stored after trimEstateId runs with the type code; the other
                // groups keep the raw id.
                ApiType.NEW_API -> newApiIdList.add(ApiParamBuilder.trimEstateId(apiType, id))
                // Rental ids are split by StringUtils.isAdId. Ad ids are loaded as AD content and
                // the rest as PROPERTY.
                ApiType.RENTAL_API -> if (StringUtils.isAdId(id)) {
                    rentalFlaggedIdList.add(id)
                } else {
                    rentalIdList.add(id)
                }

                ApiType.USED_API -> usedIds.add(id)
                else -> commonIds.add(id)
            }
        }

        /**
         * Favorites are classified by kind and bid. Calls can be repeated, and each call appends
         * to the same lists.
         */
        fun addFavorites(list: List<Favorite>) {
            for (entry in list) {
                classify(entry.kind, entry.bid)
            }
        }

        fun addApiItems(list: List<ApiItem>) {
            for (item in list) {
                classify(item.estateKind, item.estateId)
            }
        }

        /**
         * Only non-empty groups are put in the map, so a bundle with no common or used ids gives
         * an empty map and no id-map request. The map holds the bundle's own lists, not copies.
         */
        fun toMap(): Map<String, List<String>> {
            val map = HashMap<String, List<String>>()
            if (commonIds.isNotEmpty()) {
                map[ApiType.COMMON_API.kind] = commonIds
            }
            if (usedIds.isNotEmpty()) {
                map[ApiType.USED_API.kind] = usedIds
            }
            return map
        }
    }
}
