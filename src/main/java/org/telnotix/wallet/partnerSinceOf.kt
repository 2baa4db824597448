package org.telnotix.wallet

import java.io.File

/** Partner: "since when", worked out from the status files, the jar and the known start. */
fun partnerSinceOf(statusFiles: List<File>, earning: PartnerBox?, now: Long, startedAt: Long?): Long? =
    partnerSince(statusFiles, earning, now, startedAt)

/** Since the start while starting up; since the last status written once stopped; else unknown. */
private fun partnerSince(statusFiles: List<File>, earning: PartnerBox?, now: Long, startedAt: Long?): Long? = when (earning) {
    PartnerBox.Starting, PartnerBox.Connecting, PartnerBox.Syncing -> startedAt?.coerceAtMost(now)
    PartnerBox.Offline -> statusFiles.filter { it.exists() }.maxOfOrNull { it.lastModified() }
    else -> null
}
