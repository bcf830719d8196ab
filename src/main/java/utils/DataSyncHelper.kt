package utils

import android.content.Context
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager

/**
 * Carries the closing status of the favourites over to the same properties in the recently viewed
 * history, so both lists show a closed property alike.
 */
object DataSyncHelper {
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    fun syncStores(context: Context, historyStore: DatabaseManager.DetailHistoryStore?, favoriteStore: DatabaseManager.FavoriteTable?) {
        if (historyStore == null || favoriteStore == null) return
        for (favorite in favoriteStore.all) {
            val status = favorite.closingStatus ?: continue
            if (historyStore.existsByCrossId(favorite.crossId)) {
                historyStore.markClosed(favorite.crossId, status)
            }
        }
    }

    fun refresh(context: Context) {
        val app = (appContext ?: context.applicationContext) as? IntentManager ?: return
        val manager = app.realEstateManager ?: return
        syncStores(app, manager.recentListingStore, manager.projectStore)
    }
}
