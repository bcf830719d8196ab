/*
 * Takes the favorite-list result for the compare screen. On failure it shows an error view; on
 * success it rebuilds the fragment's shown estate kinds, its view data and the compare table. It
 * reads and writes fragment state (showCondition, viewDataList). If the fragment has no root view
 * yet, the result is dropped.
 */
package jp.co.weltalin.android.realestate.views

import app.endpoints.EstateType
import app.extensions.launchMain
import app.search3.CompareListManager
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.R

/**
 * 物件比較画面にデータを表示する
 */
internal class CompareResultHandler(
    private val fragment: BookmarkCompareListFragment,
    private val activity: TopActivity
) : (CompareListManager.GetFavListResult) -> Unit {
    override fun invoke(result: CompareListManager.GetFavListResult) {
        onCompareResult(result)
    }

    fun onCompareResult(result: CompareListManager.GetFavListResult) {
        val parentView = fragment.rootView
        if (parentView == null) {
            return
        }
        // An empty favorites list gets its own error view. Every other failure uses the generic
        // one. Both show the result type's message.
        if (result.resultType !== CompareListManager.FavListResultType.SUCCESS) {// エラー時
            fragment.dispatchPostOnMainThread {
                val viewId = if (result.resultType === CompareListManager.FavListResultType.FAILURE_NOT_EXISTS) {
                    R.id.bookmark_compare_list_error_fav_empty // ブックマーク件数0件時は別のIDを使う
                } else {
                    R.id.bookmark_compare_list_error
                }
                fragment.dispatchStateView(viewId, R.id.compare_list_content_error_text, result.resultType.message)
            }
            return
        }
        // ShowConditionに物件種別を保存する
        fragment.showCondition.estateKinds.clear()
        for (type in EstateType.values()) {
            fragment.showCondition.estateKinds.add(type)
        }
        for (data in result.list) {
            fragment.showCondition.estateKinds.remove(data.estateKind)
        }
        if (!fragment.showCondition.estateKinds.contains(EstateType.USED_APARTMENT)) {
            fragment.showCondition.estateKinds.remove(EstateType.USED_APARTMENT)
        }
        // LAND and LAND_SELL stay only as a pair. If data exists for either one, both are dropped;
        // for example, a list with only LAND items removes LAND_SELL too.
        if (!fragment.showCondition.estateKinds.contains(EstateType.LAND) || !fragment.showCondition.estateKinds.contains(EstateType.LAND_SELL)) {
            fragment.showCondition.estateKinds.remove(EstateType.LAND)
            fragment.showCondition.estateKinds.remove(EstateType.LAND_SELL)
        }
        // Cleared and refilled before dispatchSetupCompareTable, so the table is built from this
        // result's list.
        fragment.viewDataList.clear()
        fragment.viewDataList.addAll(fragment.dispatchBuildViewDataList(activity, result.list))
        // 表を作成
        fragment.dispatchSetupCompareTable(activity, parentView)
        // The bottom texts are refreshed through launchMain after the table setup.
        launchMain {
            fragment.dispatchUpdateBottomTexts()
        }
    }
}
