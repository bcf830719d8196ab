/*
 * Receives one utterance's audio in chunks through write; finish then closes out that data.
 */
package feedback

import java.nio.ByteBuffer

interface FeedbackSink {
    fun write(buffer: ByteBuffer)
    fun finish()
}
