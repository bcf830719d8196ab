/*
 * Starts an inquiry request for the estates checked on the compare list. It gathers the checked
 * rows into property items. A message dialog rejects mixed categories, more items than the limit,
 * or no items. Otherwise it builds the title with InquiryUrlBuilder and opens DataRequestFragment.
 */
package jp.co.weltalin.android.realestate.views

import android.text.TextUtils
import android.view.View
import app.endpoints.EstateType
import app.estate.ui.PropertyItem
import app.search3.CompareListManager
import inquiry.InquiryUrlBuilder
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.TopActivity
import app.search4.AppConfig

internal class FollowUpRequestClickListener(
    private val activity: TopActivity,
    private val fragment: BookmarkCompareListFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        CompareListManager.logCompareListTap(activity, "followup", "request", "0")
        // お問合せリクエスト対象物件一覧を集約
        val estateTypes: MutableSet<EstateType> = LinkedHashSet()
        val cordToPropertyItem: MutableMap<String, PropertyItem> = LinkedHashMap()
        for (estateViewData in fragment.viewDataList) {
            val type = estateViewData.data.estateKind
            // A row with no estate kind is skipped even if it is checked.
            if (type == null || !fragment.checkedIds.contains(estateViewData.data.id)) {
                continue
            }
            val layoutKey = type.code
            estateTypes.add(type)
            val code = estateViewData.data.crossId
            val item = PropertyItem()
            item.updatedAt = estateViewData.data.estateName
            item.layout = layoutKey
            item.name = estateViewData.data.crossId
            item.subtitle = estateViewData.data.bId
            item.isEnabledState = estateViewData.data.apiEntity.isEnabledState
            // Items are keyed by crossId, so two checked rows with the same crossId count once and
            // the later row wins.
            cordToPropertyItem[code] = item
        }
        // 物件カテゴリチェック
        if (estateTypes.size > 1) {
            val estateKindsList: MutableList<String> = ArrayList()
            if (estateTypes.contains(EstateType.NEW_APARTMENT)) {
                estateKindsList.add("新築マンション")
            }
            if (estateTypes.contains(EstateType.USED_APARTMENT)) {
                estateKindsList.add("中古マンション")
            }
            if (estateTypes.contains(EstateType.RENTAL)) {
                estateKindsList.add("賃貸")
            }
            if (estateTypes.contains(EstateType.NEW_HOUSE)) {
                estateKindsList.add("新築一戸建て")
            }
            if (estateTypes.contains(EstateType.USED_HOUSE)) {
                estateKindsList.add("中古一戸建て")
            }
            if (estateTypes.contains(EstateType.LAND) || estateTypes.contains(EstateType.LAND_SELL)) {
                estateKindsList.add("土地")
            }
            if (estateKindsList.size > 1) { // カテゴリが2つ以上の場合はアラートを表示
                fragment.showMessageDialog(
                    "お問い合わせ",
                    "物件種別[" + TextUtils.join("、", estateKindsList) + "]が同時に選択されています。\n" +
                            "異なる物件種別は同時に問い合わせできません。"
                )
                return
            }
        }
        // 一度に問い合わせできる物件数をチェック
        val selectLimitCount = AppConfig.getHistoryLimit()
        if (cordToPropertyItem.size > selectLimitCount) {
            fragment.showMessageDialog(
                "お問い合わせ",
                "同時にチェックができるのは最大で" + selectLimitCount + "物件です。"
            )
            return
        }
        if (cordToPropertyItem.isEmpty()) {
            fragment.showMessageDialog("お問い合わせ", "１件以上の物件をチェックしてください。")
            return
        }
        // Starts empty. The same map goes to buildListUrl and then to DataRequestFragment.create,
        // together with the returned title.
        val propertyCodes: MutableMap<String, MutableSet<String>> = LinkedHashMap()
        val actionBarActionTitle = InquiryUrlBuilder.buildListUrl(activity, cordToPropertyItem, propertyCodes)
        FragmentNavigator.replaceFragment(activity, DataRequestFragment.create(propertyCodes, actionBarActionTitle), null, true)
    }
}
