package org.telnotix.wallet

import java.io.File

/** Partner: "da quando", calcolato dai file di stato, dal jar e dall'inizio noto. */
fun partnerSinceOf(statusFiles: List<File>, earning: PartnerBox, now: Long, startedAt: Long?): Long =
    partnerSince(statusFiles, earning, now, startedAt)
