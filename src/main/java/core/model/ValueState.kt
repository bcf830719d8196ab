/*
 * Immutable pairing of a value of any type with an enabled flag.
 */
package core.model

data class ValueState<T>(
    val value: T,
    val enabled: Boolean
)
