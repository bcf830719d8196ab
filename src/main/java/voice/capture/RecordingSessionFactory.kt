/*
 * Creates a RecordingSession on each call. Every session shares the factory's context, config,
 * optional ring buffer and a single-thread executor owned by the factory.
 */
package voice.capture

import android.content.Context
import audio.AudioRingBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RecordingSessionFactory(
    private val context: Context,
    private val audioConfig: AudioConfig = AudioConfig(),
    private val buffer: AudioRingBuffer? = null
) : RecorderFactory {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun create(): Recorder {

        return RecordingSession(context = context,
            audioConfig = audioConfig,
            executorService = executor,
            buffer = buffer)
    }
}
