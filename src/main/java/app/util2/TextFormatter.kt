package app.util2

/** Text shown in the detail screens' notes. */
object TextFormatter {
    /** The notice as shown: null when it is blank or only the "-" placeholder. */
    fun displayNotice(text: String?): String? {
        val notice = text?.trim().orEmpty()
        return if (notice.isEmpty() || notice == "-") null else notice
    }
}

/** value when this is true, otherwise null (for listOfNotNull). */
fun <T> Boolean.valueIf(value: T): T? = if (this) value else null
