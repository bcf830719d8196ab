package app.search2

/**
 * Rent limit choices with their display labels.
 */
enum class RentLimit
{
	// Entries are declared in ascending limit order between the two no-limit ends, and the
	// searches below walk by index, so new entries must keep this order.
	yNoLimitLow,
	y20000,
	y25000,
	y30000,
	y35000,
	y40000,
	y45000,
	y50000,
	y55000,
	y60000,
	y65000,
	y70000,
	y75000,
	y80000,
	y85000,
	y90000,
	y95000,
	y100000,
	y105000,
	y110000,
	y115000,
	y120000,
	y125000,
	y130000,
	y135000,
	y140000,
	y145000,
	y150000,
	y155000,
	y160000,
	y170000,
	y180000,
	y190000,
	y200000,
	y210000,
	y220000,
	y230000,
	y240000,
	y250000,
	y260000,
	y270000,
	y280000,
	y290000,
	y300000,
	y350000,
	y400000,
	y450000,
	y500000,
	y700000,
	y1000000,
	yNoLimitUp;

	// One label per entry, read by ordinal in toString, so it must keep the same count and order
	// as the entries (51).
	private val labels = listOf("下限無し", "2万円", "2.5万円", "3万円", "3.5万円", "4万円", "4.5万円", "5万円", "5.5万円",
		"6万円", "6.5万円", "7万円", "7.5万円", "8万円", "8.5万円", "9万円", "9.5万円", "10万円", "10.5万円", "11万円",
		"11.5万円", "12万円", "12.5万円", "13万円", "13.5万円", "14万円", "14.5万円", "15万円", "15.5万円", "16万円",
		"17万円", "18万円", "19万円", "20万円", "21万円", "22万円", "23万円", "24万円", "25万円", "26万円", "27万円", "28万円",
		"29万円", "30万円", "35万円", "40万円", "45万円", "50万円", "70万円", "100万円", "上限無し")

	private val limitValues = listOf("0", "20000", "25000", "30000", "35000", "40000", "45000",
		"50000", "55000", "60000", "65000", "70000", "75000", "80000", "85000", "90000", "95000", "100000",
		"105000", "110000", "115000", "120000", "125000", "130000", "135000", "140000", "145000", "150000",
		"155000", "160000", "170000", "180000", "190000", "200000", "210000", "220000", "230000", "240000",
		"250000", "260000", "270000", "280000", "290000", "300000", "350000", "400000", "450000", "500000",
		"700000", "1000000", "YNoLimitUp")

	// Rent amount each entry stands for; both no-limit ends give 0, so the ends cannot be told
	// apart by limit alone.
	val limit
		get() = when(this)
		{
			yNoLimitLow->0
			y20000->20000
			y25000->25000
			y30000->30000
			y35000->35000
			y40000->40000
			y45000->45000
			y50000->50000
			y55000->55000
			y60000->60000
			y65000->65000
			y70000->70000
			y75000->75000
			y80000->80000
			y85000->85000
			y90000->90000
			y95000->95000
			y100000->100000
			y105000->105000
			y110000->110000
			y115000->115000
			y120000->120000
			y125000->125000
			y130000->130000
			y135000->135000
			y140000->140000
			y145000->145000
			y150000->150000
			y155000->155000
			y160000->160000
			y170000->170000
			y180000->180000
			y190000->190000
			y200000->200000
			y210000->210000
			y220000->220000
			y230000->230000
			y240000->240000
			y250000->250000
			y260000->260000
			y270000->270000
			y280000->280000
			y290000->290000
			y300000->300000
			y350000->350000
			y400000->400000
			y450000->450000
			y500000->500000
			y700000->700000
			y1000000->1000000
			yNoLimitUp->0
		}

	// Position in declaration order, used as the bound of the index ranges in the searches below.
	val index
		get() = ordinal

	override fun toString() = labels[ordinal]

	companion object
	{
		/** Highest limit below the given value, searched from the top down. */
		fun lowerLimitOf(limit: String): RentLimit
		{
			val noLimit = RentLimit.yNoLimitLow
			// Input that does not parse as an Int gives no lower bound at all.
			val value = limit.toIntOrNull() ?: return noLimit
			// Walks from y1000000 down to y20000, skipping both no-limit ends; "23000" gives
			// y20000, while "20000" finds nothing strictly below it and falls back to yNoLimitLow.
			return (RentLimit.yNoLimitUp.index - 1 downTo noLimit.index + 1).asIterable().firstNotNullOfOrNull {
				if(values().getOrNull(it)?.limit?:0< value) values().getOrNull(it)
				else null
			}?:noLimit
		}

		/** Lowest limit above the given value, searched from the bottom up. */
		fun upperLimitOf(limit: String): RentLimit
		{
			val noLimit = RentLimit.yNoLimitUp
			// Input that does not parse as an Int gives no upper bound at all.
			val value = limit.toIntOrNull() ?: return noLimit
			// Walks from y20000 up to y1000000; "25000" gives y30000, and any value of 1000000 or
			// more falls back to yNoLimitUp.
			return (RentLimit.yNoLimitLow.index + 1..noLimit.index - 1).asIterable().firstNotNullOfOrNull {
				if(values().getOrNull(it)?.limit?:0> value) values().getOrNull(it)
				else null
			}?:noLimit
		}

		/** The lower bound with exactly this value; yNoLimitLow for "0" or an unknown value. */
		fun lowerFromValue(value: String): RentLimit =
			values().firstOrNull { it != yNoLimitUp && it != yNoLimitLow && "${it.limit}" == value } ?: yNoLimitLow

		/** The upper bound with exactly this value; yNoLimitUp for "0" or an unknown value. */
		fun upperFromValue(value: String): RentLimit =
			values().firstOrNull { it != yNoLimitUp && it != yNoLimitLow && "${it.limit}" == value } ?: yNoLimitUp

		// Maps each limit, as a string, to its label in declaration order, so keys ascend;
		// yNoLimitUp is dropped so key "0" belongs only to yNoLimitLow, and with suffix "20000"
		// maps to "2万円以上".
		fun lowerLabels(suffix: Boolean) = values().asSequence().filter { it != yNoLimitUp }.map { entry ->
			"${entry.limit}" to entry.toString().let { if(suffix && entry != yNoLimitLow) it + "以上" else it }
		}.toMap()

		// Mirror of lowerLabels: yNoLimitLow is dropped so key "0" maps to the "上限無し" label, and
		// with suffix every other label gets "以下".
		fun upperLabels(suffix: Boolean) = values().asSequence().filter { it != yNoLimitLow }.map { entry ->
			"${entry.limit}" to entry.toString().let { if(suffix && entry != yNoLimitUp) it + "以下" else it }
		}.toMap()
	}
}
