/*
 * Groups HTTP and aag response codes with their messages, each of them nullable.
 */
package acookie

internal data class ACookieError(
    val httpResponseCode: Int?,
    val httpMessage: String?,
    val aagResponseCode: Int?,
    val aagMessage: String?,
)
