/*
 * Plain mutable holder for a search's keyword, area, sort order, page and raw condition JSON.
 */
package app.search

class SearchConditionValueObject {
    var keyword: String? = null
    var areaCode: String? = null
    var sortOrder: String? = null
    var pageNumber: String? = null
    var conditionJson: String? = null
}
