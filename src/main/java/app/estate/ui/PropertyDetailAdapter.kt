/*
 * Shows one row for each InfoPanelItem constant, with an icon and a title, in a RecyclerView. No
 * data is passed in: the rows come from the enum in declaration order, so the row count is the
 * number of constants.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.InfoPanelItem
import jp.co.weltalin.android.realestate.R

internal class PropertyDetailAdapter(private val context: Context) : RecyclerView.Adapter<PropertyDetailAdapter.PropertyDetailViewHolder>() {

    /**
     * Read once per adapter, so position n always maps to the n-th constant.
     */
    private val propertyDetailTypes: Array<InfoPanelItem> = InfoPanelItem.values()

    override fun onBindViewHolder(holder: PropertyDetailViewHolder, position: Int) {
        propertyDetailTypes.getOrNull(position)?.let(holder :: bind)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropertyDetailViewHolder {
        return PropertyDetailViewHolder(LayoutInflater.from(context).inflate(R.layout.ai_report_property_detail_item_view, parent, false))
    }

    override fun getItemCount(): Int {
        return propertyDetailTypes.size
    }

    /**
     * inner gives it access to the adapter instance, although bind only uses its own views.
     */
    internal inner class PropertyDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val icon: ImageView = itemView.findViewById(R.id.ai_report_property_detail_image)
        private val label: TextView = itemView.findViewById(R.id.ai_report_property_detail_text)

        fun bind(item: InfoPanelItem) {
            // The image is set as the background, not as the ImageView's source.
            icon.setBackgroundResource(item.imageResourceId)
            label.text = item.title
        }
    }
}
