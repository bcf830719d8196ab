package app.listing

/** An object that can make an independent copy of itself. */
interface Copyable<T> {
    fun copy(): T
}
