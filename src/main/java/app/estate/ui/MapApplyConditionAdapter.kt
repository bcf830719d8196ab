/*
 * Lists search conditions in a map dialog and applies the one the user taps. getView builds each
 * row with its date, its description, an applied tag when the callback reports a match, and a
 * previous-condition tag. Tapping a row, or the apply button in its ConditionDialog, runs
 * executeCondition, which chooses an action by search kind. Several cities or stations open a
 * StationSelectDialog. A single station also starts a StationCountApiService request, whose result
 * reaches onLineCountsReady. finishWithCondition closes the open dialogs and passes the condition
 * to the callback.
 */
package app.estate.ui

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui2.ConditionDialog
import app.estate.ui2.MapApplyConditionDialog
import app.estate.ui2.StationSelectDialog
import app.listing.ApplyConditionCallback
import app.listing.AreaSelectCallback
import app.listing2.SearchCondition
import app.search3.StationCountApiService
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.SearchViewHelper
import app.util2.StringUtils
import java.lang.reflect.InvocationTargetException
import java.text.ParseException
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.LineStations

class MapApplyConditionAdapter(
    private val activity: TopActivity,
    private var conditions: List<SearchCondition>?,
    private val areaSelectCallback: AreaSelectCallback,
    private val applyConditionCallback: ApplyConditionCallback,
    private val parentDialog: MapApplyConditionDialog,
    private val intentManager: IntentManager,
    private val savedConditions: List<app.search.SearchCondition>
) : BaseAdapter(), StationCountApiService.ResultListener {

    private val resources: Resources = activity.resources
    /**
     * Set by executeCondition before any dialog or request starts. onLineCountsReady reads its
     * first station, and a lateinit access throws if this was never assigned.
     */
    private lateinit var currentCondition: SearchCondition
    /**
     * Keyword of the row tagged as the previous condition. setPrevCode ignores null or empty keys,
     * and getView overwrites it in saved-only mode.
     */
    private var prevCode: String? = null
    /**
     * Kept, like areaSelectDialog, so that finishWithCondition can dismiss whichever of them was
     * created.
     */
    private var conditionDialog: ConditionDialog? = null
    private var areaSelectDialog: StationSelectDialog? = null
    /**
     * Passed as the station list of each station count request.
     */
    private val selectedStations: ArrayList<LineStations> = ArrayList()

    /**
     * Paths that open a StationSelectDialog return early without finishing here. Every other path
     * ends in finishWithCondition.
     */
    private fun executeCondition(position: Int) {
        currentCondition = this.conditions!!.get(position)
        val searchKind = currentCondition.searchKind.code
        // The cities list is dereferenced only for area searches. Example: an area search with two
        // cities fails this test and reaches the size check below, while any non-area kind, or an
        // area with no cities, enters this branch.
        if (!StringUtils.isEqual(searchKind, SearchKindType.SEARCH_AREA.code) || currentCondition.cities!!.isEmpty()) {
            // Only a station search with at least one station builds a count request. An empty
            // station list matches none of the checks below and goes straight to
            // finishWithCondition.
            if (StringUtils.isEqual(searchKind, SearchKindType.SEARCH_STATION.code) && !currentCondition.stations!!.isEmpty()) {
                val httpManager = StationCountApiService(activity, this)
                httpManager.setPrefecture(currentCondition.prefecture)
                httpManager.setSearchConditions(null, null, null, selectedStations, "")
                // With two or more stations the user picks one in the dialog, and the request
                // built above is not sent on this path.
                if (currentCondition.stations!!.size > 1) {
                    val dialog = StationSelectDialog(activity, currentCondition, intentManager, areaSelectCallback, this, searchKind)
                    areaSelectDialog = dialog
                    activity.loginSessionManager.addDialog(dialog)
                    dialog.show()
                    return
                }
                // Narrows the request to the single station's line. The line and its code must be
                // non-null, or the !! throws.
                httpManager.setLineCode(currentCondition.stations!!.get(0).line!!.code!!)
                // Execution goes on to finishWithCondition as soon as this call returns. The
                // station is reported later, through onLineCountsReady.
                httpManager.requestSearch()
            } else if (StringUtils.isEqual(searchKind, SearchKindType.SEARCH_COMMUTE.code)) {
                // Commute searches report the stored station code and name directly.
                areaSelectCallback.onStationSelected(currentCondition.commutingTime.stCmt, currentCondition.commutingTime.stName)
            } else if (StringUtils.isEqual(searchKind, SearchKindType.SEARCH_MAP.code) && currentCondition.location != null) {
                val point = currentCondition.location!!
                applyConditionCallback.onCenterChanged(point)
            }
        } else if (currentCondition.cities!!.size > 1) {
            val dialog = StationSelectDialog(activity, currentCondition, intentManager, areaSelectCallback, this, searchKind)
            areaSelectDialog = dialog
            activity.loginSessionManager.addDialog(dialog)
            dialog.show()
            return
        } else {
            // Exactly one city, so it is selected without a dialog.
            areaSelectCallback.onAreaSelected(currentCondition.cities!!.get(0).code)
        }
        finishWithCondition(currentCondition)
    }

    /**
     * Listeners are attached after show(). The apply button takes the same path as tapping the
     * row, and cancel dismisses only this detail dialog.
     */
    private fun showDetailDialog(position: Int) {
        val detailDialog = ConditionDialog(activity, conditions!!.get(position))
        conditionDialog = detailDialog
        detailDialog.show()
        detailDialog.findViewById<View>(R.id.applyButton).setOnClickListener { executeCondition(position) }
        detailDialog.findViewById<View>(R.id.cancelButton).setOnClickListener { conditionDialog!!.dismiss() }
    }

    override fun getCount(): Int {
        return conditions!!.size
    }

    override fun getItem(position: Int): SearchCondition? {
        // Returns null for an empty list. Otherwise an out-of-range position throws.
        if (conditions!!.isEmpty()) {
            return null
        }
        return conditions!!.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates a new row on every call instead of using convertView, so tags and backgrounds start
     * from the layout defaults each time.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.map_condiotion_item, viewGroup, false)
        val condition = conditions!!.get(position)
        val textDate = view.findViewById<TextView>(R.id.condition_date)
        try {
            // Pads the formatted start date with a space on each side.
            textDate.text = " " + DateUtils.formatDisplayDate(condition.startDate, true) + " "
        } catch (e: ParseException) {
            // the date stays empty when it cannot be parsed
        }
        val textCondition = view.findViewById<TextView>(R.id.condition_all)
        // Shown when building the description throws one of the exceptions caught below.
        var conditionText = "※条件の取得に失敗しました"
        try {
            val conditionBuilder = StringBuilder()
            // The short description comes first and the full one is added on a new line only when
            // both are non-empty. Example: short "A" and full "B" give "A\nB", while an empty
            // short and full "B" give "B".
            conditionBuilder.append(SearchViewHelper.describeCondition(condition, false))
            val describeConditionFull = SearchViewHelper.describeSearchCondition(activity, condition, "")
            if (describeConditionFull.isNotEmpty()) {
                if (conditionBuilder.isNotEmpty()) {
                    conditionBuilder.append("\n")
                }
                conditionBuilder.append(describeConditionFull)
            }
            conditionText = conditionBuilder.toString()
        } catch (e: IllegalAccessException) {
            // the fallback text is shown instead
        } catch (e: NoSuchFieldException) {
        } catch (e: InvocationTargetException) {
        } catch (e: IllegalStateException) {
        }
        textCondition.text = conditionText
        val applyConditionText = view.findViewById<TextView>(R.id.condition_text_1)
        // The applied tag takes slot 1, which moves the previous-condition tag below into slot 2.
        if (applyConditionCallback.matchesCondition(condition)) {
            view.findViewById<View>(R.id.condition_text_area_1).background = ResourcesCompat.getDrawable(resources, R.drawable.background_map_condition_item_text, null)
            applyConditionText.setText("適用中")
            applyConditionText.visibility = View.VISIBLE
        }
        // In saved-only mode the first row is tagged. Otherwise any row whose keyword equals
        // prevCode is tagged.
        if ((position == 0 && parentDialog.isSavedOnly) || StringUtils.isEqual(condition.keyword, prevCode)) {
            if (parentDialog.isSavedOnly) {
                view.background = ResourcesCompat.getDrawable(resources, R.drawable.background_map_condition_btn_prev, null)
                // Row 0 stores its keyword here, so later rows bound with the same keyword are
                // tagged as well.
                prevCode = condition.keyword
            }
            val textArea: View
            val textView: TextView
            // Uses slot 2 when slot 1 already holds the applied tag. Otherwise it uses slot 1 and
            // sets the text color explicitly.
            if (applyConditionText.visibility == View.VISIBLE) {
                textArea = view.findViewById<View>(R.id.condition_text_area_2)
                textView = view.findViewById<View>(R.id.condition_text_2) as TextView
            } else {
                textArea = view.findViewById<View>(R.id.condition_text_area_1)
                textView = view.findViewById<View>(R.id.condition_text_1) as TextView
                textView.setTextColor(ContextCompat.getColor(activity, R.color.count_back_ground_color))
            }
            textArea.background = ResourcesCompat.getDrawable(resources, R.drawable.background_map_condition_item_prev_text, null)
            textView.text = "前回の条件"
            textView.visibility = View.VISIBLE
        }
        val stationText = view.findViewById<TextView>(R.id.condition_name)
        // Hides the station name row when the name is empty.
        if (!StringUtils.isEqual(condition.stationName, "")) {
            stationText.visibility = View.VISIBLE
            stationText.text = condition.stationName
        } else {
            stationText.visibility = View.GONE
        }
        view.setOnClickListener {
            // Runs the condition first and logs afterwards, and the log uses the one-based row, so
            // the first row logs "1".
            executeCondition(position)
            AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_SEARCH, "refesave", "_", (position + 1).toString(), null)
        }
        // Both the detail area and the detail icon open the same detail dialog.
        view.findViewById<View>(R.id.condition_detail_area).setOnClickListener { showDetailDialog(position) }
        view.findViewById<View>(R.id.condition_detail).setOnClickListener { showDetailDialog(position) }
        return view
    }

    /**
     * Dismisses the detail dialog, the station dialog and the parent dialog, skipping any that
     * were never created, and only then hands the condition to the callback.
     */
    fun finishWithCondition(searchCondition: SearchCondition) {
        conditionDialog?.dismiss()
        areaSelectDialog?.dismiss()
        parentDialog.dismiss()
        applyConditionCallback.onConditionSelected(searchCondition)
    }

    /**
     * A null or empty key leaves the current prevCode unchanged.
     */
    fun setPrevCode(key: String?) {
        if (key != null && key.isNotEmpty()) {
            prevCode = key
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the rows on screen change only when the list is next
     * redrawn.
     */
    fun setConditions(conditions: List<SearchCondition>) {
        this.conditions = conditions
    }

    /**
     * Errors from the station count request are dropped, so no station is reported.
     */
    override fun onError(e: String?) {}

    /**
     * Reports the group name of each entry whose description equals the name of the condition's
     * first station. Each break ends only its inner loop, so matches in several groups report once
     * per group.
     */
    override fun onLineCountsReady(api: String, groupList: List<TreeItem>, childList: List<List<TreeItem>>) {
        for (item in childList) {
            // Skipping empty groups also keeps the last-entry lookup below from indexing -1.
            if (item.isEmpty()) {
                continue
            }
            for (i in item) {
                if (StringUtils.isEqual(i.description, this.currentCondition.stations!![0].station!!.name)) {
                    areaSelectCallback.onStationSelected(i.groupName, this.currentCondition.stations!![0].station!!.name)
                    break
                }
            }
            // the last entry may hold nested items to search as well
            if (item.get(item.size - 1).children != null) {
                // Only the last entry's children are searched, and a match here can be reported in
                // addition to a match in the same group above.
                for (child in item.get(item.size - 1).children!!) {
                    if (StringUtils.isEqual(child.description, this.currentCondition.stations!![0].station!!.name)) {
                        areaSelectCallback.onStationSelected(child.groupName, this.currentCondition.stations!![0].station!!.name)
                        break
                    }
                }
            }
        }
    }
}
