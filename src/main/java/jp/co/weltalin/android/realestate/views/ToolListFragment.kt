/*
 * Shows a list of tools and two test buttons. Each tool row replaces the screen on the top
 * activity with a new measurement, compass or loan calculator fragment. The two test views count
 * taps in per-instance counters; every tenth tap flips DebugFragment.overForFavorite or calls
 * AppPrefs.clearBookmarkOneTapDelete, and that count starts over. page is set to TOOL_LIST at
 * construction, in onCreateView and in onResume.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.endpoints.PageScreen
import app.util2.AppPrefs
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.R

class ToolListFragment : TopChildFragment() {

    /**
     * Counters live only as long as this instance, so a new fragment starts both at zero.
     */
    private var overClickCount = 0
    private var noAlertClickCount = 0

    init {
        page = PageScreen.TOOL_LIST
    }

    private fun openMeasurementTool(view: View) {
        val fragment = HorizontalMeasurementFragment.newInstance()
        FragmentNavigator.replaceFragment(topActivity!!, fragment, null, true)
    }

    private fun openCompassTool(view: View) {
        val fragment = CompassFragment.create()
        FragmentNavigator.replaceFragment(topActivity!!, fragment, null, true)
    }

    private fun openLoanTool(view: View) {
        val fragment = LoanCalculatorFragment.create()
        FragmentNavigator.replaceFragment(topActivity!!, fragment, null, true)
    }

    // 10回タップするごとにデバッグ用フラグを反転する
    private fun handleOverTaps() {
        // Pre-increment: taps 1 to 9 return here, the 10th reaches 10 and falls through, and the
        // reset below means the next flip needs ten more taps.
        if (++overClickCount < 10) {
            return
        }
        with(DebugFragment) {
            overForFavorite = !overForFavorite
        }
        overClickCount = 0
    }

    // 10回タップするごとにAppPrefs.clearBookmarkOneTapDeleteを呼ぶ
    private fun handleNoAlertTaps() {
        if (++noAlertClickCount < 10) {
            return
        }
        // With no context the preference call is skipped, yet the counter still resets.
        context?.also {
            AppPrefs.clearBookmarkOneTapDelete(it)
        }
        noAlertClickCount = 0
    }

    private fun onOverTestClick(v: View) {
        handleOverTaps()
    }

    private fun onNoAlertTestClick(v: View) {
        handleNoAlertTaps()
    }

    override fun onResume() {
        // Set before super.onResume so the super call runs with TOOL_LIST already in place.
        page = PageScreen.TOOL_LIST
        super.onResume()
    }

    companion object {
        fun newInstance(): ToolListFragment = ToolListFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PageScreen.TOOL_LIST
        super.onCreateView(inflater, container, savedInstanceState)
        // Click listeners are attached to the inflated view before it is returned, so every row is
        // wired by the time the fragment shows it.
        return inflater.inflate(R.layout.tool_list_main, container, false).apply {
            findViewById<LinearLayout>(R.id.tool_list_measurement).setOnClickListener { openMeasurementTool(it) }
            findViewById<LinearLayout>(R.id.tool_list_compass).setOnClickListener { openCompassTool(it) }
            findViewById<LinearLayout>(R.id.tool_list_loan).setOnClickListener { openLoanTool(it) }
            findViewById<View>(R.id.test_favorite_over).setOnClickListener { onOverTestClick(it) }
            findViewById<View>(R.id.test_favorite_no_alert).setOnClickListener { onNoAlertTestClick(it) }
        }
    }
}
