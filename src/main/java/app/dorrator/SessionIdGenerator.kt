/*
 * Builds a session ID by hashing an eight-digit random number, the current epoch milliseconds and
 * an optional extra value.
 */
package app.dorrator

import hashing.HashUtil
import java.security.NoSuchAlgorithmException
import java.util.Random

internal class SessionIdGenerator {

    companion object {
        @Throws(NoSuchAlgorithmException::class)
        fun generateSessionId(additionalValue: String = ""): String {
            return HashUtil.hash(randomPart() + timestamp() + additionalValue)
        }

        /**
         * The value ranges from 0 to 99999998 and is zero-padded, e.g. 42 gives "00000042".
         */
        fun randomPart() = String.format("%08d", Random().nextInt(99999999))

        fun timestamp() = java.lang.System.currentTimeMillis().toString()
    }
}
