package app.listing

/**
 * A tapped row of a list: the row's item and its 0-based position.
 */
interface ItemClickListener<T> {
    fun onItemClick(item: T?, order: Int)
}
