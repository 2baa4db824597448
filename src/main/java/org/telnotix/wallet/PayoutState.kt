package org.telnotix.wallet

/** The payout attempt already told about: its base and when it was told. */
data class PayoutState(val base: Long = -1, val toldAt: Long = 0)
