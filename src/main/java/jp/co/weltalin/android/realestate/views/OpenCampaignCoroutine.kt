package jp.co.weltalin.android.realestate.views

import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.TopActivity

/**
 * Replaces the current screen with a campaign screen built from the parameters and article kind.
 */
internal suspend fun openCampaignCoroutine(
    activity: TopActivity,
    param: HashMap<String, Set<String>>,
    articleKind: String?,
) {
    FragmentNavigator.replaceFragment(
        activity,
        LayoutType.create(param, articleKind),
        null,
        true,
    )
}
