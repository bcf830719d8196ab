package app.search

/**
 * One row of the status table: the tabs last shown for a screen, stored under its dbKey.
 */
class StatusItem {
    var dbKey: String? = null
    var historyTab: String? = null
    var favoriteTab: String? = null
    var createDate: String? = null
}
