package org.telnotix.wallet

/** One day with the seat: its label, the units earned and the last block. */
data class EarnDay(val label: String, val units: Long, val lastBlock: Long)
