package jp.co.weltalin.android.realestate.views

import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.TopActivity

/**
 * Replaces the current screen with the request form at url for the given ids (DataRequestFragment).
 */
internal suspend fun openCampaignCoroutine(
    activity: TopActivity,
    param: HashMap<String, Set<String>>,
    url: String,
) {
    FragmentNavigator.replaceFragment(
        activity,
        DataRequestFragment.create(param, url),
        null,
        true,
    )
}
