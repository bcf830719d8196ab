/*
 * Stores ten integer settings by id, with a bitmask marking which ones were set; typed getters
 * fall back to defaults for unset ids, and merge copies only the other instance's set ids over
 * these.
 */
package app.http2

internal class Settings2 {
    private val values = IntArray(10)
    // Bit i is set when values[i] holds a value.
    private var presentFlags = 0

    fun merge(other: Settings2) {
        for (i in 0 until 10) {
            if (other.isSet(i)) set(i, other[i])
        }
    }

    fun set(id: Int, value: Int): Settings2 {
        // Ids outside 0..9 are ignored, so the shift never goes past bit 9.
        if (id !in values.indices) return this
        presentFlags = presentFlags or (1 shl id)
        values[id] = value
        return this
    }

    operator fun get(id: Int): Int = values[id]

    /**
     * Mask 2 tests id 1, so an unset value gives -1.
     */
    val headerTableSize: Int
        get() = if (presentFlags and 2 != 0) values[1] else -1

    val initialWindowSize: Int
        get() = if (presentFlags and 128 != 0) values[7] else 65535

    val maxConcurrentStreams: Int
        get() = if (presentFlags and 16 != 0) values[4] else Int.MAX_VALUE

    fun getMaxFrameSize(defaultValue: Int): Int = if (presentFlags and 32 != 0) values[5] else defaultValue

    fun isSet(id: Int): Boolean = presentFlags and (1 shl id) != 0

    fun size(): Int = Integer.bitCount(presentFlags)

    companion object
}
