/*
 * Shows a list of anchor texts as RecyclerView rows and reports a tapped row by its position.
 * setTexts replaces the whole list and rebinds every row. Until setAnchorLinkListener is called,
 * taps do nothing because the listener is null.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.telvavia.IndexCallback
import jp.co.weltalin.android.realestate.R

class AnchorLinkAdapter(private val context: Context) :
    RecyclerView.Adapter<AnchorViewHolder>() {

    private var texts: List<String> = emptyList()
    private var listener: IndexCallback? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AnchorViewHolder {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(
            R.layout.ai_report_anchor_item,
            parent,
            false
        )
        return AnchorViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: AnchorViewHolder, position: Int) {
        // getOrNull with orEmpty binds a blank row instead of throwing when the position is past
        // the end of texts.
        val text = texts.getOrNull(position).orEmpty()
        holder.setContentText(text)
        holder.itemView.setOnClickListener {
            // Reports the position captured at bind time; setTexts rebinds every row, so it
            // matches the current texts.
            listener?.acceptIndex(position)
        }
    }

    fun setAnchorLinkListener(anchorLinkListener: IndexCallback) {
        listener = anchorLinkListener
    }

    override fun getItemCount(): Int = texts.size

    fun setTexts(texts: List<String>) {
        this.texts = texts
        notifyDataSetChanged()
    }
}
