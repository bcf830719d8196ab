/*
 * Turns each route in a nested list into one row of text in a ListView. Each route is a list of
 * string maps. getView walks a route's nodes in order, keeps station names, turns each leg between
 * stations into a 徒歩 label with minutes or a generic transport label, and joins them into
 * item_text.
 */
package app.estate.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R

class RouteListAdapter(mContext: Context, itemList: List<List<Map<String, String>>>?) : BaseAdapter() {
    private val context: Context
    private val items: List<List<Map<String, String>>>?
    private val inflater: LayoutInflater?

    override fun getItem(position: Int): List<Map<String, String>>? {
        // Returns null when ConditionJsonParser.isNullOrEmptyList(items) is true, which makes
        // getView return a blank View.
        return if (ConditionJsonParser.isNullOrEmptyList(items)) null else items!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        return if (item != null && inflater != null) {
            val nameList: MutableList<String> = ArrayList()
            for (node in item) {
                val name = node["Name"]
                // TextUtils.isEmpty also treats a missing StationCode as empty, so such nodes
                // count as legs and their Name is ignored.
                if (TextUtils.isEmpty(node["StationCode"])) {
                    // 駅情報ではない=>駅々情報のみ使用する
                    val secTime = node["SecTime"]
                    // Integer division, then plus one: SecTime 150 gives 3, SecTime 59 gives 1,
                    // and an unparsable value falls back to 0 and gives 1.
                    val time = StringUtils.parseInt(secTime, 0) / 60 + 1
                    val type = node["Type"]
                    // Only a Type of exactly "128" gets the 徒歩 label; any other or missing Type
                    // gets the generic label.
                    if (!TextUtils.isEmpty(type) && StringUtils.isEqual(type, "128")) {
                        nameList.add("徒歩($time" + "分)")
                    } else {
                        nameList.add("その他の交通機関利用")
                    }
                } else {
                    // 駅情報＝＞駅々情報であっても使用しない
                    // 駅名のみ使用する
                    name?.let { nameList.add(it) }
                }
            }
            val view = inflater.inflate(R.layout.navi_route_list_item, parent, false)
            val textView = view.findViewById<TextView>(R.id.item_text)
            // For example, ["A駅", "徒歩(3分)", "B駅"] becomes "A駅 - 徒歩(3分) - B駅".
            textView.text = TextUtils.join(" - ", nameList)
            view
        } else {
            View(context)
        }
    }

    init {
        context = mContext
        items = itemList
        inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
