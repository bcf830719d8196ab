/*
 * Loads the new arrivals for a saved search condition one page at a time and publishes them as
 * display rows through LiveData. requestNewArrival first posts a full-screen loading row and
 * fetches the new-arrival count on page 1. It then fetches a page of up to 15 items and appends
 * only those not already held. Finally it rebuilds every row, ending the list with either a
 * Loading row or a ResearchLink row. The accumulated items are replaced only after a request
 * completes without an early return.
 */
package savecondition

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.estate.search.SaveConditionService
import app.estate.ui.PropertyItem
import app.estate.ui.countUnits
import app.estate.ui.isSameKind
import app.extensions.asyncDefault
import app.extensions.connectionError
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.extensions.parsingError
import app.extensions.withDefaultContext
import app.listing2.SearchCondition
import app.realestate.core.CrashReporter
import java.util.Date

/**
 * 新着物件一覧の表示VM
 */
class NewArrivalListViewModel(val service: SaveConditionService) : ViewModel() {

    /**
     * The list accumulated across pages; it is the base that each new page is merged into.
     */
    private var items: List<PropertyItem> = ArrayList()

    @Suppress("MemberVisibilityCanBePrivate")
    var rowsData = MutableLiveData<List<Row>>()
        private set

    /**
     * True only while the posted rows end in a Loading footer, which means more pages remain;
     * false before any rows are posted.
     */
    val isLoading: Boolean get() = rowsData.value?.any { it.type == RowType.Loading } ?: false
    var newArrivalCount: Int = 0

    var totalCount = 0

    /**
     * Set for the whole of requestNewArrival, and cleared in the finally block even after an early
     * return or an exception.
     */
    var requesting = false
        private set

    private fun buildRows(list: List<PropertyItem>, isEndList: Boolean): List<Row> {
        val newList = mutableListOf<Row>()
        // The position is the item's index in the merged list, so the same item at a different
        // position makes an unequal Row.
        newList.addAll(list.mapIndexed { position, propertyItem -> Row(RowType.Item, propertyItem, position) })
        // Example: three items with isEndList false give four rows, the last being Loading.
        newList.add(if (isEndList) Row(RowType.ResearchLink) else Row(RowType.Loading))
        return newList
    }

    /**
     * Replaces the entire row list with one row, so posting FullLoading hides any items shown
     * before.
     */
    private fun postRow(type: RowType, data: Any? = null, indexByType: Int = 0) {
        viewModelScope.launch {
            rowsData.postValue(listOf(Row(type, data, indexByType)))
        }
    }

    private fun postRows(rows: List<Row>) {
        viewModelScope.launch {
            rowsData.postValue(rows)
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    fun getItems(): List<PropertyItem> = items.toList()

    fun findSearchCondition(uniqueKey: String?): SearchCondition? {
        return uniqueKey?.let { service.findSearchCondition(uniqueKey) }
    }

    /**
     * 新着物件を取得して一覧の行を更新する（初ページでは新着件数も取得）
     */
    suspend fun requestNewArrival(
        condition: SearchCondition?,
        initialPage: Int,
        lastVisitDate: Date?,
        onConnectionError: () -> Unit,
        onParsingError: () -> Unit
    ) {
        withDefaultContext {
            requesting = true
            try {
            val newList = getItems().toMutableList()
            // A null condition ends the request with the rows and items left unchanged.
            val c = condition ?: return@withDefaultContext

            if (initialPage == 1) {
                // 初ページリクエスト時実行
                postRow(RowType.FullLoading)
                val countResult =
                    asyncDefault { service.requestConditionCount(c, lastVisitDate) }.await()
                val countEx = countResult.exceptionOrNull()
                // The exception is matched against connectionError and parsingError by equality;
                // any other exception or a success falls to else, and a missing count becomes 0.
                when (countEx) {
                    connectionError -> {
                        onConnectionError()
                        return@withDefaultContext
                    }
                    parsingError -> {
                        onParsingError()
                        return@withDefaultContext
                    }
                    else -> {
                        newArrivalCount = countResult.getOrNull() ?: 0
                    }
                }
            }

            val result =
                asyncDefault { service.requestNewArrivalItems(c, initialPage, 15, lastVisitDate) }.await()
            val ex = result.exceptionOrNull()
            when (ex) {
                connectionError -> {
                    onConnectionError()
                    return@withDefaultContext
                }
                parsingError -> {
                    onParsingError()
                    return@withDefaultContext
                }
                else -> {
                }
            }
            val pageItems = result.getOrNull()
            totalCount = pageItems?.total ?: 0
            // Drops incoming items that isSameKind finds already held, but does not remove
            // duplicates within the page itself.
            val items = pageItems?.items?.filter { n ->
                !newList.any { o -> o.isSameKind(n) }
            } ?: listOf()
            newList.addAll(items)
            val currentCount =
                newList.fold(0) { acc, item -> acc + item.countUnits(c.articleKind) }
            try {
                val isEndList = currentCount >= totalCount
                postRows(buildRows(newList, isEndList))
                this@NewArrivalListViewModel.items = newList
            } catch (e: Exception) {
                CrashReporter.recordException(e)
            }
            } finally {
                requesting = false
            }
        }
    }

    /**
     * Equality and the hash both use all three fields, so two rows match only when type, data and
     * position all match.
     */
    class Row(val type: RowType, val data: Any? = null, val indexByType: Int = 0) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Row) return false

            if (type != other.type) return false
            if (data != other.data) return false
            if (indexByType != other.indexByType) return false

            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + (data?.hashCode() ?: 0)
            result = 31 * result + indexByType.hashCode()
            return result
        }


        override fun toString(): String {
            return "Row(type=$type, data=$data, indexByType=$indexByType)"
        }
    }

    enum class RowType {
        FullLoading,
        Item,
        ResearchLink,
        Loading
    }
}
