/*
 * Shows a dialog of price statistics for each floor-area band, built from a search response, and
 * turns a tapped band into an area search. onCreate calls parseStatusList first. That call fills
 * the rows and also sets meanPrice as a side effect, so the overall mean shown later depends on
 * the parse running before it. The row lists are parallel, and an index i means the same band in
 * each of them. Tapping a row may write area bounds into mIntent.otherCriteria, then opens the
 * search list.
 */
package app.estate.ui2

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.alert.json.JsonHelper
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.listing2.ContactAddress
import app.util2.AnalyticsLogger
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.EstateListFragment
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 掲載中情報を表すダイアログ。
 */
class BuyStatusDialog(
    private val topActivity: TopActivity,
    private val response: JSONObject?,
    private val mIntent: IntentManager,
    private val isOp: Boolean
) : AlertDialog(topActivity) {

    /**
     * These are the keys looked up inside MonopolyAreaFrom, taken by position. There are six keys
     * but only five rows, so a parsed "after" entry is never shown.
     */
    private val areaRanges = listOf("0-50", "50-100", "100-150", "150-200", "200-250", "after")
    /**
     * This list and the four id lists below must stay the same length and order, because onCreate
     * indexes all of them with one i.
     */
    private val areaLabels = listOf("50㎡未満", "50㎡～100㎡未満", "100㎡～150㎡未満", "150㎡～200㎡未満", "200㎡～250㎡未満")
    private val areaViewIds = listOf(R.id.area_50, R.id.area_100, R.id.area_150, R.id.area_200, R.id.area_250)
    private val rangeTextIds = listOf(R.id.range_text_1, R.id.range_text_2, R.id.range_text_3, R.id.range_text_4, R.id.range_text_5)
    private val statusTextIds = listOf(R.id.status_text_1, R.id.status_text_2, R.id.status_text_3, R.id.status_text_4, R.id.status_text_5)
    private val countTextIds = listOf(R.id.count_text_1, R.id.count_text_2, R.id.count_text_3, R.id.count_text_4, R.id.count_text_5)

    /**
     * Holds the overall mean, truncated to a whole number. It stays empty when the response has no
     * mean, and an empty value hides the mean row.
     */
    private var meanPrice: String = ""

    /**
     * The analytics value is 1-based, so row 0 is logged as "1".
     */
    private fun onAreaRowClick(position: Int, v: View) {
        dismiss()
        AnalyticsLogger.sendScreenLog(topActivity, PageScreen.CONDITION, "btn", "st_srch", (position + 1).toString(), null)

        val maFrom = mIntent.otherCriteria?.maFrom
        val maTo = mIntent.otherCriteria?.maTo
        // 面積条件が未指定のときだけ、選択した面積範囲を条件に設定する
        if (maFrom == "0" && maTo == "0") {
            // Row 2, for example, sets the range 100 to 150. Row 0 only sets maTo to "50", leaving
            // maFrom at "0".
            when (position) {
                0 -> mIntent.otherCriteria?.maTo = "50"
                1 -> {
                    mIntent.otherCriteria?.maFrom = "50"
                    mIntent.otherCriteria?.maTo = "100"
                }
                2 -> {
                    mIntent.otherCriteria?.maFrom = "100"
                    mIntent.otherCriteria?.maTo = "150"
                }
                3 -> {
                    mIntent.otherCriteria?.maFrom = "150"
                    mIntent.otherCriteria?.maTo = "200"
                }
                4 -> {
                    mIntent.otherCriteria?.maFrom = "200"
                    mIntent.otherCriteria?.maTo = "250"
                }
            }
        }
        FragmentNavigator.replaceFragment(topActivity, EstateListFragment.createSearchList(isOp), null, true)
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    /**
     * Each missing level of the JSON yields an empty list rather than an error. ContactAddress
     * fields are reused for the stats: name is count, email is sumOfSquares, phone is min, street
     * is max, city is the truncated mean and zipCode is sum.
     */
    fun parseStatusList(response: JSONObject?): List<ContactAddress> {
        val statusList = ArrayList<ContactAddress>()
        if (response == null) {
            return statusList
        }
        val resultSet = JsonHelper.optJSONObject(response, "ResultSet")
        if (resultSet == null || !resultSet.has("Result")) {
            return statusList
        }
        val result = JsonHelper.optJSONObject(resultSet, "Result")
        if (result == null || !result.has("PriceFrom")) {
            return statusList
        }
        val priceFrom = JsonHelper.optJSONObject(result, "PriceFrom")
        if (priceFrom == null || !priceFrom.has("facets")) {
            return statusList
        }
        val facets = JsonHelper.optJSONObject(priceFrom, "facets")
        // This is read before the facets check, so the overall mean is still set when the per-area
        // facets are absent.
        val overallMean = JsonHelper.getStringOrEmpty(priceFrom, "mean")
        if (overallMean.isNotEmpty()) {
            // RoundingMode.DOWN drops the fraction, so "1234.9" becomes "1234".
            meanPrice = BigDecimal.valueOf(overallMean.toDouble())
                .setScale(0, RoundingMode.DOWN).toPlainString()
        }
        if (facets == null || !facets.has("MonopolyAreaFrom")) {
            return statusList
        }
        val monoArea = JsonHelper.optJSONObject(facets, "MonopolyAreaFrom")
        if (monoArea == null || monoArea.length() <= 0) {
            return statusList
        }
        // The loop runs once per entry in MonopolyAreaFrom, but it reads entries by the areaRanges
        // key at the same position, not by the keys the JSON actually holds.
        val num = monoArea.length()
        for (i in 0 until num) {
            val address = ContactAddress()
            val areaJson = JsonHelper.optJSONObject(monoArea, areaRanges[i])
            address.name = JsonHelper.getStringOrEmpty(areaJson, "count")
            address.email = JsonHelper.getStringOrEmpty(areaJson, "sumOfSquares")
            address.phone = JsonHelper.getStringOrEmpty(areaJson, "min")
            address.street = JsonHelper.getStringOrEmpty(areaJson, "max")
            val mean = JsonHelper.getStringOrEmpty(areaJson, "mean")
            if (mean.isNotEmpty()) {
                // When the mean is empty, city keeps the default value of ContactAddress, and
                // onCreate tests that value to choose the row's style.
                address.city = BigDecimal.valueOf(mean.toDouble()).setScale(0, RoundingMode.DOWN).toPlainString()
            }
            address.zipCode = JsonHelper.getStringOrEmpty(areaJson, "sum")
            statusList.add(address)
        }
        return statusList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val win = window ?: return
        // Parsing must come before the mean check below, because it is what sets meanPrice.
        val statuses = parseStatusList(response)
        win.setContentView(R.layout.buy_status_dialog)

        win.findViewById<TextView>(R.id.prefecture_text).text = mIntent.prefecture?.name
        // An area search shows the chosen city names joined with "、", or "-" when there are none.
        // Any other search kind shows the formatted lines and stations.
        if (mIntent.searchKind?.code == SearchKindType.SEARCH_AREA.code) {
            win.findViewById<TextView>(R.id.area_st_label).text = "市区町村"
            val cities = mIntent.cities?.map { it.name ?: "" } ?: mutableListOf()
            if (cities.isNotEmpty()) {
                win.findViewById<TextView>(R.id.area_st_text).text = TextUtils.join("、", cities)
            } else {
                win.findViewById<TextView>(R.id.area_st_text).text = "-"
            }
        } else {
            win.findViewById<TextView>(R.id.area_st_label).text = "路線・駅"
            win.findViewById<TextView>(R.id.area_st_text).text =
                SearchViewHelper.formatLineAndStations(mIntent.lineStations)
        }

        if (meanPrice.isNotEmpty()) {
            win.findViewById<TextView>(R.id.mean_text).text = StringUtils.formatMean(meanPrice)
        } else {
            win.findViewById<LinearLayout>(R.id.mean_text_area).visibility = View.GONE
        }

        for (i in areaLabels.indices) {
            // The click listener is attached even to rows that have no parsed entry.
            win.findViewById<LinearLayout>(areaViewIds[i]).setOnClickListener { v -> onAreaRowClick(i, v) }
            win.findViewById<TextView>(rangeTextIds[i]).text = areaLabels[i]
            // Rows without a parsed entry keep the layout's own text.
            val status = statuses.getOrNull(i) ?: continue
            val city = status.city
            // With no mean, the price text keeps the layout's text but is restyled to black in the
            // default typeface.
            if (city.isNotEmpty()) {
                win.findViewById<TextView>(statusTextIds[i]).text = EstateTextFormatter.formatPriceYen(city, true)
            } else {
                val priceText = win.findViewById<TextView>(statusTextIds[i])
                priceText.setTextColor(ContextCompat.getColor(context, R.color.black))
                priceText.typeface = Typeface.DEFAULT
            }
            // The count string is parsed as an Int and formatted, then "件" is appended.
            win.findViewById<TextView>(countTextIds[i]).text = StringUtils.formatCount(statuses[i].name.toInt()) + "件"
        }

        win.findViewById<LinearLayout>(R.id.button_cancel).setOnClickListener { v -> onCancelClick(v) }
    }
}
