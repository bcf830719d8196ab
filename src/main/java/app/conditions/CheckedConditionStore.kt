package app.conditions

import android.content.Context

import app.util2.AppPrefs

import jp.co.weltalin.android.realestate.models.entity.CheckedCondition

object CheckedConditionStore {

    private var conditionList = mutableListOf<CheckedCondition>()

    fun getConditions() = conditionList

    fun loadConditions(context: Context) {
        conditionList = AppPrefs.getNewArrivalConditions(context).toMutableList()
    }

    fun setConditions(conditions: List<CheckedCondition>) {
        // Clears and refills the same list, so a list already returned by getConditions sees the
        // change; the new contents are copied first, so passing that list itself keeps them.
        val newConditions = conditions.toList()
        with(conditionList) {
            clear()
            addAll(newConditions)
        }
    }

    fun saveConditions(context: Context, conditions: List<CheckedCondition>) {
        setConditions(conditions)
        AppPrefs.setNewArrivalConditions(context, conditions)
    }
}
