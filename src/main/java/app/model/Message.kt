/*
 * Immutable holder for one message string, with the equality, hashing and copy that a data class
 * provides.
 */
package app.model

data class Message(val message: String)
