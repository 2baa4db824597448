package org.telnotix.wallet

import java.io.File
import org.json.JSONObject

/** Partner: the jar (deposit) worked out from the status files. */
fun partnerBoxOf(statusFiles: List<File>, now: Long): PartnerBox = partnerBox(statusFiles, now)

/** The partner's state from the newest status file; none written in the last 30 s reads Offline. */
private fun partnerBox(statusFiles: List<File>, now: Long): PartnerBox {
    val file = statusFiles.filter { it.exists() }.maxByOrNull { it.lastModified() } ?: return PartnerBox.Offline
    val s = runCatching { JSONObject(file.readText()) }.getOrNull()
    return when {
        s == null || now - file.lastModified() >= 30_000 -> PartnerBox.Offline
        s.optBoolean("catching_up") -> PartnerBox.Syncing
        s.optInt("connected_relays") == 0 -> PartnerBox.Connecting
        s.optBoolean("serving") -> PartnerBox.Earning
        s.has("seat") && !s.isNull("seat") -> PartnerBox.WaitingForTurn
        else -> PartnerBox.WaitingToJoin
    }
}
