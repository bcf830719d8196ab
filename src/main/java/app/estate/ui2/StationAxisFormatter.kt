package app.estate.ui2

class StationAxisFormatter(private val nameStations: List<String>) : z6.e_2() {
    /**
     * The axis value is truncated to an index into nameStations. Out-of-range values give an empty
     * label.
     */
    override fun a(value: Float, axis: x6.a_2?): String {
        return nameStations.getOrNull(value.toInt()).orEmpty()
    }
}
