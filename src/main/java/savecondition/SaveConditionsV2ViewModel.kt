/*
 * Keeps the list of saved-condition rows as LiveData, along with the key of the selected row.
 * reload asks the service to check badges, loads the checked conditions and turns each one into a
 * row with its new-arrival count. removeCondition deletes a condition and moves the selection to
 * the row after it. hasChanges compares the row keys with the stored keys. postRows either sets
 * the rows directly or posts them from a main coroutine.
 */
package savecondition

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.tabs.LifecycleState
import app.estate.ui.ConditionsHolder
import app.listing2.SearchCondition
import app.extensions.launchMain
import app.estate.search.SaveConditionService
import savecondition.NewArrivalTabAdapter.NewArrivalTabItem

/**
 * Holds the saved-condition rows and the selected condition of the save-conditions screen.
 */
class SaveConditionsV2ViewModel(private val service: SaveConditionService) : ViewModel() {

    /**
     * With All, the badge check is always requested; with New, it is requested only when
     * hasChanges is true.
     */
    enum class ListMode { All, New }

    private val isLoading = MutableLiveData(false)
    private val isSaving  = MutableLiveData(false)
    private val isDeleting = MutableLiveData(false)
    private val rows = MutableLiveData<List<NewArrivalTabItem>>()

    /**
     * Replaced only by buildRows, so removeCondition leaves the removed condition in this list.
     */
    private var conditions: List<ConditionsHolder> = emptyList()
    private var selectedName: String? = null
    private var state = LifecycleState.DESTROYED

    private fun buildRows(items: List<ConditionsHolder>, postRows: Boolean) {
        conditions = items
        val built = items.map {
            // A condition without a key is looked up, and stored in its row, as an empty key; a
            // missing title shows as "-".
            val count = service.getNewArrivalCount(it.conditions.uniqueKey.orEmpty())
            NewArrivalTabItem(
                it.conditions.articleKind,
                count,
                it.conditions.title ?: "-",
                it.conditions.uniqueKey.orEmpty(),
                it.conditions.description.orEmpty(),
            )
        }
        postRows(built, postRows)
    }

    fun reload(
        mode: ListMode,
        movedStop: Boolean = false,
        addLoading: Boolean = false,
        moveStart: (() -> Unit)? = null,
    ) {
        if (mode == ListMode.All) service.requestCheckBadge(false, moveStart)
        else if (hasChanges()) service.requestCheckBadge(true)
        val items = service.loadCheckedConditions()
        // Selects the first loaded condition, or nothing if none are loaded.
        if (movedStop) selectedName = items.firstOrNull()?.conditions?.uniqueKey
        buildRows(items, addLoading)
    }

    fun removeCondition(existing: SearchCondition) {
        service.deleteCondition(existing)
        val data = ArrayList<NewArrivalTabItem>().apply { addAll(rows.value.orEmpty()) }
        val newData = ArrayList<NewArrivalTabItem>()
        data.forEach { row -> if (row.uniqueKey != existing.uniqueKey) newData.add(row) }
        // Removing the last row clears both the selection and the rows.
        if (newData.isEmpty()) {
            selectedName = null
            clearRows()
            return
        }
        // Example: with keys [a, b, c], removing b selects c, and removing c finds no next row and
        // falls back to b, the last one left.
        val idx = data.indexOfFirst { it.uniqueKey == existing.uniqueKey }
        var nextTopic = data.getOrNull(idx + 1)?.uniqueKey
        if (nextTopic !in newData.map { it.uniqueKey }) nextTopic = newData.last().uniqueKey
        selectedName = nextTopic
        // Passing false sets the value directly, so observers see the shorter list at once.
        postRows(newData, false)
    }

    /**
     * Order does not matter because both key lists are sorted. Stored conditions without a key
     * count as an empty key, like their rows, and duplicate keys still count.
     */
    fun hasChanges(): Boolean {
        // Example: rows [b, a] and stored [a, b] both sort to [a, b], so there are no changes.
        val current = rows.value.orEmpty().map { it.uniqueKey }.sorted()
        val original = service.loadCheckedConditions().map { it.conditions.uniqueKey.orEmpty() }.sorted()
        return current != original
    }

    /**
     * publish runs before the reload. The reload posts its rows through launchMain, and movedStop
     * is passed on as the badge check callback.
     */
    fun confirmLeave(
        publish: (() -> Unit)?,
        movedStop: (() -> Unit)?,
    ) = hasChanges().let { if (it) { publish?.invoke(); reload(ListMode.All, false, true, movedStop) } }

    fun clearAndReload() {
        // Clears the shared saved-key set first. The reload then reselects the first condition.
        SaveConditionContentV2ViewModel.savedKeys.clear()
        reload(ListMode.All, true)
    }

    fun setState(state: LifecycleState) { this.state = state }
    fun getState() = state
    fun updatePrices() {
        // Updates badges on the existing row objects without setting a new list, so observers are
        // not notified.
        rows.value.orEmpty().forEach { row ->
            row.setBadge(service.getNewArrivalCount(row.uniqueKey))
        }
    }

    fun getIsLoading() = isLoading
    fun getIsSaving() = isSaving
    fun getIsDeleting() = isDeleting
    fun getRows() = rows
    fun getConditions() = conditions
    fun getSelectedName() = selectedName

    fun selectRow(index: Int) {
        // An index out of range clears the selection.
        selectedName = rows.value.orEmpty().getOrNull(index)?.uniqueKey
    }

    fun clearRows() = postRows(emptyList())

    private fun postRows(items: List<NewArrivalTabItem>, movedStop: Boolean = false) {
        // postValue can be called off the main thread; setting value directly must happen on the
        // main thread.
        if (movedStop) launchMain { rows.postValue(items) }
        else rows.value = items
    }
}
