/*
 * Shows the cities held in a search condition as a list, one row per city. Tapping a row first
 * reports that city's code to the area callback and then passes the same condition to the map
 * adapter's finishWithCondition.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.listing.AreaSelectCallback
import app.listing2.SearchCondition
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.Cities

class CityListAdapter(
    private val mContext: Context,
    private val condition: SearchCondition,
    private val areaSelectCallback: AreaSelectCallback,
    private val mapApplyConditionAdapter: MapApplyConditionAdapter
) : BaseAdapter() {

    /**
     * Read once at construction, so if condition.cities is later set to a different list, this
     * adapter keeps the old one.
     */
    private val cities: List<Cities>? = condition.cities

    override fun getCount(): Int {
        return if (cities!!.isEmpty()) 0 else cities.size
    }

    override fun getItem(position: Int): Any? {
        return if (cities!!.isEmpty()) null else cities[position]
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A new row is inflated on every call and convertView is never reused. Each row's click
     * listener captures its own city.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.map_jump_item, parent, false)
        val city = cities!![position]
        view.findViewById<TextView>(R.id.item_text_view).text = city.name
        // The area is reported before finishWithCondition runs.
        view.setOnClickListener {
            areaSelectCallback.onAreaSelected(city.code)
            mapApplyConditionAdapter.finishWithCondition(condition)
        }
        return view
    }
}
