/*
 * Serves KeyStore and AES KeyGenerator from one shared alias-to-key map; generated keys join that
 * map, and a set file mirrors it as hex lines.
 */
package org.telnotix.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the phone's Android Keystore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" serving KeyStore("AndroidKeyStore") and KeyGenerator("AES") with a
 * KeyGenParameterSpec, so that PlataKeystore runs unchanged. Keys are plain AES keys; the app's
 * Cipher("AES/GCM/NoPadding") is served by the JVM's providers. Like a phone without StrongBox,
 * a StrongBox-backed key is refused. Keys live in memory, or, when the system property
 * `plata.keystore` names a file (the launcher's phone folder), in that file, so that the phone
 * opens its wallet again after a restart.
 */
class StubAndroidKeyStore : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {

    private val secretKeys: MutableMap<String, SecretKey> = ConcurrentHashMap()

    private val file: File? = System.getProperty("plata.keystore")?.let(::File)

    init {
        putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StoreSpi(this@StubAndroidKeyStore)
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGenSpi(this@StubAndroidKeyStore)
        })
        file?.takeIf { it.exists() }?.readLines()?.forEach { line ->
            val (alias, hex) = line.split(' ')
            secretKeys[alias] = SecretKeySpec(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES")
        }
    }

    /** A new phone: no keys. */
    fun reset() { if (file == null) secretKeys.clear() }

    private fun keep(alias: String, key: SecretKey) {
        secretKeys[alias] = key
        file?.writeText(secretKeys.entries.joinToString("") { (a, k) ->
            a + " " + k.encoded.joinToString("") { "%02x".format(it) } + "\n"
        })
    }

    class StoreSpi(private val p: StubAndroidKeyStore) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = p.secretKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call; the Android Keystore gives the key's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in p.secretKeys) Date() else null
        /**
         * Importing a key throws here; the Android Keystore accepts a secret key entry given with
         * KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException()
        }
        override fun engineDeleteEntry(alias: String) { p.secretKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(p.secretKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in p.secretKeys
        override fun engineSize() = p.secretKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in p.secretKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException()
        }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore takes load(null) only")
        }
    }

    class AesGenSpi(private val p: StubAndroidKeyStore) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private val random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec")
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec")
        }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("expected KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException()
            // With no size in the spec, this makes a 256-bit key, whereas the Android Keystore
            // defaults AES to 128 bits.
            val bytes = ByteArray((if (s.keySize == -1) 256 else s.keySize) / 8).also(random::nextBytes)
            // Unlike Android Keystore keys, this key exposes its bytes through getEncoded, and the
            // spec's purposes and block modes are not enforced.
            return SecretKeySpec(bytes, "AES").also { p.keep(s.keystoreAlias, it) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the provider JVM-wide (every Robolectric sandbox shares java.security.Security).
         * One left by another sandbox's class loader is replaced: its KeyGenParameterSpec is another class.
         */
        fun install(): StubAndroidKeyStore {
            val existing = Security.getProvider(NAME)
            if (existing is StubAndroidKeyStore) return existing
            if (existing != null) Security.removeProvider(NAME)
            return StubAndroidKeyStore().also { Security.addProvider(it) }
        }
    }
}
