/*
 * Presents one byte string stored across several byte arrays, without copying them into one. For
 * each segment i, directory[i] holds its cumulative logical end and directory[segments.size + i]
 * holds its start index inside segments[i]. Every method walks the segments in order using these
 * pairs. Reads, comparisons, hashing and digests work segment by segment, while text and encoding
 * conversions first join everything into one flat array.
 */
package app.bytes

import java.security.MessageDigest
import segments.SegmentSearch

/**
 * The flat data handed to the parent is EMPTY's, so the content lives only in segments and
 * directory.
 */
class SegmentedByteString(
  @Transient val segments: Array<ByteArray>,
  @Transient val directory: IntArray,
) : ByteString(EMPTY.data) {

  override fun write(buffer: Buffer2, offset: Int, byteCount: Int) {
    val s = offset + byteCount
    var i = offset
    var j = SegmentSearch.segment(this, i)
    while (i < s) {
      val segStart = if (j == 0) 0 else directory[j - 1]
      val segLen = directory[j] - segStart
      val offset = directory[segments.size + j]

      val segPos = offset + (i - segStart)
      // Each chunk ends at this segment's end or at offset + byteCount, whichever comes first, and
      // is wrapped as a shared Segment view over the existing array, so no bytes are copied.
      val segLimit = segPos + minOf(s, segStart + segLen) - i
      val segment = Segment(segments[j], segPos, segLimit, true, false)
      // An empty buffer gets the first segment as a one-element circular list; otherwise the
      // segment is pushed after head.prev, the tail.
      buffer.head.let {
        if (it == null) {
          segment.next = segment
          segment.prev  = segment
          buffer.head = segment
        } else {
          it.prev!!.push(segment)
        }
      }
    i += segLimit - segPos
    j++
    }
    // The buffer's size grows once, by the whole byteCount, after all chunks are linked.
    buffer.size += byteCount
  }

  override val size get() = directory[segments.size - 1]

  override fun toByteArray(): ByteArray = joinSegments()

  fun joinSegments(): ByteArray {
    val result = ByteArray(size)
    val segmentCount = segments.size
    var pos = 0
    var i = 0
    var segOffset = 0
    while (i < segmentCount) {
      // segSize is this segment's cumulative end minus the previous one; with directory [3, 7, 0,
      // 2], segments[1] has segPos 2 and segSize 7 - 3 = 4, so segments[1][2..6) lands in
      // result[3..7).
      val segPos = directory[segmentCount + i]
      val segLimit = directory[i]
      val segSize = segLimit - segOffset

      segments[i].copyInto(result, pos, segPos, segPos + segSize)

      pos += segSize
      segOffset += segSize
      i++
    }
    return result
  }

  override fun digest(algorithm: String): ByteString {
    // Each segment's live range is fed in order, so the result equals digesting the joined bytes.
    val md = MessageDigest.getInstance(algorithm)
    val segmentCount = segments.size
    var i = 0
    var segOffset = 0
    while (i < segmentCount) {
      val segPos = directory[segmentCount + i]
      val segLimit = directory[i]
      val segSize = segLimit - segOffset

      md.update(segments[i], segPos, segSize)

      segOffset += segSize
      i++
    }
    return ByteString(md.digest())
  }

  override fun hashCode(): Int {
    var result = hash
    // A cached value of 0 means not yet computed, so content that hashes to 0 is recomputed on
    // every call.
    if (result != 0) return result

    result = 1
    val segmentCount = segments.size
    var segOffset = 0
    var data: ByteArray
    for (index in 0 until segmentCount) {
      val offset = directory[segmentCount + index]
      val last = directory[index]

      data = segments[index]
      val start = offset.toInt()
      val length = last - segOffset
      for (i in start until start + length) {
        // Bytes are sign-extended here, so 0xFF adds -1.
        result = 31 * result + data[i]
      }
      segOffset = last
    }
    hash = result
    return result
  }

  override fun getByte(pos: Int): Byte {
    checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1)
    val segment = SegmentSearch.segment(this, pos)
    val segOffset = if (segment == 0) 0 else directory[segment - 1]
    val segmentPos = directory[segments.size + segment]
    // With directory [3, 7, 0, 2], if pos 5 falls in segment 1, then segOffset is 3 and segmentPos
    // is 2, so the byte read is segments[1][5 - 3 + 2] = segments[1][4].
    return segments[segment][pos - segOffset + segmentPos]
  }

  override fun rangeEquals(
    offset: Int,
    other: ByteString,
    otherOffset: Int,
    byteCount: Int
  ): Boolean {

    // Only this side's range is checked here; the other string's bounds are left to
    // other.rangeEquals.
    if (offset < 0 || offset > size - byteCount) return false

    val e = offset + byteCount
    var i = offset
    var j = otherOffset
    var found = SegmentSearch.segment(this, offset)
    while (i < e) {
      val segOffset = if (found == 0) 0 else directory[found - 1]
      val segPos = directory[segments.size + found]
      val segLen = directory[found] - segOffset

      // Each pass compares only up to the current segment's end, then moves both cursors forward
      // by the same amount into the next segment.
      val byteCount = minOf(e, segOffset + segLen) - i
      val navi = segPos + (i - segOffset)
      if (!other.rangeEquals(j, segments[found], navi, byteCount)) return false
      i += byteCount
      j += byteCount

      found += 1
    }

    return true
  }

  override fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean {
    // Both ranges are checked up front, so out-of-range requests return false rather than
    // throwing.
    if (offset < 0 || offset > size - byteCount ||
      otherOffset < 0 || otherOffset > other.size - byteCount) {
      return false
    }

    val e = offset + byteCount
    var i = offset
    var j = otherOffset
    var found = SegmentSearch.segment(this, offset)
    while (i < e) {
      val segOffset = if (found == 0) 0 else directory[found - 1]
      val segPos = directory[segments.size + found]
      val segLen = directory[found] - segOffset

      val byteCount = minOf(e, segOffset + segLen) - i
      if (!arrayRangeEquals(segments[found], (segPos + (i - segOffset)), other, j, byteCount)) return false
      i += byteCount
      j += byteCount
      found += 1
    }

    return true
  }

  /**
   * Builds a flat copy; each conversion below pays for a full join on every call.
   */
  private fun toByteString(): ByteString = ByteString(joinSegments())

  override fun toAsciiLowercase() = toByteString().toAsciiLowercase()

  override fun base64() = toByteString().base64()

  override fun utf8() = toByteString().utf8()

  override fun toString(): String = toByteString().toString()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other is ByteString) {
      // Equal to any ByteString, flat or segmented, that has the same size and matching bytes.
      if (other.size == size
        && rangeEquals(0, other, 0, size)) {
        return true
      }
    }
    return false
  }
}
