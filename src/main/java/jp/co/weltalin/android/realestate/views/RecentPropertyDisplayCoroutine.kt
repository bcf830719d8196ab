/*
 * Shows the recent-properties section. It logs a page view with the item count, makes the area
 * visible, and, when the list view, context and intent manager all exist, attaches a new adapter
 * and submits the shortened list. The adapter gets a callback that passes measured heights back to
 * the fragment.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.estate.ui.PropertyItem
import app.estate.ui.RecentPropertyAdapter
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

internal suspend fun recentPropertyDisplayCoroutine(
    fragment: SearchStyleSelectFragment,
    albumData: List<PropertyItem>?,
    activity: TopActivity,
    recentList: List<PropertyItem>?,
) {
    // The count logged is taken from the full received list, not from the shortened recentList.
    fragment.putPageViewSearchStyleSelect(albumData!!.size)

    val rootView = getRootView(fragment)
    val areaView = rootView?.findViewById<View?>(R.id.recent_properties_area)
    areaView?.setVisibility(View.VISIBLE)

    val recyclerView = rootView?.findViewById<View?>(R.id.recent_properties_recyclerview) as RecyclerView?
    val recycleContext = fragment.context
    val intentManager = fragment.intentManager
    // If any of the three is missing, the area is still visible but has no adapter.
    if (recyclerView != null && recycleContext != null && intentManager != null) {
        recyclerView.adapter = RecentPropertyAdapter(
            activity,
            recycleContext,
            intentManager,
            fragment,
            RecentPropertyHeightCallback(fragment),
        )
        (recyclerView.adapter as? RecentPropertyAdapter)?.submitList(recentList)
    }
}
