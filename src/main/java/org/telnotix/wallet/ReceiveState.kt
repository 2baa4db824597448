/*
 * Immutable receive state: amount held as raw text, plus an asking flag.
 */
package org.telnotix.wallet

data class ReceiveState(
    val amount: String = "",
    val asking: Boolean = false,
)
