package listeners

/** The hit count of a keyword / station count request. */
fun interface StationCountListener {
    fun onCount(count: Int)
}
