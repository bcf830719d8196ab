/*
 * Lists the search entry kinds with code and label, converts them to SearchKind objects, and
 * recognizes area-style codes.
 */
package app.endpoints

import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.entity.SearchKind

enum class SearchKindType(val code: String, val label: String) {

    SEARCH_STATION("1", "路線・駅から探す"),
    SEARCH_AREA("2", "地域名から探す"),
    SEARCH_COMMUTE("3", "通勤時間から検索"),
    SEARCH_MAP("5", "地図から探す"),
    SEARCH_STATION_MAP("6", "路線図から駅を探す"),
    SEARCH_KEYWORD("7", "キーワードから探す"),

    NEW_COUNT("8", "新着件数から"),
    SEARCH_OAZA("9", "大字検索"),
    CROSS_MAP("10", "地図からまとめて探す"),

    SEARCH_DETAIL_CONDITION("11", ""),
    ;

    /**
     * Builds a fresh SearchKind with only its code set on every read, so changes to one copy do
     * not affect the next.
     */
    val searchKind: SearchKind
        get() {
            val searchKind = SearchKind()
            searchKind.code = code
            return searchKind
        }

    /**
     * A null argument yields a null code, which never equals this entry's code, so the result is
     * false.
     */
    fun matchesSearchKind(searchKind: SearchKind?): Boolean {
        return searchKind?.code == code
    }

    companion object  {

        /**
         * Null gives false; only "2" and "11" return true.
         */
        fun isAreaOrDetailCode(code: String?): Boolean {
            return code?.let {
                return listOf(SEARCH_AREA, SEARCH_DETAIL_CONDITION).map { it.code }.contains(code)
            } ?: false
        }

        fun findByCode(code: String?): SearchKindType? {
            return values().find { StringUtils.isSame(it.code, code) }
        }

        fun fromCode(code: String?): SearchKindType? = findByCode(code)

        /** An area search, or a detail-condition search that is sent like one. */
        fun matches(code: String?): Boolean = isAreaOrDetailCode(code)

    }
}
