/*
 * Records searches in a capped search-history store and logs each save in a condition-status
 * table. saveJsonResult stores a condition JSON it is given, while saveSearchResult first builds
 * the JSON from the current search state and also stores the item count. Both look the JSON up
 * with findMatching. A match is updated and logged again; otherwise the oldest entry is evicted
 * when the store is full, and a new entry keyed by the JSON's SHA-256 hash is added. A
 * JSONException anywhere on that path, including from saveHistoryEntry, is caught and sent to
 * CrashReporter.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.endpoints.EstateType
import app.endpoints.SearchKindType
import app.extensions.ResourceUtils
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import app.listing2.SearchCondition
import org.json.JSONException
import app.realestate.core.CrashReporter
import app.search.TableConditionStatus
import app.search.SearchConditionValueObject
import app.util2.ConditionJsonParser
import org.json.JSONObject
import app.util2.CipherHelper
import app.util2.DateUtils

class SearchCacheWriter(private val context: Context) {

    companion object {
        /**
         * Eviction starts once the store holds this many entries. A store with 30 entries drops
         * its oldest before adding, so it stays at 30.
         */
        private const val SEARCH_HISTORY_LIMIT = 30
    }

    fun saveJsonResult(jsonStr: String) {
        val intentManager: IntentManager = context.applicationContext as IntentManager
        val dbManager: DatabaseManager? = intentManager.realEstateManager
        try {
            val existCondition: SearchConditionValueObject? =
                dbManager?.searchHistoryStore?.findMatching(jsonStr)
            if (existCondition != null) {
                // An existing match is refreshed in place rather than duplicated, and nothing is
                // evicted on this path.
                dbManager?.searchHistoryStore?.update(existCondition, true)
                saveHistoryEntry(existCondition)
                return
            }

            // With no database manager the count reads as 0, so nothing is evicted.
            val totalValue: Int = dbManager?.searchHistoryStore?.count() ?: 0
            if (totalValue >= SEARCH_HISTORY_LIMIT) {
                val oldCondition: SearchConditionValueObject? =
                    dbManager?.searchHistoryStore?.getOldest()
                dbManager?.searchHistoryStore?.removeSearch(oldCondition?.keyword)
            }

            // store as new
            val newCondition: SearchConditionValueObject = SearchConditionValueObject()
            // The hash of the exact JSON text is the key used for removal and is copied into the
            // status row's conditionCompareItem.
            newCondition.keyword = CipherHelper.hashSha256(jsonStr)
            newCondition.areaCode = intentManager.searchKind?.code
            newCondition.conditionJson = jsonStr
            // pageNumber receives the save time in milliseconds, as a string.
            newCondition.pageNumber = DateUtils.currentTimeMillisString()
            dbManager?.searchHistoryStore?.add(newCondition)
            saveHistoryEntry(newCondition)
        } catch (e: JSONException) {
            CrashReporter.recordException(e)
        }
    }

    fun saveSearchResult(itemCount: String) {
        val intentManager: IntentManager = context.applicationContext as IntentManager
        val dbManager: DatabaseManager? = intentManager.realEstateManager
        // Returns before any write when the current search kind has no code.
        if (TextUtils.isEmpty(intentManager.searchKind?.code)) {
            return
        }

        val fidCriteria: OtherCriteria? = intentManager.otherCriteria
        val wasFid: Boolean =
            if (fidCriteria != null && fidCriteria.isFid) true else false
        if (wasFid) {
            // isFid is cleared so the condition JSON is built with it false. It is set back both
            // on the match path and after the try block.
            intentManager.otherCriteria?.isFid = false
        }

        try {
            val conditionJson: String =
                ConditionJsonParser.buildCurrentSearchJson(context).toString()
            val existCondition: SearchConditionValueObject? =
                dbManager?.searchHistoryStore?.findMatching(conditionJson)
            if (existCondition != null) {
                dbManager?.searchHistoryStore?.update(existCondition, true)
                if (wasFid) {
                    intentManager.otherCriteria?.isFid = true
                }
                saveHistoryEntry(existCondition)
                return
            }

            val totalValue: Int = dbManager?.searchHistoryStore?.count() ?: 0
            if (totalValue >= SEARCH_HISTORY_LIMIT) {
                val oldCondition: SearchConditionValueObject? =
                    dbManager?.searchHistoryStore?.getOldest()
                dbManager?.searchHistoryStore?.removeSearch(oldCondition?.keyword)
            }

            // store as new
            val newCondition: SearchConditionValueObject = SearchConditionValueObject()
            newCondition.keyword = CipherHelper.hashSha256(conditionJson)
            newCondition.areaCode = intentManager.searchKind?.code
            newCondition.conditionJson = conditionJson
            newCondition.pageNumber = DateUtils.currentTimeMillisString()
            // Only this method sets sortOrder, and it stores the caller's item count there.
            newCondition.sortOrder = itemCount
            dbManager?.searchHistoryStore?.add(newCondition)
            saveHistoryEntry(newCondition)
        } catch (e: JSONException) {
            CrashReporter.recordException(e)
        }
        if (wasFid) {
            intentManager.otherCriteria?.isFid = true
        }
    }

    /**
     * A new status row is inserted on every save, including re-saves of an existing entry. Nothing
     * is written if the status table is missing; a condition JSON that does not parse throws JSONException.
     */
    private fun saveHistoryEntry(condition: SearchConditionValueObject) {
        // A null conditionJson is parsed as an empty object.
        val searchCondition: SearchCondition = ConditionJsonParser.parseConditionsObject(JSONObject(condition.conditionJson ?: "{}"))
        val statusTable: DatabaseManager.ConditionStatusTable? = ResourceUtils.getConditionStatusTable(context)
        if (statusTable != null) {
            val status = TableConditionStatus()
            status.conditionCompareItem = condition.keyword
            status.estateKind =
                EstateType.fromCode(searchCondition.articleKind.code)
            status.searchType =
                SearchKindType.fromCode(searchCondition.searchKind.code)
            status.createDate = DateUtils.currentTimeMillisString()
            statusTable.insert(status)
        }
    }
}
