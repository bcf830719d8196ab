/*
 * Shows one row per surrounding-facility genre that has at least one item, each bound through
 * TelvaViaDetailViewHolder.bindGenre. The list starts empty, so nothing appears until
 * setVisibleGenres is called. That call rebuilds the list and refreshes the whole RecyclerView.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import aireport.SurroundingContext.AroundGenre
import jp.co.weltalin.android.realestate.R
import java.util.ArrayList

class FacilityDetailAdapter(
    private val context: Context
) : RecyclerView.Adapter<TelvaViaDetailViewHolder>() {

    private var genres: MutableList<AroundGenre> = mutableListOf()


    override fun onBindViewHolder(holder: TelvaViaDetailViewHolder, position: Int) {
        // getOrNull skips binding for a position past the end instead of throwing.
        val genre = genres.getOrNull(position) ?: return
        holder.bindGenre(genre)
    }

    fun setVisibleGenres(genres: List<AroundGenre>) {
        // A new list replaces the old one, and genres with an itemCount of 0 or less are dropped,
        // so counts of 3, 0 and 1 leave two rows.
        this.genres = ArrayList<AroundGenre>()
        for (item in genres) {
            if (item.itemCount > 0) {
                this.genres.add(item)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TelvaViaDetailViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.ai_report_around_facility_detail_item_view, parent, false)
        return TelvaViaDetailViewHolder(view, context)
    }

    override fun getItemCount(): Int {
        return genres.size
    }
}
