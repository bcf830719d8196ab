/*
 * Makes a span of text into a tap target for the campaign explanation link. A tap logs a
 * "contract"/"campaign" screen event for the fragment's page and estate type code, then opens the
 * URL with an ACTION_VIEW intent.
 */
package jp.co.weltalin.android.realestate.views

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import app.endpoints.EstateType
import app.util2.AnalyticsLogger

class ContractLinkSpan(
    private val fragment: EstateDetailFragment4,
    private val type: EstateType,
    private val url: String,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        try {
            AnalyticsLogger.sendScreenLog(fragment.context, fragment.page, "contract", "campaign", type.code, null)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // The launch uses the tapped view's context. An ActivityNotFoundException from a URL
            // that no app can open is caught and ignored, after the log has already gone out.
            widget.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
