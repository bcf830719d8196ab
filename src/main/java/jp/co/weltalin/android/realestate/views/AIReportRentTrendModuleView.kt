/*
 * Renders a card of past rents for an area and room layout, with a header describing the change in
 * rent and a chart of one bar of mean rent per history plus an optional circle for this building's
 * own rent. bind decides whether the view is visible and fills the texts. It then calls
 * bindChartData, which builds bar and bubble data in units of 10,000 yen, widens the chart through
 * adjustChartWidth and sets the axes through configureChart. configureChart attaches the marker
 * only after the next layout pass. The dates list is the state they share: bindChartData refills
 * it, and both the x-axis formatter and the marker read it by bar index.
 */
package jp.co.weltalin.android.realestate.views

import aireport.HistoryItem
import aireport.AIReportSummaryContextValueObject
import aireport.TransitionContextValueObject
import android.content.Context
import android.graphics.Rect
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.estate.ui2.ChartMarkerView
import app.estate.ui2.DateAxisFormatter
import app.estate.ui2.MapMode
import app.estate.ui2.OffsetXAxisRenderer
import app.util2.StringUtils
import app.util2.formatDouble
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.BubbleData
import com.github.mikephil.charting.data.BubbleDataSet
import com.github.mikephil.charting.data.BubbleEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.formatter.ValueFormatter
import jp.co.weltalin.android.realestate.R
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

class AIReportRentTrendModuleView : FrameLayout {

    /**
     * Each view is assigned by initViews, which every constructor calls, so all of them are set
     * before bind can run.
     */
    lateinit var rentTrendChart: CombinedChart
    lateinit var nameAreaText: TextView
    lateinit var geoNameText: TextView
    lateinit var trendText: TextView
    lateinit var priceDifferenceText: TextView
    lateinit var trendView: View
    /**
     * RoundingMode.UP rounds away from zero at one decimal, so 1.21 gives 1.3 and -1.21 gives
     * -1.3; only the price-difference label uses it.
     */
    private val upFormatter = DecimalFormat("#.#").apply { roundingMode = RoundingMode.UP }
    /**
     * One date per history, null where it has no fetchOn, so each bar's index finds its own date.
     * The same list feeds the axis formatter and the marker.
     */
    private val dates = ArrayList<Date?>()

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    /**
     * Index i becomes a bar centred at i + 0.5, so with the x-axis starting at 0 each bar sits
     * inside its own unit-wide slot.
     */
    private fun bindChartData(histories: List<HistoryItem>) {
        if (histories.isEmpty()) {
            rentTrendChart.visibility = View.GONE
            return
        } else {
            rentTrendChart.visibility = View.VISIBLE
        }

        adjustChartWidth(rentTrendChart, histories.size)

        val rectangleEntries = ArrayList<BarEntry>()
        val circleData = BubbleData()
        val circleEntries = ArrayList<BubbleEntry>()
        // Cleared and refilled in step with the entries, so dates[i] belongs to the bar at index
        // i.
        dates.clear()
        histories.forEachIndexed { index, history ->
            dates.add(history.fetchOn)

            // A missing mean rent becomes a zero-height bar rather than a skipped entry, which
            // would shift later bars away from their dates.
            val meanRent = history.meanRentPrice ?: 0.0
            val xValue = index + 0.5f
            // Example: 85000 yen becomes 8.5, the man-yen scale used by the left axis.
            val rentPrice = if (meanRent > 0.0) meanRent.toManYenValue() else 0.0f
            val rectangle = BarEntry(xValue, rentPrice)
            rectangle.data = MapMode.PRICE_COLUMN
            rectangleEntries.add(rectangle)

            // Histories without a building price get no circle, so the bubble set can be shorter
            // than the bar set; each circle shares its bar's x value and sits on the same column.
            history.buildingPrice?.let { price ->
                val buildingPrice = if (price > 0) price.toManYenValue() else 0.0f
                val circle = BubbleEntry(xValue, buildingPrice, 0.4f)
                circle.data = MapMode.PRICE_CIRCLE
                circleEntries.add(circle)
            }
        }

        val circleDataSet = BubbleDataSet(circleEntries, "").apply {
            setColors(listOf(ContextCompat.getColor(context, R.color.ai_report_rent_trend_circle)))
            setDrawValues(false)
            // With size normalisation off, the 0.4 size given to each entry is used as given
            // rather than scaled against the largest bubble.
            isNormalizeSizeEnabled = false
            setHighlightCircleWidth(4.0f)
        }
        circleData.addDataSet(circleDataSet)

        val rectangleDataSet = BarDataSet(rectangleEntries, "").apply {
            setColors(listOf(ContextCompat.getColor(context, R.color.ai_report_rent_trend_rectangle)))
            setDrawValues(false)
            // A colour and alpha of 0 make the bar highlight invisible, so a tap shows only the
            // marker and the bubble's highlight ring.
            setHighLightColor(0)
            highLightAlpha = 0
        }

        val rentDate = BarData().apply {
            addDataSet(rectangleDataSet)
            // Each bar takes 0.8 of its unit slot, leaving a 0.1 gap on both sides around the 0.5
            // centre.
            barWidth = 0.8f
            valueTextSize = 10f
            valueTextColor = context.getColor(R.color.ai_report_tab_title)
        }

        // バーチャートとバブルチャートを表示
        CombinedData().run {
            setData(rentDate)
            setData(circleData)
            rentTrendChart.setData(this)
        }

        // グラフの表示調整
        configureChart(histories.size, Companion.getAxisMin(histories), Companion.getAxisMax(histories))
        rentTrendChart.invalidate()
    }

