/*
 * Creates an AudioRecord from an AudioConfig. AudioRecorder takes one as a constructor argument
 * and defaults to DefaultAudioRecordFactory.
 */
package audio

import android.Manifest
import android.media.AudioRecord
import androidx.annotation.RequiresPermission
import voice.capture.AudioConfig

interface AudioRecordFactory {
  @RequiresPermission(Manifest.permission.RECORD_AUDIO)
  fun createAudioRecord(audioConfig: AudioConfig): AudioRecord
}
