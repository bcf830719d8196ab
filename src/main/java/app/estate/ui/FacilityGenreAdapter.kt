/*
 * Lists every genre passed to setGenres, one row each through TelvaViaViewHolder2.bindGenre. Only
 * genres with a positive itemCount are clickable. A click sends the bound position to the
 * PositionListener set through setFacilitiesListener; with no listener, clicks do nothing.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.telvavia.PositionListener
import aireport.SurroundingContext.AroundGenre
import jp.co.weltalin.android.realestate.R

class FacilityGenreAdapter(private val context: Context) : RecyclerView.Adapter<TelvaViaViewHolder2>() {
    /**
     * setGenres stores the caller's list by reference rather than copying it.
     */
    private var genres: List<AroundGenre> = listOf()
    private var facilitiesListener: PositionListener? = null

    override fun onBindViewHolder(holder: TelvaViaViewHolder2, position: Int) {
        val genre = genres.getOrNull(position) ?: return
        holder.bindGenre(genre)
        // The click listener is set or cleared on every bind because recycled row views keep their
        // old one; clearing it for zero-count genres stops a reused row from staying clickable.
        if (genre.itemCount > 0) {
            // The position is captured at bind time, so it is the position the row had when last
            // bound.
            holder.itemView.setOnClickListener { v -> onFacilityClick(this, position, v) }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TelvaViaViewHolder2 {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.ai_report_around_facility_item_view, parent, false)
        return TelvaViaViewHolder2(context, view)
    }

    fun setGenres(genres: List<AroundGenre>) {
        this.genres = genres
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    fun setFacilitiesListener(facilitiesListener: PositionListener) {
        this.facilitiesListener = facilitiesListener
    }

    private fun onFacilityClick(adapter: FacilityGenreAdapter, position: Int, v: View) {
        // The listener is read at click time, so one set after binding still receives the clicks.
        val listener = adapter.facilitiesListener
        listener?.onPositionSelected(position)
    }
}
