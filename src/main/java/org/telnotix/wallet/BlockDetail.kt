/*
 * Pairs a block row, which may be null, with its payment rows.
 */
package org.telnotix.wallet

data class BlockDetail(val block: BlockRow?, val payments: List<PaymentRow>)
