/*
 * Builds Favorite records from several property models, masks them in debug setups, stores them in
 * the application's projectStore and sends them to the server through FavoriteSync. A successful
 * reply writes the server id back into myId. Removal looks up the local row, deletes it and sends
 * the stored myId to the server. That is why a row saved while the server call failed is only ever
 * removed locally. Every store is reached by casting the application context to IntentManager. The
 * remaining helpers animate the favorite button, show a notice dialog, and read view counts or
 * area and city names from the other stores.
 */
package app.util2

import android.app.AlertDialog
import android.content.Context
import android.view.View
import app.alert.json.FavoriteJson
import app.endpoints.ClosingStatus
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.endpoints.ToggleState
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.extensions.ResourceUtils
import app.listing.ConditionListener
import app.listing.ListViewListener
import app.listing2.PropertyListing
import app.search.ApiItem
import app.search.Favorite
import app.search3.FavoriteSync
import app.search4.AppConfig
import app.search4.NoticeTexts
import app.tabs.createScaleAnimation
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.DebugFragment
import org.json.JSONObject

object FavoriteHelper {

    /**
     * Log tag, used only by the debug output of deleteFavorites.
     */
    private val TAG = FavoriteHelper::class.java.simpleName

    /**
     * Returns a listener to handle favorite button animations and post-completion update.
     */
    fun createAnimationCallback(activity: TopActivity, rootView: View?): ListViewListener = object : ListViewListener {
        // Switches the button to its "on" state at once: the on image is shown, the off image is
        // hidden, and the on image is scaled.
        override fun startFavoriteAnimation(animationView: View) {
            val img1 = animationView.findViewById<View>(R.id.favorite_item_on)
            val img2 = animationView.findViewById<View>(R.id.favorite_item_off)
            // Clears any scale animation still running from an earlier tap, so each tap starts the
            // animation from the beginning.
            img1.clearAnimation()
            img1.visibility = View.VISIBLE
            img2.visibility = View.INVISIBLE
            val anim = img1.createScaleAnimation()
            img1.startAnimation(anim)
            anim.start()
        }

        override fun onFavoriteChanged(result: Boolean) {
            // The result flag is ignored, so the badge refresh is posted after both success and
            // failure.
            SearchViewHelper.postFavoriteBadgeUpdate(activity, rootView)
        }
    }

    /**
     * Shows the favorite registration notice dialog.
     */
    fun showLoginDialog(activity: TopActivity) {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle("お気に入り登録")
        dialogBuilder.setMessage(NoticeTexts.getFavoriteLimit())
        // An AlertDialog button dismisses its dialog by itself, so the empty handler is enough to
        // close it.
        dialogBuilder.setPositiveButton("閉じる") { _, _ -> /* No-op on close */ }
        val dialog = dialogBuilder.show()
        activity.loginSessionManager.register(dialog)
    }

    // ---- Add favorite operations ----

    /**
     * Add favorite from a list/group item.
     */
    fun addFromGroup(
        context: Context,
        groupItem: EstateInfoBase,
        completion: () -> Unit = {}
    ) {
        val fav = Favorite()
        // For a rental with more than one photo URL, crossId, bid and displayName all come from
        // station and the toggle is ON. For example, a rental with two photo URLs is stored under
        // its station text. Any other rental uses name and subtitle with the toggle OFF.
        if (groupItem.layout == EstateType.RENTAL.code) {
            if (StringUtils.isSameValue(groupItem.layout, EstateType.RENTAL.code) && groupItem.photoUrls.size > 1) {
                fav.crossId = groupItem.station
                fav.bid = groupItem.station
                fav.displayName = groupItem.station
                fav.toggleState = ToggleState.ON.code
            } else {
                fav.crossId = groupItem.name
                fav.bid = groupItem.subtitle
                fav.displayName = groupItem.station
                fav.toggleState = ToggleState.OFF.code
            }
        } else {
            // Non-rental favorites leave displayName and toggleState at the Favorite defaults.
            fav.crossId = groupItem.name
            fav.bid = groupItem.subtitle
        }
        fav.name = groupItem.updatedAt
        fav.kind = groupItem.layout
        fav.registeredDate = DateUtils.currentTimeMillisString()
        fav.closingStatus = ClosingStatus.NOT_CLOSED.code
        fav.structureId = groupItem.address
        // Snapshots the search keywords and conditions that are active when the favorite is added,
        // keeping the conditions as JSON text.
        fav.searchKeywords = SearchViewHelper.buildSearchKeywordsText(context)
        fav.searchConditions = ConditionJsonParser.buildCurrentSearchJson(context).toString()
        // Completion runs after the server replies, on failure and on a success that carries JSON.
        // A success reply with null JSON returns before completion is called.
        saveAndSync(context, fav, completion)
    }

