/*
 * Hands out process-wide Long ids per key, reusing an assigned id, null included.
 */
package app.tabs

private var nextId: Long = 0
private val idMap = mutableMapOf<String?, Long>()

fun getStableId(key: String?): Long {
    return assignId(key)
}

private fun assignId(key: String?): Long {
    return idMap.getOrPut(key) { nextId++ }
}
