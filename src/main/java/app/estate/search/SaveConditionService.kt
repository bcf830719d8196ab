package app.estate.search

import android.content.Context
import app.conditions.CheckedConditionStore
import app.endpoints.ApiType
import app.estate.ui.ConditionsHolder
import app.estate.ui.uniqueKey
import app.estate.ui.PropertyItem
import app.extensions.launchIo
import app.extensions.parsingError
import app.extensions.withDefaultContext
import app.search3.ConditionSync
import app.search3.MyConditionApiService
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.SyncApiClientImpl
import app.extensions.ResourceUtils
import app.extensions.ResponseWrapper
import app.helpers.NewArrivalHelper
import app.listing.ResultCallback
import app.listing2.SearchCondition
import app.search3.SavedConditionCountService
import jp.co.weltalin.android.realestate.models.entity.CheckedCondition
import java.util.Date
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The saved conditions' new-arrival bookkeeping: one CheckedCondition per stored condition
 * (keyed by the stored id), with the count last checked and the count the user last saw.
 */
class SaveConditionService(private val context: Context) {

    /**
     * Aligns the checked list with the stored conditions: new ones start at zero, removed ones are
     * dropped, and the list is saved.
     */
    fun synchronize(publish: Boolean) {
        val stored = ResourceUtils.getSearchConditionTable(context)?.all ?: return
        val checked = CheckedConditionStore.getConditions()
        val aligned = stored.mapNotNull { it.saveName }.map { key ->
            checked.firstOrNull { it.uniqueKey == key } ?: CheckedCondition(key)
        }
        if (publish || aligned != checked) {
            CheckedConditionStore.saveConditions(context, aligned)
        }
    }

    fun findCheckedCondition(uniqueKey: String?): CheckedCondition? =
        CheckedConditionStore.getConditions().firstOrNull { it.uniqueKey == uniqueKey }

    /** New arrivals since the user last looked: the checked count less the count then seen. */
    fun getNewArrivalCount(uniqueKey: String): Int {
        val c = findCheckedCondition(uniqueKey) ?: return 0
        return NewArrivalHelper.diffCount(c.checkCount, c.lastSearchCount)
    }

    fun lastSearchDateFor(uniqueKey: String?): Date? = findCheckedCondition(uniqueKey)?.lastSearchDate

    /** The bottom tab shows a badge while any saved condition has new arrivals. */
    fun hasNewArrivalBadgeAtBottom(): Boolean =
        CheckedConditionStore.getConditions().any { getNewArrivalCount(it.uniqueKey) > 0 }

    /** Stores the checked counts as they are now. */
    fun publishCheckCounts() {
        CheckedConditionStore.saveConditions(context, CheckedConditionStore.getConditions().toList())
    }

    /**
     * The number of listings of condition opened since searchDate, from the count API. With
     * checkRecent, a condition whose date is over 20 days old is not asked and counts 0.
     */
    suspend fun requestNewArrivalCount(condition: SearchCondition, searchDate: Date, checkRecent: Boolean): Result<Int> =
        suspendCancellableCoroutine { cont ->
            val db = ResourceUtils.getDatabaseManager(context)
            if (db == null) {
                cont.resume(ResponseWrapper.empty())
                return@suspendCancellableCoroutine
            }
            condition.endDate = searchDate
            SavedConditionCountService(context, db, object : ResultCallback<Int?> {
                override fun onSuccess(result: Int?) {
                    if (cont.isActive) cont.resume(Result.success(result ?: 0))
                }

                override fun onFailure() {
                    if (cont.isActive) cont.resume(ResponseWrapper.empty())
                }
            }).requestCount(condition, checkRecent)
        }

    /** The stored conditions that have a checked record, newest first as the table keeps them. */
    fun loadCheckedConditions(): List<ConditionsHolder> {
        val stored = ResourceUtils.getSearchConditionTable(context)?.all ?: return emptyList()
        val keys = CheckedConditionStore.getConditions().map { it.uniqueKey }
        return stored.filter { it.saveName in keys }
            .mapNotNull { entity -> runCatching { ConditionsHolder(buildDetail(entity)) }.getOrNull() }
    }

