/*
 * Loads the icon font from assets on first use and caches it; a null context returns null, and a
 * failed load is reported, left uncached and retried next call.
 */
package app.util2

import android.content.Context
import android.graphics.Typeface
import app.realestate.core.CrashReporter

object IconTypefaces {
  private var typeface: Typeface? = null

  fun loadIconTypeface(context: Context?): Typeface? {
    if (context == null) {
      return null
    }
    return try {
      if (typeface == null) {
        typeface = Typeface.createFromAsset(context.assets, "riff-icon.ttf")
      }
      typeface
    } catch (e: RuntimeException) {
      CrashReporter.recordException(e)
      null
    }
  }
}
