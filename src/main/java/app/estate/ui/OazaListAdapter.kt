/*
 * Lists geo headers and checkable oaza rows in a RecyclerView, with each row's view type and data
 * taken from rowItems by position. Tapping an oaza row first asks the listener through canToggle.
 * If allowed, it restyles the row from the state before the flip, flips isChecked on the
 * OazaValueObject in place, then calls onSelectionChanged and onSelectionFinished in that order.
 * Because the flag lives on the shared value object, rebinding and the listener both see the new
 * state.
 */
package app.estate.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.listing2.GeoValueObject
import app.listing2.OazaValueObject
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.OazaSelectFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * Rows, view types and item count all come from rowItems.
 */
class OazaListAdapter(
        val context: Context,
        val estateKind: EstateType?,
        val oazaItems: List<OazaValueObject>,
        val rowItems: List<OazaSelectFragment.Row>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * canToggle can veto a tap; the other two methods are called one after the other after every
     * allowed tap.
     */
    interface OnItemClickListener {
        fun onSelectionChanged()
        fun onSelectionFinished()
        fun canToggle(oazaValueObject: OazaValueObject?): Boolean
    }

    /**
     * While no listener is set, every tap toggles and nothing is notified.
     */
    private var clickListener: OnItemClickListener? = null

    fun setClickListener(onItemClickListener: OnItemClickListener) {
        clickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Only the GEOS ordinal gets a header; every other view type inflates an oaza row.
        return if (viewType == OazaSelectFragment.RowType.GEOS.ordinal) {
            val view = inflater.inflate(R.layout.geos_header_item_layout, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.oaza_item_layout, parent, false)
            OazaViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The tag is set before the lookup, so it holds the position even when no row exists
        // there.
        holder.itemView.tag = position
        val row: OazaSelectFragment.Row = rowItems.getOrNull(position) ?: return
        if (holder is HeaderViewHolder) {
            // Data of the wrong type arrives as null and leaves the header title empty.
            holder.bindHeader(row.data as? GeoValueObject)
        } else if (holder is OazaViewHolder) {
            holder.bind(row.data as? OazaValueObject)
        }
    }

    /**
     * Positions outside rowItems fall back to the OAZAS type.
     */
    override fun getItemViewType(position: Int): Int = (rowItems.getOrNull(position)?.type ?: OazaSelectFragment.RowType.OAZAS).ordinal

    override fun getItemCount(): Int = rowItems.size

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.text_view_title)

        fun bindHeader(geo: GeoValueObject?) {
            val title: String = geo?.name ?: ""
            titleView.text = title
        }
    }

    inner class OazaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkView: IconTextView = itemView.findViewById(R.id.icon_check_view)
        private val nameView: TextView = itemView.findViewById(R.id.item_text_view)

        /**
         * The checkbox margin is chosen once per holder: the rental margin when estateKind's code
         * matches RENTAL, the buy margin otherwise, including a null estateKind.
         */
        init {
            val params = checkView.layoutParams as ViewGroup.MarginLayoutParams
            if (estateKind?.code == EstateType.RENTAL.code) {
                params.marginStart = context.resources.getDimension(R.dimen.oaza_item_checkbox_rent_margin_start).toInt()
            } else {
                params.marginStart = context.resources.getDimension(R.dimen.oaza_item_checkbox_buy_margin_start).toInt()
            }
            checkView.requestLayout()
            // The listener is set once per holder, so onRowClick reads bindingAdapterPosition at
            // tap time instead of a bound position.
            itemView.setOnClickListener { view: View -> onRowClick(view) }
        }

        private fun onRowClick(view: View) {
            val valueObject = rowItems.getOrNull(bindingAdapterPosition)?.data as? OazaValueObject

            // The listener may veto the toggle
            val shouldToggle = clickListener?.canToggle(valueObject) ?: true
            if (!shouldToggle) {
                return
            }

            // Styles follow the state before the flip: a checked row is drawn unchecked, and
            // anything else, including a null value object, is drawn checked and logged.
            if (valueObject != null && valueObject.isChecked) {
                checkView.setTextColor(context.getColor(R.color.expand_check_box_off_color))
                nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)

                // A count of "0" or an empty count gets the zero color, any other count black.
                val textColorResId = if (valueObject.count == "0" || valueObject.count.isEmpty()) R.color.custom_item_1_font_zero_color else R.color.black
                nameView.setTextColor(context.getColor(textColorResId))
            } else {
                checkView.setTextColor(context.getColor(R.color.expand_check_box_on_color))
                nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                nameView.setTextColor(context.getColor(R.color.expand_check_box_on_color))
                // Logs the row's index, or 0 when no row is found at the current position.
                AnalyticsLogger.sendScreenLog(context, PageScreen.OAZA, "azalst", "_", (rowItems.getOrNull(bindingAdapterPosition)?.index ?: 0).toString())
            }

            // With a null value object nothing is flipped, but the listener is still notified.
            valueObject?.apply {
                isChecked = !isChecked
            }
            clickListener?.onSelectionChanged()
            clickListener?.onSelectionFinished()
        }

        fun bind(oazaValueObject: OazaValueObject?) {
            // A null value object leaves the recycled row showing its previous contents.
            if (oazaValueObject == null) return

            nameView.text = oazaValueObject.name + StringUtils.formatCount(oazaValueObject.count)

            if (oazaValueObject.isChecked) {
                // Both states use the same check box icon text; only the colors and typeface tell
                // them apart.
                checkView.text = StringUtils.toIconText(context.getString(R.string.icon_check_box))
                checkView.setTextColor(context.getColor(R.color.expand_check_box_on_color))
                nameView.setTextColor(context.getColor(R.color.expand_check_box_on_color))
                nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            } else {
                checkView.text = StringUtils.toIconText(context.getString(R.string.icon_check_box))
                checkView.setTextColor(context.getColor(R.color.expand_check_box_off_color))

                val textColorResId = if (oazaValueObject.count == "0" || oazaValueObject.count.isEmpty()) R.color.custom_item_1_font_zero_color else R.color.black
                nameView.setTextColor(context.getColor(textColorResId))
                nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            }
        }
    }
}
