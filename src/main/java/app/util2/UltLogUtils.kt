/*
 * Wraps a logging library: it builds the start-up configuration once, starts the logger only when
 * it is not already running, copies the stored access token onto it and forwards events through a
 * CustomLogSender. EI cookie managers are created with a listener that logs each generation stage
 * and starts cookie sync on success, and getEiCookie reads the manager held by IntentManager.
 */
package app.util2

import android.content.Context
import app.search4.AppConfig
import jp.co.weltalin.android.customlog.CustomLogEICookieManager
import jp.co.weltalin.android.customlog.CustomLogEICookieManagerErrorInfo
import jp.co.weltalin.android.customlog.CustomLogEICookieManagerListener
import jp.co.weltalin.android.customlog.CustomLogSender
import jp.co.weltalin.android.customlog.CustomLogger
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import java.util.Properties

internal class UltLogUtils private constructor() {

    companion object {
        /**
         * Built once when the companion is initialised. The four debug properties are set only
         * when AppConfig.release is false, while the user agent and compression level are set in
         * every build.
         */
        private val config = Properties().apply {
            if (!AppConfig.release) {
                setProperty("CONFIG_KEY_FLUSH_INTERVAL_SECONDS", "0")
                setProperty("CONFIG_KEY_LOG_DESTINATION_PRODUCTION", "")
                setProperty("CONFIG_KEY_CONSOLE_LOG", "1")
                setProperty("CONFIG_KEY_LOG_REPORT", "0")
            }
            setProperty("CONFIG_KEY_CUSTOMUSERAGENT", AppConfig.userAgent)
            setProperty("CONFIG_KEY_COMPRESSION", "9")
        }

        fun startLogger(context: Context) {
            val config = config

            // Checking isStarted first makes repeated calls do nothing, and the common "service"
            // value is only set on the call that starts the logger.
            if (!isLoggerStarted()) {
                CustomLogger.getInstance().apply {
                    start(context, config)
                    setValueToCommonData("service", "realestate")
                }
            }
        }

        fun isLoggerStarted(): Boolean {
            return CustomLogger.getInstance().isStarted()
        }

        suspend fun setAccessTokenToLoggerIfNeed() {
            // A null stored token clears any token on the logger, so a logged-out state is carried
            // over as well as a logged-in one.
            val oldAccessToken = LoginManager.loadAccessToken()
            if (oldAccessToken == null) {
                CustomLogger.getInstance().unsetAccessToken()
            } else {
                CustomLogger.getInstance().setAccessToken(oldAccessToken)
            }
        }

        fun createSender(context: Context): CustomLogSender {
            return CustomLogSender(context)
        }

        fun sendEvent(
            customLogSender: CustomLogSender?,
            event: String?,
            params: Map<String, String>?,
        ) {
            // Nothing is logged when the sender or params are null or the event is null or empty,
            // but an empty params map is still sent.
            if (customLogSender == null) {
                return
            }

            val logEvent: String = event?.let {
                it.ifEmpty {
                    null
                }
            } ?: return

            if (params == null) {
                return
            }

            // params is copied into a new HashMap, which is the argument given to logEvent.
            val paramsOfHashMap = HashMap<String, String>().apply {
                putAll(params)
            }

            customLogSender.logEvent(logEvent, paramsOfHashMap)
        }

        /**
         * The EI cookie of the app's cookie manager; null until one has been generated.
         */
        fun getEiCookie(context: Context): String? {
            // Also null when the application context is not an IntentManager or its mCookieManager
            // is null.
            val manager = (context.applicationContext as? IntentManager)?.mCookieManager ?: return null
            return manager.getEICookie()
        }

        fun createCookieManager(context: Context): CustomLogEICookieManager {
            val customLogEICookieManager = CustomLogEICookieManager(context)
            // The listener logs generation start, failure code and message, and success. On
            // success it also starts EI cookie sync on the manager it was created with.
            val listener = object : CustomLogEICookieManagerListener {
                override fun onGenerateFail(errorInfo: CustomLogEICookieManagerErrorInfo?) {
                    AnalyticsLogger.logDebug(
                        UltLogUtils::class.java.simpleName,
                        "##########[${errorInfo?.errorCode}]${errorInfo?.errorMessage}"
                    )
                }

                override fun onGenerateStart() {
                    AnalyticsLogger.logDebug(UltLogUtils::class.java.simpleName, "##########")
                }

                override fun onGenerateSuccess() {
                    AnalyticsLogger.logDebug(UltLogUtils::class.java.simpleName, "##########")
                    customLogEICookieManager?.startEICookieSync()
                }
            }

            // The listener is attached before the manager is returned, so callers do not set it
            // themselves.
            customLogEICookieManager.setCustomLogEICookieManagerListener(listener)
            return customLogEICookieManager
        }
    }
}
