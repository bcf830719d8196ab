/*
 * Builds the rows of the nearby-city dialog, where prefecture entries also act as section headers
 * and each row shows a city name with an optional count. Tapping any row dismisses the dialog and
 * hands that city to EstateListFragment.selectCity.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.estate.ui2.NearCityDialog
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.views.EstateListFragment

internal class NearCityAdapter(
	private val mContext: Context,
	private val nearCities: List<Cities>,
	private val estateListFragment: EstateListFragment,
	private val dialog: NearCityDialog
) : BaseAdapter() {

	override fun getView(index: Int, convertView: View?, parent: ViewGroup): View? {
		var view = convertView
		// Recycled rows are reused, so every branch below sets visibility and text color
		// explicitly to clear state left over from the previous item.
		if (convertView == null) {
			val inflater = mContext
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			view = inflater.inflate(R.layout.select_near_city_item, parent, false)
		}
		if (view == null) return convertView
		val cityItem = nearCities[index]
		val title = view.findViewById<TextView>(R.id.title_text_view)
		title.setOnClickListener(null)
		// 見出しセクション
		if (cityItem.isPref) {
			// The prefecture code is the first two characters of the city code, so a non-null code
			// shorter than two characters throws. A null code falls back to an empty string.
			val prefCode = if (cityItem.code != null) cityItem.code!!.substring(0, 2) else ""
			title.text =
				StringUtils.prefectureName(prefCode)
			title.visibility = View.VISIBLE
			// borderを明示して表示させる
			val border = view.findViewById<ImageView>(R.id.border)
			border.visibility = View.VISIBLE
		} else {
			title.visibility = View.GONE
			// borderを明示して非表示とする
			val border = view.findViewById<ImageView>(R.id.border)
			border.visibility = View.GONE
		}
		// 選択セクション
		val name = view.findViewById<TextView>(R.id.item_text_view)
		// An empty count shows only the name. Otherwise, the count is parsed with toInt, so it
		// must be numeric, and its formatted form is appended to the name. A count of exactly "0"
		// is drawn in custom_item_1_font_zero_color.
		if (cityItem.count.isEmpty()) {
			name.text = cityItem.name
			name.setTextColor(ContextCompat.getColor(mContext, R.color.black))
		} else {
			name.text = cityItem.name + StringUtils.formatCount(cityItem.count.toInt())
			if (cityItem.count == "0") {
				name.setTextColor(
					ContextCompat.getColor(
						mContext,
						R.color.custom_item_1_font_zero_color
					)
				)
			} else {
				name.setTextColor(ContextCompat.getColor(mContext, R.color.black))
			}
		}

		// The dialog is dismissed before the fragment handles the selection.
		view.setOnClickListener {
			dialog.dismiss()
			estateListFragment.selectCity(cityItem)
		}
		return view
	}

	override fun getCount(): Int {
		// Both branches return nearCities.size; likewise, getItem returns null only when the list
		// is empty.
		return if (nearCities.isEmpty()) 0 else nearCities.size
	}

	override fun getItem(position: Int): Any? {
		return if (nearCities.isEmpty()) {
			null
		} else nearCities[position]

	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}
}