    /**
     * Add favorite from a property item.
     */
    fun addFromItem(context: Context, item: PropertyItem) {
        val fav = Favorite()

        if (item.typeCode == EstateType.RENTAL.code) {
            // A rental with at most one unit and at most one photo is keyed by its address and
            // name, with the toggle OFF. For example, unitCount 3 falls to the else branch, which
            // keys crossId, bid and displayName by category with the toggle ON.
            if (item.unitCount <= 1 && item.photoUrls.size <= 1) {
                fav.crossId = item.primaryAddress
                fav.bid = item.primaryName
                fav.displayName = item.category
                fav.toggleState = ToggleState.OFF.code
            } else {
                fav.crossId = item.category
                fav.bid = item.category
                fav.displayName = item.category
                fav.toggleState = ToggleState.ON.code
            }
        } else {
            fav.crossId = item.primaryAddress
            fav.bid = item.primaryName
        }

        fav.name = item.name
        fav.kind = item.typeCode
        fav.registeredDate = DateUtils.currentTimeMillisString()
        fav.closingStatus = ClosingStatus.NOT_CLOSED.code
        fav.structureId = item.structureId
        fav.searchKeywords = SearchViewHelper.buildSearchKeywordsText(context)
        fav.searchConditions = ConditionJsonParser.buildCurrentSearchJson(context).toString()

        // No completion is passed, so the default no-op lambda is used.
        saveAndSync(context, fav)
    }

    /**
     * Variant that can store the favorite locally only, or use the item's own search keywords and conditions.
     */
    fun addFromItemWithFlags(
        context: Context,
        item: PropertyItem,
        isRvParam: Boolean,
        isNewItem: Boolean = false
    ) {
        val fav = Favorite()
        if (item.typeCode == EstateType.RENTAL.code) {
            // The rental key is chosen in order: a non-empty bid with its crossId, then a
            // non-empty groupId used for all three ids. If both are empty, the method returns and
            // nothing is stored or synced.
            if (item.bid != null && StringUtils.isNotEmpty(item.bid!!)) {
                fav.crossId = item.crossId
                fav.bid = item.bid
                fav.displayName = item.groupId
            } else if (!item.groupId.isNullOrEmpty()) {
                fav.crossId = item.groupId
                fav.bid = item.groupId
                fav.displayName = item.groupId
            } else {
                return
            }
        } else {
            // A non-rental item with nested items takes its ids from the first nested item, not
            // from itself.
            if (item.items.isNotEmpty()) {
                fav.crossId = item.items[0].crossId
                fav.bid = item.items[0].bid
            } else {
                fav.crossId = item.crossId
                fav.bid = item.bid
            }
        }

        fav.name = item.name
        fav.kind = item.typeCode
        fav.registeredDate = DateUtils.currentTimeMillisString()
        fav.closingStatus = ClosingStatus.NOT_CLOSED.code
        fav.structureId = item.structureId

        // This path also skips maskFavoriteFields and recordPair, and it sets no search keywords
        // or conditions.
        if (isRvParam) {
            // Stored locally only, without server sync.
            fav.title = item.title
            val intentManager = context.applicationContext as IntentManager
            intentManager.realEstateManager?.projectStore?.add(fav)
            return
        }

        // A new item carries its own building name and room type value in place of the current
        // search screen's keywords and conditions.
        if (isNewItem) {
            fav.searchKeywords = item.buildingName
            fav.searchConditions = item.roomTypeValue
        } else {
            fav.searchKeywords = SearchViewHelper.buildSearchKeywordsText(context)
            fav.searchConditions = ConditionJsonParser.buildCurrentSearchJson(context).toString()
        }

        saveAndSync(context, fav)
    }

