package org.telnotix.wallet

import java.io.File
import org.json.JSONObject

/** `volunteer.json` in the seat directory: nickname and region for the auto-fill. */
object OfferFile {
    fun file(seatDir: File) = File(seatDir, "volunteer.json")

    /**
     * A missing file, unreadable text or malformed JSON all read back as two empty strings.
     */
    fun read(seatDir: File): Pair<String, String> = try {
        val o = JSONObject(file(seatDir).readText())
        o.optString("nickname") to o.optString("region")
    } catch (_: Throwable) {
        "" to ""
    }

    fun write(seatDir: File, nickname: String, region: String) {
        try {
            // Both values are saved trimmed, so a later read returns them without surrounding
            // spaces.
            // The seat folder is made here when no node has made it yet.
            file(seatDir).also { seatDir.mkdirs() }.writeText(
                JSONObject()
                    .put("nickname", nickname.trim())
                    .put("region", region.trim())
                    .toString(),
            )
        } catch (_: Throwable) {
            // Best effort; a failed write is ignored.
        }
    }
}
