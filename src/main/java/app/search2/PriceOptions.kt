package app.search2

/**
 * Sale price bounds of a search, in yen as the price parameters carry them, with
 * their labels. Entries run in ascending price order between the two no-limit ends.
 */
enum class PriceOptions(val limit: Int) {
    yNoLimitLow(0),
    y500(5000000), y1000(10000000), y1500(15000000), y2000(20000000), y2500(25000000), y3000(30000000), y3500(35000000), y4000(40000000),
    y4500(45000000), y5000(50000000), y6000(60000000), y7000(70000000), y8000(80000000), y9000(90000000), y10000(100000000),
    y15000(150000000), y20000(200000000),
    yNoLimitUp(0);

    /** "下限無し", "上限無し", or the price in 万円 / 億円. */
    override fun toString(): String = when (this) {
        yNoLimitLow -> "下限無し"
        yNoLimitUp -> "上限無し"
        else -> (limit / 10000).let { man -> if (man % 10000 == 0) "${man / 10000}億円"
        else if (man > 10000) "${man / 10000}億${man % 10000}万円" else "${man}万円" }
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
