/*
 * Caches the views of an estate list row, adding to EstateItemViewHolder2 the main image, info
 * text, asterisk, two price rooms and an opener for further prices, all looked up once at
 * construction.
 */
package app.estate.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R

class EstateItemViewHolder3(inflateView: View) : EstateItemViewHolder2(inflateView) {
    /**
     * The non-null assertions throw during construction if a layout lacks the id; room1 and room2
     * are passed to RoomViewHolder without that assertion.
     */
    val mainImage = inflateView.findViewById<SimpleDraweeView>(R.id.main_image)!!
    val mainInfo = inflateView.findViewById<TextView>(R.id.main_info_area)!!
    val asterisk = inflateView.findViewById<TextView>(R.id.estate_list_asterisk)!!

    private val room1 = inflateView.findViewById<View>(R.id.group_price1)
    val room1Group = RoomViewHolder(room1)

    val room2 = inflateView.findViewById<View>(R.id.group_price2)
    val room2Group = RoomViewHolder(room2)

    val otherPriceOpener = inflateView.findViewById<ViewGroup>(R.id.group_price_other_opener)!!
    val openerText = inflateView.findViewById<TextView>(R.id.estate_item_opener_text)!!
}
