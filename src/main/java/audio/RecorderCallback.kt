/*
 * AudioRecorder calls every method from its executor thread, never from start or stop.
 */
package audio

import java.nio.ByteBuffer

interface RecorderCallback {
  fun onStart()
  fun onStop()
  fun onData(buffer: ByteBuffer, size: Int)
  fun onError(error: Throwable)
}
