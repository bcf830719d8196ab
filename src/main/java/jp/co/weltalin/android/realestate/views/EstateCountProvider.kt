/*
 * Supplies the star count for one favorite estate from the fragment's compare list manager. It
 * returns 0 when no extended-info store is given.
 */
package jp.co.weltalin.android.realestate.views

import app.search3.CompareListManager
import jp.co.weltalin.android.realestate.managers.DatabaseManager

internal class EstateCountProvider(
    private val store: DatabaseManager.EstateExtendInfoStore?,
    private val fragment: BookmarkCompareListFragment,
    private val favoriteData: CompareListManager.FavoriteEstateData,
) : () -> Int {
    override fun invoke(): Int = store?.let {
        fragment.compareListManager.getStarCount(it, favoriteData)
    } ?: 0
}
