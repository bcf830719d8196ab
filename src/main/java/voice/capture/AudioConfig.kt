/*
 * Holds the recording parameters as an immutable data class and derives the AudioRecord encoding
 * and buffer size from them. The buffer size is taken lazily as the larger of the pitchTime-based
 * size and the platform minimum, then doubled. The platform query runs only on the first access of
 * bufferSize, so an AudioRecordException surfaces there and not at construction.
 */
package voice.capture

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import jp.co.weltalin.android.yjvoice2.internal.recorder.AudioRecordException
import pcm.AudioMath
import audio.codec.SampleBit
import audio.codec.SampleRate

/**
 * 録音パラメータ
 *
 * @param sampleRate サンプリングレート
 * @param channelConfig チャンネル設定
 * @param sampleBit サンプルのbit数
 * @param pitchTime 1フレームの時間
 * @param audioSource 録音ソース
 */
data class AudioConfig(
    val sampleRate: SampleRate = SampleRate.SampleRate16000,
    val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
    val sampleBit: SampleBit = SampleBit.SampleBit16,
    val pitchTime: Int = 100,
    val audioSource: Int = MediaRecorder.AudioSource.VOICE_RECOGNITION,
    val audioFocusMode: AudioFocusMode = AudioFocusMode.withPlay
) {
    /**
     * AudioRecord のエンコーディング
     */
    val sampleSize = when (sampleBit) {
        // Holds an AudioFormat encoding constant rather than a byte count; it is passed as the
        // audioFormat argument of the platform query.
        SampleBit.SampleBit16 -> AudioFormat.ENCODING_PCM_16BIT
        SampleBit.SampleBit8 -> AudioFormat.ENCODING_PCM_8BIT
    }

    val minBufferSize: Int = AudioMath.millisToBytes(sampleRate.value, sampleBit.value, pitchTime)

    /**
     * AudioRecord に設定するバッファサイズ
     */
    val bufferSize: Int by lazy {
        // For example, a minBufferSize of 3200 and a platform minimum of 1280 give 3200, doubled
        // to 6400.
        val audioRecordMinBufferSize = Math.max(
            minBufferSize,
            getMinBufferSize(sampleRate.value, channelConfig, sampleSize)
        )
        // ダブルバッファ
        audioRecordMinBufferSize * 2
    }

    companion object {
        private fun getMinBufferSize(sampleRateInHz: Int, channelConfig: Int, audioFormat: Int): Int {
            val minBuf = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
            // AudioRecord.getMinBufferSize reports failure as a negative error code, which is
            // wrapped in the exception.
            if (minBuf < 0) {
                throw AudioRecordException(minBuf)
            }
            return minBuf
        }
    }
}
