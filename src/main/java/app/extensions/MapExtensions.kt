/*
 * Map helpers for lookups, blank checks, counters and filtering.
 */
package app.extensions

fun <K, V> HashMap<K, V>.getValueOrNull(key: K): V? {
    return if (containsKey(key)) get(key) else null
}

// True when some entry has both a blank key and a blank value.
fun Map<String, String>.hasBlankEntry(): Boolean {
    return isNotEmpty() && this.entries.any { it.key.isBlank() && it.value.isBlank() }
}

/**
 * A missing key counts as 0, so decrementing an absent key by 2 stores -2.
 */
fun <K> MutableMap<K, Int>.decrementCount(key: K, decrement: Int) {
    put(key, (get(key) ?: 0) - decrement)
}

fun <K> MutableMap<K, Int>.incrementCount(
    key: K,
    increment: Int
) {
    put(key, (get(key) ?: 0) + increment)
}

fun HashMap<String, String>.filterNonBlankValues(): HashMap<String, String> {
    // Builds a new HashMap and leaves the receiver unchanged.
    return HashMap(this.filterNot { it.value.isBlank() || it.value.isEmpty() })
}
