/*
 * log discards every message, so loggingEnabled checks only skip building them.
 */
package acookie

internal object Logger {
    var loggingEnabled: Boolean = false

    fun log(msg: String) {
        // No output.
    }
}