    /** Add favorite from a property value object (detail VO). */
    fun addFromValueObject(
        context: Context,
        estateDetailValueObject: PropertyListing,
        contentType: ContentType?,
        isRental: Boolean,
        isCurrent: Boolean
    ) {
        // Forwards the listing's fields unchanged to addFromProperty.
        addFromProperty(
            context,
            estateDetailValueObject.typeCode,
            estateDetailValueObject.propertyId,
            estateDetailValueObject.crossId,
            estateDetailValueObject.bid,
            estateDetailValueObject.name,
            estateDetailValueObject.structureId,
            contentType,
            isRental,
            isCurrent
        )
    }

    /**
     * Core add primitive by property fields.
     */
    fun addFromProperty(
        context: Context,
        kind: String,
        propertyId: String,
        crossId: String,
        bid: String,
        name: String,
        structureId: String,
        contentType: ContentType?,
        isRental: Boolean,
        isCurrent: Boolean
    ) {
        val fav = Favorite()

        // For PROPERTY content, propertyId serves as crossId, bid and displayName with the toggle
        // ON. removeProperty depends on this when it looks the row up by propertyId.
        if (contentType === ContentType.PROPERTY) {
            fav.crossId = propertyId
            fav.bid = propertyId
            fav.displayName = propertyId
            fav.toggleState = ToggleState.ON.code
        } else {
            fav.crossId = crossId
            fav.bid = bid
            fav.displayName = propertyId
            fav.toggleState = ToggleState.OFF.code
        }

        fav.name = name
        fav.kind = kind
        fav.registeredDate = DateUtils.currentTimeMillisString()
        fav.closingStatus = ClosingStatus.NOT_CLOSED.code
        fav.structureId = structureId

        // isRental takes precedence over isCurrent. The keywords get the city name and the
        // conditions get the area name, both looked up in the recent listing store by the crossId
        // argument. When neither flag is set, both fields stay unset.
        if (isRental) {
            fav.searchKeywords = getFavoriteText(context, crossId, true)
            fav.searchConditions = getFavoriteText(context, crossId, false)
        } else if (isCurrent) {
            fav.searchKeywords = SearchViewHelper.buildSearchKeywordsText(context)
            fav.searchConditions = ConditionJsonParser.buildCurrentSearchJson(context).toString()
        }

        saveAndSync(context, fav)
    }

    // ---- Persist & server sync ----

    fun saveAndSync(
        context: Context,
        fav: Favorite,
        completion: () -> Unit = {}
    ) {
        // Masking runs first, so in a debug setup both the local row and the server request carry
        // the masked ids.
        maskFavoriteFields(fav)

        val intentManager = context.applicationContext as IntentManager
        // The row is stored locally before the network call, so it exists even if the server call
        // fails. In that case it has no myId.
        intentManager.realEstateManager?.projectStore?.add(fav)
        // Also records the crossId and kind pair in savedSearchStore when both are non-empty.
        recordPair(context, fav.crossId, fav.kind)

        // FavoriteSync.addFavorites takes a list, so the single favorite is wrapped in one.
        val favoriteList = ArrayList<Favorite>()
        favoriteList.add(fav)

        FavoriteSync.addFavorites(favoriteList, context, object : ConditionListener {
            override fun onSuccess(json: JSONObject?) {
                if (json == null) return
                val maps = FavoriteJson.buildingsToMaps(json)
                // Each returned map overwrites myId and re-adds the same object, so the last
                // map's id is what remains in fav.myId.
                for (map in maps) {
                    fav.myId = map["id"]
                    intentManager.realEstateManager?.projectStore?.add(fav)
                }
                completion()
            }

            // On failure the local row is kept without a myId. A later removeFavorite then deletes
            // it locally and sends nothing to the server.
            override fun onFailure(result: OkHttpCommonManager.Result?) {
                completion()
            }
        })
    }

