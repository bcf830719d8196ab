/*
 * Holds direct references to the views of one estate list row, looked up once from the inflated
 * layout when the holder is built so binding code can set them without repeated lookups. Every
 * field except accessArea is typed non-null, so each of these ids must exist in any layout passed
 * in.
 */
package app.estate.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView

open class EstateViewHolder(inflateView: View) : EstateItemViewHolder2(inflateView) {
    val structureName: TextView = inflateView.findViewById(R.id.structureNameTextView)
    val addressIcon: ImageView = inflateView.findViewById(R.id.addressImageView)
    val transportText1: TextView = inflateView.findViewById(R.id.transportTextView2)
    val transportText2: TextView = inflateView.findViewById(R.id.transportTextView3)
    val groupPrice: LinearLayout = inflateView.findViewById(R.id.group_price)
    val groupPriceOther: LinearLayout = inflateView.findViewById(R.id.group_price_other)
    /**
     * Starts empty; the holder only creates the map, keyed by Int with RoomViewHolder values.
     */
    val priceItemViews: MutableMap<Int, RoomViewHolder> = HashMap()
    val groupPriceOtherOpener: ViewGroup = inflateView.findViewById(R.id.group_price_other_opener)
    val openerText: TextView = inflateView.findViewById(R.id.estate_item_opener_text)
    val openerIcon: ImageView = inflateView.findViewById(R.id.estate_item_opener_image)
    val openerCheckIcon: IconTextView = inflateView.findViewById(R.id.estate_item_opener_check_icon)
    val yearsOldArea = inflateView.findViewById<View>(R.id.yearsOldArea)
    val yearsText: TextView = inflateView.findViewById(R.id.yearsTextView)
    val asteriskText: TextView = inflateView.findViewById(R.id.estate_list_asterisk)
    val summaryText: TextView = inflateView.findViewById(R.id.summary_text)
    /**
     * Nullable, so a layout without this id still builds the holder.
     */
    val accessArea: View? = inflateView.findViewById(R.id.access_area)
    val mapButton: View = inflateView.findViewById(R.id.map_button)
}
