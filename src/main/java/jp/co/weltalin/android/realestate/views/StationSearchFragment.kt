/*
 * Lets the user pick lines and stations for a station search. onCreateView builds a
 * StationSelectAdapter, starts the line-count request and prepares one StationCountApiService for
 * later. onLineCountsReady handles both answers: the line list replaces all rows, and a station
 * list fills the children of its line's row. A tap on a line row asks for that line's stations the
 * first time it is opened, and a tap on a station toggles its isExpanded flag, which serves as its
 * check mark. openNext gathers the checked stations into intentManager and moves on only when at
 * least one is checked.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.RowType
import app.endpoints.SearchKindType
import app.estate.ui.StationSelectAdapter
import app.estate.ui.TreeItem
import app.search3.LineCountApiService
import app.search3.StationCountApiService
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.Station

/**
 * 路線・駅選択: the lines of the current prefecture; opening a line loads its stations. Checked
 * stations become the search's line stations; the list or the detailed conditions open with them.
 */
class StationSearchFragment : TopChildFragment(), ExpandableListView.OnGroupClickListener,
    ExpandableListView.OnChildClickListener, LineCountApiService.LineCountListener, StationCountApiService.ResultListener {

    /**
     * Null until onCreateView; each callback returns early while it is missing.
     */
    private var adapter: StationSelectAdapter? = null
    /**
     * Set up once with the prefecture and the conditions; each line tap supplies the line code
     * before the request is sent.
     */
    private var stationRequest: StationCountApiService? = null
    /**
     * The same list object is handed to the adapter and to the station request's search
     * conditions.
     */
    private val lineStations: MutableList<LineStations> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        page = PageScreen.STATION
        super.onCreateView(inflater, container, savedInstanceState)
        val activity = topActivity ?: return null
        val view = inflater.inflate(R.layout.station_select_main, container, false)
        view.findViewById<View>(R.id.group_header).visibility = View.GONE
        // When the kind code matches no category, the color falls back to EstateKind7_BGColor.
        val bgColor = EstateCategory.findByKindWord(intentManager?.articleKind?.code)?.bgColor ?: R.color.EstateKind7_BGColor
        val stationAdapter = StationSelectAdapter(activity, null, null, R.layout.station_select_list_item_title, 0, 0,
            R.layout.station_select_list_item_line, R.layout.station_select_list_item_station, bgColor, lineStations, true, this)
        adapter = stationAdapter
        val listView = view.findViewById<ExpandableListView>(R.id.list_item_station_select_expand_arrow)
        listView.setAdapter(stationAdapter)
        listView.setOnGroupClickListener(this)
        listView.setOnChildClickListener(this)
        // Both buttons go through openNext, so neither one moves on while no station is checked.
        view.findViewById<View>(R.id.station_search_button).setOnClickListener { openNext(EstateListFragment.createSearchList()) }
        view.findViewById<View>(R.id.station_conditions_button).setOnClickListener { openNext(ConditionsFragment.newInstance()) }

        val prefecture = intentManager?.prefecture
        stationRequest = StationCountApiService(activity, this).apply {
            setPrefecture(prefecture)
            setSearchConditions(null, intentManager?.otherCriteria, null, lineStations, "")
        }
        // This service is given the adapter as well as this listener; its answer returns through
        // onLineCountsReady.
        LineCountApiService(activity, this, stationAdapter).apply {
            setPrefecture(prefecture)
            requestLineCounts()
        }
        return view
    }

    override fun onLineCountsReady(api: String, groupList: List<TreeItem>, childList: List<List<TreeItem>>) {
        val stationAdapter = adapter ?: return
        if (!isAdded) return
        // The line list is told apart from a station answer by the api name; it replaces every
        // row, so the adapter is invalidated rather than just changed.
        if (api == LineCountApiService::class.java.simpleName) {
            stationAdapter.groupList = groupList
            // The rows are copied into mutable lists so that a later station answer can replace
            // one row's children in place.
            stationAdapter.childList = childList.map { it.toMutableList() }.toMutableList()
            stationAdapter.notifyDataSetInvalidated()
            return
        }
        // Stations of one line (each with the line code as its code) replace the children of that line's row.
        val groups = stationAdapter.groupList ?: return
        val children = stationAdapter.childList ?: return
        for (stations in childList.filter { it.isNotEmpty() }) {
            val index = groups.indexOfFirst { it.summary == stations.first().code }
            if (index < 0) continue
            children[index].apply {
                clear()
                addAll(stations)
            }
        }
        stationAdapter.notifyDataSetChanged()
    }

    /**
     * Errors from either request are ignored, so the list stays as it was.
     */
    override fun onError(api: String?) {}

    /**
     * Always returns true, so the ExpandableListView never expands a row by itself; a row opens or
     * closes only through the isEnabled toggle below.
     */
    override fun onGroupClick(parent: ExpandableListView?, v: View, groupPosition: Int, id: Long): Boolean {
        val stationAdapter = adapter ?: return true
        val line = stationAdapter.getGroup(groupPosition) ?: return true
        // Title rows cannot be opened and load nothing.
        if (line.category == RowType.TITLE_L) return true
        // Stations are requested only while the row has no children, so opening a line again does
        // not request its stations again; a null summary is sent as an empty code.
        if (stationAdapter.childList?.getOrNull(groupPosition).isNullOrEmpty()) {
            stationRequest?.setLineCode(line.summary ?: "")
            stationRequest?.requestSearch()
        }
        // The adapter opens a line's row while its isEnabled is false, on every bind.
        line.isEnabled = !line.isEnabled
        // Each tap flips isEnabled, so two taps on the same row return it to how it started.
        stationAdapter.notifyDataSetChanged()
        return true
    }

    override fun onChildClick(parent: ExpandableListView?, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // Returns false when there is no such child, which leaves the click to the list view.
        val station = adapter?.getChild(groupPosition, childPosition) ?: return false
        // isExpanded serves as the station's check mark; checkedLineStations gathers the stations
        // where it is set.
        station.isExpanded = !station.isExpanded
        adapter?.notifyDataSetChanged()
        return true
    }

    /** Each checked station with its line: line code and name from the line row, station code (summary) and name (text) from the station row. */
    internal fun checkedLineStations(): MutableList<LineStations> {
        // Builds a new list on every call, pairing each checked station with the line row at the
        // same index; an adapter with no rows gives an empty list.
        val stationAdapter = adapter ?: return ArrayList()
        val result = ArrayList<LineStations>()
        stationAdapter.groupList.orEmpty().forEachIndexed { index, group ->
            stationAdapter.childList?.getOrNull(index).orEmpty().filter { it.isExpanded }.forEach {
                result.add(LineStations().apply {
                    line = Line().apply {
                        code = group.summary
                        name = group.key
                    }
                    station = Station().apply {
                        code = it.summary
                        name = it.text
                    }
                })
            }
        }
        return result
    }

    private fun openNext(next: androidx.fragment.app.Fragment) {
        val activity = topActivity ?: return
        val selected = checkedLineStations()
        // With no checked station, the tap does nothing and intentManager is left unchanged.
        if (selected.isEmpty()) return
        // The stations and the search kind are stored before navigation so that the next screen
        // finds them on intentManager.
        intentManager?.lineStations = selected
        intentManager?.searchKind = SearchKindType.SEARCH_STATION.searchKind
        FragmentNavigator.replaceFragment(activity, next, null, true)
    }

    companion object {
        fun newInstance(): StationSearchFragment = StationSearchFragment()
    }
}
