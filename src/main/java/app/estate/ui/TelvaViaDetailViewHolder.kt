/*
 * Binds one facility genre as a header with name, count and icon above a nested RecyclerView of
 * that genre's facilities. bindGenre stores the genre, gives the nested list a new
 * TelvaViaAdapter, and fills the header and list only when FacilityGenre knows the genre code.
 */
package app.estate.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.FacilityGenre
import app.estate.ui2.DividerItemDecoration
import jp.co.weltalin.android.realestate.R
import aireport.SurroundingContext.AroundGenre

class TelvaViaDetailViewHolder(
    itemView: View,
    context: Context
) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView = itemView
        .findViewById<RecyclerView>(R.id.around_facility_detail_recycler_view)

    private val nameText = itemView
        .findViewById<TextView>(R.id.around_facility_detail_name_text)

    private val countText = itemView
        .findViewById<TextView>(R.id.around_facility_detail_count_text)

    private val iconImage = itemView
        .findViewById<ImageView>(R.id.around_facility_detail_icon_image)

    /**
     * This is replaced on every bindGenre: the constructor context is used only for this first
     * instance, and later ones take itemView.context.
     */
    private var adapter = TelvaViaAdapter(context)

    private var genre: AroundGenre? = null

    fun bindGenre(genre: AroundGenre) {
        this.genre = genre
        // A recycled holder starts a new sub-list, so the previous genre's facilities are not kept.
        adapter = TelvaViaAdapter(itemView.context)
        recyclerView.also {
            it.adapter = adapter
            it.layoutManager =
                LinearLayoutManager(it.context)
            // The decoration is added only when none exists, so rebinding a recycled holder does
            // not stack dividers.
            if (it.itemDecorationCount == 0) it.addItemDecoration(DividerItemDecoration(it.context))
        }
        // An unknown genre code leaves the new adapter empty and keeps the header texts and icon
        // from any earlier bind.
        FacilityGenre.fromGenreCode(genre.genreCode)?.let {
            adapter.addFacilities(genre.items)
            nameText.text = it.title
            // The count is shown as the number followed by 件, for example 12件.
            countText.text = "${genre.itemCount}件"
            iconImage.setImageResource(it.icon)
        }
    }
}
