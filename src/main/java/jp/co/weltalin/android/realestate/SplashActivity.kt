/*
 * Launch screen that shows a splash, checks the INTERNET permission and then hands over to
 * TopActivity. onCreate sets the orientation, loads the API caches, chooses a path by intent and
 * platform, and copies notification extras into the application's IntentManager. Deep links go
 * straight to the permission check. Android 12 and later hold the system splash for 300 ms with a
 * pre-draw listener; older versions show a layout and wait 300 ms after the first layout. Every
 * path ends in requestInternetPermission, and pendingPermissionRequests blocks navigateToTop until
 * nothing is outstanding.
 */
package jp.co.weltalin.android.realestate

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.search4.AppConfig
import app.endpoints.PushNotificationType
import java.util.Locale
import jp.co.weltalin.android.realestate.managers.ApiClientHolder
import jp.co.weltalin.android.realestate.managers.CacheApiClientHolder
import jp.co.weltalin.android.realestate.managers.IntentManager
import kotlin.jvm.internal.Ref
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper
import app.util2.ShortcutCreator

class SplashActivity : AppCompatActivity() {

    /**
     * Counts permission requests still awaiting a result. It goes up with each request and down
     * with each grant, and navigation only happens at zero. A denial therefore keeps it above
     * zero.
     */
    private var pendingPermissionRequests = 0

    internal fun requestInternetPermission() {
        if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the check in onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.INTERNET), 1)
            pendingPermissionRequests++
        }
        // If the permission is already granted, nothing is pending and TopActivity starts at once.
        if (pendingPermissionRequests == 0) {
            navigateToTop()
        }
    }

    /**
     * A dialog that can only be closed with its button, which ends the app.
     */
    private fun showFinishDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> finish() }
            .show()
    }

    private fun navigateToTop() {
        // Action and data are copied so a deep link reaches TopActivity unchanged.
        val intent = Intent(application, TopActivity::class.java).apply {
            action = getIntent().action
            data = getIntent().data
        }
        startActivity(intent)

        val isAndroid12P = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        // On Android 12+ the activity finishes at once. Older versions keep the splash image for
        // 1000 ms after starting TopActivity, then drop the drawable and finish.
        if (isAndroid12P) {
            finish()
        } else {
            val v = findViewById<ImageView>(R.id.splash)
            Handler(Looper.getMainLooper()).postDelayed({
                v?.setImageDrawable(null)
                finish()
            }, 1000)
        }
    }

    private fun handleIntent() {
        val intentManager = application as IntentManager
        // True only when the isNotification extra equals "true", ignoring case; a missing extra
        // gives false.
        intentManager.searchInProgress =
            intent.getStringExtra("isNotification")?.lowercase(Locale.ROOT) == "true"

        val notificationType = PushNotificationType.fromCode(intent.getStringExtra(AppConfig.eventTypeKey))
        // Only the OUT_OF_MEMORY type shows the restart toast, but every parsed type is still
        // stored below.
        if (notificationType === PushNotificationType.OUT_OF_MEMORY) {
            SearchViewHelper.showToast(this, "メモリが不足しているので\n再起動しました。", Toast.LENGTH_LONG)
        }
        intentManager.eventType = notificationType

        // Null when the intent has no condition_id extra.
        intentManager.searchId = intent.getStringExtra("condition_id")
    }

    /**
     * Both API client holders load from the same cache directory path.
     */
    private fun initCache() {
        val cache = cacheDir.absolutePath
        CacheApiClientHolder.run {
            loadCache(cache)
        }
        ApiClientHolder.run {
            loadCache(cache)
        }
    }

    private fun applyWindowInsets() {
        val intentManager = application as IntentManager
        // Called on every focus change, but it only records a value while listIndex is still 0. If
        // the recorded top is 0, it will run again next time.
        if (intentManager.listIndex != 0) return
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        intentManager.listIndex = rect.top

        // Later inset passes overwrite the value with the stable top inset, so the visible-frame
        // reading is only a starting value.
        window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            application ?: return@setOnApplyWindowInsetsListener insets
            (application as IntentManager).listIndex = insets.stableInsetTop
            insets
        }
    }

    private fun routeByIntent() {
        val isAndroid12P = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        // A deep link is a VIEW action that carries data; it skips the splash and goes straight to
        // the permission check.
        val isDeepLink = Intent.ACTION_VIEW == intent.action && intent.dataString != null
        if (isDeepLink) {
            requestInternetPermission()
        } else if (isAndroid12P) {
            showSplashWithPreDraw()
        } else {
            showSplashLayout()
        }
    }

    private fun showSplashLayout() {
        setContentView(R.layout.activity_splash)
        val v = findViewById<ImageView>(R.id.splash)
        // drawable resource of the splash image
        val splashBitmap = BitmapFactory.decodeResource(resources, R.drawable.splash_image)
        v.setImageBitmap(splashBitmap)
        v.viewTreeObserver.addOnGlobalLayoutListener(SplashLayoutListener(v, this))
    }

    private fun showSplashWithPreDraw() {
        // Use androidx custom Splashscreen API
        installSplashScreen()
        setContentView(R.layout.activity_splash)
        // Shared with PreDrawListener. The delayed task sets it after 300 ms, which lets drawing
        // proceed.
        val isReady = Ref.BooleanRef()
        Handler(Looper.getMainLooper()).postDelayed({
            isReady.element = true
        }, 300)
        val content = findViewById<View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(PreDrawListener(isReady, content, this))
    }

    private fun lockOrientation() {
        val config = resources.configuration ?: return
        // In multi-window mode the orientation is never locked.
        if (isInMultiWindowMode) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
        }
        // Locks portrait when the width in portrait, or the height in any other orientation, is
        // under 500 dp. For example, a phone 360 dp wide in portrait or 360 dp high in landscape
        // is locked. A tablet 800 dp wide in portrait stays unspecified.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT && config.screenWidthDp < 500
            || config.orientation != Configuration.ORIENTATION_PORTRAIT && config.screenHeightDp < 500
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        lockOrientation()
        super.onCreate(savedInstanceState)
        initCache()
        routeByIntent()
        handleIntent()
        ShortcutCreator.addShortcut(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one. onCreate doesn't
        // run again, so routing and extras are not re-read here.
        setIntent(intent)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 1) {
            // An empty result, as when the request is cancelled, gives null and counts as a
            // denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                pendingPermissionRequests--
            } else {
                // The dialog asks the user to allow the permission because an internet connection
                // is required; its button ends the activity.
                showFinishDialog("必要な権限です", "インターネット接続は必要です\n許可してください")
            }
        }
        // After a denial the count stays above zero, so only the dialog path remains.
        if (pendingPermissionRequests == 0) {
            navigateToTop()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus arrives once the window is shown, so the visible frame can be measured at this
        // point.
        applyWindowInsets()
    }

    internal fun postPermissionCheck() {
        // Used on the pre-Android 12 path; the 300 ms wait lets the splash layout appear before
        // the permission check and navigation.
        Handler(Looper.getMainLooper()).postDelayed( {
            requestInternetPermission()
        }, 300)
    }

    companion object {
        private val TAG = SplashActivity::class.java.simpleName
    }
}
