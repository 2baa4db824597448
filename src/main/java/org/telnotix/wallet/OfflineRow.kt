package org.telnotix.wallet

/** One line of the offline breakdown: its label, amount in units and tone. */
data class OfflineRow(
    val label: String,
    val units: Long,
    val tone: OfflineTone,
)
