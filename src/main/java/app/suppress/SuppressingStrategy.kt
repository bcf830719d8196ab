/*
 * Attaches one throwable to another as suppressed: on KitKat or later it calls
 * Throwable.addSuppressed, and otherwise it falls back to the base strategy.
 */
package app.suppress

import android.os.Build
import app.platform.BaseSuppressingStrategy

open class SuppressingStrategy : BaseSuppressingStrategy() {
    override fun addSuppressed(cause: Throwable,
            exception: Throwable) {
        if (isAtLeastSdk(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * If the SDK level cannot be read, the device counts as new enough, so addSuppressed is tried
     * directly.
     */
    private fun isAtLeastSdk(version: Int) = (SdkVersionHolder.sdkVersion ?: return true) >= version

    // Android SDK level, or null when it cannot be read
    private object SdkVersionHolder {
        val sdkVersion =
                try {
                    // Read once, through reflection, when the holder is first used. A non-Int or
                    // non-positive value becomes null.
                    Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
                } catch (ignore: Throwable) {
                    null
                }?.takeIf { it > 0 }
    }
}
