/*
 * Builds the list of link-module log maps for the history screen in one fixed pass. Five
 * CustomLogLinkModuleCreator instances are each given a module name, filled with name/position
 * pairs through addLinks, and their get() results are added to one CustomLogList in source order.
 * The only input-dependent step is the last one, where the maps that
 * AnalyticsLogger.instance.toCustomLogMaps produces from viewLogParams are appended after the link
 * modules. buildLogs keeps no state, and each call builds fresh creators and a fresh list.
 */
package app.customlog

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap
import app.util2.AnalyticsLogger

class HistoryLogs {
    companion object {
        fun buildLogs(viewLogParams: ViewLogParamList): CustomLogList<CustomLogMap> {
            val onCreateLogs = CustomLogList<CustomLogMap>()

            val customLogLinkModuleCreator = CustomLogLinkModuleCreator("histtab")
            customLogLinkModuleCreator.addLinks(
                "srchhis",
                "0"
            )
            customLogLinkModuleCreator.addLinks(
                "srchpv",
                "0"
            )
            onCreateLogs.add(customLogLinkModuleCreator.get())


            val customLogLinkModuleCreator2 = CustomLogLinkModuleCreator("hislist")
            // Adds thirty links, all named "_", with positions "1" through "30" in ascending
            // order, because the Kotlin range is inclusive at both ends.
            for (i in 1..30) {
                customLogLinkModuleCreator2.addLinks(
                    "_",
                    i.toString()
                )
            }
            onCreateLogs.add(customLogLinkModuleCreator2.get())

            val customLogLinkModuleCreator3 = CustomLogLinkModuleCreator("pvlist")
            customLogLinkModuleCreator3.addLinks(
                "title",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "img",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "cost",
                "1"
            )
            customLogLinkModuleCreator3.addLinks(
                "favreg",
                "1"
            )
            customLogLinkModuleCreator3.addLinks(
                "rc",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "ai_report",
                "0"
            )
            onCreateLogs.add(customLogLinkModuleCreator3.get())


            val customLogLinkModuleCreator4 = CustomLogLinkModuleCreator("hed")
            customLogLinkModuleCreator4.addLinks(
                "del",
                "0"
            )
            onCreateLogs.add(customLogLinkModuleCreator4.get())


            val customLogLinkModuleCreator5 = CustomLogLinkModuleCreator("btn")
            customLogLinkModuleCreator5.addLinks(
                "bdrec",
                "0"
            )
            customLogLinkModuleCreator5.addLinks(
                "bdfav",
                "0"
            )
            customLogLinkModuleCreator5.addLinks(
                "narrow",
                "0"
            )
            onCreateLogs.add(customLogLinkModuleCreator5.get())

            // The view-log maps go last, after all five link modules. NavigationLogs and
            // ReviewLogs add them first, while SearchBookmarkLogs, like this one, adds them last,
            // so keep this order wherever output order matters.
            onCreateLogs.addAll(AnalyticsLogger.instance.toCustomLogMaps(viewLogParams))

            return onCreateLogs
        }
    }
}
