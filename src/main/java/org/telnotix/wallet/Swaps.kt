package org.telnotix.wallet

import android.content.Context
import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.telnotix.PlataSwaps

object Swaps {
    // stages after which a swap needs no more work
    private val FINISHED = setOf("Done", "TakenBack", "Cancelled")

    fun dir(c: Context): File = File(c.filesDir, "swaps")

    fun client(c: Context): PlataSwaps =
        PlataSwaps(File(c.filesDir, "wallet.json").path, Network.genesis(c).path, Network.relays(c), dir(c).path)

    // Swap files whose stage can be read and is not a finished one
    fun unfinishedOnDisk(c: Context): Int =
        dir(c).listFiles { f -> f.name.startsWith("swap-") && f.name.endsWith(".json") }
            ?.count { f ->
                val stage = runCatching { JSONObject(f.readText()).optString("stage") }.getOrNull()
                // A file that cannot be read or parsed gives null and is skipped. A missing stage
                // reads as empty text, which is not finished, so that file counts.
                stage != null && stage !in FINISHED
            } ?: 0

    // Whether any desk slot is marked to be kept open; an unreadable desk counts as no
    fun keptOpenOnDisk(c: Context): Boolean = runCatching {
        val slots = JSONObject(File(dir(c), "desk.json").readText()).optJSONArray("slots")
        // A slot that is not an object throws, and the whole check becomes false.
        slots != null && (0 until slots.length()).any { slots.getJSONObject(it).optBoolean("keep") }
    }.getOrDefault(false)

    // Starts the swap service while there is still work on disk; start failures are ignored
    fun keepGoing(c: Context) {
        if (unfinishedOnDisk(c) > 0 || keptOpenOnDisk(c)) {
            runCatching { c.startForegroundService(Intent(c, SwapService::class.java)) }
        }
    }
}
