package util

/**
 * Adds up the milliseconds of audio read and reports when they reach the limit.
 */
class VolumeTracker(private val timeoutMillis: Int) {
    private var totalMillis = 0

    fun add(millis: Int) {
        totalMillis += millis
    }

    fun isTimedOut(): Boolean = totalMillis >= timeoutMillis
}
