/*
 * Singleton no-argument function object whose invoke does nothing.
 */
package jp.co.weltalin.android.realestate.views

internal object NoOpFunction : () -> Unit {
    override fun invoke() {
    }
}
