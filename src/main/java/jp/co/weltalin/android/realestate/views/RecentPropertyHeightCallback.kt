/*
 * Passes each height it receives to the fragment, which applies it to the recent-properties list.
 */
package jp.co.weltalin.android.realestate.views

class RecentPropertyHeightCallback(
    private val fragment: SearchStyleSelectFragment,
) : (Int) -> Unit {

    override fun invoke(height: Int) {
        fragment.setHeightForRecentPropertyRecyclerView(height)
    }
}
