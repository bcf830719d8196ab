/*
 * Records audio on a single executor thread and streams each read chunk to a RecorderCallback.
 * start submits the read loop; stop cancels it. Both share recordingTask under this object's lock,
 * and the worker takes the same lock before each onData, so no data is delivered once stop has
 * returned.
 */
package audio

import android.annotation.SuppressLint
import android.media.AudioRecord
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import jp.co.weltalin.android.yjvoice2.internal.recorder.AudioRecordException
import voice.capture.AudioConfig
import voice.capture.AudioFocusMode

internal class AudioRecorder(
  val audioConfig: AudioConfig = AudioConfig(),
  private val audioRecordFactory: AudioRecordFactory = DefaultAudioRecordFactory,
  private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
  private val audioFocusController: AudioFocusHelper,
) {
  /**
   * Non-null while a loop is submitted, so a second start call is ignored.
   */
  private var recordingTask: Future<*>? = null

  @Synchronized
  @SuppressLint("MissingPermission")
  fun start(callback: RecorderCallback?) {
    if (recordingTask != null) {
      return
    }

    if (audioConfig.audioFocusMode == AudioFocusMode.mute) {
      audioFocusController.requestAudioFocus()
    }

    // Declared before submit so the worker can compare by identity. The worker reads it only under
    // the lock that start still holds, so it is already assigned by then.
    var task: Future<*>? = null
    task = executor.submit(Runnable task@{
      try {
        val audioRecord: AudioRecord = audioRecordFactory.createAudioRecord(audioConfig)
        try {
          if (audioRecord.state == AudioRecord.STATE_UNINITIALIZED) {
            callback?.onError(AudioRecordException(audioRecord.state))
            return@task
          }
          audioRecord.startRecording()
          callback?.onStart()
          val buffer: ByteBuffer = ByteBuffer.allocateDirect(audioConfig.minBufferSize)
          while (!Thread.interrupted()) {
            // bufferをreuseする。コンシューマ側でこのbufferをcache/references用に持っていてはならない
            buffer.clear()
            val result: Int = audioRecord.read(buffer, audioConfig.minBufferSize)
            if (result > 0) {
              // Inside the lambda, this is the AudioRecorder, so this blocks against stop. A null
              // task means stop already ran.
              val recording: Boolean = synchronized(this) {
                if (recordingTask == null || Thread.interrupted()) {
                  return@synchronized false
                }
                callback?.onData(buffer, result)
                return@synchronized true
              }
              if (!recording) {
                break
              }
            }
            // A negative read code ends the loop through return, which skips stop and onStop. The
            // finally block still releases the record.
            if (result < 0) {
              callback?.onError(AudioRecordException(result))
              return@task
            }
          }
          audioRecord.stop()
          callback?.onStop()
        } finally {
          audioRecord.release()
          synchronized(this) {
            // The identity check stops a late-finishing older task from clearing a newer task's
            // reference.
            if (recordingTask === task) {
              recordingTask = null
            }
          }
        }
      } catch (t: Throwable) {
        // Creation failures and callback exceptions both end up here.
        callback?.onError(t)
      }
    })
    recordingTask = task
  }

  @Synchronized
  fun stop() {
    recordingTask?.cancel(true)
    recordingTask = null
    // Called in every mode. It returns at once if no focus was requested.
    audioFocusController.abandonAudioFocus()
  }
}
