package app.model

/**
 * One condition of the personal condition API answer: the server id, the kind, the name and the
 * condition JSON as sent, and when it was last updated (millis text).
 */
data class ConditionRecord(
    val id: String,
    val kind: String,
    val name: String,
    val condition: String,
    val updated: String?
) {
    companion object {
        fun fromMap(map: Map<String, String>) = ConditionRecord(
            map["Id"] ?: map["id"] ?: "",
            map["bk"] ?: "",
            map["name"] ?: "",
            map["condition"] ?: "{}",
            map["updateDate"]
        )
    }
}
