/*
 * Prepares analytics data for the estate detail screen. A PropertyDetail can be reduced to a
 * PropertySummary. The view log is a CustomLogList built in three parts: first a fixed catalogue
 * of link modules, then the maps AnalyticsLogger builds from the caller's ViewLogParamList, then
 * more fixed modules. Screen logging is passed straight to AnalyticsLogger. Nothing is cached, so
 * each call rebuilds its result from scratch.
 */
package estate.log

import android.content.Context
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.listing2.PropertyDetail
import app.listing2.PropertySummary
import app.search4.AppConfig
import app.customlog.ViewLogParamList
import app.util2.AnalyticsLogger
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

class EstateLogs() {

    /**
     * Everything lives in the companion object, so callers use EstateLogs.fromEstateDetail and the
     * others without creating an instance, and no state is kept between calls.
     */
    companion object {
        /**
         * Builds a fresh PropertySummary on each call; the detail object is only read, never
         * modified.
         */
        fun fromEstateDetail(estateDetail: PropertyDetail): PropertySummary {
            return PropertySummary().apply {
                city = estateDetail.subtitle
                ward = estateDetail.subtitle
                photoUrl = estateDetail.subtitle
                // Thumbnail and heading are set only when photos is non-null and has at least one
                // element, and then only from the first element; otherwise they keep
                // PropertySummary's own defaults.
                estateDetail.photos?.let {
                    it.firstOrNull()?.let { estateLog ->
                        thumbnailUrl = estateLog.name
                        heading = estateLog.postcode
                    }
                }
                comment = estateDetail.memo
            }
        }

        /**
         * Modules appear in the result in exactly the order they are added below. Each
         * CustomLogLinkModuleCreator collects name/number link pairs under one module name, and
         * get() returns the finished CustomLogMap.
         */
        fun buildViewLog(viewLogParams: ViewLogParamList): CustomLogList<CustomLogMap> {
            val list = CustomLogList<CustomLogMap>()
            
            CustomLogLinkModuleCreator("imgs").apply {
                // The range 1..100 adds 100 links under "_", numbered "1" to "100". Links that
                // fill a single slot use "0" instead.
                for (i in 1..100) addLinks("_", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("request").apply {
                addLinks("brochure", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("inquiry").apply {
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                // Some modules mix fixed "0" links with a numbered series; here oth_crp runs from
                // 1 to 50, all inside the single inquiry module.
                for (i in 1..50) addLinks("oth_crp", i.toString())
                addLinks("on_video", "0")
                addLinks("on_view", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("brochure").apply {
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                addLinks("roomlayout", "0")
                addLinks("um", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("tour").apply {
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("lm", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                addLinks("condition", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("oth_crp").apply {
                for (i in 1..50) addLinks("dtl_see", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("company").apply {
                addLinks("dtl_see", "0")
                addLinks("select", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("map").apply {
                addLinks("_", "0")
                addLinks("btn", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("favreg").apply {
                addLinks("hd", "0")
                addLinks("fd", "0")
                addLinks("center", "0")
                addLinks("mid", "0")
                addLinks("bottom", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("modmap").apply {
                addLinks("_", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("call").apply {
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                for (i in 1..50) addLinks("oth_crp", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("dialog").apply {
                addLinks("call", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("view_his").apply {
                // The bound comes from AppConfig.maxPhotos. If it is 0 or less, the range is empty
                // and the module is still added, with no links.
                for (i in 1..AppConfig.maxPhotos) addLinks("_", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("corp_map").apply {
                addLinks("_", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("lay_lnk").apply {
                addLinks("_", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("layout").apply {
                for (i in 1..50) addLinks("_", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("equipmen").apply {
                for (i in 1..50) addLinks("_", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("ofclsite").apply {
                addLinks("_", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("modelmap").apply {
                addLinks("_", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("est_rc").apply {
                // Uses the same numbering with AppConfig.maxHistory as the bound; the est_other
                // module below takes the same bound for its est_link series.
                for (i in 1..AppConfig.maxHistory) addLinks("_", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("share").apply {
                addLinks("btn", "0")
            }.get().let(list::add)
            
            // This is the only place viewLogParams is used. Its converted maps are appended all at
            // once, so they sit between the share and est_other modules in the result.
            AnalyticsLogger.toCustomLogMaps(viewLogParams).let(list::addAll)
            
            CustomLogLinkModuleCreator("est_other").apply {
                for (i in 1..AppConfig.maxHistory) addLinks("est_link", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("oth_corp").apply {
                addLinks("map_select", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("visitban").apply {
                addLinks("inducebn", "0")
            }.get().let(list::add)
            
            // detail_jump is added as two separate modules, one holding next and the other
            // previous, instead of one module with both links.
            CustomLogLinkModuleCreator("detail_jump").apply {
                addLinks("next", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("detail_jump").apply {
                addLinks("previous", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("contract").apply {
                // Here the link numbers are EstateType codes rather than indices, so contract gets
                // one campaign link for each listed estate type, four in total.
                addLinks("campaign", EstateType.NEW_HOUSE.code)
                addLinks("campaign", EstateType.USED_HOUSE.code)
                addLinks("campaign", EstateType.USED_APARTMENT.code)
                addLinks("campaign", EstateType.LAND.code)
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("img").apply {
                for (i in 1..100) addLinks("_", i.toString())
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("select").apply {
                addLinks("inquiry", "0")
                addLinks("favorite", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("corp").apply {
                addLinks("detail", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("loan").apply {
                addLinks("button", "0")
            }.get().let(list::add)
            
            CustomLogLinkModuleCreator("online").apply {
                addLinks("request", "0")
                addLinks("feature", "0")
            }.get().let(list::add)

            return list
        }

        /**
         * Passes the context and the four optional values unchanged to
         * AnalyticsLogger.sendScreenLog, always tagged with PageScreen.ESTATE_DETAIL; none of the
         * values is checked here.
         */
        fun sendEstateDetailLog(context: Context?, value1: String?, value2: String?, value3: String?, value4: String?) {
            AnalyticsLogger.sendScreenLog(
                context,
                PageScreen.ESTATE_DETAIL,
                value1, value2, value3, value4
            )
        }
    }
}
