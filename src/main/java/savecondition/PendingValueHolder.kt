/*
 * Holds one nullable string in a process-wide singleton that any caller can read or overwrite.
 */
package savecondition

object PendingValueHolder {
    var value: String? = null
}
