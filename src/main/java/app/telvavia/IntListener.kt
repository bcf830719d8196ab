/*
 * Callback interface that hands a single Int value to a listener.
 */
package app.telvavia

interface IntListener {
    fun onIntValue(value: Int)
}
