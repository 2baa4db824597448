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
)
