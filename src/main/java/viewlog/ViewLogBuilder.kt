/*
 * Assembles the full list of custom log link modules in one fixed order. For each module a
 * CustomLogLinkModuleCreator is made with the module name and given pairs of strings through
 * addLinks, and its get() result is appended to a CustomLogList. Some modules get a fixed set of
 * pairs whose second value is "0". Others get a numbered series from 1 up to a constant or up to a
 * limit read from AppConfig. After the built-in modules, the maps that AnalyticsLogger produces
 * from the caller's ViewLogParamList are appended.
 */
package viewlog

import app.customlog.ViewLogParamList
import app.endpoints.EstateType
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

class ViewLogBuilder {
    companion object {
        /**
         * Builds a fresh list on every call and caches nothing. Only viewLogParams and the
         * AppConfig limits can change the result between calls.
         */
        fun buildModules(viewLogParams: ViewLogParamList): CustomLogList<CustomLogMap?> {
            val modules: CustomLogList<CustomLogMap?> = CustomLogList<CustomLogMap?>()

            val imgsCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("imgs")
            // Adds 100 pairs, "_" with "1" through "100"; the second value is the loop number as a
            // string.
            for (i in 1..100) {
                imgsCreator.addLinks("_", i.toString())
            }
            // Each creator's get() is appended right after its links are added, so the list order
            // follows the order of these blocks.
            modules.add(imgsCreator.get())

            val requestCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("request")
            requestCreator.addLinks("brochure", "0")
            modules.add(requestCreator.get())

            // inquiry mixes fixed and numbered entries: five fixed pairs with "0", then "oth_crp"
            // with 1 through 50, then two more fixed pairs, 57 pairs in all.
            val inquiryCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("inquiry")
            inquiryCreator.addLinks("top", "0")
            inquiryCreator.addLinks("middle", "0")
            inquiryCreator.addLinks("bottom", "0")
            inquiryCreator.addLinks("followup", "0")
            inquiryCreator.addLinks("company", "0")
            for (i1 in 1..50) {
                inquiryCreator.addLinks("oth_crp", i1.toString())
            }
            inquiryCreator.addLinks("on_video", "0")
            inquiryCreator.addLinks("on_view", "0")
            modules.add(inquiryCreator.get())

            val brochureCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("brochure")
            brochureCreator.addLinks("top", "0")
            brochureCreator.addLinks("middle", "0")
            brochureCreator.addLinks("bottom", "0")
            brochureCreator.addLinks("followup", "0")
            brochureCreator.addLinks("company", "0")
            brochureCreator.addLinks("roomlayout", "0")
            brochureCreator.addLinks("um", "0")
            modules.add(brochureCreator.get())

            val tourCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("tour")
            tourCreator.addLinks("top", "0")
            tourCreator.addLinks("middle", "0")
            tourCreator.addLinks("lm", "0")
            tourCreator.addLinks("bottom", "0")
            tourCreator.addLinks("followup", "0")
            tourCreator.addLinks("company", "0")
            tourCreator.addLinks("condition", "0")
            modules.add(tourCreator.get())

            // "oth_crp" is used both as a link name inside inquiry and call and as a module name
            // here; these are separate entries.
            val othCrpCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("oth_crp")
            for (i in 1..50) {
                othCrpCreator.addLinks("dtl_see", i.toString())
            }
            modules.add(othCrpCreator.get())

            val companyCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("company")
            companyCreator.addLinks("dtl_see", "0")
            companyCreator.addLinks("select", "0")
            modules.add(companyCreator.get())

            val mapCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("map")
            mapCreator.addLinks("_", "0")
            mapCreator.addLinks("btn", "0")
            modules.add(mapCreator.get())

            val favregCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("favreg")
            favregCreator.addLinks("hd", "0")
            favregCreator.addLinks("fd", "0")
            favregCreator.addLinks("center", "0")
            favregCreator.addLinks("mid", "0")
            favregCreator.addLinks("bottom", "0")
            favregCreator.addLinks("followup", "0")
            modules.add(favregCreator.get())

            val modmapCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("modmap")
            modmapCreator.addLinks("_", "0")
            modules.add(modmapCreator.get())

            val callCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("call")
            callCreator.addLinks("top", "0")
            callCreator.addLinks("middle", "0")
            callCreator.addLinks("bottom", "0")
            callCreator.addLinks("followup", "0")
            callCreator.addLinks("company", "0")
            // This is the same 1 through 50 series as in inquiry, placed after five fixed pairs.
            for (i in 1..50) {
                callCreator.addLinks("oth_crp", i.toString())
            }
            modules.add(callCreator.get())

            val dialogCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("dialog")
            dialogCreator.addLinks("call", "0")
            modules.add(dialogCreator.get())

            val viewHisCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("view_his")
            // The upper bound is read from AppConfig.getMaxPhotos on each call; if it is below 1
            // the range is empty, and view_his is still appended with no numbered links.
            for (i in 1..AppConfig.getMaxPhotos()) {
                viewHisCreator.addLinks("_", i.toString())
            }
            modules.add(viewHisCreator.get())

            val corpMapCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("corp_map")
            corpMapCreator.addLinks("_", "0")
            modules.add(corpMapCreator.get())

            val layLnkCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("lay_lnk")
            layLnkCreator.addLinks("_", "0")
            modules.add(layLnkCreator.get())

            val layoutCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("layout")
            // layout and equipmen each get 50 pairs, "_" with "1" through "50".
            for (i in 1..50) {
                layoutCreator.addLinks("_", i.toString())
            }
            modules.add(layoutCreator.get())

            val equipmenCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("equipmen")
            for (i in 1..50) {
                equipmenCreator.addLinks("_", i.toString())
            }
            modules.add(equipmenCreator.get())

            val ofclsiteCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("ofclsite")
            ofclsiteCreator.addLinks("_", "0")
            modules.add(ofclsiteCreator.get())

            val modelmapCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("modelmap")
            modelmapCreator.addLinks("_", "0")
            modules.add(modelmapCreator.get())

            val estRcCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("est_rc")
            // est_rc, d_sim, est_other and the AnalyticsLogger-named module below all count from 1
            // to AppConfig.getMaxHistory, each with its own link name; a limit of 20, for example,
            // gives each of them 20 pairs.
            for (i in 1..AppConfig.getMaxHistory()) {
                estRcCreator.addLinks("_", i.toString())
            }
            modules.add(estRcCreator.get())

            val shareCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("share")
            shareCreator.addLinks("btn", "0")
            modules.add(shareCreator.get())

            val dSimCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("d_sim")
            for (i in 1..AppConfig.getMaxHistory()) {
                dSimCreator.addLinks("img", i.toString())
            }
            modules.add(dSimCreator.get())

            val estOtherCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("est_other")
            for (i in 1..AppConfig.getMaxHistory()) {
                estOtherCreator.addLinks("est_link", i.toString())
            }
            modules.add(estOtherCreator.get())

            // Both the module name and the link name come from AnalyticsLogger rather than from
            // literals, so changes there rename this module.
            val estNnmCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator(AnalyticsLogger.getEstNnmTag())
            for (i in 1..AppConfig.getMaxHistory()) {
                estNnmCreator.addLinks(AnalyticsLogger.getSeparatorTag(), i.toString())
            }
            modules.add(estNnmCreator.get())

            val othCorpCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("oth_corp")
            othCorpCreator.addLinks("map_select", "0")
            modules.add(othCorpCreator.get())

            val visitbanCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("visitban")
            visitbanCreator.addLinks("inducebn", "0")
            modules.add(visitbanCreator.get())

            // next and previous are built as two separate modules that share the name
            // "detail_jump", each holding one pair, rather than as one module with two pairs.
            val detailJumpNextCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("detail_jump")
            detailJumpNextCreator.addLinks("next", "0")
            modules.add(detailJumpNextCreator.get())

            val detailJumpPreviousCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("detail_jump")
            detailJumpPreviousCreator.addLinks("previous", "0")
            modules.add(detailJumpPreviousCreator.get())

            val contractCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("contract")
            // The campaign link is added four times, once for each EstateType, with that type's
            // code as the second value instead of "0".
            contractCreator.addLinks("campaign", EstateType.NEW_HOUSE.code)
            contractCreator.addLinks("campaign", EstateType.USED_HOUSE.code)
            contractCreator.addLinks("campaign", EstateType.USED_APARTMENT.code)
            contractCreator.addLinks("campaign", EstateType.LAND.code)
            modules.add(contractCreator.get())

            val imgCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("img")
            // img repeats the imgs pattern: 100 pairs of "_" with "1" through "100".
            for (i in 1..100) {
                imgCreator.addLinks("_", i.toString())
            }
            modules.add(imgCreator.get())

            val selectCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("select")
            selectCreator.addLinks("inquiry", "0")
            selectCreator.addLinks("favorite", "0")
            modules.add(selectCreator.get())

            val corpCreator: CustomLogLinkModuleCreator = CustomLogLinkModuleCreator("corp")
            corpCreator.addLinks("detail", "0")
            modules.add(corpCreator.get())

            val loanCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("loan")
            loanCreator.addLinks("button", "0")
            modules.add(loanCreator.get())

            val onlineCreator: CustomLogLinkModuleCreator =
                CustomLogLinkModuleCreator("online")
            onlineCreator.addLinks("request", "0")
            onlineCreator.addLinks("feature", "0")
            modules.add(onlineCreator.get())

            // The caller-specific maps go last, after all of the built-in modules above.
            modules.addAll(AnalyticsLogger.toCustomLogMaps(viewLogParams))

            // The returned list holds the 34 modules built above, in code order, followed by
            // however many maps AnalyticsLogger returned.
            return modules
        }
    }
}
