package org.telnotix

import java.io.File
import org.json.JSONObject

/**
 * The owner's side of the network: checking founder codes, importing
 * the release-signing key and publishing a new version.
 */
object PlataFounder {

    /**
     * Checks the founder codes found in [text] against [launchPath].
     * Null on any error.
     */
    fun checkCodes(text: String, launchPath: String): String? =
        take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_founder_codes_check(text, launchPath))

    /** Imports a release-signing key from [json] into [path]; null on
     *  any error. */
    fun importKey(json: String, path: String): String? =
        take(PlataLib.INSTANCE, PlataLib.INSTANCE.plata_key_import(json, path))

    sealed class PublishResult {
        object Done : PublishResult()
        object Offline : PublishResult()
        object BadFile : PublishResult()
        object WrongKey : PublishResult()
        object OutOfBounds : PublishResult()
    }

    /** How far a running publish has got, as written to its progress file. */
    sealed class PublishStep {
        object Announcing : PublishStep()
        object Recording : PublishStep()
        data class Sending(val sent: Int, val total: Int) : PublishStep()
    }

    /**
     * Publishes a new version through [relays], tried in [RelayOrder]'s
     * order until one gives a definite answer; [PublishResult.Offline]
     * if none does.
     */
    fun publish(
        genesisPath: String,
        relays: List<String>,
        keyPath: String,
        apkPath: String,
        versionCode: Int,
        versionName: String,
        notes: List<String>,
        progressPath: String,
    ): PublishResult {
        // Relays are tried in the order RelayOrder gives; the first definite answer ends the loop,
        // so later relays are never tried.
        for (relay in RelayOrder.order(relays)) {
            when (PlataLib.INSTANCE.plata_publish(
                relay, genesisPath, keyPath, apkPath,
                versionCode, versionName, notes.joinToString("\n"),
                progressPath,
            )) {
                // Codes 0, 1, 3 and 4 are final; any other code, 2 included, moves on to the next
                // relay.
                0 -> return PublishResult.Done
                1 -> return PublishResult.BadFile
                3 -> return PublishResult.WrongKey
                4 -> return PublishResult.OutOfBounds
                else -> continue
            }
        }
        // Reached only when no relay gave one of the final codes.
        return PublishResult.Offline
    }

    /** The publish step last written to [progressPath]; null if it
     *  cannot be read. */
    fun progress(progressPath: String): PublishStep? =
        try {
            // A missing or unreadable file gives null, the same as an unknown step, so a caller
            // cannot tell "not started yet" from a bad record.
            parseStep(File(progressPath).readText())
        } catch (e: Exception) {
            null
        }

    /** Reads one progress record; null if it is not a known step. */
    fun parseStep(json: String): PublishStep? =
        try {
            val obj = JSONObject(json)
            // A missing "step", or "sending" without integer "sent" and "total", throws here and
            // becomes null.
            when (obj.getString("step")) {
                "sending" -> PublishStep.Sending(obj.getInt("sent"), obj.getInt("total"))
                "recording" -> PublishStep.Recording
                "announcing" -> PublishStep.Announcing
                else -> null
            }
        } catch (e: Exception) {
            null
        }

}
