/*
 * Adds a launcher shortcut to SplashActivity, guarded by a saved flag. addShortcut picks the route
 * by SDK level: below Android 8.0 it broadcasts the legacy INSTALL_SHORTCUT intent, from 8.0 on it
 * asks ShortcutManager to pin a shortcut. Both routes share the isAppInstalled flag in AppPrefs,
 * returning early once it is true and setting it after building their request.
 */
package app.util2

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.SplashActivity

object ShortcutCreator {
    private val logTag = ShortcutCreator::class.java.simpleName

    /**
     * Add shortcut before On O(26) .
     * SDK 25 以下 Android 8.0 以前ならこちら
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private fun addShortcutBeforeO26(context: Context) {
        val sharedpreferences = AppPrefs.getPreferences(context)
        if (sharedpreferences.getBoolean("isAppInstalled", false)) {
            return
        }

        // CanonicalNameないときの考慮
        val act = SplashActivity::class.java
        // canonicalName is null for local and anonymous classes, and a blank name is treated the
        // same way; either falls back to the app package plus the simple name.
        val appName = if (act.canonicalName != null && !act.canonicalName!!.isBlank())
            act.canonicalName!!
        else
            "jp.co.weltalin.android.realestate.${act.simpleName}"

        val shortcutIntent = Intent(context, act)
        shortcutIntent.setClassName(context, appName)
        shortcutIntent.action = Intent.ACTION_MAIN
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val shortcut = Intent()
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
        shortcut.putExtra(
            Intent.EXTRA_SHORTCUT_NAME,
            context.resources.getString(R.string.app_name)
        )
        shortcut.putExtra(
            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_realestate)
        )
        // Launchers that read this broadcast action take the duplicate extra set to false as a
        // request not to add a second icon for the same intent.
        shortcut.action = "com.android.launcher.action.INSTALL_SHORTCUT"
        shortcut.putExtra("duplicate", false)

        // Mark as "added" to avoid multiple additions to the launcher
        val editor = sharedpreferences.edit()
        editor.putBoolean("isAppInstalled", true)
        editor.apply()
        context.sendBroadcast(shortcut)
    }

    /**
     * Request pinned shortcut.
     * SDK 26以上 Android 8.0 以降
     */
    @TargetApi(Build.VERSION_CODES.O)  //O 8.0
    private fun requestPinnedShortcut(context: Context) {
        // A null ShortcutManager ends the call without logging or touching the flag.
        val shortcutManager = context.getSystemService(ShortcutManager::class.java) ?: return
        if (!shortcutManager.isRequestPinShortcutSupported) {
            AnalyticsLogger.logDebug(logTag,"not supported:ShortcutManager#RequestPinShortcut")
            return
        }

        //check launcher added shortcut
        val sharedPreferences = AppPrefs.getPreferences(context)
        if (sharedPreferences.getBoolean("isAppInstalled", false)) {
            return
        }

        val shortcutName = context.resources.getString(R.string.app_name)
        //shortcut icon
        val shortcutIcon = Icon.createWithResource(context, R.mipmap.ic_realestate)
        //shortcut intent
        val shortcutIntent =
            Intent(context, SplashActivity::class.java).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)

        // Abort when the launcher intent has no component
        val componentName = shortcutIntent.component

        componentName ?: return

        // The shortcut id is the package name, so every request pins the same id.
        val shortcut = ShortcutInfo.Builder(context, context.packageName)
            .setShortLabel(shortcutName)
            .setLongLabel(shortcutName)
            .setIcon(shortcutIcon)
            .setIntent(shortcutIntent)
            .setActivity(componentName)
            .setCategories(shortcutIntent.categories)
            .build()
        // The result of requestPinShortcut is not read and no callback is given, so the flag below
        // is stored whether or not the user confirms the pin.
        shortcutManager.requestPinShortcut(shortcut, null)

        val editor = sharedPreferences.edit()
        editor.putBoolean("isAppInstalled", true)
        editor.apply()
    }

    fun addShortcut(context: Context) {
        try {
            // The else-if covers every remaining level; an IllegalStateException from either route
            // is dropped, so callers need no handling.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                addShortcutBeforeO26(context)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPinnedShortcut(context)
            }
        } catch (e: IllegalStateException) {
            // ignored
        }
    }
}
