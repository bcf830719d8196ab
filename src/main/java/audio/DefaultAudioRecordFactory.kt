/*
 * Passes the AudioConfig fields in constructor order, with sampleSize as the audio format and
 * bufferSize in bytes. An unusable record can come back with STATE_UNINITIALIZED, which
 * AudioRecorder checks.
 */
package audio

import android.Manifest
import android.media.AudioRecord
import androidx.annotation.RequiresPermission
import voice.capture.AudioConfig

internal object DefaultAudioRecordFactory : AudioRecordFactory {
  @RequiresPermission(Manifest.permission.RECORD_AUDIO)
  override fun createAudioRecord(audioConfig: AudioConfig): AudioRecord {
    return AudioRecord(
      audioConfig.audioSource,
      audioConfig.sampleRate.value,
      audioConfig.channelConfig,
      audioConfig.sampleSize,
      audioConfig.bufferSize,
    )
  }
}
