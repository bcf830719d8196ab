/*
 * Builds the link definitions for a view log as a single CustomLogList. Each block makes a
 * CustomLogLinkModuleCreator for one module name, registers link name and number pairs on it
 * inside apply, and then appends get() to the list inside also. Entries go into the list in the
 * same order as the blocks. Some modules get a fixed numbered range, some get a range whose length
 * comes from AppConfig, and some get a single "0" link. viewLogParams is used only to add
 * AnalyticsLogger's maps, which are placed just before the final "online" module.
 */
package app.viewlog

import app.customlog.ViewLogParamList
import app.endpoints.EstateType
import app.util2.AnalyticsLogger
import app.search4.AppConfig
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

/**
 * The class holds no state, and its only function sits in the companion object, so it is called as
 * ViewLogLinkBuilder.buildLinks(params).
 */
class ViewLogLinkBuilder
{
    companion object
    {
        // Builds and returns a new list on every call. Nothing is cached between calls.
        fun buildLinks(viewLogParams:ViewLogParamList):CustomLogList<CustomLogMap>
        {
            val links = CustomLogList<CustomLogMap>()

            // The list shows the "imgs" module first. It carries 100 links named "_" numbered "1"
            // through "100".
            CustomLogLinkModuleCreator("imgs").apply {
                (1..100).forEach{ addLinks("_", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("request").apply {
                addLinks("brochure", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("inquiry").apply {
//                咨询
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                (1..50).forEach{ addLinks("oth_crp", "$it") }
                addLinks("on_video", "0")
                addLinks("on_view", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("brochure").apply {
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                addLinks("roomlayout", "0")
                addLinks("um", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("tour").apply {
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("lm", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                addLinks("condition", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("oth_crp").apply {
                (1..50).forEach{ addLinks("dtl_see", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("company").apply {
                addLinks("dtl_see", "0")
                addLinks("select", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("map").apply {
//                地图
                addLinks("_", "0")
                addLinks("btn", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("favreg").apply {
                addLinks("hd", "0")
                addLinks("fd", "0")
                addLinks("center", "0")
                addLinks("mid", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("modmap").apply {
                addLinks("_", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("call").apply {
                addLinks("top", "0")
                addLinks("middle", "0")
                addLinks("bottom", "0")
                addLinks("followup", "0")
                addLinks("company", "0")
                (1..50).forEach{ addLinks("oth_crp", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("dialog").apply {
                addLinks("call", "0")
            }.also{ links.add(it.get()) }

            // The length of this range is AppConfig.maxPhotos. If that value is below 1, the range
            // 1..maxPhotos is empty and the module is added with no links registered.
            CustomLogLinkModuleCreator("view_his").apply {
                (1..AppConfig.maxPhotos).forEach{ addLinks("_", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("corp_map").apply {
                addLinks("_", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("lay_lnk").apply {
                addLinks("_", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("layout").apply {
                (1..50).forEach{ addLinks("_", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("equipmen").apply {
                (1..50).forEach{ addLinks("_", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("ofclsite").apply {
                addLinks("_", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("modelmap").apply {
                addLinks("_", "0")
            }.also{ links.add(it.get()) }

            // The est_rc, d_sim, est_other and AnalyticsLogger modules all share
            // AppConfig.maxHistory as their upper bound. For example, a maxHistory of 3 gives "_"
            // links numbered "1", "2" and "3" here.
            CustomLogLinkModuleCreator("est_rc").apply {
                (1..AppConfig.maxHistory).forEach{ addLinks("_", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("share").apply {
//                分享按钮
                addLinks("btn", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("d_sim").apply {
                (1..AppConfig.maxHistory).forEach{ addLinks("img", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("est_other").apply {
                (1..AppConfig.maxHistory).forEach{ addLinks("est_link", "$it") }
            }.also{ links.add(it.get()) }

            // Both the module name and the link name are read from AnalyticsLogger.instance
            // instead of being written as literals, so they change with whatever that object
            // returns.
            CustomLogLinkModuleCreator(AnalyticsLogger.instance.estNnmTag).apply {
                (1..AppConfig.maxHistory).forEach{ addLinks(AnalyticsLogger.instance.separatorTag, "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("oth_corp").apply {
                addLinks("map_select", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("visitban").apply {
                addLinks("inducebn", "0")
            }.also{ links.add(it.get()) }

            // "detail_jump" is built twice, once with "next" and once with "previous". The list
            // ends up with two separate entries under the same module name.
            CustomLogLinkModuleCreator("detail_jump").apply {
                addLinks("next", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("detail_jump").apply {
                addLinks("previous", "0")
            }.also{ links.add(it.get()) }

            // The link number here is taken from each EstateType's code, not "0". This gives one
            // "campaign" link for each of the four estate types.
            CustomLogLinkModuleCreator("contract").apply {
                addLinks("campaign", EstateType.NEW_HOUSE.code)
                addLinks("campaign", EstateType.USED_HOUSE.code)
                addLinks("campaign", EstateType.USED_APARTMENT.code)
                addLinks("campaign", EstateType.LAND.code)
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("img").apply {
                (1..100).forEach{ addLinks("_", "$it") }
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("select").apply {
                addLinks("inquiry", "0")
                addLinks("favorite", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("corp").apply {
                addLinks("detail", "0")
            }.also{ links.add(it.get()) }

            CustomLogLinkModuleCreator("loan").apply {
                addLinks("button", "0")
            }.also{ links.add(it.get()) }

            //ログで使用するリンク情報を追加
            links.addAll(AnalyticsLogger.instance.toCustomLogMaps(viewLogParams))

            // Because "online" is added after the AnalyticsLogger maps, it is always the last
            // entry in the returned list.
            CustomLogLinkModuleCreator("online").apply {
                addLinks("request", "0")
                addLinks("feature", "0")
            }.also{ links.add(it.get()) }

            return links
        }
    }
}
