/*
 * Shows a promotion screen that invites the user to log in or skip, built in Compose from the
 * CustomizeViewInfo passed in the launching Intent. onCreate logs an impression, stores the
 * current time through PromotionRepository, and renders PromotionLoginScreen, whose two buttons
 * call clickGoNext and clickSkip. Both handlers share the finishing flag, so only the first click
 * logs and acts. clickGoNext starts the login Intent from YJLoginManager before closing this
 * activity.
 */
package jp.co.weltalin.yconnect.sso

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import jp.co.weltalin.yconnect.YJLoginManager
import logger.YConnectCustomLogger
import promotion.PromotionLoginScreen
import promotion.PromotionRepository
import theme.AppTheme
import ui.descriptionColor
import ui.descriptionText
import ui.promotionImage
import ui.titleColor
import util.currentTime

internal class PromotionLoginScreenActivity : AppCompatActivity() {
    companion object {
        /**
         * The extra key must match the one read back in onCreate.
         */
        internal fun createIntent(
            context: Context,
            customViewInfo: CustomizeViewInfo?,
        ): Intent {
            val intent = Intent(context, PromotionLoginScreenActivity::class.java)
            intent.putExtra("custom_view_info", customViewInfo)
            return intent
        }
    }

    private lateinit var yjLoginManager: YJLoginManager
    private lateinit var customLogger: YConnectCustomLogger
    /**
     * Set by the first click, so a quick second tap on either button cannot log again or start a
     * second login screen. It is not saved, so a recreated activity starts with it false.
     */
    private var finishing = false

    private fun clickGoNext() {
        if (finishing) return
        finishing = true

        customLogger.logClick("promotion", "login")
        val intent: Intent = yjLoginManager.getPromotionLoginIntent(this)
        startActivity(intent)
        // Finishing right after starting the login screen takes the promotion off the back stack.
        finish()
    }

    private fun clickSkip() {
        if (finishing) return
        finishing = true

        customLogger.logClick("promotion", "skip")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The system bar style never follows dark mode.
        enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { false })

        // Without a usable extra, a default CustomizeViewInfo supplies the screen's content.
        val customizeViewInfo =
            h3.c_2.b(intent, "custom_view_info", CustomizeViewInfo::class.java)
                ?: CustomizeViewInfo()
        yjLoginManager = YJLoginManager.getInstance()
        customLogger = YConnectCustomLogger(this, yjLoginManager.appId)
        // onCreate runs again after a configuration change, so the impression log and the saved
        // time repeat then.
        customLogger.logImpression("promotion", "login", "skip")

        PromotionRepository(applicationContext).saveShownAt(currentTime())

        setContent {
            AppTheme {
                Scaffold(
                    Modifier.fillMaxSize(),
                ) { innerPadding ->
                    PromotionLoginScreen(
                        image = customizeViewInfo.promotionImage(resources),
                        title = customizeViewInfo.title,
                        titleColor = customizeViewInfo.titleColor(),
                        description = customizeViewInfo.descriptionText(resources),
                        onNextClick = ::clickGoNext,
                        onSkipClick = ::clickSkip,
                        descriptionColor = customizeViewInfo.descriptionColor(),
                        modifier =
                            Modifier
                                .padding(innerPadding),
                    )
                }
            }
        }
    }
}
