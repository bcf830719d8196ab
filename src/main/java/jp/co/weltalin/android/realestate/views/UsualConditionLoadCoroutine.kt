/*
 * Creates a fresh PresetConditionManager and asks it for the usual condition. It passes the
 * fragment's page id, or an empty string when that is null, and a prefecture that may be null.
 */
package jp.co.weltalin.android.realestate.views

import app.search5.PresetConditionManager
import jp.co.weltalin.android.realestate.TopActivity

internal suspend fun usualConditionLoadCoroutine(
    activity: TopActivity,
    fragment: SearchStyleSelectFragment,
): PresetConditionManager.Condition? {
    val presetConditionManager = PresetConditionManager()
    return presetConditionManager.getUtilizationCondition(
        activity,
        fragment.pageId ?: "",
        fragment.intentManager?.prefecture,
    )
}
