/*
 * Receives estate search output: code maps with area, line and title, lines grouped by string key,
 * and a completion call.
 */
package app.listing

import jp.co.weltalin.android.realestate.managers.entity.Line

interface EstateSearchCallback {
    fun onSearchParams(
        areaCodeMap: Map<String, String>,
        cityCodeMap: Map<String, String>,
        lineCodeMap: Map<String, String>,
        lineCompanyCodeMap: Map<String, String>,
        areaCode: String,
        lineCode: String,
        screenTitle: String
    )

    fun onLinesLoaded(lines: Map<String, List<Line>>, lineCompanyCodeMap: Map<String, String>)
    /**
     * Carries no data; only signals completion.
     */
    fun onDone()
}
