/*
 * Builds link-module log maps from a list of OazaSelectFragment rows. It adds a fixed "serchbk"
 * module, then an "azalst" module with one link per OAZAS row, then a fixed "btn" module. The
 * view-log maps from AnalyticsLogger.instance.toCustomLogMaps(viewLogParams) come last.
 */
package app.customlog

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap
import jp.co.weltalin.android.realestate.views.OazaSelectFragment
import app.util2.AnalyticsLogger

class SearchBookmarkLogs {
    companion object {
        fun buildLogs(
            viewLogParams: ViewLogParamList,
            listRow: List<OazaSelectFragment.Row>
        ): CustomLogList<CustomLogMap> {
            val logs = CustomLogList<CustomLogMap>()

            val customLogLinkModuleCreator = CustomLogLinkModuleCreator("serchbk")
            customLogLinkModuleCreator.addLinks(
                "_",
                "0"
            )
            logs.add(customLogLinkModuleCreator.get())

            val customLogLinkModuleCreator2 = CustomLogLinkModuleCreator("azalst")
            // Only rows of type OAZAS count, in list order, and a null index becomes "0". Example:
            // rows [OAZAS 3, another type, OAZAS null] add positions "3" and "0". With no OAZAS
            // rows the module is still added, with no links.
            listRow
                .filter { row -> row.type == OazaSelectFragment.RowType.OAZAS }
                .forEach { row ->
                    customLogLinkModuleCreator2.addLinks(
                        "_",
                        (row.index ?: 0).toString()
                    )
                }
            logs.add(customLogLinkModuleCreator2.get())

            val customLogLinkModuleCreator3 = CustomLogLinkModuleCreator("btn")
            customLogLinkModuleCreator3.addLinks(
                "dete",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "kodawari",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "reset",
                "0"
            )
            logs.add(customLogLinkModuleCreator3.get())

            logs.addAll(AnalyticsLogger.instance.toCustomLogMaps(viewLogParams))

            return logs
        }
    }
}
