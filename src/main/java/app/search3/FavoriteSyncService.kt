/*
 * Reconciles a list of saved listing entries with the items fetched for them through the
 * EntityLoader request, and hands the merged list to a FavoriteResultListener. loadStoredItems
 * reads entries from the recent-listing store when no list is given. loadItems remembers the
 * entries in savedItems and starts the request. onResultsReady then walks savedItems in order,
 * using the fetched item where one matches and a placeholder where none does, and updates the
 * store's closed markers as it goes. savedItems is the state shared between the request and the
 * callback, so loadItems has to run before results arrive.
 */
package app.search3

import app.endpoints.ClosingStatus
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.listing.FavoriteResultListener
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.search.ApiItem
import app.search4.AppConfig
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.DatabaseManager

class FavoriteSyncService(topActivity: TopActivity, private var listener: FavoriteResultListener) : EntityLoader(topActivity) {

    private val topActivity: TopActivity = topActivity
    /**
     * The last list passed to loadItems; while it is null, onResultsReady reports an empty result
     * together with a null saved list.
     */
    private var savedItems: List<ApiItem>? = null
    /**
     * The application object must implement IntentManager, or this cast throws a
     * ClassCastException while the service is being constructed.
     */
    private val intentManager: IntentManager = topActivity.applicationContext as IntentManager

    fun loadStoredItems(list: List<ApiItem>? = null, reset: Boolean = false) {
        // With no list given, entries come from the recent-listing store; if the manager, the
        // store or the lookup yields null, the method returns without loading or notifying anyone.
        val items: List<ApiItem> = list ?: run {
            val historyStore: DatabaseManager.DetailHistoryStore = intentManager.realEstateManager?.recentListingStore ?: return
            historyStore.findLimited(AppConfig.requestTimeoutText) ?: return
        }
        loadItems(items, reset)
    }

    fun loadItems(list: List<ApiItem>, reset: Boolean = false) {
        this.savedItems = list
        val bundle = EntityLoader.RequestBundle()
        bundle.addApiItems(list)
        apiServiceExecute(bundle, reset)
    }

    /**
     * Nothing is done per item here; merging happens once, over the whole result, in
     * onResultsReady.
     */
    override fun onPropertyLoaded(src: PropertyListing, dest: PropertyItem) {
    }

    override fun onEntityLoaded(src: SearchResultItem, dest: PropertyItem) {
    }

    /**
     * The result follows savedItems' order, matching crossId against name and taking the first
     * hit; for example saved [A, B] with fetched [B] gives [placeholder A, fetched B] when A is
     * not marked closed.
     */
    override fun onResultsReady(apiEntityList: List<PropertyItem>) {
        val result = ArrayList<PropertyItem>()
        if (!ConditionJsonParser.isNullOrEmptyList(this.savedItems)) {
            for (saved in savedItems!!) {
                var isInApi = false
                var i = 0
                while (true) {
                    if (i >= apiEntityList.size) {
                        break
                    }
                    val item = apiEntityList[i]
                    if (saved.crossId == item.name) {
                        result.add(item)
                        isInApi = true
                        break
                    }
                    ++i
                }
                if (!isInApi) {
                    // Saved items missing from the API result are kept as placeholders unless already closed
                    val tmpEntity = PropertyItem()
                    tmpEntity.name = saved.crossId
                    tmpEntity.subtitle = saved.estateId
                    tmpEntity.layout = saved.estateKind ?: ""
                    tmpEntity.updatedAt = saved.estateName
                    tmpEntity.isEnabled = true
                    // An entry already marked closed that is still missing is deleted from the
                    // store and left out of the result.
                    if (StringUtils.isEqualTo(saved.closed, ClosingStatus.CLOSED.code)) {
                        if (intentManager.realEstateManager != null) {
                            val historyStore: DatabaseManager.DetailHistoryStore? = intentManager.realEstateManager!!.recentListingStore
                            historyStore?.deleteById(saved.crossId)
                        }
                    } else {
                        if (intentManager.realEstateManager != null) {
                            val historyStore: DatabaseManager.DetailHistoryStore? = intentManager.realEstateManager!!.recentListingStore
                            // On its first absence the entry is marked closed but still listed, so
                            // a later run that also misses it deletes it.
                            historyStore?.markClosed(saved.crossId, ClosingStatus.CLOSED.code)
                        }
                        result.add(tmpEntity)
                    }
                } else {
                    // Update DB if previously closed
                    if (StringUtils.isEqualTo(saved.closed, ClosingStatus.CLOSED.code)) {
                        if (intentManager.realEstateManager != null) {
                            val historyStore: DatabaseManager.DetailHistoryStore? = intentManager.realEstateManager!!.recentListingStore
                            historyStore?.markClosed(saved.crossId, ClosingStatus.NOT_CLOSED.code)
                        }
                    }
                }
            }
        }
        // The listener receives both the merged list and the saved entries it was built from.
        listener.onFavoritesResult(result, this.savedItems)
    }

    override fun onLoadFailed() {
        // On failure an empty list is passed to the base loader's addResults instead of running
        // the merge.
        addResults(emptyList())
    }
}
