/*
 * Holds one block's summary figures; payments here is a count, not rows.
 */
package org.telnotix.wallet

data class BlockRow(
 val height: Long,
 val epoch: Long,
 val proposer: Long,
 val payments: Int,
 val feesUnits: Long,
 val hash: String,
)
