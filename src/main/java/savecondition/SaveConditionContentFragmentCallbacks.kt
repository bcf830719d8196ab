/*
 * Wraps a SaveConditionContentV2Fragment and drives its condition header. refresh just forwards to
 * the fragment. bindChips pairs the chip labels with the chips built from the condition and adds
 * one row per pair. It highlights the row whose label matches the resolved selection, then darkens
 * the area color and applies it to the header gradient, the condition area view and the view
 * model. It sets the accent color and finally calls onNonEmpty.
 */
package savecondition

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import jp.co.weltalin.android.realestate.R
import core.model.TextLine
import app.listing2.SearchCondition
import app.listing2.conditionChips
import app.listing2.selectionKey
import app.util2.ConditionLabelResolver
import app.util2.PairList
import app.extensions.articleKindColor
import app.extensions.dpToPx

/** Callbacks run by [SaveConditionContentV2Fragment] when its content is refreshed or its chips are loaded. */
class SaveConditionContentFragmentCallbacks(private val fragment: SaveConditionContentV2Fragment) {
        fun refresh() {
            fragment.refreshContent()
        }

        /**
         * Adds one row per chip, with labels as wide as the longest one, marks the selected
         * chip and applies the kind colors to the header and the content view model.
         */
        fun bindChips(
            context: Context,
            chips: PairList<TextLine>,
            condition: SearchCondition,
            root: View,
            layout: LinearLayout,
            areaColor: Int,
            defaultColor: Int,
            rowStyle: Int,
            onNonEmpty: () -> Unit,
        ) {
            // zip pairs the two lists by position and stops at the shorter one, so any extra
            // entries on either side get no row.
            val rows = chips.zip(conditionChips(condition, context))
            // maxOf needs at least one pair.
            val longest = rows.maxOf { fragment.displayLabel(it.first).length }
            // Example: a longest label of 6 characters gives 6 * 11 + 16 = 82, converted with
            // dpToPx below.
            val labelWidth = longest * 11 + 16
            val selected = ConditionLabelResolver.resolve(context, selectionKey(condition))
            // Only the row at index rows.size - 1 is flagged as the last one.
            rows.forEachIndexed { index, row ->
                val view = fragment.addConditionRow(
                    layout,
                    fragment.displayLabel(row.first),
                    row.second,
                    rowStyle,
                    dpToPx(labelWidth),
                    index == rows.size - 1,
                )
                if (selected == row.first) fragment.highlightRow(view)
                row.second.markDisplayed()
            }
            // One darkened color is computed and reused so that the gradient, the area view and
            // the view model all match.
            val darkColor = fragment.darkenColor(areaColor, 0.9f)
            // The gradient view is optional, but condition_area_view on the next line is expected
            // to exist.
            root.findViewById<View>(R.id.gradient_background)?.background = fragment.createGradient(darkColor)
            root.findViewById<View>(R.id.condition_area_view).setBackgroundColor(darkColor)
            fragment.viewModel.updateAreaColor(darkColor)
            val viewModel = fragment.viewModel
            // defaultColor is used when the article kind has no color.
            viewModel.updateAccentColor(articleKindColor(context, condition.articleKind) ?: defaultColor)
            onNonEmpty()
        }
    }
