package app.search4

/** Condition codes a rental search sends as cc rather than po (ApiParamBuilder moves co, pv and in). */
object ConditionCodes {
    fun getCcCodes(): List<String> = listOf("co", "pv", "in")
}
