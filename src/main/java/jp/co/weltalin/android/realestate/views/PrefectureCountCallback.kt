/*
 * Writes the total hit count from a condition request into the text view, enlarged and tinted with
 * a colour resource, and logs the page id and URL when the request fails.
 */
package jp.co.weltalin.android.realestate.views

import android.content.res.Resources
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

/**
 * 検索件数を表示する
 */

class PrefectureCountCallback(
  private val resources: Resources,
  private val textView: TextView,
  private val apiType: ApiType,
  private val fragment: SearchStyleSelectFragment
) : ConditionListener {
  override fun onSuccess(json: JSONObject?) {
    val colorText = resources.getColor(R.color.search_style_count_prefecture_text_color, null)

    // Unlike the new-count callback, the text is set for every result, zero included, and the
    // colour integer from the resource goes straight into the FONT COLOR value.
    textView.text = HtmlCompat.fromHtml("<FONT COLOR=$colorText><BIG>"
        + StringUtils.formatCount(TransitJsonParser.parseTotalResults(json, apiType))
        + "</BIG></FONT>件", HtmlCompat.FROM_HTML_MODE_COMPACT)
  }

  override fun onFailure(result: OkHttpCommonManager.Result?) {
    AnalyticsLogger
        .logDebug("### 検索方法選択画面 件数取得失敗 ", fragment.pageId + " " + result?.url)
  }
}
