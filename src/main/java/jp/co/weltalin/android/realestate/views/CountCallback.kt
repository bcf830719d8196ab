/*
 * Turns the answer to one category's top-screen count request into a formatted count string. It
 * shows the string in the given TextView and stores it in the fragment's countTextCache, so later
 * binds skip the request.
 */
package jp.co.weltalin.android.realestate.views

import android.text.TextUtils
import android.widget.TextView
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import java.text.NumberFormat
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.alert.json.PropertyJsonParser
import app.alert.json.TransitJsonParser
import app.listing.ConditionListener
import org.json.JSONObject
import app.util2.AnalyticsLogger

class CountCallback(private val category: EstateCategory,
                    private val textView: TextView,
                    private val fragment: TopFragment) : ConditionListener {
    /**
     * A null response returns at once, leaving the label and the cache unchanged.
     */
    override fun onSuccess(response: JSONObject?) {
        val jsonObject = response ?: return
        // Used apartments and used houses read the count from the search-result headers keyed by
        // category.type. A missing, empty or non-digit header gives 0.
        val totalResults =
            if (category === EstateCategory.USED_APARTMENT || category === EstateCategory.USED_HOUSE) {
                val searchResult =
                    PropertyJsonParser.parseSearchResult(jsonObject)
                val resultsString = searchResult.headers[category.type]
                if (!resultsString.isNullOrEmpty() && TextUtils.isDigitsOnly(resultsString)) {
                    resultsString?.toInt()
                } else {
                    0
                }
            } else {
                // NEW_APARTMENT and RENTAL each have their own parser API; every other category
                // uses USED_API.
                val api = when (category) {
                    EstateCategory.NEW_APARTMENT -> ApiType.NEW_API
                    EstateCategory.RENTAL -> ApiType.RENTAL_API
                    else -> ApiType.USED_API
                }
                TransitJsonParser.parseTotalResults(jsonObject, api)
            }

        val numberFormat = NumberFormat.getNumberInstance()
        // Uses the default locale's grouping plus the 件 suffix, e.g. 12345 gives "12,345件".
        val countStr = numberFormat.format(totalResults) + "件"
        textView.text = countStr

        fragment.countTextCache[category] = countStr
    }

    /**
     * Failure only logs the category and URL. No cache entry is written, so the next bind of the
     * tile sends the request again.
     */
    override fun onFailure(result: OkHttpCommonManager.Result?) {
        AnalyticsLogger.logDebug("### トップ画面 件数取得失敗 ", category.name + " " + result?.url)
    }

}