    /**
     * Records the crossId and kind pair when both are present.
     */
    fun recordPair(context: Context?, crossId: String?, kind: String?) {
        // Nothing is recorded when either value is null or empty, or when the context is null or
        // its application context is not an IntentManager.
        if (!crossId.isNullOrEmpty() && !kind.isNullOrEmpty()) {
            val manager = context?.applicationContext as? IntentManager
            manager?.realEstateManager?.savedSearchStore?.addIfMissing(crossId, kind)
        }
    }

    /**
     * Bulk delete by IDs with server update.
     */
    fun deleteFavorites(
        context: Context,
        delCrossIdList: List<String>,
        delBidList: List<String>
    ) {
        // With both lists empty, the method logs and returns without touching any store.
        if (delCrossIdList.isEmpty() && delBidList.isEmpty()) {
            AnalyticsLogger.logDebug(TAG, "bulk delete:delIdList is empty end")
            return
        }

        val intentManager = context.applicationContext as IntentManager
        val table: DatabaseManager.FavoriteTable? = intentManager.realEstateManager?.projectStore
        val srcDelEntityList = ArrayList<Favorite>()
        // Ids with no matching row are skipped silently. A row matched by both a crossId and a bid
        // is added twice, so its myId appears twice in the id list.
        for (crossId in delCrossIdList) {
            val entity: Favorite? = table?.findByCrossId(crossId)
            if (entity != null) {
                srcDelEntityList.add(entity)
            }
        }
        for (bid in delBidList) {
            val entity: Favorite? = table?.findByBid(bid)
            if (entity != null) {
                srcDelEntityList.add(entity)
            }
        }

        // Debug builds log the requested ids and the matched rows as comma-separated text. For
        // example, crossIds a and b give "delCrossIdList:a, b", and each matched row is shown as
        // crossId/myId.
        if (!AppConfig.isRelease) {
            // Debug logs of the delete targets
            var sb = StringBuilder()
            for (crossId in delCrossIdList) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(crossId)
            }
            AnalyticsLogger.logDebug(TAG, "delCrossIdList:$sb")

            sb = StringBuilder()
            for (bid in delBidList) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(bid)
            }
            AnalyticsLogger.logDebug(TAG, "delBidList:$sb")

