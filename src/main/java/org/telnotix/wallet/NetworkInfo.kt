package org.telnotix.wallet

/** Network facts. */
data class NetworkInfo(
    val latest: Long,
    val epoch: Long,
    val seats: Int,
    val committee: Int,
    val supplyUnits: Long,
    val blockMs: Long,
    val finalityMs: Long,
    val mintedUnits: Long = 0,
    val burnedUnits: Long = 0,
    val payments: Long = 0,
    val accounts: Long = 0,
    /** The last cycle, five minutes: its payment count and its payments; null when not told. */
    val lastCycle: LastCycle? = null,
    /** What each partner in service receives at a payout. */
    val partnerShareUnits: Long = 0,
    /** Payments our own partners saw in the last seven days, newest first. */
    val partnerRecent: List<PaymentRow> = emptyList(),
    /** Five-minute cycles since the network's launch. */
    val cycle: Long = 0,
)

data class LastCycle(val payment: Long, val payments: List<PaymentRow>)