    fun findSearchCondition(uniqueKey: String): SearchCondition? =
        loadCheckedConditions().firstOrNull { it.uniqueKey() == uniqueKey }?.conditions

    /**
     * New arrivals are counted from when the user last looked at them, else from the condition's
     * last search (its endDate), else from the kind's new-arrival start.
     */
    fun defaultSearchDate(uniqueKey: String): Date {
        lastSearchDateFor(uniqueKey)?.let { return it }
        val condition = findSearchCondition(uniqueKey)
        return condition?.endDate
            ?: NewArrivalHelper.getOpenDate(app.endpoints.EstateCategory.findByType(condition?.articleKind?.code))
            ?: Date()
    }

    /**
     * Aligns the checked list (publish stores it even when unchanged), then asks the count API for
     * each condition's new arrivals since its search date and stores the counts; onDone runs after.
     */
    fun requestCheckBadge(publish: Boolean, onDone: (() -> Unit)? = null) {
        synchronize(publish)
        val items = loadCheckedConditions()
        launchIo {
            for (item in items) {
                val count = requestNewArrivalCount(item.conditions, defaultSearchDate(item.uniqueKey()), false).getOrNull() ?: continue
                findCheckedCondition(item.uniqueKey())?.checkCount = count
            }
            publishCheckCounts()
            onDone?.invoke()
        }
    }

    /** Removes the condition from the table and its push setting, and from the server when logged in. */
    fun deleteCondition(condition: SearchCondition) {
        val intentManager = context.applicationContext as IntentManager
        val table = intentManager.realEstateManager?.searchConditionStore ?: return
        val entity = table.findById(condition.keyword)
        if (entity != null && LoginManager.isLoggedIn() && !entity.areaCode.isNullOrEmpty()) {
            MyConditionApiService(context).deleteConditionsSilently(mutableListOf(entity))
        }
        ConditionSync.deleteConditions(listOf(condition), intentManager, table)
        synchronize(true)
    }

    /** The number of listings of condition opened since date (the kind's start when null). */
    suspend fun requestConditionCount(condition: SearchCondition, date: Date?): Result<Int> =
        requestNewArrivalCount(condition, date ?: defaultSearchDate(condition.keyword), false)

    /** The search parameters of condition, limited to listings opened since searchDate. */
    fun buildParamsFor(condition: SearchCondition, searchDate: Date?, page: Int = 1, size: Int = 15): HashMap<String, String> {
        val apiKind = ApiType.fromKind(condition.articleKind.code)
        val params = HashMap<String, String>()
        ApiParamBuilder.putApiUrlParams(context, params, apiKind, "dtl")
        ApiParamBuilder.putValueObjectParams(condition, params, condition.otherCriteria.isCrossBuySearch)
        if (searchDate != null) ApiParamBuilder.putInfoOpenDate(apiKind, searchDate, params, true)
        val start = ((page - 1) * size + 1).toString()
        if (apiKind == ApiType.NEW_API) {
            params["n"] = size.toString()
            params["b"] = start
        } else {
            params["results"] = size.toString()
            params["start"] = start
        }
        return params
    }

    /** One page of the listings of condition opened since searchDate, flagged new against that date. */
    suspend fun requestNewArrivalItems(condition: SearchCondition, page: Int, size: Int, searchDate: Date?): Result<PageItems<PropertyItem>> =
        withDefaultContext {
            val response = SyncApiClientImpl(context).request(buildParamsFor(condition, searchDate, page, size))
                ?: return@withDefaultContext ResponseWrapper.empty()
            if (response.responseCode !in 200..299) return@withDefaultContext ResponseWrapper.empty()
            val items = runCatching { toPageItems(ApiType.fromKind(condition.articleKind.code), response.json, searchDate) }.getOrNull()
                ?: return@withDefaultContext Result.failure(parsingError)
            ResponseWrapper.success(items, response)
        }

    /** The first page of new arrivals of a saved condition, since its search date. */
    suspend fun requestNewArrivalItemsInSaveCondition(condition: SearchCondition, page: Int, size: Int): Result<PageItems<PropertyItem>> =
        requestNewArrivalItems(condition, page, size, defaultSearchDate(condition.keyword))
}
