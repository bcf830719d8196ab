/*
 * Trampoline activity that opens the URL from its intent extra in a Custom Tab. It warms up the
 * browser and launches the tab whether warm-up succeeds or fails. After a launch, the next resume
 * finishes it, which returns control to the caller's result callback.
 */
package jp.co.weltalin.yconnect.sso

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import app.browser.CustomTabsHelper
import app.browser.WarmUpListener

class ChromeCustomTabsActivity : AppCompatActivity() {

    private lateinit var url: Uri
    /**
     * Set only after a tab has actually been opened. If no browser package is found, it stays
     * false and onResume does not finish the activity.
     */
    private var launched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = Uri.parse(intent.getStringExtra(EXTRA_URL))
        CustomTabsHelper.getInstance().warmUp(applicationContext, url, object : WarmUpListener {
            override fun onWarmUpFailed() {
                launchCustomTab()
            }

            override fun onWarmUpSucceeded() {
                launchCustomTab()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        if (launched) {
            finish()
        }
    }

    private fun launchCustomTab() {
        val packageName = CustomTabsHelper.getPackageNameToUse(applicationContext) ?: return
        CustomTabsHelper.getInstance().openCustomTabWithFlags(this, packageName, url, null)
        launched = true
    }

    companion object {
        private const val EXTRA_URL = "EXTRA_URL"

        /**
         * The URL travels as a string extra that onCreate parses back into a Uri.
         */
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, ChromeCustomTabsActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
            }
        }
    }
}
