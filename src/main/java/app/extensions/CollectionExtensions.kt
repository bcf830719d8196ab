/*
 * Helpers for collections: a deep copy of Copyable elements into a new list, an order-free
 * difference check using a comparison the caller supplies, and a null-safe list.
 */
package app.extensions

import app.listing.Copyable

fun <E : Copyable<E>> Collection<E>.copyAll(): Collection<E> {
    val result = ArrayList<E>(this.size)
    for (element in this) {
        result.add(element.copy())
    }
    return result
}

fun <T> Collection<T>.isDifferentBy(other: Collection<T>?, compare: (T, T) -> Boolean): Boolean {
    val sameSize = other != null && this.size == other.size
    if (!sameSize) return true

    // Matches are not used up, so one element of other can match several elements here.
    for (element in this) {
        var found = false
        for (otherElement in other ?: emptyList()) {
            found = compare(element, otherElement)
            if (found) break
        }
        if (!found) return true
    }
    return false
}

fun <T> List<T>?.orEmpty(): List<T> {
    return this ?: emptyList()
}
