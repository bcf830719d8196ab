/*
 * Inflates a research-link row, then binds it: the count is formatted into an HTML message shown
 * in the text view, and taps on the research area run the caller's callback.
 */
package app.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import jp.co.weltalin.android.realestate.R

internal object ResearchLinkHelper {
    fun inflateResearchLink(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(
            R.layout.saved_conditions_research_link,
            parent,
            false
        )
    }

    fun bindResearchLink(researchLinkContainer: View, researchLinkCount: Int, onClick: () -> Unit) {
        // If either view is missing from the container, binding stops and no click listener is
        // set.
        val textView = researchLinkContainer.findViewById<TextView>(R.id.research_text_view) ?: return
        val tappableRegion = researchLinkContainer.findViewById<LinearLayout>(R.id.research_area) ?: return

        // Grouping follows the default locale, so 12345 becomes 12,345 in an English locale.
        val countText = String.format("%,d", researchLinkCount)
        val linkMessage = "新着物件以外にも<strong><font color=\"#F14922\">${countText}件</strong></b>あります"
        textView.text = HtmlCompat.fromHtml(linkMessage, HtmlCompat.FROM_HTML_MODE_COMPACT)
        tappableRegion.setOnClickListener { onClick() }
    }

}
