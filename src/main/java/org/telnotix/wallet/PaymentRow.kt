package org.telnotix.wallet

/** One payment involving this wallet, paid or received. */
data class PaymentRow(
    val height: Long,
    val from: String,
    val to: String,
    val amountUnits: Long,
    val feeUnits: Long,
    val direction: String? = null,
    /** Whether this is a payout. */
    val payout: Boolean = false,
    /** When the block it's in occurred, unix ms, or 0 when not known. */
    val atMs: Long = 0L,
)
