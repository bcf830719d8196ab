/*
 * Shows the number of new listings from a condition request. On success the total is parsed for
 * the given API type. A non-zero count reveals the layout with an enlarged red number, an image
 * and the fragment's click listener, while zero hides it.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.endpoints.ApiType
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.alert.json.TransitJsonParser
import app.listing.ConditionListener
import org.json.JSONObject
import app.util2.AnalyticsLogger
import app.util2.StringUtils

class NewCountCallback(
  private val apiType: ApiType,
  private val layout: View,
  private val textView: TextView,
  private val rootView: View,
  private val fragment: SearchStyleSelectFragment
) : ConditionListener {
  override fun onSuccess(json: JSONObject?) {
    val count = StringUtils.formatCount(TransitJsonParser.parseTotalResults(json, apiType))

    // The test is on the formatted string, so only a count formatted as exactly "0" hides the
    // layout.
    if (!StringUtils.equalsValue(count, "0")) {
      textView.text = HtmlCompat.fromHtml("新着<FONT COLOR=\"RED\"><BIG>"
          + count + "</BIG></FONT>件", HtmlCompat.FROM_HTML_MODE_COMPACT)

      rootView.findViewById<ImageView>(R.id.new_count_image_view)
          .setImageResource(2131231233)
      rootView.findViewById<View>(R.id.new_count_click_layout)
          .setOnClickListener(fragment.getClickListener())

      layout.visibility = View.VISIBLE
    } else {
      layout.visibility = View.GONE
    }
  }

  /**
   * A failure only logs the page id and request URL, and the layout keeps its current visibility.
   */
  override fun onFailure(result: OkHttpCommonManager.Result?) {
    AnalyticsLogger
        .logDebug("### 検索方法選択画面 新着件数取得失敗 ", fragment.pageId + " " + result?.url)
  }
}
