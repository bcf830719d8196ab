/*
 * Drives the panel for one saved search condition. loadCondition posts the condition's check
 * count, its default-search-date label and its alert-switch state, then shows a single placeholder
 * row. requestNewArrival, which suspends, fetches the first page of new arrivals and replaces that
 * placeholder with item rows and a trailing link row. rowsLive, newArrivalItems and researchCount
 * are shared between these calls, and buildRows reads the researchCount that requestNewArrival
 * sets just before it. The saved keys live in a companion list that every instance shares.
 */
package savecondition

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.extensions.ResourceUtils
import app.extensions.asyncDefault
import app.extensions.connectionError
import app.extensions.parsingError
import app.extensions.withDefaultContext
import app.listing2.SearchCondition
import core.model.ValueState
import app.estate.ui.PropertyItem
import app.estate.search.SaveConditionService
import app.util2.DateUtils

class SaveConditionContentV2ViewModel(val service: SaveConditionService) : ViewModel() {

    /**
     * data holds a PropertyItem for NewArrivalItem rows and an Int count for ResearchLink; other
     * rows leave it null. indexByType is the item's position among the item rows.
     */
    data class Row(val type: RowType, val data: Any? = null, val indexByType: Int = 0)

    enum class RowType {
        NewArrivalItem, Error, NoNewArrival, NewArrivalLink, ResearchLink, Loading
    }

    val toastEvent = MutableLiveData<ValueState<Boolean>>()

    val countLive = MutableLiveData<Int>()

    var rowsLive = MutableLiveData<List<Row>>()

    var needsRefresh = false
    var newArrivalItems = emptyList<PropertyItem>()
        private set

    var pageCount = 0
    var pageIndex = 0
    var pageOffset = 0
    var checked = false
    var hasError = false

    private var hadItems = false

    private val pageSize = 10

    // 保存済みのキーをstaticなリストで同一セッション時間における情報を保持する。
    // アプリが落とされると再チェックが必要
    companion object {
        /**
         * Static for the process, so every view model instance sees the same keys;
         * isSavedCondition reads this list by keyword.
         */
        private val cachedKeys = ArrayList<String>()
        val savedKeys get() = cachedKeys
        private fun applySavedKey(uniqueKey: String, isSaved: Boolean) {
            if (isSaved) savedKeys.add(uniqueKey)
            else if (!isSaved) {
                savedKeys.remove(uniqueKey)
            }
        }
    }

    fun setSaved(uniqueKey: String, checked: Boolean) {
        // A blank key changes neither checked nor the shared list.
        if (uniqueKey.isBlank()) return
        this.checked = checked
        applySavedKey(uniqueKey, checked)
    }

    fun refreshCheckCount(uniqueKey: String) {
        // When no checked condition exists for the key, 0 is posted.
        countLive.postValue(findCheckCount(uniqueKey) ?: 0)
    }

    fun loadCondition(uniqueKey: String, context: Context?) {
        // An unknown key returns before anything is posted.
        val condition = service.findSearchCondition(uniqueKey) ?: return
        refreshCheckCount(uniqueKey)
        val defaultDate = service.defaultSearchDate(uniqueKey)
        val display = DateUtils.formatDate(defaultDate, "yyyy年MM月dd日")
        dateLabel.postValue(display)
        toastEvent.postValue(condition.buildCheckedState(ResourceUtils.getDatabaseManager(context)))

        checked = condition.isSavedCondition()

        hadItems = newArrivalItems.isNotEmpty()
        // This is read before the list is cleared below. The placeholder therefore depends on the
        // previous load: offline gives Error, no previous items gives NoNewArrival, otherwise
        // Loading. A null context counts as online.
        val isEmpty = newArrivalItems.isEmpty()
        val online = context?.isNetworkAvailable() ?: true

        newArrivalItems = emptyList()

        if (!online) {
            setRowState(RowType.Error)
        } else {
            if (isEmpty) setRowState(RowType.NoNewArrival)
            else {
                setRowState(RowType.Loading)
            }
        }
    }

    fun refreshDisplay(context: Context?, uniqueKey: String) {
        val buildCondition = service.findSearchCondition(uniqueKey) ?: return
        toastEvent.postValue(buildCondition.buildCheckedState(ResourceUtils.getDatabaseManager(context)))
    }

    val dateLabel = MutableLiveData<String>()

    var researchCount: Int? = null

    fun getCondition(uniqueKey: String): SearchCondition? {
        return service.findSearchCondition(uniqueKey)
    }

    suspend fun requestNewArrival(uniqueKey: String, isForce: Boolean, online: Boolean) {
        return withDefaultContext {
            val condition = service.findSearchCondition(uniqueKey) ?: return@withDefaultContext
            // An Error row blocks reloads unless forced. Offline returns leave the current rows
            // untouched.
            if (hasRowType(RowType.Error) && !isForce) {
                return@withDefaultContext
            }
            if (!online) return@withDefaultContext

            setRowState(RowType.Loading)

            val deferredResult = asyncDefault {
                service.requestNewArrivalItemsInSaveCondition(condition, 1, pageSize)
            }
            val result = deferredResult.await()
            val exception = result.exceptionOrNull()
            // Only these two exceptions are matched. Any other failure falls through with a null
            // result, a total of 0 and a NoNewArrival row.
            if (exception == connectionError) {
                setRowState(RowType.Error)
                return@withDefaultContext
            }
            if (exception == parsingError) {
                setRowState(RowType.NoNewArrival)
                return@withDefaultContext
            }

            val arrivalResults = result.getOrNull()
            val totalCount = arrivalResults?.total ?: 0
            // For example, a total of 7 with a page size of 10 fetches the count since the last
            // search date. A total of 0 or 25 clears it, so buildRows shows NewArrivalLink.
            if (totalCount in 1..pageSize) {
                val lastSearchDate = service.lastSearchDateFor(uniqueKey)
                researchCount = service.requestConditionCount(condition, lastSearchDate).getOrNull()
            } else {
                researchCount = null
            }
            val newItems = arrivalResults?.items ?: emptyList()
            newArrivalItems = newItems
            // This compares against value, which may not yet reflect an earlier postValue.
            if (countLive.value != totalCount) countLive.postValue(totalCount)
            setRows(buildRows(newArrivalItems.toList()))
        }
    }

    private fun hasRowType(type: RowType): Boolean {
        val rows = rowsLive.value ?: return false
        return rows.any { it.type == type }
    }

    /**
     * Replaces the whole list with one row, which hasRowType then sees once posted.
     */
    private fun setRowState(type: RowType) {
        rowsLive.postValue(listOf(Row(type)))
    }

    /**
     * For example, 3 items with researchCount 5 give item rows indexed 0..2 plus ResearchLink(5).
     * A null or 0 count ends the list with NewArrivalLink instead.
     */
    private fun buildRows(items: List<PropertyItem>): List<Row> {
        val rows = ArrayList<Row>()

        if (items.isEmpty()) {
            rows.add(Row(RowType.NoNewArrival))
        } else {
            rows.addAll(items.mapIndexed { i, item -> Row(RowType.NewArrivalItem, item, i) })
            val research = researchCount ?: 0
            if (research > 0) rows.add(Row(RowType.ResearchLink, research))
            else rows.add(Row(RowType.NewArrivalLink))
        }
        return rows
    }

    private fun setRows(rows: List<Row>) {
        rowsLive.postValue(rows)
    }

    private fun findCheckCount(uniqueKey: String): Int? {
        return service.findCheckedCondition(uniqueKey)?.checkCount
    }
}
