/*
 * Immutable send-form state; its defaults describe an empty, idle form with no units, error or
 * progress.
 */
package org.telnotix.wallet

data class SendState(
    val address: String = "",
    val amount: String = "",
    val units: Long? = null,
    val sending: Boolean = false,
    val error: String? = null,
    val progress: PaymentProgress? = null,
    val from: String = "",
    val offline: Boolean = false,
    val scanOffered: Boolean = false,
)
