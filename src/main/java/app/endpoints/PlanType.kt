package app.endpoints

/**
 * The contract-campaign grade of a new apartment ("ContractCampaignGradeDiv"); NONE when it has none.
 */
enum class PlanType(val value: String) {
    NONE("");

    companion object {
        fun ofValue(value: String): PlanType = values().firstOrNull { it.value == value } ?: NONE
    }
}
