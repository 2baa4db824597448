package org.telnotix.wallet

/** A swap lock: its id, direction, amount in units and deadline. */
data class SwapLock(
    val id: String,
    val out: Boolean,
    val amountUnits: Long,
    val deadlineMs: Long,
)
