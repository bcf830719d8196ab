/*
 * Formats a feedback event as one text line made of type, subtype and arguments.
 */
package app.qualanex

class FeedbackEvent(
    private val type: String,
    private val subtype: String,
    private val args: Map<String, Any?>,
) {
    // Joins the non-null args as "key=value" pairs separated by ';'.
    private fun formatArgs(args: Map<String, Any?>): String {
        return args.filter {it.value != null}
            .map { "${it.key}=${it.value}" }
            .joinToString(";")
    }

    override fun toString(): String {
        // Always emits the ';' after the subtype, so empty or all-null args give "type/subtype;".
        return "$type/$subtype;${formatArgs(args)}"
    }
}
