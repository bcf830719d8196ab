package app.search2

/**
 * Sale price bounds of a search, in yen as the price parameters carry them, with
 * their labels. Entries run in ascending price order between the two no-limit ends.
 */
enum class PriceOptions(private val man: Int) {
    yNoLimitLow(0),
    y500(500), y1000(1000), y1500(1500), y2000(2000), y2500(2500), y3000(3000), y3500(3500), y4000(4000),
    y4500(4500), y5000(5000), y6000(6000), y7000(7000), y8000(8000), y9000(9000), y10000(10000),
    y15000(15000), y20000(20000),
    yNoLimitUp(0);

    /** The bound in yen; entries are written in 万円. */
    val limit = man * 10000

    /** "下限無し", "上限無し", or the price in 万円 / 億円. */
    override fun toString(): String = when (this) {
        yNoLimitLow -> "下限無し"
        yNoLimitUp -> "上限無し"
        else -> if (man % 10000 == 0) "${man / 10000}億円"
        else if (man > 10000) "${man / 10000}億${man % 10000}万円" else "${man}万円"
    }

    companion object {
        fun lowerFromValue(value: String): PriceOptions =
            values().firstOrNull { it != yNoLimitLow && it != yNoLimitUp && "${it.limit}" == value } ?: yNoLimitLow

        fun upperFromValue(value: String): PriceOptions =
            values().firstOrNull { it != yNoLimitLow && it != yNoLimitUp && "${it.limit}" == value } ?: yNoLimitUp

        fun lowerLabels(suffix: Boolean) = values().filter { it != yNoLimitUp }.associate { entry ->
            "${entry.limit}" to entry.toString().let { if (suffix && entry != yNoLimitLow) it + "以上" else it }
        }

        fun upperLabels(suffix: Boolean) = values().filter { it != yNoLimitLow }.associate { entry ->
            "${entry.limit}" to entry.toString().let { if (suffix && entry != yNoLimitUp) it + "以下" else it }
        }
    }
}
