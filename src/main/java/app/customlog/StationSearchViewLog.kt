/*
 * Builds the view-log list for a station search screen. Fixed link modules come first, then a
 * srchsta module sized by the line count and a graph checkbox state. Finally the caller-supplied
 * ViewLogParamList entries, converted by AnalyticsLogger, are appended after all of them.
 */
package app.customlog

import app.util2.AnalyticsLogger
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

class StationSearchViewLog {
    companion object {
        fun createLogs(
            viewLogParams: ViewLogParamList,
            totalItemLine: Int,
            isDisplayGraph: Boolean
        ): CustomLogList<CustomLogMap> {
            val logEntries = CustomLogList<CustomLogMap>()

            val shctCustomBackLogViewBuilder = CustomLogLinkModuleCreator("serchbk")
            shctCustomBackLogViewBuilder.addLinks("_", "0")
            logEntries.add(shctCustomBackLogViewBuilder.get())

            val shctCustomLogViewBuilder = CustomLogLinkModuleCreator("voice_ui")
            shctCustomLogViewBuilder.addLinks("mic", "0")
            logEntries.add(shctCustomLogViewBuilder.get())

            // Three separate modules share the name "btn" (station, the kodawari group, madori);
            // each stays its own entry.
            val typeCustomLogViewBuilder = CustomLogLinkModuleCreator("btn")
            typeCustomLogViewBuilder.addLinks("station", "0")
            logEntries.add(typeCustomLogViewBuilder.get())

            val sectionListCustomLogViewBuilder = CustomLogLinkModuleCreator("srchsta")
            // One link per line at positions 1..totalItemLine. A count of 0 or less gives an empty
            // range, and the module is still added with no links.
            for (i in 1..totalItemLine) {
                sectionListCustomLogViewBuilder.addLinks("_", i.toString())
            }
            logEntries.add(sectionListCustomLogViewBuilder.get())

            //こだわり条件解除
            val kodawariClearButton = CustomLogLinkModuleCreator("btn")
            kodawariClearButton.addLinks("kodawari", "0")
            kodawariClearButton.addLinks("dete", "0")
            kodawariClearButton.addLinks("reset", "0")
            logEntries.add(kodawariClearButton.get())

            //間取り
            val madoriCustomLogViewBuilder = CustomLogLinkModuleCreator("btn")
            madoriCustomLogViewBuilder.addLinks("madori", "0")
            logEntries.add(madoriCustomLogViewBuilder.get())

            //グラフ
            val graphCustomLogViewBuilder = CustomLogLinkModuleCreator("chk")
            // The graph state is encoded as "1" when shown and "2" when not, never "0".
            graphCustomLogViewBuilder.addLinks("graph", if (isDisplayGraph) "1" else "2")
            logEntries.add(graphCustomLogViewBuilder.get())

            // Parameter entries always follow the fixed modules, so callers cannot place them
            // earlier.
            logEntries.addAll(AnalyticsLogger.toCustomLogMaps(viewLogParams))

            return logEntries
        }
    }
}
