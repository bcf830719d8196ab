// Stand-in for the speech SDK's native codec library (libyjvoice-audiocodec, absent from the tree, served
// by no registry), whose three entry points AudioEncoder calls. It encodes 16-bit little-endian PCM with the
// pure-Java codecs from Maven Central: "speex" as Speex packets (JSpeex; narrowband at 8 kHz, wideband at
// 16 kHz, one packet per 20 ms frame, put one after another), "flac" as one whole FLAC stream per call.
package jp.co.weltalin.android.yjvoice.audiocodec

import net.sourceforge.javaflacencoder.FLACEncoder
import net.sourceforge.javaflacencoder.FLACOutputStream
import net.sourceforge.javaflacencoder.StreamConfiguration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object AudioCodecLibrary {
    private class Codec(val name: String, val sampleRate: Int, val channels: Int, val sampleBit: Int)

    private val codecs = ConcurrentHashMap<Long, Codec>()
    private val nextHandle = AtomicLong(1)

    fun create(codecName: String, sampleRate: Int, channels: Int, sampleBit: Int, param1: Int, param2: Int): Long =
        nextHandle.getAndIncrement().also { codecs[it] = Codec(codecName, sampleRate, channels, sampleBit) }

    fun destroy(handle: Long): Int = if (codecs.remove(handle) != null) 0 else -1

    /** Encodes src[srcPosition, srcLimit) into dst from dstPosition; returns the bytes written, or -1. */
    fun encode(handle: Long, dst: ByteBuffer, dstPosition: Int, dstLimit: Int, src: ByteBuffer, srcPosition: Int, srcLimit: Int): Int {
        val codec = codecs[handle] ?: return -1
        val pcm = ShortArray((srcLimit - srcPosition) / 2)
        src.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(srcPosition).limit(srcLimit).asShortBuffer().get(pcm)
        val out = if (codec.name == "speex") speex(codec, pcm) else flac(codec, pcm)
        if (out.size > dstLimit - dstPosition) return -1
        dst.duplicate().position(dstPosition).put(out)
        return out.size
    }

    private fun speex(codec: Codec, pcm: ShortArray): ByteArray {
        val encoder = org.xiph.speex.SpeexEncoder()
        encoder.init(if (codec.sampleRate == 8000) 0 else 1, 8, codec.sampleRate, codec.channels)
        val frame = encoder.frameSize * codec.channels
        val packet = ByteArray(1024)
        val out = java.io.ByteArrayOutputStream()
        val frames = pcm.copyOf((pcm.size + frame - 1) / frame * frame)
        for (start in frames.indices step frame) {
            encoder.processData(frames, start, frame)
            out.write(packet, 0, encoder.getProcessedData(packet, 0))
        }
        return out.toByteArray()
    }

    private fun flac(codec: Codec, pcm: ShortArray): ByteArray {
        val out = SeekableBytes()
        FLACEncoder().apply {
            setStreamConfiguration(StreamConfiguration().apply {
                setChannelCount(codec.channels)
                setSampleRate(codec.sampleRate)
                setBitsPerSample(codec.sampleBit)
            })
            setOutputStream(out)
            openFLACStream()
            addSamples(IntArray(pcm.size) { pcm[it].toInt() }, pcm.size / codec.channels)
            encodeSamples(pcm.size / codec.channels, true)
        }
        return out.bytes.copyOf(out.size().toInt())
    }

    /** In-memory output the encoder can seek back in, so it rewrites STREAMINFO with the sample count. */
    private class SeekableBytes : FLACOutputStream {
        var bytes = ByteArray(4096)
        private var pos = 0
        private var end = 0
        override fun seek(pos: Long): Long { this.pos = pos.toInt(); return pos }
        override fun write(data: ByteArray, offset: Int, count: Int): Int {
            if (pos + count > bytes.size) bytes = bytes.copyOf(maxOf(bytes.size * 2, pos + count))
            System.arraycopy(data, offset, bytes, pos, count)
            pos += count
            end = maxOf(end, pos)
            return count
        }
        override fun write(data: Byte) { write(byteArrayOf(data), 0, 1) }
        override fun size(): Long = end.toLong()
        override fun canSeek(): Boolean = true
        override fun getPos(): Long = pos.toLong()
    }
}
