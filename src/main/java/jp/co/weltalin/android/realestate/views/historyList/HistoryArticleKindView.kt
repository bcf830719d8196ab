/*
 * Shows up to six estate-kind labels in a view group inflated from a layout. The constructor
 * inflates the layout into this view and collects its six label views in a fixed order.
 * setEstateKinds hands the list to the private setup method, which writes the label of the nth
 * kind into the nth view and makes that view visible. Kinds past the sixth are dropped.
 */
package jp.co.weltalin.android.realestate.views.historyList

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.endpoints.EstateType
import jp.co.weltalin.android.realestate.R

class HistoryArticleKindView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val kindTextViews: List<TextView>

    init {

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.history_article_kind, this, true)

        val firstKindTextView: TextView = findViewById(R.id.first_kind_text_view)
        val secondKindTextView: TextView = findViewById(R.id.second_kind_text_view)
        val thirdKindTextView: TextView = findViewById(R.id.third_kind_text_view)
        val fourthKindTextView: TextView = findViewById(R.id.fourth_kind_text_view)
        val fifthKindTextView: TextView = findViewById(R.id.fifth_kind_text_view)
        val sixthKindTextView: TextView = findViewById(R.id.sixth_kind_text_view)

        // The order of this list decides which view gets which list index, so the third kind
        // always goes to third_kind_text_view.
        kindTextViews = listOf(
            firstKindTextView,
            secondKindTextView,
            thirdKindTextView,
            fourthKindTextView,
            fifthKindTextView,
            sixthKindTextView,
        )
    }

    private fun setupArticleKindLabelView(listEstateKind: List<EstateType>) {
        // The return inside forEachIndexed leaves the whole method, so a list of eight kinds fills
        // six views and then stops.
        listEstateKind.forEachIndexed { index, estateKind ->
            // Only as many kinds as there are label views are shown
            if (index >= kindTextViews.size) return
            kindTextViews[index].text = estateKind.label
            kindTextViews[index].visibility = View.VISIBLE
        }
    }

    fun setEstateKinds(estateKindList: List<EstateType>) {
        setupArticleKindLabelView(estateKindList)
    }
}
