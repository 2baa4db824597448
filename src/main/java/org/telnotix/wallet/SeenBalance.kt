/*
 * Immutable snapshot of units, bond units and nonce, stamped with seenAt.
 */
package org.telnotix.wallet

data class SeenBalance(
    val units: Long,
    val bondUnits: Long,
    val nonce: Long,
    val seenAt: Long,
)
