/*
 * Bytes that do not fill a whole frame are stored in pending, a direct buffer of exactly frameSize
 * bytes. Each call consumes the given buffer, except on the aligned fast path, where the buffer is
 * returned untouched.
 */
package audio.encode

import java.nio.ByteBuffer

// Hands out only whole frames; bytes past the last whole frame are kept for the next call.
class FrameBufferRounder(private val frameSize: Int)
{
    private val pending = ByteBuffer.allocateDirect(frameSize)

    fun roundToFrames(buff:ByteBuffer):ByteBuffer
    {
        // When nothing is pending and the input length is a whole number of frames (an empty input
        // counts), the same buffer is returned without copying.
        if (pending.position()==0 && buff.remaining()%frameSize==0) {
            return buff
        }
        val total = pending.position()+buff.remaining()
        // When the pending and new bytes together still make less than one frame, everything is
        // stored and an empty buffer is returned.
        if (total<frameSize) {
            pending.put(buff)
            return ByteBuffer.allocateDirect(0)
        }
        // Example: with frameSize 4, 1 pending byte and 10 new bytes, total is 11 and rest is 3.
        // The 8-byte result holds the pending byte plus 7 new ones, and the last 3 new bytes
        // become pending.
        val rest = total%frameSize
        val newBuff = ByteBuffer.allocateDirect(pending.position()+buff.remaining()-rest).also {
            pending.flip()
            it.put(pending)
            // The limit is lowered so that put copies only enough bytes to fill newBuff.
            buff.limit(buff.position()+it.remaining())
            it.put(buff)
            it.position(0)
            // Resetting the limit exposes only the final rest bytes. Since rest is below
            // frameSize, they always fit into the cleared pending buffer.
            buff.limit(buff.position()+rest)
            pending.clear()
        }
        pending.put(buff)
        return newBuff
    }

}
