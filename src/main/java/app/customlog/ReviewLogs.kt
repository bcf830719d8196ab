/*
 * Builds the link-module log maps for the review section. View-log maps from
 * AnalyticsLogger.instance.toCustomLogMaps(viewLogParams) are added first. When isFirstTime is
 * false the method returns right after, so such calls carry only those maps. On a first call,
 * three link modules follow in a fixed order, and hasLoadMoreButton decides whether a fourth is
 * appended.
 */
package app.customlog

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap
import app.util2.AnalyticsLogger

class ReviewLogs {
    companion object {
        fun buildLogs(
            viewLogParams: ViewLogParamList,
            isFirstTime: Boolean,
            hasLoadMoreButton: Boolean
        ): CustomLogList<CustomLogMap> {
            val logs = CustomLogList<CustomLogMap>()
            logs.addAll(AnalyticsLogger.instance.toCustomLogMaps(viewLogParams))

            // hasLoadMoreButton has no effect when this returns early.
            if (!isFirstTime) return logs

            val customLogLinkModuleCreator = CustomLogLinkModuleCreator("review")
            customLogLinkModuleCreator.addLinks(
                "bottom",
                "0"
            )

            logs.add(customLogLinkModuleCreator.get())

            val customLogLinkModuleCreator2 = CustomLogLinkModuleCreator("rvw_sort")
            customLogLinkModuleCreator2.addLinks(
                "txt_new",
                "1"
            )

            customLogLinkModuleCreator2.addLinks(
                "txt_high",
                "1"
            )

            customLogLinkModuleCreator2.addLinks(
                "txt_low",
                "1"
            )

            customLogLinkModuleCreator2.addLinks(
                "flt_cate",
                "0"
            )
            logs.add(customLogLinkModuleCreator2.get())

            val customLogLinkModuleCreator3 = CustomLogLinkModuleCreator("rvw_req")
            customLogLinkModuleCreator3.addLinks(
                "favor",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "request",
                "0"
            )

            customLogLinkModuleCreator3.addLinks(
                "inquire",
                "0"
            )
            logs.add(customLogLinkModuleCreator3.get())

            if (hasLoadMoreButton) {
                // This is a second, separate creator named "rvw_sort" that holds only "btn_more".
                // It is added after "rvw_req" and does not join the earlier "rvw_sort" creator.
                // Example: isFirstTime true and hasLoadMoreButton false yields the view-log maps
                // plus three modules.
                val customLogLinkModuleCreator4 = CustomLogLinkModuleCreator("rvw_sort")
                customLogLinkModuleCreator4.addLinks(
                    "btn_more",
                    "0"
                )
                logs.add(customLogLinkModuleCreator4.get())
            }

            return logs
        }
    }
}
