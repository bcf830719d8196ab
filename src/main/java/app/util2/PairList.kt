/*
 * An ArrayList of String-keyed pairs that gives the list operations extra names. Each override
 * forwards to its named twin, which calls the ArrayList version, so matching compares the whole
 * Pair, key and value together. Keys are not kept unique, and putPair always appends.
 */
package app.util2

class PairList<VALUE> : ArrayList<Pair<String, VALUE>> {

    constructor()

    constructor(data: Collection<Pair<String, VALUE>>) {
        addAll(data)
    }

    /**
     * Only the value is tested and keys play no part. The result is a new PairList, and this list
     * is left unchanged.
     */
    fun filter(condition: (VALUE) -> Boolean): PairList<VALUE> {
        val filtered: ArrayList<Pair<String, VALUE>> = ArrayList()
        for (item in this) {
            if (condition.invoke(item.second)) {
                filtered.add(item)
            }
        }
        return PairList(filtered)
    }

    fun putPair(key: String, value: VALUE) {
        add(Pair(key, value))
    }

    override operator fun contains(element: Pair<String, VALUE>): Boolean {
        return containsPair(element)
    }

    fun containsPair(pair: Pair<String, VALUE>): Boolean {
        return super.contains(pair)
    }

    val count: Int
        get() = super.size

    override fun indexOf(element: Pair<String, VALUE>): Int {
        return indexOfPair(element)
    }

    fun indexOfPair(pair: Pair<String, VALUE>): Int {
        return super.indexOf(pair)
    }

    override fun lastIndexOf(element: Pair<String, VALUE>): Int {
        return lastIndexOfPair(element)
    }

    fun lastIndexOfPair(pair: Pair<String, VALUE>): Int {
        return super.lastIndexOf(pair)
    }

    fun removePair(pair: Pair<String, VALUE>): Boolean {
        return super.remove(pair)
    }

    override fun remove(element: Pair<String, VALUE>): Boolean {
        return removePair(element)
    }

    /**
     * size returns count, which reads super.size, so the two always agree and never call each
     * other in a loop.
     */
    override val size: Int
        get() = count
}
