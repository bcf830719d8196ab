/*
 * Holds the termId, sessionId and uttId values that ConfigResultParser reads from a JSON string.
 */
package app.speech2

data class ConfigResult(val termId: String, val sessionId: String, val uttId: String)
