// Stand-in for the speech SDK's user-device class (absent from the tree): gives the User-Agent
// from the app's package name and version and the Android version.
package util

import android.content.Context
import android.os.Build
import device.BuildTypeProvider

class AudioSource(context: Context) : BuildTypeProvider {
    override val userAgent: String = run {
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        "${context.packageName}/$version (Android ${Build.VERSION.RELEASE})"
    }
}
