/*
 * Computes the root mean square of the 16-bit samples from the buffer's position to its limit, and
 * returns 0 for an empty buffer.
 */
package audio

import java.nio.ByteBuffer
import java.nio.ShortBuffer
import kotlin.math.pow
import kotlin.math.sqrt

internal object AudioLevelCalculator {
  fun calculateRms(buffer: ByteBuffer): Double {
    val shortBuffer: ShortBuffer = buffer.asShortBuffer()
    if (shortBuffer.limit() == 0) {
      return 0.0
    }
    var sum: Double = 0.0
    for (i: Int in 0 until shortBuffer.limit()) {
      sum += shortBuffer[i].toDouble().pow(2.0)
    }
    // For example, the samples 3 and -4 give sqrt((9 + 16) / 2) ≈ 3.54.
    return sqrt(sum / shortBuffer.limit())
  }
}
