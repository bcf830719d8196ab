/*
 * Logging contract with error, warning and info levels; errors also take an Exception.
 */
package app.logging

interface Logger {
    fun logError(message: String, throwable: Exception)
    fun logWarning(message: String)
    fun logInfo(message: String)
}
