package app.estate.ui2

import app.util2.DateUtils
import java.util.Date

class DateAxisFormatter(private val dates: List<Date>) : z6.e_2() {
    /**
     * The axis value is truncated to an index into dates. An index past the list hands null to
     * formatDate.
     */
    override fun a(value: Float, axis: x6.a_2?): String {
        return DateUtils.formatDate(dates.getOrNull(value.toInt()), "yyyy/MM")
    }
}
