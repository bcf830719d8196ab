/*
 * A RecyclerView view holder that also keeps a reference to a parent ViewGroup.
 */
package app.tabs

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class ParentViewHolder(
    itemView: View,
    val parentView: ViewGroup
) : RecyclerView.ViewHolder(itemView)
