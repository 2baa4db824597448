package org.telnotix.wallet

import java.io.File

/** Partner: "da quando", calcolato dai file di stato, dal jar e dall'inizio noto. */
fun partnerSinceOf(statusFiles: List<File>, earning: PartnerBox?, now: Long, startedAt: Long?): Long? =
    partnerSince(statusFiles, earning, now, startedAt)

/** Since the start while starting up; since the last status written once stopped; else unknown. */
private fun partnerSince(statusFiles: List<File>, earning: PartnerBox?, now: Long, startedAt: Long?): Long? = when (earning) {
    PartnerBox.Starting, PartnerBox.Connecting, PartnerBox.Syncing -> startedAt?.coerceAtMost(now)
    PartnerBox.Offline -> statusFiles.filter { it.exists() }.maxOfOrNull { it.lastModified() }
    else -> null
}
