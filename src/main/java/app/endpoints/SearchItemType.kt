/*
 * Pairs a TITLE_ and an ITEM_ constant for each of four search fields.
 */
package app.endpoints

enum class SearchItemType {
    TITLE_STATION,
    ITEM_STATION,
    TITLE_CITY,
    ITEM_CITY,
    TITLE_NAME,
    ITEM_NAME,
    TITLE_KEYWORD,
    ITEM_KEYWORD,
}
