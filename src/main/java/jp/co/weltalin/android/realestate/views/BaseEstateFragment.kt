package jp.co.weltalin.android.realestate.views

/**
 * Base of the property detail screens: the kind code of the shown property, and the way back to
 * the screen that opened it.
 */
abstract class BaseEstateFragment : TopChildFragment() {
    var kind: String = ""

    fun goBack() {
        val activity = topActivity ?: return
        if (!activity.supportFragmentManager.isStateSaved) {
            activity.supportFragmentManager.popBackStack()
        }
    }
}
