/*
 * When invoked, checks whether the fragment's estate cross id is present in the data manager's
 * projectStore. It stores the result as the favorite flag for that id and kind through
 * FavoriteHelper. A missing data manager or store counts as not favorite.
 */
package jp.co.weltalin.android.realestate.views

import android.content.Context
import app.util2.FavoriteHelper

class ShareActionInvoker(private val context: Context, private val fragment: LandDetailFragment) : () -> Unit {
    override fun invoke() {
        updateFavoriteFlag()
    }

    private fun updateFavoriteFlag() {
        val id: String = fragment.estateXid
        val kind: String = fragment.kind
        var favorite = false
        val dataManager = fragment.dataManager
        if (dataManager != null) {
            val table = dataManager.projectStore
            if (table != null && table.containsCrossId(fragment.estateXid)) {
                favorite = true
            }
        }
        FavoriteHelper.setFavoriteFlag(context, id, kind, favorite)
    }
}
