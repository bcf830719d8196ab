/*
 * Fetches the properties that share the given structure IDs from the rental API, leaves out the
 * current property, and delivers the list to a listener from a coroutine started by launchMain.
 * execute runs request through withDefaultContext, parses the JSON with buildSortedList, and
 * reports SUCCESS with the list or FAILURE. The launched job is stored so that cancel can stop it.
 */
package app.search3

import android.content.Context
import app.alert.json.RentalParser
import app.endpoints.ApiUrls
import app.estate.ui.PropertyItem
import app.extensions.ResponseWrapper
import app.extensions.launchMain
import app.extensions.withDefaultContext
import app.listing.LoadStatus
import app.listing.ResultListener
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.SyncApiClientImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import org.json.JSONObject

class SameBuildingPropertiesService(context: Context) {

    private val manager: SyncApiClientImpl = SyncApiClientImpl(context)

    private var job: Job? = null

    private fun buildSortedList(jsonObject: JSONObject, propertyId: String): List<PropertyItem> {
        val parser = RentalParser
        // Items whose category equals propertyId are dropped, and at most 200 built items are
        // kept; for example, nearbyInfo values "3", "1", null keep their parser order.
        val allItems = parser.parseSummaries(jsonObject)
            .filter { it.category != propertyId }
            .map { it.build() }
            .take(200)

        // Sort numerically only when every item has a numeric value.
        return if (allItems.any { it.nearbyInfo?.toIntOrNull() == null }) {
            allItems
        } else {
            allItems.sortedBy { it.nearbyInfo?.toIntOrNull() ?: 0 }
        }
    }

    private suspend fun request(structureIds: List<String>): Result<OkHttpCommonManager.Result> =
        withDefaultContext {
            val endpoint = ApiUrls.RENT_PROPERTY_API_URL.resolveUrl()
            val areParams = mutableMapOf(
                Pair("url", endpoint.url),
                Pair("appid", endpoint.appId),
                Pair("structure_id", structureIds.filter { !it.isBlank() }.joinToString(",")),
                Pair("results", 201.toString()),
                Pair("img_x", 192.toString()),
                Pair("img_y", 192.toString()),
                Pair(".src", "rest_app_android"))
            val result = manager.request(areParams)
            // A null response from the manager becomes ResponseWrapper.empty(); any non-null
            // result is wrapped as success.
            if (result == null) {
                ResponseWrapper.empty()
            } else {
                ResponseWrapper.success(result, result)
            }
        }

    fun execute(
        structureIds: List<String>,
        propertyId: String,
        listener: ResultListener<List<PropertyItem>>) {
        // Kept in job so that cancel() can stop this coroutine.
        job = launchMain {
            if (!isActive) {
                listener.onResult(LoadStatus.FAILURE)
                return@launchMain
            }

            val asyncResult = async { request(structureIds) }
            val asyncJson = asyncResult.await().getOrNull()
            // A failed or null request is reported as FAILURE.
            if (asyncJson == null) {
                listener.onResult(LoadStatus.FAILURE)
                return@launchMain
            }
            // A response whose json is null is parsed as an empty object rather than reported as
            // FAILURE.
            val json = asyncJson.json ?: JSONObject("{}")

            val sortedList = async {
                buildSortedList(json, propertyId)
            }.await()

            // Checked again after the awaits, so an inactive job reports FAILURE and never
            // delivers the list.
            if (!isActive) {
                listener.onResult(LoadStatus.FAILURE)
                return@launchMain
            }

            listener.onResult(LoadStatus.SUCCESS, sortedList)
        }
    }

    fun cancel() {
        job?.cancel()
        // Clearing the reference makes a second cancel() do nothing until execute runs again.
        job = null
    }
}
