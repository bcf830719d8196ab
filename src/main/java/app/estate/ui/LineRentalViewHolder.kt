/*
 * Shows one railway line's rent summary in a RecyclerView row: the station nearest home, the line
 * name, the mean price, and a bar chart of each station's mean rent in units of 10,000 yen. The
 * adapter calls bind, which fills the texts and then runs bindChart. bindChart builds the bars and
 * the axis bounds, and configureChart styles the chart. configureChart also adds a layout listener
 * that calls applyChartSize to attach the marker and make the chart half as tall as it is wide.
 * The holder is also the chart's selection listener, so zero-height bars are never highlighted.
 */
package app.estate.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.telvavia.StringListener
import app.util2.StringUtils
import app.util2.formatDouble
import aireport.LineRentalValueObject
import app.estate.ui2.ChartMarkerView
import app.estate.ui2.MapMode
import app.estate.ui2.StationAxisFormatter
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.R.id as IdRes
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The listener may be null, in which case tapping the line name does nothing.
 */
class LineRentalViewHolder(itemView: View, private val context: Context, private val listener: StringListener?) :
    RecyclerView.ViewHolder(itemView),
    OnChartValueSelectedListener {

    private val lineChart = itemView.findViewById<BarChart>(IdRes.line_item_line_chart)
    private val stationNearText = itemView.findViewById<TextView>(IdRes.line_item_station_near_text)
    private val lineNameText = itemView.findViewById<TextView>(IdRes.line_item_line_name_text)
    private val linePriceText = itemView.findViewById<TextView>(IdRes.line_item_line_price)

    /**
     * HALF_UP with one optional decimal turns 2.25 into "2.3".
     */
    private val oneDecimalFormat = DecimalFormat("#.#").apply {
        roundingMode = RoundingMode.HALF_UP
    }

    /**
     * UP rounds away from zero to a whole number, so 2.1 becomes "3".
     */
    private val wholeFormat = DecimalFormat("#").apply {
        roundingMode = RoundingMode.UP
    }

    fun bind(lineData: LineRentalValueObject.Line) {
        // The station flagged nearest supplies the heading, and its bar is coloured differently in
        // the chart.
        val standardStation = lineData.stations.firstOrNull { it.nearest }
        stationNearText.text = "${standardStation?.stationName}駅の周辺の家賃相場"
        lineNameText.text = lineData.lineName
        lineNameText.setOnClickListener { listener?.onStringValue(lineData.lineCode) }

        // The label is stripped of its 万円 suffix, parsed and reformatted, then the suffix is added
        // back, so "8.5万円" is parsed as 8.5.
        val stationMeanStr = StringUtils.Formatter.formatPriceText(
            lineData.meanPriceLabel.replace("万円", "").toDouble(),
        )
        linePriceText.text = "${stationMeanStr}万円"
        bindChart(lineChart, lineData)
    }

    private fun bindChart(chart: BarChart, lineData: LineRentalValueObject.Line) {
        val stationLabel = lineData.stations.map { it.stationName }
        // The x value is the list index, so the axis formatter can map x back to stationLabel. y
        // is the rent divided by 10,000, so 85,000 becomes 8.5, and a station without a meanPrice
        // is drawn at 0.
        val barChartEntry = lineData.stations.mapIndexed { index, it ->
            BarEntry(
                index.toFloat(),
                ((it.meanPrice ?: 0.0) / 10000).toFloat(),
                // station near your home
                if (it.nearest) MapMode.LINE_NEAR_ME else MapMode.LINE_OTHER,
            )
        }
        // The colours line up with the entries by index, so bar i takes colour i, and the nearest
        // station's bar stands out.
        val color = barChartEntry.map {
            if (it.data == MapMode.LINE_NEAR_ME) {
                ContextCompat.getColor(context, R.color.ai_report_line_chart_near_me)
            } else {
                ContextCompat.getColor(context, R.color.ai_report_line_chart_other)
            }
        }
        val set1 = BarDataSet(barChartEntry, "").apply {
            setDrawIcons(false)
            setDrawValues(false)
            setColors(color)
            // Highlight alpha 0 makes a selected bar look unchanged.
            setHighLightColor(0)
            setHighLightAlpha(0)
        }
        val data = BarData(listOf(set1)).apply {
            setValueTextSize(10f)
            setValueTextColor(ContextCompat.getColor(context, R.color.ai_report_tab_title))
            barWidth = 0.8f
        }
        chart.data = data
        chart.invalidate()
        chart.setOnChartValueSelectedListener(this)
        // A line where no station has a meanPrice gives 0 for both.
        val maxRent = lineData.stations.mapNotNull { it.meanPrice }.maxOfOrNull { it } ?: 0.0
        var minRent = lineData.stations.mapNotNull { it.meanPrice }.minOfOrNull { it } ?: 0.0
        // With equal extremes the axis would have no height, so min is halved: all stations at
        // 60,000 give min 30,000, then bounds of 2.94 and 6.06.
        if (maxRent == minRent) {
            minRent /= 2
        }
        val maxStationLength =
            stationLabel.maxOf { it.length }
        // Bounds are padded by 1% of max and scaled to the bar units: rents of 80,000 and 100,000
        // give 7.9 and 10.1.
        configureChart(
            chart,
            ((minRent - 0.01f * maxRent) / 10000).toFloat(),
            ((maxRent + 0.01f * maxRent) / 10000).toFloat(),
            stationLabel,
            maxStationLength > 4,
        )
    }

    /*
     * @param graphMin: min of graph
     * @param graphMax max of graph
     * */
    private fun configureChart(
        chart: BarChart,
        graphMin: Float,
        graphMax: Float,
        stationLabel: List<String>,
        rotateLabel: Boolean,
    ) {
        chart.apply {
            setDrawBarShadow(false)
            setDrawValueAboveBar(true)
            setScaleEnabled(false)
            description = null
            setBackgroundColor(Color.WHITE)
            setPinchZoom(false)
            // Five x units are visible at once, so longer lines scroll sideways.
            setVisibleXRange(5f, 5f)
        }
        chart.xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            // One label per station, so none are skipped or repeated.
            labelCount = stationLabel.size
            valueFormatter = StationAxisFormatter(stationLabel)
            labelRotationAngle = if (rotateLabel) -30f else 0f
            setDrawGridLines(true)
            gridColor = chart.context.getColor(R.color.ai_report_chart_grid)
        }
        chart.axisLeft.apply {
            valueFormatter = ManYenAxisFormatter()
            axisMinimum = graphMin
            axisMaximum = graphMax
            // A span under 0.7 (7,000 yen) gets exactly two labels, pinned to the min and the max.
            if ((graphMax - graphMin) < 0.7) {
                setLabelCount(2, true)
            }
            // A limit line at graphMax draws a border along the top of the plot. Old limit lines
            // are removed first, because this runs again each time the row is bound.
            val limitLine = LimitLine(graphMax).apply {
                lineColor = chart.context.getColor(R.color.ai_report_chart_grid)
            }
            removeAllLimitLines()
            addLimitLine(limitLine)
            setDrawGridLines(true)
            gridColor = chart.context.getColor(R.color.ai_report_chart_grid)
        }
        chart.axisRight.apply {
            isEnabled = false
        }
        chart.legend.apply {
            verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
            orientation = Legend.LegendOrientation.HORIZONTAL
            isEnabled = false
        }
        // The listener refreshes the marker and size on each layout pass until a pass leaves the
        // size as it is, then removes itself, so a row bound again keeps no listener of earlier binds.
        chart.viewTreeObserver.apply {
            addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val params = chart.layoutParams
                    val size = params.width to params.height
                    applyChartSize(chart, stationLabel, chart)
                    if (size == params.width to params.height) {
                        chart.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    /**
     * bindChart passes lineChart as both thisApply and chart, so both names refer to the same
     * view.
     */
    private fun applyChartSize(thisApply: BarChart, stationLabel: List<String>, chart: BarChart) {
        // The rect covers the chart's measured area from its top-left corner, and the marker gets
        // it along with the station labels.
        val embedRect = Rect(0, 0, lineChart.measuredWidth, lineChart.measuredHeight)
        thisApply.marker = ChartMarkerView(thisApply.context, stationLabel, embedRect)
        thisApply.setDrawMarkers(true)
        // Height is half the measured width, so 720 px wide gives 360 px tall. The size is set only
        // when it changes: setting it requests another layout pass, which would run this again.
        val params = chart.layoutParams
        if (params.width != thisApply.measuredWidth || params.height != thisApply.measuredWidth / 2) {
            chart.layoutParams = params.apply {
                width = thisApply.measuredWidth
                height = thisApply.measuredWidth / 2
            }
        }
    }

    /**
     * When the selected entry's y is zero or below, nothing is highlighted instead of h.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        // Stations without a price sit at y 0, so tapping them clears any highlight rather than
        // selecting an empty bar.
        if (e != null && e.y <= 0.0f) {
            lineChart.highlightValue(null)
        } else {
            lineChart.highlightValue(h)
        }
    }

    override fun onNothingSelected() = Unit

    class ManYenAxisFormatter : ValueFormatter() {
        /**
         * A value of 0 gets no label. Any other value is rounded to one decimal, passed through
         * formatPriceText and given the 万円 suffix, so 7.9 is shown as 7.9 formatted plus 万円. If
         * formatDouble yields null, the label is "-万円".
         */
        override fun getAxisLabel(value: Float, axis: AxisBase?): String = when {
            value == 0f -> ""
            else -> "${(
                String.formatDouble(
                    "%.1f",
                    value.toDouble(),
                )?.let { StringUtils.Formatter.formatPriceText(it.toDouble()) } ?: "-"
                )}万円"
        }
    }

    companion object
}
