/*
 * Logger whose three methods ignore every message and exception, so nothing is output.
 */
package app.logging

class NoOpLogger : Logger {
    override fun logError(message: String, throwable: Exception) {}
    override fun logWarning(message: String) {}
    override fun logInfo(message: String) {}
}
