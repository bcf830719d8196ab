/*
 * Fetches review scores for a list of property items in a background coroutine and writes them
 * back onto those same items. execute gathers ids from the items, requestCatalog sends them all in
 * one API request and parses the reply, and updateKuchikomiToList matches each returned entity to
 * items by id and stores its scores in feeInfo. The listener receives the mutated input list, not
 * a new one. Only the run held in job can be stopped by cancel().
 */
package app.search3

import android.content.Context
import app.alert.json.ReviewParser
import app.endpoints.ApiUrls
import app.estate.ui.PropertyItem
import app.extensions.ResponseWrapper
import app.extensions.asyncDefault
import app.extensions.launchDefault
import app.extensions.withDefaultContext
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.Catalog
import jp.co.weltalin.android.realestate.managers.SyncApiClientImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import review.ReviewItemListEntity
import java.util.HashMap

class KuchikomiScoreApiBatchService(context: Context) {
    private var job: Job? = null
    private val apiService: SyncApiClientImpl = SyncApiClientImpl(context)

    fun cancel() {
        job?.cancel()
        job = null
    }

    /**
     * isRent picks the id source, the request parameters and the matching key together, so it must
     * fit the items passed in.
     */
    fun execute(isRent: Boolean, estateInfoItems: List<PropertyItem>, listener: ResultListener<List<PropertyItem>>) {
        // Each call cancels the previous run before replacing job, so cancel() reaches the
        // latest run.
        job?.cancel()
        job = launchDefault { // コルーチン開始
            // 事前確認チェック
            if (!isActive) {
                // FAILURE is reported only here, when the run is cancelled before any work; an
                // empty or missing API reply still ends in SUCCESS.
                listener.onResult(LoadStatus.FAILURE)
                return@launchDefault
            }

            // 口コミスコアを取得するIDを抽出
            val idList = java.util.ArrayList<String>()
            // Items with a null address add nothing, and duplicate ids are kept, so they are sent
            // more than once.
            if (isRent) {
                estateInfoItems.forEach {
                    it.address?.let {address ->
                        idList.add(address)
                    }
                }
            } else {
                estateInfoItems.forEach {
                    // Every tag of every item is requested, although matching below compares only
                    // each item's first tag.
                    idList.addAll(it.featureTags)
                }
            }

            // 口コミ件数・スコアをAPIで取得
            val kuchikomiScoreAsync = asyncDefault {
                return@asyncDefault requestCatalog(isRent, idList)
            }
            val result = kuchikomiScoreAsync.await()
            // A null from getOrNull, such as from the empty wrapper for a missing response,
            // becomes an empty list and leaves all items untouched.
            val kuchikomiList = result.getOrNull() ?: emptyList<ReviewItemListEntity>()

            // 取得した口コミスコアをリストアイテムに設定
            val updateTask = asyncDefault {
                return@asyncDefault updateKuchikomiToList(isRent,estateInfoItems, kuchikomiList)
            }
            updateTask.await()
            // Cancellation here suppresses the callback, but matched items already hold their new
            // feeInfo.
            if (!isActive) {
                return@launchDefault
            }

            // 結果を通知
            listener.onResult(LoadStatus.SUCCESS, estateInfoItems)
        }
    }


    private suspend fun updateKuchikomiToList(isRent: Boolean, estateInfoItems: List<PropertyItem>, kuchikomiList: List<ReviewItemListEntity>) = withDefaultContext { // 非同期
        if (kuchikomiList.isEmpty()) {
            return@withDefaultContext
        }
        kuchikomiList.forEach { target ->
            target.idList.forEach { id ->
                estateInfoItems.forEach {
                    // A missing key becomes an empty string, which the blank check below skips, so
                    // items without a key are never updated.
                    val allId: String = (if (isRent) it.address else it.featureTags.firstOrNull()) ?: ""
                    if (id != allId || allId.trim().length <= 0) {
                        return@forEach // continue
                    }
                    // Each match gets a fresh Catalog, so the last matching id wins; e.g. average
                    // 4.2, 15 reviews, 10 scores give first "4.2", second "15", fourth "10".
                    val result = Catalog()
                    result.first = "${target.totalAverageScore}"
                    result.second = "${target.totalReviewCount}"
                    result.fourth = "${target.totalScoreCount}"
                    it.feeInfo = result
                }
            }
        }
    }

    /* APIリクエスト */
    private suspend fun requestCatalog(isRent: Boolean, ids: List<String>) = withDefaultContext { // 非同期
        // client
        val apiUrl = ApiUrls.CATALOG_BUILDING_API_URL.getApiInfo()

        // build
        val params = HashMap<String, String>()
        params["appid"] = apiUrl.appId
        params["url"] = apiUrl.url
        if (isRent) {
            // Ids are comma-joined, e.g. ["A","B"] becomes "A,B"; an empty list sends an empty
            // value.
            params["rentBuildingId"] = ids.joinToString(",")
            params["rentOptOutFilter"] = "true"
        } else {
            params["buyGroupId"] = ids.joinToString(",")
            params["buyOptOutFilter"] = "true"
        }

        // request
        val service = apiService.request(params)

        // A null response skips parsing and returns an empty wrapper, which execute treats as no
        // reviews.
        val result = service ?: return@withDefaultContext ResponseWrapper.empty()
        val catalogList = ReviewParser.parseReviews(isRent, result.json)

        return@withDefaultContext ResponseWrapper.success(catalogList, result)
    }
}
