/*
 * Lists the stations of a search condition in the station-jump modal. On tap, it reports the
 * chosen station's geocode to a callback and then finishes with the condition. setGeoCodeMap has
 * to supply the name-to-code map first; until then, taps do nothing.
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
import app.util2.ConditionJsonParser
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.LineStations

/**
 * 駅選択モーダルの駅名部分を実装するクラスです。
 */
internal class MapJumpStationAdapter(
	private val context: Context,
	private val condition: SearchCondition,
	private val areaSelectCallback: AreaSelectCallback,
	private val mapApplyConditionAdapter: MapApplyConditionAdapter
) : BaseAdapter() {
	/**
	 * condition.stations is read once at construction, and getCount, getItem and getView
	 * dereference it with !!, so it must be non-null.
	 */
	private val lineStations: List<LineStations>? = condition.stations
	private var geoCodeMap: Map<String, String>? = null

	fun setGeoCodeMap(geoCodeMap: Map<String, String>) {
		this.geoCodeMap = geoCodeMap
	}

	override fun getCount(): Int {
		return if (lineStations!!.isEmpty()) 0 else lineStations.size
	}

	override fun getItem(position: Int): Any? {
		return if (lineStations!!.isEmpty()) {
			null
		} else lineStations[position]
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getView(index: Int, view: View?, viewGroup: ViewGroup): View {
		val inflater = context
			.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// A new row is inflated on every call; the recycled view argument is never reused.
		val convertView = inflater.inflate(R.layout.map_jump_item, viewGroup, false)
		val station = lineStations!![index].station
		val textView = convertView.findViewById<TextView>(R.id.item_text_view)
		textView.text = station!!.name

		convertView.setOnClickListener {
			// Taps are ignored while ConditionJsonParser.isNullOrEmptyMap is true for the map. A
			// station name missing from the map passes a null code to the callback.
			if (!ConditionJsonParser.isNullOrEmptyMap(
					geoCodeMap
				)
			) {
				val code = geoCodeMap!![station.name]
				areaSelectCallback.onStationSelected(code, station.name)
				// The callback receives the selection before finishWithCondition is called with
				// the same condition.
				mapApplyConditionAdapter.finishWithCondition(condition)
			}
		}

		return convertView
	}
}
