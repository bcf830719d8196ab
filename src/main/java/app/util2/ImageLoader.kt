package app.util2

import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco

object ImageLoader {
    /**
     * Sets up the image pipeline and its caches once per process.
     */
    fun initCache(context: Context) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context)
        }
    }
}