            sb = StringBuilder()
            for (entity in srcDelEntityList) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(entity.crossId).append("/").append(entity.myId)
            }
            AnalyticsLogger.logDebug(TAG, "srcDelEntityList:$sb")
        }

        if (srcDelEntityList.isNotEmpty()) {
            val delIdList = ArrayList<String>()
            for (entity in srcDelEntityList) {
                // Every matched row is removed locally. Only rows with a non-empty myId go to the
                // server.
                val id = entity.myId
                if (!id.isNullOrEmpty()) {
                    delIdList.add(id)
                }
                val intentManager = context.applicationContext as IntentManager
                // Deletion is always by the row's crossId, including rows that were found through
                // their bid.
                intentManager.realEstateManager?.projectStore?.removeByCrossId(entity.crossId)
            }

            if (delIdList.isNotEmpty()) {
                // Both callbacks are empty, so the server result is not acted on. The local rows
                // are already gone whatever the reply.
                FavoriteSync.addFavoritesByIds(delIdList, context, object : ConditionListener {
                    override fun onSuccess(json: JSONObject?) {
                    }

                    override fun onFailure(result: OkHttpCommonManager.Result?) {
                    }
                })
            }
        }
    }

    /**
     * Removes a favorite by entity with optional skip of server sync.
     */
    fun removeFavorite(
        context: Context,
        entity: Favorite?,
        skipUpdate: Boolean
    ) {
        // A null entity returns at once, so even FileUtils.updateFavorite is not called.
        if (entity == null) return
        var id: String? = null

        val intentManager = context.applicationContext as IntentManager
        val table: DatabaseManager.FavoriteTable? = intentManager.realEstateManager?.projectStore
        // The server's id (myId) is read before the row is deleted, because it is the id later
        // sent to the server.
        val entityEx: Favorite? = table?.findByCrossId(entity.crossId)
        if (entityEx != null) {
            id = entityEx.myId
        }
        // Deletion uses the crossId of the argument, which is the same key that was used to read
        // myId.
        intentManager.realEstateManager?.projectStore?.removeByCrossId(entity.crossId)
        if (!skipUpdate) {
            // A row without a myId is removed locally only.
            if (!id.isNullOrEmpty()) {
                val delIdList = ArrayList<String>()
                delIdList.add(id)

                FavoriteSync.addFavoritesByIds(delIdList, context, object : ConditionListener {
                    override fun onSuccess(json: JSONObject?) {
                    }

                    override fun onFailure(result: OkHttpCommonManager.Result?) {
                    }
                })
            }
        }

        // Runs even when skipUpdate is true or no stored row was found.
        FileUtils.updateFavorite(context, entity.bid, false)
    }

    /**
     * Remove by crossId, or by bid for new apartments whose crossId equals the bid.
     */
    fun removeByCrossId(
        context: Context,
        crossId: String?,
        bid: String? = null,
        estateType: String? = null
    ) {
        // Only a null crossId returns early. Any other value is passed to a lookup, and a miss
        // leaves removeFavorite with a null entity, which does nothing.
        if (crossId == null) return

        val intentManager = context.applicationContext as IntentManager
        val table: DatabaseManager.FavoriteTable? = intentManager.realEstateManager?.projectStore
        val entity: Favorite? =
            if (EstateType.NEW_APARTMENT.code == estateType && crossId == bid) {
                table?.findByBid(crossId)
            } else {
                table?.findByCrossId(crossId)
            }
        removeFavorite(context, entity, false)
    }

    fun removeEstate(
        context: Context,
        estateDetailValueObject: PropertyListing,
        favoriteType: ContentType?
    ) {
        // Forwards the listing's crossId and propertyId unchanged to removeProperty.
        removeProperty(
            context,
            estateDetailValueObject.crossId,
            estateDetailValueObject.propertyId,
            favoriteType
        )
    }

    /** Remove favorite using raw ids. */
    fun removeProperty(
        context: Context,
        crossId: String,
        propertyId: String,
        contentType: ContentType?
    ) {
        // Matches the key addFromProperty stored: propertyId for PROPERTY content, crossId
        // otherwise. Both are looked up as crossId.
        val bid = if (contentType === ContentType.PROPERTY) propertyId else crossId

        val intentManager = context.applicationContext as IntentManager
        val table: DatabaseManager.FavoriteTable? = intentManager.realEstateManager?.projectStore
        val entity: Favorite? = table?.findByCrossId(bid)
        removeFavorite(context, entity, false)
    }

    /** Remove a favorite that corresponds to a group of estates. */
    fun removeGroup(context: Context, groupItem: EstateInfoBase) {
        val intentManager = context.applicationContext as IntentManager
        // A rental room is kept under its property id, which isGroupFavorite finds in groupId; its category is its 管理費等 label.
        val bid = (groupItem as? RoomDetail)?.groupId ?: groupItem.category
        val table: DatabaseManager.FavoriteTable? = intentManager.realEstateManager?.projectStore
        // If no row matches the key, removeFavorite receives null and nothing changes.
        val entity: Favorite? = table?.findByCrossId(bid)
        removeFavorite(context, entity, false)
    }

    // ---- Misc helpers ----

    /**
     * Fills area/city names into the items using the detail history.
     */
    fun fillNames(context: Context?, list: List<PropertyItem>?) {
        // Returns without changes if the context is null, the history store is missing or empty,
        // or the list is null.
        if (context == null) return
        val store = ResourceUtils.getDetailHistoryStore(context) ?: return
        val historyList: List<ApiItem>? = store.findAll()
        if (historyList == null) return
        var h: ApiItem? = null
        for (item in list ?: return) {
            // Each item takes the first history entry with the same crossId. Missing names become
            // empty strings, and items without a match keep their current values.
            h = historyList.firstOrNull { it.crossId == item.crossId }
            if (h != null) {
                item.areaName = h.areaName ?: ""
                item.cityName = h.cityName ?: ""
            }
        }
    }

    /** Returns area/city text for a given crossId. */
    fun getFavoriteText(context: Context?, crossId: String?, isCity: Boolean): String {
        // Returns an empty string when the context is unusable, the recent listing store is
        // missing, no entry matches the crossId, or the chosen name is null.
        var text = ""
        val manager = context?.applicationContext as? IntentManager ?: return text
        val list: List<ApiItem> = manager.realEstateManager?.recentListingStore?.findAll()
            ?: return text

        val filtered = list.filter { info ->
            StringUtils.isSameValue(crossId, info.crossId)
        }

        val info = filtered.firstOrNull() ?: return text
        // isCity true selects cityName, false selects areaName.
        text = if (isCity) info.cityName ?: return text else info.areaName ?: return text
        return text
    }

    /** Returns the stored count for the given crossId and estate kind, or 0. */
    fun getFavoriteRowId(context: Context?, crossId: String?, estateKind: String?): Long {
        // The value returned is savedSearchStore's view count for the pair, read with the flag
        // true. It is 0 when the context or the store is unavailable.
        var context = context
        var rowId: Long = 0

        // Reduces the context to its application context and drops it when that is not an
        // IntentManager. The store is then never reached.
        context = context?.applicationContext
        if (context !is IntentManager) {
            context = null
        }
        if (context != null) {
            val manager = context as IntentManager
            val table: DatabaseManager.EstateExtendInfoStore? = manager.realEstateManager?.savedSearchStore
            rowId = table?.getViewCount(crossId, estateKind, true) ?: 0
        }

        return rowId
    }

    /** Updates the view count entry for the given keys. */
    fun setFavoriteFlag(context: Context?, bid: String?, type: String?, isRv: Boolean) {
        var context = context

        context = context?.applicationContext
        if (context !is IntentManager) {
            context = null
        }
        if (context != null) {
            val manager = context as IntentManager
            // Increments the view count for bid and type, passing isRv through. An unusable
            // context makes the call a no-op.
            manager.realEstateManager?.savedSearchStore?.incrementViewCount(bid, type, isRv)
        }
    }

    /** Checks whether a favorite exists for the given object id. */
    fun isFavorite(context: Context, favoriteTableId: String): Boolean {
        // Only crossId is checked. A missing table gives false.
        val table = ResourceUtils.getFavoriteTable(context)
        return table?.findByCrossId(favoriteTableId) != null
    }

    /** Checks if a group item is favorited (rental specific id). */
    fun isGroupFavorite(context: Context, groupItem: RoomDetail): Boolean {
        var aggregateId: String
        // Only rentals can be reported as favorites here. Every other type returns false.
        if (groupItem.typeCode == EstateType.RENTAL.code) {
            val intentManager = context.applicationContext as IntentManager
            val table: DatabaseManager.FavoriteTable? = intentManager.realEstateManager?.projectStore
            aggregateId =
                if (groupItem.photoUrls.size == 1) groupItem.photoUrls[0] else groupItem.groupId ?: ""
            val entity: Favorite? = table?.findByCrossId(aggregateId)
            if (entity != null) {
                return true
            }
        }
        return false
    }

    /**
     * Masks favorite fields when debug helper is enabled.
     */
    fun maskFavoriteFields(tableFavorite: Favorite) {
        // Masking happens only in non-release builds with the debug helper enabled. Release builds
        // leave the favorite untouched.
        if (!AppConfig.isRelease) {
            if (DebugFragment.getDebugHelper().isEnabled) {
                class MaskHelper {
                    fun mask(str: String?): String? {
                        if (!str.isNullOrEmpty()) {
                            val front = "123"
                            // Replaces up to the first three characters with "123" and keeps the
                            // original length. For example, "abcdef" becomes "123def" and "ab"
                            // becomes "12". Null or empty input is returned as is.
                            var sub = str.substring(if (str.length < front.length) str.length else front.length)
                            sub = (front + sub).substring(0, str.length)
                            return sub
                        }
                        return str
                    }
                }

                val helper = MaskHelper()
                // The fields are changed in place on the passed favorite. Only crossId, bid and
                // displayName are masked.
                tableFavorite.crossId = helper.mask(tableFavorite.crossId)
                tableFavorite.bid = helper.mask(tableFavorite.bid)
                tableFavorite.displayName = helper.mask(tableFavorite.displayName)
            }
        }
    }
}
