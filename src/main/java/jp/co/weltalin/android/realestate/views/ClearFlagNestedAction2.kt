/*
 * Invoking it sets pagerOpen to false on the held CompanyDetailMapFragment.
 */
package jp.co.weltalin.android.realestate.views

private class ClearFlagNestedAction2(private val fragment: CompanyDetailMapFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.pagerOpen = false
    }
}
