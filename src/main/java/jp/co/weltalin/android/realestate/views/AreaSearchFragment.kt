/*
 * Shows the current prefecture's cities in a titled list and lets the user tick them, then opens
 * either the property list or the conditions screen. onCreateView builds the adapter and starts a
 * geo search seeded with the stored criteria and cities; the answer fills the adapter if the
 * fragment is still added. A row's isExpanded flag serves as its tick. checkedCities reads the
 * ticked rows, and openNext stores them and the area search kind in intentManager before replacing
 * the screen.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import app.endpoints.PageScreen
import app.endpoints.RowType
import app.endpoints.SearchKindType
import app.estate.ui.TitledItemAdapter
import app.estate.ui.TreeItem
import app.listing.DataCallback
import app.search3.SearchDispatcher
import app.util2.FragmentNavigator
import app.util2.SearchConditionUtil
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import org.json.JSONObject

/**
 * 市区町村選択: the cities of the current prefecture with their counts. Checked cities become the
 * search's cities; the list or the detailed conditions open with them.
 */
class AreaSearchFragment : TopChildFragment(), AdapterView.OnItemClickListener {

    /** True when opened from the conditions screen's prefecture change. */
    private var fromSearch = false
    /**
     * Set in onCreateView. Before that it is null, so clicks and checkedCities see no rows.
     */
    private var adapter: TitledItemAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Assigned before super.onCreateView, so page already holds CITY while the base method
        // runs.
        page = PageScreen.CITY
        super.onCreateView(inflater, container, savedInstanceState)
        // Without a TopActivity, no view is made.
        val activity = topActivity ?: return null
        val view = inflater.inflate(R.layout.city_select_main, container, false)
        val listView = view.findViewById<ListView>(R.id.city_list_view)
        val itemAdapter = TitledItemAdapter(activity, ArrayList(), R.layout.city_select_list_item_title, R.layout.city_select_list_item_title,
            R.layout.city_select_list_item_title, R.layout.city_select_list_item_city, R.layout.city_select_list_item_city, true)
        adapter = itemAdapter
        listView.adapter = itemAdapter
        listView.onItemClickListener = this
        // Both buttons go through openNext. The target fragment is created on click even when
        // nothing is ticked, and is then dropped.
        view.findViewById<View>(R.id.city_search_button).setOnClickListener { openNext(EstateListFragment.createSearchList()) }
        view.findViewById<View>(R.id.city_conditions_button).setOnClickListener { openNext(ConditionsFragment.newInstance()) }

        val dispatcher = SearchDispatcher(activity, object : DataCallback<List<TreeItem>, List<List<TreeItem>>> {
            override fun onSuccess(groupList: List<TreeItem>?, childList: List<List<TreeItem>>?, count: Int?, originalJson: JSONObject?) {
                // Answers that arrive after the fragment is detached are dropped.
                if (!isAdded) return
                itemAdapter.items = groupList
                itemAdapter.notifyDataSetChanged()
            }

            // Errors leave the list empty.
            override fun onError(result: OkHttpCommonManager.Result?) {}
        })
        // The current other criteria and cities are set before searchGeo runs for the stored
        // prefecture.
        dispatcher.setSearchConditions(null, intentManager?.otherCriteria, intentManager?.cities, null, "")
        dispatcher.searchGeo(intentManager?.prefecture)
        return view
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter?.items?.getOrNull(position) ?: return
        // Only ITEM_1 and ITEM_2 rows toggle; taps on other rows, such as titles, are ignored.
        if (item.category != RowType.ITEM_1 && item.category != RowType.ITEM_2) return
        item.isExpanded = !item.isExpanded
        adapter?.notifyDataSetChanged()
    }

    /** The checked rows: summary holds the city code and key its name (EstateMapper.toCheckItems). */
    internal fun checkedCities(): MutableList<Cities> =
        adapter?.items.orEmpty().filter { it.isExpanded && !it.summary.isNullOrEmpty() }.map {
            // Ticked rows without a summary were filtered out above, so every city built here has
            // a non-empty code.
            Cities().apply {
                code = it.summary
                name = it.key
            }
        }.toMutableList()

    private fun openNext(next: androidx.fragment.app.Fragment) {
        val activity = topActivity ?: return
        val cities = checkedCities()
        // Nothing happens when no city is ticked, or when showCityLimitAlert returns true.
        if (cities.isEmpty() || SearchConditionUtil.showCityLimitAlert(activity, activity, cities, 0)) return
        // The cities and the search kind are written before the replace call.
        intentManager?.cities = cities
        intentManager?.searchKind = SearchKindType.SEARCH_AREA.searchKind
        // The back-stack entry is named "cs" only when the fragment was opened from the conditions
        // screen; otherwise it has no name.
        FragmentNavigator.replaceFragment(activity, next, if (fromSearch) "cs" else null, true)
    }

    companion object {
        /**
         * fromSearch is a plain field set on the new instance.
         */
        fun newInstance(fromSearch: Boolean): AreaSearchFragment =
            AreaSearchFragment().apply { this.fromSearch = fromSearch }
    }
}
