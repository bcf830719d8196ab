/*
 * Labels chart axis positions with dates as "yyyy/MM"; the value is truncated to an index, so 2.7
 * reads dates[2], and an out-of-range index passes null.
 */
package app.estate.ui2

import app.util2.DateUtils
import java.util.Date

class DateAxisFormatter(private val dates: List<Date?>) : com.github.mikephil.charting.formatter.ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: com.github.mikephil.charting.components.AxisBase?): String {
        return DateUtils.formatDate(dates.getOrNull(value.toInt()), "yyyy/MM")
    }
}
