/*
 * Declares a byte destination that takes bytes from a Buffer2 and can be flushed, closed and
 * timed.
 */
package app.bytes

import java.io.Closeable
import java.io.Flushable

interface Sink : Closeable, Flushable {
  fun write(source: Buffer2, byteCount: Long)

  override fun flush()

  fun timeout(): CityFilter

  override fun close()
}
