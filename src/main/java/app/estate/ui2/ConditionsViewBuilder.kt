/*
 * Fills the basic and select condition containers of a layout with one inflated row per condition,
 * each row showing a label and a value text capped at a line count. When a row's text is
 * ellipsized, an opener icon appears, and tapping it toggles between the capped line count and 99
 * lines. Expanded rows are remembered as "position_label" keys in openerKeys, so rows rebuilt with
 * the same set start expanded.
 */
package app.estate.ui2

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.listing2.SearchCondition
import app.listing2.basicConditionLabels
import app.listing2.buildConditionSummary
import app.util2.StringUtils
import core.model.TextLine
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView

class ConditionsViewBuilder {
    /**
     * Holds the keys of rows the user expanded; the two-argument constructor replaces it with the
     * caller's set, so the state outlives this builder.
     */
    private var openerKeys: MutableSet<String> = HashSet()
    private var position: Int
    /**
     * Passed to basicConditionLabels; it is false from the one-argument constructor and true from
     * the two-argument one.
     */
    private var validateOnly: Boolean

    constructor(position: Int) {
        this.position = position
        validateOnly = false
    }

    constructor(position: Int, openerKeys: MutableSet<String>) {
        this.position = position
        this.openerKeys = openerKeys
        validateOnly = true
    }

    fun bindConditions(
        view: View,
        conditions: SearchCondition
    ) {
        val basicContainerView = view.findViewById<View>(R.id.basic_search_conditions) as LinearLayout
        // Labels arrive through a callback, and each pair is a kind label and a TextLine rendered
        // as one row.
        basicConditionLabels(conditions, view.context, validateOnly = validateOnly) { labels ->
            for (label in labels) {
                addConditionRow(basicContainerView, label.first, label.second)
            }
        }
        val selectSearchView =
            view.findViewById<View>(R.id.select_search_conditions) as LinearLayout
        buildConditionSummary(conditions, view.context).forEach {
            addConditionRow(
                selectSearchView,
                it.first,
                it.second
            )
        }
    }

    private fun addConditionRow(
        parent: LinearLayout,
        label: String,
        summary: TextLine
    ) {
        // The row starts with an empty value and summary.line as its line cap, and the values text
        // is then overwritten with summary.value.
        val itemView = createRow(parent.context, label, "", summary.line)
        val valuesView = itemView.findViewById<View>(R.id.values) as TextView
        valuesView.text = summary.value
        parent.addView(itemView)
    }

    private fun createRow(
        ctx: Context,
        label: String,
        conditionValue: String,
        maxLine: Int
    ): LinearLayout {
        val conditionValues: MutableSet<String> = HashSet()
        conditionValues.add(conditionValue)
        return createRow(ctx, label, conditionValues, maxLine)
    }

    private fun createRow(
        ctx: Context,
        label: String,
        conditionValues: Set<String>,
        ellipsisizeMaxLine: Int
    ): LinearLayout {
        val inflater = LayoutInflater.from(ctx)
        val rowLayout =
            inflater.inflate(R.layout.search_conditions_item, null) as LinearLayout
        val kindView = rowLayout.findViewById<View>(R.id.kind) as TextView
        kindView.text = label
        val valuesView =
            rowLayout.findViewById<View>(R.id.values) as TextView
        // conditionValues is a HashSet here, so duplicate values collapse and the order of the
        // joined words is not fixed.
        valuesView.text = TextUtils.join(" ", conditionValues)
        valuesView.setTextColor(
            ContextCompat.getColor(
                ctx,
                R.color.slide_font_color_on
            )
        )
        valuesView.ellipsize = TextUtils.TruncateAt.END
        valuesView.maxLines = ellipsisizeMaxLine
        val openerView =
            rowLayout.findViewById<View>(R.id.opener) as IconTextView
        // INVISIBLE, unlike GONE, keeps the opener's space, so showing it later does not shift the
        // other views.
        openerView.visibility = View.INVISIBLE
        // Key of the opened state, per list position and condition kind
        val openerKey = position.toString() + "_" + label
        // Show the opener once the values text has been ellipsized
        valuesView.addOnLayoutChangeListener(View.OnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            if (valuesView.layout.text.toString().contains("…")) {
                openerView.visibility = View.VISIBLE
            }
        })

        // Toggles the row: removing the key restores the END ellipsis and the original cap, and
        // adding it raises the cap to 99 lines; the icon flips to match.
        openerView.setOnClickListener(View.OnClickListener { v: View? ->
            if (openerKeys.contains(openerKey)) {
                openerKeys.remove(openerKey)
                valuesView.ellipsize = TextUtils.TruncateAt.END
                valuesView.maxLines = ellipsisizeMaxLine
                openerView.text =
                    StringUtils.toIconText(ctx.resources.getString(R.string.icon_indicator_close))
            } else {
                openerKeys.add(openerKey)
                valuesView.maxLines = 99
                openerView.text =
                    StringUtils.toIconText(ctx.resources.getString(R.string.icon_indicator_open))
            }
        })

        // Restores the state of a rebuilt row, for example when key "0_Area" is already in
        // openerKeys: the row starts at 99 lines with the opener visible at once, since expanded
        // text may show no ellipsis for the layout listener to find.
        if (openerKeys.contains(openerKey)) {
            valuesView.maxLines = 99
            openerView.visibility = View.VISIBLE
            openerView.text =
                StringUtils.toIconText(ctx.resources.getString(R.string.icon_indicator_open))
        } else {
            openerView.text =
                StringUtils.toIconText(ctx.resources.getString(R.string.icon_indicator_close))
        }
        return rowLayout
    }
}
