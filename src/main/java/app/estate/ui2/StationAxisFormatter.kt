/*
 * Labels chart axis positions with station names by truncating the value to an index; an
 * out-of-range index yields an empty label.
 */
package app.estate.ui2

class StationAxisFormatter(private val nameStations: List<String>) : com.github.mikephil.charting.formatter.ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: com.github.mikephil.charting.components.AxisBase?): String {
        return nameStations.getOrNull(value.toInt()).orEmpty()
    }
}
