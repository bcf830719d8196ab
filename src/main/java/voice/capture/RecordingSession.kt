/*
 * Adapts an AudioRecorder into a Recorder by copying each captured chunk into a ring buffer that
 * read later drains. start registers a callback with the recorder. Each chunk is written to the
 * ring buffer, rewound and forwarded to the optional listener, while errors are stored so that
 * reads rethrow them. close stops the recorder before firing onClosed, and ensurePermission checks
 * the RECORD_AUDIO runtime permission.
 */
package voice.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import audio.AudioFocusHelper
import audio.AudioRecorder
import audio.AudioRingBuffer
import audio.RecorderCallback
import pcm.AudioMath
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService

open class RecordingSession internal constructor(
    private val context: Context,
    private val voiceRecorder: AudioRecorder,
    private val buffer: AudioRingBuffer = createBuffer(voiceRecorder.audioConfig),
    override val onOpened: () -> Unit = {},
    override val onClosed: () -> Unit = {}
) : Recorder {
    override val format = Recorder.Format(
        sampleRate = voiceRecorder.audioConfig.sampleRate,
        sampleBit = voiceRecorder.audioConfig.sampleBit
    )

    // Builds the AudioRecorder on the given executor with an AudioFocusHelper, and falls back to a
    // fresh ring buffer when buffer is null.
    constructor(
        context: Context,
        audioConfig: AudioConfig,
        executorService: ExecutorService,
        buffer: AudioRingBuffer?
    ) : this(
        context,
        AudioRecorder(audioConfig,
            executor = executorService,
            audioFocusController = AudioFocusHelper(context)
        ),
        buffer ?: createBuffer(audioConfig)
    )

    var listener: RecorderCallback? = null
    private var error: Throwable? = null

    override fun read(dist: ByteBuffer, offset: Int, readLength: Int): Int {
        // error is only ever assigned, never cleared, so after one recorder failure every later
        // read throws it.
        this.error?.let { throw it }

        return buffer.reader.read(dist)
    }

    override fun close() {
        // The recorder is stopped first, and only then does super.close fire onClosed.
        voiceRecorder.stop()
        super.close()
    }

    override fun start(): Recorder {
        voiceRecorder.start(object : RecorderCallback {
            override fun onData(buf: ByteBuffer, length: Int) {
                (buf as Buffer).limit(length)
                buffer.write(buf)
                (buf as Buffer).rewind()
                listener?.onData(buf, length)
            }

            override fun onError(t: Throwable) {
                error = t
                listener?.onError(t)
            }

            override fun onStart() {
                listener?.onStart()
            }

            override fun onStop() {
                listener?.onStop()
            }
        })

        // onOpened fires only after the callback has been registered with the recorder.
        return super.start()
    }

    override fun ensurePermission() {
        if (!hasRecordPermission(context)) {
            throw IllegalStateException()
        }
    }

    companion object {
        /**
         * Used when no ring buffer is supplied; its capacity comes from AudioMath.millisToBytes
         * for the config's rate and bit depth.
         */
        private fun createBuffer(audioConfig: AudioConfig): AudioRingBuffer {
            return AudioRingBuffer.allocate(
                AudioMath.millisToBytes(
                    audioConfig.sampleRate.value,
                    audioConfig.sampleBit.value,
                    20000
                )
            )
        }

        fun hasRecordPermission(context: Context): Boolean {
            val permission = Manifest.permission.RECORD_AUDIO
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
