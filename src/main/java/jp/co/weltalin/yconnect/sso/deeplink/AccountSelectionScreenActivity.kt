/*
 * Shows a screen where the user picks either the source or the destination account, and returns
 * the pick to the caller as an activity result. Callers build the launch intent with createIntent.
 * onCreate reads the four account extras and the optional view customisation. If any account extra
 * is missing, it finishes at once with RESULT_CANCELED and an error message. Otherwise it sets up
 * the click logger and shows the Compose screen. The selection callbacks finish with RESULT_OK,
 * the chosen type and that account's yid.
 */
package jp.co.weltalin.yconnect.sso.deeplink

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.CustomizeViewInfo
import logger.YConnectCustomLogger
import theme.AppTheme
import ui.AccountSelectionScreen
import viewinfo.resolve
import viewinfo.resolveColor
import viewinfo.resolveShowTitleLogo

/**
 * Activity for account selection deeplink flow.
 * This activity displays account selection UI
 * and returns the selected account ID via setResult.
 */
internal class AccountSelectionScreenActivity : ComponentActivity() {

    /**
     * Initialised only on the branch of onCreate that shows the UI; the finish callbacks that use
     * it are reachable only from that UI.
     */
    private lateinit var customLogger: YConnectCustomLogger

    companion object {
        private const val EXTRA_SOURCE_ALIAS = "source_alias"
        private const val EXTRA_SOURCE_YID = "source_yid"
        private const val EXTRA_DESTINATION_ALIAS = "destination_alias"
        private const val EXTRA_DESTINATION_YID = "destination_yid"
        private const val EXTRA_CUSTOM_VIEW_INFO = "custom_view_info"

        // Result constants
        const val RESULT_EXTRA_SELECTED_ID = "selected_id"
        const val RESULT_EXTRA_TYPE = "type"
        const val RESULT_TYPE_SOURCE = "source"
        const val RESULT_TYPE_DESTINATION = "destination"
        const val RESULT_EXTRA_ERROR = "error_message"

        /**
         * The extra keys here must match the ones read in onCreate; a null customViewInfo is
         * allowed and falls back to a default instance.
         */
        internal fun createIntent(
            context: Context,
            sourceAlias: String,
            sourceYid: String,
            destinationAlias: String,
            destinationYid: String,
            customViewInfo: CustomizeViewInfo?,
        ): Intent {
            return Intent(context, AccountSelectionScreenActivity::class.java).apply {
                putExtra(EXTRA_SOURCE_ALIAS, sourceAlias)
                putExtra(EXTRA_SOURCE_YID, sourceYid)
                putExtra(EXTRA_DESTINATION_ALIAS, destinationAlias)
                putExtra(EXTRA_DESTINATION_YID, destinationYid)
                putExtra(EXTRA_CUSTOM_VIEW_INFO, customViewInfo)
            }
        }

        /**
         * Always reports light mode, so SystemBarStyle.auto always picks the light-mode status bar
         * style whatever the system theme is.
         */
        private fun rejectResources(resources: Resources): Boolean = false
    }

    /**
     * Latches after the first selection so that a second tap before finish() takes effect cannot
     * log twice or overwrite the result.
     */
    private var resultDelivered = false

    private fun finishWithSource(accountId: String) {
        if (resultDelivered) return
        resultDelivered = true
        customLogger.logClick("deeplink", "source_id")
        finishWithResult(
            RESULT_OK,
            Bundle().apply {
                putString(RESULT_EXTRA_TYPE, RESULT_TYPE_SOURCE)
                // The returned ID is the yid; the alias is only shown as the account name.
                putString(RESULT_EXTRA_SELECTED_ID, accountId)
            }
        )
    }

    private fun finishWithDestination(accountId: String) {
        if (resultDelivered) return
        resultDelivered = true
        customLogger.logClick("deeplink", "destination_id")
        finishWithResult(
            RESULT_OK,
            Bundle().apply {
                putString(RESULT_EXTRA_TYPE, RESULT_TYPE_DESTINATION)
                putString(RESULT_EXTRA_SELECTED_ID, accountId)
            }
        )
    }

    /**
     * The result intent carries only the given extras; setResult must come before finish() so that
     * the caller receives it.
     */
    private fun finishWithResult(resultCode: Int, extras: Bundle) {
        val resultIntent = Intent().apply {
            putExtras(extras)
        }
        setResult(resultCode, resultIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar scrim is transparent in both modes, so the content draws behind the bar;
        // innerPadding below keeps the screen clear of it.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                lightScrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
                detectDarkMode = ::rejectResources
            ),
        )

        val sourceAlias = intent.getStringExtra(EXTRA_SOURCE_ALIAS)
        val sourceYid = intent.getStringExtra(EXTRA_SOURCE_YID)
        val destinationAlias = intent.getStringExtra(EXTRA_DESTINATION_ALIAS)
        val destinationYid = intent.getStringExtra(EXTRA_DESTINATION_YID)
        // A missing or unreadable customisation parcel falls back to a default CustomizeViewInfo
        // rather than cancelling.
        val customViewInfo = IntentCompat.getParcelableExtra(intent, EXTRA_CUSTOM_VIEW_INFO, CustomizeViewInfo::class.java)
            ?: CustomizeViewInfo()

        // All four account extras are required; for example, a missing destinationYid alone leads
        // to the cancel branch, even though both aliases are present.
        if (sourceAlias != null && sourceYid != null && destinationAlias != null && destinationYid != null) {
            customLogger = YConnectCustomLogger(this, YJLoginManager.getInstance().loggingConfig())
            customLogger.setup(
                "deeplink",
                "source_id",
                "destination_id"
            )
            setContent {
                AppTheme {
                    Scaffold(
                        modifier = Modifier.fillMaxSize(),
                    ) { innerPadding ->
                        val resources = this@AccountSelectionScreenActivity.resources
                        AccountSelectionScreen(
                            viewState = customViewInfo.resolve(resources),
                            viewStyle = customViewInfo.viewStyle,
                            viewColor = customViewInfo.resolveColor(),
                            sourceAccountName = sourceAlias,
                            destinationAccountName = destinationAlias,
                            onSourceAccountSelected = { finishWithSource(sourceYid) },
                            onDestinationAccountSelected = { finishWithDestination(destinationYid) },
                            showTitleLogo = customViewInfo.resolveShowTitleLogo(),
                            modifier = Modifier.padding(innerPadding),
                        )
                    }
                }
            }
        } else {
            // The caller receives RESULT_CANCELED with RESULT_EXTRA_ERROR set, and no type or
            // selected ID.
            finishWithResult(
                RESULT_CANCELED,
                Bundle().apply {
                    putString(RESULT_EXTRA_ERROR, "Invalid intent extras.")
                }
            )
        }
    }
}
