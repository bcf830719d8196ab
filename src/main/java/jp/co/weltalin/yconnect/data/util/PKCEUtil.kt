/*
 * Produces a PKCE code verifier and its S256 challenge; the challenge must be derived from the
 * same verifier string that is later sent.
 */
package jp.co.weltalin.yconnect.data.util

import android.util.Base64
import logging.AppLogger
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

class PKCEUtil {

    companion object {

        private val TAG by lazy { PKCEUtil::class.java.simpleName }

        fun generateCodeVerifier(): String {
            // 32 random bytes (256 bits) encode to 43 URL-safe Base64 characters once padding is
            // dropped.
            val random = ByteArray(32)
            val randomGenerator = SecureRandom()
            randomGenerator.nextBytes(random)
            return Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }

        fun deriveCodeChallenge(codeVerifier: String): String {
            var encodedString = ""
            try {
                val digester = MessageDigest.getInstance("SHA-256")
                // The verifier holds only ASCII Base64 characters, so ISO-8859-1 gives one byte
                // per character.
                digester.update(codeVerifier.toByteArray(Charset.forName("ISO_8859_1")))
                val digestBytes = digester.digest()
                encodedString = Base64.encodeToString(digestBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            } catch (e: NoSuchAlgorithmException) {
                AppLogger.error(TAG, "SHA-256 is not supported on this device!")
            } catch (e: UnsupportedEncodingException) {
                AppLogger.error(TAG, "ISO-8859-1 encoding not supported on this device!")
            }

            // If either exception is caught, the error is only logged and the empty initial value
            // is returned.
            return encodedString
        }
    }
}
