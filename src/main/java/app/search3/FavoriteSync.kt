/*
 * Reconciles the favorite properties held in the local project store with the server's favorite
 * list. syncFavorites sorts the stored favorites into an add list, a provisional delete list and a
 * list of cross ids to drop from the server, then chains requests. The add list is posted first,
 * and FavoritesAddCallback writes the returned ids onto the matching local favorites. Both paths
 * end in a load of the server list, handled by FavoritesDeleteCallback. That callback adds
 * unmatched server entries locally, removes the delete-list entries the server did not confirm and
 * reports the parsed list to the SyncListener.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.FavoriteJson
import app.endpoints.EstateType
import app.estate.ui.PropertyItem
import app.listing.ConditionListener
import app.listing.SyncListener
import app.search.Favorite
import app.util2.AnalyticsLogger
import app.util2.CityCodeConverter
import app.util2.FavoriteHelper
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import app.search4.AppConfig
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.DebugFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * [共通メソッド] お気に入り物件同期
 */
object FavoriteSync {

    /**
     * Ignores both outcomes; syncFavorites uses it for the background removal of cross ids, whose
     * result does not affect the sync.
     */
    class EmptyCallback : ConditionListener {
        override fun onSuccess(response: JSONObject?) {}

        override fun onFailure(result: OkHttpCommonManager.Result?) {}
    }

    /**
     * Handles the add request's reply by stamping server ids onto the posted favorites, then
     * starts the list load that FavoritesDeleteCallback finishes, so the delete step runs only
     * after a successful add.
     */
    private class FavoritesAddCallback(
        private val addList: ArrayList<Favorite>,
        private val manager: IntentManager,
        private val context: Context,
        private val deleteCallback: FavoritesDeleteCallback,
        private val listener: SyncListener
    ) : ConditionListener {

        override fun onSuccess(response: JSONObject?) {
            // A null body ends the chain here, so neither the load nor the listener is called.
            if (response == null) return
            val favorites = FavoriteJson.buildingsToMaps(response)
            for (favorite in favorites) {
                var bid = ""
                for (fav in addList) {
                    val propertyId = favorite["propertyId"]
                    val adId = favorite["adId"]
                    val id = favorite["id"] ?: ""

                    // Non-rental entries match on adId against bid alone; rental entries also need
                    // propertyId to equal displayName when the server sent a propertyId. For
                    // example, a rental favorite with bid 10 and displayName 7 matches only a map
                    // with adId 10 and propertyId 7.
                    if (EstateType.RENTAL.code != fav.kind) {
                        // 賃貸以外の物件の場合
                        if (StringUtils.isSameId(adId, fav.bid)) {
                            bid = id
                        }
                    } else if (!TextUtils.isEmpty(propertyId)) {
                        // 賃貸の物件の場合
                        if (StringUtils.isSameId(propertyId, fav.displayName)
                            && StringUtils.isSameId(adId, fav.bid)) {
                            bid = id
                        }
                    } else if (StringUtils.isSameId(adId, fav.bid)) {
                        bid = id
                    }
                    // Only the first local favorite that matches a returned building gets the
                    // server's id (myId, which removal sends) and is written back to the store.
                    if (!TextUtils.isEmpty(bid)) {
                        // bidが取得できた場合、お気に入りを更新する
                        fav.myId = bid
                        val store = manager.realEstateManager?.projectStore
                        store?.add(fav)
                        break
                    }
                }
            }
            // Runs after every reply map has been processed, whether or not any of them matched.
            MyFavoriteApiService(context).loadFavorites(deleteCallback)
        }

        override fun onFailure(result: OkHttpCommonManager.Result?) {
            listener.onError(result)
        }
    }

