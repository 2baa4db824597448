package org.telnotix.wallet

/** Everything the offline rows render from. */
data class OfflineStatus(
    val hasReserve: Boolean = false,
    val spend: Long = 0,
    val guarantee: Long = 0,
    val paid: Long = 0,
    val stopped: Boolean = false,
    val recordMs: Long = 0,
    val left: Long = 0,
    val incoming: Long = 0,
    val outgoing: Long = 0,
    val undelivered: Int = 0,
    val wanted: Long = 0,
    val stopWanted: Boolean = false,
    /** Null when not stopped. */
    val stoppedAtMs: Long? = null,
    /** How far the network clock lags the local one. */
    val lagMs: Long = 0,
    /** The moment [lagMs] was measured. */
    val lagAtMs: Long = 0,
) {
    /** The current time on the network side, corrected by [lagMs]. */
    fun networkNow(nowMs: Long): Long = nowMs - lagMs
}
