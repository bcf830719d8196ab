/*
 * A no-argument action callback; as a fun interface, lambdas implement it.
 */
package app.listing

fun interface ActionCallback {
    fun onAction()
}
