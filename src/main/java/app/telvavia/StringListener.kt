/*
 * Callback interface that hands a single String value to a listener.
 */
package app.telvavia

interface StringListener {
    fun onStringValue(value: String)
}
