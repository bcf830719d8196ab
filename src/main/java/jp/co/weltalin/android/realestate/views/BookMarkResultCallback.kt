/*
 * Parses a listing response into summaries and, for each one, copies its address onto the
 * bookmarked Favorite keyed by its subtitle or else by its station, then adds that Favorite to the
 * fragment's project store. A missing or malformed body gives an empty list, so nothing changes,
 * and failures are ignored.
 */
package jp.co.weltalin.android.realestate.views

import app.listing.ConditionListener
import app.listing2.OrderDraft
import app.alert.json.RentalParser
import app.search.Favorite
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

class BookMarkResultCallback(
    private val map: HashMap<String, Favorite>,
    private val fragment: BookmarkListFragment
) : ConditionListener {

    override fun onSuccess(json: JSONObject?) {
        val items = try {
            RentalParser.parseSummaries(json ?: throw JSONException("no body"))
        } catch (e: JSONException) {
            ArrayList<OrderDraft>()
        }
        items.forEach { draft ->
            val item = draft.build()
            val key = item.subtitle
            val stationKey = item.station
            // Subtitle is tried first, so a summary matching both keys updates only the subtitle
            // entry, and one matching neither key is skipped.
            when {
                map.containsKey(key) -> {
                    map[key]?.address = item.address
                    fragment.dataManager?.projectStore?.add(map[key])
                }
                map.containsKey(stationKey) -> {
                    map[stationKey]?.address = item.address
                    fragment.dataManager?.projectStore?.add(map[stationKey])
                }
            }
        }
    }

    override fun onFailure(result: OkHttpCommonManager.Result?) = Unit
}
