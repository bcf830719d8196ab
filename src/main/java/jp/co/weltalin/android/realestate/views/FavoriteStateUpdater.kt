/*
 * Re-reads whether the fragment's estate is held in the project store and writes that result
 * through FavoriteHelper, as a no-argument callback.
 */
package jp.co.weltalin.android.realestate.views

import android.content.Context
import app.util2.FavoriteHelper

/**
 * お気に入り付け替え時のお気に入り状態の更新を行います。
 */
internal class FavoriteStateUpdater(private val context: Context, private val fragment: NewApartmentDetailFragment) : () -> Unit {
    override fun invoke() {
        // A missing data manager or project store counts as not favorite.
        val hasFavorite = fragment.dataManager?.projectStore?.containsCrossId(fragment.estateXid) ?: false
        FavoriteHelper.setFavoriteFlag(context, fragment.estateXid, fragment.kind, hasFavorite)
    }
}