    /**
     * Converts yen to man-yen, rounded half up to four decimals through a string round trip:
     * 123456.0 gives 12.3456. BigDecimal throws NumberFormatException, a subclass of
     * IllegalArgumentException, for NaN or infinite input, so those values yield 0f, as does
     * output that fails to parse.
     */
    private fun Double.toManYenValue(): Float {
        var result = 0.0f

        try {
            val formatter = DecimalFormat("#.####")
            formatter.roundingMode = RoundingMode.HALF_UP
            val changedValue = BigDecimal(this / 10000)
            result = formatter.format(changedValue).toFloatOrNull() ?: 0f

        } catch (e: IllegalArgumentException) {
            // keep the default value
        }

        return result
    }

    private fun initViews() {
        inflate(context, R.layout.ai_report_rent_trend_module_view, this)
        rentTrendChart = findViewById(R.id.rent_trend_price_chart)
        nameAreaText = findViewById(R.id.rent_trend_name_area_text)
        geoNameText = findViewById(R.id.rent_trend_geo_name_text)
        trendText = findViewById(R.id.rent_trend_text)
        priceDifferenceText = findViewById(R.id.rent_trend_price_difference_text)
        trendView = findViewById(R.id.rent_trend_view)
    }

    /**
     * Adjust the width of the bar chart based on the number of items.
     * @param chart target chart view.
     * @param rentCount the number of  item.
     */
    private fun adjustChartWidth(chart: CombinedChart, rentCount: Int) {
        val lp = chart.layoutParams

        // Example: 12 histories with a 60 px column width and a 100 px left width give 820 px; on
        // a 1080 px screen, the minimum of 1080 px plus the margin is used instead.
        var targetWidth =
            rentCount * context.resources.getDimensionPixelSize(R.dimen.ai_report_rent_trend_column_width) +
                    context.resources.getDimensionPixelSize(R.dimen.ai_report_rent_trend_left_width)

        val screenWidth = context.resources.displayMetrics.widthPixels
        val minWidth = screenWidth + context.resources.getDimensionPixelSize(R.dimen.ai_report_rent_trend_chart_margin)

        // the chart is at least as wide as the screen plus the margin
        if (targetWidth < minWidth) {
            targetWidth = minWidth
        }

        lp.width = targetWidth
        chart.layoutParams = lp
    }

