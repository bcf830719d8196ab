/*
 * Immutable holder for one tag string, with the equality, hashing and copy that a data class
 * provides.
 */
package app.model

data class Tag(val tag: String)
