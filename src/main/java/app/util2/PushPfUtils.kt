/*
 * Sets up the shared PushClient singleton for the app's push service and chooses the user identity
 * it registers under. initSdk picks a setup by build variant, debug override and login state.
 * Logged-in paths initialize with AUTH, run migrateYid2Guid and then call
 * EstatePushManager.onAppLaunch; logged-out paths initialize with OTHER_AUTH. Whether the user is
 * GUID-type is stored as a boolean in AppPrefs, so once migrated, later launches switch to GUID
 * without calling updateToken again. The token, topic and callback operations all go through
 * runWithPushManager, and failures from the client calls that take errorCallback reach it.
 */
package app.util2

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import callback.UpdateTokenCallback
import app.realestate.core.CrashReporter
import app.realestate.core.IntentRefresher
import app.endpoints.BuildVariant
import app.endpoints.ServerEnvironment
import app.extensions.asyncDefault
import app.extensions.launchDefault
import app.extensions.launchIo
import app.extensions.withDefaultContext
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.android.realestate.views.DebugFragment
import jp.co.weltalin.pushpf.util.PushException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import push.PushClient
import push.PushConfig

class PushPfUtils {
    companion object {
        /**
         * A null exception means success and is ignored; failures are logged only while
         * BuildEnvironment.isEnabled is false, and nothing else is done with them.
         */
        val errorCallback: UpdateTokenCallback = UpdateTokenCallback { e ->
            if (e == null) {
                return@UpdateTokenCallback
            }
            if (!BuildEnvironment.isEnabled) {
                AnalyticsLogger.apply {
                    logDebug("PushPf", e.localizedMessage)
                }
            }
        }

        /**
         * With no IntentManager instance this reports false, the same as a stored YID type, so
         * migrateYid2Guid falls through to the updateToken path.
         */
        private fun isGuidUserType(): Boolean {
            val context = IntentManager.getInstance() ?: return false
            return AppPrefs.getPreferences(context).getBoolean("KEY_USER_ID_TYPE_GUID", false)
        }

        /**
         * Without an IntentManager instance the flag is not written, so the next isGuidUserType
         * call still reads the old value.
         */
        private fun setGuidUserType(valid: Boolean) {
            val context = IntentManager.getInstance() ?: return
            val prefs = AppPrefs.getPreferences(context)
            prefs.edit { putBoolean("KEY_USER_ID_TYPE_GUID", valid) }
        }

        /**
         * After removal, isGuidUserType reads the default false, so the next migrateYid2Guid run
         * tries the YID-to-GUID switch again.
         */
        fun clearGuidUserType() {
            val context = IntentManager.getInstance() ?: return
            val prefs = AppPrefs.getPreferences(context)
            prefs.edit { remove("KEY_USER_ID_TYPE_GUID") }
        }

        /**
         * Unlike the YID and GUID setters, this leaves the stored GUID-type flag untouched.
         */
        private fun setNoLoginUser(pushClient: PushClient) {
            pushClient.setGuid("nologin")
            pushClient.userType = "nologin"
        }

        /**
         * The stored flag is written before the client fields, so it matches the identity last
         * chosen even when no context was available to store it.
         */
        private fun setYidUser(pushClient: PushClient, yid: String?) {
            setGuidUserType(false)
            pushClient.setGuid(yid)
            pushClient.userType = "yid"
        }

        private fun setGuidUser(pushClient: PushClient, guid: String?) {
            setGuidUserType(true)
            pushClient.setGuid(guid)
            pushClient.userType = "guid"
        }

        // Moves a logged-in user from YID-based to GUID-based push registration when a GUID is available.
        private suspend fun migrateYid2Guid() {
            // Outcomes in order: no access token does nothing; a null GUID keeps the client on
            // YID; a stored GUID flag switches straight to GUID; otherwise, only when the client
            // config is AUTH, the client is set to YID and updateToken(guid) is asked to move it.
            // With a non-AUTH or null config and the flag false, the client fields are left as
            // they were.
            withDefaultContext {
                val accessToken = LoginManager.loadAccessToken()
                if (accessToken.isNullOrBlank()) {
                    return@withDefaultContext
                }
                // Each asyncDefault is awaited at once, so the YID is read before the GUID and the
                // two calls never overlap.
                val yid = asyncDefault { LoginManager.getYahooId() }.await()
                val guid = asyncDefault { LoginManager.loadGuid() }.await()
                val pushClient = PushClient.getInstance()
                if (guid == null) {
                    setYidUser(pushClient, yid)
                    return@withDefaultContext
                }
                if (isGuidUserType()) {
                    setGuidUser(pushClient, guid)
                } else if (pushClient.config != null && pushClient.config.authType == PushConfig.AuthType.AUTH) {
                    pushClient.accessToken = accessToken
                    setYidUser(pushClient, yid)
                    // registerCallbacks works through runWithPushManager, which launches a
                    // coroutine and returns without waiting.
                    registerCallbacks()
                    // The coroutine stays suspended until updateToken reports back, and resume is
                    // called on both branches, so the migration always finishes. On failure the
                    // client stays YID-type with the flag false, so the next launch tries again.
                    suspendCoroutine { cont ->
                        pushClient.updateToken(guid) { e ->
                            if (e == null) {
                                setGuidUser(pushClient, guid)
                            } else {
                                CrashReporter.recordException(e)
                            }
                            cont.resume(Unit)
                        }
                    }
                }
            }
        }

        /**
         * Returns without initializing when no IntentManager instance exists. After init, the
         * stored access token is copied onto the client for AUTH requests.
         */
        suspend fun setupPushManager() {
            val context = IntentManager.getInstance() ?: return
            val config = PushConfig()
            config.serviceName = "realestate"
            config.port = 9999
            config.authType = PushConfig.AuthType.AUTH
            config.clientId = "YOUR_AUTH_CLIENT_ID"
            config.environment = ServerEnvironment.PROD.value
            config.serverKind = PushConfig.ServerEnvironment.PROD
            val environment = BuildEnvironment
            // Debug logging is turned on only for dev and staging builds.
            if (environment.isDev || environment.isStaging) {
                config.logLevel = PushConfig.LogLevel.DEBUG
            }
            val pushClient = PushClient.getInstance()
            pushClient.init(context, config)
            pushClient.accessToken = LoginManager.loadAccessToken()
        }

        /**
         * Same as setupPushManager except for the MINIY server kind, the DEFAULT environment and
         * the client id.
         */
        private suspend fun setupMiniyPushManager() {
            val context = IntentManager.getInstance() ?: return
            val config = PushConfig()
            config.serviceName = "realestate"
            config.port = 9999
            config.authType = PushConfig.AuthType.AUTH
            config.clientId = ""
            config.environment = ServerEnvironment.DEFAULT.value
            config.serverKind = PushConfig.ServerEnvironment.MINIY
            val environment = BuildEnvironment
            if (environment.isDev || environment.isStaging) {
                config.logLevel = PushConfig.LogLevel.DEBUG
            }
            val pushClient = PushClient.getInstance()
            pushClient.init(context, config)
            pushClient.accessToken = LoginManager.loadAccessToken()
        }

        /**
         * Not suspending and sets no access token; the client is marked as the no-login user right
         * after init.
         */
        fun setupOtherPushManager() {
            val context = IntentManager.getInstance() ?: return
            val config = PushConfig()
            config.serviceName = "realestate"
            config.port = 9999
            config.authType = PushConfig.AuthType.OTHER_AUTH
            config.clientId = "YOUR_OTHER_AUTH_CLIENT_ID"
            config.environment = ServerEnvironment.PROD.value
            config.serverKind = PushConfig.ServerEnvironment.PROD
            val environment = BuildEnvironment
            if (environment.isDev || environment.isStaging) {
                config.logLevel = PushConfig.LogLevel.DEBUG
            }
            PushClient.getInstance().init(context, config)
            setNoLoginUser(PushClient.getInstance())
        }

        /**
         * Dev MINIY setup for logged-out users; unlike setupOtherPushManager it sets no user
         * identity.
         */
        private fun setupDevMiniyPushManager() {
            val context = IntentManager.getInstance() ?: return
            val config = PushConfig()
            config.serviceName = "realestate"
            config.port = 9999
            config.authType = PushConfig.AuthType.OTHER_AUTH
            config.clientId = ""
            config.environment = ServerEnvironment.DEV.value
            config.serverKind = PushConfig.ServerEnvironment.MINIY
            val environment = BuildEnvironment
            if (environment.isDev || environment.isStaging) {
                config.logLevel = PushConfig.LogLevel.DEBUG
            }
            PushClient.getInstance().init(context, config)
        }

        /**
         * Returns at once, so any completion a block calls fires later on the launchIo coroutine.
         * The access token is refreshed only when the user is logged in and the client config is
         * AUTH.
         */
        private fun runWithPushManager(block: (PushClient) -> Unit) {
            launchDefault {
                val pushClient = PushClient.getInstance()
                val pushConfig = pushClient.config
                if (LoginManager.isLoggedIn() && pushConfig != null && pushConfig.authType == PushConfig.AuthType.AUTH) {
                    pushClient.accessToken = LoginManager.loadAccessToken()
                }
                launchIo { block(pushClient) }
            }
        }

        /**
         * A missing token is passed on as an empty string, so callers can't tell it apart from an
         * empty token.
         */
        fun getPushToken(completed: (String) -> Unit) {
            runWithPushManager { pushClient: PushClient ->
                val token = pushClient.token
                completed(token ?: "")
            }
        }

        /**
         * The device's notification setting for this app: "0" when notifications are turned off.
         */
        fun getSetting(context: Context): String {
            return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "1" else "0"
        }

        /**
         * The topic map and the exception are passed on unchanged, so either one may be null.
         */
        fun fetchTopicStatus(completed: (Map<String, Boolean>?, PushException?) -> Unit) {
            runWithPushManager { pushClient: PushClient ->
                pushClient.requestTopicStatus { topicStatus, e ->
                    completed(topicStatus, e)
                }
            }
        }

        /**
         * IntentManager is refreshed first because every setup function returns early when
         * IntentManager.getInstance() is null.
         */
        suspend fun initSdk(activity: TopActivity) {
            IntentRefresher.refreshIntentManager()
            val variant = BuildEnvironment.buildType
            when (variant) {
                BuildVariant.DEV -> {
                    // The debug override sends DEV builds to the MINIY server kind; the logged-out
                    // override path never calls onAppLaunch.
                    if (DebugFragment.isOverrideEnabled) {
                        if (LoginManager.isLoggedIn()) {
                            withDefaultContext {
                                // Setup is awaited before migration so migrateYid2Guid reads the
                                // newly set config and access token.
                                asyncDefault { setupMiniyPushManager() }.await()
                                asyncDefault { migrateYid2Guid() }.await()
                                launchIo { EstatePushManager.instance?.onAppLaunch(activity) }
                            }
                        } else {
                            setupDevMiniyPushManager()
                        }
                    } else if (LoginManager.isLoggedIn()) {
                        withDefaultContext {
                            asyncDefault { setupPushManager() }.await()
                            asyncDefault { migrateYid2Guid() }.await()
                            launchIo { EstatePushManager.instance?.onAppLaunch(activity) }
                        }
                    } else {
                        setupOtherPushManager()
                        // Logged-out paths call onAppLaunch directly instead of on a launched IO
                        // coroutine.
                        EstatePushManager.instance?.onAppLaunch(activity)
                    }
                }

                BuildVariant.STAGING, BuildVariant.RELEASE -> {
                    if (LoginManager.isLoggedIn()) {
                        withDefaultContext {
                            asyncDefault { setupPushManager() }.await()
                            asyncDefault { migrateYid2Guid() }.await()
                            launchIo { EstatePushManager.instance?.onAppLaunch(activity) }
                        }
                    } else {
                        setupOtherPushManager()
                        EstatePushManager.instance?.onAppLaunch(activity)
                    }
                }

                else -> {}
            }
        }

        /**
         * The same errorCallback instance is used here and in unregisterCallbacks, so
         * unregistering matches what was registered.
         */
        fun registerCallbacks() {
            runWithPushManager { pushClient: PushClient ->
                pushClient.registerCallback(
                    errorCallback
                )
            }
        }

        fun unregisterCallbacks() {
            runWithPushManager { pushClient: PushClient ->
                pushClient.unregisterCallback(
                    errorCallback
                )
            }
        }

        /**
         * Subscription failures go to errorCallback, which only logs them.
         */
        fun subscribeTopics(topics: HashSet<String>) {
            runWithPushManager { pushClient: PushClient ->
                pushClient.subscribeTopics(
                    topics,
                    true,
                    errorCallback
                )
            }
        }

        /**
         * As with subscribing, failures are only logged through errorCallback.
         */
        fun unsubscribeTopics(topics: HashSet<String>) {
            runWithPushManager { pushClient: PushClient ->
                pushClient.unsubscribeTopics(
                    topics,
                    errorCallback
                )
            }
        }
    }
}
