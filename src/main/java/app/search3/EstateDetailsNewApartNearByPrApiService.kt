/*
 * Looks up nearby PR items for a location, then fetches new-building details for the building IDs
 * those items carry, and hands the list to a listener. execute cancels any earlier job, starts a
 * coroutine, awaits requestNearbyPr, collects the BuildingID values from its SearchResult array,
 * then awaits requestNewBuilding and marks each returned detail hidden. The single scope field
 * holds the running job, so cancel or a new execute stops the previous one. FAILURE is reported
 * only when the coroutine is found inactive at its two checkpoints; a null result from either
 * request ends in an empty list reported as SUCCESS.
 */
package app.search3

import android.content.Context
import app.alert.json.MansionParser
import app.endpoints.ApiUrls
import app.extensions.ResponseWrapper
import app.extensions.launchMain
import app.extensions.withDefaultContext
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.PropertyDetail
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import jp.co.weltalin.android.realestate.managers.SyncApiClientImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

class EstateDetailsNewApartNearByPrApiService(
    context: Context
) {
    private val manager = SyncApiClientImpl(context)
    private var scope: Job? = null

    private suspend fun requestNearbyPr(lc: String, pf: String, geo: String): Result<SearchResponse?> =
        withDefaultContext {
            // Missing location or prefecture code short-circuits before any network call.
            if (lc.isEmpty() || pf.isEmpty()) return@withDefaultContext ResponseWrapper.failure()

            val endpoint = ApiUrls.NEW_NEARBY_PR_ITEM_API_URL.resolve()
            // Apart from lc, pf and geo, every query value is fixed, so each call asks for the
            // same type, count and layout.
            val response = manager.request(
                param = mapOf(
                    "url" to endpoint.url,
                    "lc" to lc,
                    "pf" to pf,
                    "geo" to geo,
                    "tid" to "E8",
                    "type" to "area",
                    "n" to "5",
                    "layout" to "json",
                    "appid" to endpoint.appId,
                    ".src" to "rest_app_android"
                )
            ) ?: return@withDefaultContext ResponseWrapper.empty()

            val json = response.json

            var result: SearchResponse? = null

            if (json != null) {
                val jsonString: String = json.toString()
                val gson = GsonBuilder().create()
                // Malformed JSON is swallowed: the result becomes null but is still wrapped as
                // success together with the raw response.
                result = try {
                    gson.fromJson(jsonString, SearchResponse::class.java)
                } catch (e: JsonSyntaxException) {
                    null
                }
            }

            ResponseWrapper.success(result, response)
        }

    private suspend fun requestNewBuilding(bid: List<String>): Result<List<PropertyDetail>> =
        withDefaultContext {
            // Without IDs there is nothing to fetch, which is what happens when the first request
            // found no buildings.
            if (bid.isEmpty()) return@withDefaultContext ResponseWrapper.failure()

            val endpoint = ApiUrls.NEW_BUILD_API_URL.resolve()
            // IDs go out as one comma-joined value, e.g. ["a", "b"] becomes "a,b".
            val response = manager.request(
                param = mapOf(
                    "url" to endpoint.url,
                    "layout" to "json",
                    "bid" to bid.joinToString(","),
                    "sort" to "input_bid",
                    "data" to "dtl",
                    "appid" to endpoint.appId,
                    ".src" to "rest_app_android"
                )
            ) ?: return@withDefaultContext ResponseWrapper.empty()
            ResponseWrapper.success(MansionParser.parseMansions(response.json), response)
        }

    /**
     * Does nothing beyond clearing the field when no job is running.
     */
    fun cancel() {
        scope?.cancel()
        scope = null
    }

    fun execute(
        lc: String,
        pf: String,
        geo: String,
        listener: ResultListener<List<PropertyDetail>>
    ) {
        // Stops any in-flight lookup so two executions never report to listeners at once.
        cancel()
        scope = launchMain {
            if (!isActive) {
                listener.onResult(LoadStatus.FAILURE)
                return@launchMain
            }
            // Each async is awaited at once, so the two requests run one after the other; the
            // second needs the IDs from the first.
            val rawParsePrResponse = async {
                requestNearbyPr(lc, pf, geo)
            }.await()
            val prResponse = rawParsePrResponse.getOrNull()
            if (!isActive) {
                listener.onResult(LoadStatus.FAILURE)
                return@launchMain
            }
            // Collect the building IDs of the nearby PR items
            val searchResultList = buildList {
                // Entries without a BuildingID are skipped, so the ID list may be shorter than the
                // results.
                prResponse?.results?.forEach { searchResult ->
                    searchResult.buildingId?.let { add(it) }
                }
            }
            val rawParseNewBuildingResponse = async {
                requestNewBuilding(searchResultList)
            }.await()
            val newBuildingList = rawParseNewBuildingResponse.getOrNull().orEmpty()
            // Every detail returned by this service is flagged hidden before delivery.
            newBuildingList.forEach {
                it.isHidden = true
            }
            listener.onResult(LoadStatus.SUCCESS, newBuildingList)
        }
    }

    /**
     * Gson model covering only the building IDs; absent keys leave the fields null.
     */
    private class SearchResponse {
        @SerializedName("SearchResult")
        val results: List<BuildingIdEntity>? = null

        data class BuildingIdEntity(
            @SerializedName("BuildingID")
            val buildingId: String?
        )
    }
}
