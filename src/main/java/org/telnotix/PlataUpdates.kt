package org.telnotix

import java.io.File
import org.json.JSONObject

/**
 * Updates through the relays: checking for a newer release, checking the
 * installed APK, and downloading a release.
 */
class PlataUpdates(private val genesisPath: String, private val relays: List<String>) {

    /** The newest release reported by a relay, or null. */
    fun check(): AppRelease? {
        val lib = PlataLib.INSTANCE
        val raw = RelayOrder.first(relays, genesisPath) {
            take(lib, lib.plata_release_check(it, genesisPath))
        }
        // A release that fails to parse gives null, the same as no release.
        return raw?.let(::parseRelease)
    }

    /** Outcome of checking the installed APK against the relays. */
    enum class SelfCheck { Same, Different, OtherVersion, Unknown }

    fun verifyOwn(apkPath: String, versionCode: Int): SelfCheck {
        val result = org.telnotix.RelayOrder.first(relays, genesisPath) {
            // Code 3 and unlisted codes give null from the block; code 4 maps to Unknown.
            when (PlataLib.INSTANCE.plata_release_verify_file(it, genesisPath, apkPath, versionCode)) {
                0 -> SelfCheck.Same
                1 -> SelfCheck.Different
                2 -> SelfCheck.OtherVersion
                4 -> SelfCheck.Unknown
                else -> null
            }
        }
        // A null result from every relay becomes Unknown.
        return result ?: SelfCheck.Unknown
    }

    sealed class Download {
        /** A relay delivered the release to `outPath`. */
        object Done : Download()
        /** The requested version was superseded. */
        object Superseded : Download()
        /** No relay delivered it. */
        object Offline : Download()
    }

    /** Downloads release [versionCode] to [outPath]. Blocking: call it off the main thread. */
    fun download(versionCode: Int, outPath: String): Download {
        val outcome = RelayOrder.first(relays, genesisPath) {
            // Any code other than 0 or 4 gives null from the block.
            when (PlataLib.INSTANCE.plata_release_download(it, genesisPath, versionCode, outPath)) {
                0 -> Download.Done
                4 -> Download.Superseded
                else -> null
            }
        }
        // A null result becomes Offline.
        return outcome ?: Download.Offline
    }

    companion object {
        /** Bytes already downloaded, read from the `.progress` file beside [outPath]. */
        fun progressBytes(outPath: String): Long = try {
            // The path drops the text after the last dot: "/d/app.apk" gives "/d/app.progress". A
            // missing file or non-numeric text gives 0.
            File("${outPath.substringBeforeLast('.')}.progress").readText().trim().toLong()
        } catch (e: Exception) {
            0
        }

        /** Parses a release; null if a required field is missing or malformed. */
        internal fun parseRelease(raw: String): AppRelease? = try {
            val v = JSONObject(raw)
            // Notes are optional and default to empty. A missing or malformed version_code,
            // version_name or size throws, so the result is null.
            val a = v.optJSONArray("notes")
            AppRelease(
                versionCode = v.getInt("version_code"),
                versionName = v.getString("version_name"),
                notes = a?.let { (0 until a.length()).map { a.getString(it) } }
                    ?: emptyList(),
                sizeBytes = v.getLong("size"),
            )
        } catch (e: Exception) {
            null
        }
    }
}
