/*
 * Encrypts strings with AES to Base64 text, decrypts them back, and hashes strings to SHA-256 hex.
 * encrypt and decrypt check their input, get a Cipher from encryptCipher or decryptCipher, and
 * hand it to encryptWithCipher or decryptWithCipher. Each stage logs some exception types and
 * rethrows every exception. Keys come from loadOrCreateKey, so the first cipher built stores the
 * key that all later calls reuse. legacyMode is read each time a cipher is built, so it must hold
 * the same value when a text is encrypted and when it is decrypted.
 */
package app.util2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import jp.co.weltalin.android.realestate.managers.IntentManager
import kotlin.random.asKotlinRandom

/**
 * AES helper. The stored key is kept in AppPrefs.chopper, and legacyMode chooses which cipher
 * transform is built.
 */
object CipherHelper {
    /**
     * The simple class name, used as the log tag for every AnalyticsLogger call except the one in
     * sha256.
     */
    private val tag = CipherHelper::class.java.simpleName

    // Salt appended to the key before hashing (placeholder value).
    private val saltBytes = ByteArray(32)
    /**
     * 62 characters: 10 digits plus 26 lowercase and 26 uppercase letters.
     */
    private val alphanumerics = ('0'..'9') + ('a'..'z') + ('A'..'Z')

    /**
     * Chooses the transform in createCipher; text encrypted with one setting cannot be decrypted
     * with the other.
     */
    var legacyMode = false

