/*
 * Adds a count and optional code, name and government code to EstateReportDraft.
 */
package app.estate.ui

class LocationEntry: EstateReportDraft() {

    var count: Int = 0

    var code: String? = null

    var name: String? = null

    var governmentCode: String? = null
}
