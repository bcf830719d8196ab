/*
 * Callback that sets a favorite flag for the detail fragment's referrer, passing its source as the
 * kind and whether the project store holds that cross id.
 */
package jp.co.weltalin.android.realestate.views

import android.content.Context
import app.util2.FavoriteHelper

internal class ListingEventAction(private val context: Context, private val fragment: EstateDetailFragment3) : Function0<Unit> {
    override fun invoke() {
        val xid = fragment.referrer
        val kind = fragment.source
        // False when the data manager or project store is null.
        val isListing = fragment.dataManager?.projectStore?.containsCrossId(fragment.referrer) == true
        FavoriteHelper.setFavoriteFlag(context, xid, kind, isListing)
    }
}
