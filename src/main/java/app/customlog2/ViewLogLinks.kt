/*
 * Assembles the fixed catalogue of link modules reported with a detail-view log, then appends the
 * modules that depend on the params. The single entry point, createLinks in the companion object,
 * builds each module with its own CustomLogLinkModuleCreator. It registers link names paired with
 * a number string and adds the creator's result to one shared CustomLogList in a fixed order. Some
 * modules have a constant set of slots. Others have a numbered range whose size comes from literal
 * bounds or from AppConfig limits. The list is built fresh on every call, so nothing carries over
 * between calls.
 */
package app.customlog2

import app.customlog.ViewLogParamList
import app.endpoints.EstateType
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

class ViewLogLinks {
    companion object {
        // Builds every link module sent with the detail view log, followed by the modules derived from the params.
        fun createLinks(viewLogParams: ViewLogParamList): CustomLogList<CustomLogMap> {
            // Holds modules in insertion order: every static module below comes first, and the
            // maps built from viewLogParams are appended only at the end.
            var customLogList: CustomLogList<CustomLogMap> = CustomLogList()

            // Each module is built inside its own run block, so every module gets a fresh creator
            // under the same local name and reads its result via get() only after all of its links
            // are added.
            run {
                val creator = CustomLogLinkModuleCreator("imgs")
                // `1 until 101` excludes its upper bound, so this registers slots "1" through
                // "100" (100 links) under the "_" name. The "img" module further down uses the
                // same bound.
                for(i in 1 until 101) {
                    creator.addLinks("_", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("request")
                creator.addLinks("brochure", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("inquiry")
                creator.addLinks("top", "0")
                creator.addLinks("middle", "0")
                creator.addLinks("bottom", "0")
                creator.addLinks("followup", "0")
                creator.addLinks("company", "0")
                // Fifty numbered "oth_crp" slots, "1" to "50", sit between the fixed slots. The
                // "call" module repeats this range, and the "oth_crp" module numbers its "dtl_see"
                // links over the same 1 to 50.
                for(i in 1 until 51) {
                    creator.addLinks("oth_crp", i.toString())
                }
                creator.addLinks("on_video", "0")
                creator.addLinks("on_view", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("brochure")
                creator.addLinks("top", "0")
                creator.addLinks("middle", "0")
                creator.addLinks("bottom", "0")
                creator.addLinks("followup", "0")
                creator.addLinks("company", "0")
                creator.addLinks("roomlayout", "0")
                creator.addLinks("um", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("tour")
                creator.addLinks("top", "0")
                creator.addLinks("middle", "0")
                creator.addLinks("lm", "0")
                creator.addLinks("bottom", "0")
                creator.addLinks("followup", "0")
                creator.addLinks("company", "0")
                creator.addLinks("condition", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("oth_crp")
                for(i in 1 until 51) {
                    creator.addLinks("dtl_see", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("company")
                creator.addLinks("dtl_see", "0")
                creator.addLinks("select", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("map")
                creator.addLinks("_", "0")
                creator.addLinks("btn", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("favreg")
                creator.addLinks("hd", "0")
                creator.addLinks("fd", "0")
                creator.addLinks("center", "0")
                creator.addLinks("mid", "0")
                creator.addLinks("bottom", "0")
                creator.addLinks("followup", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("modmap")
                creator.addLinks("_", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("call")
                creator.addLinks("top", "0")
                creator.addLinks("middle", "0")
                creator.addLinks("bottom", "0")
                creator.addLinks("followup", "0")
                creator.addLinks("company", "0")
                for(i in 1 until 51) {
                    creator.addLinks("oth_crp", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("dialog")
                creator.addLinks("call", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("view_his")
                // Unlike the until loops, `..` includes its bound, so this yields "1" through
                // AppConfig.maxPhotos. If that limit is 0 or less, the loop runs zero times and
                // the module is still added, with no links.
                for(i in 1..AppConfig.maxPhotos) {
                    creator.addLinks("_", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("corp_map")
                creator.addLinks("_", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("lay_lnk")
                creator.addLinks("_", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("layout")
                for(i in 1 until 51) {
                    creator.addLinks("_", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("equipmen")
                for(i in 1 until 51) {
                    creator.addLinks("_", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("ofclsite")
                creator.addLinks("_", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("modelmap")
                creator.addLinks("_", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("est_rc")
                // Sized by AppConfig.maxHistory, inclusive. The "d_sim", "est_other" and
                // AnalyticsLogger-named modules below use the same range, so a limit of 20 gives
                // links "1" to "20" in each of them.
                for (i in 1..AppConfig.maxHistory) {
                    creator.addLinks("_", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("share")
                creator.addLinks("btn", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("d_sim")
                for (i in 1..AppConfig.maxHistory) {
                    creator.addLinks("img", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("est_other")
                for (i in 1..AppConfig.maxHistory) {
                    creator.addLinks("est_link", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                // Both the module name and the link name come from AnalyticsLogger constants
                // rather than literals, so their values are set there and not in this file.
                val creator = CustomLogLinkModuleCreator(AnalyticsLogger.estNnmTag)
                for (i in 1..AppConfig.maxHistory) {
                    creator.addLinks(AnalyticsLogger.separatorTag, i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("oth_corp")
                creator.addLinks("map_select", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("visitban")
                creator.addLinks("inducebn", "0")
                customLogList.add(creator.get())
            }

            run {
                // Next and previous are registered as two separate "detail_jump" modules, each
                // with a single link, rather than one module with two links. Both land in the list
                // in this order.
                val creator = CustomLogLinkModuleCreator("detail_jump")
                creator.addLinks("next", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("detail_jump")
                creator.addLinks("previous", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("contract")
                // The four "campaign" links share one name and differ only by the EstateType code
                // used as the number, one code per estate type listed here.
                creator.addLinks("campaign", EstateType.NEW_HOUSE.code)
                creator.addLinks("campaign", EstateType.USED_HOUSE.code)
                creator.addLinks("campaign", EstateType.USED_APARTMENT.code)
                creator.addLinks("campaign", EstateType.LAND.code)
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("img")
                for(i in 1 until 101) {
                    creator.addLinks("_", i.toString())
                }
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("select")
                creator.addLinks("inquiry", "0")
                creator.addLinks("favorite", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("corp")
                creator.addLinks("detail", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("loan")
                creator.addLinks("button", "0")
                customLogList.add(creator.get())
            }

            run {
                val creator = CustomLogLinkModuleCreator("online")
                creator.addLinks("request", "0")
                creator.addLinks("feature", "0")
                customLogList.add(creator.get())
            }


            // Param-derived modules go after all the static ones. How many there are depends on
            // viewLogParams and on AnalyticsLogger.toCustomLogMaps.
            customLogList.addAll(AnalyticsLogger.toCustomLogMaps(viewLogParams))
            return customLogList
        }
    }
}
