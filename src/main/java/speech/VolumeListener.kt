/*
 * Delivers a volume level per audio buffer: notifyVolumeChanged sets little-endian order, rewinds,
 * and passes AudioLevelCalculator's RMS to onVolumeChanged.
 */
package speech

import audio.AudioLevelCalculator
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * リアルタイムで入力音声のボリュームを取得するためのリスナーです。
 */
fun interface VolumeListener {
    /**
     * ボリュームを通知します。
     * @param volume ボリューム
     */
    fun onVolumeChanged(volume: Double)

    /**
     * [VolumeListener] にデータを通知します。
     */
    companion object {
        /**
         * [VolumeListener.onVolumeChanged]通知します。
         * @param src 通知するPCMデータ（リトルエンディアン）
         */
        fun VolumeListener.notifyVolumeChanged(src: ByteBuffer) {
            // リトルエンディアン
            val buffer = src.order(ByteOrder.LITTLE_ENDIAN)
            // order() changes the caller's buffer itself, and rewind sets its position to zero so
            // all samples are measured.
            buffer.rewind()
            onVolumeChanged(AudioLevelCalculator.calculateRms(buffer))
        }
    }
}
