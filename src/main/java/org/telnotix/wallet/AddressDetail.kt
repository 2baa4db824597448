/*
 * Bundles one address's balance, optional seat, asking value and payments.
 */
package org.telnotix.wallet

/**
 * Omitting mine yields false.
 */
data class AddressDetail(
    val address: String,
    val balanceUnits: Long,
    val seat: SeatInfo?,
    val asking: Int?,
    val payments: List<PaymentRow>,
    val mine: Boolean = false,
)
