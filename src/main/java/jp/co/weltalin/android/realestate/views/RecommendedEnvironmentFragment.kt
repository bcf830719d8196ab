/*
 * Shows the text of the recommended_environment.txt asset on a child screen of the top activity.
 * onResume swaps the drawer icon for a back arrow and hides the hamburger, and onPause restores
 * both.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.endpoints.PageScreen
import app.realestate.core.CrashReporter
import app.util2.FileUtils
import jp.co.weltalin.android.realestate.R
import java.io.IOException

class RecommendedEnvironmentFragment : TopChildFragment() {

    init {
        this.page = PageScreen.RECOMMENDED_ENVIRONMENT
    }

    override fun onPause() {
        super.onPause()
        // Undoes what onResume changed, so the next screen gets the normal drawer back.
        refreshDrawerState()
        topActivity?.setupHamburgerClick()
    }

    override fun onResume() {
        this.page = PageScreen.RECOMMENDED_ENVIRONMENT
        super.onResume()
        topActivity?.navigationDrawer?.showBackArrow()
        topActivity?.hideHamburger()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a host activity, no view is built.
        val activity = topActivity ?: return null

        this.page = PageScreen.RECOMMENDED_ENVIRONMENT

        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.recommended_environment_main, container, false)
        val text = layout.findViewById<TextView>(R.id.recommended_environment_text_view)
        try {
            // If the asset read throws an IOException, the exception goes to CrashReporter and the
            // view keeps the layout's own text.
            text.text = FileUtils.readAssetText(activity, "recommended_environment.txt")
        } catch (e: IOException) {
            CrashReporter.recordException(e)
        }
        return layout
    }

    companion object {
        fun create(): RecommendedEnvironmentFragment = RecommendedEnvironmentFragment()
    }
}
