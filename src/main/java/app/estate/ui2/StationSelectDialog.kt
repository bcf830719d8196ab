/*
 * Shows a dialog for choosing an area or stations to jump to on the map, depending on searchKind.
 * For the area kind it lists cities with a CityListAdapter. For any other kind it lists the
 * condition's stations with a MapJumpStationAdapter and asks StationCountApiService for line data,
 * one request per distinct line. Each answer arrives in onLineCountsReady, which merges
 * station-to-group entries into geoCodeMap and hands the adapter a fresh copy. onError is empty,
 * so a failed line adds nothing.
 */
package app.estate.ui2

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import app.estate.ui.CityListAdapter
import app.estate.ui.MapApplyConditionAdapter
import app.estate.ui.MapJumpStationAdapter
import app.estate.ui.TreeItem
import app.listing.AreaSelectCallback
import app.listing2.SearchCondition
import app.search3.StationCountApiService
import app.util2.StringUtils
import java.util.TreeMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager

internal class StationSelectDialog(
    mContext: Context,
    private val searchCondition: SearchCondition,
    private val intentManager: IntentManager,
    private val areaSelectCallback: AreaSelectCallback,
    private val mapApplyConditionAdapter: MapApplyConditionAdapter,
    private val searchKind: String?
) : AlertDialog(mContext), StationCountApiService.ResultListener {
    private val context: Context = mContext
    /**
     * Created only in the non-area branch of onCreate. onLineCountsReady relies on it being set,
     * and that holds because requests are started only in that same branch.
     */
    private var stationAdapter: MapJumpStationAdapter? = null
    /**
     * Collects entries from every line response for as long as the dialog lives.
     */
    private val geoCodeMap = TreeMap<String, String>()

    private fun dismissDialog(view: View) {
        dismiss()
    }

    override fun onError(message: String?) {}
    /**
     * Builds a map from station name (description) to groupName, limited to the stations already
     * in searchCondition. The TreeMap keeps keys sorted by name, and a repeated name keeps the
     * last groupName seen. Each response adds its own data to the entries from earlier responses.
     */
    override fun onLineCountsReady(api: String, groupList: List<TreeItem>, childList: List<List<TreeItem>>) {
        val map = geoCodeMap
        for (items in childList) {
            if (items.isEmpty()) {
                continue
            }
            for (item in items) {
                // Writes the same key once for each matching station, so several matches only
                // overwrite the same entry.
                searchCondition.stations!!
                    .filter { StringUtils.isEqual(item.description, it.station!!.name) }
                    .forEach { _ -> map[item.description!!] = item.groupName!! }
            }
            // Only the last item of each group has its children checked, and find stops at the
            // first matching station.
            if (items[items.size - 1].children != null) {
                for (item2 in items[items.size - 1].children!!) {
                    searchCondition.stations!!
                        .find { StringUtils.isEqual(item2.description, it.station!!.name) }
                        ?.let { _ -> map[item2.description!!] = item2.groupName!! }
                }
            }
        }
        // Passes a copy, so later responses that change geoCodeMap do not alter a map the adapter
        // already holds.
        stationAdapter!!.setGeoCodeMap(TreeMap(map))
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val window = window
        if (window != null) {
            window.setContentView(R.layout.map_select_jump_area_dialog)
            val titleTextView = window.findViewById<TextView>(R.id.titleTextView)
            val articleKind = intentManager.articleKind
            val categoryByType = EstateCategory.findByType(articleKind?.code)
            if (categoryByType != null) {
                titleTextView.setBackgroundColor(ContextCompat.getColor(getContext(), categoryByType.bgColor))
            }
            // The title text is replaced only for the station kind; the area kind and all others
            // keep the layout's title.
            if (StringUtils.isEqual(searchKind, SearchKindType.SEARCH_STATION.code)) {
                titleTextView.text = "表示する駅を選んで下さい"
            }
            val areaListView = window.findViewById<ListView>(R.id.list)
            // Any searchKind other than the area code, including null, takes the station path,
            // which requires searchCondition.stations to be non-null.
            if (StringUtils.isEqual(searchKind, SearchKindType.SEARCH_AREA.code)) {
                areaListView.adapter = CityListAdapter(context, searchCondition, areaSelectCallback, mapApplyConditionAdapter)
            } else {
                stationAdapter = MapJumpStationAdapter(context, searchCondition, areaSelectCallback, mapApplyConditionAdapter)
                val stationCountApiService =
                    StationCountApiService(context, this)
                stationCountApiService.setPrefecture(searchCondition.prefecture)
                stationCountApiService.setSearchConditions(null, null, null, ArrayList(), "")
                // Tracks the line codes already requested, so stations on lines A, A and B start
                // two requests, not three.
                val arrayList = ArrayList<String>()
                for (stationItem in searchCondition.stations!!) {
                    if (arrayList.contains(stationItem.line!!.code)) {
                        continue
                    }
                    // The one service instance is reused: each line code is set just before its
                    // own request.
                    stationCountApiService.setLineCode(stationItem.line!!.code!!)
                    stationCountApiService.requestSearch()
                    arrayList.add(stationItem.line!!.code!!)
                }
                areaListView.adapter = stationAdapter
            }
            window.findViewById<LinearLayout>(R.id.cancelButton)
                .setOnClickListener { view -> dismissDialog(view) }
        }
    }
}
