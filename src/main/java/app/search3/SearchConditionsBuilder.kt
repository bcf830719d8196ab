package app.search3

import jp.co.weltalin.android.realestate.managers.IntentManager
import app.listing2.SearchCondition

object SearchConditionsBuilder {


    fun createConditions(manager: IntentManager, conditionsName: String?): SearchCondition {
        return buildConditions(manager, conditionsName)
    }

    /**
     * Each value from manager replaces the default of a fresh SearchCondition only when it is
     * non-null. memo and isSaleOnly are always taken from manager.
     */
    private fun buildConditions(manager: IntentManager, conditionsName: String?): SearchCondition {
        val condition = SearchCondition()
        condition.stationName = conditionsName ?: condition.stationName
        condition.articleKind = manager.getArticleKind() ?: condition.articleKind
        condition.searchKind = manager.getSearchKind() ?: condition.searchKind
        condition.setOtherCriteria(manager.getOtherCriteria()?.clone() ?: condition.getOtherCriteria())
        manager.getSelectedCodes()?.let {
            // The selected codes go into a new list, so the condition does not hold the manager's
            // list.
            val list: MutableList<String> = mutableListOf()
            list.addAll(it)
            condition.conditionStrings = list
        }
        condition.commutingTime = manager.getCommutingTime() ?: condition.commutingTime
        condition.cities = manager.getCities() ?: condition.cities
        condition.railLines = manager.getAreaList() ?: condition.railLines
        condition.isSaleOnly = manager.isSearchActive()
        condition.stations = manager.getLineStations() ?: condition.stations
        condition.prefecture = manager.getPrefecture() ?: condition.prefecture
        condition.memo = manager.getKeyword()
        condition.sortOrder = manager.getSearchMode() ?: condition.sortOrder
        condition.stations = manager.getLineStations() ?: condition.stations
        return condition
    }
}
