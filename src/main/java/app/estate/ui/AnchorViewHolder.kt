/*
 * Holds an anchor row's text view, looked up once when the holder is built, so the adapter can set
 * its text on each bind.
 */
package app.estate.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R

// アンカー項目用のビューホルダ
class AnchorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val contentText: TextView

    init {
        contentText = itemView.findViewById<View>(R.id.anchor_item_content_text) as TextView
    }

    fun setContentText(text: String) {
        contentText.text = text
    }

}
