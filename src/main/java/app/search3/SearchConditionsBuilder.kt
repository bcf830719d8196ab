/*
 * Copies the search state held by an IntentManager into a fresh SearchCondition, keeping each
 * field's default wherever the manager value is null.
 */
package app.search3

import jp.co.weltalin.android.realestate.managers.IntentManager
import app.listing2.SearchCondition

object SearchConditionsBuilder {


    /**
     * Public entry point that only delegates to buildConditions.
     */
    fun createConditions(manager: IntentManager, conditionsName: String?): SearchCondition {
        return buildConditions(manager, conditionsName)
    }

    private fun buildConditions(manager: IntentManager, conditionsName: String?): SearchCondition {
        val condition = SearchCondition()
        // A null conditionsName keeps the default station name.
        condition.stationName = conditionsName ?: condition.stationName
        condition.articleKind = manager.articleKind ?: condition.articleKind
        condition.searchKind = manager.searchKind ?: condition.searchKind
        condition.otherCriteria = manager.otherCriteria?.clone() ?: condition.otherCriteria
        manager.selectedCodes?.let {
            // selectedCodes are copied into a new mutable list, so adding to conditionStrings
            // leaves the manager's collection untouched.
            val list: MutableList<String> = mutableListOf()
            list.addAll(it)
            condition.conditionStrings = list
        }
        condition.commutingTime = manager.commutingTime ?: condition.commutingTime
        condition.cities = manager.cities ?: condition.cities
        condition.railLines = manager.areaList ?: condition.railLines
        // isSaleOnly and memo are assigned directly, with no fallback to the defaults.
        condition.isSaleOnly = manager.isSearchActive
        condition.stations = manager.lineStations ?: condition.stations
        condition.prefecture = manager.prefecture ?: condition.prefecture
        condition.memo = manager.keyword
        condition.sortOrder = manager.searchMode ?: condition.sortOrder
        // stations is assigned again from lineStations, with the same result as the earlier
        // assignment.
        condition.stations = manager.lineStations ?: condition.stations
        return condition
    }
}
