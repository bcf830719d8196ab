/*
 * Wraps a handle-based audio codec library that compresses raw audio held in ByteBuffers. Codec
 * name, sample rate and channel count are checked before the handle is created. encode and release
 * are synchronized on the instance, and finalize calls release as well.
 */
package jp.co.weltalin.android.yjvoice.audiocodec

import android.util.Log
import java.nio.ByteBuffer

class AudioEncoder @JvmOverloads constructor(
    codecName: String = "speex",
    sampleRate: Int = 16000,
    channels: Int = 1,
) {

    private var handle: Long

    init {
        // Only "speex" and "flac" pass; speex takes mono only, flac takes 1 to 8 channels, and
        // both take 8000 or 16000 Hz.
        when (codecName) {
            "speex" -> {
                require(sampleRate == 8000 || sampleRate == 16000) { "sampleRate: $sampleRate" }
                require(channels == 1) { "channels: $channels" }
            }
            "flac" -> {
                require(sampleRate == 8000 || sampleRate == 16000) { "sampleRate: $sampleRate" }
                require(channels in 1..8) { "channels: $channels" }
            }
            else -> {
                throw IllegalArgumentException("codecName: $codecName")
            }
        }
        // sampleBit is fixed at 16 for every instance; a returned handle of 0 makes construction
        // fail.
        handle = AudioEncoder_create(codecName, sampleRate, channels, 16, -1, -1)
        if (handle == 0L) {
            throw RuntimeException("AudioEncoder_create()")
        }
    }

    @Synchronized
    fun encode(dstData: ByteBuffer, srcData: ByteBuffer) {
        // Input is the range from srcData's position to its limit, and output space is the range
        // from dstData's position to its limit; this method itself moves neither position.
        val ret = AudioEncoder_encode(handle,
            dstData,
            dstData.position(),
            dstData.limit(),
            srcData,
            srcData.position(),
            srcData.limit()
        )
        if (ret <= 0) {
            throw RuntimeException("AudioEncoder_encode(): return: $ret")
        }
        // A positive return is the encoded byte count, and the limit then marks the end of the
        // output; e.g. position 0 with 120 bytes written gives limit 120, so the caller reads
        // dstData from position to limit.
        dstData.limit(dstData.position() + ret)
    }

    @Synchronized
    fun release() {
        AudioEncoder_destroy(handle)
        handle = 0
    }

    // The native library is absent here: its stand-in in stubs/ answers these calls.
    private fun AudioEncoder_create(
        codecName: String,
        sampleRate: Int,
        channels: Int,
        sampleBit: Int,
        param1: Int,
        param2: Int,
    ): Long = AudioCodecLibrary.create(codecName, sampleRate, channels, sampleBit, param1, param2)

    private fun AudioEncoder_destroy(handle: Long): Int = AudioCodecLibrary.destroy(handle)

    private fun AudioEncoder_encode(
        handle: Long,
        dstData: ByteBuffer,
        dstPosition: Int,
        dstLimit: Int,
        srcData: ByteBuffer,
        srcPosition: Int,
        srcLimit: Int,
    ): Int = AudioCodecLibrary.encode(handle, dstData, dstPosition, dstLimit, srcData, srcPosition, srcLimit)

    protected fun finalize() {
        release()
    }

    companion object {
        init {
            try {
                System.loadLibrary("yjvoice-audiocodec-1.0.2")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("AudioEncoder", e.toString())
            }
        }
    }
}
