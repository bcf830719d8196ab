/*
 * Function that TopChildFragment passes to observe on the cache data. On each emitted map it
 * refreshes the saved badge in the activity's first TopChildFragment.
 */
package jp.co.weltalin.android.realestate.views

import jp.co.weltalin.android.realestate.TopActivity
import app.util2.SearchViewHelper

internal class PermissionResultHandler(private val activity: TopActivity) : (Map<String, Int>) -> Unit {

    /**
     * The map's contents are ignored, and nothing happens when no TopChildFragment is present.
     */
    fun handleResult(grantedMap: Map<String, Int>) {
        val top = activity.supportFragmentManager.fragments
                .filterIsInstance<TopChildFragment>()
                .firstOrNull()

        top?.let { SearchViewHelper.refreshSavedBadge(top.view) }
    }

    override fun invoke(p1: Map<String, Int>) {
        handleResult(p1)
    }

}
