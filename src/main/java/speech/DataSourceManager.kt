package speech

import voice.capture.Recorder
import voice.capture.RecorderFactory

/**
 * One Recorder per session: created on first use, dropped by release.
 */
class DataSourceManager(private val factory: RecorderFactory) {
    private var current: Recorder? = null

    val recorder: Recorder
        @Synchronized get() = current ?: factory.create().also { current = it }

    @Synchronized
    fun release() {
        current = null
    }
}
