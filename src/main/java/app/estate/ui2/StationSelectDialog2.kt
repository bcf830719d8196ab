/*
 * Shows the stations of the first selected rail line as a list, with the title coloured after that
 * line. Each station item's isExpanded flag marks it as selected. The dialog keeps the names that
 * were selected when it opened. Search passes the selected items to the list fragment unless there
 * are more than AppConfig.BATCH_SIZE of them. Cancel sets the flags back to that saved state.
 */
package app.estate.ui2

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.estate.ui.StationListAdapter
import app.estate.ui.TreeItem
import app.overlay.DialogManager
import app.search4.AppConfig
import app.search4.PropertyCodes
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.EstateListFragment

class StationSelectDialog2(
    private val mContext: TopActivity,
    private val mIntent: IntentManager,
    private val stationList: List<TreeItem>,
    private val index: Int,
    private val estateListFragment: EstateListFragment
) : android.app.AlertDialog(mContext) {

    /**
     * Names of the stations selected when the dialog opened; cancel uses them to undo changes.
     */
    private val selectedStationNames = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let { win ->
            win.setContentView(R.layout.select_station_dialog)

            val titleText = win.findViewById<TextView>(R.id.title_text_view)
            val colors = PropertyCodes.getRailLineColors()
            // Requires at least one line station with a non-null line; the title uses the first
            // one.
            val lineCode = mIntent.lineStations!![0].line!!.code
            val colorStr = colors[lineCode]
            // Lines with no entry in the colour map get a fixed grey.
            titleText.setBackgroundColor(Color.parseColor(colorStr ?: "#A8A39D"))
            titleText.text = mIntent.lineStations!![0].line!!.name

            val adapter = StationListAdapter(mContext, stationList)
            val listView = win.findViewById<ListView>(R.id.list)
            listView.adapter = adapter
            // Scrolls so the station at index has up to three rows above it: index 5 starts at row
            // 2, and index 1 starts at row 0.
            listView.setSelection(if (index - 3 < 0) 0 else index - 3)

            stationList.forEach { if (it.isExpanded) selectedStationNames.add(it.summary!!) }

            val searchButton = win.findViewById<View>(R.id.buttonSearch)
            searchButton.visibility = View.VISIBLE
            searchButton.setOnClickListener {
                val expandedList = stationList.filter { it.isExpanded }
                val expandedSize = expandedList.size
                // Over the limit, a warning lists the current count and the dialog stays open so
                // the selection can be changed.
                if (expandedSize > AppConfig.BATCH_SIZE) {
                    val alert = android.app.AlertDialog.Builder(mContext).apply {
                        setTitle("")
                        setMessage("選択できる駅数は最大${AppConfig.BATCH_SIZE}件です\n現在の選択数\n　駅数：${expandedSize}件")
                    }
                    alert.setPositiveButton("閉じる") { _, _ -> }
                    val dialog = alert.show()
                    val dialogManager: DialogManager = mContext.loginSessionManager
                    // The warning is registered with the activity's dialog manager.
                    dialogManager.register(dialog)
                } else {
                    estateListFragment.onStationsSelected(expandedList)
                    this@StationSelectDialog2.dismiss()
                }
            }

            val cancelButton = win.findViewById<View>(R.id.buttonCancel)
            // The items are the caller's objects, so their flags are cleared first. Only stations
            // whose summary matches a saved name are then selected again, which undoes edits made
            // while the dialog was open.
            cancelButton.setOnClickListener {
                stationList.forEach { it.isExpanded = false }
                stationList.forEach { station ->
                    selectedStationNames.forEach { name ->
                        if (StringUtils.Formatter.isMatch(station.summary, name)) {
                            station.isExpanded = true
                        }
                    }
                }
                this@StationSelectDialog2.dismiss()
            }
        }
    }
}
