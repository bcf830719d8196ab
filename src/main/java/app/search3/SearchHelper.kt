package app.search3

import app.endpoints.SearchKindType

object SearchHelper {

    /**
     * The kind of search a stored condition stands for, from what it selects: a keyword, a commute
     * time, stations or areas, in that order. A condition with none of them is a detail-condition
     * search.
     */
    fun resolveSearchType(
        areaCount: Int,
        stationCount: Int,
        cmtFromStr: String?,
        cmtToStr: String?,
        stCmtStr: String?,
        keyword: String?
    ): SearchKindType {
        return when {
            !keyword.isNullOrBlank() -> SearchKindType.SEARCH_KEYWORD
            !cmtFromStr.isNullOrBlank() || !cmtToStr.isNullOrBlank() || !stCmtStr.isNullOrBlank() -> SearchKindType.SEARCH_COMMUTE
            stationCount > 0 -> SearchKindType.SEARCH_STATION
            areaCount > 0 -> SearchKindType.SEARCH_AREA
            else -> SearchKindType.SEARCH_DETAIL_CONDITION
        }
    }
}
