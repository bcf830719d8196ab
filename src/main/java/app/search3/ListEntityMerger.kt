/*
 * Builds the list of PropertyItems shown for stored favorites by combining cached bookmarks with
 * items fetched through EntityLoader. refreshList trims intentManager.bookmarks to those whose
 * title still matches a stored favorite, sets pendingEntities, requests the favorites not already
 * covered and adds the bookmark items through addResults. The loader then calls back into
 * onResultsReady, onEntityLoaded, onPropertyLoaded or onLoadFailed. onResultsReady keeps
 * pendingEntities order and falls back to the stored favorite's own data when the API has no
 * match. The two optional setters let the caller adjust each item, and Callback receives the final
 * list or the failure.
 */
package app.search3

import app.estate.ui.PropertyItem
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.endpoints.EstateCategory
import app.search.Favorite
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager

class ListEntityMerger(private val topActivity: TopActivity, private val mCallback: Callback?,
                       parameterCustomSetter: ParameterCustomSetter?,
                       rentalApiParameterCustomSetter: RentalApiParameterCustomSetter?)
    : EntityLoader(topActivity) {
    /**
     * The application context is cast to IntentManager, which supplies realEstateManager and the
     * bookmarks list that this class trims in place.
     */
    private val intentManager = topActivity.applicationContext as IntentManager
    private var listStore: DatabaseManager.FavoriteTable
    /**
     * Set by refreshList; onResultsReady dereferences it with !!, so a result arriving before
     * refreshList throws.
     */
    private var pendingEntities: List<Favorite>? = null
    private var rentalSetter: RentalApiParameterCustomSetter? = null
    private var parameterSetter: ParameterCustomSetter? = null

    init {
        this.rentalSetter = rentalApiParameterCustomSetter
        this.parameterSetter = parameterCustomSetter
        var databaseManager = intentManager.realEstateManager
        // The !! makes construction throw when realEstateManager or its projectStore is null.
        listStore = databaseManager?.projectStore!!
    }

    private fun notifyCallback(list: List<PropertyItem>) {
        // With no callback, results are dropped silently.
        if (this.mCallback == null) return
        this.mCallback.onSuccess(list)
    }

    /**
     * Needs pendingEntities to be set by refreshList first. The output follows pendingEntities
     * order, with one item per favorite. The first API item whose name (its crossId) equals the
     * favorite's crossId is used.
     */
    override fun onResultsReady(apiEntityList: List<PropertyItem>) {
        val list = ArrayList<PropertyItem>()
        for (localEntity in pendingEntities!!) {
            // find is used for its side effects: the predicate appends the match, may update the
            // address and stops at the first match; for example, favorites [A, B] with API results
            // [B] give [A built locally, B from the API].
            val exists = apiEntityList.find { apiEntity ->
                if (StringUtils.isEqual(
                        localEntity.crossId, apiEntity.name
                    )
                ) {
                    list.add(apiEntity)
                    // Rental favorites without an address take the one from the API result
                    if (StringUtils.isEqual(EstateCategory.RENTAL.type, apiEntity.layout)
                        && StringUtils.parseInt(localEntity.address) == 0
                    ) {
                        localEntity.address = apiEntity.address
                        // The borrowed address is written back to the stored favorite so it
                        // persists.
                        intentManager.realEstateManager?.projectStore?.update(localEntity)
                    }
                    return@find true
                }
                false
            } != null
            if (exists) continue
            // Not returned by the API: build an item from the stored favorite
            val propertyItem = PropertyItem()
            // Fallback mapping: crossId becomes the name, bid the subtitle, kind the layout and
            // the favorite's name the updatedAt value, and the item is marked enabled.
            propertyItem.name = localEntity.crossId
            propertyItem.subtitle = localEntity.bid
            propertyItem.layout = localEntity.kind
            propertyItem.updatedAt = localEntity.name
            propertyItem.isEnabledState = true
            propertyItem.structureId = localEntity.structureId
            list.add(propertyItem)
        }
        notifyCallback(list)
    }

    override fun onEntityLoaded(src: SearchResultItem, dest: PropertyItem) {
        // These loader hooks are no-ops when the matching setter was not supplied.
        if (this.parameterSetter == null) return
        this.parameterSetter!!.customize(src, dest)
    }

    override fun onLoadFailed() {
        if (this.mCallback == null) return
        this.mCallback.onFailure()
    }

    override fun onPropertyLoaded(src: PropertyListing, dest: PropertyItem) {
        if (this.rentalSetter == null) return
        this.rentalSetter!!.customize(src, dest)
    }

    /**
     * The default is read from the store each time the method is called without an argument.
     */
    public fun refreshList(orgList: List<Favorite> = listStore.all) {
        // When there are no bookmarks, every favorite in orgList is requested directly.
        if (!ConditionJsonParser.isNullOrEmptyList(this.intentManager.bookmarks)) {
            val favoriteList = listStore.all
            val titleUseList = ArrayList<String?>()
            val favoriteTitleList = ArrayList<String?>()
            for (favoriteRequest in favoriteList) {
                // Favorites with a null title are left out of the comparison.
                favoriteRequest.title?.let { title ->
                    favoriteTitleList.add(title)
                }
            }
            // Drop bookmarks that no longer have a stored favorite
            val removeBookmarkList = ArrayList<PropertyItem>()
            for (bookmark in this.intentManager.bookmarks) {
                // For example, favorites titled [X, Y] and bookmarks titled [X, Z] remove Z,
                // record X as in use, and leave Y to be requested.
                if(!favoriteTitleList.contains(bookmark.title)) {
                    removeBookmarkList.add(bookmark)
                } else {
                    titleUseList.add(bookmark.title)
                }
            }
            // This changes the bookmark list held by IntentManager, not a copy local to this
            // method.
            this.intentManager.bookmarks.removeAll(removeBookmarkList)
            // pendingEntities takes orgList, while the request list below is built from
            // listStore.all minus the titles that are already bookmarked.
            pendingEntities = orgList
            val favoriteRequestList = ArrayList<Favorite>()
            val propertyItemList = ArrayList<PropertyItem>()
            for (propertyItem in this.intentManager.bookmarks) {
                // A rental bookmark with price info goes through rentalSetter. Otherwise the search result
                // goes through parameterSetter. Otherwise the bookmark is added unchanged. Each
                // remaining bookmark is added once.
                if (this.rentalSetter == null || !StringUtils.isEqual(propertyItem.layout, EstateCategory.RENTAL.type) || propertyItem.priceInfo == null) {
                    if (this.parameterSetter == null || propertyItem.searchResultItem == null) {
                        propertyItemList.add(propertyItem)
                    } else {
                        this.parameterSetter!!.customize(propertyItem.searchResultItem!!, propertyItem)
                        propertyItemList.add(propertyItem)
                    }
                } else {
                    this.rentalSetter!!.customize(propertyItem.priceInfo!!, propertyItem)
                    propertyItemList.add(propertyItem)
                }
            }
            // Only favorites not already covered by a bookmark are requested
            for (favoriteRequest in favoriteList) {
                if(!titleUseList.contains(favoriteRequest.title)) {
                    favoriteRequestList.add(favoriteRequest)
                }
            }
            // The request is sent before the cached bookmark items are added through addResults.
            requestEntities(favoriteRequestList)
            addResults(propertyItemList)
            return
        }
        pendingEntities = orgList
        requestEntities(orgList)
    }

    private fun requestEntities(list: List<Favorite>) {
        // All favorites go into one RequestBundle and one execution.
        val requestBundle = RequestBundle()
        requestBundle.addFavorites(list)
        apiServiceExecute(requestBundle)
    }

    public interface ParameterCustomSetter {
        fun customize(searchResultItem: SearchResultItem, propertyItem: PropertyItem)
    }

    public interface RentalApiParameterCustomSetter {
        fun customize(propertyListing: PropertyListing, propertyItem: PropertyItem)
    }

    /**
     * onSuccess receives the list built by onResultsReady, and onFailure is called from
     * onLoadFailed.
     */
    public interface Callback {
        fun onFailure()

        fun onSuccess(list: List<PropertyItem>)
    }
}
