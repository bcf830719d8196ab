/*
 * Copies the entries of initialExtras into its own map when constructed. setValue then adds a
 * single entry or overwrites an existing one.
 */
package app.viewmodel

import app.viewmodel.CreationExtras.Key

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty
) : CreationExtras() {
    init {
        map.putAll(initialExtras.map)
    }

    override fun <T> get2(key: Key<T>): T? = map[key] as T?

    fun <T> setValue(
        key: Key<T>,
        t: T
    ) {
        map[key] = t
    }
}
