/*
 * Builds the link-module log maps for the navigation screen. The view-log maps from
 * AnalyticsLogger.instance.toCustomLogMaps(viewLogParams) always come first, and when isFirstTime
 * is false the list holds only those. On a first call, eighteen CustomLogLinkModuleCreator
 * instances follow, each named, filled with addLinks pairs and added through get() in source
 * order. Some link counts are driven by AppConfig.spinnerDelay, by the CustomField constants and
 * by EstateCategory types. Two last modules are added only when the shared AnalyticsLogger
 * instance holds a non-empty estateCode or listingCode, so the output depends on that singleton's
 * state at call time.
 */
package app.customlog

import app.endpoints.CustomField
import app.endpoints.EstateCategory
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

class NavigationLogs {
    companion object {
        fun buildLogs(
            viewLogParams: ViewLogParamList,
            isFirstTime: Boolean
        ): CustomLogList<CustomLogMap> {
            // The view-log maps are added before the early return, so they are present whether or
            // not this is the first time.
            val navilogs = CustomLogList<CustomLogMap>()
            navilogs.addAll(AnalyticsLogger.instance.toCustomLogMaps(viewLogParams))
            // Example: isFirstTime = false returns a list containing only the view-log maps, and
            // none of the link modules below are built.
            if (!isFirstTime) return navilogs

            // This first module gets four fixed links plus two "save_b" links, six in total.
            val customLogLinkModuleCreator = CustomLogLinkModuleCreator("f_navi")

            customLogLinkModuleCreator.addLinks(
                "top",
                "0"
            )
            customLogLinkModuleCreator.addLinks(
                "history",
                "0"
            )

            customLogLinkModuleCreator.addLinks(
                "savecondi",
                "0"
            )
            for (i in 1..2) {
                customLogLinkModuleCreator.addLinks(
                    "save_b",
                    i.toString()
                )
            }

            customLogLinkModuleCreator.addLinks(
                "favorite",
                "0"
            )

            navilogs.add(customLogLinkModuleCreator.get())

            // This is the first of three separate creators named "estlist". Each goes through its
            // own get() and add call, so their links are never gathered into one creator.
            val customLogLinkModuleCreator2 = CustomLogLinkModuleCreator("estlist")

            customLogLinkModuleCreator2.addLinks(
                "hp_link",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator2.get())


            val customLogLinkModuleCreator3 = CustomLogLinkModuleCreator("filtop")
            customLogLinkModuleCreator3.addLinks(
                "sort",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "kodawari",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "srchsave",
                "0"
            )
            customLogLinkModuleCreator3.addLinks(
                "cstm",
                "0"
            )

            // Two "mini" links, at positions "1" and "2", follow the four fixed links of this
            // module.
            for (i in 1..2) {
                customLogLinkModuleCreator3.addLinks(
                    "mini",
                    i.toString()
                )
            }
            navilogs.add(customLogLinkModuleCreator3.get())

            // This is the second "estlist" creator. It receives most of the links in this method
            // and is added independently of the one above.
            val customLogLinkModuleCreator4 = CustomLogLinkModuleCreator("estlist")

            customLogLinkModuleCreator4.addLinks(
                "title",
                "0"
            )
            customLogLinkModuleCreator4.addLinks(
                "img",
                "0"
            )

            // The bound is StringUtils.instance.toIntOrDefault(AppConfig.spinnerDelay, 1), called
            // afresh for each of these loops. With a result of 3 this adds "cost" at "1", "2" and
            // "3". A result of 0 or below makes the range 1..n empty, so no "cost" link is added
            // at all.
            for (i in 1..StringUtils.instance.toIntOrDefault(AppConfig.spinnerDelay, 1)) {
                customLogLinkModuleCreator4.addLinks(
                    "cost",
                    i.toString()
                )
            }

            // These "title" links at positions 1..n come on top of the single "title" at "0" added
            // above, so the module carries n + 1 "title" links.
            for (i in 1..StringUtils.instance.toIntOrDefault(AppConfig.spinnerDelay, 1)) {
                customLogLinkModuleCreator4.addLinks(
                    "title",
                    i.toString()
                )
            }

            // This uses the same bound as the two loops above. The three loops run one after
            // another, so all "cost" links precede all "title" links, which precede all "favreg"
            // links.
            for (i in 1..StringUtils.instance.toIntOrDefault(AppConfig.spinnerDelay, 1)) {
                customLogLinkModuleCreator4.addLinks(
                    "favreg",
                    i.toString()
                )
            }


            // Each pass adds all seven check links for one position, so the order is interleaved
            // by position: the seven names at "1", then the seven at "2", fourteen links in all.
            for (i in 1..2) {
                customLogLinkModuleCreator4.addLinks(
                    "check_new_apartment",
                    i.toString()
                )
                customLogLinkModuleCreator4.addLinks(
                    "check_new_house",
                    i.toString()
                )
                customLogLinkModuleCreator4.addLinks(
                    "check_used_apartment",
                    i.toString()
                )
                customLogLinkModuleCreator4.addLinks(
                    "check_used_house",
                    i.toString()
                )
                customLogLinkModuleCreator4.addLinks(
                    "check_land",
                    i.toString()
                )
                customLogLinkModuleCreator4.addLinks(
                    "check_rent",
                    i.toString()
                )
                customLogLinkModuleCreator4.addLinks(
                    "group_check_rent",
                    i.toString()
                )
            }

            customLogLinkModuleCreator4.addLinks(
                "fold",
                "0"
            )
            customLogLinkModuleCreator4.addLinks(
                "more",
                "0"
            )
            customLogLinkModuleCreator4.addLinks(
                "close",
                "0"
            )

            customLogLinkModuleCreator4.addLinks(
                "de_map",
                "0"
            )

            customLogLinkModuleCreator4.addLinks(
                "room_img",
                "0"
            )


            customLogLinkModuleCreator4.addLinks(
                "img_dtl",
                "0"
            )
            customLogLinkModuleCreator4.addLinks(
                "struct",
                "1"
            )

            // Worked count for this module with a bound of 2: title and img give 2, the three
            // loops give 2 each for 6, and the check loop gives 14. Then fold, more, close,
            // de_map, room_img, img_dtl and struct give 7, for 29 links.
            navilogs.add(customLogLinkModuleCreator4.get())


            val customLogLinkModuleCreator5 = CustomLogLinkModuleCreator("floatfav")
            customLogLinkModuleCreator5.addLinks(
                "_",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator5.get())


            val customLogLinkModuleCreator6 = CustomLogLinkModuleCreator("cstm_set")
            customLogLinkModuleCreator6.addLinks(
                "default",
                "0"
            )
            customLogLinkModuleCreator6.addLinks(
                "custom",
                "0"
            )
            customLogLinkModuleCreator6.addLinks(
                "cancel",
                "0"
            )
            customLogLinkModuleCreator6.addLinks(
                "dete",
                "0"
            )

            // Adds one "cus_slct" link per CustomField constant, in declaration order, using each
            // constant's logPosition as the position. Adding or reordering constants changes this
            // module's links.
            for (field in CustomField.values()) {
                customLogLinkModuleCreator6.addLinks(
                    "cus_slct",
                    field.logPosition
                )
            }

            navilogs.add(customLogLinkModuleCreator6.get())

            // This follows the pattern of the second "estlist" module under another name: fixed
            // "title" and "img", then "cost" and "favreg" loops bounded by the same toIntOrDefault
            // call, but no "title" loop.
            val customLogLinkModuleCreator7 = CustomLogLinkModuleCreator("estlstop")
            customLogLinkModuleCreator7.addLinks(
                "title",
                "0"
            )
            customLogLinkModuleCreator7.addLinks(
                "img",
                "0"
            )
            for (i in 1..StringUtils.instance.toIntOrDefault(AppConfig.spinnerDelay, 1)) {
                customLogLinkModuleCreator7.addLinks(
                    "cost",
                    i.toString()
                )
            }

            for (i in 1..StringUtils.instance.toIntOrDefault(AppConfig.spinnerDelay, 1)) {
                customLogLinkModuleCreator7.addLinks(
                    "favreg",
                    i.toString()
                )
            }

            navilogs.add(customLogLinkModuleCreator7.get())


            val customLogLinkModuleCreator8 = CustomLogLinkModuleCreator("option")
            customLogLinkModuleCreator8.addLinks(
                "up1",
                "0"
            )
            customLogLinkModuleCreator8.addLinks(
                "up2",
                "0"
            )
            customLogLinkModuleCreator8.addLinks(
                "ft1",
                "0"
            )
            customLogLinkModuleCreator8.addLinks(
                "ft2",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator8.get())

            val customLogLinkModuleCreator9 = CustomLogLinkModuleCreator("bdrec")
            customLogLinkModuleCreator9.addLinks(
                "_",
                "0"
            )
            customLogLinkModuleCreator9.addLinks(
                "bdfav",
                "0"
            )
            customLogLinkModuleCreator9.addLinks(
                "list",
                "0"
            )
            customLogLinkModuleCreator9.addLinks(
                "none",
                "0"
            )
            // "contract" is added twice, at "1" and "2", so the same link name appears with two
            // positions in this module.
            customLogLinkModuleCreator9.addLinks(
                "contract",
                "1"
            )
            customLogLinkModuleCreator9.addLinks(
                "contract",
                "2"
            )
            navilogs.add(customLogLinkModuleCreator9.get())

            val customLogLinkModuleCreator10 = CustomLogLinkModuleCreator("hd")
            customLogLinkModuleCreator10.addLinks(
                "view",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator10.get())

            // The positions run "1" to "10" and then "21" to "31". Both ranges are inclusive,
            // giving 10 + 11 = 21 links, and positions 11 to 20 are never added.
            val customLogLinkModuleCreator11 = CustomLogLinkModuleCreator("listsrt")
            for (i in 1..10) {
                customLogLinkModuleCreator11.addLinks(
                    "_",
                    i.toString()
                )
            }
            for (i in 21..31) {
                customLogLinkModuleCreator11.addLinks(
                    "_",
                    i.toString()
                )
            }
            navilogs.add(customLogLinkModuleCreator11.get())

            val customLogLinkModuleCreator12 = CustomLogLinkModuleCreator("srtbtn")
            customLogLinkModuleCreator12.addLinks(
                "cancel",
                "0"
            )
            customLogLinkModuleCreator12.addLinks(
                "dete",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator12.get())

            val customLogLinkModuleCreator13 = CustomLogLinkModuleCreator("savecnfr")
            customLogLinkModuleCreator13.addLinks(
                "cancel",
                "0"
            )
            customLogLinkModuleCreator13.addLinks(
                "save",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator13.get())

            val customLogLinkModuleCreator14 = CustomLogLinkModuleCreator("est_other")
            customLogLinkModuleCreator14.addLinks(
                "sta_cng",
                "0"
            )
            customLogLinkModuleCreator14.addLinks(
                "est_like",
                "0"
            )
            customLogLinkModuleCreator14.addLinks(
                "likezero",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator14.get())

            // This third "estlist" creator holds a single "bdrec" link and is added through its
            // own get() and add call, after "est_other".
            val customLogLinkModuleCreator15 = CustomLogLinkModuleCreator("estlist")
            customLogLinkModuleCreator15.addLinks(
                "bdrec",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator15.get())

            val customLogLinkModuleCreator16 = CustomLogLinkModuleCreator("list_station")
            customLogLinkModuleCreator16.addLinks(
                "station",
                "0"
            )

            customLogLinkModuleCreator16.addLinks(
                "line",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator16.get())

            val customLogLinkModuleCreator17 = CustomLogLinkModuleCreator("listarea")
            customLogLinkModuleCreator17.addLinks(
                "area",
                "0"
            )
            customLogLinkModuleCreator17.addLinks(
                "area_tap",
                "0"
            )
            navilogs.add(customLogLinkModuleCreator17.get())

            // The positions here come from the type property of four EstateCategory values rather
            // than literals, so changing those types changes the logged positions. The order is
            // NEW_HOUSE, USED_HOUSE, USED_APARTMENT, LAND.
            val customLogLinkModuleCreator18 = CustomLogLinkModuleCreator("list_co")
            customLogLinkModuleCreator18.addLinks(
                "contract",
                EstateCategory.NEW_HOUSE.type
            )
            customLogLinkModuleCreator18.addLinks(
                "contract",
                EstateCategory.USED_HOUSE.type
            )
            customLogLinkModuleCreator18.addLinks(
                "contract",
                EstateCategory.USED_APARTMENT.type
            )
            customLogLinkModuleCreator18.addLinks(
                "contract",
                EstateCategory.LAND.type
            )
            navilogs.add(customLogLinkModuleCreator18.get())

            // The singleton is read once into a local, but its properties are read at each use
            // below, so the result reflects AnalyticsLogger state at call time.
            val instance: AnalyticsLogger = AnalyticsLogger.instance
            // The two blocks below are independent: zero, one or both of "com_pr" and
            // "com_pr_brkr" are appended, and when both are, "com_pr" comes first.
            if (instance.estateCode.isNotEmpty()) {
                instance.logDebug(
                    "!!! おすすめポイント表示物件 物件ID",
                    instance.estateCode
                )

                // The first link's name is estateCode itself rather than a fixed string, with
                // categoryCode as its position. "chkbx" reuses categoryCode, and "add" uses
                // sortCode.
                val customLogLinkModuleCreator20 = CustomLogLinkModuleCreator("com_pr")
                customLogLinkModuleCreator20.addLinks(
                    instance.estateCode,
                    instance.categoryCode
                )
                customLogLinkModuleCreator20.addLinks(
                    "add",
                    instance.sortCode
                )
                customLogLinkModuleCreator20.addLinks(
                    "chkbx",
                    instance.categoryCode
                )
                navilogs.add(customLogLinkModuleCreator20.get())
            }
            if (instance.listingCode.isNotEmpty()) {
                // This has the same shape as "com_pr": listingCode is the first link name, and
                // modeCode is the position both for it and for "chkbx". rankCode is the position
                // for "add". The name customLogLinkModuleCreator20 can be reused because each if
                // block is its own scope.
                val customLogLinkModuleCreator20 = CustomLogLinkModuleCreator("com_pr_brkr")
                customLogLinkModuleCreator20.addLinks(
                    instance.listingCode,
                    instance.modeCode
                )
                customLogLinkModuleCreator20.addLinks(
                    "add",
                    instance.rankCode
                )
                customLogLinkModuleCreator20.addLinks(
                    "chkbx",
                    instance.modeCode
                )
                navilogs.add(customLogLinkModuleCreator20.get())
            }

            // On a first call the returned list holds the view-log maps, then eighteen link
            // modules in source order, then up to two conditional ones.
            return navilogs
        }
    }
}
