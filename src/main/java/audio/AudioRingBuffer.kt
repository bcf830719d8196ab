package audio

import java.nio.BufferOverflowException
import java.nio.ByteBuffer

/**
 * Writes advance buffer's position, and reads advance the reader's read-only view of the same
 * bytes. availableBytes counts the unread bytes.
 */
class AudioRingBuffer private constructor(private val buffer: ByteBuffer) {
  private var availableBytes: Int = 0
  private var hasWrapped: Boolean = false

  val reader: Reader = Reader(buffer)

  companion object {
    fun allocate(capacity: Int): AudioRingBuffer {
      val buffer: ByteBuffer = ByteBuffer.allocateDirect(capacity)
      buffer.rewind()
      return wrap(buffer)
    }

    fun wrap(byteBuffer: ByteBuffer): AudioRingBuffer {
      return AudioRingBuffer(byteBuffer)
    }
  }

  /**
   * Copies all of src or throws. src's position is restored, so the caller must advance it.
   * Writing over unread bytes throws IndexOutOfBoundsException.
   */
  fun write(src: ByteBuffer): Int {
    if (src.limit() == src.position()) {
      return 0
    }
    if (buffer.capacity() < src.remaining()) {
      throw BufferOverflowException()
    }
    if (availableBytes + src.remaining() > buffer.capacity()) {
      throw IndexOutOfBoundsException()
    }
    if (buffer.remaining() >= src.remaining()) {
      val result: Int = src.remaining()
      synchronized(buffer) {
        src.mark()
        buffer.put(src)
        availableBytes += result
        src.reset()
      }
      return result
    } else {
      val result: Int = src.remaining()
      val srcLimit: Int = src.limit()
      // Splits src at the buffer's end. With capacity 10 and position 8, 5 bytes go 2 to the tail,
      // then 3 from index 0.
      src.limit(src.position() + buffer.remaining())
      synchronized(buffer) {
        src.mark()
        buffer.put(src)
        buffer.position(0)
        src.limit(srcLimit)
        buffer.put(src)
        availableBytes += result
        src.reset()
        hasWrapped = true
      }
      return result
    }
  }

  inner class Reader(poolBuffer: ByteBuffer) {
    private val buffer: ByteBuffer = poolBuffer
    private val readOnlyBuffer: ByteBuffer = poolBuffer.asReadOnlyBuffer()

    fun read(dest: ByteBuffer): Int {
      if (availableBytes <= 0) {
        return 0
      }
      synchronized(buffer) {
        // Caps dest's limit at the unread count; dest's position is restored afterwards.
        dest.limit(dest.position() + availableBytes.coerceAtMost(dest.remaining()))
      }
      val result: Int = dest.remaining()
      val readPosMax: Int = readOnlyBuffer.position() + dest.remaining()
      dest.mark()
      if (readPosMax > readOnlyBuffer.capacity()) {
        dest.put(readOnlyBuffer)
        readOnlyBuffer.position(0).limit(dest.remaining())
        dest.put(readOnlyBuffer)
      } else {
        readOnlyBuffer.limit(readPosMax)
        dest.put(readOnlyBuffer)
      }
      dest.reset()
      readOnlyBuffer.limit(readOnlyBuffer.capacity())
      availableBytes -= result
      return result
    }
  }
}
