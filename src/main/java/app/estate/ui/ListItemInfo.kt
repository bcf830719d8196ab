/*
 * Plain holder for a count and optional title, subtitle and URL strings.
 */
package app.estate.ui

class ListItemInfo {

    var count = 0

    var title: String? = null
    var subtitle: String? = null
    var url: String? = null
}
