package org.telnotix.wallet

import java.io.File

/** Partner: il jar (deposito) calcolato dai file di stato. */
fun partnerBoxOf(statusFiles: List<File>, now: Long): PartnerBox = partnerBox(statusFiles, now)
