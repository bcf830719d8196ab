/*
 * Defines a closeable audio source. start fires onOpened and returns the recorder for chaining,
 * and close fires onClosed, so overriding implementations call super to keep these hooks.
 * readBuffer allocates a direct buffer, calls read, and limits the buffer to the bytes read so it
 * can be consumed from position zero.
 */
package voice.capture

import audio.codec.SampleBit
import audio.codec.SampleRate
import java.io.Closeable
import java.nio.Buffer
import java.nio.ByteBuffer

interface Recorder : Closeable {
    val format: Format

    val onOpened: () -> Unit

    val onClosed: () -> Unit

    fun start(): Recorder {

        onOpened.invoke()
        return this
    }

    fun read(dist: ByteBuffer, offset: Int, readLength: Int): Int

    fun readBuffer(readLength: Int): ByteBuffer {
        val buf = ByteBuffer.allocateDirect(readLength)
        val n = read(buf, 0, readLength)
        (buf as Buffer).position(0)
        (buf as Buffer).limit(n)

        return buf
    }

    /**
     * @exception IllegalStateException
     */
    fun ensurePermission()

    override fun close() {

        onClosed.invoke()
    }

    /**
     * 録音フォーマット
     */
    class Format(
        val sampleRate: SampleRate,
        val sampleBit: SampleBit
    )
}