    /**
     * INTERNET 権限が付与されているかを返す。
     */
    fun hasInternetPermission(context: Context?): Boolean {
        if (context == null) return false
        // Requires the application object to be an IntentManager, because the cast fails
        // otherwise.
        return (context.applicationContext as IntentManager).checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns the object itself, so callers using instance and direct calls share the same key and
     * legacyMode state.
     */
    val instance: CipherHelper get() = this

    fun validatePermissionNetwork(context: Context?): Boolean = hasInternetPermission(context)

    fun decrypt(input: String?): String {
        // Both null and "" are rejected here, unlike decryptWithSerial, which lets "" through to
        // the Base64 step.
        if (input.isNullOrEmpty()) {
            AnalyticsLogger.logDebug(tag, "input argument is empty")
            throw IllegalArgumentException("empty input is deny")
        }

        val decryptCipher = try {
            decryptCipher()
        } catch (e: Exception) {
            // This check only decides whether to log; every exception, listed or not, is rethrown
            // on the next step.
            if (e is InvalidKeyException ||
                e is NoSuchAlgorithmException ||
                e is NoSuchPaddingException ||
                e is InvalidAlgorithmParameterException
            ) {
                AnalyticsLogger.logError(tag, "\$\$\$", e)
            }
            throw e
        }
        return decryptWithCipher(input, decryptCipher)
    }

    fun decryptWithSerial(input: String?): String? {
        // Only null returns early; an empty string goes on to Base64 decoding.
        if (input == null) return null

        val serialCipher = try {
            // The key here does not come from the stored key, so this works even while
            // isKeyUnavailable is true.
            serialCipher()
        } catch (e: Exception) {
            if (e is InvalidKeyException ||
                e is NoSuchAlgorithmException ||
                e is NoSuchPaddingException ||
                e is IOException ||
                e is InvalidAlgorithmParameterException
            ) {
                AnalyticsLogger.logError(tag, "\$\$\$", e)
            }
            throw e
        }
        return decryptWithCipher(input, serialCipher)
    }

    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    fun encrypt(input: String?): String {
        if (input.isNullOrEmpty()) {
            AnalyticsLogger.logDebug(tag, "input argument is empty")
            throw IllegalArgumentException("empty input is deny")
        }

        val encryptCipher = try {
            encryptCipher()
        } catch (e: Exception) {
            if (e is InvalidKeyException ||
                e is NoSuchAlgorithmException ||
                e is NoSuchPaddingException ||
                e is InvalidAlgorithmParameterException
            ) {
                AnalyticsLogger.logError(tag, "\$\$\$", e)
            }
            throw e
        }
        return encryptWithCipher(input, encryptCipher)
    }

    fun decryptCipher(): Cipher {
        // Building a decrypt cipher also creates and stores a key if none exists yet.
        return createCipher(Cipher.DECRYPT_MODE, loadOrCreateKey())
    }

    fun encryptCipher(): Cipher {
        return createCipher(Cipher.ENCRYPT_MODE, loadOrCreateKey())
    }

    fun serialCipher(): Cipher {
        return createCipher(
            Cipher.DECRYPT_MODE,
            StringUtils.orDefault(Build.SERIAL, "null")
        )
    }

    private fun decryptWithCipher(
        input: String,
        decryptCipher: Cipher
    ): String {
        return try {
            // Base64.DEFAULT matches the flag used by encryptWithCipher, so its line-wrapped
            // output decodes here.
            val decodeBytes = Base64.decode(input, Base64.DEFAULT)
            String(decryptCipher.doFinal(decodeBytes), Charsets.UTF_8)
        } catch (e: Exception) {
            if (e is IllegalBlockSizeException ||
                e is BadPaddingException
            ) {
                AnalyticsLogger.logError(tag, "\$\$\$", e)
            }
            throw e
        }
    }

    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    private fun encryptWithCipher(
        input: String,
        encryptCipher: Cipher
    ): String {
        return try {
            // DEFAULT flags insert line breaks into long output; decryptWithCipher accepts them.
            Base64.encodeToString(
                encryptCipher.doFinal(input.toByteArray(Charsets.UTF_8)), Base64.DEFAULT
            )
        } catch (e: Exception) {
            if (e is IllegalBlockSizeException ||
                e is BadPaddingException
            ) {
                AnalyticsLogger.logError(tag, "\$\$\$", e)
            }
            throw e
        }
    }

    fun hashSha256(key: String?) : String? {
        if (key == null) return null
        val bytes = MessageDigest.getInstance("SHA-256").apply {
            update(key.toByteArray(Charsets.UTF_8))
        }.digest()

        val builder = StringBuilder()
        bytes.forEach {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff"; the 32-byte digest
            // yields 64 hex characters.
            val hex = String.format("%02x", it)
            builder.append(hex)
        }
        return builder.toString()
    }

    /**
     * True while no key is stored yet, so nothing encrypted so far can be read.
     */
    fun isKeyUnavailable(): Boolean = AppPrefs.chopper.isEmpty()

    private fun loadOrCreateKey(): String {
        // The key is written once and never replaced here, so changing it would leave earlier
        // ciphertext unreadable.
        var key = AppPrefs.chopper
        if (key.isEmpty()) {
            key = randomString()
            AppPrefs.setChopper(key)
        }
        return key
    }

    private fun randomString(): String {
        val random = SecureRandom().asKotlinRandom()
        val builder = StringBuilder()
        // 256 draws from 62 characters via a SecureRandom-backed Kotlin Random.
        repeat(256) {
            builder.append(alphanumerics.random(random))
        }
        return builder.toString()
    }

    private fun sha256(bytes: ByteArray?): ByteArray {
        // A null or empty input gives an empty array, as does a missing SHA-256 algorithm;
        // SecretKeySpec rejects an empty key with IllegalArgumentException.
        if (bytes?.isEmpty() != false) return byteArrayOf()
        return try {
            MessageDigest.getInstance("SHA-256").digest(bytes)
        } catch (e: NoSuchAlgorithmException) {
            AnalyticsLogger.logError(CipherHelper::class.java.name, "", e)
            byteArrayOf()
        }
    }

    private fun createCipher(
        encryptMode: Int,
        key: String
    ): Cipher {
        // The key text and the salt are joined and hashed, giving 32 bytes and so an AES-256 key.
        val secretKey = sha256((key + saltBytes.toString(Charsets.UTF_8)).toByteArray(Charsets.UTF_8))
        val secretKeySpec = SecretKeySpec(secretKey, "AES")
        return if (legacyMode) {
            // The bare "AES" transform uses the provider's default mode and padding and takes no
            // IV.
            Cipher.getInstance("AES").apply {
                init(encryptMode, secretKeySpec)
            }
        } else {
            // AES blocks are 16 bytes, so the IV is the first 16 bytes of the 32-byte hash;
            // encryption and decryption derive the same IV from the same key.
            val aesIv = if (secretKey.size > 16) secretKey.copyOfRange(0, 16) else secretKey
            Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                init(encryptMode, secretKeySpec, IvParameterSpec(aesIv))
            }
        }
    }
}
