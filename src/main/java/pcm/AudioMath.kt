/*
 * Converts PCM time to bytes via rate times bytes per sample, in Long. Example: 16000 Hz, 16-bit,
 * 100 ms gives 3200 bytes.
 */
package pcm

/**
 * モノラルPCMの時間とバイト数の換算
 */
object AudioMath {
    fun millisToBytes(sampleRate: Int, sampleBit: Int, timeMillis: Int): Int =
        (sampleRate.toLong() * (sampleBit / 8) * timeMillis / 1000).toInt()

    fun bytesToMillis(sampleRate: Int, sampleBit: Int, size: Int): Int =
        (size.toLong() * 1000 / (sampleRate.toLong() * (sampleBit / 8))).toInt()
}
