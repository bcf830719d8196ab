// Stand-in for the video-player SDK's hash helper (absent from the tree): SHA-256 of the UTF-8
// text, as lower-case hex.
package hashing

import java.security.MessageDigest

object HashUtil {
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
}
