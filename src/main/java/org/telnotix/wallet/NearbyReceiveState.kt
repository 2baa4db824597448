/*
 * Holds one receive attempt's values as an immutable data class; every field defaults to empty,
 * false or null.
 */
package org.telnotix.wallet

data class NearbyReceiveState(
    val amount: String = "",
    val started: Boolean = false,
    val asked: Long? = null,
    val qr: String = "",
    val code: String = "",
    val steps: List<ProgressStep> = emptyList(),
    val error: String? = null,
    val receivedUnits: Long? = null,
)
