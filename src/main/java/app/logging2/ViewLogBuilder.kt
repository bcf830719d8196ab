/*
 * Builds the fixed set of link modules sent with a view log, and sends the page log for the estate
 * detail screen. buildViewLogs makes one CustomLogLinkModuleCreator per module name, gives it
 * pairs of a link name and a string value, and adds each get() result to a CustomLogList in the
 * order written. Nearly every pair is a constant or comes from a number range. Only one step reads
 * the caller's ViewLogParamList. sendDetailLog shares no state with buildViewLogs and only
 * forwards to AnalyticsLogger.
 */
package app.logging2

import android.content.Context

import app.customlog.ViewLogParamList

import app.endpoints.EstateType
import app.endpoints.PageScreen

import app.search4.AppConfig

import app.util2.AnalyticsLogger

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

class ViewLogBuilder {

    companion object {
        /**
         * Every call starts from a fresh list and fresh creators. Module names are not unique
         * here: "ai" and "detail_jump" are each created twice, and each creation becomes its own
         * entry rather than one merged module.
         */
        fun buildViewLogs(viewLogParams: ViewLogParamList): CustomLogList<CustomLogMap> {
            val viewLogs = CustomLogList<CustomLogMap>()

            // Adds 100 links all named "_" with values "1" through "100". The range is a literal,
            // so this count does not follow any app setting.
            val imgs = CustomLogLinkModuleCreator("imgs")
            (1..100)
                    .forEach { imgs.addLinks("_", it.toString()) }

            viewLogs.add(imgs.get())

            val request = CustomLogLinkModuleCreator("request")
            request.addLinks("brochure", "0")
            viewLogs.add(request.get())

            val ai = CustomLogLinkModuleCreator("ai")
            ai.addLinks("question", "0")
            ai.addLinks("report", "0")
            viewLogs.add(ai.get())

            // After five fixed links valued "0", this module gets 50 "oth_crp" links numbered "1"
            // to "50", followed by two more fixed links.
            val inquiry = CustomLogLinkModuleCreator("inquiry")
            inquiry.addLinks("top", "0")
            inquiry.addLinks("middle", "0")
            inquiry.addLinks("bottom", "0")
            inquiry.addLinks("followup", "0")
            inquiry.addLinks("company", "0")
            (1..50)
                    .forEach { inquiry.addLinks("oth_crp", it.toString()) }
            inquiry.addLinks("on_video", "0")
            inquiry.addLinks("on_view", "0")
            viewLogs.add(inquiry.get())

            val brochure = CustomLogLinkModuleCreator("brochure")
            brochure.addLinks("top", "0")
            brochure.addLinks("middle", "0")
            brochure.addLinks("bottom", "0")
            brochure.addLinks("followup", "0")
            brochure.addLinks("company", "0")
            brochure.addLinks("roomlayout", "0")
            brochure.addLinks("um", "0")
            viewLogs.add(brochure.get())

            val tour = CustomLogLinkModuleCreator("tour")
            tour.addLinks("top", "0")
            tour.addLinks("middle", "0")
            tour.addLinks("lm", "0")
            tour.addLinks("bottom", "0")
            tour.addLinks("followup", "0")
            tour.addLinks("company", "0")
            tour.addLinks("condition", "0")
            viewLogs.add(tour.get())

            // Uses the same literal count of 50 as the "oth_crp" links inside "inquiry" and
            // "call". Changing one of these ranges leaves the others at 50.
            val oth_crp = CustomLogLinkModuleCreator("oth_crp")
            (1..50)
                    .forEach { oth_crp.addLinks("dtl_see", it.toString()) }
            viewLogs.add(oth_crp.get())

            val company = CustomLogLinkModuleCreator("company")
            company.addLinks("dtl_see", "0")
            company.addLinks("select", "0")
            viewLogs.add(company.get())

            val map = CustomLogLinkModuleCreator("map")
            map.addLinks("_", "0")
            map.addLinks("btn", "0")
            viewLogs.add(map.get())

            val favreg = CustomLogLinkModuleCreator("favreg")
            favreg.addLinks("hd", "0")
            favreg.addLinks("fd", "0")
            favreg.addLinks("center", "0")
            favreg.addLinks("mid", "0")
            favreg.addLinks("bottom", "0")
            viewLogs.add(favreg.get())

            val modmap = CustomLogLinkModuleCreator("modmap")
            modmap.addLinks("_", "0")
            viewLogs.add(modmap.get())

            val call = CustomLogLinkModuleCreator("call")
            call.addLinks("top", "0")
            call.addLinks("middle", "0")
            call.addLinks("bottom", "0")
            call.addLinks("followup", "0")
            call.addLinks("company", "0")
            (1..50)
                    .forEach { call.addLinks("oth_crp", it.toString()) }
            viewLogs.add(call.get())

            val dialog = CustomLogLinkModuleCreator("dialog")
            dialog.addLinks("call", "0")
            viewLogs.add(dialog.get())

            // The count here comes from AppConfig.MAX_PHOTOS rather than a literal. If that value
            // is below 1, the range is empty and the module is added with no links.
            val view_his = CustomLogLinkModuleCreator("view_his")
            run { for (i in 1..AppConfig.MAX_PHOTOS) view_his.addLinks("_", i.toString()) }
            viewLogs.add(view_his.get())

            val corp_map = CustomLogLinkModuleCreator("corp_map")
            corp_map.addLinks("_", "0")
            viewLogs.add(corp_map.get())

            val lay_lnk = CustomLogLinkModuleCreator("lay_lnk")
            lay_lnk.addLinks("_", "0")
            viewLogs.add(lay_lnk.get())

            // This "layout" module and the "equipmen" module after it each get 50 "_" links valued
            // "1" to "50".
            val layout = CustomLogLinkModuleCreator("layout")
            (1..50)
                    .forEach { layout.addLinks("_", it.toString()) }
            viewLogs.add(layout.get())

            val equipmen = CustomLogLinkModuleCreator("equipmen")
            (1..50)
                    .forEach { equipmen.addLinks("_", it.toString()) }
            viewLogs.add(equipmen.get())

            val ofclsite = CustomLogLinkModuleCreator("ofclsite")
            ofclsite.addLinks("_", "0")
            viewLogs.add(ofclsite.get())

            val modelmap = CustomLogLinkModuleCreator("modelmap")
            modelmap.addLinks("_", "0")
            viewLogs.add(modelmap.get())

            // est_rc, d_sim, est_other and the estNnmTag module all size their ranges by
            // AppConfig.MAX_HISTORY, so they grow or shrink together. With a value of 3, each gets
            // "1", "2" and "3".
            val est_rc = CustomLogLinkModuleCreator("est_rc")
            run { for (i in 1..AppConfig.MAX_HISTORY) est_rc.addLinks("_", i.toString()) }
            viewLogs.add(est_rc.get())

            val share = CustomLogLinkModuleCreator("share")
            share.addLinks("btn", "0")
            viewLogs.add(share.get())

            val d_sim = CustomLogLinkModuleCreator("d_sim")
            run { for (i in 1..AppConfig.MAX_HISTORY) d_sim.addLinks("img", i.toString()) }
            viewLogs.add(d_sim.get())

            val est_other = CustomLogLinkModuleCreator("est_other")
            run { for (i in 1..AppConfig.MAX_HISTORY) est_other.addLinks("est_link", i.toString()) }
            viewLogs.add(est_other.get())

            // Both the module name and the link name come from AnalyticsLogger properties rather
            // than literals, so their text is set there.
            val estNnmTag = CustomLogLinkModuleCreator(AnalyticsLogger.estNnmTag)
            run { for (i in 1..AppConfig.MAX_HISTORY) estNnmTag.addLinks(AnalyticsLogger.separatorTag, i.toString()) }
            viewLogs.add(estNnmTag.get())

            val oth_corp = CustomLogLinkModuleCreator("oth_corp")
            oth_corp.addLinks("map_select", "0")
            viewLogs.add(oth_corp.get())

            val visitban = CustomLogLinkModuleCreator("visitban")
            visitban.addLinks("inducebn", "0")
            viewLogs.add(visitban.get())

            val detail_jump = CustomLogLinkModuleCreator("detail_jump")
            detail_jump.addLinks("next", "0")
            viewLogs.add(detail_jump.get())

            // A second creator with the same "detail_jump" name holds only the "previous" link. It
            // is added as its own entry after the one holding "next".
            val detail_jump2 = CustomLogLinkModuleCreator("detail_jump")
            detail_jump2.addLinks("previous", "0")
            viewLogs.add(detail_jump2.get())

            // All four links share the name "campaign". Their values are the codes of the
            // new-house, used-house, used-apartment and land estate types, in that order.
            val contract = CustomLogLinkModuleCreator("contract")
            contract.addLinks("campaign", EstateType.NEW_HOUSE.code)
            contract.addLinks("campaign", EstateType.USED_HOUSE.code)
            contract.addLinks("campaign", EstateType.USED_APARTMENT.code)
            contract.addLinks("campaign", EstateType.LAND.code)
            viewLogs.add(contract.get())

            // Repeats the 100-link pattern of "imgs" under the module name "img".
            val img = CustomLogLinkModuleCreator("img")
            (1..100)
                  .forEach { img.addLinks("_", it.toString()) }
            viewLogs.add(img.get())

            val select = CustomLogLinkModuleCreator("select")
            select.addLinks("inquiry", "0")
            select.addLinks("favorite", "0")
            viewLogs.add(select.get())

            val corp = CustomLogLinkModuleCreator("corp")
            corp.addLinks("detail", "0")
            viewLogs.add(corp.get())

            val loan = CustomLogLinkModuleCreator("loan")
            loan.addLinks("button", "0")
            viewLogs.add(loan.get())

            // This is the only step that uses viewLogParams. AnalyticsLogger turns them into
            // CustomLogMap entries, which are added together here, after "loan" and before the
            // second "ai" module.
            val bsnm_nm = AnalyticsLogger.toCustomLogMaps(viewLogParams)
            viewLogs.addAll(bsnm_nm)

            // Despite its variable name, this module is named "ai" again. It carries "followup"
            // and "delete" and stays separate from the earlier "ai" module that holds "question"
            // and "report".
            val btn_rtry = CustomLogLinkModuleCreator("ai")
            btn_rtry.addLinks("followup", "0")
            btn_rtry.addLinks("delete", "0")
            viewLogs.add(btn_rtry.get())

            val online = CustomLogLinkModuleCreator("online")
            online.addLinks("request", "0")
            online.addLinks("feature", "0")
            viewLogs.add(online.get())

            return viewLogs
        }

        /**
         * Passes the three nullable codes through unchanged, with PageScreen.ESTATE_DETAIL as the
         * screen and EstateType.RENTAL.code as the last argument, so every call reports the rental
         * type whatever the estate. context may be null and is passed on as is.
         */
        fun sendDetailLog(context: Context?, estateCode: String?, listingCode: String?, categoryCode: String?) {
            AnalyticsLogger.sendScreenLog(context, PageScreen.ESTATE_DETAIL, estateCode, listingCode, categoryCode, EstateType.RENTAL.code)
        }
    }
}