    /**
     * Receives minValue and maxValue in yen and turns them into left-axis bounds in man-yen.
     */
    private fun configureChart(count: Int, minValue: Double, maxValue: Double) {
        val digits = 5
        // Snaps outward to a multiple of 5 with one extra step: a minimum of 80000 gives (16000 -
        // 1) * 5 = 79995, and a maximum of 95000 gives (19000 + 1) * 5 = 95005.
        val axisMin = (floor(minValue / digits) - 1) * digits
        val axisMax = (ceil(maxValue / digits) + 1) * digits

        // Set the margin
        val margin = axisMax * 0.1f
        // The margin is 10% of axisMax on both ends, 9500.5 in the example, so minimum is 7.04945
        // and maximum is 10.45055. A zero rent makes axisMin -5, which the check below raises to
        // 0.
        var minimum = (axisMin - margin) / 10000
        // the axis does not go below zero
        if (minimum <= 0.0) {
            minimum = 0.0
        }
        val maximum = (axisMax + margin) / 10000

        rentTrendChart.let {
            it.setDrawBarShadow(false)
            it.description = null
            it.setDrawValueAboveBar(true)
            it.setScaleEnabled(false)
            it.fitScreen()

            val drawOrder: MutableList<CombinedChart.DrawOrder> = ArrayList()
            drawOrder.add(CombinedChart.DrawOrder.BAR)
            // Bubbles are drawn after bars, so the building circles stay on top of the rent
            // columns.
            drawOrder.add(CombinedChart.DrawOrder.BUBBLE)
            it.setDrawOrder(drawOrder.toTypedArray())
            it.setGridBackgroundColor(it.context.getColor(R.color.white))
            // The minimum and maximum visible range both equal the bar count, so every bar is
            // shown at once across the widened chart.
            it.setVisibleXRange(count.toFloat(), count.toFloat())

            it.xAxis.run {
                // rotate caption
                position = XAxis.XAxisPosition.BOTTOM
                valueFormatter = DateAxisFormatter(dates)
                labelRotationAngle = -45.0f
                // There is one label per date, and the formatter reads the same dates list to
                // produce each label.
                labelCount = dates.size
                axisMinimum = 0.0f
                setDrawGridLines(true)
                gridColor = it.context.getColor(R.color.ai_report_chart_grid)
            }

            it.axisRight.isEnabled = false
            it.axisLeft.run {

                valueFormatter = PriceAxisFormatter()

                axisMinimum = minimum.toFloat()
                axisMaximum = maximum.toFloat()
                mAxisMinimum = minimum.toFloat()

                removeAllLimitLines()
                // A limit line at the axis maximum draws a top border in the grid colour.
                addLimitLine(LimitLine(maximum.toFloat()).apply {
                    lineColor = it.context.getColor(R.color.ai_report_chart_grid)
                })

                gridColor = it.context.getColor(R.color.ai_report_chart_grid)
                setDrawGridLines(true)
            }

            it.legend.run {
                verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
                orientation = Legend.LegendOrientation.HORIZONTAL
                isEnabled = false
            }

            // custom renderer for the x-axis labels
            it.setXAxisRenderer(
                OffsetXAxisRenderer(it.viewPortHandler, it.xAxis, it.getTransformer(YAxis.AxisDependency.LEFT))
            )

            // Show the marker after the next layout pass; the listener then removes itself, so a
            // chart bound again keeps no listener of earlier binds.
            it.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // The marker's bounds come from measured sizes read here, after layout has
                    // given the chart its real size.
                    attachMarker(it, this@AIReportRentTrendModuleView)
                }
            })

        }
    }

    /**
     * The marker receives the shared dates list, and a Rect of the chart's measured width and
     * height as its bounds.
     */
    private fun attachMarker(chart: CombinedChart, view: AIReportRentTrendModuleView) {
        chart.marker = ChartMarkerView(
            chart.context,
            view.dates,
            Rect(0, 0, chart.measuredWidth, chart.measuredHeight)
        )
        chart.setDrawMarkers(true)
    }

    /**
     * Hides the whole view when there is nothing to chart. Otherwise it fills the texts only when
     * summary is non-null and then always builds the chart.
     */
    fun bind(list: TransitionContextValueObject?, summary: AIReportSummaryContextValueObject?) {

        val transportHistories = list?.histories ?: emptyList()

        // no show this view
        val isAllZeroRent = transportHistories.map { it.meanRentPrice }.filterNotNull().all { it == 0.0 }
        val isEmptyBuilding =
            transportHistories.map { it.buildingPrice }.filterNotNull().isEmpty()
        // all() on an empty list is true, so the view hides when list is null, when histories is
        // empty, or when every non-null rent is 0.0 and no history has a building price.
        if (list == null || (isAllZeroRent && isEmptyBuilding)) {

            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        if (summary != null) {
            nameAreaText.visibility = View.VISIBLE
            val title = String.format("%s %s 過去の家賃推移", summary.geoName, summary.roomLayoutLabel)
            nameAreaText.text = title

            val difference = list.priceDifference
            if (difference == null) {
                priceDifferenceText.visibility = View.GONE
            } else {
                // The comparison is exact: only a difference of exactly 0.0 gives the "unchanged"
                // sentence, and any other value takes the rate-and-price branch.
                if (difference.buildingPriceDifference == 0.0) {
                    priceDifferenceText.visibility = View.VISIBLE
                    val textContent = String.format("家賃は%s前と比較して一定です", difference.elapsedDateLabel)
                    priceDifferenceText.text = textContent
                } else {
                    var diffChanged =
                        if (difference.buildingPriceDifference > 0) "家賃が高くなっています" else "家賃が安くなっています"
                    // The rate is shown as an absolute value because diffChanged already carries
                    // the direction.
                    var changedMonthPercent = StringUtils.formatNumber(abs(difference.buildingPriceDifferenceRate)) + "％"
                    var changedPrices = "-万円"
                    try {
                        // Example: a difference of -12340 yen gives -1.234, which rounds away from
                        // zero to "-1.3", and abs turns it into the label 1.3万円. NaN or infinite
                        // input makes BigDecimal throw, which keeps the -万円 label.
                        val prices = BigDecimal(difference.buildingPriceDifference / 10000)
                        val changedPricesDouble = upFormatter.format(prices)
                        changedPrices =
                            StringUtils.formatNumber(abs(StringUtils.parseDoubleOrNull(changedPricesDouble) ?: 0.0)) + "万円"
                    } catch (e: IllegalArgumentException) {
                        // keep the default label
                    }

                    // general string like <time> <rate>(<price>)<difference_label>
                    val view = SpannableStringBuilder().apply {
                        // Produces the elapsed label, a space, the highlighted rate, full-width
                        // parentheses around the highlighted price, and then the direction label.
                        append("${difference.elapsedDateLabel} ")
                        // rate
                        StringUtils.appendStyledText(
                            this, context, changedMonthPercent,
                            R.style.text_color_ai_highlight_bold_16dp
                        )
                        append("（")
                        // price
                        StringUtils.appendStyledText(
                            this, context, changedPrices,
                            R.style.text_color_ai_highlight_bold_16dp
                        )
                        append("）")
                        append(diffChanged)
                    }

                    priceDifferenceText.visibility = View.VISIBLE
                    priceDifferenceText.text = view
                }
            }

            // The building-rent caption appears only when at least one history has a building
            // price, the same condition under which any circle is drawn.
            val buildingPrices = transportHistories.filter {
                it.buildingPrice != null
            }

            if (buildingPrices.isEmpty()) {
                trendView.visibility = View.GONE
            } else {
                trendView.visibility = View.VISIBLE
                trendText.visibility = View.VISIBLE
                val trendsTitle =
                    String.format("この建物の%sの賃料（サンプルポータルに掲載時のみ表示）", summary.roomLayoutLabel)
                trendText.text = trendsTitle
            }

            geoNameText.visibility = View.VISIBLE
            val geoName = String.format("%sの平均賃料", summary.geoName)
            geoNameText.text = geoName
        }


        bindChartData(transportHistories)
    }

    /**
     * Left-axis values are already in man-yen, so a label is rounded to one decimal and given the
     * unit; a null from formatDouble gives -万円.
     */
    class PriceAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            val floatPrice = String.formatDouble("%.1f", value.toDouble())
            return if (floatPrice != null) "${StringUtils.formatNumber(floatPrice.toDouble())}万円" else {
                "-万円"
            }
        }
    }

    companion object {

        /**
         * Returns the top of the data range in yen. Double.MIN_VALUE is the smallest positive
         * double, so without building prices it never exceeds a rent maximum of 0 or more, and
         * rentMax is returned.
         */
        fun getAxisMax(histories: List<HistoryItem>): Double {
            val rentMax = histories.map { it.meanRentPrice }.filterNotNull().maxOrNull() ?: 0.0
            val buildingMax = histories.map { it.buildingPrice }.filterNotNull().maxOrNull() ?: Double.MIN_VALUE
            return if (buildingMax > rentMax) {
                // Only the building side gets an extra 5 yen here; configureChart then adds its
                // own step and 10% margin.
                buildingMax + 5
            } else {
                rentMax
            }
        }

        /**
         * Returns the bottom of the data range in yen. Double.MAX_VALUE as the building default
         * means rentMin wins when no building price exists, and a single zero rent makes the
         * result 0.
         */
        fun getAxisMin(histories: List<HistoryItem>): Double {
            val rentMin = histories.map { it.meanRentPrice }.filterNotNull().minOrNull() ?: 0.0
            val buildingMin = histories.map { it.buildingPrice }.filterNotNull().minOrNull() ?: Double.MAX_VALUE
            return if (buildingMin < rentMin) {
                buildingMin
            } else {
                rentMin
            }

        }

    }
}
