/*
 * Lists information entries (PinCardState) as rows that expand and collapse. Each row shows a
 * title, a date and spannable details. An expanded or read row shows an open or close indicator,
 * and an unread row shows a round marker. Row views are recycled through a view holder stored as
 * the tag of the row's header layout. A header click finds the holder through that tag and toggles
 * the item. The first time an unread item is opened, it is marked read, the activity's unread
 * count is lowered, and a FavoriteRequest is added to the listing store.
 */
package app.estate.ui

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.search.FavoriteRequest
import app.util2.DateUtils
import app.util2.StringUtils
import java.text.ParseException
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.widget.IconTextView

class InformationListAdapter(private val topActivity: TopActivity?, context: Context) : BaseAdapter() {

    private val inflater: LayoutInflater
    /**
     * Must be set through setInformationList before the list view asks for a count or a row,
     * because those methods dereference it with !!.
     */
    private var informationList: List<PinCardState>? = null

    /**
     * Caches one row's views, plus the colors and indicator strings it needs. All of these are
     * filled in by inflate, so inflate must run before any setter.
     */
    class InformationViewHolder {
        private lateinit var headerLayout: View
        private lateinit var infoIcon: IconTextView
        private lateinit var titleView: TextView
        private lateinit var dateView: TextView
        private lateinit var detailsView: TextView

        private lateinit var openIndicator: String
        private lateinit var closeIndicator: String
        private var sankakuColor: Int = 0

        private var maruColor: Int = 0
        private lateinit var maruIndicator: String

        fun setDate(dateStr: String?) {
            dateView.text = dateStr
        }

        fun setDetails(details: SpannableStringBuilder?) {
            detailsView.text = details
        }

        /**
         * Collapsing is shown as the read state: close indicator, with details hidden. Expanding
         * shows the open indicator and the details.
         */
        fun setExpanded(bExpanded: Boolean) {
            if (!bExpanded) {
                setRead(true)
            } else {
                infoIcon.setTextColor(sankakuColor)
                infoIcon.setTextSize(20f)
                infoIcon.text = openIndicator
                detailsView.visibility = View.VISIBLE
            }
        }

        fun inflate(inflater: LayoutInflater, root: ViewGroup?, attachToRoot: Boolean): View {
            val view = inflater.inflate(R.layout.information_list_item, root, attachToRoot)
            headerLayout = view.findViewById(R.id.info_item_header_layout)
            // The holder is stored on the header layout, not the row root, because the header is
            // both what getView looks up on reuse and the view passed to the click handler.
            headerLayout.tag = this
            infoIcon = view.findViewById(R.id.infoTextView)
            titleView = view.findViewById(R.id.titleTextView)
            dateView = view.findViewById(R.id.dateTextView)
            detailsView = view.findViewById(R.id.detailsTextView)
            detailsView.movementMethod = LinkMovementMethod.getInstance()
            // A non-null parent is required here; it supplies the context for colors and strings.
            val context = root!!.context
            sankakuColor = ContextCompat.getColor(context, R.color.information_sankaku_color)
            openIndicator = StringUtils.toIconText(context.resources.getString(R.string.icon_indicator_open))
            closeIndicator = StringUtils.toIconText(context.resources.getString(R.string.icon_indicator_close))
            maruColor = ContextCompat.getColor(context, R.color.information_maru_color)
            maruIndicator = context.resources.getString(R.string.icon_maru)
            return view
        }

        fun setOnHeaderClickListener(listener: View.OnClickListener?) {
            headerLayout.setOnClickListener(listener)
        }

        fun setRead(bRead: Boolean) {
            // Read rows use the close indicator at 20sp in one color. Unread rows use the round
            // marker at 14sp in the other color. Both states hide the details.
            if (bRead) {
                infoIcon.setTextColor(sankakuColor)
                infoIcon.setTextSize(20f)
                infoIcon.text = closeIndicator
            } else {
                infoIcon.setTextColor(maruColor)
                infoIcon.setTextSize(14f)
                infoIcon.text = maruIndicator
            }
            detailsView.visibility = View.GONE
        }

        fun setTitle(title: String?) {
            titleView.text = title
        }
    }

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun setInformationList(informationList: List<PinCardState>) {
        this.informationList = informationList
    }

    override fun getCount(): Int {
        return informationList!!.size
    }

    override fun getItem(position: Int): PinCardState {
        return informationList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, inView: View?, parent: ViewGroup?): View {
        val item = informationList!![position]
        var convertView = inView
        val holder: InformationViewHolder
        // A recycled row already carries its holder on its header tag, so only new rows are
        // inflated.
        if (convertView == null) {
            holder = InformationViewHolder()
            convertView = holder.inflate(inflater, parent, false)
        } else {
            holder = convertView.findViewById<View>(R.id.info_item_header_layout).tag as InformationViewHolder
        }
        // The price field supplies the title text, and the address field supplies the date below.
        holder.setTitle(item.price)
        try {
            // Parses item.address and formats it with the same pattern. On a ParseException the
            // date view is cleared.
            holder.setDate(DateUtils.formatDate(DateUtils.parseDate(item.address, "yyyy/MM/dd"), "yyyy/MM/dd"))
        } catch (unused: ParseException) {
            holder.setDate(null)
        }
        holder.setDetails(item.spannableText)
        // An expanded item stays open across rebinds. Otherwise highlighted decides between the
        // read and unread appearance.
        if (item.selected) {
            holder.setExpanded(true)
        } else {
            holder.setRead(item.highlighted)
        }
        // The listener is created once and cached on the item, so rebinding a recycled row reuses
        // it instead of allocating a new one.
        if (item.clickListener == null) {
            item.clickListener = View.OnClickListener { v -> onItemClick(item, this@InformationListAdapter, v) }
        }
        holder.setOnHeaderClickListener(item.clickListener)
        return convertView!!
    }

    companion object {
        /**
         * Toggles the item's selected state. If the item was open, it only collapses. When an
         * unhighlighted item is opened and an activity is present, the unread count is lowered but
         * not below zero, the item is marked highlighted, and a request is stored that uses title
         * as informationId and address as displayFrom. Without an activity, the item expands but
         * stays unhighlighted.
         */
        private fun onItemClick(item: PinCardState, adapter: InformationListAdapter, v: View) {
            val holder = v.tag as InformationViewHolder
            if (item.selected) {
                item.selected = false
                holder.setExpanded(false)
                return
            }
            item.selected = true
            holder.setExpanded(true)
            if (!item.highlighted) {
                val activity = adapter.topActivity
                if (activity != null) {
                    if (activity.unreadCount > 0) {
                        activity.unreadCount--
                    }
                    item.highlighted = true
                    // If the manager or its listing store is null, the request is built but not
                    // added.
                    val favoriteTable = (activity.applicationContext as IntentManager).realEstateManager?.listingStore
                    val request = FavoriteRequest()
                    request.informationId = item.title
                    request.displayFrom = item.address
                    request.createDate = DateUtils.currentTimeMillisString()
                    favoriteTable?.add(request)
                }
            }
        }
    }
}
