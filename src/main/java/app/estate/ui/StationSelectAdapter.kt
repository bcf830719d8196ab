/*
 * Drives an ExpandableListView that lists railway lines as groups and their stations as children,
 * drawing check marks, selection styling, line colour strips and, for rent searches, animated
 * horizontal price bars. Rows come from groupList and childList of TreeItem, where isExpanded
 * works as the selection flag and isEnabled as the expand-arrow state. Binding reads lineStations
 * and graphHelper, which the public methods change. updateMaxValue should run before children are
 * drawn so the bars scale against the current maximum, and clearChildValues resets both the
 * maximum and the shown values.
 */
package app.estate.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import app.endpoints.RowType
import app.extensions.ResourceUtils
import app.tabs.layoutWidth
import app.tabs.setLayoutMarginRight
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.search4.Symbol
import inquiry.PriceBarLayout
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import app.util2.StringUtils

class StationSelectAdapter(
    private val context: Context,
    var groupList: List<TreeItem>?,
    var childList: MutableList<MutableList<TreeItem>>?,
    private val mIidTitleL: Int,
    private val mIdTitleM: Int,
    private val mIdTitleS: Int,
    private val mIdItem1: Int,
    private val mIdItem2: Int,
    private val mEstateBgColor: Int,
    listLineStations: List<LineStations>?,
    private val showCheckBox: Boolean,
    private val fragment: TopChildFragment?,
    private val isCross: Boolean = false,
    private val isRent: Boolean = false
) : BaseExpandableListAdapter(), ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener,
    ExpandableListView.OnGroupCollapseListener {
    /**
     * Set in init because it needs the constructor's context.
     */
    private val inflater: LayoutInflater
    /**
     * Lets isGroupSelected mark groups that have no child rows. It is replaced by
     * updateLineStations and narrowed by removeLine.
     */
    private var lineStations: List<LineStations>?
    val graphHelper = PriceBarLayout(context)

    override fun onGroupCollapse(groupPosition: Int) {
    }

    override fun onGroupExpand(groupPosition: Int) {
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // Returning false leaves the click unconsumed, so the list still expands or collapses the
        // group as usual.
        return false
    }

    /**
     * Only swaps the reference. Rows keep their old look until the caller triggers
     * notifyDataSetChanged.
     */
    fun updateLineStations(listLineStations: List<LineStations>) {
        lineStations = listLineStations
    }

    /**
     * Positions the average and maximum marker lines of a line-level row from the bar geometry in
     * graphHelper. If either view is missing from the layout, the method returns and leaves both
     * untouched.
     */
    private fun setStatsLinesVisible(view: View, flg: Boolean) {
        val layoutAverage: View = view.findViewById(R.id.item_line_stats_graph_bar_line_average) ?: return
        val layoutMax: View = view.findViewById(R.id.item_line_stats_graph_bar_line_max) ?: return
        if (graphHelper.isEnabled() && flg)  {
            layoutAverage.visibility = View.VISIBLE
            layoutAverage.setLayoutMarginRight(graphHelper.getBarCenter())
            layoutMax.visibility = View.VISIBLE
            layoutMax.setLayoutMarginRight(graphHelper.getBarRightEdge())
        } else {
            layoutAverage.visibility = View.GONE
            layoutMax.visibility = View.GONE
        }
    }

    /**
     * Has three outcomes: with the graph off only the text value shows; with the graph on and a
     * real value the bar is drawn; with the graph on and no value only the markers and a hyphen or
     * blank show.
     */
    private fun drawHorizontalGraph(view: View, treeItem: TreeItem) {
        val emptyView: TextView = view.findViewById(R.id.item_text_stats_view_empty)
        val graphView: TextView = view.findViewById(R.id.item_text_stats_view)
        val graphLayout: View = view.findViewById(R.id.item_stats_graph_bar)
        val line_average: View = view.findViewById(R.id.item_station_stats_graph_bar_line_average)
        val line_max: View = view.findViewById(R.id.item_station_stats_graph_bar_line_max)
        if (graphHelper.isEnabled()) {
            line_average.setLayoutMarginRight(graphHelper.getBarCenter())
            line_max.setLayoutMarginRight(graphHelper.getBarRightEdge())
            // The hyphen is the placeholder written by clearChildValues, so it counts as no value,
            // the same as null or blank.
            if (!treeItem.extra.isNullOrBlank() && treeItem.extra != Symbol.HYPHEN.value) {
                graphLayout.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
                line_average.visibility = View.VISIBLE
                line_max.visibility = View.VISIBLE
                graphView.visibility = View.VISIBLE
                graphView.text = treeItem.extra
                try {
                    // A null count scales as 0.
                    val barWidth = graphHelper.scalePrice(treeItem.count ?: 0)
                    // Animates only when the target width differs from the current one, and the
                    // return skips the direct assignment below because the animator writes the
                    // final width. Example: a current width of 0 and a target of 120 animates
                    // 0→120 over 500 ms, while a current width of 120 is simply reassigned.
                    if (barWidth != graphLayout.layoutWidth) {
                        // Grow the bar from zero to its new width
                        val animation = ValueAnimator.ofInt(0, barWidth)
                        animation.duration = 500
                        animation.interpolator = DecelerateInterpolator()
                        animation.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation1: ValueAnimator ->
                            updateGraphBar(graphLayout, animation1)
                        })
                        animation.start()
                        return
                    }
                    graphLayout.layoutWidth = barWidth
                } catch (e: Exception) {
                }
            } else {
                // A row with nested children shows only the markers, while a leaf row also shows
                // the hyphen label.
                if (!treeItem.children.isNullOrEmpty()) {
                    emptyView.visibility = View.GONE
                    line_average.visibility = View.VISIBLE
                    line_max.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.VISIBLE
                    emptyView.text = Symbol.HYPHEN.value
                    line_average.visibility = View.VISIBLE
                    line_max.visibility = View.VISIBLE
                }
                graphView.visibility = View.GONE
                graphLayout.visibility = View.GONE
            }
        } else {
            // With the graph disabled, the bar and markers hide and the raw extra text is the only
            // value shown.
            graphLayout.visibility = View.GONE
            emptyView.visibility = View.GONE
            line_average.visibility = View.GONE
            line_max.visibility = View.GONE
            if (!treeItem.extra.isNullOrBlank()) {
                graphView.text = treeItem.extra
                graphView.visibility = View.VISIBLE
            } else {
                graphView.visibility = View.GONE
            }
        }
    }

    private fun updateGraphBar(layoutGraph: View, animation: ValueAnimator) {
        // animatedValue is typed Any, so the Int check guards the width assignment.
        val width = animation.animatedValue
        if (width is Int) {
            layoutGraph.layoutWidth = width
        }
    }

    private fun isGroupAllSelected(gpos: Int): Boolean {
        // An empty or missing child list gives false, so a group without children is never "all
        // selected".
        val list: List<TreeItem>? = childList?.getOrNull(gpos)?.takeIf { it.isNotEmpty() }
        return list != null && list.all { it.isExpanded }
    }

    /**
     * True when any child is selected. Groups without children fall back to the lineStations
     * lookup below.
     */
    private fun isGroupSelected(gpos: Int): Boolean {
        val list = childList?.getOrNull(gpos)
        if (list != null && list.isNotEmpty()) {
            return list.any { it.isExpanded }
        }
        // Without children, the group counts as selected when its line is among the chosen line stations
        val stations = lineStations ?: return false
        return groupList?.getOrNull(gpos)?.summary?.let { summary ->
            stations.any {
                // A line with a null or empty code is skipped, so it cannot match a summary.
                val code = it.line?.code ?: ""
                code.isNotEmpty() && StringUtils.Formatter.isEqual(summary, code)
            }
        } ?: false
    }

    /**
     * Styles a group row by category: annotation rows get the note text, title rows get heading
     * and check styling, and all others are line items. Every category then shares the arrow icon
     * and expansion sync at the end.
     */
    private fun bindGroupItem(group: TreeItem?, groupPosition: Int, groupView: View?, parent: ViewGroup?) {
        if (group == null || groupView == null) {
            return
        }
        if (group.category === RowType.ANNOTATION) {
            groupView.setOnClickListener { onItemClick(groupView) }
            val textView: TextView? = groupView.findViewById(R.id.annotation_text)
            // A click listener on the text makes it take its own taps, so taps on the note do not
            // reach the row listener above.
            textView?.setOnClickListener {  }
            textView?.text = NoticeTexts.averageRentNote
        } else if (group.category === RowType.TITLE_L || group.category === RowType.TITLE_M || group.category === RowType.TITLE_S) {
            val titleView = groupView.findViewById<TextView>(R.id.title_text_view)
            titleView?.setText(group.hint)
            // mEstateBgColor is a colour resource id, also used to tint the arrow below.
            titleView?.setTextColor(ResourceUtils.getColor(this.context, if (this.isRent) R.color.text_gray_color else this.mEstateBgColor))
            val checking = groupView.findViewById<IconTextView>(R.id.icon_check_view)
            if (checking != null) {
                checking.text = StringUtils.Formatter.toIconText(this.context.resources.getString(R.string.icon_check_box))
                if (!showCheckBox) {
                    checking.visibility = View.INVISIBLE
                } else {
                    checking.setTextColor(
                        ContextCompat.getColor(groupView.context, if (!group.isExpanded) R.color.expand_check_box_off_color else R.color.expand_check_box_on_color))
                }
            }
            val textView: TextView? = groupView.findViewById<TextView>(R.id.item_text_view)
            if (textView != null) {
                // Cross searches show description instead of text, and the same rule holds for
                // leaf children.
                textView.text = if (this.isCross) group.description else group.text
                textView.setTypeface(
                    Typeface.DEFAULT,
                    if (group.isExpanded) Typeface.BOLD else Typeface.NORMAL)
                textView.setTextColor(
                    ContextCompat.getColor(groupView.context,
                        if (group.isExpanded) R.color.custom_item_1_font_color else R.color.custom_item_1_font_off_color))
            }
            // Only large titles carry the area heading. areaName must be set before binding, and
            // the name is wrapped in an HTML font colour with a fixed suffix.
            if (group.category === RowType.TITLE_L) {
                val roomLayoutText: TextView = groupView.findViewById(R.id.room_layout_text)
                if (StringUtils.Formatter.lengthOf(this.areaName) > 0) {
                    val areaTxtDesc = (StringBuilder().append("<FONT COLOR=\"#008252\">").append(this.areaName)
                        .append("</FONT>の相場")).toString()
                    roomLayoutText.text = HtmlCompat.fromHtml(areaTxtDesc, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    roomLayoutText.visibility = View.VISIBLE
                } else {
                    roomLayoutText.visibility = View.GONE
                }
            }
        } else {
            // A line item counts as fully checked when all of its children are selected or it is
            // flagged itself.
            val flg = isGroupAllSelected(groupPosition) || group.isExpanded
            val checking = groupView.findViewById<IconTextView>(R.id.icon_check_view)
            if (checking != null) {
                checking.text = StringUtils.Formatter.toIconText(this.context.resources.getString(R.string.icon_check_box))
                if (!showCheckBox) {
                    checking.visibility = View.INVISIBLE
                } else if (flg) {
                    checking.setTextColor(ContextCompat.getColor(groupView.context, R.color.expand_check_box_on_color))
                    // Binding writes back into the data: once all children are selected, the group
                    // itself becomes selected and stays so even if a child is later cleared. This
                    // happens only while check boxes are shown.
                    group.isExpanded = true
                } else {
                    checking.setTextColor(
                        ContextCompat.getColor(groupView.context,
                            (if (group.isExpanded) R.color.expand_check_box_on_color else R.color.expand_check_box_off_color)))
                }
            }
            val textView2: TextView? = groupView.findViewById<TextView>(R.id.item_text_view)
            if (textView2 != null) {
                textView2.setText(group.text)
                // Partial selection gives dark text in normal weight, and only full selection is
                // bold. Example: with 1 of 3 children selected, selected is true and flg is false,
                // so the text is normal and dark.
                val selected = isGroupSelected(groupPosition) || group.isExpanded
                if (selected) {
                    textView2.setTypeface(Typeface.DEFAULT, if (flg) Typeface.BOLD else Typeface.NORMAL)
                    textView2.setTextColor(ContextCompat.getColor(groupView.context, R.color.custom_item_1_font_color))
                } else {
                    textView2.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    // Unselected lines whose subtitle is "0" get the zero colour.
                    textView2.setTextColor(
                        ContextCompat.getColor(groupView.context, (if (StringUtils.Formatter.isEqual(group.subtitle, "0")) R.color.custom_item_1_font_zero_color else  R.color.custom_item_1_font_off_color)))
                }
            }
        }
        // isEnabled true shows the down arrow untinted, and false shows the up arrow tinted.
        // onExpandArrowClick sets false when it expands, so false means open.
        val iconView = groupView.findViewById<ImageView>(R.id.icon_image_view) ?: return
        if (group.isEnabled) {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.line_down, null))
            iconView.clearColorFilter()
        } else {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.line_up, null))
            iconView.setColorFilter(ContextCompat.getColor(groupView.context, this.mEstateBgColor))
        }
        // For flagged groups, binding forces the list's expansion to match isEnabled and shows the
        // marker lines only while the group is open.
        if (group.isFlagged && parent != null && parent is ExpandableListView) {
            if (group.isEnabled) {
                (parent as ExpandableListView).collapseGroup(groupPosition)
            } else {
                (parent as ExpandableListView).expandGroup(groupPosition)
            }
            setStatsLinesVisible(groupView, !group.isEnabled)
        }
    }

    /**
     * For rent, the graph is drawn first. Leaf children then get check and selection styling,
     * while children that have their own children render as dimmed parent rows with a plus icon.
     */
    private fun bindChildItem(child: TreeItem?, childView: View) {
        if (child == null) {
            return
        }
        if (this.isRent) {
            drawHorizontalGraph(childView, child)
        }
        if (child.children.isNullOrEmpty()) {
            val checking = childView.findViewById<IconTextView>(R.id.icon_check_view)
            if (checking != null) {
                checking.text = StringUtils.Formatter.toIconText(this.context.resources.getString(R.string.icon_check_box))
                if (!showCheckBox) {
                    checking.visibility = View.INVISIBLE
                }
                else  {
                    checking.setTextColor(ContextCompat.getColor(childView.context, if (child.isExpanded) R.color.expand_check_box_on_color else R.color.expand_check_box_off_color))
                }
            }
            var textView2: TextView? = childView.findViewById(R.id.item_text_view)
            if (textView2 != null) {
                textView2.text =  if (isCross)  child.description  else child.text
                if (child.isExpanded) {
                    textView2.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    textView2.setTextColor(ContextCompat.getColor(childView.context, R.color.custom_item_1_font_color))
                } else {
                    textView2.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    textView2.setTextColor(ContextCompat.getColor(childView.context, if (StringUtils.Formatter.isEqual(child.subtitle, "0") && !isCross) R.color.custom_item_1_font_zero_color  else  R.color.custom_item_1_font_off_color))
                }
            }
            // This reuses the view that drawHorizontalGraph already handled and overrides its
            // visibility: any non-blank extra shows, including the hyphen placeholder.
            textView2 = childView.findViewById<TextView>(R.id.item_text_stats_view)
            if (textView2 != null) {
                if (child.extra.isNullOrBlank()) {
                    textView2.visibility = View.GONE
                } else {
                    textView2.text = child.extra
                    textView2.visibility = View.VISIBLE
                }
            }
            return
        }

        val checking = childView.findViewById<IconTextView>(R.id.icon_check_view)
        // Parent rows show a plus icon instead of a check box. The icon stays visible even when
        // showCheckBox is false.
        checking.text = StringUtils.Formatter.toIconText(this.context.resources.getString(R.string.icon_plus_bg_black))
        if (!showCheckBox) {
            checking.visibility = View.VISIBLE
        }
        checking.setTextColor(ContextCompat.getColor(childView.context, R.color.expand_check_box_off_color))
        val textView = childView.findViewById<TextView>(R.id.item_text_view)
        textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        textView.setTextColor(ContextCompat.getColor(childView.context, R.color.custom_item_1_font_zero_color))

        // A parent row is dimmed only while every child reports zero
        val flg = child.children?.any { con -> !StringUtils.Formatter.isEqual(con.subtitle, "0") } ?: false
        if (flg) {
            textView.setTextColor(ContextCompat.getColor(childView.context, R.color.custom_item_1_font_off_color))
        }
        // Parent rows show note instead of text or description.
        textView.setText(child.note)

        val emptyView = childView.findViewById<TextView>(R.id.item_text_stats_view)
        if (emptyView != null) {
            // Parent rows never show a value, even after drawHorizontalGraph has run for rent.
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Picks the layout by the group's category. Any other category returns null, which
     * getGroupView turns into an IllegalStateException.
     */
    private fun createGroupView(groupPosition: Int, parent: ViewGroup): View? {
        val group = getGroup(groupPosition)
        if (group == null) {
            return null
        }

        val view: View? = when (group.category) {
            RowType.TITLE_L  -> inflater.inflate(mIidTitleL, parent, false)
            RowType.TITLE_M  -> inflater.inflate(mIdTitleM, parent, false)
            RowType.TITLE_S  -> inflater.inflate(mIdTitleS, parent, false)
            RowType.ITEM_1   -> inflater.inflate(mIdItem1, parent, false)
            RowType.ITEM_2   -> inflater.inflate(mIdItem2, parent, false)
            RowType.ANNOTATION  -> inflater.inflate(R.layout.station_select_list_item_annotation, parent, false)
            else -> null
        }
        if (view == null) {
            return null
        }
        if (group.category == RowType.ITEM_1) {
            val colorView = view.findViewById<View>(R.id.item_color_area)
            // The colour strip comes from the rail line colour table keyed by the group summary,
            // with a fixed fallback when the line is absent. Color.parseColor throws on a
            // malformed colour string.
            val color = PropertyCodes.getRailLineColors()[group.summary]
            colorView.setBackgroundColor(Color.parseColor(color ?: "#A8A39D"))
            val iconView = view.findViewById<ImageView>(R.id.icon_image_view)
            if (iconView == null) {
                return view
            }
            iconView.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.line_down, null))
            val iconArea = view.findViewById<View>(R.id.icon_image_view_area)
            // Only the arrow area toggles expansion, and touching it also highlights the whole
            // row.
            iconArea.setOnClickListener { clicked -> onExpandArrowClick(parent, this, groupPosition, clicked) }
            iconArea.setOnTouchListener { v: View, event : MotionEvent   -> onTouchHighlight(view, this, v, event)}
        }
        return view
    }

    /**
     * Searches parent's subtree for the list by id. If nothing is found, only the redraw happens.
     * Example: a group with isEnabled true becomes false and is expanded, and a second tap
     * reverses both.
     */
    private fun onExpandArrowClick(parent: ViewGroup, adapter: StationSelectAdapter, groupPosition: Int, view : View  ) {
        val expandList = parent.findViewById<ExpandableListView>(R.id.list_item_station_select_expand_arrow)
        if (expandList != null) {
            val group = adapter.getGroup(groupPosition)
            if (group == null) {
                return
            }
            if (group.isEnabled) {
                group.isEnabled = false
                expandList.expandGroup(groupPosition)
            } else {
                group.isEnabled = true
                expandList.collapseGroup(groupPosition)
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun onTouchHighlight(view: View, adapter: StationSelectAdapter, v: View, event: MotionEvent): Boolean {
        // Only the masked action values 0 and 3 change the row background, and any other action
        // leaves it unchanged. Returning false leaves the touch unconsumed, so the click listener
        // still receives it.
        when (event.action and 255) {
            0 -> {
                view.setBackgroundColor(ContextCompat.getColor(adapter.context, R.color.details_favorite_on_gray_color))
            }
            3 -> {
                view.setBackgroundColor(ContextCompat.getColor(adapter.context, R.color.white))
            }
        }
        return false
    }

    /**
     * Children have no annotation layout, so an annotation child or a null child yields null and
     * getChildView throws.
     */
    private fun createChildView(groupPosition: Int, childPosition: Int, parent: ViewGroup): View? {
        val child = getChild(groupPosition, childPosition)

        var view: View? = null
        when (child?.category) {
            RowType.TITLE_L  -> view = inflater.inflate(mIidTitleL, parent, false)
            RowType.TITLE_M  -> view = inflater.inflate(mIdTitleM, parent, false)
            RowType.TITLE_S  -> view = inflater.inflate(mIdTitleS, parent, false)
            RowType.ITEM_1   -> view = inflater.inflate(mIdItem1, parent, false)
            RowType.ITEM_2   -> view = inflater.inflate(mIdItem2, parent, false)
            else -> {}
        }
        return view
    }

    override fun getChild(groupPosition: Int, childPosition: Int): TreeItem? {
        return childList?.getOrNull(groupPosition)?.getOrNull(childPosition)
    }

    /**
     * Ids are plain positions within the group.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createChildView(groupPosition, childPosition, parent)
        if(view == null) throw IllegalStateException("newChildView result must not be null.")
        bindChildItem(getChild(groupPosition, childPosition), view)
        // The untagged slot holds the group position and the keyed slot holds the child position,
        // so click handlers can recover both from the row view.
        view.setTag(groupPosition);
        view.setTag(R.string.station_lastselect, childPosition);
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A missing group or a null childList reports no children.
        return childList?.getOrNull(groupPosition)?.size ?: 0
    }

    override fun getGroup(groupPosition: Int): TreeItem? {
        return groupList?.let { list ->
            list.getOrNull(groupPosition)
        }
    }

    override fun getGroupCount(): Int {
        return groupList?.size ?: 0
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // Both branches inflate a new row, so each call binds a fresh view whatever convertView
        // holds.
        val view: View? = if (convertView == null) {
            createGroupView(groupPosition, parent)
        } else {
            createGroupView(groupPosition, parent)
        }
        if (view == null) throw IllegalStateException("newGroupView result must not be null.")
        bindGroupItem(getGroup(groupPosition), groupPosition, groupView = view, parent = parent)
        view.setTag(groupPosition)
        return view
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Every child accepts clicks, so the list's child click listener fires for every row.
        return true
    }

    private fun onItemClick(view: View) {
    }

    /**
     * A null or blank code is ignored. A null lineStations becomes an empty list. No redraw is
     * triggered.
     */
    fun removeLine(lineCode: String?) {
        if (lineCode.isNullOrBlank()) return
        lineStations = lineStations?.filter {
            it.line?.code != lineCode
        } ?: emptyList()
    }

    /**
     * Resets the scale and sets every child's value to the hyphen placeholder, so the next bind
     * shows no bars and the lines show a hyphen label.
     */
    fun clearChildValues() {
        graphHelper.resetMaxPrice()
        this.childList?.let {
            for (item in it.flatten()) {
                item.extra = Symbol.HYPHEN.value
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Scans every child across all groups, counting null as 0, and a null or empty childList gives
     * 0. Example: counts 80000, null and 120000 give a maximum of 120000 for scalePrice.
     */
    fun updateMaxValue() {
        graphHelper.resetMaxPrice()
        val maxValue: Int = childList?.let {
            it.flatten().map { item ->
                item.count ?: 0
            }.maxOrNull()
        } ?: 0
        graphHelper.updateMaxPrice(maxValue)
        notifyDataSetChanged()
    }

    /**
     * Runs after graphHelper is built. Without a passed list, the application context must be an
     * IntentManager, or the cast throws.
     */
    init {
        inflater = LayoutInflater.from(context)
        lineStations = listLineStations
            ?: (context.applicationContext as IntentManager).lineStations
    }

    /**
     * Read only when a large title binds, so set it before notifyDataSetChanged.
     */
    var areaName: String? = null

}