    /**
     *  [共通メソッド] お気に入り物件同期用
     */
    private class FavoritesDeleteCallback(
        private val context: Context,
        private val listener: SyncListener,
        private val deleteList: ArrayList<Favorite>,
        private val isLogin: Boolean
    ) : ConditionListener {

        /**
         * Parses the server list and tidies its labels, then reconciles it against deleteList and
         * the local favorites before reporting the parsed items.
         */
        override fun onSuccess(response: JSONObject?) {
            val favorites: List<PropertyItem>
            try {
                // A missing body is turned into a JSONException so it takes the same onError(null)
                // path as a parse failure.
                favorites = FavoriteJson.parseBuildings(response ?: throw JSONException("no body"), context)
            } catch (e: JSONException) {
                listener.onError(null)
                return
            }

            for (item in favorites) {
                CityCodeConverter.instance.normalizeEstateLabel(item)
            }

            for (item in favorites) {
                // A subtitle that starts with "r" loses that first character, and the rest becomes
                // both name and subtitle, so "r123" gives "123"; the bid comparison below uses
                // this trimmed value.
                if (item.subtitle!!.startsWith("r")) {
                    val trimmed = item.subtitle!!.substring(1)
                    item.name = trimmed
                    item.subtitle = trimmed
                }
            }

            for (favorite in favorites) {
                val bid = favorite.title
                var existsInSet = false

                // A local entry counts as confirmed when its crossId equals the item's title or,
                // only while logged out, its bid equals the trimmed subtitle; the first such entry
                // is taken out of deleteList.
                for (fav in deleteList) {
                    if (StringUtils.isSameId(fav.crossId, bid)) {
                        deleteList.remove(fav)
                        existsInSet = true
                        // Breaking right after remove keeps the loop from advancing its iterator
                        // after a structural change, which would throw
                        // ConcurrentModificationException.
                        break
                    }
                    if (!isLogin && StringUtils.isSameId(fav.bid, favorite.subtitle)) {
                        deleteList.remove(fav)
                        existsInSet = true
                        break
                    }
                }
                if (!existsInSet) {
                    // Any server entry not matched in deleteList is passed to
                    // FavoriteHelper.addFromItemWithFlags.
                    FavoriteHelper.addFromItemWithFlags(context, favorite, true)
                }
            }

            // What remains in deleteList are the local entries the server list did not confirm,
            // and each of them is removed locally.
            for (fav in deleteList) {
                FavoriteHelper.removeFavorite(context, fav, true)
            }

            listener.onSuccess(favorites)
        }

        override fun onFailure(result: OkHttpCommonManager.Result?) {
            listener.onError(result)
        }
    }

    /**
     * Posts the favorites through MyFavoriteApiService; syncFavorites calls it with
     * FavoritesAddCallback as the listener.
     */
    fun addFavorites(
        postFavorites: List<Favorite>,
        context: Context,
        listener: ConditionListener
    ) {
        val api = MyFavoriteApiService(context)
        api.addFavorites(listener, postFavorites)
    }

    /**
     * Sends the given myIds to MyFavoriteApiService.deleteFavorites with the caller's listener.
     */
    fun addFavoritesByIds(myIds: List<String>, context: Context, listener: ConditionListener) {
        MyFavoriteApiService(context).deleteFavorites(listener, myIds)
    }

    /**
     * The listener hears either onSuccess with the server list or onError, and hears nothing if
     * the add reply has a null body.
     */
    fun syncFavorites(context: Context, listener: SyncListener) {
        // 本番環境以外でデバッグ設定が有効な場合はAPIリクエストを行わない
        if (!AppConfig.isRelease && DebugFragment.isDebugEnabled()) {
            listener.onError(null)
            return
        }

        val deleteList = ArrayList<Favorite>()
        val addList = ArrayList<Favorite>()
        val logins = ArrayList<String>()

        // Requires the application context to be an IntentManager with a realEstateManager and a
        // project store, because allFavorites is used with !! below.
        val manager = context.getApplicationContext() as IntentManager
        val projectStore = manager.realEstateManager?.projectStore
        val allFavorites: List<Favorite>? = projectStore?.all

        val isLogin: Boolean = LoginManager.isLoggedIn() //ログイン状態を取得

        for (favorite in allFavorites!!) {
            if (TextUtils.isEmpty(favorite.name)) {
                favorite.name = "物件名取得失敗"
            }
            // When logged out or without a bid, an entry that has a crossId becomes a provisional
            // deletion and any other entry is posted. When logged in with a bid, the entry is
            // posted and its crossId, if present, is queued for server removal. For example,
            // logged out with crossId "c1" goes to deleteList, while logged in with bid "b1" and
            // crossId "c1" goes to addList and logins.
            if (!isLogin || TextUtils.isEmpty(favorite.bid)) {
                // ログインしていない、または物件IDが空の場合
                if (!TextUtils.isEmpty(favorite.crossId)) {
                    deleteList.add(favorite)
                } else {
                    addList.add(favorite)
                }
            } else {
                //ログインかつ、物件IDが空でない場合
                addList.add(favorite)
                if (!TextUtils.isEmpty(favorite.crossId)) {
                    logins.add(favorite.crossId!!)
                }
            }
        }

        AnalyticsLogger.logDebug(
            "", "Delete Favorites:" + deleteList.size + "件"
        )
        AnalyticsLogger.logDebug(
            "", "Add Favorites:" + addList.size + "件"
        )

        // The cross-id removal is sent without waiting and with error display off; its outcome is
        // ignored, and the add/load chain below starts at once.
        if (isLogin && !ConditionJsonParser.isNullOrEmptyList(logins)) {
            val api = MyFavoriteApiService(context)
            api.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
            api.deleteFavorites(EmptyCallback(), logins)
        }

        val deleteCallback =
            FavoritesDeleteCallback(context, listener, deleteList, isLogin)
        val addCallback = FavoritesAddCallback(addList, manager, context, deleteCallback, listener)

        // With nothing to post, the chain skips straight to the load step.
        if (ConditionJsonParser.isNullOrEmptyList(addList)) {
            MyFavoriteApiService(context)
                .loadFavorites(deleteCallback)
        } else {
            addFavorites(addList, context, addCallback)
        }
    }
}
