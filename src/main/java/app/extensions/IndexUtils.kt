/*
 * Names the -1 sentinel that index searches return when nothing matches.
 */
package app.extensions

val Int.Companion.notFoundIndex: Int
    get() = -1

val Int.isNotFound: Boolean
    get() = this == Int.notFoundIndex
