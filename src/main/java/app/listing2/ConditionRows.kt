package app.listing2

import android.content.Context
import app.search4.Symbol
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import core.model.TextLine

/**
 * The basic rows of a condition (kind, place, keyword) as label and text, handed to onLabels.
 * Blank rows are left out. With validateOnly the rows are handed on only for a condition a search
 * can run with.
 */
fun basicConditionLabels(
    condition: SearchCondition,
    context: Context,
    validateOnly: Boolean,
    onLabels: (List<Pair<String, TextLine>>) -> Unit
) {
    if (validateOnly && !SearchConditionUtil.isSearchConditionValid(condition, null)) return
    val rows = listOf(
        "種別" to TextLine(condition.articleKind.name ?: "", 1),
        "エリア・駅" to TextLine(SearchViewHelper.describeCondition(condition, true), 2),
        "キーワード" to TextLine(condition.memo, 1)
    ).filter { it.second.value.isNotBlank() }
    onLabels(rows)
}

/**
 * The other conditions (price, layout, walk ...) one row each, under the labels
 * SearchConditionUtil.buildConditionLabels gives them, then the preferences as one row.
 */
fun buildConditionSummary(condition: SearchCondition, context: Context): List<Pair<String, TextLine>> {
    val kindCode = condition.articleKind.code ?: return emptyList()
    val keys = app.util2.ApiParamBuilder.getConditionKeys(kindCode, condition.otherCriteria, condition.newOnly)
    val rows = SearchConditionUtil.buildConditionLabels(context, condition, keys)
        .filter { it.value.isNotEmpty() }
        .map { it.key to TextLine(it.value.joinToString(Symbol.JP_COMMA.value), 1) }
        .toMutableList()
    val preferences = ConditionJsonParser.formatConditionLabels(condition.conditionStrings, context)
    if (preferences.isNotEmpty()) {
        rows.add("こだわり" to TextLine(preferences.joinToString(Symbol.JP_COMMA.value), 2))
    }
    return rows
}
