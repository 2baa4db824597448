package org.telnotix.wallet

/** The offline card: its label, rows and lines, and [payNearby], whether
 *  paying nearby applies. */
data class OfflineCard(
    val label: String,
    val rows: List<OfflineRow>,
    val lines: List<String>,
    val payNearby: Boolean,
)
