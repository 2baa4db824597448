package org.telnotix.wallet

/** The state of a nearby payment. */
data class NearbyPayState(
    val qr: String = "",
    val code: String = "",
    val amount: String = "",
    val left: Long = 0,
    val steps: List<ProgressStep> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val resendId: String? = null,
    val done: Boolean = false,
    val prefix: String = "",
    val asked: Long? = null,
    val notReady: String? = null,
)
