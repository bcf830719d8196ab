/*
 * A keyed extras container: subclasses return values by Key through get2, and Empty always returns
 * null.
 */
package app.viewmodel

abstract class CreationExtras {
    val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    object Empty : CreationExtras() {
        override fun <T> get2(key: Key<T>): T? = null
    }

    interface Key<T>

    abstract fun <T> get2(key: Key<T>): T?
}
