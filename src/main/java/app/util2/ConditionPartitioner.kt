/*
 * Splits saved search conditions into duplicates to delete and one survivor per group. Conditions
 * are grouped by normalized JSON, each group is sorted with ConditionCodeComparator, and the first
 * is kept. The Pair holds the delete list first, the kept list second.
 */
package app.util2

import app.search.SearchCondition

/**
 * SearchCondition保存データを複製データとそれ以外とに分割する
 */
object ConditionPartitioner {

    fun partitionByCondition(listTableConditionFromMy: List<SearchCondition>): Pair<List<SearchCondition>, List<SearchCondition>> {
        // 除外対象の条件データを格納
        val deleteTargetList = ArrayList<SearchCondition>()
        // 各グループの先頭の条件データを格納
        val eldestConditionList = ArrayList<SearchCondition>()

        // 保有する検索条件の中からSearchCondition本体が完全一致する条件を収集
        val listConditionMap = listTableConditionFromMy
            .groupBy { it.toNormalizedJson() }

        for ((conditionKey, listCondition) in listConditionMap) {
            // Conditions with a null or blank key are skipped, so they land in neither list.
            if (conditionKey.isNullOrBlank() || listCondition.isEmpty()) {
                continue
            }
            listCondition
                .sortedWith(ConditionCodeComparator())
                .forEachIndexed { index, tableConditionFromMy ->
                    if (index == 0) {
                        eldestConditionList.add(tableConditionFromMy)
                    } else {
                        deleteTargetList.add(tableConditionFromMy)
                    }
                }
        }

        return Pair(deleteTargetList, eldestConditionList)
    }

    /**
     * lineNameの番号が大きい方が先に
     */
    class ConditionCodeComparator : Comparator<SearchCondition> {
        override fun compare(p0: SearchCondition, p1: SearchCondition): Int {
            // A null lineName sorts as 1 and a non-numeric one makes toLong throw; e.g. "7", "3"
            // and null sort as 7, 3, null, keeping "7".
            return compareValues(
                p1.lineName?.toLong() ?: 1L,
                p0.lineName?.toLong() ?: 1L
            )
        }
    }
}
