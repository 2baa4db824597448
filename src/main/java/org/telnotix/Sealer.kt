/*
 * Encrypts and decrypts byte blobs with AES-GCM, using the key `keyFor` returns for each kind.
 * Because the kind is fed in as AAD, a blob sealed under one kind fails to open under another.
 */
package org.telnotix

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM with a key per `kind`, the kind bound as AAD. The bytes written out are
 *  `nonce(12) || ciphertext || tag(16)`. */
class Sealer(private val keyFor: (kind: Int) -> SecretKey) {

    fun seal(kind: Int, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(kind))
        cipher.updateAAD(aad(kind))
        // The provider chose this nonce at init; it is stored in front of the ciphertext.
        val iv = cipher.iv
        require(iv.size == NONCE)
        return iv + cipher.doFinal(plain)
    }

    fun open(kind: Int, sealed: ByteArray): ByteArray {
        // 12 + 128/8 = 28, so anything no longer than nonce plus tag is refused.
        require(sealed.size > NONCE + TAG_BITS / 8) { "too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            keyFor(kind),
            GCMParameterSpec(TAG_BITS, sealed, 0, NONCE),
        )
        cipher.updateAAD(aad(kind))
        // The tag is checked here; a wrong key, a wrong kind or altered bytes make this throw.
        return cipher.doFinal(sealed, NONCE, sealed.size - NONCE)
    }

    private fun aad(kind: Int) = "phonechain/keystore/v1/$kind".toByteArray()

    private companion object {
        const val NONCE = 12
        const val TAG_BITS = 128
    }
}
