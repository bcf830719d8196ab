/*
 * Callback that only calls navigateToPage on the given detail fragment.
 */
package jp.co.weltalin.android.realestate.views

internal class ReloadPageAction(private val fragment: EstateDetailFragment3) : Function0<Unit> {
    override fun invoke() {
        fragment.navigateToPage()
    }
}
