/*
 * Feeds a ListView from a flat list of TreeItem rows, where each item's category picks both the
 * layout to inflate and how the row is filled. getView inflates a view through createView and then
 * fills it with bindView: titles, check icons, item text and, for ITEM_1 rows, statistics through
 * bindStats. Callers set graphMode, maxStat, barWidth and roomName before rows are drawn. In graph
 * mode the statistics become an animated bar scaled against maxStat; otherwise they are plain
 * text. crossFlag changes which text an ITEM_1 row shows, and rentalFlag picks other colours and
 * the annotation layout.
 */
package app.estate.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.DecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.endpoints.RowType
import app.search4.NoticeTexts
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * The five layout IDs map to TITLE_L, TITLE_M, TITLE_S, ITEM_1 and ITEM_2 rows in that order;
 * checkBoxVisible false hides the check icon, as INVISIBLE on ITEM_1 rows and GONE on ITEM_2 rows.
 */
class TitledItemAdapter(
    private val context: Context,
    items: List<TreeItem>?,
    private val titleLId: Int,
    private val titleMId: Int,
    private val titleSId: Int,
    private val item1Id: Int,
    private val item2Id: Int,
    private val checkBoxVisible: Boolean,
    private val crossFlag: Boolean = false,
    private val rentalFlag: Boolean = false,
): BaseAdapter() {

    /**
     * Every method except getCount reads this with !!, so it must be non-null and hold the
     * requested position whenever the list asks for a row.
     */
    public var items: List<TreeItem>? = items

    // グラフ描画用
    public var barWidth = 500
    /**
     * When true, ITEM_1 statistics are drawn as bars and the TITLE_L label uses graph handling; it
     * is read at bind time, so it affects rows drawn after it is set.
     */
    public var graphMode = false
    /**
     * Divisor for bar length; zero makes the ratio NaN or infinite, which bindStats turns into an
     * empty bar.
     */
    public var maxStat = 0
    /**
     * Shown in TITLE_L rows as "<roomName>の相場"; null or empty hides that label.
     */
    public var roomName: String? = null
    /**
     * Casts to MarginLayoutParams, so the view's parent must supply margin params; a failed cast
     * here is absorbed by the try in bindStats.
     */
    private fun setRightMargin(view: View, rightMargin: Int) {
        val lp = view.layoutParams as MarginLayoutParams
        lp.rightMargin = rightMargin
        view.layoutParams = lp
    }

    /**
     * Returns null for a view type that matches none of the six RowType codes, and getView passes
     * that null on.
     */
    private fun createView(position: Int, parent: ViewGroup?): View? {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val type = getItemViewType(position)
        return if (type == RowType.TITLE_L.code) {
            inflater.inflate(titleLId, parent, false)
        } else if (type == RowType.TITLE_M.code) {
            inflater.inflate(titleMId, parent, false)
        } else if (type == RowType.TITLE_S.code) {
            inflater.inflate(titleSId, parent, false)
        } else if (type == RowType.ITEM_1.code) {
            inflater.inflate(item1Id, parent, false)
        } else if (type == RowType.ITEM_2.code) {
            inflater.inflate(item2Id, parent, false)
        } else if (type == RowType.ANNOTATION.code) {
            inflater.inflate(annotationLayout, parent, false)
        } else null
    }

    // 色のリソースID
    private val itemFontColor: Int get() =
        if (rentalFlag) R.color.stat_graph_text_color
        else R.color.custom_item_1_font_off_color

    // 色のリソースID
    private val titleFontColor: Int get() =
        if (rentalFlag) R.color.stat_graph_text_custom_title_l_font_color
        else R.color.custom_title_l_font_color

    /**
     * Expects a view inflated by createView for the same position; every branch except the last
     * reads the view with !!.
     */
    private fun bindView(position: Int, view: View?) {
        val item = items!![position]
        val type = getItemViewType(position)
        // This branch matches the category object rather than the view type code. It shows
        // NoticeTexts.averageRentNote and adds click listeners whose handlers are empty.
        if (item.category === RowType.ANNOTATION) {
            view!!.setOnClickListener { onAnnotationClick(it) }
            val messageView = view.findViewById<TextView>(R.id.annotation_text)
            messageView.setOnClickListener { onAnnotationTextClick(it) }
            messageView.text = NoticeTexts.averageRentNote
        } else if (type == RowType.TITLE_L.code) {
            val titleView = view!!.findViewById<TextView>(R.id.title_text_view)
            titleView.text = item.key
            titleView.setTextColor(ContextCompat.getColor(view.context, titleFontColor))
            bindRoomLabel(view)
        } else if (type == RowType.TITLE_M.code) {
            val titleView = view!!.findViewById<TextView>(R.id.title_text_view)
            titleView.text = item.hint
            titleView.setTextColor(ContextCompat.getColor(view.context, titleFontColor))
        } else if (type == RowType.TITLE_S.code) {
            val titleView = view!!.findViewById<TextView>(R.id.title_text_view)
            titleView.text = item.hint
            titleView.setTextColor(ContextCompat.getColor(view.context, titleFontColor))
        } else if (type == RowType.ITEM_1.code) {
            val checkView = view!!.findViewById<IconTextView>(R.id.icon_check_view)
            // INVISIBLE keeps the icon's space in the row, unlike the GONE used for ITEM_2 rows.
            if (!checkBoxVisible) {
                checkView.visibility = View.INVISIBLE
            } else if (item.isExpanded) {
                val checkIcon = StringUtils.toIconText(context.resources.getString(R.string.icon_check_box))
                checkView.text = checkIcon
                checkView.setTextColor(ContextCompat.getColor(view.context, R.color.expand_check_box_on_color))
            } else {
                val blankIcon = StringUtils.toIconText(context.resources.getString(R.string.icon_check_box))
                checkView.text = blankIcon
                checkView.setTextColor(ContextCompat.getColor(view.context, R.color.expand_check_box_off_color))
            }
            val titleView = view.findViewById<TextView>(R.id.item_text_view)
            // With crossFlag the row shows description instead of text.
            if (crossFlag) {
                titleView.text = item.description
            } else {
                titleView.text = item.text
            }
            if (item.isExpanded) {
                titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                titleView.setTextColor(ContextCompat.getColor(view.context, R.color.custom_item_1_font_color))
            } else if (StringUtils.isEqual(item.subtitle, "0") && !crossFlag) {
                titleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                titleView.setTextColor(ContextCompat.getColor(view.context, R.color.custom_item_1_font_zero_color))
            } else {
                titleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                titleView.setTextColor(ContextCompat.getColor(view.context, itemFontColor))
            }
            // Only ITEM_1 rows show statistics.
            bindStats(view, item)
        } else if (type == RowType.ITEM_2.code) {
            val checkView = view!!.findViewById<IconTextView>(R.id.icon_check_view)
            if (!checkBoxVisible) {
                checkView.visibility = View.GONE
            } else if (item.isExpanded) {
                val checkIcon = StringUtils.toIconText(context.resources.getString(R.string.icon_check_box))
                checkView.text = checkIcon
                checkView.setTextColor(ContextCompat.getColor(view.context, R.color.expand_check_box_on_color))
            } else {
                val blankIcon = StringUtils.toIconText(context.resources.getString(R.string.icon_check_box))
                checkView.text = blankIcon
                checkView.setTextColor(ContextCompat.getColor(view.context, R.color.expand_check_box_off_color))
            }
            val titleView = view.findViewById<TextView>(R.id.item_text_view)
            titleView.text = item.text
            if (item.isExpanded) {
                titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                titleView.setTextColor(ContextCompat.getColor(view.context, R.color.custom_item_1_font_color))
            } else {
                titleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                titleView.setTextColor(ContextCompat.getColor(view.context, itemFontColor))
            }
        }
    }

    /**
     * Shows an item's extra text either as plain statistics or, in graph mode, as a label next to
     * a bar scaled by count / maxStat.
     */
    private fun bindStats(view: View, item: TreeItem) {
        val statsView = view.findViewById<TextView>(R.id.item_text_stats_view)
        if (graphMode) {
            // Graph mode with extra text hides the plain statistics view, moves the text to the
            // graph label and animates the bar; without extra text it shows "-".
            if (StringUtils.lengthOf(item.extra) > 0) {
                // 統計表示無し
                statsView.visibility = View.GONE
                val statsLabelView = view.findViewById<TextView>(R.id.item_stats_graph_text)
                statsLabelView.text = item.extra
                // グラフ表示
                try {
                    val barView = view.findViewById<View>(R.id.item_stats_graph_bar)
                    // Example: count 30 and maxStat 60 give 0.5, so the bar grows from 0 to 250
                    // with barWidth 500; a null count counts as 0.
                    var width = (item.count ?: 0).toFloat() / maxStat
                    // Catches NaN (0 / 0), infinity (x / 0) and negative or above-maximum ratios,
                    // all of which give an empty bar.
                    if (width !in 0f..1f) width = 0.toFloat()
                    // 幅の設定バー
                    val va = ValueAnimator.ofInt(0, (barWidth * width).toInt())
                    // アニメーション継続時間の設定
                    va.duration = 500
                    // The duration grows with the bar: 500 ms for an empty bar, 750 ms at 0.5 and
                    // 1000 ms for a full bar.
                    va.duration = (500 + 500 * width).toLong()
                    va.interpolator = DecelerateInterpolator()
                    // アニメーション更新時のリスナー
                    va.addUpdateListener { t: ValueAnimator -> updateBarWidth(barView, t) }
                    va.start()
                    // 点線部分
                    val pointLineView1 = view.findViewById<View>(R.id.item_stats_graph_bar_line_average)
                    // Dotted guide lines get right margins taken from barWidth: with 500 they are
                    // 249 and 499.
                    setRightMargin(pointLineView1, barWidth / 2 - 1)
                    val pointLineView2 = view.findViewById<View>(R.id.item_stats_graph_bar_line_max)
                    setRightMargin(pointLineView2, barWidth - 1)
                } catch (e: Exception) {
                }
            } else {
                statsView.text = "-"
                statsView.visibility = View.VISIBLE
            }
        } else {
            // Outside graph mode the statistics view is shown only when extra has text.
            if (StringUtils.lengthOf(item.extra) > 0) {
                // 統計情報表示あり
                statsView.text = item.extra
                statsView.visibility = View.VISIBLE
            } else {
                // 統計情報非表示
                statsView.visibility = View.GONE
            }
        }
    }

    /**
     * アニメーションでグラフを伸ばしていく
     */
    private fun updateBarWidth(view: View, t: ValueAnimator) {
        // ValueAnimator.ofInt emits Int frames, and each frame is written back as the bar's width.
        val value = t.animatedValue
        if (value is Int) {
            val layoutParams = view.layoutParams
            layoutParams.width = value
            view.layoutParams = layoutParams
        }
    }

    /**
     * rentalFlag picks the rent annotation layout; createView inflates it for ANNOTATION rows.
     */
    private val annotationLayout: Int get() = if (rentalFlag) R.layout.city_select_list_item_annotation_rent else R.layout.station_select_list_item_annotation

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The item's category code is the view type; ListView expects it in 0 until
     * getViewTypeCount(), and a null category throws here.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items!![position]
        return item.category!!.code
    }

    /**
     * One view type for each RowType value.
     */
    override fun getViewTypeCount(): Int {
        return RowType.values().size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        // Both branches inflate a new view, so convertView is not reused and each row is bound
        // from scratch.
        if (view == null) {
            view = createView(position, parent)
        } else {
            view = createView(position, parent)
        }
        bindView(position, view)
        view?.tag = position
        return view
    }

    // 部屋名の相場ラベルを設定する
    fun bindRoomLabel(customItemView: View) {
        // Needs room_layout_text and stats_base_text in the TITLE_L layout; stats_base_text is
        // hidden only outside graph mode.
        val customItemRoomView = customItemView.findViewById<TextView>(R.id.room_layout_text)
        val statsBaseText = customItemView.findViewById<TextView>(R.id.stats_base_text)
        if (graphMode) {
            if (StringUtils.lengthOf(roomName) > 0) {
                // roomName is wrapped in a FONT tag and parsed as HTML. For example, 1LDK gives
                // "1LDKの相場" with 1LDK in colour.
                customItemRoomView.text = HtmlCompat.fromHtml("<FONT COLOR=\"#008252\">" + roomName + "</FONT>の相場", HtmlCompat.FROM_HTML_MODE_COMPACT)
                customItemRoomView.visibility = View.VISIBLE
            } else {
                customItemRoomView.visibility = View.GONE
            }
        } else {
            statsBaseText.visibility = View.GONE
            if (StringUtils.lengthOf(roomName) > 0) {
                customItemRoomView.text = HtmlCompat.fromHtml("<FONT COLOR=\"#008252\">" + roomName + "</FONT>の相場", HtmlCompat.FROM_HTML_MODE_COMPACT)
                customItemRoomView.visibility = View.VISIBLE
            } else {
                customItemRoomView.visibility = View.GONE
            }
        }
    }

    /**
     * Annotationのビュー要素がクリックされた際の処理（何もしない）
     */
    private fun onAnnotationClick(annotaionView: View) {
    }

    /**
     * Annotationのテキスト要素がクリックされた際の処理（何もしない）
     */
    private fun onAnnotationTextClick(view: View) {
    }
}
