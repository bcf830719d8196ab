package app.estate.search

import android.content.Context
import app.conditions.CheckedConditionStore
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
}
