/*
 * Callback that sets a favorite flag for the used-house fragment's estateXid and kind, passing
 * whether the project store holds that cross id.
 */
package jp.co.weltalin.android.realestate.views

import android.content.Context
import app.util2.FavoriteHelper

internal class ProjectEventAction(private val context: Context, private val fragment: UsedHouseDetailFragment) : Function0<Unit> {
    override fun invoke() {
        val xid = fragment.estateXid
        val kind = fragment.kind
        // False when the data manager or project store is null.
        val isProject = fragment.dataManager?.projectStore?.containsCrossId(fragment.estateXid) == true
        FavoriteHelper.setFavoriteFlag(context, xid, kind, isProject)
    }
}
