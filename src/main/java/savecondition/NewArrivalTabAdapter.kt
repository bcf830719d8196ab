/*
 * Binds NewArrivalTabItem rows and shows the badge only for positive counts. The row whose
 * uniqueKey equals selectedKey is marked selected and shown fully opaque. Replacing items or
 * selectedKey rebinds every row, and each row's click hands its item to onSelect.
 */
package savecondition

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind

/**
 * The tabs of the save-conditions screen: one per saved condition with its title, kind and
 * new-arrival badge; a tap selects the tab.
 */
class NewArrivalTabAdapter(private val onSelect: (NewArrivalTabItem) -> Unit) :
    RecyclerView.Adapter<NewArrivalTabAdapter.TabHolder>() {

    class NewArrivalTabItem(
        val articleKind: ArticleKind,
        var count: Int,
        val title: String,
        val uniqueKey: String,
        val description: String,
    ) {
        /**
         * This changes only the stored count. The badge shows the new value once the row is bound
         * again, for example after items is reassigned.
         */
        fun setBadge(count: Int) {
            this.count = count
        }
    }

    class TabHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tab_title)
        val description: TextView = view.findViewById(R.id.tab_description)
        val badge: TextView = view.findViewById(R.id.tab_badge)
    }

    var items: List<NewArrivalTabItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var selectedKey: String? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TabHolder(LayoutInflater.from(parent.context).inflate(R.layout.save_conditions_tab_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.description.text = item.description
        holder.badge.visibility = if (item.count > 0) View.VISIBLE else View.GONE
        // Counts above 99 show "99+": 150 becomes "99+" and 42 stays "42". A zero or negative
        // count hides the badge on the line above.
        holder.badge.text = if (item.count > 99) String.format("%d+", 99) else item.count.toString()
        holder.itemView.isSelected = item.uniqueKey == selectedKey
        // Rows that are not selected are dimmed to 0.6. uniqueKey is never null, so while
        // selectedKey is null every row is dimmed.
        holder.itemView.alpha = if (item.uniqueKey == selectedKey) 1f else 0.6f
        holder.itemView.setOnClickListener { onSelect(item) }
    }
}
