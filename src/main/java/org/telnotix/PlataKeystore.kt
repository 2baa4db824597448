package org.telnotix

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.sun.jna.Pointer
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Seals and opens the core's secrets with AES-GCM keys held in the
 * Android Keystore (StrongBox-backed where the phone offers it). The
 * core calls back into [seal] and [open] once [install] has handed
 * them over.
 */
object PlataKeystore {

    /** The key kind for the wallet. */
    const val WALLET = 0

    /** The key kind for the seat. */
    const val SEAT = 1

    private const val PROVIDER = "AndroidKeyStore"

    private val sealer = Sealer(::key)

    /**
     * Kept in fields so they stay strongly reachable; JNA callbacks that get garbage-collected
     * stop working while the core still holds them.
     */
    private val seal = object : PlataLib.KeystoreCallback {
        override fun invoke(kind: Int, input: Pointer?, len: Long, out: Pointer?, cap: Long): Long =
            transform(input!!, len, out!!, cap) { sealer.seal(kind, it) }
    }

    private val open = object : PlataLib.KeystoreCallback {
        override fun invoke(kind: Int, input: Pointer?, len: Long, out: Pointer?, cap: Long): Long =
            transform(input!!, len, out!!, cap) { sealer.open(kind, it) }
    }

    /**
     * A non-zero return means the core refused the callbacks; this throws IllegalStateException.
     */
    internal fun install(lib: PlataLib) {
        if (lib.plata_use_keystore(seal, open) != 0) {
            error("could not install the keystore")
        }
    }

    /**
     * Runs one seal/open: copy the input out of native memory, transform
     * on the plain heap, hand the result back — or, if it is too big for
     * what the caller allotted, wipe it and back out.
     */
    private fun transform(
        input: Pointer,
        len: Long,
        out: Pointer,
        cap: Long,
        f: (ByteArray) -> ByteArray,
    ): Long {
        val inBytes = input.getByteArray(0, len.toInt())
        try {
            val result = f(inBytes)
            try {
                // Too big for cap: nothing is written and -1 is returned, but the finally still
                // wipes the result.
                if (result.size > cap) return -1
                out.write(0, result, 0, result.size)
                return result.size.toLong()
            } finally {
                result.fill(0)
            }
        } catch (e: Exception) {
            // Any failure in the transform, a key or cipher error included, is reported as -1, the
            // same as a buffer that is too small.
            return -1
        } finally {
            // The copied input is wiped on every path, success or failure.
            inBytes.fill(0)
        }
    }

    /** The AES key for [kind] — made on first use and kept in the
     *  keystore thereafter. */
    @Synchronized
    private fun key(kind: Int): SecretKey {
        // Synchronized, so two first uses cannot both create a key under the same alias. Every
        // kind other than WALLET maps to the seat alias.
        val alias = if (kind == WALLET) "phonechain-wallet" else "phonechain-seat"
        // The AndroidKeyStore must be loaded before it can be queried.
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        // StrongBox can only be requested from API 28 (P); any failure on the StrongBox attempt
        // falls back to an ordinary key.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // StrongBox may be missing or busy;
            // then the key is created without it.
            try { generate(alias, strongBox = true) } catch (e: Exception) { generate(alias, strongBox = false) }
        } else generate(alias, strongBox = false)
    }

    private fun generate(alias: String, strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .apply {
                // The API check is repeated so that a direct call with strongBox = true is also
                // safe below P.
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()
        return KeyGenerator.getInstance("AES", PROVIDER)
            .apply { init(spec) }
            .generateKey()
    }

}
