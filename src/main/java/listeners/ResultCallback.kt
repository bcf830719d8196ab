/*
 * A single-method interface reporting a yes-or-no result, so a Kotlin lambda can implement it.
 */
package listeners

fun interface ResultCallback {
    fun onResult(isResult: Boolean)
}
