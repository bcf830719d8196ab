/*
 * A mutable holder of draft text fields, all null at first; pageIndex starts at 1.
 */
package app.estate.ui

open class EstateReportDraft {

    var title: String? = null
    var description: String? = null
    var summary: String? = null
    var label: String? = null
    var note: String? = null
    var pageIndex: Int = 1
    var caption: String? = null
    var detail: String? = null
}
